/*
 * Fixed rule set for Amazon tracks, exposed as an AuthenticatedPlayer whose media source is
 * AMAZON_TRACK. Unlike the radio rule, every boolean query here returns true, isConnected and
 * isRefreshing included, and getAuthType returns BASIC. Both session checks log an
 * IllegalStateException through AmazonLog.logError for the same ten session types and then return
 * true anyway, so no session type is rejected. The single instance comes from a holder class on
 * first use and is the second entry in AmazonManager's authCallbacks list.
 */
package com.solrovia.garrabex.sdk.amazon;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

class AmazonTrackRule implements AuthenticatedPlayer {


    /**
     * Takes the class-level lock on each call; the instance is built once, when TrackRuleHolder is
     * first loaded.
     */
    static synchronized AmazonTrackRule getInstance() {
        return AmazonTrackRule.TrackRuleHolder.instance;
    }

    @Override
    public boolean isPlayable(SessionType type) {
        // With a null type, the switch does not run and nothing is logged.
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
                    // This message says Previous Track and isSkippable's says Next Track, which
                    // tells the two checks apart in the log.
                    AmazonLog.logError(new IllegalStateException("Unexpected session [" + type + "] for Amazon Previous Track"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean isSkippable(SessionType type) {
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
                    AmazonLog.logError(new IllegalStateException("Unexpected session [" + type + "] for Amazon Next Track"));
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

    /**
     * Returns true here, whereas AmazonRadioRule.isConnected returns false.
     */
    @Override
    public boolean isConnected() {
        return true;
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
        return MediaSource.AMAZON_TRACK;
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }


    private static abstract class TrackRuleHolder {
        private static final AmazonTrackRule instance = new AmazonTrackRule();
    }
}
