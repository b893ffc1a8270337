package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class ArtistDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private ArtistData[] mArtistData;
    private MetaDataSet mMetaDataSet;

    public ArtistData[] getArtistData() {
        return mArtistData;
    }

    public void setArtistData(ArtistData[] artistData) {
        this.mArtistData = artistData;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
