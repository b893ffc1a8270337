/*
 * Decides, for a custom radio source, whether a play request and a skip request are allowed for a
 * given session type, and reports fixed values for the rest of the AuthenticatedPlayer state.
 * isPlayable returns false for every input, including null. isSkippable returns true for every
 * input. For a listed group of session types that this source does not expect, both checks first
 * log an IllegalStateException through IHeartLog. Callers share one instance obtained through
 * getInstance.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * This class is used to apply iHeart custom Radio specific business rules when determining whether we can play or skip on this interface.
 */
class IHeartCustomRadioSessionPolicy implements AuthenticatedPlayer {
    /**
     * Returns the singleton of this class.
     */
    static synchronized IHeartCustomRadioSessionPolicy getInstance() {
        // Reading the holder's field makes the JVM initialize the holder class on the first call,
        // so the instance is created lazily and only once.
        return SingletonHolder.INSTANCE;
    }

    /**
     * This private static class is used to store the instance of the singleton of this outer class.
     */
    private static abstract class SingletonHolder {
        /**
         * Class initialization runs once per class loader, so this constructor call happens a
         * single time even when several threads call getInstance together.
         */
        private static final IHeartCustomRadioSessionPolicy INSTANCE =
                new IHeartCustomRadioSessionPolicy();
    }

    @Override
    public boolean isPlayable(SessionType sessionTypeIn) {
        if (sessionTypeIn == null) {
            // A null session type returns false at once, without logging.
            return false;
        }
        switch (sessionTypeIn) {
            case GARRABEX_SPOTIFY_SESSION:
            case GARRABEX_DIRECT_STREAM_SESSION:
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
            case GARRABEX_WINDOWS_VIDEO_SESSION:
            case GARRABEX_EXTERNAL_SOURCE_SESSION:
            case GARRABEX_QPLAY_DMR_SESSION:
            case GARRABEX_DMR_SESSION:
            case GARRABEX_AIRPLAY2_SESSION:
            // Each of these session types falls through to one logging block, so a new unexpected
            // type only needs another case label here.
            case GARRABEX_GOOGLE_CAST_SESSION: {
                //These sessions are unexpected for iHeart.
                IHeartLog.logException(new IllegalStateException("Unexpected session [" + sessionTypeIn +
                        "] for IHeart Previous Custom Radio"));
                // The break leads to the shared return false below, so logging never changes the
                // result.
                break;
            }
            case GARRABEX_ALEXA_3PDA_SESSION:
            case GARRABEX_ALEXA_AVS_SESSION:
            // The two grouped session types and any other enum value are not logged, and they
            // reach the same false result.
            default:
                break;

        }
        //Custom radio never allows this, whatever the session type
        return false;
    }

    @Override
    public boolean isSkippable(SessionType sessionTypeIn) {
        if (sessionTypeIn == null) {
            // Unlike isPlayable, a null session type is treated as skippable.
            return true;
        }
        switch (sessionTypeIn) {
            case GARRABEX_SPOTIFY_SESSION:
            case GARRABEX_DIRECT_STREAM_SESSION:
            case GARRABEX_REDISTRIBUTION_SESSION:
            case GARRABEX_TV_MULTIROOM_SESSION:
            case GARRABEX_WINDOWS_VIDEO_SESSION:
            case GARRABEX_EXTERNAL_SOURCE_SESSION:
            case GARRABEX_QPLAY_DMR_SESSION:
            case GARRABEX_DMR_SESSION:
            case GARRABEX_AIRPLAY2_SESSION:
            // These session types are logged the same way as in isPlayable, with a different label
            // in the message, and then still return true.
            case GARRABEX_GOOGLE_CAST_SESSION: {
                //These sessions are unexpected for iHeart.
                IHeartLog.logException(new IllegalStateException("Unexpected session [" + sessionTypeIn +
                        "] for IHeart Next Custom Radio"));
                break;
            }
            case GARRABEX_ALEXA_3PDA_SESSION:
            case GARRABEX_ALEXA_AVS_SESSION:
            // The two grouped session types and any other value return true directly, without
            // logging.
            default:
                return true;
        }

        return true;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.BASIC;
    }

    @Override
    public boolean isConnected() {
        // The state getters below return constants and read no fields, so they give the same
        // answer on every call.
        return false;
    }

    /**
     * @return false
     */
    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.JALSALIN_CUSTOM_RADIO;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }
}
