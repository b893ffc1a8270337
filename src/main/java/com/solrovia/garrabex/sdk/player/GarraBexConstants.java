package com.solrovia.garrabex.sdk.player;

/**
 * Contains unmodifiable constants
 * 
 */
public abstract class GarraBexConstants {
    
// -- Classes & Interfaces -------------------------------------------------------------------------------------------
// --------------------------------------------------------------------------------------------------------------------

    /**
     * Enumeration for the Play-Fi audio device UI states.
     * 
     */
    public enum GarraBexDeviceState {
        /**
         * ordinal() follows this declaration order, so reordering or inserting states changes any
         * stored ordinal values.
         */
        SEARCHING_FOR_GARRABEX_DEVICES_STATE, // Searching for Play-Fi devices
        GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE, // Devices Found, but not paired
        ATTEMPTING_TO_PAIR_STATE, // Attempting to pair with audio device.
        PAIRED_NOT_STREAMING_STATE, // Paired, but not yet streaming
        PAIRED_CURRENTLY_STREAMING_STATE, // Paired and currently streaming
        PAIRED_STREAMING_PAUSED_STATE, // Paired and currently streaming, but has been paused.
        ZONE_NOT_PAIRED // Controller has the zone but its not paired.
        ;

    };
    
    
    
// -- Static ---------------------------------------------------------------------------------------------------------
// --------------------------------------------------------------------------------------------------------------------
    
    static final String[] mediaProjection = {
            "_id", 
            "album_key", 
            "album", 
            "artist", 
            "album_art"
            };

    /**
     * PlayerZoneBridge.getName maps these constants to stream names. A constant it does not test
     * for falls through to "flac".
     */
    public enum AudioCodec {
        WAV,
        MP3,
        M4A,
        AAC,
        FLAC,
        OPUS
    }

}
