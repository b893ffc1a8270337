/*
 * Gives fixed capability and status answers for the live radio media source through the
 * AuthenticatedPlayer interface, using one shared instance that is created lazily. isPlayable
 * answers false for every session type. isSkippable answers true for every type except the two
 * Alexa session types. For the ten listed session types, both methods first report an
 * IllegalStateException through IHeartLog. The other status methods return constants, so no state
 * is kept and the calls may come in any order.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * Package protected class that is a player object for the IHeart Live Radio player.
 *
 */

class IHeartLiveRadioSource implements AuthenticatedPlayer {

    /**
     * Singleton accessor.
     */
    static synchronized IHeartLiveRadioSource getInstance() {
        // The instance is built the first time SingletonHolder is touched, which is the first call
        // here, and JVM class initialization makes that creation happen once.
        return SingletonHolder.INSTANCE;
    }

    @Override
    public boolean isPlayable(SessionType sessionType) {
        // Null is answered before the switch, because switching on a null enum throws
        // NullPointerException.
        if (sessionType == null) {
            return false;
        }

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
                // The exception is built and logged, never thrown, so the caller still gets a
                // plain false.
                IHeartLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for IHeart Previous Live Radio"));
                return false;
            default:
                break;
        }

        // Types that are not listed, including the two Alexa types, reach this same false without
        // being logged.
        return false;
    }

    @Override
    public boolean isSkippable(SessionType sessionType) {
        // Null counts as skippable here, while isPlayable answers false for null.
        if (sessionType == null) {
            return true;
        }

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
                IHeartLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for IHeart Next Live Radio"));
                return true;
            // Only these two session types make the live radio source unskippable.
            case GARRABEX_ALEXA_AVS_SESSION:
            case GARRABEX_ALEXA_3PDA_SESSION:
                return false;
            default:
                break;
        }

        // Every type not named in the switch is skippable.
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
        return MediaSource.JALSALIN_LIVE_RADIO;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    private abstract static class SingletonHolder {
        private static final IHeartLiveRadioSource INSTANCE = new IHeartLiveRadioSource();
    }
}
