/*
 * Serializable description of how an item plays: four boolean capability flags and six string
 * fields covering guide ids, the play URL, and start and publish times. The times are held as raw
 * strings, with no parsing or format check here. Each field is set and read on its own through its
 * accessor, and of the flag getters only getIsLive carries an Is prefix.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Contains additional information about a TuneIn item.
 *
 */
public final class Play implements Serializable {
    public static final Companion Companion = new Companion(null);
    private static final long mSerialVersionUID = -7739755636865771845L;
    /**
     * All four flags default to false, so an object whose setters were never called reports that
     * it cannot play or cast, is not live and needs no subscription.
     */
    private boolean mbCanPlay;
    private boolean mbIsLive;
    private boolean mbSubscriptionRequired;
    private boolean mbCanCast;
    /**
     * This and the next two string fields are three distinct guide ids: the item's own, a
     * preferred one and a next one. Nothing here ties them together or checks that any is set.
     */
    private String mGuideId;
    private String mPlayUrl;
    private String mPreferredGuideId;
    private String mNextGuideId;
    /**
     * Kept as text exactly as supplied, so callers must parse it themselves and handle null.
     */
    private String mStartTime;
    private String mPublishTime;

    public final boolean getCanCast() {
        return mbCanCast;
    }

    public final boolean getCanPlay() {
        return mbCanPlay;
    }

    public final String getGuideId() {
        return mGuideId;
    }

    public final boolean getIsLive() {
        return mbIsLive;
    }

    public final String getNextGuideId() {
        return mNextGuideId;
    }

    public final String getPlayUrl() {
        return mPlayUrl;
    }

    public final String getPreferredGuideId() {
        return mPreferredGuideId;
    }

    public final String getPublishTime() {
        return mPublishTime;
    }

    public final String getStartTime() {
        return mStartTime;
    }

    public final boolean getSubscriptionRequired() {
        return mbSubscriptionRequired;
    }

    public final void setCanCast(boolean canCast) {
        mbCanCast = canCast;
    }

    public final void setCanPlay(boolean canPlay) {
        mbCanPlay = canPlay;
    }

    public final void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public final void setIsLive(boolean isLive) {
        mbIsLive = isLive;
    }

    public final void setNextGuideId(String nextGuideId) {
        mNextGuideId = nextGuideId;
    }

    public final void setPlayUrl(String playUrl) {
        mPlayUrl = playUrl;
    }

    public final void setPreferredGuideId(String preferredGuideId) {
        mPreferredGuideId = preferredGuideId;
    }

    public final void setPublishTime(String publishTime) {
        mPublishTime = publishTime;
    }

    public final void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public final void setSubscriptionRequired(boolean subscriptionRequired) {
        mbSubscriptionRequired = subscriptionRequired;
    }

    /**
     * Prints the flags first and then the strings in quotes, in declaration order rather than
     * getter order.
     */
    @Override
    public String toString() {
        return "Play{" +
                "mbCanPlay=" + mbCanPlay +
                ", mbIsLive=" + mbIsLive +
                ", mbSubscriptionRequired=" + mbSubscriptionRequired +
                ", mbCanCast=" + mbCanCast +
                ", mGuideId='" + mGuideId + '\'' +
                ", mPlayUrl='" + mPlayUrl + '\'' +
                ", mPreferredGuideId='" + mPreferredGuideId + '\'' +
                ", mNextGuideId='" + mNextGuideId + '\'' +
                ", mStartTime='" + mStartTime + '\'' +
                ", mPublishTime='" + mPublishTime + '\'' +
                '}';
    }

    /**
     * The public constructor exists only to take the marker argument and forwards to the private
     * one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
