/*
 * Serializable pairing of a layout name with an Ads object for the data; both start null and are
 * stored by reference.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Contains information about the layout and ads of the data.
 *
 */
public final class Presentation implements Serializable {
    private static final long mSerialVersionUID = -8304748067369222446L;
    /**
     * Free-form text; no set of allowed values is checked here.
     */
    private String mLayout;
    private Ads mAds;
    public static final Companion Companion = new Companion(null);

    public final Ads getAds() {
        return mAds;
    }

    public final String getLayout() {
        return mLayout;
    }

    public final void setAds(Ads ads) {
        mAds = ads;
    }

    public final void setLayout(String layout) {
        mLayout = layout;
    }

    /**
     * Delegates to Ads.toString for the nested object and prints null when none is set.
     */
    @Override
    public String toString() {
        return "Presentation{" +
                "mLayout='" + mLayout + '\'' +
                ", mAds=" + mAds +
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
