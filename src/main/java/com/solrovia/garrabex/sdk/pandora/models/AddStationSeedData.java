package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Answer of adding variety (a seed) to a station: the station it was added to.
 */
public class AddStationSeedData implements Serializable {

    private String mStationId;
    private String mSeedId;

    public String getStationId() { return mStationId; }

    public String getSeedId() { return mSeedId; }

    public void setStationId(String stationId) { mStationId = stationId; }

    public void setSeedId(String seedId) { mSeedId = seedId; }
}
