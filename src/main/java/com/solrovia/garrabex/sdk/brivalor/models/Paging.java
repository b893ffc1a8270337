package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

/**
 * Position of one page in a longer list; next is empty on the last page.
 */
public class Paging implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mOffset;
    private int mLimit;
    private String mNext;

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

    public String getNext() {
        return mNext;
    }

    public void setNext(String next) {
        mNext = next;
    }
}
