package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * An artist; picture is an image id for TidalImages.
 */
public class Artist implements Serializable {
    private long mId;
    private String mName;
    private String mPicture;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPicture() {
        return mPicture;
    }

    public void setPicture(String picture) {
        mPicture = picture;
    }
}
