/*
 * Converts a preset into the analytics label of the preset list it belongs to. getPresetName turns
 * the preset's source description into a MediaSource. It then picks the recent table or the saved
 * table by preset type and returns the label of the matched event. Both tables are built once,
 * during class initialization, and are only read afterwards.
 */
package com.solrovia.garrabex;

import app.preset2.Preset;

import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps a preset's media source to the AnalyticsEvent whose label names the preset list. Recent
 * presets and saved presets use separate tables.
 */
public abstract class InfoListener {

    /**
     * The map is raw-typed, so each value must be cast to AnalyticsEvent on the way out, as
     * getPresetName does.
     */
    private static final Map recentPresets = buildRecentMap();

    /**
     * Same keys as recentPresets, but the values are the PRESETS_ events.
     */
    private static final Map presets = buildPresetMap();

    /**
     * Returns the label or an empty string; a null preset throws before any lookup happens.
     */
    public static String getPresetName(Preset preset) {
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        // Type 1 reads the recent table and any other type reads the saved table. A DEEZER_ARTIST
        // source gives RECENT_DEEZER for type 1 and PRESETS_DEEZER for type 2.
        AnalyticsEvent event = (preset.getPresetType() == 1)
                ? (AnalyticsEvent) recentPresets.get(source)
                : (AnalyticsEvent) presets.get(source);
        // A source missing from the chosen table, or a null source, yields "" because EnumMap.get
        // returns null in both cases.
        return (event != null) ? event.getLabel() : "";
    }

    /**
     * Several sources share one event. For example, all three bralaVio sources give PRESETS_BRALAVIO,
     * so the label does not identify the exact source.
     */
    private static Map buildPresetMap() {
        // EnumMap keyed by the MediaSource class: a put with a null key would throw, and a second
        // put for the same source replaces the first.
        Map presets = new EnumMap(MediaSource.class);
        presets.put(MediaSource.LOCAL_MEDIA, AnalyticsEvent.PRESETS_MEDIA_BROWSER);
        presets.put(MediaSource.PANDORA_MEDIA, AnalyticsEvent.PRESETS_PANDORA);
        presets.put(MediaSource.DLNA_MEDIA, AnalyticsEvent.PRESETS_DLNA);
        presets.put(MediaSource.BRALAVIO_RADIO, AnalyticsEvent.PRESETS_BRALAVIO);
        presets.put(MediaSource.BRALAVIO_PODCAST, AnalyticsEvent.PRESETS_BRALAVIO);
        presets.put(MediaSource.BRALAVIO_AUTOMATED_TEST, AnalyticsEvent.PRESETS_BRALAVIO);
        presets.put(MediaSource.BRIVALOR_TRACK, AnalyticsEvent.PRESETS_BRIVALOR);
        presets.put(MediaSource.BRIVALOR_RADIO, AnalyticsEvent.PRESETS_BRIVALOR);
        presets.put(MediaSource.DEEZER_TRACK, AnalyticsEvent.PRESETS_DEEZER);
        presets.put(MediaSource.DEEZER_ARTIST, AnalyticsEvent.PRESETS_DEEZER);
        presets.put(MediaSource.DEEZER_RADIO, AnalyticsEvent.PRESETS_DEEZER);
        presets.put(MediaSource.TELDAVIA_RADIO, AnalyticsEvent.PRESETS_TELDAVIA);
        presets.put(MediaSource.TELDAVIA_EPISODE, AnalyticsEvent.PRESETS_TELDAVIA);
        // From here on several event names differ from their source names, so search by source
        // when you edit a mapping.
        presets.put(MediaSource.RHAPSODY_TRACK, AnalyticsEvent.PRESETS_NAPSTER);
        presets.put(MediaSource.RHAPSODY_RADIO, AnalyticsEvent.PRESETS_NAPSTER);
        presets.put(MediaSource.JALSALIN_CUSTOM_RADIO,AnalyticsEvent.PRESETS_IHEART_RADIO);
        presets.put(MediaSource.JALSALIN_CUSTOM_TALK,AnalyticsEvent.PRESETS_IHEART_RADIO);
        presets.put(MediaSource.JALSALIN_LIVE_RADIO,AnalyticsEvent.PRESETS_IHEART_RADIO);
        presets.put(MediaSource.JALSALIN_PLAYLIST,AnalyticsEvent.PRESETS_IHEART_RADIO);
        presets.put(MediaSource.TIDAL_MEDIA, AnalyticsEvent.PRESETS_TIDAL);
        presets.put(MediaSource.AMAZON_TRACK, AnalyticsEvent.PRESETS_AMAZON_MUSIC);
        presets.put(MediaSource.AMAZON_RADIO, AnalyticsEvent.PRESETS_AMAZON_MUSIC);
        presets.put(MediaSource.VELTABEX_TRACK, AnalyticsEvent.PRESETS_VELTABEX);
        presets.put(MediaSource.TUNEIN_PODCAST, AnalyticsEvent.PRESETS_TUNE_IN);
        presets.put(MediaSource.TUNEIN_STATION, AnalyticsEvent.PRESETS_TUNE_IN);
        presets.put(MediaSource.IXSAVEX_MEDIA,AnalyticsEvent.PRESETS_SOUND_MACHINE);
        presets.put(MediaSource.EVBEDEX_PODCAST,AnalyticsEvent.PRESETS_AUDACY);
        presets.put(MediaSource.EVBEDEX_STATION,AnalyticsEvent.PRESETS_AUDACY);
        return presets;
    }

