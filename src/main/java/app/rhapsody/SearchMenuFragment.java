package app.rhapsody;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.garrabex.ViewIds;

/**
 * Base for track list fragments that offer a search item in the options menu.
 */

public abstract class SearchMenuFragment extends TrackListFragment {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the search item as handled once the request for the search fragment
        // is broadcast. Every other item is passed to the superclass handler.
        if (item.getItemId() == ViewIds.search) {
            // Ask for the search fragment to be shown
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.rhapsody.search_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A negative id from getMenuResId means the subclass has no menu of its own. Nothing is
        // inflated in that case, so the options menu stays as it was.
        int menuResId = getMenuResId();
        if(menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    /**
     * Extending classes must return the menu item resource id.
     *
     * @return menu item resource id
     */
    protected abstract int getMenuResId();
}
