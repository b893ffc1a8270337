package playback;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.Track;

import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.List;

import menu.TrackMenuCallbacks;

/**
 * Plays a Tidal track list on the active zone from the index passed to execute. Each track first
 * gets the container it was picked from. On success the now playing screen is asked for (unless
 * the list is the now playing queue itself), otherwise a now playing failure; the list is told
 * when the task is over either way.
 */
public class PlayTrackTask extends PriorityAsyncTask<Integer, Void, PlaybackError> {
    private final List tracks;
    private final String containerName;
    private final String containerId;
    private final String containerImageUrl;
    private final PlayerContentType contentType;
    private final boolean nowPlayingContext;
    private final LocalBroadcastManager broadcaster;
    private final TrackMenuCallbacks callbacks;

    public PlayTrackTask(List tracks, String containerName, String containerId, String containerImageUrl,
                         PlayerContentType contentType, boolean nowPlayingContext, LocalBroadcastManager broadcaster,
                         TrackMenuCallbacks callbacks) {
        this.tracks = tracks;
        this.containerName = containerName;
        this.containerId = containerId;
        this.containerImageUrl = containerImageUrl;
        this.contentType = contentType;
        this.nowPlayingContext = nowPlayingContext;
        this.broadcaster = broadcaster;
        this.callbacks = callbacks;
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        if (!nowPlayingContext) {
            broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.tidal.now_playing_progress_fragment"));
        }
    }

    @Override
    protected PlaybackError doInBackground(Integer... startIndex) {
        for (Object item : tracks) {
            Track track = (Track) item;
            track.setContainerId(containerId);
            track.setContainerName(containerName);
            track.setContainerImageUrl(containerImageUrl);
            track.setContentTypeString(contentType != null ? contentType.getValue() : null);
        }
        return TidalApi.getInstance().playTracks(tracks, startIndex[0], ApplicationSingleton.getInstance().getActiveZone());
    }

    @Override
    protected void onPostExecute(PlaybackError error) {
        if (error != PlaybackError.NO_ERROR) {
            broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.tidal.now_playing_failure"));
        } else if (!nowPlayingContext) {
            broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.tidal.now_playing_fragment"));
        }
        callbacks.onPlayTaskFinished();
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
