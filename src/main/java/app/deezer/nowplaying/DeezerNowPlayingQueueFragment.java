/*
 * Shows the current play queue as a track list and rebuilds it whenever a queue-loaded broadcast
 * arrives. The overrides set TrackListFragment to queue mode and give it the menu, theme, subtitle
 * and result action names. createContentView registers a receiver for the loaded broadcast. On
 * each broadcast the receiver copies the facade's current track data set into the DeezerContent
 * view model and hands the converted items to setItems2. onDestroyView unregisters that receiver,
 * so the two calls always come in pairs for each view.
 */
package app.deezer.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.deezer.browse.TrackListFragment;
import app.deezer.data.DeezerContent;
import app.deezer.menu.LibraryItemType;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;

/**
 * Shows information about the queue for this Track.
 *
 */

public class DeezerNowPlayingQueueFragment extends TrackListFragment {
    /**
     * This is registered in createContentView and must stay paired with the unregister in onDestroyView. The
     * field only holds the receiver from the latest call.
     */
    private BroadcastReceiver queueTracksReceiver;

    @Override
    protected TrackListType getTracksType() {
        return TrackListType.TYPE_NORMAL;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.deezerQueueMenu;
    }

    @Override
    protected PlayerContentType getSource() {
        // The queue is not tied to one content source, so NO_CONTENT is reported here, and the
        // LibraryItemType.QUEUE provider below tells the list where its data comes from.
        return PlayerContentType.NO_CONTENT;
    }

    @Override
    protected LibraryItemType getProvider() {
        return LibraryItemType.QUEUE;
    }

    @Override
    protected boolean isQueueMode() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer;
    }

    /**
     * The value returned as the start action is the queue's failure action, and getResultAction
     * returns its success action.
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.now_playing_queue_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.now_playing_queue_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerNowPlayingQueueFragment";
    }

    @Override
    protected String getContainerId() {
        return "";
    }

    @Override
    protected String getContainerTitle() {
        return "";
    }


    @Override
    protected String getContainerSubtitle() {
        return "";
    }

    /**
     * The subtitle is a fixed string resource, not taken from the container, whose id, title and
     * subtitle are all left empty.
     */
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.nowPlayingQueue);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container,
                                     Bundle bundle) {
        // The base layout is built before the receiver exists, so a broadcast can only arrive once
        // a layout has been returned.
        View layout = super.createContentView(context, container, bundle);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.sdk.deezer.now_playing_queue_tracks_loaded");

        queueTracksReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();

                // The filter registers only this one action, and the comparison here applies that
                // same rule again inside the receiver.
                if (action
                        .equals("com.solrovia.garrabex.sdk.deezer.now_playing_queue_tracks_loaded")) {
                    ((DeezerContent) viewModel).track = null;
                    ((DeezerContent) viewModel).track = deezerManager.getCurrentTrackDataSet();
                    // The whole list is replaced by the newly converted data set each time, not
                    // merged with it, so broadcasts that repeat just rebuild the same items.
                    setItems2(toItemList(((DeezerContent) viewModel).track));
                }
            }
        };

        // Registration happens per created view, so every path that tears the view down has to
        // reach onDestroyView.
        getLocalBroadcastManager().registerReceiver(queueTracksReceiver,
                filter);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super.onDestroyView keeps late broadcasts from rebuilding a list that is being
        // torn down.
        getLocalBroadcastManager().unregisterReceiver(queueTracksReceiver);
        super.onDestroyView();
    }
}
