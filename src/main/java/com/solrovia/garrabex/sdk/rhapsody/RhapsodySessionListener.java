package com.solrovia.garrabex.sdk.rhapsody;

/**
 * Told when the Rhapsody session ends (sign-out), so that what was loaded for it can be dropped.
 */
public interface RhapsodySessionListener {

    void reset();
}
