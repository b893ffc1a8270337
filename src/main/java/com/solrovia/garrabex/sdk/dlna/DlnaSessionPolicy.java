/*
 * Answers the AuthenticatedPlayer questions for DLNA with fixed values. Connected, playing,
 * authenticated, refreshing and buffering are all true, logged-in is false, and the auth type is
 * NONE. The two session checks log certain session types through DlnaErrorLogger but still return
 * true. The media source is always DLNA_MEDIA, and one shared instance comes from a lazy holder
 * class.
 */
package com.solrovia.garrabex.sdk.dlna;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * DLNA Implementation of AuthenticatedPlayer.
 */
public class DlnaSessionPolicy implements AuthenticatedPlayer {
    /**
     * This Class is a Singleton and should be retrieved via a static call
     */
    public static synchronized DlnaSessionPolicy getInstance() {
        // The holder class already yields a single instance on first use; synchronized adds a lock
        // on every call.
        return DlnaSessionPolicy.InstanceHolder.instance;
    }

    @Override
    public boolean isConnected() {
        // A constant; no server or network state is consulted.
        return true;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.NONE;
    }

    @Override
    public boolean isPlayable(SessionType sessionType) {
        // A null session type is not logged. Ten listed types are logged as IllegalStateException
        // and the two Alexa types as UnsupportedOperationException, with messages naming Dlna
        // Previous. Any type not listed passes silently.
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
                    DlnaErrorLogger.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Dlna Previous"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    DlnaErrorLogger.logError(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for Dlna Previous"));
                    break;
            }
        }
        // True in every case, logged or not, so callers never see a refusal here.
        return true;
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }

    @Override
    public boolean isSkippable(SessionType sessionType) {
        // Same grouping and logging as isPlayable, but the messages name Dlna Next, and the result
        // is again always true.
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
                    DlnaErrorLogger.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Dlna Next"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    DlnaErrorLogger.logError(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for Dlna Next"));
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.DLNA_MEDIA;
    }

    private static abstract class InstanceHolder {
        private static final DlnaSessionPolicy instance = new DlnaSessionPolicy();
    }
}
