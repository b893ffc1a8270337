package app.tidal2;

/**
 * A Tidal screen showing favourites, playlists or mixes that reloads when they changed while it
 * was not showing them.
 */
public interface PlaylistChangeListener {

    void onPlaylistChanged();
}
