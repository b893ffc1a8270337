package com.solrovia.garrabex.sdk.tidal;

public enum AlbumSortEnum {
    NAME, ARTIST, RELEASE_DATE, DATE
}
