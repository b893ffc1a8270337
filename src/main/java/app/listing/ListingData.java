package app.listing;

import java.util.ArrayList;

import app.ui.ListViewModel;

/**
 * Holds two untyped lists, primary and secondary, as public fields.
 */
public class ListingData extends ListViewModel {
    public ArrayList primaryItems;
    public ArrayList secondaryItems;
}
