/*
 * Gson maps the JSON body of the version-check reply onto these fields through the @SerializedName
 * keys, and the getters and setters only read and write them. The class is package-private, so
 * code outside this package reaches its values only through CheckVersionResponse, whose toDto
 * copies the current, forced and latest versions and the forced-update flag.
 */
package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;

class CheckVersionBody {
    @SerializedName("appname")
    private String mAppName;

    @SerializedName("currentappversion")
    private String mCurrentAppVersion;

    @SerializedName("deviceid")
    private String mDeviceId;

    /**
     * Integer rather than int, unlike the String versions, so a JSON number is expected and an
     * absent key stays null.
     */
    @SerializedName("forcedappversion")
    private Integer mForcedAppVersion;

    /**
     * Boxed so that an absent "forced_update" key reads as null, not false; its key uses an
     * underscore, unlike the other keys.
     */
    @SerializedName("forced_update")
    private Boolean bForcedUpdate;

    @SerializedName("latestappversion")
    private String mLatestAppVersion;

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

    public Integer getForcedAppVersion() {
        return mForcedAppVersion;
    }

    public Boolean getForcedUpdate() {
        return bForcedUpdate;
    }

    public String getLatestAppVersion() {
        return mLatestAppVersion;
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

    public void setForcedAppVersion(Integer forcedAppVersion) {
        this.mForcedAppVersion = forcedAppVersion;
    }

    public void setForcedUpdate(Boolean forcedUpdate) {
        this.bForcedUpdate = forcedUpdate;
    }

    public void setLatestAppVersion(String latestAppVersion) {
        this.mLatestAppVersion = latestAppVersion;
    }

    public void setPlatform(String platform) {
        this.mPlatform = platform;
    }
}
