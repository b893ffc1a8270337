package search2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.tidal.ui.widgets.AbsMultiSectionFragment;

/**
 * This base class is meant to simplify the creation of fragments that display the search menu button.
 */
public abstract class MultiSectionSearchFragment extends AbsMultiSectionFragment {

    /**
     * onOptionsItemSelected listener
     *
     * @param item item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is consumed here by broadcasting the search-fragment action, so super.onOptionsItemSelected
        // never receives it. It works whether or not the subclass menu contains the item.
        if (item.getItemId() == ViewIds.menu_search) {
            Intent i = new Intent();
            i.setAction("com.solrovia.garrabex.tidal.search_fragment");
            getLocalBroadcastManager().sendBroadcast(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Override this method to provide the menu needed by a specific fragment.
     * Note that the search menu item is already handled by this class, so it does not need to be included on the menu file.
     * <p>
     * If this method returns a value < 0, no menu is inflated.
     *
     * @return The menu id for this fragment.
     */
    protected abstract int getMenuResourceId();

    /**
     * A negative id skips inflation, so -1 gives no menu. Zero and above are inflated.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = getMenuResourceId();
        if ( menuResId >= 0 ) inflater.inflate(menuResId, menu);
    }
}
