package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Header of the result set for Tunein requests.
 */
public final class Header implements Serializable {

    private static final long mSerialVersionUID = -6070963277169433811L;

    /**
     * Both fields start null. Only setSubtitle passes its argument to
     * Intrinsics.checkNotNullParameter, which throws a NullPointerException for null; setTitle
     * stores whatever it gets, including null.
     */
    private String mSubtitle;
    private String mTitle;

    /**
     * Gets the item subtitle.
     *
     * @return Item subtitle.
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Gets the item title.
     *
     * @return Item title.
     */
    public String getTitle() {
        return mTitle;
    }

    public void setSubtitle(final String subtitle) {
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        mSubtitle = subtitle;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    @Override
    public String toString() {
        return "Header{" +
                "mTitle='" + mTitle + '\'' +
                ", mSubtitle='" + mSubtitle + '\'' +
                '}';
    }

    /**
     * Shared instance with no state; the marker constructor only delegates to the private one.
     */
    public static final HeaderCompanion Companion = new HeaderCompanion(null);

    public static final class HeaderCompanion {
        private HeaderCompanion() {
        }

        public HeaderCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
