package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * One chunk of a playable container's tracks, with pointers to the chunks around it.
 */
public class TrackContainerChunkDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private TrackInstances trackInstances;
    private TrackPointer nextTrackPointer;
    private TrackPointer prevTrackPointer;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TrackInstances getTrackInstances() {
        return this.trackInstances;
    }

    public void setTrackInstances(TrackInstances trackInstances) {
        this.trackInstances = trackInstances;
    }

    public TrackPointer getNextTrackPointer() {
        return this.nextTrackPointer;
    }

    public void setNextTrackPointer(TrackPointer nextTrackPointer) {
        this.nextTrackPointer = nextTrackPointer;
    }

    public TrackPointer getPrevTrackPointer() {
        return this.prevTrackPointer;
    }

    public void setPrevTrackPointer(TrackPointer prevTrackPointer) {
        this.prevTrackPointer = prevTrackPointer;
    }
}
