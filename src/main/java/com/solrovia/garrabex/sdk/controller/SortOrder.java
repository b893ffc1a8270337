package com.solrovia.garrabex.sdk.controller;

/**
 * Order and filter of the device lists (see NetworkInformation.buildDeviceList).
 */
public enum SortOrder {
    DEFAULT,
    ALPHABETICAL,
    CONNECTED_TO_ZONE,
    ABOUT_SCREEN_SORTING
}
