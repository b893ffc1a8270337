package app.deezer.task;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.player.callbacks.PlayerCallback;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.List;

/**
 * Plays a Deezer track list on the active zone from the index passed to execute. In queue mode the
 * list is the play queue itself, so only the index is played. The result is broadcast as the now
 * playing tracks screen or a now playing failure, and reported to the listener.
 */
public class TrackLoaderTask extends PriorityAsyncTask<Integer, Void, PlaybackError> {
    private final DeezerServiceFacade deezerService = DeezerServiceFacade.getInstance();
    private final List tracks;
    private final ContainerInfo containerInfo;
    private final boolean shuffle;
    private final boolean queueMode;
    private final boolean cancellable;
    private final LocalBroadcastManager broadcaster;
    private final PlayerCallback listener;
    /** Set when the service refused the request; the failure then carries it. */
    private DeezerException failure;

    public TrackLoaderTask(List tracks, ContainerInfo containerInfo, boolean shuffle, boolean queueMode,
                           boolean cancellable, LocalBroadcastManager broadcaster, PlayerCallback listener) {
        this.tracks = tracks;
        this.containerInfo = containerInfo;
        this.shuffle = shuffle;
        this.queueMode = queueMode;
        this.cancellable = cancellable;
        this.broadcaster = broadcaster;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        if (broadcaster != null) {
            broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.deezer.now_playing_progress_fragment"));
        }
    }

    @Override
    protected PlaybackError doInBackground(Integer... position) {
        ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();
        try {
            if (queueMode) {
                return deezerService.playIndex(position[0], zone);
            }
            return deezerService.playTracks(tracks, containerInfo, position[0], shuffle, false, zone, false);
        } catch (Exception e) {
            // The manager throws DeezerException without declaring it.
            if (!(e instanceof DeezerException)) {
                throw e;
            }
            failure = (DeezerException) e;
            return PlaybackError.ERROR_IN_PLAY;
        }
    }

    @Override
    protected void onPostExecute(PlaybackError error) {
        Intent intent = new Intent();
        if (error == PlaybackError.NO_ERROR) {
            intent.setAction("com.solrovia.garrabex.deezer.now_playing_tracks_fragment");
            intent.putExtra("com.solrovia.garrabex.deezer.extra.cancellable", cancellable);
        } else {
            intent.setAction("com.solrovia.garrabex.deezer.now_playing_failure");
            intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code", StringResourceIds.error_playback_general);
            if (failure != null) {
                intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", failure);
            }
        }
        if (broadcaster != null) {
            broadcaster.sendBroadcast(intent);
        }
        if (listener != null) {
            listener.onPlayerEvent(error);
        }
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
