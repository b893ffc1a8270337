package com.solrovia.garrabex.sdk.tidal;

public enum PlaylistSortField {
    NAME, DATE
}
