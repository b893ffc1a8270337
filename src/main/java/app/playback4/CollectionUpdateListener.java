package app.playback4;

/**
 * Told when the listener's collection (stations, artists, tracks) has changed.
 */
public interface CollectionUpdateListener {

    void onCollectionsUpdated();
}
