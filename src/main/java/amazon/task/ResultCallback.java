/*
 * Receives the PlaybackError a playback task finishes with.
 */
package amazon.task;

import com.solrovia.garrabex.sdk.player.PlaybackError;

public interface ResultCallback {
    void onResult(PlaybackError result);
}
