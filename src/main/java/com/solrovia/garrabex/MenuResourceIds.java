package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class MenuResourceIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int jalsalin_create_playlist_menu = R.menu.jalsalin_create_playlist_menu;
    public static int jalsalin_my_playlists_context_menu = R.menu.jalsalin_my_playlists_context_menu;
    // END named resource ids
}
