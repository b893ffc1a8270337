package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The restrictions the service put on playing a track
 */
public class Restrictions implements Serializable {

    private String trackName;
    private RestrictionsCode[] restrictionsCodes;

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public RestrictionsCode[] getRestrictionsCodes() {
        return restrictionsCodes;
    }

    public void setRestrictionsCodes(RestrictionsCode[] restrictionsCodes) {
        this.restrictionsCodes = restrictionsCodes;
    }
}
