/*
 * Lists the user's favorite artists sorted by name, paging them through fetchArtists. It empties
 * and reloads the list when the favorites may have changed, which can happen in two ways.
 * onPlaylistChanged reloads when the session still held an entry keyed "MyMusicArtistsFragment".
 * onArtistRemoved sends a local broadcast that a receiver catches; the receiver is registered in
 * createContentView and unregistered in onDestroyView. getEmptyText supplies the message shown
 * when no artists come back.
 */
package tidal.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.tidal2.PlaylistChangeListener;
import app.tidal2.TidalManager;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.ArtistResultSet;
import com.solrovia.garrabex.sdk.tidal.ArtistSortEnum;
import com.solrovia.garrabex.sdk.tidal.SortDirectionEnum;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import mymusic.ArtistMenuCallback;
import tidal.browse.ArtistListFragment;

public class MyMusicArtistsFragment extends ArtistListFragment implements PlaylistChangeListener, ArtistMenuCallback {

    private BroadcastReceiver artistRemovedReceiver;

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.my_music_artist_fail";
    }

    @Override
    public void onPlaylistChanged() {
        // Acts only when removeIfPresent reports true, which also clears the entry; the result set
        // is nulled before reloadListView so the reload fetches anew instead of reusing cached
        // artists.
        if (TidalManager.getInstance().getSession().removeIfPresent("MyMusicArtistsFragment", null)) {
            setResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.my_music_artist_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalMyMusicArtistsFragment";
    }

    private final String removedAction = "com.solrovia.garrabex.tidal.my_music_artist_removed";

    @Override
    public void onArtistRemoved() {
        Intent removeArtistIntent = new Intent();
        removeArtistIntent.setAction(removedAction);
        // Broadcasts instead of reloading directly, so the receiver tied to the current view
        // handles it.
        getLocalBroadcastManager().sendBroadcast(removeArtistIntent);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(removedAction);
        artistRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(removedAction)) {
                    setResultSet(null);
                    reloadListView();
                }
            }
        };
        // One receiver per created view; onDestroyView unregisters exactly this instance before
        // the parent tears the view down.
        getLocalBroadcastManager().registerReceiver(artistRemovedReceiver, filter);
        return view;
    }

    @Override
    protected ArtistMenuCallback getArtistSort() {
        return this;
    }

    @Override
    public void onDestroyView() {
        getLocalBroadcastManager().unregisterReceiver(artistRemovedReceiver);
        super.onDestroyView();
    }

    @Override
    protected ArtistResultSet fetchArtists(int offset, int maxItems) throws TidalException {
        // Ascending by name; offset and maxItems page through the favorites unchanged.
        return tidalManager.getFavoriteArtists(SortOrder.ASC,
                ArtistSortEnum.NAME, SortDirectionEnum.ALL,
                offset, maxItems);
    }

    @Override
    protected int getEmptyText() {
        // Text for an empty favorite-artist list.
        return StringResourceIds.noFavoriteArtists;
    }
}
