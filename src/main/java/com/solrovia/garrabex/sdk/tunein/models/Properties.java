/*
 * Serializable bundle of six optional nested objects describing an item: location, logo, tier,
 * profile content, user info and profile flags. It only stores and returns references.
 * ProfileContent supplies a clip count and PropertiesProfile supplies following-list and
 * verification flags. Any of the six can be null.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Contains metadata for an object.
 */
public final class Properties implements Serializable {
    private static final long mSerialVersionUID = -618571393721156178L;
    /**
     * The nested values are independent; setting one never clears or fills another.
     */
    private Location mLocation;
    private Logo mLogo;
    private Tier mTier;
    private ProfileContent mProfileContent;
    private UserInfo mUserInfo;
    /**
     * Holds the visibility and verification flags. Null here means no flags object was set, which
     * is not the same as both flags being false.
     */
    private PropertiesProfile mPropertiesProfile;
    public static final Companion Companion = new Companion(null);

    public final Location getLocation() {
        return mLocation;
    }

    public final Logo getLogo() {
        return mLogo;
    }

    public final Tier getTier() {
        return mTier;
    }

    public final ProfileContent getProfileContent() {
        return mProfileContent;
    }

    public final UserInfo getUserInfo() {
        return mUserInfo;
    }

    public final PropertiesProfile getPropertiesProfile() {
        return mPropertiesProfile;
    }

    public final void setLocation(Location location) {
        mLocation = location;
    }

    public final void setLogo(Logo logo) {
        mLogo = logo;
    }

    public final void setProfileContent(ProfileContent profileContent) {
        mProfileContent = profileContent;
    }

    public final void setPropertiesProfile(PropertiesProfile propertiesProfile) {
        mPropertiesProfile = propertiesProfile;
    }

    public final void setTier(Tier tier) {
        mTier = tier;
    }

    public final void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    /**
     * Delegates to each nested toString, so ProfileContent and PropertiesProfile print their count
     * and flags inline.
     */
    @Override
    public String toString() {
        return "Properties{" +
                "mLocation=" + mLocation +
                ", mLogo=" + mLogo +
                ", mTier=" + mTier +
                ", mProfileContent=" + mProfileContent +
                ", mUserInfo=" + mUserInfo +
                ", mPropertiesProfile=" + mPropertiesProfile +
                '}';
    }

    /**
     * The public constructor ignores its marker argument and only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
