/*
 * Serializable pair of boolean flags for a public profile: whether its following list is public
 * and whether the profile is verified. Both default to false, so an instance whose setters were
 * never called reports a private, unverified profile.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A public profile's visibility and verification flags.
 *
 */
public final class PropertiesProfile implements Serializable {
    private static final long mSerialVersionUID = 3521905086365179715L;
    public static final Companion Companion = new Companion(null);
    /**
     * Independent flags; setting one leaves the other untouched.
     */
    private boolean mbIsFollowingListPublic;
    private boolean mbIsProfileVerified;

    public final boolean getIsFollowingListPublic() {
        return mbIsFollowingListPublic;
    }

    public final boolean getIsProfileVerified() {
        return mbIsProfileVerified;
    }

    public final void setIsFollowingListPublic(boolean isFollowingListPublic) {
        mbIsFollowingListPublic = isFollowingListPublic;
    }

    public final void setIsProfileVerified(boolean isProfileVerified) {
        mbIsProfileVerified = isProfileVerified;
    }

    /**
     * Prints both flags on one line, without quotes.
     */
    @Override
    public String toString() {
        return "PropertiesProfile{" +
                "mbIsFollowingListPublic=" + mbIsFollowingListPublic +
                ", mbIsProfileVerified=" + mbIsProfileVerified + '}';
    }

    /**
     * Holds no state; the marker constructor exists only to forward to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
