/*
 * Gives fixed capability and status answers for the playlist media source through the
 * AuthenticatedPlayer interface, using one shared instance that is created lazily. isPlayable and
 * isSkippable answer true for every session type, including null. For the ten listed session
 * types, each method first reports an IllegalStateException through IHeartLog. Every boolean
 * status method here returns true and no state is kept, so results do not depend on the order of
 * calls.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * Player object for the IHeart Playlist player.
 *
 */

public class IHeartPlaylistSource implements AuthenticatedPlayer {

    /**
     * Singleton accessor.
     */
    static synchronized IHeartPlaylistSource getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public boolean isPlayable(SessionType sessionType) {
        // Null returns before the switch, because switching on a null enum throws
        // NullPointerException.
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
                // Logging does not change the answer: these types get true, the same as the
                // default path.
                IHeartLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for IHeart Previous Playlist"));
                return true;
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean isSkippable(SessionType sessionType) {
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
                // As in isPlayable, the listed types are logged and still answered true.
                IHeartLog.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for IHeart Next Playlist"));
                return true;
            default:
                break;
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
        return true;
    }

    @Override
    public boolean isPlaying() {
        // Always true, unlike the live radio source, whose isPlaying is always false.
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.JALSALIN_PLAYLIST;
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }

    @Override
    public boolean isBuffering() { return true; }

    private abstract static class SingletonHolder {
        private static final IHeartPlaylistSource INSTANCE = new IHeartPlaylistSource();
    }
}
