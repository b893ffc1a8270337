package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class Station implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;
    private String mCategory;
    private Image[] mImages;
    private boolean mFavorite;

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

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public Image[] getImages() {
        return mImages;
    }

    public void setImages(Image[] images) {
        mImages = images;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }
}
