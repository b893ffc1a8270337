package com.solrovia.garrabex;

import app.preset2.Preset;

import com.solrovia.garrabex.sdk.controller.ControllerEvent2;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps a preset's media source to the ControllerEvent2 whose label names the preset list. Recent
 * presets and saved presets use separate tables.
 */
public abstract class InfoListener {

    /**
     * Both tables are built once, when the class loads, and are only read afterwards.
     */
    private static final Map recentPresets = buildRecentMap();

    private static final Map presets = buildPresetMap();

    /**
     * Returns "" when the source has no entry. EnumMap.get also returns null for a null key, so a
     * null source gives "" as well.
     */
    public static String getPresetName(Preset preset) {
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        // Preset type 1 selects the recent table. Every other type value selects the preset table.
        ControllerEvent2 event = (preset.getPresetType() == 1)
                ? (ControllerEvent2) recentPresets.get(source)
                : (ControllerEvent2) presets.get(source);
        return (event != null) ? event.getLabel() : "";
    }

    /**
     * Several sources share one event. For example, all three bralaVio sources give PRESETS_BRALAVIO,
     * so the label does not identify the exact source.
     */
    private static Map buildPresetMap() {
        Map presets = new EnumMap(MediaSource.class);
        presets.put(MediaSource.LOCAL_MEDIA, ControllerEvent2.PRESETS_MEDIA_BROWSER);
        presets.put(MediaSource.PANDORA_MEDIA, ControllerEvent2.PRESETS_PANDORA);
        presets.put(MediaSource.DLNA_MEDIA, ControllerEvent2.PRESETS_DLNA);
        presets.put(MediaSource.BRALAVIO_RADIO, ControllerEvent2.PRESETS_BRALAVIO);
        presets.put(MediaSource.BRALAVIO_PODCAST, ControllerEvent2.PRESETS_BRALAVIO);
        presets.put(MediaSource.BRALAVIO_AUTOMATED_TEST, ControllerEvent2.PRESETS_BRALAVIO);
        presets.put(MediaSource.BRIVALOR_TRACK, ControllerEvent2.PRESETS_BRIVALOR);
        presets.put(MediaSource.BRIVALOR_RADIO, ControllerEvent2.PRESETS_BRIVALOR);
        presets.put(MediaSource.DEEZER_TRACK, ControllerEvent2.PRESETS_DEEZER);
        presets.put(MediaSource.DEEZER_ARTIST, ControllerEvent2.PRESETS_DEEZER);
        presets.put(MediaSource.DEEZER_RADIO, ControllerEvent2.PRESETS_DEEZER);
        presets.put(MediaSource.TELDAVIA_RADIO, ControllerEvent2.PRESETS_TELDAVIA);
        presets.put(MediaSource.TELDAVIA_EPISODE, ControllerEvent2.PRESETS_TELDAVIA);
        presets.put(MediaSource.RHAPSODY_TRACK, ControllerEvent2.PRESETS_NAPSTER);
        presets.put(MediaSource.RHAPSODY_RADIO, ControllerEvent2.PRESETS_NAPSTER);
        presets.put(MediaSource.JALSALIN_CUSTOM_RADIO,ControllerEvent2.PRESETS_IHEART_RADIO);
        presets.put(MediaSource.JALSALIN_CUSTOM_TALK,ControllerEvent2.PRESETS_IHEART_RADIO);
        presets.put(MediaSource.JALSALIN_LIVE_RADIO,ControllerEvent2.PRESETS_IHEART_RADIO);
        presets.put(MediaSource.JALSALIN_PLAYLIST,ControllerEvent2.PRESETS_IHEART_RADIO);
        presets.put(MediaSource.TIDAL_MEDIA, ControllerEvent2.PRESETS_TIDAL);
        presets.put(MediaSource.AMAZON_TRACK, ControllerEvent2.PRESETS_AMAZON_MUSIC);
        presets.put(MediaSource.AMAZON_RADIO, ControllerEvent2.PRESETS_AMAZON_MUSIC);
        presets.put(MediaSource.VELTABEX_TRACK, ControllerEvent2.PRESETS_VELTABEX);
        presets.put(MediaSource.TUNEIN_PODCAST, ControllerEvent2.PRESETS_TUNE_IN);
        presets.put(MediaSource.TUNEIN_STATION, ControllerEvent2.PRESETS_TUNE_IN);
        presets.put(MediaSource.IXSAVEX_MEDIA,ControllerEvent2.PRESETS_SOUND_MACHINE);
        presets.put(MediaSource.EVBEDEX_PODCAST,ControllerEvent2.PRESETS_AUDACY);
        presets.put(MediaSource.EVBEDEX_STATION,ControllerEvent2.PRESETS_AUDACY);
        return presets;
    }

