package telretia;

import java.io.Serializable;

public class TrackItem extends BralavioItem {
    private String band;
    private String artist;
    private String key;

    public TrackItem() {
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
