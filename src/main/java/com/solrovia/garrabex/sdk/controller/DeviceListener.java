package com.solrovia.garrabex.sdk.controller;

/**
 * Told when a device's volume changes (see GarraBexController.addVolumeListener).
 */
public interface DeviceListener {

    void onVolumeChanged(String deviceId, int volume);
}