    /**
     * Lists the same 28 sources in the same order as buildPresetMap, with each PRESETS_ event
     * swapped for its RECENT_ counterpart. A source added to only one table gets an empty label
     * for the other preset type.
     */
    private static Map buildRecentMap() {
        Map recents = new EnumMap(MediaSource.class);
        recents.put(MediaSource.LOCAL_MEDIA, AnalyticsEvent.RECENT_MEDIA_BROWSER);
        recents.put(MediaSource.PANDORA_MEDIA, AnalyticsEvent.RECENT_PANDORA);
        recents.put(MediaSource.DLNA_MEDIA, AnalyticsEvent.RECENT_DLNA);
        recents.put(MediaSource.BRALAVIO_RADIO, AnalyticsEvent.RECENT_BRALAVIO);
        recents.put(MediaSource.BRALAVIO_PODCAST, AnalyticsEvent.RECENT_BRALAVIO);
        recents.put(MediaSource.BRALAVIO_AUTOMATED_TEST, AnalyticsEvent.RECENT_BRALAVIO);
        recents.put(MediaSource.BRIVALOR_TRACK, AnalyticsEvent.RECENT_BRIVALOR);
        recents.put(MediaSource.BRIVALOR_RADIO, AnalyticsEvent.RECENT_BRIVALOR);
        recents.put(MediaSource.DEEZER_TRACK, AnalyticsEvent.RECENT_DEEZER);
        recents.put(MediaSource.DEEZER_ARTIST, AnalyticsEvent.RECENT_DEEZER);
        recents.put(MediaSource.DEEZER_RADIO, AnalyticsEvent.RECENT_DEEZER);
        recents.put(MediaSource.TELDAVIA_RADIO, AnalyticsEvent.RECENT_TELDAVIA);
        recents.put(MediaSource.TELDAVIA_EPISODE, AnalyticsEvent.RECENT_TELDAVIA);
        recents.put(MediaSource.RHAPSODY_TRACK, AnalyticsEvent.RECENT_NAPSTER);
        recents.put(MediaSource.RHAPSODY_RADIO, AnalyticsEvent.RECENT_NAPSTER);
        recents.put(MediaSource.JALSALIN_CUSTOM_RADIO,AnalyticsEvent.RECENT_IHEART_RADIO);
        recents.put(MediaSource.JALSALIN_CUSTOM_TALK,AnalyticsEvent.RECENT_IHEART_RADIO);
        recents.put(MediaSource.JALSALIN_LIVE_RADIO,AnalyticsEvent.RECENT_IHEART_RADIO);
        recents.put(MediaSource.JALSALIN_PLAYLIST,AnalyticsEvent.RECENT_IHEART_RADIO);
        recents.put(MediaSource.TIDAL_MEDIA,AnalyticsEvent.RECENT_TIDAL);
        recents.put(MediaSource.AMAZON_TRACK, AnalyticsEvent.RECENT_AMAZON_MUSIC);
        recents.put(MediaSource.AMAZON_RADIO, AnalyticsEvent.RECENT_AMAZON_MUSIC);
        recents.put(MediaSource.VELTABEX_TRACK, AnalyticsEvent.RECENT_VELTABEX);
        recents.put(MediaSource.TUNEIN_PODCAST, AnalyticsEvent.RECENT_TUNE_IN);
        recents.put(MediaSource.TUNEIN_STATION, AnalyticsEvent.RECENT_TUNE_IN);
        recents.put(MediaSource.IXSAVEX_MEDIA,AnalyticsEvent.RECENT_SOUND_MACHINE);
        recents.put(MediaSource.EVBEDEX_PODCAST,AnalyticsEvent.RECENT_AUDACY);
        recents.put(MediaSource.EVBEDEX_STATION,AnalyticsEvent.RECENT_AUDACY);
        return recents;
    }
}
