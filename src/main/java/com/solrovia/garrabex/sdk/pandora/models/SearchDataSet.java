package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * One page of search hits.
 */
public class SearchDataSet implements Serializable {

    private Search[] mSearches;

    public Search[] getSearches() { return mSearches; }

    public void setSearches(Search[] searches) { mSearches = searches; }
}
