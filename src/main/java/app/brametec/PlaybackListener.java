package app.brametec;

/**
 * Told when the sound machine account changes (sign in, sign out, session lost).
 */
public interface PlaybackListener {
    void onAccountStateChanged();
}
