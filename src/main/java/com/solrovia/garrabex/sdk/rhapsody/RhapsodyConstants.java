package com.solrovia.garrabex.sdk.rhapsody;

/**
 * Manager of various constant values used throughout the Rhapsody package.
 */
public abstract class RhapsodyConstants {
    protected enum PlayEvent {
        PLAY_START,
        PLAY_STOP;

        /**
         * The index is the constant's ordinal: 0 is PLAY_START and 1 is PLAY_STOP. Any other value
         * throws ArrayIndexOutOfBoundsException, so reordering the constants changes what each
         * index means.
         */
        public static PlayEvent fromIndex(int index) {
            return PlayEvent.values()[index];
        }
    }

    protected static String[] trackPrefixes = {
            "mp.",
            "pp.",
            "alb."
    };

    static final String[] playlistPrefixes = {
            "ps."
    };

    /**
     * "ps." is also the only playlist prefix, so a prefix check alone cannot tell a playlist id
     * from a station id.
     */
    static final String[] stationPrefixes = {
            "sas.",
            "sts.",
            "mas.",
            "smas.",
            "mts.",
            "smts.",
            "ps."
    };

    /**
     * Enumerated list of possible Rhapsody media track types
     */
    public enum MediaType {
        TRACK("track"),
        MEDIA_TRACK("media_track"),
        RADIO("radio");

        /**
         * The lowercase string form of the type, kept apart from the constant name.
         */
        private final String value;

        MediaType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Enumerated list of possible Rhapsody radio modes
     */
    public enum RadioMode {
        ON_DEMAND,
        BASICRADIO,
        PREM_RADIO
    }
}
