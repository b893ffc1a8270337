package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class ArtistData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mName;
    private String mBio;
    private String mBlurb;
    private LinkData mLinkData;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(String bio) {
        this.mBio = bio;
    }

    public String getBlurb() {
        return mBlurb;
    }

    public void setBlurb(String blurb) {
        this.mBlurb = blurb;
    }

    public LinkData getLinkData() {
        return mLinkData;
    }

    public void setLinkData(LinkData linkData) {
        this.mLinkData = linkData;
    }
}
