/*
 * Holds an album's title, subtitle, art URL and key for display, with the three text getters
 * turning null into an empty string.
 */
package app.pririlor;

public class AlbumSummary {

    private String title;
    private String subtitle;
    private String artUrl;
    private String key;

    public AlbumSummary(String title, String url, String subtitle, String containerId) {
        this.title = title;
        this.artUrl = url;
        this.subtitle = subtitle;
        this.key = containerId;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getSubtitle() {
        return subtitle == null ? "" : subtitle;
    }

    public String getArtUrl() {
        return artUrl == null ? "" : artUrl;
    }

    /**
     * The key is returned as given and may be null.
     */
    public String getKey() {
        return key;
    }
}
