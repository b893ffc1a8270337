package app.deezer.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.deezer.browse.AbstractDeezerArtistsFragment;
import app.deezer.data.DeezerContent;

import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;

/**
 * Fragment class that loads and displays the list of the user's favorite artist channels
 * from Deezer.
 */
public class DeezerFavoriteArtistsFragment extends AbstractDeezerArtistsFragment {

    /**
     * Kept in a field so onDestroyView passes e the same receiver instance that createContentView passed to
     * c.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    protected ArtistDataSet fetchArtists(final int offset) throws DeezerException {
        // The offset goes straight to loadArtistDataSet, and nothing is cached in this fragment.
        return deezerManager.loadArtistDataSet(offset);
    }

    @Override
    protected boolean canDeleteArtist() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.favorite_artists_load_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.favorite_artists_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerFavoriteArtistChannelsFragment";
    }

    /**
     * Creates view for the fragment and registers a local broadcast receiver.
     * Broadcast receiver allows fragment to reload data when the favorite artists
     * are updated.
     */
    @Override
    protected View createContentView(final Context themedContext, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.createContentView(themedContext, container, savedInstanceState);

        // Setup Broadcast filter that will reload the list when the favorite artists change.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.deezer.update_favorite_artists");

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again inside the receiver, so any other action that
                // reaches it is ignored.
                if (intent.getAction().equals("com.solrovia.garrabex.deezer.update_favorite_artists")) {
                    // Assumes viewModel is a DeezerContent; any other type throws
                    // ClassCastException here.
                    DeezerContent deezerContent = (DeezerContent) viewModel;
                    // The cached favorites are cleared before reloadListView runs, so the reload
                    // does not start from the old list.
                    deezerContent.artist = null;
                    reloadListView();
                }
            }
        };

        getLocalBroadcastManager().registerReceiver(updateReceiver, intentFilter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLocalBroadcastManager().unregisterReceiver(updateReceiver);
    }
}
