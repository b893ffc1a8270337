package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class LayoutResourceIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int element_empty_view_text = R.layout.element_empty_view_text;
    public static int emptyListCell = R.layout.empty_list_cell;
    public static int empty_list_text = R.layout.empty_list_text;
    public static int episodesHeader = R.layout.episodes_header;
    public static int jalsalin_my_playlists_list_fragment = R.layout.jalsalin_my_playlists_list_fragment;
    // END named resource ids
}
