package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class PluralsResourceIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int station_count = R.plurals.station_count;
    public static int track_counter = R.plurals.track_counter;
    // END named resource ids
}
