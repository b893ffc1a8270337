/*
 * Serializable record of a public profile's two viewing flags and three strings: a URL, an item
 * token and a destination URL. Booleans default to false and strings to null, so an untouched
 * instance reports that the profile cannot be viewed and is not the caller's own.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Information about a public profile.
 *
 */
public final class Profile implements Serializable {
    private static final long mSerialVersionUID = 822892231192777275L;
    /**
     * Read by getCanViewProfile and written by setCanViewProfile; the field's Is prefix does not
     * carry into those names.
     */
    private boolean mbIsCanViewProfile;
    private boolean mbIsMyProfile;
    private String mUrl;
    /**
     * Stored as given; toString includes this value in full.
     */
    private String mItemToken;
    private String mDestinationUrl;
    public static final Companion Companion = new Companion(null);

    public final boolean getCanViewProfile() {
        return mbIsCanViewProfile;
    }

    public final String getDestinationUrl() {
        return mDestinationUrl;
    }

    public final boolean getIsMyProfile() {
        return mbIsMyProfile;
    }

    public final String getItemToken() {
        return mItemToken;
    }

    public final String getUrl() {
        return mUrl;
    }

    public final void setCanViewProfile(boolean canViewProfile) {
        mbIsCanViewProfile = canViewProfile;
    }

    public final void setDestinationUrl(String destinationUrl) {
        mDestinationUrl = destinationUrl;
    }

    public final void setIsMyProfile(boolean isMyProfile) {
        mbIsMyProfile = isMyProfile;
    }

    public final void setItemToken(String itemToken) {
        mItemToken = itemToken;
    }

    public final void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Prints the flags before the three quoted strings.
     */
    @Override
    public String toString() {
        return "Profile{" +
                "mbCanViewProfile=" + mbIsCanViewProfile +
                ", mbIsMyProfile=" + mbIsMyProfile +
                ", mUrl='" + mUrl + '\'' +
                ", mItemToken='" + mItemToken + '\'' +
                ", mDestinationUrl='" + mDestinationUrl + '\'' +
                '}';
    }

    /**
     * Holds no state; the marker constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
