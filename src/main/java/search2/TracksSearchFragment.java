package search2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.tidal.ui.widgets.AbsTracksFragment;

/**
 * This base class is meant to simplify the creation of fragments that display the search menu button.
 */
public abstract class TracksSearchFragment extends AbsTracksFragment {

    /**
     * onOptionsItemSelected listener
     *
     * @param item item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is consumed here and never reaches super.onOptionsItemSelected. This does not depend on the
        // subclass menu containing it.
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
     * Return a value below zero to have no menu inflated. For example, -1 skips inflation.
     */
    protected abstract int getListMenuResourceId();

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = getListMenuResourceId();
        if ( menuResId >= 0 ) inflater.inflate(menuResId, menu);
    }
}
