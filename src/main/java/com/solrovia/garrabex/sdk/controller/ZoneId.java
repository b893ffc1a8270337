package com.solrovia.garrabex.sdk.controller;

/**
 * Enum that defined the possible zone for the input port / zone complex data type.
 */
public enum ZoneId {
    /**
     * ZONE_0 to ZONE_3 take ordinals 0 to 3, and later constants follow in declaration order.
     */
    ZONE_0,
    ZONE_1,
    ZONE_2,
    ZONE_3,
    REDISTRIBUTION_ZONE,
    REAR_CHANNEL_ZONE,
    MULTICHANNEL_ZONE_0,
    MULTICHANNEL_ZONE_1,
    MULTICHANNEL_ZONE_2,
    MULTICHANNEL_ZONE_3,
    MULTICHANNEL_ZONE_4,
    MULTICHANNEL_ZONE_5,
    MULTICHANNEL_ZONE_6,
    MULTICHANNEL_ZONE_7,
    MULTICHANNEL_ZONE_8,
    REMOTE_CONTROL_ZONE;
}
