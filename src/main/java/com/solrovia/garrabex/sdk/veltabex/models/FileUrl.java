package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The stream of one track in one format, with any restrictions on it
 */
public class FileUrl implements Serializable {

    private String trackId;
    private String url;
    private int formatId;
    private int bitDepth;
    private int samplingRate;
    private RestrictionsCode[] restrictionsCode;

    public String getTrackId() {
        return trackId;
    }

    public String getUrl() {
        return url;
    }

    public int getFormatId() {
        return formatId;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public RestrictionsCode[] getRestrictionsCode() {
        return restrictionsCode;
    }
}
