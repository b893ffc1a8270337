/*
 * Answers a fixed set of status queries for Deezer playback as a stateless singleton
 * AuthenticatedPlayer. Every boolean query returns true, the auth type is BASIC and the media
 * source is DEEZER_TRACK. isPlayable and isSkippable also return true in every case. Before
 * returning, they log an IllegalStateException through DeezerLog when the session is one of ten
 * listed non-Deezer session types.
 */
package com.solrovia.garrabex.sdk.deezer;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

class DeezerPlaybackHandler implements AuthenticatedPlayer {
    /**
     * Returns the one instance built when InstanceHolder is first initialised.
     */
    static synchronized DeezerPlaybackHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.BASIC;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.DEEZER_TRACK;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public boolean isPlayable(SessionType sessionType) {
        // Switching on a null enum would throw a NullPointerException, so a null session skips
        // straight to returning true.
        if (sessionType != null) {
            // These sessions are not expected while Deezer is playing; they are only logged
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
                    // The Previous Track wording tells this log entry apart from the Next Track
                    // one logged by isSkippable.
                    DeezerLog.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Deezer Previous Track"));
                    break;
                default:
                    break;
            }
        }
        // Returned whatever the session type, including null and the logged types.
        return true;
    }

    @Override
    public boolean isSkippable(SessionType sessionType) {
        if (sessionType != null) {
            // These sessions are not expected while Deezer is playing; they are only logged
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
                    // Same check as isPlayable, differing only in the Next Track wording of the
                    // logged message.
                    DeezerLog.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Deezer Next Track"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private static abstract class InstanceHolder {
        private static final DeezerPlaybackHandler INSTANCE = new DeezerPlaybackHandler();
    }
}
