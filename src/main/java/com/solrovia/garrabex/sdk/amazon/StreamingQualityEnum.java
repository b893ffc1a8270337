package com.solrovia.garrabex.sdk.amazon;

/**
 * Streaming qualities in the order the music client numbers them.
 */
public enum StreamingQualityEnum {
    STANDARD,
    HD,
    ULTRA_HD_48KHz,
    ULTRA_HD_96KHz,
    ULTRA_HD_192KHz;

    /**
     * STANDARD for a number out of range.
     */
    public static StreamingQualityEnum fromValue(int value) {
        StreamingQualityEnum[] values = values();
        return value >= 0 && value < values.length ? values[value] : STANDARD;
    }
}
