/*
 * Holds shared controller constants: the default aggregate mode, a port table and the connection
 * states.
 */
package com.solrovia.garrabex.sdk.controller;

abstract class ControllerConstants {
    static final AggregateMode defaultMode = AggregateMode.MAXIMUM;
    enum AggregateMode { AVERAGE, MAXIMUM };

    static final int[] announcePorts = new int[] {
       8675300,8675301,8675302,8675303,8675304,8675305,8675306,8675307,8675308,8675309
    };
    /**
     * The enum to store the state information
     */
    enum ConnectionState {
        /**
         * AnnouncementListenerThread moves zone 0 from this state to
         * GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE when a parsed announcement yields a registry.
         */
        SEARCHING_FOR_GARRABEX_DEVICES_STATE,
        GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE,
        ATTEMPTING_TO_PAIR_STATE,
        PAIRED_NOT_STREAMING_STATE,
        PAIRED_CURRENTLY_STREAMING_STATE,
        PAIRED_STREAMING_PAUSED_STATE,
        ZONE_NOT_PAIRED
    }

}
