/*
 * Shows the now-playing queue through SearchMenuFragment: the overrides give the base its theme,
 * broadcast action names, subtitle, QUEUE source type, data key and TYPE_QUEUE list type.
 * createContentView registers a receiver that clears the result set and reloads the list whenever
 * a queue track is removed or the queue's tracks have been downloaded. onDestroyView unregisters
 * it before the base tears the view down. Each onResume checks what is playing and broadcasts a
 * request to pop this fragment when the current zone is not playing a Rhapsody track.
 */
package rhapsody.nowplaying;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.rhapsody.SearchMenuFragment;
import app.rhapsody.TrackListFragment;
import app.rhapsody.favorites.ContentType;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * Rhapsody now playing queue. This displays the track list for now playing queue.
 */
public class RhapsodyNowPlayingQueueFragment extends SearchMenuFragment {
    /**
     * Created again with each content view; it must be registered and unregistered exactly once
     * per view.
     */
    private BroadcastReceiver queueReceiver;

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.now_playing_queue_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.now_playing_queue_tracks_success";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.nowPlayingQueueTitle);
    }

    @Override
    protected ContentType getSourceType() {
        return ContentType.QUEUE;
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyNowPlayingQueueFragment";
    }

    @Override
    protected boolean isNowPlayingQueue() {
        return true;
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);
        // Set up queue receiver for updating the queue
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.rhapsody.now_playing_queue_track_removed");
        filter.addAction("com.solrovia.garrabex.sdk.rhapsody.now_playing_queue_queue_tracks_downloaded");
        queueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.solrovia.garrabex.rhapsody.now_playing_queue_track_removed")
                        || action.equals("com.solrovia.garrabex.sdk.rhapsody.now_playing_queue_queue_tracks_downloaded")) {
                    // The result set is cleared first, so the reload does not start from the old
                    // queue contents.
                    setResultSet(null);
                    reloadListView();
                }
            }
        };
        // Pairs with the call in onDestroyView that uses the same receiver.
        getLocalBroadcastManager().registerReceiver(queueReceiver, filter);
        return view;
    }

    @Override
    protected int getMenuResId() {
        // -1 means this screen has no menu resource of its own.
        return -1;
    }

    @Override
    protected TrackListFragment.ListType getCachedAlbums() {
        return TrackListFragment.ListType.TYPE_QUEUE;
    }

    @Override
    protected int isHeaderEnabled() {
        // Returns the queue menu resource id, not a flag.
        return ResourceIdsSetTwo.nowPlayingQueueMenu;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leave the queue when nothing from Rhapsody is playing as a track
        if (rhapsodyManager.getCurrentTrack() == null
                || PlayerFacade.getInstance().getPlaybackSource(GarraBexController.getInstance().getCurrentZone()) != MediaSource.RHAPSODY_TRACK) {
            // Checked on every resume, so coming back after the source has switched away from
            // RHAPSODY_TRACK, or after the track has gone, sends the pop request.
            final Intent i = new Intent();
            i.setAction("com.solrovia.garrabex.rhapsody.pop_now_playing_queue_fragment");
            getLocalBroadcastManager().sendBroadcast(i);
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Runs before the base onDestroyView and pairs with the registration in createContentView.
        getLocalBroadcastManager().unregisterReceiver(queueReceiver);
        super.onDestroyView();
    }
}
