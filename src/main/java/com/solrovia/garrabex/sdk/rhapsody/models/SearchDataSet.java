package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class SearchDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private SearchData mSearchData;
    private MetaDataSet mMetaDataSet;

    public SearchData getSearchData() {
        return mSearchData;
    }

    public void setSearchData(SearchData searchData) {
        this.mSearchData = searchData;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
