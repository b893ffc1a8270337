/*
 * Lists Tidal streaming quality levels, each tied to a string value, and maps such strings back to
 * constants, with LOW as the fallback for unknown input.
 */
package com.solrovia.garrabex.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

/**
 * Sound quality used for Tidal streaming
 */
public enum TidalSoundQuality {

    /**
     * Hires
     */
    HI_RES("HI_RES"),
    /**
     * Lossless
     */
    LOSSLESS("LOSSLESS"),

    HIGH("HIGH"),

    LOW("LOW"),

    NO_SOUND_QUALITY("NO_SOUND_QUALITY");

    /**
     * Declared before the static block, so it exists when the block fills it from each constant's
     * value; the map is raw, so lookups need a cast.
     */
    private static final Map VALUE_LOOKUP = new HashMap<>();

    static {
        for (TidalSoundQuality soundQuality : TidalSoundQuality.values()) {
            VALUE_LOOKUP.put(soundQuality.getValue(), soundQuality);
        }
    }

    private final String value;

    /**
     * Create a new sound quality
     *
     * @param value
     *         Value of sound quality
     */
    TidalSoundQuality(String value) {
        this.value = value;
    }

    /**
     * The lookup is case-sensitive: "LOSSLESS" gives LOSSLESS, while "lossless", null or any other
     * unknown string gives LOW.
     */
    static TidalSoundQuality fromValue(String value) {
        TidalSoundQuality soundQuality = (TidalSoundQuality) VALUE_LOOKUP.get(value);
        if (soundQuality == null) {
            return TidalSoundQuality.LOW;
        }

        return soundQuality;
    }

    public String getValue() {
        return value;
    }
}
