package com.solrovia.garrabex.sdk.controller;

/**
 * Enum that defined all the possible types of error for a station complex data type.
 */
public enum StationType {
    // No error.
    NO_ERROR,
    // No internet connection.
    NO_INTERNET_CONNECTION,
    // Playback error.
    GARRABEX_PLAYBACK_ERROR;
}
