package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Kind of a station or list item that can be a favourite, as the favourites calls send it.
 */
public enum FavoriteStationType
{
    LR("LR"),
    LRRM("LRRM"),
    DL("DL"),
    CR("CR"),
    CT("CT"),
    PODCAST("PODCAST"),
    ARTIST("ARTIST"),
    TRACK("TRACK"),
    FEATURED_STATION("FEATURED_STATION");

    private final String mValue;

    FavoriteStationType(String value)
    { mValue = value; }

    public String getValue()
    { return (mValue); }
}
