package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * One station of a station set.
 */
public class StationInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mStationId;
    private String mName;
    private String mType;
    private String mArtists;
    private String mDescription;
    private String mSummary;

    public String getStationId() {
        return mStationId;
    }

    public void setStationId(String stationId) {
        this.mStationId = stationId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getArtists() {
        return mArtists;
    }

    public void setArtists(String artists) {
        this.mArtists = artists;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }
}
