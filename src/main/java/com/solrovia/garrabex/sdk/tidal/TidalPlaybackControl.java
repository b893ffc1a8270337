/*
 * Provides one shared AuthenticatedPlayer for the Tidal media source whose state checks give fixed
 * answers: connected, buffering, playing, refreshing, authenticated and logged in are all true,
 * and the auth type is BASIC. Its two session checks, isPlayable and isSkippable, log a diagnostic
 * for the session types they name but still return true, so this class never refuses a caller.
 */
package com.solrovia.garrabex.sdk.tidal;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

class TidalPlaybackControl implements AuthenticatedPlayer {

    /**
     * The JVM initializes SingletonHolder only on first use, so INSTANCE is created lazily and
     * exactly once; the abstract holder itself is never instantiated.
     */
    static synchronized TidalPlaybackControl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isRefreshing() {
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
    public MediaSource getMediaSource() {
        return MediaSource.TIDAL_MEDIA;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public boolean isPlayable(SessionType sessionType) {
        // A null session skips the switch, since switching on a null enum would throw
        // NullPointerException; session types not listed in the cases fall through with nothing
        // logged.
        if (sessionType != null) {
            switch (sessionType) {
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    // The exception is only built and passed to TidalLogger.logThrowable, not
                    // thrown here, so control still reaches the return below.
                    TidalLogger.logThrowable(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for Tidal Previous"));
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
                    TidalLogger.logThrowable(new IllegalStateException("Unexpected session [" + sessionType + "] for Tidal Previous"));
                    break;
            }
        }

        // True in every case, including null and the logged sessions; for example, an Alexa AVS
        // session is logged as unsupported and is still reported playable.
        return true;
    }

    @Override
    public boolean isSkippable(SessionType sessionType) {
        // Same structure as isPlayable, differing only in the logged message text, and likewise
        // returning true for every input.
        if (sessionType != null) {
            switch (sessionType) {
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    TidalLogger.logThrowable(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for Tidal Next"));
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
                    TidalLogger.logThrowable(new IllegalStateException("Unexpected session [" + sessionType + "] for Tidal Next"));
                    break;
            }
        }

        return true;
    }

    private abstract static class SingletonHolder {
        private static final TidalPlaybackControl INSTANCE = new TidalPlaybackControl();
    }
}
