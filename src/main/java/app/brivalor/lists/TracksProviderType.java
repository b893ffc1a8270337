/*
 * Names the source a track list is loaded from; each constant carries a matching string value.
 */
package app.brivalor.lists;

public enum TracksProviderType {

    ALBUM("ALBUM"), SONG("SONG"), PLAYLIST("PLAYLIST"), SEARCH("SEARCH");

    private final String value;

    private TracksProviderType(String value) {
        this.value = value;
    }

    /**
     * Lookup ignores case: "album" gives ALBUM, while null or an unknown string gives null.
     */
    public static TracksProviderType fromValue(String value) {
        TracksProviderType tracksProviderEnum = null;
        if (value != null) {
            for (TracksProviderType type : values()) {
                if (value.equalsIgnoreCase(type.getValue())) {
                    tracksProviderEnum = type;
                    break;
                }
            }
        }

        return tracksProviderEnum;
    }

    public String getValue() {
        return value;
    }
}
