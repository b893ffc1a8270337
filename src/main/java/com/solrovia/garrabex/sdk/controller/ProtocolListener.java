package com.solrovia.garrabex.sdk.controller;

/**
 * Interface with methods invoked once a change occurs at zone level.
 */
public interface ProtocolListener {
    /**
     * Called when a zone has been updated with the specified source.
     */
    void onZoneUpdated(String sourceName, ZoneId sourceState);

    /**
     * Called when the details of a zone have been updated.
     */
    void onZoneDetailsUpdated(final String name, final String volume, final String balance, final ZoneId status);
}
