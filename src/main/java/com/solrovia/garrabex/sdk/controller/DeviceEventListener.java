/*
 * Callback receiving a changed SpeakerLayout along with a message string.
 */
package com.solrovia.garrabex.sdk.controller;

public interface DeviceEventListener {
	public void onDeviceChanged(SpeakerLayout newDevice, String msg);
}
