package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class IconIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int TRAILING_ICON = R.menu.album_results_menu;
    // END named resource ids
}
