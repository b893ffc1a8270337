package app.veltabex.playlist;

/**
 * Kind of Veltabex item the user is adding to a playlist.
 */
public enum AddItemType {
    /**
     * AddToPlaylistTask adds trackId for TRACK and albumId for ALBUM.
     */
    TRACK,
    ALBUM
}
