package com.solrovia.garrabex.sdk.jalsalin;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * This class is used to apply IHeart custom Talk specific business rules when determining whether we can play or skip p/n this interface.
 */
class IHeartCustomTalkSessionPolicy implements AuthenticatedPlayer {
    /**
     * Returns the singleton of this class.
     */
    static synchronized IHeartCustomTalkSessionPolicy getInstance() {
        // The holder class, and so INSTANCE, is first initialised on the first call here; every
        // call returns that one object.
        return SingletonHolder.INSTANCE;
    }

    /**
     * This private static class is used to store the instance of the singleton of this outer class.
     */
    private static abstract class SingletonHolder {
        private static final IHeartCustomTalkSessionPolicy INSTANCE =
                new IHeartCustomTalkSessionPolicy();
    }

    @Override
    public boolean isPlayable(SessionType sessionTypeIn) {
        if (sessionTypeIn == null) {
            return true;
        }
        //Determine the result based on the speaker's session type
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
            case GARRABEX_GOOGLE_CAST_SESSION: {
                //These sessions are unexpected for iHeart.
                IHeartLog.logException(new IllegalStateException("Unexpected session [" + sessionTypeIn +
                        "] for IHeart Previous Custom Talk"));
                break;
            }
            //Not allowed on Alexa based (3PDA and AVS) devices
            case GARRABEX_ALEXA_3PDA_SESSION:
            case GARRABEX_ALEXA_AVS_SESSION:
                return false;
            default:
                return true;

        }
        return true;
    }

    @Override
    public boolean isSkippable(SessionType sessionTypeIn) {
        if (sessionTypeIn == null) {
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
            case GARRABEX_GOOGLE_CAST_SESSION: {
                //These sessions are unexpected for iHeart.
                IHeartLog.logException(new IllegalStateException("Unexpected session [" + sessionTypeIn +
                        "] for IHeart Next Custom Talk"));
                break;
            }
            case GARRABEX_ALEXA_3PDA_SESSION:
            case GARRABEX_ALEXA_AVS_SESSION:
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
        return false;
    }

    /**
     * @return always returns true
     */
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
        return MediaSource.JALSALIN_CUSTOM_TALK;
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
