package telretia;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.io.Serializable;

/**
 * Starts playback of a station or a podcast episode on the active zone off the main thread, then
 * broadcasts which now playing screen to open (or the failure) and resets the listener.
 */
public class PlaybackTask extends Thread {
    private final LocalBroadcastManager broadcastManager;
    private final PlaybackTaskListener listener;
    private final Serializable item;
    private final StationItem podcast;

    public PlaybackTask(LocalBroadcastManager broadcastManager, PlaybackTaskListener listener, Serializable item, StationItem podcast) {
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.item = item;
        this.podcast = podcast;
    }

    @Override
    public void run() {
        try {
            ZoneId zoneId = ApplicationSingleton.getInstance().getActiveZone();
            PlaybackError result = PlaybackError.INVALID_METADATA;
            String action = null;
            if (item instanceof TrackItem) {
                result = BralavioFacade.getInstance().createStationPlayer((TrackItem) item, zoneId);
                action = "com.solrovia.garrabex.bralavio.launch_now_playing_station";
            } else if (item instanceof BralavioEpisode && podcast != null) {
                result = BralavioFacade.getInstance().createPlayer(podcast, (BralavioEpisode) item, zoneId);
                action = "com.solrovia.garrabex.bralavio.launch_now_playing_podcast";
            }
            if (result == PlaybackError.NO_ERROR) {
                broadcastManager.sendBroadcast(new Intent(action));
            } else {
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.bralavio.now_playing_failure"));
            }
        } finally {
            listener.reset();
        }
    }
}
