package com.solrovia.garrabex.alexa.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the list (localeNames) and map (localeCodes) of Amazon Alexa supported locales.
 * The displayed locale names are the keys to their locale codes.
 */

public abstract class AlexaLocales {

    /**
     * List of the locale names shown to the user.
     */
    final static List localeNames;

    /**
     * {@link com.google.common.collect.BiMap} of the displayed text associated to the locale IETF tag.
     */
    final static com.google.common.collect.BiMap<String, String> localeCodes;

    static {
        // Each locale is added to both localeNames and localeCodes with the identical display
        // string. The list order is the spinner order, and index 0 (English (United States)) is
        // the default selection. A name added to only one of the two collections gives no code
        // when selected.
        localeNames = new ArrayList();
        localeCodes = com.google.common.collect.HashBiMap.create();

        // English (United States)
        localeNames.add("English (United States)");
        localeCodes.put("English (United States)", "en-US");

        // English (United Kingdom)
        localeNames.add("English (United Kingdom)");
        localeCodes.put("English (United Kingdom)", "en-GB");

        // English (Canada)
        localeNames.add("English (Canada)");
        localeCodes.put("English (Canada)", "en-CA");

        // English (Australia)
        localeNames.add("English (Australia)");
        localeCodes.put("English (Australia)", "en-AU");

        // English (India)
        localeNames.add("English (India)");
        localeCodes.put("English (India)", "en-IN");

        // Deutsch
        localeNames.add("Deutsch");
        localeCodes.put("Deutsch", "de-DE");

        // Français
        localeNames.add("Fran\u00e7ais");
        localeCodes.put("Fran\u00e7ais", "fr-FR");

        // Français (Canada)
        localeNames.add("Fran\u00e7ais (Canada)");
        localeCodes.put("Fran\u00e7ais (Canada)", "fr-CA");

        // 日本語
        localeNames.add("\u65e5\u672c\u8a9e");
        localeCodes.put("\u65e5\u672c\u8a9e", "ja-JP");
    }
}
