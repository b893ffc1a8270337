package menu;

/**
 * A Tidal track list told about the outcome of a track menu action: a play request has been
 * handled, or a track was taken out of the favourites.
 */
public interface MenuListener {

    void onPlayRequestFinished();

    void onFavoriteRemoved();
}
