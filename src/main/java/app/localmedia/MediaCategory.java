/*
 * Lists the local media categories, each paired with a lowercase label. fromLabel maps a label
 * back to its category, ignoring case, and returns null when nothing matches.
 */
package app.localmedia;

/**
 * Defines the media category.
 */
public enum MediaCategory {
    SONGS ("songs"),
    ARTISTS ("artists"),
    ALBUMS ("albums"),
    GENRES ("genres"),
    FOLDERS ("folders"),
    PLAYLISTS ("playlists"),
    PODCASTS ("podcasts"),
    SEARCH ("search");

    private String label;

    MediaCategory (String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public static MediaCategory fromLabel(String label) {
        MediaCategory[] categories = MediaCategory.values();
        for (MediaCategory category : categories) {
            // A null label throws NullPointerException here; for example, "Albums" matches ALBUMS.
            if (label.equalsIgnoreCase(category.getLabel())) {
                return category;
            }
        }
        return null;
    }
}
