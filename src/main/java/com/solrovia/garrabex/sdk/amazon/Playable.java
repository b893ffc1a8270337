package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class Playable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String browsePath;
    private String self;
    private String nextPage;
    private TrackPointer naturalTrackPointer;
    private TrackDefinition trackDefinition;

    public String getBrowsePath() {
        return this.browsePath;
    }

    public void setBrowsePath(String browsePath) {
        this.browsePath = browsePath;
    }

    public String getSelf() {
        return this.self;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public String getNextPage() {
        return this.nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public TrackPointer getNaturalTrackPointer() {
        return this.naturalTrackPointer;
    }

    public void setNaturalTrackPointer(TrackPointer naturalTrackPointer) {
        this.naturalTrackPointer = naturalTrackPointer;
    }

    public TrackDefinition getTrackDefinition() {
        return this.trackDefinition;
    }

    public void setTrackDefinition(TrackDefinition trackDefinition) {
        this.trackDefinition = trackDefinition;
    }
}
