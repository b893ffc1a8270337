package com.solrovia.garrabex.sdk.controller;

/**
 * Receives the controller's zone events (see GarraBexController.addZoneEventListener).
 */
public interface ZoneEventListener {

    void onZoneEvent(ControllerEvent event, String data, ZoneId zoneId);
}
