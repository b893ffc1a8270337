package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class Album implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;
    private Artist mArtist;
    private Image[] mImages;
    private String[] mAvailableTerritories;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public void setArtist(Artist artist) {
        mArtist = artist;
    }

    public Image[] getImages() {
        return mImages;
    }

    public void setImages(Image[] images) {
        mImages = images;
    }

    public String[] getAvailableTerritories() {
        return mAvailableTerritories;
    }

    public void setAvailableTerritories(String[] availableTerritories) {
        mAvailableTerritories = availableTerritories;
    }
}
