package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Kind of a list item, as it is named in favourites and reporting.
 */
public enum MediaType
{
    CR("CR"),
    LR("LR"),
    CT("CT"),
    TRACK("TRACK"),
    ARTIST("ARTIST"),
    PODCAST("PODCAST"),
    FEATURED_STATION("FEATURED_STATION");

    private final String mValue;

    MediaType(String value)
    { mValue = value; }

    public String getValue()
    { return (mValue); }
}
