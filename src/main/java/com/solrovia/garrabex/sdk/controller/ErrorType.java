package com.solrovia.garrabex.sdk.controller;

/**
 * Error state of a zone (see GarraBexController.setZoneError and getDeviceState).
 */
public enum ErrorType {
    NO_ERROR,
    SUCCESS,
    NO_INTERNET_CONNECTION,
    GARRABEX_PLAYBACK_ERROR,
    GARRABEX_BROWSER_ERROR,
    GARRABEX_BROSER_RESPONSE_NULL,
    GARRABEX_MEDIALIST_EMPTY,
    GARRABEX_SERVER_CONNECTING_FAILED,
    GARRABEX_SERVER_SELECTION_FAILED
}
