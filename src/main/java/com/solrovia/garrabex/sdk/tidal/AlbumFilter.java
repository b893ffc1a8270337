package com.solrovia.garrabex.sdk.tidal;

public enum AlbumFilter {
    ALBUMS, EPS_AND_SINGLES, COMPILATIONS
}
