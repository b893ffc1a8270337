package com.solrovia.garrabex;

import app.preset2.Preset;

import com.solrovia.garrabex.sdk.controller.ControllerEvent2;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * Names the analytics events of preset playback. A preset's event names start with the label of
 * its list (recents or presets) and its music service, as the ControllerEvent2 labels spell them,
 * for example "Recent_Pandora".
 */
public final class PresetAnalytics {

    private PresetAnalytics() {
    }

    /**
     * The label of the ControllerEvent2 constant for the preset's list and service. A service with
     * no constant of its own gives the list's name alone.
     */
    public static String getEventPrefix(Preset preset) {
        boolean recent = preset.getPresetType() == Preset.PRESET_TYPE_PRIMARY;
        String listName = recent ? "RECENT_" : "PRESETS_";
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        if (source != null) {
            // The service is the first word of the source's constant name; phone music is the
            // media browser.
            String service = source == MediaSource.LOCAL_MEDIA ? "MEDIA_BROWSER" : source.name().split("_")[0];
            for (ControllerEvent2 event : ControllerEvent2.values()) {
                if (event.name().equals(listName + service)) {
                    return event.getLabel();
                }
            }
        }
        return recent ? "Recent" : "Presets";
    }
}
