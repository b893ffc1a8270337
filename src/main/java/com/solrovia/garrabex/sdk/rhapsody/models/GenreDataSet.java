package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class GenreDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private GenreData[] mGenreData;
    private MetaDataSet mMetaDataSet;

    public GenreData[] getGenreData() {
        return mGenreData;
    }

    public void setGenreData(GenreData[] genreData) {
        this.mGenreData = genreData;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
