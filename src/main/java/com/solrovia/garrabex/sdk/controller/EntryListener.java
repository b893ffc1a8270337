package com.solrovia.garrabex.sdk.controller;

/**
 * Told when the controller's state changes for a zone (see GarraBexController.addAppListener).
 */
public interface EntryListener {

    /** Listeners that follow zone state (the module screen, the master volume bar) act on it. */
    default void onGarraBexStateChanged(ZoneId originatingZone) { }
}
