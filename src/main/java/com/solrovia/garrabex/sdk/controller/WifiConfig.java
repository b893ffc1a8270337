/*
 * A mutable holder for a network's SSID, security type and passphrase. Both constructors start the
 * passphrase empty, and it is set separately through setPassphrase.
 */
package com.solrovia.garrabex.sdk.controller;

public class WifiConfig {
    private String ssid;
    private WifiSecurity security;
    private String passphrase;

    public WifiConfig(String networkSSID, WifiSecurity security) {
        this.ssid = networkSSID;
        this.security = security;
        this.passphrase = "";
    }

    /**
     * Leaves security null, which is different from WifiSecurity.NONE. Callers of getSecurity must
     * handle both.
     */
    public WifiConfig(String networkSSID) {
        this.ssid = networkSSID;
        this.security = null;
        this.passphrase = "";
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getSsid() {
        return ssid;
    }

    public WifiSecurity getSecurity() {
        return security;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSecurity(WifiSecurity security) {
        this.security = security;
    }
}
