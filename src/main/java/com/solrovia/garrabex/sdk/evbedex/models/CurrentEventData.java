package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * What a station plays now
 */
public class CurrentEventData implements Serializable {

    private String title;

    private String artist;

    private String album;

    private String imageURL;

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getImageURL() {
        return imageURL;
    }
}
