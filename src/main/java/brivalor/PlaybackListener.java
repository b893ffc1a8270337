package brivalor;

/**
 * Told to stop when the playback it follows is replaced or the user signs out.
 */
public interface PlaybackListener {
    void onPlaybackReleased();
}
