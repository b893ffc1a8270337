package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Where a track streams from.
 */
public class StreamData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mUrl;
    private String mFormat;
    private int mBitrate;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        this.mFormat = format;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }
}
