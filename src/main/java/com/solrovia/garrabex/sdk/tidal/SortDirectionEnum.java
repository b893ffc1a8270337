package com.solrovia.garrabex.sdk.tidal;

public enum SortDirectionEnum {
    ASC, DESC, ALL
}
