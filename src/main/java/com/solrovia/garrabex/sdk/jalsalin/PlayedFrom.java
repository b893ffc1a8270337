package com.solrovia.garrabex.sdk.jalsalin;

/**
 * The screen a custom station was started from, as the custom radio calls send it.
 */
public enum PlayedFrom
{
    PLAYED_FROM_CR_SEARCH_ALL(10),
    PLAYED_FROM_CR_FOR_YOU(11),
    PLAYED_FROM_CR_MY_STATION_RECENT(12),
    PLAYED_FROM_CR_MY_STATION_FAV(13);

    private final int mValue;

    PlayedFrom(int value)
    { mValue = value; }

    public int getValue()
    { return (mValue); }
}
