package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class CategoryDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Category[] mCategories;
    private Paging mPaging;
    private Summary mSummary;

    public Category[] getCategories() {
        return mCategories;
    }

    public void setCategories(Category[] categories) {
        mCategories = categories;
    }

    public Paging getPaging() {
        return mPaging;
    }

    public void setPaging(Paging paging) {
        mPaging = paging;
    }

    public Summary getSummary() {
        return mSummary;
    }

    public void setSummary(Summary summary) {
        mSummary = summary;
    }
}
