/*
 * Declares the callbacks a client implements to hear of discovery, pairing, search start and state
 * changes.
 */
package com.solrovia.garrabex.sdk.controller;

/**
 * A listener for controller events
 */
public interface ControllerListener {

    void onDeviceDiscovered(String device);

    void onDevicePaired(String device, String emberId);

    void onSearchStarted();

    void onStateChanged(String device, String state);
}
