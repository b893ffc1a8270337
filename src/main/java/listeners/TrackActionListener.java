package listeners;

/**
 * A Tidal playlist screen told about the outcome of a playlist action taken from its menu or
 * header: the playlist picked for editing, or the playlist taken out of the favourites.
 */
public interface TrackActionListener {

    void onPlaylistSelected(String playlistId, String playlistName, String playlistExtra);

    void onFavoriteRemoved();
}
