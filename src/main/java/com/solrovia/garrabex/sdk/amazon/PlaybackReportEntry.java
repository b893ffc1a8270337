package com.solrovia.garrabex.sdk.amazon;

/**
 * One playback report waiting to be sent, as stored in playback_reporting. The reporting code's
 * names (collector, delay, path, playback time, timestamp) are the stored columns' values.
 */
public class PlaybackReportEntry {

    private PlaybackEventType eventType;
    private PlaybackReason reason;
    private String trackPosition;
    private String wallClockTime;
    private String trackDefinitionPath;
    private String playbackEventController;
    private String playbackDelay;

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
        return this.playbackEventController;
    }

    public void setCollector(String collector) {
        this.playbackEventController = collector;
    }

    public String getDelay() {
        return this.playbackDelay;
    }

    public void setDelay(String delay) {
        this.playbackDelay = delay;
    }

    public String getPath() {
        return this.trackDefinitionPath;
    }

    public void setPath(String path) {
        this.trackDefinitionPath = path;
    }

    public String getPlaybackTime() {
        return this.trackPosition;
    }

    public void setPlaybackTime(String playbackTime) {
        this.trackPosition = playbackTime;
    }

    public String getTimestamp() {
        return this.wallClockTime;
    }

    public void setTimestamp(String timestamp) {
        this.wallClockTime = timestamp;
    }
}
