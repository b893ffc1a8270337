/*
 * Gives the same capability answers as the remote-volume policy, except that play and skip are
 * always allowed, playback is reported as active, and the source is TUNEIN_PODCAST. isPlayable and
 * isSkippable log the listed foreign session types but never refuse; every path, including a null
 * type, returns true.
 */
package app.tunein;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TuneInSkipPolicy implements AuthenticatedPlayer {
    public static final Companion companion = new Companion(null);

    /**
     * Built once when the class loads and returned by both getInstance and the companion.
     */
    private static final TuneInSkipPolicy instance = new TuneInSkipPolicy();

    public static final TuneInSkipPolicy getInstance() {
        return instance;
    }

    @Override
    public boolean isPlayable(SessionType sessionType) {
        if (sessionType != null) {
            // The switch has no break or default because the listed cases come last; a listed type
            // is logged and control drops through to return true, and any other type skips the
            // switch body.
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
                    TuneInLogger.instance.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for TuneIn Previous Station"));
            }
        }

        // Reached for every input, so GARRABEX_REMOTE_VOLUME_SESSION, which the remote-volume
        // policy refuses, is allowed here.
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
                    // Only the logged wording differs from isPlayable; the result is true for
                    // every input.
                    TuneInLogger.instance.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for TuneIn Next Station"));
            }
        }

        return true;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public AuthenticatedPlayer.AuthType getAuthType() {
        return AuthenticatedPlayer.AuthType.BASIC;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        // Reports playback as active at all times, whereas the remote-volume policy reports false.
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.TUNEIN_PODCAST;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public final TuneInSkipPolicy getInstance() {
            return TuneInSkipPolicy.getInstance();
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
