package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class MenuIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int add_to_playlist = R.menu.add_to_playlist;
    public static int album_context_menu = R.menu.album_context_menu;
    public static int mediaBrowserMenu = R.menu.media_browser_menu;
    public static int optionsMenu = R.menu.options_menu;
    public static int playlist_contents = R.menu.playlist_contents;
    public static int playlist_contents_edit = R.menu.playlist_contents_edit;
    public static int popupMenu = R.menu.popup_menu;
    public static int search_menu = R.menu.search_menu;
    public static int tidal_playlist_list = R.menu.tidal_playlist_list;
    public static int tidal_user_playlist = R.menu.tidal_user_playlist;
    // END named resource ids
}
