package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

public class ArtWorkData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mArtWorkUrl;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getArtWorkUrl() {
        return mArtWorkUrl;
    }

    public void setArtWorkUrl(String artWorkUrl) {
        mArtWorkUrl = artWorkUrl;
    }
}
