package com.solrovia.garrabex;

/**
 * Holds int ids as public static, non-final fields that the static block fills on first use of the
 * class. Any code can reassign them.
 */
public abstract class DrawableIds {
    public static int drawableIdA;
    public static int drawableIdB;
    public static int drawableIdC;
    public static int drawableIdD;
    public static int drawableIdE;
    public static int drawableIdF;
    public static int drawableIdG;
    public static int drawableIdH;
    public static int drawableIdI;
    public static int drawableIdJ;
    public static int drawableIdK;
    public static int drawableIdL;
    public static int drawableIdM;
    public static int drawableIdN;
    public static int drawableIdO;
    public static int drawableIdP;
    public static int drawableIdQ;
    public static int drawableIdR;
    public static int drawableIdS;
    public static int drawableIdT;
    public static int drawableIdU;
    public static int drawableIdV;
    public static int drawableIdW;

    static
    {
        // Ids rise strictly from A to W, 2131165274 through 2131165819, with uneven gaps: A and B
        // are adjacent, while V to W jumps 200. All are above every StringIds id, so none collide
        // with it.
        com.solrovia.garrabex.DrawableIds.drawableIdA = 2131165274;
        com.solrovia.garrabex.DrawableIds.drawableIdB = 2131165275;
        com.solrovia.garrabex.DrawableIds.drawableIdC = 2131165279;
        com.solrovia.garrabex.DrawableIds.drawableIdD = 2131165302;
        com.solrovia.garrabex.DrawableIds.drawableIdE = 2131165392;
        com.solrovia.garrabex.DrawableIds.drawableIdF = 2131165422;
        com.solrovia.garrabex.DrawableIds.drawableIdG = 2131165427;
        com.solrovia.garrabex.DrawableIds.drawableIdH = 2131165432;
        com.solrovia.garrabex.DrawableIds.drawableIdI = 2131165456;
        com.solrovia.garrabex.DrawableIds.drawableIdJ = 2131165463;
        com.solrovia.garrabex.DrawableIds.drawableIdK = 2131165468;
        com.solrovia.garrabex.DrawableIds.drawableIdL = 2131165472;
        com.solrovia.garrabex.DrawableIds.drawableIdM = 2131165476;
        com.solrovia.garrabex.DrawableIds.drawableIdN = 2131165514;
        com.solrovia.garrabex.DrawableIds.drawableIdO = 2131165515;
        com.solrovia.garrabex.DrawableIds.drawableIdP = 2131165556;
        com.solrovia.garrabex.DrawableIds.drawableIdQ = 2131165559;
        com.solrovia.garrabex.DrawableIds.drawableIdR = 2131165560;
        com.solrovia.garrabex.DrawableIds.drawableIdS = 2131165584;
        com.solrovia.garrabex.DrawableIds.drawableIdT = 2131165585;
        com.solrovia.garrabex.DrawableIds.drawableIdU = 2131165616;
        com.solrovia.garrabex.DrawableIds.drawableIdV = 2131165619;
        com.solrovia.garrabex.DrawableIds.drawableIdW = 2131165819;
    }

    /**
     * The class is abstract, so this only runs from a subclass constructor. It sets nothing
     * because all state is static.
     */
    public DrawableIds()
    {
        return;
    }
}
