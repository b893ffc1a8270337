package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class RawIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int stereo_setup_mode_0_animation = R.raw.stereo_setup_mode_0_animation;
    public static int stereo_setup_mode_1_animation = R.raw.stereo_setup_mode_1_animation;
    public static int stereo_setup_mode_2_animation = R.raw.stereo_setup_mode_2_animation;
    // END named resource ids
}
