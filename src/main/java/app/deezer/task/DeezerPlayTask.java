package app.deezer.task;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.player.callbacks.PlayerCallback;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Starts Deezer playback on the active zone. The progress screen is broadcast first; the result is
 * broadcast as the subclass's now playing screen or a now playing failure, and reported to the
 * listener.
 */
abstract class DeezerPlayTask<Params> extends PriorityAsyncTask<Params, Void, PlaybackError> {
    protected final DeezerServiceFacade deezerService = DeezerServiceFacade.getInstance();
    private final LocalBroadcastManager broadcaster;
    private final PlayerCallback listener;
    /** Set when the service refused the request; the failure then carries it. */
    private DeezerException failure;

    DeezerPlayTask(LocalBroadcastManager broadcaster, PlayerCallback listener) {
        this.broadcaster = broadcaster;
        this.listener = listener;
    }

    /**
     * Starts the playback on the zone with what was passed to execute.
     */
    protected abstract PlaybackError play(ZoneId zone, Params[] params);

    /**
     * The broadcast that opens the now playing screen once the playback started.
     */
    protected abstract Intent getNowPlayingIntent();

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        if (broadcaster != null) {
            broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.deezer.now_playing_progress_fragment"));
        }
    }

    @Override
    protected PlaybackError doInBackground(Params... params) {
        ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();
        try {
            return play(zone, params);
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
        Intent intent;
        if (error == PlaybackError.NO_ERROR) {
            intent = getNowPlayingIntent();
        } else {
            intent = new Intent("com.solrovia.garrabex.deezer.now_playing_failure");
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
