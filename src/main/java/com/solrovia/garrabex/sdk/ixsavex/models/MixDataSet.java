package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

public class MixDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Mix[] mMixes;
    private String mNextPageToken;

    public Mix[] getMixes() {
        return mMixes;
    }

    public void setMixes(Mix[] mixes) {
        mMixes = mixes;
    }

    public String getNextPageToken() {
        return mNextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        mNextPageToken = nextPageToken;
    }
}
