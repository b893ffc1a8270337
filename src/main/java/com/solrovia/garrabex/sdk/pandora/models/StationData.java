package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * The listener's shuffle station (quick mix).
 */
public class StationData implements Serializable {

    private String mStationId;
    private Art mArt;

    public String getStationId() { return mStationId; }

    public Art getArt() { return mArt; }

    public void setStationId(String stationId) { mStationId = stationId; }

    public void setArt(Art art) { mArt = art; }
}
