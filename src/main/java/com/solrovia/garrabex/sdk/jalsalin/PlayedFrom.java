package com.solrovia.garrabex.sdk.jalsalin;

public enum PlayedFrom {
    PLAYED_FROM_CR_SEARCH_ALL,PLAYED_FROM_CR_FOR_YOU,PLAYED_FROM_CR_MY_STATION_RECENT,PLAYED_FROM_CR_MY_STATION_FAV;
}
