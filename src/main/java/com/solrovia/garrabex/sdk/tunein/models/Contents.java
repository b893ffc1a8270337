package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Contents of the results for Tunein requests.
 */
public final class Contents implements Serializable {

    private static final long mSerialVersionUID = 7196065487729213234L;

    private String mDisplayName;
    private String mCountText;
    private String mUrl;
    /**
     * mCount and mCountText are set separately and never checked against each other, so the text
     * need not match the number. The count defaults to 0 when unset.
     */
    private int mCount;
    private boolean mbIsRequiresAuth;

    /**
     * Gets the total variables count for the current contents.
     *
     * @return Total variables count for the current contents.
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Gets the total variables count text for the current contents.
     *
     * @return Total variables count text for the current contents.
     */
    public String getCountText() {
        return mCountText;
    }

    /**
     * Gets the display name for the current contents.
     *
     * @return Display name for the current contents.
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Gets whether tunein requires auth for the current contents.
     *
     * @return Whether tunein requires auth for the current contents.
     */
    public boolean getIsRequiredAuth() {
        // The getter name says RequiredAuth while the setter is setRequiresAuth. Both touch
        // mbIsRequiresAuth, which defaults to false.
        return mbIsRequiresAuth;
    }

    /**
     * Gets the url for the current contents.
     *
     * @return Url for the current contents.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * No range check; a negative count is stored as given.
     */
    public void setCount(int count) {
        mCount = count;
    }

    public void setCountText(final String countText) {
        mCountText = countText;
    }

    public void setDisplayName(final String displayName) {
        mDisplayName = displayName;
    }

    public void setRequiresAuth(final boolean bIsRequiresAuth) {
        mbIsRequiresAuth = bIsRequiresAuth;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        return "Contents{" +
                "mDisplayName='" + mDisplayName + '\'' +
                ", mCountText='" + mCountText + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mCount=" + mCount +
                ", mbRequiresAuth=" + mbIsRequiresAuth +
                '}';
    }

    /**
     * Shared instance with no state; the public constructor ignores its marker.
     */
    public static final ContentsCompanion Companion = new ContentsCompanion(null);

    public static final class ContentsCompanion {
        private ContentsCompanion() {
        }

        public ContentsCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
