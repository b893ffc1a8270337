package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Paging values of a request: where the page starts and how many items were asked for.
 */
public class QueryData implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mOffset;
    private int mLimit;

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        this.mLimit = limit;
    }
}
