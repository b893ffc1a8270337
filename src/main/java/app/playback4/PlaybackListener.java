/*
 * Callbacks a player uses to report when a task starts, completes, or changes state with an error.
 */
package app.playback4;

import com.solrovia.garrabex.sdk.player.PlaybackError;

/**
 * Callbacks for playback events.
 */
public interface PlaybackListener {
    void onTaskStarted();

    void onComplete();

    void notifyState(PlaybackError playbackError);
}
