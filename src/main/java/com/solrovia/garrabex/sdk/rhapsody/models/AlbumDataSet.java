package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class AlbumDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private AlbumData[] mAlbumData;
    private MetaDataSet mMetaDataSet;

    public AlbumData[] getAlbumData() {
        return mAlbumData;
    }

    public void setAlbumData(AlbumData[] albumData) {
        this.mAlbumData = albumData;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
