package com.solrovia.garrabex.sdk.amazon;

/**
 * One playback report waiting to be sent, as stored in playback_reporting.
 */
public class PlaybackReportEntry {

    private PlaybackEventType eventType;
    private PlaybackReason reason;
    private String trackPosition;
    private String wallClockTime;
    private String trackDefinitionPath;
    private String playbackEventController;
    private String playbackDelay;
    private String collector;
    private String delay;
    private String path;
    private String playbackTime;
    private String timestamp;

    public PlaybackEventType getEventType() {
        return this.eventType;
    }

    public void setEventType(PlaybackEventType eventType) {
        this.eventType = eventType;
    }

    public PlaybackReason getReason() {
        return this.reason;
    }

    public void setReason(PlaybackReason reason) {
        this.reason = reason;
    }

    public String getTrackPosition() {
        return this.trackPosition;
    }

    public void setTrackPosition(String trackPosition) {
        this.trackPosition = trackPosition;
    }

    public String getWallClockTime() {
        return this.wallClockTime;
    }

    public void setWallClockTime(String wallClockTime) {
        this.wallClockTime = wallClockTime;
    }

    public String getTrackDefinitionPath() {
        return this.trackDefinitionPath;
    }

    public void setTrackDefinitionPath(String trackDefinitionPath) {
        this.trackDefinitionPath = trackDefinitionPath;
    }

    public String getPlaybackEventController() {
        return this.playbackEventController;
    }

    public void setPlaybackEventController(String playbackEventController) {
        this.playbackEventController = playbackEventController;
    }

    public String getPlaybackDelay() {
        return this.playbackDelay;
    }

    public void setPlaybackDelay(String playbackDelay) {
        this.playbackDelay = playbackDelay;
    }

    public String getCollector() {
        return this.collector;
    }

    public void setCollector(String collector) {
        this.collector = collector;
    }

    public String getDelay() {
        return this.delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPlaybackTime() {
        return this.playbackTime;
    }

    public void setPlaybackTime(String playbackTime) {
        this.playbackTime = playbackTime;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
