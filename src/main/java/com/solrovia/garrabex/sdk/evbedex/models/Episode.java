package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * A podcast episode
 */
public class Episode implements Serializable {

    private int id;

    private String title;

    private String podcastTitle;

    private String description;

    private String imageURL;

    private String audioURL;

    private String publishedDate;

    public int getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastTitle() {
        return podcastTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public String getPublishedDate() {
        return publishedDate;
    }
}
