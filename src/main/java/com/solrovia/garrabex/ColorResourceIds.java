package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ColorResourceIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int N1 = R.color.N1;
    public static int O1 = R.color.O1;
    public static int P1 = R.color.P1;
    public static int Q1 = R.color.Q1;
    public static int V1 = R.color.V1;
    public static int W0 = R.color.W0;
    public static int edit_text_tint = R.color.edit_text_tint;
    public static int h1 = R.color.h1;
    // END named resource ids
}
