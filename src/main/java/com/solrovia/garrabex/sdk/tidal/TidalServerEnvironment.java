package com.solrovia.garrabex.sdk.tidal;

/**
 * Represents a Tidal server environment.
 */
public enum TidalServerEnvironment {
    /**
     * Represents the production server.
     */
    PRODUCTION_SERVER,
    /**
     * Represents a non-production server.
     */
    NON_PRODUCTION_SERVER
}
