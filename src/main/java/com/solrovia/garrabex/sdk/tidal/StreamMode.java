/*
 * Holds a single stream mode with its string form; a static block fills a map from that string to
 * the constant when the class loads.
 */
package com.solrovia.garrabex.sdk.tidal;

import java.util.HashMap;
import java.util.Map;

public enum StreamMode {
    STREAM("STREAM");

    private static final Map lookup = new HashMap<>();

    static {
        for (StreamMode streamMode : StreamMode.values())
            lookup.put(streamMode.getValue(), streamMode);
    }

    private final String value;

    StreamMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
