/*
 * List view model that carries one BrowseSuperSet together with an untyped list of browse items.
 */
package app.browse2;

import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;

import java.util.ArrayList;

import app.ui.ListViewModel;

public class BrowseResultHolder extends ListViewModel
{
    public BrowseSuperSet superSet;

    public ArrayList browseItems;
}
