package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class DrawableResIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int tidalNavigationIcon = R.drawable.tidal_navigation_icon;
    // END named resource ids
}
