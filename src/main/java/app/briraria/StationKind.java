package app.briraria;

/**
 * Kind of a custom or live station, by the name the service gives its station type.
 */
public enum StationKind {
    MOOD,
    ARTIST,
    TRACK,
    TALKSHOW,
    LIVE,
    COLLECTION
}
