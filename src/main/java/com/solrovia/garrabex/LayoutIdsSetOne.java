package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class LayoutIdsSetOne {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int layoutPresetHeader = R.layout.layout_preset_header;
    // END named resource ids
}
