package telretia;

/**
 * Told to return its playback state to free.
 */
public interface PlaybackTaskListener {
    void reset();
}
