/*
 * Gives each session type four fixed flags, passed to the constructor in the order active,
 * volume-adjustable, remote-controllable, persistent. The query methods either return one flag
 * directly or combine two of them, so several methods read the same flag.
 */
package com.solrovia.garrabex.sdk.controller;

/**
 * Enum that defined all the possible types of input port for a GarraBexSystem/Network.
 */
public enum SessionType {

    GARRABEX_SPOTIFY_SESSION(true, false, true, true),
    GARRABEX_REMOTE_VOLUME_SESSION(true, true, true, true),
    GARRABEX_DIRECT_STREAM_SESSION(true, true, true, true),
    GARRABEX_REDISTRIBUTION_SESSION(false, true, true, false),
    GARRABEX_TV_MULTIROOM_SESSION(false, true, true, true),
    GARRABEX_EXTERNAL_SOURCE_SESSION(false, false, false, false),
    GARRABEX_ALEXA_AVS_SESSION(true, true, true, true),
    GARRABEX_ALEXA_3PDA_SESSION(true, true, true, true),
    GARRABEX_WINDOWS_VIDEO_SESSION(false, true, true, true),
    GARRABEX_QPLAY_DMR_SESSION(true, true, true, true),
    GARRABEX_DMR_SESSION(false, true, true, true),
    GARRABEX_AIRPLAY2_SESSION(false, true, true, true),
    GARRABEX_GOOGLE_CAST_SESSION(false, true, true, true),
    GARRABEX_LOCAL_SESSION(false, false, true, false);

    private final boolean isActive;
    private final boolean isVolumeAdjustable;
    private final boolean isRemoteControllable;
    private final boolean isPersistent;

    SessionType(boolean isActive, boolean isVolumeAdjustable, boolean isRemoteControllable, boolean isPersistent) {
        this.isActive = isActive;
        this.isVolumeAdjustable = isVolumeAdjustable;
        this.isRemoteControllable = isRemoteControllable;
        this.isPersistent = isPersistent;
    }

    public boolean remoteControllable() {
        return isRemoteControllable;
    }

    /**
     * Returns the first (active) flag, e.g. true for GARRABEX_SPOTIFY_SESSION and false for
     * GARRABEX_DMR_SESSION.
     */
    public boolean isOwnSource() {
        return isActive;
    }

    /**
     * Package-private, so only code in this package can read volume adjustability.
     */
    boolean volumeAdjustable() {
        return isVolumeAdjustable;
    }

    /**
     * For example, GARRABEX_REDISTRIBUTION_SESSION is remote-controllable but not persistent, so
     * this returns false.
     */
    public boolean isFullyEnabled() {
        return remoteControllable() && isPersistent;
    }

    /** A session another controller leads, which this one can control. */
    public boolean isRemoteSession() {
        // Gives the same value as remoteControllable(); only GARRABEX_EXTERNAL_SOURCE_SESSION
        // returns false.
        return remoteControllable();
    }

    /** Speakers can be added to a persistent session. */
    public boolean supportsGroupBuilder() {
        // Returns false for GARRABEX_REDISTRIBUTION_SESSION, GARRABEX_EXTERNAL_SOURCE_SESSION and
        // GARRABEX_LOCAL_SESSION.
        return isPersistent;
    }
}
