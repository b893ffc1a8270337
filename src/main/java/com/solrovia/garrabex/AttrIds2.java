package com.solrovia.garrabex;

/**
 * Holds int ids as public static fields that the static block fills once, on first use of the
 * class. The fields are not final, so callers read the current value rather than an inlined
 * constant, and any code can overwrite them.
 */
public abstract class AttrIds2 {
    public static int attrIdA;
    public static int attrIdB;
    public static int attrIdC;
    public static int attrIdD;
    public static int attrIdE;
    public static int attrIdF;
    public static int attrIdG;
    public static int attrIdH;
    public static int attrIdI;
    public static int attrIdLowerA;
    public static int attrIdLowerB;
    public static int attrIdLowerC;
    public static int attrIdLowerD;
    public static int attrIdLowerE;
    public static int attrIdLowerF;
    public static int attrIdLowerG;
    public static int attrIdLowerH;
    public static int attrIdLowerI;
    public static int attrIdLowerJ;
    public static int attrIdLowerK;
    public static int attrIdLowerL;
    public static int attrIdLowerM;
    public static int attrIdLowerN;
    public static int attrIdLowerO;
    public static int attrIdLowerP;
    public static int attrIdLowerQ;
    public static int attrIdLowerR;
    public static int attrIdLowerS;
    public static int attrIdLowerT;
    public static int attrIdLowerU;
    public static int attrIdLowerV;
    public static int attrIdLowerW;
    public static int attrIdLowerX;
    public static int attrIdLowerY;
    public static int attrIdLowerZ;

    /**
     * Values rise strictly in assignment order, lowerA through lowerZ and then A through I. For
     * example, lowerZ 2130969402 is below attrIdA 2130969419, so no two fields share an id. Every
     * id here is below those in MiscIds, StringIds and DrawableIds.
     */
    static
    {
        com.solrovia.garrabex.AttrIds2.attrIdLowerA = 2130968576;
        com.solrovia.garrabex.AttrIds2.attrIdLowerB = 2130968577;
        com.solrovia.garrabex.AttrIds2.attrIdLowerC = 2130968862;
        com.solrovia.garrabex.AttrIds2.attrIdLowerD = 2130968966;
        com.solrovia.garrabex.AttrIds2.attrIdLowerE = 2130968968;
        com.solrovia.garrabex.AttrIds2.attrIdLowerF = 2130968969;
        com.solrovia.garrabex.AttrIds2.attrIdLowerG = 2130968975;
        com.solrovia.garrabex.AttrIds2.attrIdLowerH = 2130969009;
        com.solrovia.garrabex.AttrIds2.attrIdLowerI = 2130969021;
        com.solrovia.garrabex.AttrIds2.attrIdLowerJ = 2130969029;
        com.solrovia.garrabex.AttrIds2.attrIdLowerK = 2130969170;
        com.solrovia.garrabex.AttrIds2.attrIdLowerL = 2130969307;
        com.solrovia.garrabex.AttrIds2.attrIdLowerM = 2130969308;
        com.solrovia.garrabex.AttrIds2.attrIdLowerN = 2130969314;
        com.solrovia.garrabex.AttrIds2.attrIdLowerO = 2130969315;
        com.solrovia.garrabex.AttrIds2.attrIdLowerP = 2130969316;
        com.solrovia.garrabex.AttrIds2.attrIdLowerQ = 2130969318;
        com.solrovia.garrabex.AttrIds2.attrIdLowerR = 2130969319;
        com.solrovia.garrabex.AttrIds2.attrIdLowerS = 2130969320;
        com.solrovia.garrabex.AttrIds2.attrIdLowerT = 2130969321;
        com.solrovia.garrabex.AttrIds2.attrIdLowerU = 2130969322;
        com.solrovia.garrabex.AttrIds2.attrIdLowerV = 2130969323;
        com.solrovia.garrabex.AttrIds2.attrIdLowerW = 2130969325;
        com.solrovia.garrabex.AttrIds2.attrIdLowerX = 2130969326;
        com.solrovia.garrabex.AttrIds2.attrIdLowerY = 2130969385;
        com.solrovia.garrabex.AttrIds2.attrIdLowerZ = 2130969402;
        com.solrovia.garrabex.AttrIds2.attrIdA = 2130969419;
        com.solrovia.garrabex.AttrIds2.attrIdB = 2130969420;
        com.solrovia.garrabex.AttrIds2.attrIdC = 2130969423;
        com.solrovia.garrabex.AttrIds2.attrIdD = 2130969424;
        com.solrovia.garrabex.AttrIds2.attrIdE = 2130969425;
        com.solrovia.garrabex.AttrIds2.attrIdF = 2130969574;
        com.solrovia.garrabex.AttrIds2.attrIdG = 2130969575;
        com.solrovia.garrabex.AttrIds2.attrIdH = 2130969577;
        com.solrovia.garrabex.AttrIds2.attrIdI = 2130969700;
    }

    /**
     * The class is abstract, so this only runs from a subclass constructor. It sets nothing
     * because all state is static.
     */
    public AttrIds2()
    {
        return;
    }
}
