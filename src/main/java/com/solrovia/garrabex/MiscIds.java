package com.solrovia.garrabex;

public abstract class MiscIds {
    public static int miscIdA;
    public static int miscIdB;

    static
    {
        // The two ids are adjacent, 2131034115 and 2131034116, and both sit between the AttrIds2
        // and StringIds ranges.
        com.solrovia.garrabex.MiscIds.miscIdA = 2131034115;
        com.solrovia.garrabex.MiscIds.miscIdB = 2131034116;
    }

    public MiscIds()
    {
        return;
    }

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int IS_USING_EXPANSION_FILE = R.bool.IS_USING_EXPANSION_FILE;
    public static int useExpansionFile = R.bool.useExpansionFile;
    public static int use_expansion_file = R.bool.use_expansion_file;
    public static int usesExpansionFile = R.bool.usesExpansionFile;
    public static int usingExpansionFile = R.bool.usingExpansionFile;
    // END named resource ids
}
