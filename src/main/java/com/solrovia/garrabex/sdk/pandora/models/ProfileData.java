package com.solrovia.garrabex.sdk.pandora.models;

import java.io.Serializable;

/**
 * The signed-in listener; isPremium gates the premium-only features.
 */
public class ProfileData implements Serializable {

    private String mDisplayName;
    private boolean mIsPremium;

    public String getDisplayName() { return mDisplayName; }

    public boolean getIsPremium() { return mIsPremium; }

    public void setDisplayName(String displayName) { mDisplayName = displayName; }

    public void setIsPremium(boolean isPremium) { mIsPremium = isPremium; }
}
