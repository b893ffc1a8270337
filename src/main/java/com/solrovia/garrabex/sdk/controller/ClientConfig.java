package com.solrovia.garrabex.sdk.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the number lists the speakers send in their configuration strings.
 */
class ClientConfig {

    /**
     * The numbers of a list such as "0,1" or "0:1" in order; an empty or null text gives an empty
     * array.
     */
    static int[] parseVersion(String text) {
        List<Integer> values = new ArrayList<>();
        if (text != null) {
            for (String part : text.split("[^0-9-]+")) {
                if (part.length() > 0) {
                    values.add(Integer.parseInt(part));
                }
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
