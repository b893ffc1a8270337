/*
 * Describes one DLNA media server, of the kind the native server list returns as an array, with
 * Gson names matching the JSON keys. The name, UDN, SID, device type, content service type and the
 * three numeric values match parameters that selectServer takes.
 */
package com.solrovia.garrabex.sdk.dlna;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class MediaServer implements Serializable{

    private static final long serialVersionUID = 112312820680063731L;

    @SerializedName("deviceName")
    String mDeviceName;
    @SerializedName("deviceUdn")
    String mDeviceUdn;
    @SerializedName("deviceSid")
    String mDeviceSid;
    @SerializedName("deviceType")
    String mDeviceType;

    @SerializedName("deviceUrl")
    String[] mDeviceUrl;

    @SerializedName("contentServiceType")
    String mContentServiceType;
    /**
     * Stored as a signed 16-bit short, so a value above 32767, such as 49152, reads back as
     * -16384.
     */
    @SerializedName("setSinFamily")
    short mSetSinFamily;
    @SerializedName("setSinPort")
    short mSetSinPort;
    @SerializedName("setSAddress")
    long mSetSAddress;

    public String getContentServiceType() {
        return mContentServiceType;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceSid() {
        return mDeviceSid;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceUdn() {
        return mDeviceUdn;
    }

    public String[] getDeviceUrl() {
        // Returns the array itself, not a copy, so changes made by the caller show up here.
        return mDeviceUrl;
    }

    /**
     * The accessors drop the Set prefix: getSAddress reads mSetSAddress, whose JSON key is
     * setSAddress.
     */
    public long getSAddress() {
        return mSetSAddress;
    }

    public short getSinFamily() {
        return mSetSinFamily;
    }

    public short getSinPort() {
        return mSetSinPort;
    }

    public void setContentServiceType(String contentServiceType) {
        this.mContentServiceType = contentServiceType;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public void setDeviceSid(String deviceSid) {
        this.mDeviceSid = deviceSid;
    }

    public void setDeviceType(String deviceType) {
        this.mDeviceType = deviceType;
    }

    public void setDeviceUdn(String deviceUdn) {
        this.mDeviceUdn = deviceUdn;
    }

    public void setDeviceUrl(String[] deviceUrl) {
        this.mDeviceUrl = deviceUrl;
    }

    public void setSAddress(long sAddress) {
        this.mSetSAddress = sAddress;
    }

    public void setSinFamily(short SinFamily) {
        this.mSetSinFamily = SinFamily;
    }

    public void setSinPort(short SinPort) {
        this.mSetSinPort = SinPort;
    }

    @Override
    public String toString() {
        // Starts with a line break, so each server printed in a list begins on its own line.
        // Arrays.toString shows the URL entries, or null when the array is unset.
        return "\n MediaServer : "
                + "mDeviceName = "+mDeviceName+", "
                + "mDeviceUdn = "+mDeviceUdn+", "
                + "mDeviceSid = "+mDeviceSid+", "
                + "mDeviceType = "+mDeviceType+", "
                + "mDeviceUrl = "+Arrays.toString(mDeviceUrl) + ", "
                + "mContentServiceType = " + mContentServiceType+","
                + "mSetSinFamily = "+ mSetSinFamily+", "
                + "mSetSinPort = "+mSetSinPort+", "
                + "mSetSAddress = "+mSetSAddress+" ";
    }

}
