package com.solrovia.garrabex.sdk.deezer;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

/**
 * The player rules of a Deezer radio channel (DEEZER_RADIO): it needs a signed-in user, and a skip is refused
 * once a free account has used up its hourly skips.
 */
class DeezerRadioSessionRules implements AuthenticatedPlayer {
    static synchronized DeezerRadioSessionRules getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static DeezerPlaybackManager manager() {
        return DeezerPlaybackManager.getInstance();
    }

    @Override
    public boolean isLoggedIn() {
        return manager().getUserStatus() >= 0;
    }

    @Override
    public boolean isConnected() {
        return isLoggedIn();
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.BASIC;
    }

    @Override
    public boolean isAuthenticated() {
        return isLoggedIn();
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.DEEZER_RADIO;
    }

    @Override
    public boolean isPlaying() {
        return manager().getCurrentRadio() != null;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public boolean isPlayable(SessionType sessionType) {
        return isLoggedIn();
    }

    @Override
    public boolean isSkippable(SessionType sessionType) {
        return isLoggedIn() && !manager().isHourlyLimitReached();
    }

    private static abstract class InstanceHolder {
        private static final DeezerRadioSessionRules INSTANCE = new DeezerRadioSessionRules();
    }
}
