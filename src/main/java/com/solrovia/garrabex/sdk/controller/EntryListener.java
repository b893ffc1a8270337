package com.solrovia.garrabex.sdk.controller;

/**
 * Told when the controller's state changes for a zone (see GarraBexController.addAppListener).
 */
public interface EntryListener {

    void onGarraBexStateChanged(ZoneId originatingZone);
}
