package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * The class containing helper methods for the Rhapsody track (on-demand) features.
 *
 * <p>The class is implemented as a singleton.</p>
 *
 */
class RhapsodyTrackController implements AuthenticatedPlayer {

    /**
     * Holder of the singleton instance of the {@link RhapsodyTrackController}.
     */
    private abstract static class RhapsodyTrackHolder {

        /**
         * Created when getInstance first touches this holder class.
         */
        private static final RhapsodyTrackController instance = new RhapsodyTrackController();
    }

    /**
     * @return The singleton instance of the {@link RhapsodyTrackController} instance.
     */
    static synchronized RhapsodyTrackController getInstance() {
        return RhapsodyTrackHolder.instance;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isPlayable(SessionType sessionType) {
        // A null session type skips all checks and is treated as playable.
        if (sessionType != null) {
            // Listed session types are only logged, never refused. Alexa types are logged as
            // unsupported and the others as unexpected.
            switch (sessionType) {
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    RhapsodyLog.logError(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for Rhapsody Previous Track"));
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
                    RhapsodyLog.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Rhapsody Previous Track"));
                    break;
                default:
                    break;
            }
        }
        // Always true; the switch above only logs.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isSkippable(SessionType sessionType) {
        // Mirrors isPlayable, with the log messages naming Next Track instead of Previous Track.
        if (sessionType != null) {
            switch (sessionType) {
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    RhapsodyLog.logError(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for Rhapsody Next Track"));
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
                    RhapsodyLog.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Rhapsody Next Track"));
                    break;
                default:
                    break;
            }
        }
        // Always true; the switch above only logs.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isAuthenticated() {
        // Fixed value; no login or token state is checked.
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
        // On-demand tracks always report connected, unlike radio.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isPlaying() {
        // On-demand tracks always report playing, unlike radio.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isLoggedIn() {
        // Fixed value; no login state is checked.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public MediaSource getMediaSource() {
        return MediaSource.RHAPSODY_TRACK;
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
        // Always reports buffering, independent of any playback.
        return true;
    }
}
