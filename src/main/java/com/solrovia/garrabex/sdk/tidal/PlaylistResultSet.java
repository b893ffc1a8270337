package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * One page of playlists.
 */
public class PlaylistResultSet implements Serializable {
    private Playlist[] mPlaylists;
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;

    public Playlist[] getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(Playlist[] playlists) {
        mPlaylists = playlists;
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
