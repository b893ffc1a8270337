package com.solrovia.garrabex.sdk.veltabex.models;

/**
 * Veltabex streaming qualities; each value is the format id the service uses.
 */
public enum StreamingQualityEnum {
    MP3(5),
    CD(6),
    HIGH_RES_96(7),
    HIGH_RES_192(27);

    private final int value;

    StreamingQualityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static StreamingQualityEnum fromValue(int value) {
        for (StreamingQualityEnum quality : values()) {
            if (quality.value == value) {
                return quality;
            }
        }
        return MP3;
    }
}
