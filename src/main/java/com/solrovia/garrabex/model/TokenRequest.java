/*
 * Request body holding only the device id, which Gson writes under the "deviceid" key.
 */
package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;

public class TokenRequest {

    @SerializedName("deviceid")
    private String mDeviceId;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }
}
