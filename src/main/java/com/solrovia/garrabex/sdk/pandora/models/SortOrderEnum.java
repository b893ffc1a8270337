package com.solrovia.garrabex.sdk.pandora.models;

public enum SortOrderEnum {
    ASCENDING, DESCENDING
}
