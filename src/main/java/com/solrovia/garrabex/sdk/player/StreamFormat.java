package com.solrovia.garrabex.sdk.player;

/**
 * The streaming formats of audio. Each maps to an associated {@link InputFormat}.
 */
public enum StreamFormat {

    /** DASH */
    DASH,
    /** HLS */
    HLS,
    /** UNKNOWN */
    UNKNOWN
    ;


// -- Static ---------------------------------------------------------------------------------------------------------
// --------------------------------------------------------------------------------------------------------------------

    /** Translate a stream format into its associated input format. */
    protected static InputFormat toInputFormat(StreamFormat streamFormat) {
        // A null argument throws NullPointerException from the switch. UNKNOWN, and any constant
        // added later without its own case, map to INPUT_FORMAT_UNKNOWN.
        switch (streamFormat) {
            case DASH:
                return InputFormat.INPUT_FORMAT_DASH;
            case HLS:
                return InputFormat.INPUT_FORMAT_HLS;
            default:
                return InputFormat.INPUT_FORMAT_UNKNOWN;
        }
    }
    
}
