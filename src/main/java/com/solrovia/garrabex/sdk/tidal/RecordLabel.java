package com.solrovia.garrabex.sdk.tidal;

import java.io.Serializable;

/**
 * The label a track or album came out on.
 */
public class RecordLabel implements Serializable {
    private long mId;
    private String mName;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
