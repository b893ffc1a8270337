/*
 * Serializable holder for one follow option: a title, guide id, URL and whether it is currently
 * followed. NowPlayingFollow keeps these in an array. Because no equals or hashCode is overridden
 * here, that class's array comparison matches options only by reference.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A basic TuneIn object that contains information about a TuneIn item.
 *
 */
public final class Options implements Serializable {
    private static final long mSerialVersionUID = 6919202968650291526L;
    /**
     * Defaults to false until setIsFollowing is called.
     */
    private boolean mbIsFollowing;
    private String mTitle;
    private String mGuideId;
    private String mUrl;
    public static final Companion Companion = new Companion(null);

    public final String getGuideId() {
        return mGuideId;
    }

    public final boolean getIsFollowing() {
        return mbIsFollowing;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getUrl() {
        return mUrl;
    }

    public final void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public final void setIsFollowing(boolean isFollowing) {
        mbIsFollowing = isFollowing;
    }

    public final void setTitle(String title) {
        mTitle = title;
    }

    public final void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Prints every field, with the strings in single quotes. NowPlayingFollow's toString reaches
     * this through Arrays.toString, one call per element.
     */
    @Override
    public String toString() {
        return "Options{" +
                "mTitle='" + mTitle + '\'' +
                ", mGuideId='" + mGuideId + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mbIsFollowing=" + mbIsFollowing +
                '}';
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
