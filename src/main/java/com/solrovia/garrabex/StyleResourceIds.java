package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class StyleResourceIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int brivalor_theme = R.style.brivalor_theme;
    public static int deezer_artist = R.style.deezer_artist;
    public static int listTheme = R.style.listTheme;
    public static int pandora_theme = R.style.pandora_theme;
    // END named resource ids
}
