package app.briraria;

/**
 * A JalsaLin playlist screen that is told when the playlist it shows was changed (renamed or its
 * tracks edited), to show the change.
 */
public interface PlaylistListener {

    void onPlaylistUpdated();
}
