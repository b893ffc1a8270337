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
}
