package app.brametec;

/**
 * Stream formats the sound machine offers for a track.
 */
public enum AudioFormat {
    MP3, OGG
}
