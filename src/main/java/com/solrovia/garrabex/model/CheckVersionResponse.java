/*
 * Outer wrapper of the version-check reply: a status code plus the nested CheckVersionBody, which
 * toDto turns into an AppVersion.
 */
package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;
import com.solrovia.garrabex.dto.AppVersion;

/**
 * Response of the app version check
 */
@SuppressWarnings("WeakerAccess")
public class CheckVersionResponse {

    @SerializedName("statusCode")
    private Integer mStatusCode;

    @SerializedName("body")
    private CheckVersionBody mBody;

    public CheckVersionBody getBody() {
        return mBody;
    }

    public Integer getStatusCode() {
        return mStatusCode;
    }

    public void setBody(CheckVersionBody body) {
        this.mBody = body;
    }

    public void setStatusCode(Integer statusCode) {
        this.mStatusCode = statusCode;
    }

    /**
     * Copies four body fields into a new AppVersion and drops app name, device id and platform;
     * the status code is not checked, and a reply with no "body" key leaves mBody null, so this
     * throws NullPointerException.
     */
    public AppVersion toDto() {

        AppVersion appVersion = new AppVersion();
        appVersion.setCurrentAppVersion(mBody.getCurrentAppVersion());
        appVersion.setForcedAppVersion(mBody.getForcedAppVersion());
        appVersion.setForcedUpdate(mBody.getForcedUpdate());
        appVersion.setLatestAppVersion(mBody.getLatestAppVersion());

        return appVersion;
    }
}
