package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ThemeIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int setup_theme = R.style.setup_theme;
    // END named resource ids
}
