/*
 * Callback reporting status for one device id within a SpeakerLayout.
 */
package com.solrovia.garrabex.sdk.controller;

public interface DeviceStatusListener {
	public void onDeviceStatus(SpeakerLayout groupDevice, String deviceId);
}
