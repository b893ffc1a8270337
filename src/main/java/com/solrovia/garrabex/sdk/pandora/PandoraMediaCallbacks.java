/*
 * Singleton AuthenticatedPlayer for the Pandora media source whose answers are all constants.
 * Authenticated, logged in and buffering are true; connected, playing and refreshing are false;
 * the auth type is BASIC. The two session checks log an IllegalStateException through
 * PandoraErrorLogger for a listed set of session types, but they return the same value for every
 * session.
 */
package com.solrovia.garrabex.sdk.pandora;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

class PandoraMediaCallbacks implements AuthenticatedPlayer{

    /**
     * Holder idiom: the JVM creates the instance thread-safely on first access to InstanceHolder,
     * so the synchronized modifier only adds a lock to each call.
     */
    static synchronized PandoraMediaCallbacks getInstance() {
        return PandoraMediaCallbacks.InstanceHolder.instance;
    }


    @Override
    public boolean isPlayable(SessionType session) {
        // The null guard is needed because switching on a null enum throws NullPointerException.
        if (session != null) {
            // Listed sessions all fall through to one log call and unlisted ones do nothing; the
            // result is false either way.
            switch (session) {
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
                    PandoraErrorLogger.logError(new IllegalStateException("Unexpected session [" + session + "] for Pandora Previous Media"));
            }
        }
        return false;
    }

    @Override
    public boolean isSkippable(SessionType session) {
        if (session != null) {
            // Same listed sessions as isPlayable, with a different log message; the result is true
            // either way.
            switch (session) {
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
                    PandoraErrorLogger.logError(new IllegalStateException("Unexpected session [" + session + "] for Pandora Next Media"));
            }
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
        return MediaSource.PANDORA_MEDIA;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    /**
     * Holds the single instance; its static field is initialized when getInstance first reads it.
     */
    private static abstract class InstanceHolder{

        private static final PandoraMediaCallbacks instance = new PandoraMediaCallbacks();

    }

}
