package com.solrovia.garrabex.sdk.controller;

/**
 * Enum that defined the possible channel mode for the input port / zone complex data type.
 */
public enum ChannelMode {
    /**
     * Declaration order fixes each value's ordinal() and compareTo() order.
     */
    STEREO, STEREO_LEFT, STEREO_RIGHT;
}
