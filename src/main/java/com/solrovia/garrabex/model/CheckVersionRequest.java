/*
 * Outgoing body for the version check, which Gson writes under the same four lowercase keys that
 * CheckVersionBody reads back. With Gson's default settings, fields left unset are left out of the
 * JSON rather than written as null.
 */
package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;

/**
 * Object to be sent as the request body for the app version check
 */
public class CheckVersionRequest {

    @SerializedName("appname")
    private String mAppName;

    @SerializedName("currentappversion")
    private String mCurrentAppVersion;

    @SerializedName("deviceid")
    private String mDeviceId;

    @SerializedName("platform")
    private String mPlatform;

    public String getAppName() {
        return mAppName;
    }

    public String getCurrentAppVersion() {
        return mCurrentAppVersion;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public void setCurrentAppVersion(String currentAppVersion) {
        this.mCurrentAppVersion = currentAppVersion;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public void setPlatform(String platform) {
        this.mPlatform = platform;
    }
}
