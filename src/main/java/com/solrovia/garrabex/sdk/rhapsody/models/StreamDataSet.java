package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class StreamDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private StreamData[] mStreamData;

    public StreamData[] getStreamData() {
        return mStreamData;
    }

    public void setStreamData(StreamData[] streamData) {
        this.mStreamData = streamData;
    }
}
