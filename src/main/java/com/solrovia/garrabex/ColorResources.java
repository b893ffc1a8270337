package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ColorResources {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int headerDefault = R.color.headerDefault;
    public static int headerHighlighted = R.color.headerHighlighted;
    // END named resource ids
}
