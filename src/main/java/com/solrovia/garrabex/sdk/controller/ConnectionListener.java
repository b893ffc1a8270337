package com.solrovia.garrabex.sdk.controller;

/**
 * Interface that receives a callback once a change occurs at zone level.
 */
public interface ConnectionListener {
    /**
     * Triggered for a zone event with the zone path and type.
     */
    void onZoneEvent(ControllerEvent oper, String path, ZoneId type);
}
