/*
 * Lists the Tidal play queue using the track-search list machinery: fetchTracks ignores its
 * offset, limit and tag and returns the whole queue from TidalApi. A local-broadcast receiver
 * registered in createContentView clears the held result set and reloads the list whenever a queue
 * track is removed or the queue tracks are downloaded. onDestroyView unregisters it.
 * onFavoriteRemoved sends that same track-removed broadcast, so it ends in the same reload, and
 * the fragment serves as its own album menu listener.
 */
package app.tidal.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.tidal.ui.widgets.AbsTracksFragment;

import menu.MenuListener;

import search2.TracksSearchFragment;

/**
 * Shows the current Tidal queue as a list of tracks.
 */

public class NowPlayingQueueFragment extends TracksSearchFragment implements MenuListener{

    /**
     * Reloads the list when a track is removed or the queue tracks are downloaded.
     */
    private BroadcastReceiver queueReceiver;

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tidal_theme;
    }

    @Override
    protected AbsTracksFragment.ItemType getItemType() {
        return AbsTracksFragment.ItemType.TYPE_ALBUM;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.now_playing_queue_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.now_playing_queue_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalNowPlayingQueueFragment";
    }

    @Override
    protected int getSecondaryLayoutId() {
        return ResourceIdsSetTwo.queue_track_item;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.queue_title);
    }

    @Override
    protected boolean isNowPlayingContext() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // A new receiver is created on every call, and the field keeps only the latest one. onDestroyView
        // passes that field to the broadcast manager's e.
        View returnedView = super.createContentView(context, container, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.tidal.now_playing_queue_queue_track_removed");
        intentFilter.addAction("com.solrovia.garrabex.sdk.tidal.now_playing_queue_queue_tracks_downloaded");

        queueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Both registered actions are checked again here, and any other action is ignored.
                if (action.equals("com.solrovia.garrabex.tidal.now_playing_queue_queue_track_removed")
                        || action.equals("com.solrovia.garrabex.sdk.tidal.now_playing_queue_queue_tracks_downloaded")) {
                    // Dropping the held result set before reloading means the reload does not
                    // start from the old queue's results.
                    NowPlayingQueueFragment.this.setCurrentResultSet(null);
                    NowPlayingQueueFragment.this.reloadListView();
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(queueReceiver, intentFilter);

        return returnedView;
    }

    @Override
    public void onPlayRequestFinished() {
    }

    /**
     * Unregistering happens before the base tears the view down, which pairs it with the
     * registration made while the view was created.
     */
    @Override
    public void onDestroyView() {
        getLocalBroadcastManager().unregisterReceiver(queueReceiver);
        super.onDestroyView();
    }

    @Override
    protected int getListMenuResourceId() {
        return ResourceIdsSetTwo.queue_list_menu;
    }

    @Override
    public TrackResultSet fetchTracks(TidalApi tidalApi, int offset, int limit, Object tag) {
        // One call returns the full queue, whatever page offset or size is requested.
        return tidalApi.getQueueTracks();
    }

    /**
     * The track-removed broadcast sent here reaches this fragment's own receiver, which reloads
     * the queue list.
     */
    @Override
    public void onFavoriteRemoved() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.tidal.now_playing_queue_queue_track_removed");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Returns this fragment itself as the MenuListener, so the album menu's callbacks come back to
     * the overrides in this class.
     */
    @Override
    public MenuListener getAlbumMenuContext() {
        return this;
    }
}
