package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class StationDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private StationData[] mStationData;
    private MetaDataSet mMetaDataSet;

    public StationData[] getStationData() {
        return mStationData;
    }

    public void setStationData(StationData[] stationData) {
        this.mStationData = stationData;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
