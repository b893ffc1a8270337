package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * The track a station is on: where to stream it, what it is, and which interactions it allows.
 */
public class CurrentPlayback implements Serializable {

    private int mIndex;
    private String mAudioUrl;
    private String mTrackToken;
    private boolean mIsAd;
    private Track mTrack;
    private Art mArt;
    private String mFeedbackValue;
    private String[] mInteractions;

    public int getIndex() { return mIndex; }

    public String getAudioUrl() { return mAudioUrl; }

    public String getTrackToken() { return mTrackToken; }

    public boolean getIsAd() { return mIsAd; }

    public Track getTrack() { return mTrack; }

    public Art getArt() { return mArt; }

    /**
     * "UP", "DOWN" or null when the listener gave none.
     */
    public String getFeedbackValue() { return mFeedbackValue; }

    public boolean containsInteraction(String interaction) {
        if (mInteractions == null || interaction == null) {
            return false;
        }
        for (String each : mInteractions) {
            if (interaction.equals(each)) {
                return true;
            }
        }
        return false;
    }

    public void setIndex(int index) { mIndex = index; }

    public void setAudioUrl(String audioUrl) { mAudioUrl = audioUrl; }

    public void setTrackToken(String trackToken) { mTrackToken = trackToken; }

    public void setIsAd(boolean isAd) { mIsAd = isAd; }

    public void setTrack(Track track) { mTrack = track; }

    public void setArt(Art art) { mArt = art; }

    public void setFeedbackValue(String feedbackValue) { mFeedbackValue = feedbackValue; }

    public void setInteractions(String[] interactions) { mInteractions = interactions; }
}
