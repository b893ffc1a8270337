package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class InputPort {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int emptyListLayout = R.layout.empty_list_layout;
    // END named resource ids
}
