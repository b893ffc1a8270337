package com.solrovia.garrabex.sdk.tidal;

public enum SortOrder {
    ASC, DESC
}
