package app.briraria;

/**
 * A JalsaLin screen that lists the account's playlists and reloads them when one was created,
 * renamed or deleted.
 */
public interface PlaylistChangeListener {

    void onPlaylistsChanged();
}
