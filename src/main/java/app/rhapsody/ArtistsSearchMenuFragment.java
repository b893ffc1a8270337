/*
 * Adds a search entry to the artist list's options menu. onCreate turns the options menu on and
 * onCreateOptionsMenu inflates the search menu. Choosing search broadcasts a request for the
 * search fragment, and any other item is passed to the superclass.
 */
package app.rhapsody;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.garrabex.MenuIds;
import com.solrovia.garrabex.ViewIds;

public abstract class ArtistsSearchMenuFragment extends ArtistListFragment {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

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
        // Without this call, onCreateOptionsMenu is never invoked for this fragment, so the search
        // item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.search_menu, menu);
    }
}
