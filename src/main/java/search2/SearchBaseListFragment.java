package search2;

import com.solrovia.garrabex.ResourceIdsSetTwo;

import app.ui.SenderMenuFragment;

/**
 * This base class is meant to simplify the creation of fragments that display the search menu button.
 */
public abstract class SearchBaseListFragment extends SenderMenuFragment {

    @Override protected int getMenuResId() { return ResourceIdsSetTwo.search_menu; }
    /**
     * This is final so every subclass broadcasts the same action as the other search base classes.
     */
    @Override protected final String getActionName() { return "com.solrovia.garrabex.tidal.search_fragment"; }
}
