package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class PluralResourceIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int hub_albums_all = R.plurals.hub_albums_all;
    // END named resource ids
}
