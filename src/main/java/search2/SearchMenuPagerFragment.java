package search2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ViewIds;

import app.tidal.whatsnew.TidalWhatsNewPlaylistsFragment;

/**
 * This base class is meant to simplify the creation of fragments that display the search menu button.
 */
public abstract class SearchMenuPagerFragment extends TidalWhatsNewPlaylistsFragment {

    /**
     * onOptionsItemSelected listener
     *
     * @param item item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is consumed here: the search-fragment action is broadcast and true is
        // returned, so super.onOptionsItemSelected never sees it. Other items fall through.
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

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared search menu is always inflated, with no per-subclass menu.
        inflater.inflate(ResourceIdsSetTwo.search_menu, menu);
    }

}
