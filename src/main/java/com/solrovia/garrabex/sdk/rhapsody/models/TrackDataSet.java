package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class TrackDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private TrackData[] mTrackData;
    private MetaDataSet mMetaDataSet;

    public TrackData[] getTrackData() {
        return mTrackData;
    }

    public void setTrackData(TrackData[] trackData) {
        this.mTrackData = trackData;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
