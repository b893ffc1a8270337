package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.rhapsody.models.StationData;

import java.io.Serializable;

/**
 * A page of stations and where it starts.
 */
public class RhapsodyStationResultSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private StationData[] mStationData;
    private int mOffset;

    public StationData[] getStationData() {
        return mStationData;
    }

    public void setStationData(StationData[] stationData) {
        this.mStationData = stationData;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }
}
