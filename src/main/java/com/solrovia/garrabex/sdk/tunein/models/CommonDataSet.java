package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Common data set holding the profile, browse and more data sets.
 */
public final class CommonDataSet implements Serializable {

    private static final long mSerialVersionUID = 1279273838565913676L;

    /**
     * The three data sets are independent and each may be null. The setters store whatever they
     * are given, including null.
     */
    private ProfileDataSet mProfileDataSet;
    private BrowseDataSet mBrowseDataSet;
    private MoreDataSet mMoreDataSet;

    /**
     * Get the browse data set.
     *
     * @return Browse data set.
     */
    public BrowseDataSet getBrowseDataSet() {
        // Returns the stored reference; null when no browse data set was stored.
        return mBrowseDataSet;
    }

    /**
     * Get the more data set.
     *
     * @return More data set.
     */
    public MoreDataSet getMoreDataSet() {
        return mMoreDataSet;
    }

    /**
     * Get the profile data set.
     *
     * @return Profile data set.
     */
    public ProfileDataSet getProfileDataSet() {
        return mProfileDataSet;
    }

    public void setBrowseDataSet(final BrowseDataSet browseDataSet) {
        mBrowseDataSet = browseDataSet;
    }

    public void setMoreDataSet(final MoreDataSet moreDataSet) {
        mMoreDataSet = moreDataSet;
    }

    public void setProfileDataSet(final ProfileDataSet profileDataSet) {
        mProfileDataSet = profileDataSet;
    }

    @Override
    public String toString() {
        return "CommonDataSet{" +
                "mProfileDataSet=" + mProfileDataSet +
                ", mBrowseDataSet=" + mBrowseDataSet +
                ", mMoreDataSet=" + mMoreDataSet +
                '}';
    }

    /**
     * Shared instance with no state; the marker-taking constructor only calls the private one.
     */
    public static final CommonDataSetCompanion Companion = new CommonDataSetCompanion(null);

    public static final class CommonDataSetCompanion {
        private CommonDataSetCompanion() {
        }

        public CommonDataSetCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
