package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class TrackInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private TrackDefinition trackDefinition;
    private String playbackEventCollector;

    public TrackInstance() {
    }

    public TrackInstance(TrackDefinition trackDefinition, String playbackEventCollector) {
        this.trackDefinition = trackDefinition;
        this.playbackEventCollector = playbackEventCollector;
    }

    public TrackDefinition getTrackDefinition() {
        return this.trackDefinition;
    }

    public void setTrackDefinition(TrackDefinition trackDefinition) {
        this.trackDefinition = trackDefinition;
    }

    public String getPlaybackEventCollector() {
        return this.playbackEventCollector;
    }

    public void setPlaybackEventCollector(String playbackEventCollector) {
        this.playbackEventCollector = playbackEventCollector;
    }
}
