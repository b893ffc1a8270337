/*
 * Names the kinds of content the app browses. Each constant carries a string code equal to its own
 * name. fromValue finds a constant by its code, and toPlayerType turns a constant into the
 * player's PlayerContentType value.
 */
package app.rhapsody.favorites;

public enum ContentType {
    ALBUM("ALBUM"),
    ARTIST("ARTIST"),
    FAVORITE("FAVORITE"),
    GENRE("GENRE"),
    QUEUE("QUEUE"),
    PLAYLIST("PLAYLIST"),
    POST("POST"),
    SEARCH("SEARCH"),
    TOP("TOP"),
    USER_LIBRARY_TRACKS("USER_LIBRARY_TRACKS");

    private final String value;

    ContentType(final String code) {
        this.value = code;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "album" and "Album" both give ALBUM. A null code, or one that
     * matches no constant, gives null, so callers must check the result.
     */
    public static ContentType fromValue(final String code) {
        if (code != null) {
            for (final ContentType eg : ContentType.values()) {
                if (code.equalsIgnoreCase(eg.getValue())) {
                    return eg;
                }
            }
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException at the switch. SEARCH and QUEUE both map to
     * NO_CONTENT, TOP maps to POPULAR and USER_LIBRARY_TRACKS maps to LIBRARY.
     */
    public static String toPlayerType(final ContentType contentType) {
        switch (contentType) {
            case ALBUM:
                return com.solrovia.garrabex.sdk.player.PlayerContentType.ALBUM.getValue();
            case GENRE:
                return com.solrovia.garrabex.sdk.player.PlayerContentType.GENRE.getValue();
            case SEARCH:
            case QUEUE:
                return com.solrovia.garrabex.sdk.player.PlayerContentType.NO_CONTENT.getValue();
            case ARTIST:
                return com.solrovia.garrabex.sdk.player.PlayerContentType.ARTIST.getValue();
            case PLAYLIST:
                return com.solrovia.garrabex.sdk.player.PlayerContentType.PLAYLIST.getValue();
            case FAVORITE:
                return com.solrovia.garrabex.sdk.player.PlayerContentType.FAVORITE.getValue();
            case USER_LIBRARY_TRACKS:
                return com.solrovia.garrabex.sdk.player.PlayerContentType.LIBRARY.getValue();
            case TOP:
                return com.solrovia.garrabex.sdk.player.PlayerContentType.POPULAR.getValue();
        }
        // Reached only for POST, the one constant with no case above, which therefore yields an
        // empty string.
        return "";
    }
}
