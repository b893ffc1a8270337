package telretia;

import java.io.Serializable;

public class BralavioPlaybackInfo implements Serializable {
    private String mediaId;
    private String details;
    private String title;
    private String artist;
    private String track;
    private BralavioEpisode episode;
    private StationItem podcast;

    public BralavioPlaybackInfo() {
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public BralavioEpisode getEpisode() {
        return episode;
    }

    public void setEpisode(BralavioEpisode episode) {
        this.episode = episode;
    }

    public StationItem getPodcast() {
        return podcast;
    }

    public void setPodcast(StationItem podcast) {
        this.podcast = podcast;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }
}
