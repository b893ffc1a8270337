package com.solrovia.garrabex.sdk.brivalor.models;

import java.io.Serializable;

public class Playback implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mUrl;
    private String mFormat;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }
}
