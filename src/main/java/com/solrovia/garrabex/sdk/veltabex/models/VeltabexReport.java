package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * One stream report (start or end of a track) kept until the service accepts it
 */
public class VeltabexReport implements Serializable {

    private String userId;

    private String date;

    private int duration;

    private boolean online;

    private int intent;

    private boolean sample;

    private String deviceId;

    private String trackId;

    private boolean purchase;

    private boolean local;

    private String credentialId;

    private int formatId;

    private int startReporting;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int getIntent() {
        return intent;
    }

    public void setIntent(int intent) {
        this.intent = intent;
    }

    public boolean isSample() {
        return sample;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public boolean isPurchase() {
        return purchase;
    }

    public void setPurchase(boolean purchase) {
        this.purchase = purchase;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public int getStartReporting() {
        return startReporting;
    }

    public void setStartReporting(int startReporting) {
        this.startReporting = startReporting;
    }

    /**
     * The phase this report is for, as a {@code VeltabexTypes.StreamingPhase} value
     */
    public int getReportingType() {
        return startReporting;
    }
}
