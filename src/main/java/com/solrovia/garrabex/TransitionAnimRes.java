package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class TransitionAnimRes {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int closeEnterAnim = R.anim.close_enter_anim;
    public static int closeExitAnim = R.anim.close_exit_anim;
    // END named resource ids
}
