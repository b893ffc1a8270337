package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * A set of stations with the tracks to start it.
 */
public class StationSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private StationInfo[] mStationInfo;
    private TrackData[] mTrackData;
    private MetaDataSet mMetaDataSet;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public StationInfo[] getStationInfo() {
        return mStationInfo;
    }

    public void setStationInfo(StationInfo[] stationInfo) {
        this.mStationInfo = stationInfo;
    }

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
