/*
 * Shows the Veltabex now-playing queue as a reorderable track list with an action bar, giving
 * AbsTracksFragment its item type, context menu, list mode, broadcast action names and data key.
 * Tracks come from the manager's track history. While the view exists, a local broadcast receiver
 * waits for the queue-tracks-downloaded action and then clears and reloads the list. It is
 * registered in createContentView and removed in onDestroyView, so those two steps must stay
 * paired.
 */
package veltabex.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsTracksFragment;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

public class NowPlayingQueueFragment extends AbsTracksFragment {
    private BroadcastReceiver tracksDownloadedReceiver;

    @Override
    protected ItemType getItemType() {
        return ItemType.TYPE_NOW_PLAYING_QUEUE;
    }

    @Override
    protected int getContextMenuId() {
        return ResourceIdsSetTwo.veltabex_queue_context_menu;
    }

    @Override
    protected TrackListMode getTrackListMode() {
        return TrackListMode.QUEUE;
    }

    @Override
    protected boolean isReorderable() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Returns the manager's whole track history as one set; limit, offset and args are not used.
     */
    @Override
    public TrackDataSet provideTracks(VeltabexManager veltabexManager,
                                      int limit, int offset, Object args) {
        return veltabexManager.getTrackHistory();
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.now_playing_queue_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.now_playing_queue_success";
    }

    @Override
    protected String getDataKey() {
        return "NowPlayingQueueFragment";
    }


    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle args) {
        View contentView = super.createContentView(context, parent, args);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.sdk.veltabex.now_playing_queue_tracks_downloaded");

        // A new receiver is built each time the content view is created, and the field keeps it so
        // onDestroyView unregisters the same object that was registered.
        tracksDownloadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.garrabex.sdk.veltabex.now_playing_queue_tracks_downloaded")) {
                    // The held data set is cleared first, so reloadListView starts with no data
                    // set held instead of the previous tracks.
                    setDataSet(null);
                    reloadListView();
                }
            }
        };

        // Register the receiver so the list reloads once the queue tracks have been downloaded
        getLocalBroadcastManager().registerReceiver(tracksDownloadedReceiver, intentFilter);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Removes the receiver registered in createContentView; without it, a later download
        // broadcast would still reach this fragment after its view is gone.
        getLocalBroadcastManager().unregisterReceiver(tracksDownloadedReceiver);

        super.onDestroyView();
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.now_playing_queue_title);
    }
}
