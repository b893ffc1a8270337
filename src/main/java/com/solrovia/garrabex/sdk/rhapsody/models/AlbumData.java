package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class AlbumData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mName;
    private String mArtistName;
    private String mReleased;
    private int mTrackCount;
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

    public String getArtistName() {
        return mArtistName;
    }

    public void setArtistName(String artistName) {
        this.mArtistName = artistName;
    }

    public String getReleased() {
        return mReleased;
    }

    public void setReleased(String released) {
        this.mReleased = released;
    }

    public int getTrackCount() {
        return mTrackCount;
    }

    public void setTrackCount(int trackCount) {
        this.mTrackCount = trackCount;
    }

    public LinkData getLinkData() {
        return mLinkData;
    }

    public void setLinkData(LinkData linkData) {
        this.mLinkData = linkData;
    }
}
