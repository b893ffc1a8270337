/*
 * Enumerates browse categories, each tied to a fixed string, with a case-insensitive reverse
 * lookup from that string.
 */
package com.solrovia.garrabex.sdk.tidal;

public enum BrowseCategory {
    GENRE("genre"),
    MOODS("playlist"),
    FEATURED("featured"),
    RISING("rising"),
    DISCOVERY("discovery");

    private final String value;

    /**
     * Scans the constants in declaration order, so fromValue("PLAYLIST") gives MOODS, while
     * "moods" or null gives null.
     */
    public static BrowseCategory fromValue(String value) {
        BrowseCategory result = null;
        if (value != null) {
            for (BrowseCategory category : values()) {
                if (value.equalsIgnoreCase(category.getValue())) {
                    result = category;
                    break;
                }
            }
        }
        return result;
    }

    BrowseCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
