package com.solrovia.garrabex.sdk.rhapsody.models;

/**
 * Listener feedback on a track of a station.
 */
public enum FeedbackEnum {
    THUMBS_DOWN(0),
    THUMBS_UP(1),
    SKIP(2);

    private final int value;

    FeedbackEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
