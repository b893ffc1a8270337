package mymusic;

/**
 * A Tidal album list told when an album was taken out of the favourites from its menu.
 */
public interface AlbumMenuCallback {

    void onAlbumRemoved();
}
