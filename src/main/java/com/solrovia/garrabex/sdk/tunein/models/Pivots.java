/*
 * Serializable container for an item's pivots: three Contents sections, named contents, follows
 * and more, plus a title and a URL. Each Contents reference is stored and returned as given, so a
 * caller that changes one after setting it changes what this object holds.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Contains metadata for a TuneIn item's pivots.
 *
 */
public final class Pivots implements Serializable {
    private static final long mSerialVersionUID = 7610021220443294435L;
    /**
     * Each section may be null on its own. The getters return the stored reference and, unlike
     * NowPlayingFollow.getOptions, substitute no empty value.
     */
    private Contents mContents;
    private Contents mFollows;
    private Contents mMore;
    private String mTitle;
    private String mUrl;
    public static final Companion Companion = new Companion(null);

    public final Contents getContents() {
        return mContents;
    }

    public final Contents getFollows() {
        return mFollows;
    }

    public final Contents getMore() {
        return mMore;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getUrl() {
        return mUrl;
    }

    public final void setContents(Contents contents) {
        mContents = contents;
    }

    public final void setFollows(Contents follows) {
        mFollows = follows;
    }

    public final void setMore(Contents more) {
        mMore = more;
    }

    public final void setTitle(String title) {
        mTitle = title;
    }

    public final void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Embeds each Contents through its own toString and prints null for unset sections.
     */
    @Override
    public String toString() {
        return "Pivots{" +
                "mContents=" + mContents +
                ", mFollows=" + mFollows +
                ", mMore=" + mMore +
                ", mTitle='" + mTitle + '\'' +
                ", mUrl='" + mUrl + '\'' +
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
