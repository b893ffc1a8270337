package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * The tracks of one mix.
 */
public class MixTrackResultSet implements Serializable {
    private MixTrackData[] mMixTrackData;
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;
    private String mETag;

    public MixTrackData[] getMixTrackData() {
        return mMixTrackData;
    }

    public void setMixTrackData(MixTrackData[] mixTrackData) {
        mMixTrackData = mixTrackData;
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

    public String getEtag() {
        return mETag;
    }

    public void setEtag(String eTag) {
        mETag = eTag;
    }
}
