package com.solrovia.garrabex.sdk.rhapsody;

/**
 * Told when the track list it is loading more results for is replaced, so the loading stops.
 */
public interface RhapsodyTrackListener {

    void onCancel();
}
