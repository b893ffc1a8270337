package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * One page of tracks; offset and limit are those of the request, totalNumberOfItems counts all.
 */
public class TrackResultSet implements Serializable {
    private Track[] mTracks;
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;
    private String mETag;

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] tracks) {
        mTracks = tracks;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public int getTotalNumberOfItems() {
        return mTotalNumberOfItems;
    }

    public void setTotalNumberOfItems(int totalNumberOfItems) {
        mTotalNumberOfItems = totalNumberOfItems;
    }

    public String getETag() {
        return mETag;
    }

    public void setEtag(String eTag) {
        mETag = eTag;
    }
}
