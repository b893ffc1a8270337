/*
 * Five item kinds; fromIndex maps an ordinal back and throws ArrayIndexOutOfBoundsException
 * outside 0 to 4.
 */
package app.tidal2;

public enum ItemType {
    TRACK,
    ALBUM,
    ARTIST,
    PLAYLIST,
    MIXES;

    public static ItemType fromIndex(int index) {
        return values()[index];
    }
}
