package app.deezer.task;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.player.callbacks.PlayerCallback;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.player.PlaybackError;

/**
 * Starts a Deezer radio on the active zone: a Radio channel, an Artist's radio, or Flow when no
 * station is given. The result is broadcast as the now playing radio screen or a now playing
 * failure, and reported to the listener.
 */
public class RadioLoaderTask extends DeezerPlayTask<Void> {
    private final Object station;

    public RadioLoaderTask(Object station, LocalBroadcastManager broadcaster, PlayerCallback listener) {
        super(broadcaster, listener);
        this.station = station;
    }

    @Override
    protected PlaybackError play(ZoneId zone, Void[] voids) {
        if (station == null) {
            // No station: the user's Flow, through the facade's playCurrent.
            return deezerService.playCurrent(zone);
        }
        if (station instanceof Artist) {
            return deezerService.playArtist((Artist) station, zone);
        }
        return deezerService.playRadio((Radio) station, zone);
    }

    @Override
    protected Intent getNowPlayingIntent() {
        return new Intent("com.solrovia.garrabex.deezer.now_playing_radio_fragment");
    }
}
