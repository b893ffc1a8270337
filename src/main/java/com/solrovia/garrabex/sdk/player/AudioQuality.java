package com.solrovia.garrabex.sdk.player;

/**
 * Defines the audio quality for the player
 */
public enum AudioQuality {
    /** Standard audio quality */
    STANDARD,
    /** High audio quality */
    HIGH,
    /** Max audio quality */
    MAX;
}
