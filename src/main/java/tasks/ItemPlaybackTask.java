package tasks;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.Arrays;

import playerevents.ItemSelectionListener;

/**
 * Starts DLNA playback on the active zone at the given position: either of the browsed items (they
 * become the play queue) or, for queue playback, of the item already at that queue position. The
 * result goes out as the now playing (or failure) broadcast and to the selection listener.
 */
public class ItemPlaybackTask extends AsyncTask<Integer, Void, PlaybackError> {

    private final ItemId[] items;
    private final LocalBroadcastManager broadcastManager;
    private final ItemSelectionListener listener;
    private final boolean queuePlayback;
    private final boolean clearOnFailure;
    private int position;

    public ItemPlaybackTask(ItemId[] items, LocalBroadcastManager broadcastManager, ItemSelectionListener listener, boolean queuePlayback, boolean clearOnFailure) {
        this.items = items;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.queuePlayback = queuePlayback;
        this.clearOnFailure = clearOnFailure;
    }

    @Override
    protected PlaybackError doInBackground(Integer... positions) {
        position = positions.length > 0 && positions[0] != null ? positions[0] : 0;
        ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();
        if (queuePlayback) {
            return DlnaManager.getInstance().skipToIndex(position, zone);
        }
        return DlnaManager.getInstance().startPlayback(Arrays.asList(items), position, zone);
    }

    @Override
    protected void onPostExecute(PlaybackError error) {
        Intent intent;
        if (error == PlaybackError.NO_ERROR) {
            intent = new Intent("com.solrovia.garrabex.dlna.now_playing_fragment");
        } else {
            intent = new Intent("com.solrovia.garrabex.dlna.now_playing_failure");
            intent.putExtra("com.solrovia.garrabex.dlna.extras.error_code", error.ordinal());
            intent.putExtra("com.solrovia.garrabex.dlna.extras.clear_queue_on_failure_boolean", clearOnFailure);
        }
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(intent);
        }
        if (listener != null) {
            ItemId item = items != null && position >= 0 && position < items.length ? items[position] : null;
            listener.onItemSelected(error,
                    item != null ? item.getContainerName() : null,
                    item != null ? item.getContainerId() : null,
                    item != null ? item.getAlbumArtURI() : null);
        }
    }
}
