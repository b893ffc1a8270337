package com.solrovia.garrabex.sdk.amazon;

/**
 * Codes are stored in the playback_reporting table. Renumbering them changes the meaning of rows
 * already stored.
 */
public enum  PlaybackEventType {

    START(0),
    STOP(1);


    private final int code;

    PlaybackEventType(int index) {
        this.code = index;
    }

    /**
     * Uses the index into values(), which equals code only while constants stay in code order. A
     * value outside 0..1 throws.
     */
    static PlaybackEventType fromIndex(int index) {
        return PlaybackEventType.values()[index];
    }

    int getValue() {
        return code;
    }

    /** The constant with this code, or null when no constant has it. */
    static PlaybackEventType fromValue(int code) {
        for (PlaybackEventType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
