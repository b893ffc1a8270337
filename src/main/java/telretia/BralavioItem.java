package telretia;

import java.io.Serializable;

public class BralavioItem implements Serializable {
    private String id;
    private String name;
    private String title;
    private String subtitle;
    private String imageUrl;
    private String fallbackImageUrl;
    private String logoUrl;
    private String category;
    private String frequency;
    private String streamUrl;
    private String stationId;
    private String showId;
    private String podcastId;
    private String bookmarkUrl;
    private String playlistUrl;
    private String primaryEpisodesUrl;
    private String secondaryEpisodesUrl;

    public BralavioItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFallbackImageUrl() {
        return fallbackImageUrl;
    }

    public void setFallbackImageUrl(String fallbackImageUrl) {
        this.fallbackImageUrl = fallbackImageUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getShowId() {
        return showId;
    }

    public void setShowId(String showId) {
        this.showId = showId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getBookmarkUrl() {
        return bookmarkUrl;
    }

    public void setBookmarkUrl(String bookmarkUrl) {
        this.bookmarkUrl = bookmarkUrl;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }

    public String getPrimaryEpisodesUrl() {
        return primaryEpisodesUrl;
    }

    public void setPrimaryEpisodesUrl(String primaryEpisodesUrl) {
        this.primaryEpisodesUrl = primaryEpisodesUrl;
    }

    public String getSecondaryEpisodesUrl() {
        return secondaryEpisodesUrl;
    }

    public void setSecondaryEpisodesUrl(String secondaryEpisodesUrl) {
        this.secondaryEpisodesUrl = secondaryEpisodesUrl;
    }
}
