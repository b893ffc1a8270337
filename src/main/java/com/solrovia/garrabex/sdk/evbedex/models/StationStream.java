package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * One stream of a station
 */
public class StationStream implements Serializable {

    private String url;

    private String type;

    public String getURL() {
        return url;
    }

    public String getType() {
        return type;
    }
}
