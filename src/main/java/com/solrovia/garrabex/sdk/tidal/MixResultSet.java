package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * The mixes made for the signed-in user.
 */
public class MixResultSet implements Serializable {
    private MixData[] mMixData;
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;

    public MixData[] getMixData() {
        return mMixData;
    }

    public void setMixData(MixData[] mixData) {
        mMixData = mixData;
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
