package app.pandora;

/**
 * Type of media content.
 */
public enum MediaType {
    NONE,
    AUDIO,
}
