/*
 * Callbacks for playback start, stop and error, each without arguments.
 */
package app.playback2;

public interface PlaybackListener {
    void onPlaybackStarted();

    void onPlaybackStopped();

    void onPlaybackError();
}
