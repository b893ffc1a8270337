/*
 * Holds two static hooks for device selection and deselection. Both have empty bodies, so calling
 * either has no effect.
 */
package com.solrovia.garrabex.speaker;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public abstract class SpeakerHelper {

    public static void onDeviceSelected(SpeakerListAdapter.Listener listener, DeviceGroup device) {
    }

    public static void onDeviceDeselected(SpeakerListAdapter.Listener listener, DeviceGroup device) {
    }

}
