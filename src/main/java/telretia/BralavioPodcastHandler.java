/*
 * Answers the SDK's AuthenticatedPlayer queries for the BRALAVIO_PODCAST media source, as a
 * singleton the facade's constructor adds to its handler list. isPlayable and isSkippable look at
 * the session type only to report unexpected ones through BralavioErrorReporter: ten listed types
 * are logged as IllegalStateException, the two Alexa types as UnsupportedOperationException, and
 * null or any other type is not reported. Every other method returns a fixed value, with playing
 * and buffering both reported true.
 */
package telretia;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

class BralavioPodcastHandler implements AuthenticatedPlayer
{
    /**
     * The holder is loaded on the first call, so the instance is created once and only when first
     * asked for.
     */
    static synchronized BralavioPodcastHandler getInstance()
    {
        return PodcastHandlerHolder.instance;
    }

    private abstract static class PodcastHandlerHolder
    {
        private static final BralavioPodcastHandler instance = new BralavioPodcastHandler();
    }

    @Override
    public boolean isPlayable(SessionType session)
    {
        // unexpected sessions are only reported; the result stays true
        boolean playable = true;

        if(session != null)
        {
            // The message names "Previous Podcast", while isSkippable's names "Next Podcast",
            // which tells the two reports apart in the error log.
            switch(session)
            {
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                    BralavioErrorReporter.reportError(new IllegalStateException("Unexpected session [" + session + "] for bralaVio Previous Podcast"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    BralavioErrorReporter.reportError(new UnsupportedOperationException("Unsupported session [" + session + "] for bralaVio Previous Podcast"));
                    break;
                default:
                    break;
            }
        }
        return playable;
    }

    @Override
    public boolean isSkippable(SessionType session)
    {
        // unexpected sessions are only reported; the result stays true
        boolean skippable = true;

        if(session != null)
        {
            // Example: GARRABEX_ALEXA_AVS_SESSION logs an UnsupportedOperationException with "Next
            // Podcast" in its message, and true is still returned.
            switch(session)
            {
                case GARRABEX_DIRECT_STREAM_SESSION:
                case GARRABEX_EXTERNAL_SOURCE_SESSION:
                case GARRABEX_TV_MULTIROOM_SESSION:
                case GARRABEX_WINDOWS_VIDEO_SESSION:
                case GARRABEX_SPOTIFY_SESSION:
                case GARRABEX_DMR_SESSION:
                case GARRABEX_QPLAY_DMR_SESSION:
                case GARRABEX_REDISTRIBUTION_SESSION:
                case GARRABEX_AIRPLAY2_SESSION:
                case GARRABEX_GOOGLE_CAST_SESSION:
                    BralavioErrorReporter.reportError(new IllegalStateException("Unexpected session [" + session + "] for bralaVio Next Podcast"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    BralavioErrorReporter.reportError(new UnsupportedOperationException("Unsupported session [" + session + "] for bralaVio Next Podcast"));
                    break;
                default:
                    break;
            }
        }

        return skippable;
    }

    /**
     * Fixed answers: no authentication is needed, and the handler reports itself as neither
     * connected nor logged in.
     */
    @Override
    public boolean isAuthenticated(){ return true; }

    @Override
    public AuthType getAuthType(){ return AuthType.NONE; }

    @Override
    public boolean isConnected(){ return false; }

    /**
     * Playing and buffering are both fixed at true here, unlike the radio handler, whose isPlaying
     * is false.
     */
    @Override
    public boolean isPlaying(){ return true; }

    @Override
    public boolean isLoggedIn(){ return false; }

    @Override
    public MediaSource getMediaSource(){ return MediaSource.BRALAVIO_PODCAST; }

    @Override
    public boolean isRefreshing(){ return false; }

    @Override
    public boolean isBuffering(){ return true; }
}
