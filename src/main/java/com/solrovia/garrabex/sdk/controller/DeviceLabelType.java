package com.solrovia.garrabex.sdk.controller;

/**
 * Fixed labels for devices known by address and port (see GarraBexController.getLabelForDevice).
 * No device has a fixed label, so the set is empty.
 */
public enum DeviceLabelType {
    ;

    private String ipAddress;
    private String port;
    private String label;

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPort() {
        return port;
    }

    public String getLabel() {
        return label;
    }
}
