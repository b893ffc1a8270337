package com.solrovia.garrabex.speaker;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

/**
 * The speaker list adapter's contract with its host: told when a speaker row is selected or
 * deselected. The default bodies live in {@link SpeakerHelper}.
 */
public interface SpeakerListAdapter {

    interface Listener {
        default void onDeviceSelected(DeviceGroup device) {
            SpeakerHelper.onDeviceSelected(this, device);
        }

        default void onDeviceDeselected(DeviceGroup device) {
            SpeakerHelper.onDeviceDeselected(this, device);
        }
    }
}
