package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class StationTrackDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mStationId;
    private TrackDataSet mTrackDataSet;

    public String getStationId() {
        return mStationId;
    }

    public void setStationId(String stationId) {
        mStationId = stationId;
    }

    public TrackDataSet getTrackDataSet() {
        return mTrackDataSet;
    }

    public void setTrackDataSet(TrackDataSet trackDataSet) {
        mTrackDataSet = trackDataSet;
    }
}
