/*
 * Answers player-status queries for Rhapsody radio with fixed values from a single shared instance
 * that holds no state. The playable and skippable checks return true for every session type, null
 * included. Before returning, they log an UnsupportedOperationException for the two Alexa session
 * types and an IllegalStateException for a listed set of other session types. The authenticated
 * and logged-in flags are fixed at true, and the connected, playing, refreshing and buffering
 * flags are fixed at false.
 */
package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * The class containing helper methods for the Rhapsody radio features.
 *
 * <p>The class is implemented as a singleton.</p>
 *
 */
class RhapsodyRadioController implements AuthenticatedPlayer {

    /**
     * Holder of the singleton instance of the {@link RhapsodyRadioController}.
     */
    private abstract static class RhapsodyRadioHolder {

        /**
         * The JVM creates this instance once, when the holder class is first initialized, which
         * happens on the first getInstance call.
         */
        private static final RhapsodyRadioController instance = new RhapsodyRadioController();
    }

    /**
     * @return The singleton instance of the {@link RhapsodyRadioController} instance.
     */
    static synchronized RhapsodyRadioController getInstance() {
        // Returns the same object on every call.
        return RhapsodyRadioHolder.instance;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isPlayable(SessionType sessionType) {
        // The null check skips the switch, since switching on a null enum throws
        // NullPointerException, and the method still returns true.
        if (sessionType != null) {
            // Each branch only logs and then breaks. For example, GARRABEX_SPOTIFY_SESSION logs
            // "Unexpected session [GARRABEX_SPOTIFY_SESSION] for Rhapsody Previous Radio" and the
            // method still returns true. Any type not listed falls to default and logs nothing.
            switch (sessionType) {
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    RhapsodyLog.logError(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for Rhapsody Previous Radio"));
                    break;
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                    RhapsodyLog.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Rhapsody Previous Radio"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isSkippable(SessionType sessionType) {
        // The session groups and logging match isPlayable, but the messages name "Next Radio" so
        // the two checks can be told apart in the log.
        if (sessionType != null) {
            switch (sessionType) {
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    RhapsodyLog.logError(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for Rhapsody Next Radio"));
                    break;
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                    RhapsodyLog.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Rhapsody Next Radio"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isAuthenticated() {
        // The value is constant and does not depend on any login or token.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public AuthType getAuthType() {
        return AuthType.BASIC;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isConnected() {
        // No connection is tracked here, so the result is constant.
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isPlaying() {
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isLoggedIn() {
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public MediaSource getMediaSource() {
        // Callers identify this player by this media source value.
        return MediaSource.RHAPSODY_RADIO;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isRefreshing() {
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isBuffering() {
        // Never reports buffering, as no playback runs here.
        return false;
    }
}
