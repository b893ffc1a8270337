package com.solrovia.garrabex.dto;

/**
 * All fields are boxed or reference types, so each getter returns null until its setter has been
 * called. Callers that unbox getForcedAppVersion or getForcedUpdate must check for null first. The
 * version strings are kept exactly as set, and nothing here compares one against the other.
 */
public class AppVersion {

    private String                mCurrentAppVersion;
    private Integer               mForcedAppVersion;
    private Boolean               mForcedUpdate;
    private String                mLatestAppVersion;

    /**
     * Returns the current app version string
     * @return The current app version string
     */
    public String getCurrentAppVersion() {
        return mCurrentAppVersion;
    }

    /**
     * Returns the forced app version
     * @return The forced app version
     */
    public Integer getForcedAppVersion() {
        return mForcedAppVersion;
    }

    /**
     * Returns whether the update is forced or not.
     * @return True if forced update, false otherwise
     */
    public Boolean getForcedUpdate() {
        return mForcedUpdate;
    }

    /**
     * Returns the latest app version string
     * @return The latest app version string
     */
    public String getLatestAppVersion() {
        return mLatestAppVersion;
    }

    /**
     * Sets the current app version string
     * @param mCurrentAppVersion The current app version string to set
     */
    public void setCurrentAppVersion(String mCurrentAppVersion) {
        this.mCurrentAppVersion = mCurrentAppVersion;
    }

    /**
     * Sets the forced app version
     * @param mForcedAppVersion The forced app version to set
     */
    public void setForcedAppVersion(Integer mForcedAppVersion) {
        this.mForcedAppVersion = mForcedAppVersion;
    }

    /**
     * Sets whether the update is forced.
     * @param mForcedUpdate The value to set
     */
    public void setForcedUpdate(Boolean mForcedUpdate) {
        this.mForcedUpdate = mForcedUpdate;
    }

    /**
     * Sets the latest app version string
     * @param mLatestAppVersion The latest app version string to set
     */
    public void setLatestAppVersion(String mLatestAppVersion) {
        this.mLatestAppVersion = mLatestAppVersion;
    }
}
