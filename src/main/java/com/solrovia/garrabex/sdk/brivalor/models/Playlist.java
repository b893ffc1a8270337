package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mTitle;
    private String mDescription;
    private Image[] mImages;
    private String mUpdatedAt;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Image[] getImages() {
        return mImages;
    }

    public void setImages(Image[] images) {
        mImages = images;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }
}
