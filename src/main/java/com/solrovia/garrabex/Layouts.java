package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class Layouts {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int activity_preset_settings = R.layout.activity_preset_settings;
    public static int mainActivityLayout = R.layout.start_main_activity;
    // END named resource ids
}
