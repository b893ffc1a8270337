package telretia;

import java.io.Serializable;

public class BralavioPlaybackInfo implements Serializable {
    private String mediaId;
    private String details;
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
}
