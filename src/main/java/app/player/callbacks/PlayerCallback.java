package app.player.callbacks;

import com.solrovia.garrabex.sdk.player.PlaybackError;

/**
 * Callback notified about player events.
 */
public interface PlayerCallback {

    /**
     * Invoked with the PlaybackError for the player event.
     */
    public void onPlayerEvent(PlaybackError error);
}
