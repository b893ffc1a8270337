/*
 * Supplies a fixed rule set for Amazon radio as an AuthenticatedPlayer that reports
 * MediaSource.AMAZON_RADIO. Every query returns a constant: isConnected and isRefreshing give
 * false, the other boolean checks give true, and getAuthType gives BASIC. For ten listed session
 * types, isPlayable and isSkippable log an IllegalStateException naming the session through
 * AmazonLog.logError, but both still return true for every input, null included. One shared
 * instance is created on first use.
 */
package com.solrovia.garrabex.sdk.amazon;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

class AmazonRadioRule implements AuthenticatedPlayer {

    /**
     * Synchronized on the class object; the instance itself is created once, by RadioRuleHolder's
     * class initialization.
     */
    static synchronized AmazonRadioRule getInstance() {
        return AmazonRadioRule.RadioRuleHolder.instance;
    }

    @Override
    public boolean isPlayable(SessionType type) {
        // A null type skips the switch and reaches the return below without logging.
        if (type != null) {
            switch (type) {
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
                    // Logs only; the break leads to the same true result as the default branch, so
                    // the listed sessions are reported but not refused.
                    AmazonLog.logError(new IllegalStateException("Unexpected session [" + type + "] for Amazon Previous Radio"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean isSkippable(SessionType sessionType) {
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
                    // Same ten session types as isPlayable; this message says Next Radio where
                    // isPlayable's says Previous Radio.
                    AmazonLog.logError(new IllegalStateException("Unexpected session [" + sessionType + "] for Amazon Next Radio"));
                    break;
                default:
                    break;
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
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.AMAZON_RADIO;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }


    private static abstract class RadioRuleHolder {
        private static final AmazonRadioRule instance = new AmazonRadioRule();
    }
}
