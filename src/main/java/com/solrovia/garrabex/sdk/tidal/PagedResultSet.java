package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * The paging of a result set: offset and limit are those of the request, totalNumberOfItems counts all.
 */
public class PagedResultSet implements Serializable {
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;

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
