package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * One page of genres (or moods).
 */
public class GenreResultSet implements Serializable {
    private Genre[] mGenres;
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;

    public Genre[] getGenres() {
        return mGenres;
    }

    public void setGenres(Genre[] genres) {
        mGenres = genres;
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
