package com.solrovia.garrabex.sdk.tidal;

public enum ArtistSortEnum {
    NAME, DATE
}
