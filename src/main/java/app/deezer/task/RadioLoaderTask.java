package app.deezer.task;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.player.callbacks.PlayerCallback;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Starts a Deezer radio on the active zone: a Radio channel, an Artist's radio, or Flow when no
 * station is given. The result is broadcast as the now playing radio screen or a now playing
 * failure, and reported to the listener.
 */
public class RadioLoaderTask extends PriorityAsyncTask<Void, Void, PlaybackError> {
    private final DeezerServiceFacade deezerService = DeezerServiceFacade.getInstance();
    private final Object station;
    private final LocalBroadcastManager broadcaster;
    private final PlayerCallback listener;
    /** Set when the service refused the request; the failure then carries it. */
    private DeezerException failure;

    public RadioLoaderTask(Object station, LocalBroadcastManager broadcaster, PlayerCallback listener) {
        this.station = station;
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
    protected PlaybackError doInBackground(Void... voids) {
        ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();
        try {
            if (station == null) {
                // No station: the user's Flow, through the facade's playCurrent.
                return deezerService.playCurrent(zone);
            }
            if (station instanceof Artist) {
                return deezerService.playArtist((Artist) station, zone);
            }
            return deezerService.playRadio((Radio) station, zone);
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
            intent.setAction("com.solrovia.garrabex.deezer.now_playing_radio_fragment");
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
