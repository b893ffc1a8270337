package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * Artwork reference of a station, track or artist.
 */
public class Art implements Serializable {

    private String mUrl;

    public String getUrl() { return mUrl; }

    public void setUrl(String url) { mUrl = url; }
}
