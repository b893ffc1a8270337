package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ThemeResourceIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int deezerSettingsTheme = R.style.deezerSettingsTheme;
    public static int rhapsodySettingsTheme = R.style.rhapsodySettingsTheme;
    // END named resource ids
}
