package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class LayoutResIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int homeTracksViewAll = R.layout.home_tracks_view_all;
    // END named resource ids
}
