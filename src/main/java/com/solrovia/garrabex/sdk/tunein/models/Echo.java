/*
 * Holds the data of an echo response as a mutable bean: whether echoing is allowed, the echo
 * count, the source and target item ids, a scope, a URL and a feed tag. It has no logic of its
 * own; each setter stores its argument unchecked, including null, and each getter returns the
 * stored value, so unset fields read as false, 0 or null.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Echo reponse data structure.
 */
public final class Echo implements Serializable {

    private static final long mSerialVersionUID = 2453892228757669171L;

    private boolean mbCanEcho;
    /**
     * Starts at 0 and is never range-checked, so a negative value passed to setEchoCount is kept
     * as is.
     */
    private int mEchoCount;
    private String mTargetItemId;
    private String mSourceItemId;
    private String mScope;
    private String mUrl;
    private String mFeedTag;

    public boolean getCanEcho() {
        return mbCanEcho;
    }

    /**
     * Gets the total echo count.
     *
     * @return Total echo count.
     */
    public int getEchoCount() {
        return mEchoCount;
    }

    /**
     * Gets the feed tag.
     *
     * @return Feed tag.
     */
    public String getFeedTag() {
        return mFeedTag;
    }

    /**
     * Gets the scope.
     *
     * @return Scope.
     */
    public String getScope() {
        return mScope;
    }

    /**
     * Gets the source item id.
     *
     * @return Source item id.
     */
    public String getSourceItemId() {
        return mSourceItemId;
    }

    /**
     * Gets the target item id.
     *
     * @return Target item id.
     */
    public String getTargetItemId() {
        return mTargetItemId;
    }

    /**
     * Gets the url.
     *
     * @return Url.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Stores the flag unchanged; nothing here ties it to mEchoCount, so a count can be non-zero
     * while echoing is off.
     */
    public void setCanEcho(final boolean bCanEcho) {
        mbCanEcho = bCanEcho;
    }

    public void setEchoCount(final int echoCount) {
        mEchoCount = echoCount;
    }

    public void setFeedTag(final String feedTag) {
        mFeedTag = feedTag;
    }

    public void setScope(final String scope) {
        mScope = scope;
    }

    public void setSourceItemId(final String sourceItemId) {
        mSourceItemId = sourceItemId;
    }

    public void setTargetItemId(final String targetItemId) {
        mTargetItemId = targetItemId;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        // Prints every field with the strings wrapped in single quotes, so a null string appears
        // as 'null'.
        return "Echo{" +
                "mbCanEcho=" + mbCanEcho +
                ", mEchoCount=" + mEchoCount +
                ", mTargetItemId='" + mTargetItemId + '\'' +
                ", mSourceItemId='" + mSourceItemId + '\'' +
                ", mScope='" + mScope + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mFeedTag='" + mFeedTag + '\'' +
                '}';
    }

    /**
     * Holds no state; the public constructor ignores its marker and delegates to the private one.
     */
    public static final EchoCompanion Companion = new EchoCompanion(null);

    public static final class EchoCompanion {
        private EchoCompanion() {
        }

        public EchoCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