    /**
     * Holds the same keys as buildPresetMap. A source added to only one of the two tables gets an
     * empty name in the other list.
     */
    private static Map buildRecentMap() {
        Map recents = new EnumMap(MediaSource.class);
        recents.put(MediaSource.LOCAL_MEDIA, ControllerEvent2.RECENT_MEDIA_BROWSER);
        recents.put(MediaSource.PANDORA_MEDIA, ControllerEvent2.RECENT_PANDORA);
        recents.put(MediaSource.DLNA_MEDIA, ControllerEvent2.RECENT_DLNA);
        recents.put(MediaSource.BRALAVIO_RADIO, ControllerEvent2.RECENT_BRALAVIO);
        recents.put(MediaSource.BRALAVIO_PODCAST, ControllerEvent2.RECENT_BRALAVIO);
        recents.put(MediaSource.BRALAVIO_AUTOMATED_TEST, ControllerEvent2.RECENT_BRALAVIO);
        recents.put(MediaSource.BRIVALOR_TRACK, ControllerEvent2.RECENT_BRIVALOR);
        recents.put(MediaSource.BRIVALOR_RADIO, ControllerEvent2.RECENT_BRIVALOR);
        recents.put(MediaSource.DEEZER_TRACK, ControllerEvent2.RECENT_DEEZER);
        recents.put(MediaSource.DEEZER_ARTIST, ControllerEvent2.RECENT_DEEZER);
        recents.put(MediaSource.DEEZER_RADIO, ControllerEvent2.RECENT_DEEZER);
        recents.put(MediaSource.TELDAVIA_RADIO, ControllerEvent2.RECENT_TELDAVIA);
        recents.put(MediaSource.TELDAVIA_EPISODE, ControllerEvent2.RECENT_TELDAVIA);
        recents.put(MediaSource.RHAPSODY_TRACK, ControllerEvent2.RECENT_NAPSTER);
        recents.put(MediaSource.RHAPSODY_RADIO, ControllerEvent2.RECENT_NAPSTER);
        recents.put(MediaSource.JALSALIN_CUSTOM_RADIO,ControllerEvent2.RECENT_IHEART_RADIO);
        recents.put(MediaSource.JALSALIN_CUSTOM_TALK,ControllerEvent2.RECENT_IHEART_RADIO);
        recents.put(MediaSource.JALSALIN_LIVE_RADIO,ControllerEvent2.RECENT_IHEART_RADIO);
        recents.put(MediaSource.JALSALIN_PLAYLIST,ControllerEvent2.RECENT_IHEART_RADIO);
        recents.put(MediaSource.TIDAL_MEDIA,ControllerEvent2.RECENT_TIDAL);
        recents.put(MediaSource.AMAZON_TRACK, ControllerEvent2.RECENT_AMAZON_MUSIC);
        recents.put(MediaSource.AMAZON_RADIO, ControllerEvent2.RECENT_AMAZON_MUSIC);
        recents.put(MediaSource.VELTABEX_TRACK, ControllerEvent2.RECENT_VELTABEX);
        recents.put(MediaSource.TUNEIN_PODCAST, ControllerEvent2.RECENT_TUNE_IN);
        recents.put(MediaSource.TUNEIN_STATION, ControllerEvent2.RECENT_TUNE_IN);
        recents.put(MediaSource.IXSAVEX_MEDIA,ControllerEvent2.RECENT_SOUND_MACHINE);
        recents.put(MediaSource.EVBEDEX_PODCAST,ControllerEvent2.RECENT_AUDACY);
        recents.put(MediaSource.EVBEDEX_STATION,ControllerEvent2.RECENT_AUDACY);
        return recents;
    }
}
