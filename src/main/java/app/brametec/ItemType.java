package app.brametec;

/**
 * Kinds of sound machine items whose metadata can be fetched.
 */
public enum ItemType {
    PLAYLIST("playlist"), MIX("mix"), SCHEDULE("schedule"), SONG("song"), MESSAGE("message");

    private final String value;

    ItemType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
