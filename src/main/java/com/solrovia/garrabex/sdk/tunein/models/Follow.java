/*
 * Holds the follow state of one item as a mutable bean: whether it is already followed, whether
 * following is allowed, a follow label, a follower count and a guide id. Setters store their
 * arguments unchecked and getters return them, so unset fields read as false, 0 or null.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Follow reponse data structure.
 */
public final class Follow implements Serializable {

    private static final long mSerialVersionUID = 7929737716521106123L;

    /**
     * mbIsFollowing and mbCanFollow are set independently; nothing here keeps them consistent with
     * each other or with mFollowerCount.
     */
    private boolean mbIsFollowing;
    private boolean mbCanFollow;
    private String mFollowText;
    private int mFollowerCount;
    private String mGuideId;

    public boolean getCanFollow() {
        return mbCanFollow;
    }

    public String getFollowText() {
        return mFollowText;
    }

    public int getFollowerCount() {
        return mFollowerCount;
    }

    public String getGuideId() {
        return mGuideId;
    }

    public boolean getIsFollowing() {
        return mbIsFollowing;
    }

    public void setCanFollow(final boolean bCanFollow) {
        mbCanFollow = bCanFollow;
    }

    public void setFollowText(final String followText) {
        mFollowText = followText;
    }

    public void setFollowerCount(final int followerCount) {
        mFollowerCount = followerCount;
    }

    public void setGuideId(final String guideId) {
        mGuideId = guideId;
    }

    public void setIsFollowing(final boolean bIsFollowing) {
        mbIsFollowing = bIsFollowing;
    }

    @Override
    public String toString() {
        // Prints all five fields, with the count first and the two flags last.
        return "Follow{" +
                "mFollowerCount=" + mFollowerCount +
                ", mGuideId='" + mGuideId + '\'' +
                ", mFollowText='" + mFollowText + '\'' +
                ", mbCanFollow=" + mbCanFollow +
                ", mbIsFollowing=" + mbIsFollowing +
                '}';
    }

    /**
     * Stateless companion created once when the class is initialized.
     */
    public static final FollowCompanion Companion = new FollowCompanion(null);

    public static final class FollowCompanion {
        private FollowCompanion() {
        }

        public FollowCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
