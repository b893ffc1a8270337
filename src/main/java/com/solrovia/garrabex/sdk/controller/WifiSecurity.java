/*
 * Pairs each security type with the text form that getValue returns and that fromValue parses.
 */
package com.solrovia.garrabex.sdk.controller;

public enum WifiSecurity {

    WPA2("WPA2"),
    WPA("WPA"),
    WEP("WEP"),
    WEP_SHARED("WEP_SHARED"),
    WPA_PSK("WPA-PSK"),
    NONE("NONE");

    private String value;

    WifiSecurity(String value) {
        this.value = value;
    }

    /**
     * Compares the text with the value strings, ignoring case, not with the constant names. So
     * "wpa-psk" gives WPA_PSK, while "WPA_PSK", null or unknown text gives null.
     */
    public static WifiSecurity fromValue(String text) {
        for (WifiSecurity b : WifiSecurity.values()) {
            if (b.value.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }

    public String getValue() {
        return this.value;
    }
}
