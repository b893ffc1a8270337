package com.solrovia.garrabex.sdk.rhapsody;

/**
 * Receives the Rhapsody play events (a track starts or stops) for the app's analytics.
 */
public interface Analytics {

    void onPlayEvent(String trackId, String event);
}
