package com.solrovia.garrabex.sdk.jalsalin;

public enum CustomStationBasedOn {
    CUSTOM_ARTIST,CUSTOM_TRACK,CUSTOM_LIVE;
}
