package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * One page of albums.
 */
public class AlbumResultSet implements Serializable {
    private Album[] mAlbums;
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;

    public Album[] getAlbums() {
        return mAlbums;
    }

    public void setAlbums(Album[] albums) {
        mAlbums = albums;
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
