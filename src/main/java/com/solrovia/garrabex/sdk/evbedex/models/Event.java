package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * The now playing event of a station
 */
public class Event implements Serializable {

    private CurrentEventData currentEventData;

    public CurrentEventData getCurrentEventData() {
        return currentEventData;
    }
}
