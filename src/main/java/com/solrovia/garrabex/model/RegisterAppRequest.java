/*
 * Registration request body with the same four fields as CheckVersionRequest. The version is
 * written under "appversion", not "currentappversion", even though the field and its accessors use
 * the current-version name. The reply is read as RegisterAppResponse, which has the ErrorBody
 * form.
 */
package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;

public class RegisterAppRequest {

    @SerializedName("appname")
    private String mAppName;

    @SerializedName("appversion")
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
