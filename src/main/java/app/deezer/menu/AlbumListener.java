package app.deezer.menu;

/**
 * A Deezer screen whose content may have changed while it was not on top (favourites, playlists,
 * album contents). It reloads what is stale when told.
 */
public interface AlbumListener {

    /**
     * Called when the screen returns to the top of the back stack, or when a parent pager passes
     * the notice on to its pages.
     */
    void onAlbumsChanged();
}
