package com.solrovia.garrabex.brivalor;

import java.util.HashSet;
import java.util.Set;

/**
 * Which BrivaLor screens must reload their data, by data key. A key asked about is cleared, so a
 * screen reloads once per request.
 */
public class RefreshTracker {

    private final Set<String> stale = new HashSet<>();

    public synchronized void requestRefresh(String dataKey) {
        stale.add(dataKey);
    }

    public synchronized boolean needsRefresh(String dataKey) {
        return stale.remove(dataKey);
    }
}
