package com.solrovia.garrabex.sdk.controller;

/**
 * Told when discovery finds devices (see GarraBexController.addDiscoveryListener).
 */
public interface ZoneListener {

    void onDevicesFound(ZoneId zoneId);
}
