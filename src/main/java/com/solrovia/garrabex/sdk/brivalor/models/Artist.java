package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class Artist implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;
    private Image[] mImages;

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

    public Image[] getImages() {
        return mImages;
    }

    public void setImages(Image[] images) {
        mImages = images;
    }
}
