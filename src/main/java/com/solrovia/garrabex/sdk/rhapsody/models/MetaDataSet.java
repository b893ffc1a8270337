package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Paging counts that come with every data set.
 */
public class MetaDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mTotalCount;
    private int mReturnedCount;
    private QueryData mQueryData = new QueryData();

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }

    public int getReturnedCount() {
        return mReturnedCount;
    }

    public void setReturnedCount(int returnedCount) {
        this.mReturnedCount = returnedCount;
    }

    public QueryData getQueryData() {
        return mQueryData;
    }

    public void setQueryData(QueryData queryData) {
        this.mQueryData = queryData;
    }

    /**
     * The offset of the page; it is the offset of the query that asked for it.
     */
    public int getOffset() {
        return mQueryData.getOffset();
    }

    public void setOffset(int offset) {
        mQueryData.setOffset(offset);
    }
}
