package app.listing;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.util.ArrayList;

import app.ui.ListViewModel;

/**
 * Holds two untyped lists, primary and secondary, and the found songs of a search, as public
 * fields.
 */
public class ListingData extends ListViewModel {
    public ArrayList primaryItems;
    public ArrayList secondaryItems;
    public ArrayList<SongInfo> songs;
}
