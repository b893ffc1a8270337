package com.solrovia.garrabex.sdk.ixsavex;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * Represent the IxsaVex player. The IxsaVex Player is a singleton.
 */
public class IxsaVexPlayer implements AuthenticatedPlayer {

    /** Returns the IxsaVexPlayer instance.
     * @return IxsaVexPlayer */
    synchronized static IxsaVexPlayer getInstance() {
        // INSTANCE is created once, on the first call, when the holder class is initialised; the
        // JVM's class-initialisation rules ensure only one instance is built.
        return InstanceHolder.INSTANCE;
    }

    /**
     * IxsaVex has no previous track. Sessions that should not reach IxsaVex are reported.
     * @param sessionType the type of session as {@link SessionType}
     * @return      boolean false by default (always false).
     */
    @Override
    public boolean isPlayable(SessionType sessionType) {
        // A null session skips the checks and still returns false.
        if (sessionType != null) {
            // This switch only logs, and no branch changes the result. Alexa sessions are logged
            // as unsupported, the listed GarraBex sessions as unexpected, and any other type passes
            // silently.
            switch (sessionType) {
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    IxsaVexLog.logException(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for IxsaVex Previous Track"));
                    break;
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                    IxsaVexLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for IxsaVex Previous Track"));
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * IxsaVex isSkippable. IxsaVex tracks are always skippable.
     * @param sessionType the type of session as {@link SessionType}
     * @return      boolean true by default (always true).
     */
    @Override
    public boolean isSkippable(SessionType sessionType) {
        // Same layout as isPlayable. A null or any other session type still yields true; the
        // switch only decides what is logged.
        if (sessionType != null) {
            switch (sessionType) {
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    IxsaVexLog.logException(new UnsupportedOperationException("Unsupported session [" + sessionType + "] for IxsaVex Next Track"));
                    break;
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                    IxsaVexLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for IxsaVex Next Track"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    /**
     * IxsaVex is always treated as logged in.
     *
     * @return true by default (always true).
     */
    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.IXSAVEX_MEDIA;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public AuthType getAuthType() {
        return AuthenticatedPlayer.AuthType.BASIC;
    }

    /**
     * The holder is private and abstract, so it is never instantiated. Its only role is to delay
     * creating INSTANCE until getInstance() first reads it.
     */
    private abstract static class InstanceHolder {
        // lazy instantiation of instance, this will only occur when getInstance() is called.

        private static final IxsaVexPlayer INSTANCE = new IxsaVexPlayer();
    }
}
