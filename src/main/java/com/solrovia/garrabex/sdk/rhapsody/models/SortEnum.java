package com.solrovia.garrabex.sdk.rhapsody.models;

/**
 * Order of a list of playlists.
 */
public enum SortEnum {
    ALPHA_ASC(0),
    ALPHA_DESC(1),
    MODIFIED_DATE(2),
    CREATED_DATE(3);

    private final int value;

    SortEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
