package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;

import com.solrovia.garrabex.sdk.controller.RepeatMode;

import org.junit.Test;

import java.util.Arrays;

import app.preset2.Preset;

/** The names MainActivity gives the analytics event of a preset's playback. */
public class PresetAnalyticsTest {

    private static Preset preset(String source, int type) {
        return new Preset(1L, source, "name", "", "", "/path", "", "", "user",
                Arrays.asList("dev1"), Arrays.asList(40), Arrays.asList(false),
                false, true, false, true, RepeatMode.values()[0], 0, type, false);
    }

    @Test
    public void aPresetIsNamedAfterItsListAndService() {
        assertEquals("Recent_Pandora", PresetAnalytics.getEventPrefix(preset("Pandora_Media", Preset.PRESET_TYPE_SECONDARY)));
        assertEquals("Presets_TuneIn", PresetAnalytics.getEventPrefix(preset("TuneIn_Station", Preset.PRESET_TYPE_PRIMARY)));
        assertEquals("Presets_AmazonMusic", PresetAnalytics.getEventPrefix(preset("Amazon_Track", Preset.PRESET_TYPE_PRIMARY)));
        assertEquals("Recent_MediaBrowser", PresetAnalytics.getEventPrefix(preset("Local_Media", Preset.PRESET_TYPE_SECONDARY)));
    }

    @Test
    public void aServiceWithoutItsOwnEventGivesTheListName() {
        assertEquals("Presets", PresetAnalytics.getEventPrefix(preset("Named_Pipe", Preset.PRESET_TYPE_PRIMARY)));
        assertEquals("Recent", PresetAnalytics.getEventPrefix(preset("no such source", Preset.PRESET_TYPE_SECONDARY)));
    }
}
