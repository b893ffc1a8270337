package com.solrovia.garrabex;

import app.preset2.Preset;

import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.Locale;

/**
 * Names the analytics events of preset playback. A preset's event names start with the label of
 * its list (recents or presets) and its music service, as the AnalyticsEvent labels spell them,
 * for example "Recent_Pandora".
 */
public final class PresetAnalytics {

    private PresetAnalytics() {
    }

    /**
     * The label of the AnalyticsEvent constant for the preset's list and service. A service with
     * no constant of its own gives the list's name alone.
     */
    public static String getEventPrefix(Preset preset) {
        boolean recent = preset.getPresetType() == Preset.PRESET_TYPE_SECONDARY;
        String listName = recent ? "RECENT_" : "PRESETS_";
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        if (source != null) {
            // The service is the first word of the source's constant name; phone music is the
            // media browser. A label names it after the list's prefix, in its own spelling
            // ("Recent_TuneIn", "Presets_AmazonMusic").
            String service = source == MediaSource.LOCAL_MEDIA ? "mediabrowser" : source.name().split("_")[0].toLowerCase(Locale.US);
            for (AnalyticsEvent event : AnalyticsEvent.values()) {
                String label = event.getLabel();
                if (event.name().startsWith(listName)
                        && label.substring(label.indexOf('_') + 1).toLowerCase(Locale.US).startsWith(service)) {
                    return label;
                }
            }
        }
        return recent ? "Recent" : "Presets";
    }
}
