package com.solrovia.garrabex.sdk.jalsalin;

public enum StationSortType {
    RECENTLY_PLAYED_STATIONS_LAST_PLAYED;
}
