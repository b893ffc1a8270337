package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * One page of artists.
 */
public class ArtistResultSet implements Serializable {
    private Artist[] mArtists;
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;

    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] artists) {
        mArtists = artists;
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
}
