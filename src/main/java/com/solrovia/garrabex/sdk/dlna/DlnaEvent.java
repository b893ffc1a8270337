package com.solrovia.garrabex.sdk.dlna;

/**
 * State of the selected media server as the DLNA screens track it.
 */
public enum DlnaEvent {
    MEDIA_SERVER_IDLE,
    MEDIA_SERVER_CONNECTED,
    MEDIA_SERVER_LOST,
    WIFI_NETWORK_CHANGED
}
