/*
 * Answers the AuthenticatedPlayer queries for local media with fixed values. It reports
 * authenticated, connected, playing, buffering and refreshing as true, logged in as false, auth
 * type as NONE and LOCAL_MEDIA as its source. isPlayable and isSkippable return true for every
 * input. For twelve listed session types, they first report an IllegalStateException through
 * ErrorLogger, tagged Previous or Next respectively. One instance is built lazily by a holder
 * class, and LocalMediaRepository puts it in its listener list.
 */
package app.localmedia;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

class LocalPreviousNextHandler implements AuthenticatedPlayer {

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.NONE;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isPlayable(SessionType sessionType) {
        // Switching on a null enum throws NullPointerException, so null skips the switch and falls
        // through to true.
        if (sessionType != null) {
            switch (sessionType) {
                case GARRABEX_ALEXA_AVS_SESSION:
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                    // The listed session is only logged; the answer stays true, the same as for
                    // any other session.
                    ErrorLogger.report(new IllegalStateException("Unexpected session [" + sessionType + "] for Local Previous"));
                    return true;
            }
        }
        return true;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public MediaSource getMediaSource() {
        return MediaSource.LOCAL_MEDIA;
    }

    @Override
    public boolean isSkippable(SessionType sessionType) {
        if (sessionType != null) {
            switch (sessionType) {
                case GARRABEX_ALEXA_AVS_SESSION:
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                    // Same twelve sessions as isPlayable, but the report names Next; the result is
                    // still true.
                    ErrorLogger.report(new IllegalStateException("Unexpected session [" + sessionType + "] for Local Next"));
                    return true;
            }
        }
        return true;
    }
    
    /* package */
    static synchronized  LocalPreviousNextHandler getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The JVM initializes this nested class on the first getInstance call, creating the instance
     * once.
     */
    private static abstract class SingletonHolder {
        private static final LocalPreviousNextHandler instance = new LocalPreviousNextHandler();
    }

    @Override
    public boolean isLoggedIn() {
        // The only query here that answers false, even though isAuthenticated returns true.
        return false;
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }
}
