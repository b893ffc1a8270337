package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * A NowPlayingDataSet Model which is used to store relevant information about the Now Playing element.
 */
@SuppressWarnings("unused")
public final class NowPlayingDataSet implements Serializable {

    /** Time to live for this request. **/
    private int mTtl;

    /** Token for the request being made. **/
    private String mToken;

    /** The link returned from the request. **/
    private Link mLink;

    /** The Echo returned from the request. **/
    private Echo mEcho;

    /** The Share returned from the request. **/
    private Share mShare;

    /** The Donate returned from the request. **/
    private Donate mDonate;

    /** The Header returned from the request. **/
    private Header mHeader;

    /** The Primary returned from the request. **/
    private Primary mPrimary;

    /** The Secondary returned from the request. **/
    private Secondary mSecondary;

    /** The NowPlayingAds returned from the request. **/
    private NowPlayingAds mNowPlayingAds;

    /** The NowPlayingSwitch returned from the request. **/
    private NowPlayingSwitch mNowPlayingSwitch;

    /** The NowPlayingFollow returned from the request. **/
    private NowPlayingFollow mNowPlayingFollow;

    /** The Classification returned from the request. **/
    private Classification mClassification;

    public final Classification getClassification() {
        return mClassification;
    }

    public final Donate getDonate() {
        return mDonate;
    }

    public final Echo getEcho(final Echo echo) {
        return mEcho;
    }

    public final Header getHeader() {
        return mHeader;
    }

    /**
     * Returns "" instead of null when the header or its subtitle is missing, so callers can use
     * the result directly.
     */
    public final String getHeaderSubtitle() {
        final String subtitle;
        if (mHeader != null && mHeader.getSubtitle() != null) {
            subtitle = mHeader.getSubtitle();
        } else {
            subtitle = "";
        }
        return subtitle;
    }

    /**
     * Returns "" when either the header or its title is null.
     */
    public final String getHeaderTitle() {
        final String title;
        if (mHeader != null && mHeader.getTitle() != null) {
            title = mHeader.getTitle();
        } else {
            title = "";
        }
        return title;
    }

    public final Link getLink() {
        return mLink;
    }

    public final NowPlayingAds getNowPlayingAds() {
        return mNowPlayingAds;
    }

    public final NowPlayingFollow getNowPlayingFollow() {
        return mNowPlayingFollow;
    }

    public final NowPlayingSwitch getNowPlayingSwitch() {
        return mNowPlayingSwitch;
    }

    public final Primary getPrimary() {
        return mPrimary;
    }

    /**
     * Returns "" when there is no primary or no guide ID. Callers cannot tell these two cases
     * apart.
     */
    public final String getPrimaryId() {
        final String primaryGuideId;
        if (mPrimary != null && mPrimary.getGuideId() != null) {
            primaryGuideId = mPrimary.getGuideId();
        } else {
            primaryGuideId = "";
        }
        return primaryGuideId;
    }

    public final Secondary getSecondary() {
        return mSecondary;
    }

    /**
     * Same rule as getPrimaryId: "" when the secondary or its guide ID is null.
     */
    public final String getSecondaryId() {
        final String secondaryGuideId;
        if (mSecondary != null && mSecondary.getGuideId() != null) {
            secondaryGuideId = mSecondary.getGuideId();
        } else {
            secondaryGuideId = "";
        }
        return secondaryGuideId;
    }

    public final Share getShare() {
        return mShare;
    }

    public final String getToken() {
        return mToken;
    }

    /**
     * Returned as stored. Nothing here gives a unit or checks the range.
     */
    public final int getTtl() {
        return mTtl;
    }

    public final void setClassification(final Classification classification) {
        mClassification = classification;
    }

    public final void setDonate(final Donate donate) {
        mDonate = donate;
    }

    public final void setEcho(final Echo echo) {
        mEcho = echo;
    }

    public final void setHeader(final Header header) {
        mHeader = header;
    }

    public final void setLink(final Link link) {
        mLink = link;
    }

    public final void setNowPlayingAds(final NowPlayingAds nowPlayingAds) {
        mNowPlayingAds = nowPlayingAds;
    }

    public final void setNowPlayingFollow(final NowPlayingFollow nowPlayingFollow) {
        mNowPlayingFollow = nowPlayingFollow;
    }

    public final void setNowPlayingSwitch(final NowPlayingSwitch nowPlayingSwitch) {
        mNowPlayingSwitch = nowPlayingSwitch;
    }

    public final void setPrimary(final Primary primary) {
        mPrimary = primary;
    }

    public final void setSecondary(final Secondary secondary) {
        mSecondary = secondary;
    }

    public final void setShare(final Share share) {
        mShare = share;
    }

    public final void setToken(final String token) {
        mToken = token;
    }

    public final void setTtl(final int ttl) {
        mTtl = ttl;
    }

    @Override
    public final String toString() {
        // The link is printed first under the label "link", not "mLink". The token is wrapped in
        // single quotes.
        return "NowPlayingDataSet{" +
                "link=" + mLink +
                ", mTtl=" + mTtl +
                ", mToken='" + mToken + '\'' +
                ", mEcho=" + mEcho +
                ", mShare=" + mShare +
                ", mDonate=" + mDonate +
                ", mHeader=" + mHeader +
                ", mPrimary=" + mPrimary +
                ", mSecondary=" + mSecondary +
                ", mNowPlayingAds=" + mNowPlayingAds +
                ", mNowPlayingSwitch=" + mNowPlayingSwitch +
                ", mNowPlayingFollow=" + mNowPlayingFollow +
                ", mClassification=" + mClassification +
                '}';
    }

    /**
     * Companion object used for static value definitions.
     */
    public static final NowPlayingDataSetCompanion Companion = new NowPlayingDataSetCompanion();
    private static final long mSerialVersionUID = -4828871422811189982L;

    /**
     * Companion object used for static value definitions.
     */
    public static final class NowPlayingDataSetCompanion {
        /**
         * Private constructor so that another instance of this class cannot be
         * instantiated.
         */
        private NowPlayingDataSetCompanion() {
        }
    }
}
