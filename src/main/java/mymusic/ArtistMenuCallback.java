package mymusic;

/**
 * A Tidal artist list told when an artist was taken out of the favourites from its menu.
 */
public interface ArtistMenuCallback {

    void onArtistRemoved();
}
