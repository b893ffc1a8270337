package com.solrovia.garrabex;

/**
 * Holds the ids of the resources that the code reads through this class by name.
 */
public abstract class ListItemViewIds {

    // BEGIN named resource ids: the fields the code reads by name, each naming its resource
    public static int list_item_art_text_subtext_context_menu_art = R.id.list_item_art_text_subtext_context_menu_art;
    public static int list_item_track_num = R.id.list_item_track_num;
    // END named resource ids
}
