/*
 * Provides the single shared AuthenticatedPlayer for BrivaLor tracks, obtained through getInstance
 * and registered first in BrivalorManager's session list. It keeps no fields, so each status
 * answer is a constant. The only work happens in isSkippable and isPlayable, which log listed
 * session types through BrivaLorLog and then return true.
 */
package com.solrovia.garrabex.sdk.brivalor;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * Fixed-answer player for BrivaLor tracks: every status check returns true, with BASIC auth. Unlike
 * the radio mode, it reports connected, playing and refreshing, and is playable.
 */
class BrivaLorTrackMode implements AuthenticatedPlayer {

    /**
     * The holder's static initializer runs once, on first use, so every caller gets the same
     * instance.
     */
    static synchronized BrivaLorTrackMode getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        // This is the only status answer that distinguishes the track mode from the radio mode,
        // apart from connected, playing, refreshing and playable.
        return MediaSource.BRIVALOR_TRACK;
    }

    @Override
    public boolean isRefreshing() {
        return true;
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
            // The null guard comes first because a switch on a null enum would throw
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
                    // Next Track labels the skip path, while isPlayable logs Previous Track, so
                    // the log shows which check saw the session.
                    BrivaLorLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for BrivaLor Next Track"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    BrivaLorLog.logException(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for BrivaLor Next Track"));
                    break;
            }
        }
        // Returned for any input, logged or not.
        return true;

    }

    /**
     * Mirrors isSkippable with a Previous Track message, then reports every session type, null
     * included, as playable. The radio mode returns false at this point.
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
                    BrivaLorLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for BrivaLor Previous Track"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    BrivaLorLog.logException(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for BrivaLor Previous Track"));
                    break;
            }
        }
        return true;
    }

    /**
     * The instance is built lazily, when getInstance first reads this holder.
     */
    private static abstract class InstanceHolder {
        private static final BrivaLorTrackMode instance;
        static {
            instance = new BrivaLorTrackMode();
        }
    }
}
