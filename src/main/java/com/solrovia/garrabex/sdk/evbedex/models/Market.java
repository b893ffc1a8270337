package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * A market (city or region) with its stations
 */
public class Market implements Serializable {

    private int id;

    private String displayName;

    public int getID() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
