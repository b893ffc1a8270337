package com.solrovia.garrabex.sdk.controller;

/**
 * Outcomes reported about this device's link to the Primary GarraBex Device.
 */
public enum PrimaryDeviceStatus {
    /**
     * The device is still paired to the Primary GarraBex Device.
     */
    STILL_PAIRED_TO_PRIMARY_GARRABEX_DEVICE,
    /**
     * The Primary GarraBex Device was lost.
     */
    PRIMARY_GARRABEX_DEVICE_LOST,

    /**
     * The WiFi connection was lost or the access point changed.
     */
    WIFI_LOST_OR_ACCESS_POINT_CHANGED
}
