package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

/**
 * Like or block state of a song after a toggle: 1 set, 0 cleared, -1 unknown.
 */
public class ToggleStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mId;
    private int mStatus;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
