package com.solrovia.garrabex.sdk.tidal;

/**
 * Work started for the session that a reset or logout cancels.
 */
public interface AppInitializer {
    void cancel();
}
