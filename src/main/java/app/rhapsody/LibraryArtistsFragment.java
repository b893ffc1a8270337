package app.rhapsody;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;

import app.rhapsody.favorites.Refreshable;

/**
 * {@link LibraryArtistsFragment} extends {@link ArtistsSearchMenuFragment} class and displays
 * a list of Artists in a "user's Library Artist list".
 **/
public class LibraryArtistsFragment extends ArtistsSearchMenuFragment implements Refreshable {

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        TextView textView = (TextView) inflater.inflate(ResourceIdsSetOne.list_item_text_simple, null, false);
        // no_items_format receives the lower-cased artists label as its argument.
        textView.setText(String.format(getString(StringResourceIds.no_items_format),getString(StringResourceIds.artists).toLowerCase()));
        return textView;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    public void onRefresh() {
        // A null second key invalidates the whole artist list, unlike the per-artist albums. The
        // held artists are dropped only when consume returns true.
        if (RhapsodySingleton.getInstance().getRhapsodyManager().consume("MyMusicArtistsFragment", null)) {
            setCachedArtists(null);
            reloadListView();
        }
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyUserLibraryArtistsFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.library_artists);
    }
}
