package app.deezer.task;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.player.callbacks.PlayerCallback;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.List;

/**
 * Plays a Deezer track list on the active zone from the index passed to execute. In queue mode the
 * list is the play queue itself, so only the index is played. The result is broadcast as the now
 * playing tracks screen or a now playing failure, and reported to the listener.
 */
public class TrackLoaderTask extends DeezerPlayTask<Integer> {
    private final List tracks;
    private final ContainerInfo containerInfo;
    private final boolean shuffle;
    private final boolean queueMode;
    private final boolean cancellable;

    public TrackLoaderTask(List tracks, ContainerInfo containerInfo, boolean shuffle, boolean queueMode,
                           boolean cancellable, LocalBroadcastManager broadcaster, PlayerCallback listener) {
        super(broadcaster, listener);
        this.tracks = tracks;
        this.containerInfo = containerInfo;
        this.shuffle = shuffle;
        this.queueMode = queueMode;
        this.cancellable = cancellable;
    }

    @Override
    protected PlaybackError play(ZoneId zone, Integer[] position) {
        if (queueMode) {
            return deezerService.playIndex(position[0], zone);
        }
        return deezerService.playTracks(tracks, containerInfo, position[0], shuffle, false, zone, false);
    }

    @Override
    protected Intent getNowPlayingIntent() {
        Intent intent = new Intent("com.solrovia.garrabex.deezer.now_playing_tracks_fragment");
        intent.putExtra("com.solrovia.garrabex.deezer.extra.cancellable", cancellable);
        return intent;
    }
}
