package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * The people credited on a track.
 */
public class ContributorResultSet implements Serializable {
    private Contributor[] mContributors;
    private int mOffset;
    private int mLimit;
    private int mTotalNumberOfItems;

    public Contributor[] getContributors() {
        return mContributors;
    }

    public void setContributors(Contributor[] contributors) {
        mContributors = contributors;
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
