/*
 * Seven constants naming kinds of Deezer library content; none carries extra data.
 */
package app.deezer.menu;

public enum LibraryItemType {
    ALBUM,
    QUEUE,
    PLAYLIST,
    SEARCH,
    CHARTS,
    MP3,
    ARTIST;
}
