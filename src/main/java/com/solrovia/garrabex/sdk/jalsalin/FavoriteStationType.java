package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Kind of a favourite station, as the favourites calls send it.
 */
public enum FavoriteStationType
{
    LR("LR"),
    CR("CR"),
    CT("CT");

    private final String mValue;

    FavoriteStationType(String value)
    { mValue = value; }

    public String getValue()
    { return (mValue); }
}
