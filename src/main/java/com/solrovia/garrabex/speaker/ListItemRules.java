/*
 * Keeps three shared maps keyed by SpeakerStatusResolver.ListItemRule: one for settings, one for
 * flags and one for default values. The maps stay empty until initRules fills them, so a lookup
 * made before that returns null. The getters return the maps themselves, not copies, so a change
 * that one caller makes is seen by every other caller.
 */
package com.solrovia.garrabex.speaker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the settings, flags and default values of the list item rules.
 */
public abstract class ListItemRules {

    /**
     * Per-rule flag: initRules sets fifteen rules to true and four to false (name based, stereo,
     * stereo missing speaker and default).
     */
    private final static Map<SpeakerStatusResolver.ListItemRule, Boolean> listItemFlags = new HashMap<>();
    /**
     * Per-rule default value, filled by initRules.
     */
    private final static Map<SpeakerStatusResolver.ListItemRule, Boolean> listItemDefaults = new HashMap<>();
    /**
     * Per-rule setting, seeded from the resolver's defaultRuleSettingsView plus one override.
     */
    private final static Map<SpeakerStatusResolver.ListItemRule, Boolean> listItemSettings = new HashMap<>();

    public static Map<SpeakerStatusResolver.ListItemRule, Boolean> getListItemSettings() {
        return listItemSettings;
    }

    public static Map<SpeakerStatusResolver.ListItemRule, Boolean> getListItemDefaults() {
        return listItemDefaults;
    }

    public static Map<SpeakerStatusResolver.ListItemRule, Boolean> getListItemFlags() {
        return listItemFlags;
    }

    /**
     * Initialize the settings, flags and default values of all the list item rules.
     */
    public static void initRules() {

        // The copy runs first so the put below overrides the copied AUX receiver value and is not
        // overwritten by it. Calling initRules again repeats both steps, which resets any setting
        // changed through getListItemSettings for these rules.
        listItemSettings.putAll(SpeakerStatusResolver.defaultRuleSettingsView);

        // Example: if defaultRuleSettingsView maps this rule to false, the settings map still ends
        // up holding true.
        listItemSettings.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, true);

        /*                      --------------- FLAGS ---------------                      */
        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, true);

        // Each of the nineteen rules below gets an explicit flag, so after initRules a flag lookup
        // for any of them returns a non-null Boolean.
        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, true);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, true);

        // All flags from here to the end of the block are false.
        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, false);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, false);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);

        listItemFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, false);

        /*                      --------------- DEFAULTS ---------------                      */
        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);

        // The same nineteen rules get defaults. Their order differs slightly from the flags, which
        // makes no difference to a HashMap.
        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);

        // Paired and linked are the only rules whose default is true.
        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, true);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, true);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);

        listItemDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, false);
    }
}
