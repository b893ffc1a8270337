package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * A playback session on a device.
 */
public class SessionData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mDeviceId;
    private boolean mbActive;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public boolean isActive() {
        return mbActive;
    }

    public void setActive(boolean active) {
        this.mbActive = active;
    }
}
