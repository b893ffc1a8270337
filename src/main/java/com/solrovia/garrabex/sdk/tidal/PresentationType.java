/*
 * Names the two presentation types, each carrying its string form, and at class load builds a
 * static map from string form to constant.
 */
package com.solrovia.garrabex.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

public enum PresentationType {
    FULL("FULL"),
    PREVIEW("PREVIEW");

    private static final Map lookup = new HashMap<>();

    static {
        for (PresentationType presentationType : PresentationType.values())
            lookup.put(presentationType.getValue(), presentationType);
    }

    private final String value;

    PresentationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
