package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class IntegerIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int default_animation_duration = R.integer.default_animation_duration;
    // END named resource ids
}
