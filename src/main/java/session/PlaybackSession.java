package session;

/**
 * A playback request a source has accepted but not yet started; PandoraSingleton holds the
 * pending one and drops it when the media session is cleared.
 */
public interface PlaybackSession {
}
