package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class GroupListener {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int troubleshootingMenu = R.menu.troubleshooting_menu;
    // END named resource ids
}
