package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * A podcast
 */
public class Podcast implements Serializable {

    private int id;

    private String title;

    private String description;

    private String image;

    public int getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
