package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ZoneCommand {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int attrIdLowerH = R.attr.attrIdLowerH;
    public static int navigationIconAttr = R.attr.navigationIconAttr;
    // END named resource ids
}
