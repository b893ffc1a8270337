package com.solrovia.garrabex.sdk.veltabex;

import com.solrovia.garrabex.sdk.veltabex.models.Track;

/**
 * The observer every VeltabexManager starts with: it keeps the last track the Veltabex engine
 * reported as current.
 */
class VeltabexObserver {

    private static final VeltabexObserver INSTANCE = new VeltabexObserver();

    private Track lastTrack;

    static VeltabexObserver getInstance() {
        return INSTANCE;
    }

    synchronized void onTrackChanged(Track track) {
        lastTrack = track;
    }

    synchronized Track getLastTrack() {
        return lastTrack;
    }
}
