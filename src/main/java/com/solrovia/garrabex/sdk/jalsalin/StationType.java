package com.solrovia.garrabex.sdk.jalsalin;

public enum StationType {
    STATION_COLLECTION,STATION_RADIO,STATION_PODCAST;
}
