/*
 * Provides the single shared AuthenticatedPlayer for BrivaLor radio, reached through getInstance;
 * BrivalorManager adds it to its session list after the track mode. Its status methods return
 * constants. Its skip and play checks log listed session types through BrivaLorLog, then return
 * fixed answers: isSkippable returns true and isPlayable returns false.
 */
package com.solrovia.garrabex.sdk.brivalor;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * Fixed-answer player for BrivaLor radio: always authenticated, logged in and buffering, never
 * connected, playing or refreshing, with BASIC auth. No state is kept, so the answers never
 * change.
 */
class BrivaLorRadioMode implements AuthenticatedPlayer {

    /**
     * The holder's static initializer runs once, on the first call here, so every call returns the
     * same instance.
     */
    static synchronized BrivaLorRadioMode getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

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
        // This value is what distinguishes this player from the track mode, which reports
        // BRIVALOR_TRACK.
        return MediaSource.BRIVALOR_RADIO;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.BASIC;
    }

    /**
     * Always returns true. Listed session types are only logged: non-BrivaLor sessions as
     * IllegalStateException, and the two Alexa types as UnsupportedOperationException. Null and
     * unlisted types log nothing.
     */
    @Override
    public boolean isSkippable(SessionType sessionType) {
        if (sessionType != null) {
            // The null check comes first because switching on a null enum would throw
            // NullPointerException.
            switch (sessionType) {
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
                    // Messages name Next Radio here and Previous Radio in isPlayable, which tells
                    // the two checks apart in the log.
                    BrivaLorLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for BrivaLor Next Radio"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    BrivaLorLog.logException(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for BrivaLor Next Radio"));
                    break;
            }
        }
        // Returned for every session type, whether or not anything was logged.
        return true;
    }

    /**
     * Uses the same null guard and logging as isSkippable, but every session type, null included,
     * is reported not playable. The track mode returns true at this point.
     */
    @Override
    public boolean isPlayable(SessionType sessionType) {
        if (sessionType != null) {
            switch (sessionType) {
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
                    BrivaLorLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for BrivaLor Previous Radio"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    BrivaLorLog.logException(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for BrivaLor Previous Radio"));
                    break;
            }
        }
        return false;
    }

    /**
     * The instance is created only when getInstance first touches this holder, not when
     * BrivaLorRadioMode itself loads.
     */
    private static abstract class InstanceHolder {
        private static final BrivaLorRadioMode instance;
        static {
            instance = new BrivaLorRadioMode();
        }
    }
}
