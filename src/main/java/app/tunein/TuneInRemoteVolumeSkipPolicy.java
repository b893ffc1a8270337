/*
 * Answers player capability questions for TuneIn stations through one shared instance, with fixed
 * answers for state and a per-session-type decision on whether play and skip are allowed.
 * isPlayable and isSkippable share one rule and differ only in the logged message. The other
 * methods return constants: authenticated, logged in and buffering, but not connected, playing or
 * refreshing, with basic authentication and a TUNEIN_STATION source.
 */
package app.tunein;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TuneInRemoteVolumeSkipPolicy implements AuthenticatedPlayer {
    public static final Companion companion = new Companion(null);

    /**
     * Created eagerly when the class loads; both the companion and getInstance hand out this one
     * object.
     */
    private static final TuneInRemoteVolumeSkipPolicy instance = new TuneInRemoteVolumeSkipPolicy();

    public static final TuneInRemoteVolumeSkipPolicy getInstance() {
        return instance;
    }

    /**
     * Results: a null type gives false, GARRABEX_REMOTE_VOLUME_SESSION gives false, and the listed
     * foreign types are logged and give false. Every other type gives true.
     */
    @Override
    public boolean isPlayable(SessionType sessionType) {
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
                    // Logs rather than throws, so the caller still gets an answer; the break then
                    // falls through to the false at the end.
                    TuneInLogger.instance.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for TuneIn Previous Station"));
                    break;
                case GARRABEX_REMOTE_VOLUME_SESSION:
                    return false;
                // Any session type not listed above is treated as allowed.
                default:
                    return true;
            }
        }

        return false;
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
                    TuneInLogger.instance.logException(new IllegalStateException("Unexpected session [" + sessionType + "] for TuneIn Next Station"));
                    break;
                case GARRABEX_REMOTE_VOLUME_SESSION:
                    return false;
                default:
                    return true;
            }
        }

        return false;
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
        return false;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.TUNEIN_STATION;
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

        public final TuneInRemoteVolumeSkipPolicy getInstance() {
            return TuneInRemoteVolumeSkipPolicy.getInstance();
        }

        /**
         * The marker argument is unused; this constructor only lets the static field build the
         * single companion through the private one.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
