package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class StatusDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private StatusData[] mStatusData;

    public StatusData[] getStatusData() {
        return mStatusData;
    }

    public void setStatusData(StatusData[] statusData) {
        this.mStatusData = statusData;
    }
}
