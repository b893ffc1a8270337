/*
 * Lists the user's favorite playlists, loading the whole favorites set in one call, and reloads
 * when albums change or when an update-favorite or update-playlist-tracks broadcast arrives. Each
 * reload happens only if removing the "FavoritePlaylistsFragment" entry from the singleton's
 * manager succeeds, and it first clears playlistData. The receiver is registered when the content
 * view is created and unregistered in onDestroyView.
 */
package app.deezer.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.deezer.menu.AlbumListener;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.PlaylistDataSet;

/**
 * MyPlaylistsFragment is a fragment that displays all of your User's playlists.
 */
public class MyPlaylistsFragment extends PlaylistListFragment implements AlbumListener {

    private BroadcastReceiver playlistReceiver;

    @Override
    protected PlaylistDataSet fetchPlaylists(int offset) throws DeezerException {
        // The offset is not passed on, so every page request loads the full favorites set.
        return deezerSdk.loadFavoritePlaylists();
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }


    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.my_playlists_fail";
    }

    @Override
    public void onAlbumsChanged() {
        if (DeezerSingleton.getInstance().getManager().remove("FavoritePlaylistsFragment")) {
            // Clearing the cached set makes getResultCount store the next result as a new set
            // instead of appending it to the old playlists.
            playlistData = null;
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.my_playlists_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerMyPlaylistsFragment";
    }

    @Override
    protected View createContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.createContentView(themedContext, container, savedInstanceState);

        IntentFilter deezerIntentFilter = new IntentFilter();
        // Only these two actions reach the receiver, so the action test inside onReceive matches
        // every delivered intent.
        deezerIntentFilter.addAction("com.solrovia.garrabex.deezer.update_favorite_playlist");
        deezerIntentFilter.addAction("com.solrovia.garrabex.deezer.update_playlist_tracks");
        playlistReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.solrovia.garrabex.deezer.update_favorite_playlist")
                        || action.equals("com.solrovia.garrabex.deezer.update_playlist_tracks")) {
                    // Same rule as onAlbumsChanged: reload only while
                    // "FavoritePlaylistsFragment" is in the manager.
                    if (DeezerSingleton.getInstance().getManager().remove("FavoritePlaylistsFragment")) {
                        playlistData = null;
                        reloadListView();
                    }
                }
            }
        };
        // Registered each time the content view is created; onDestroyView below unregisters it.
        getLocalBroadcastManager().registerReceiver(playlistReceiver,
                deezerIntentFilter);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view destroyed before createContentView assigned the receiver.
        if (playlistReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(playlistReceiver);
        }
        super.onDestroyView();
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.my_playlists_subtitle);
    }
}
