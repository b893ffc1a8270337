/*
 * Answers the SDK's AuthenticatedPlayer queries for the BRALAVIO_AUTOMATED_TEST media source, as a
 * singleton the facade's constructor adds to its handler list. isPlayable and isSkippable always
 * return false; their switch only reports unexpected sessions through BralavioErrorReporter, with
 * ten listed types logged as IllegalStateException and the two Alexa types as
 * UnsupportedOperationException. Null or any other type goes unreported. The other methods return
 * fixed values, with playing and buffering both false.
 */
package telretia;

import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;

class BralavioTestHandler implements AuthenticatedPlayer
{
    /**
     * The holder is loaded on the first call, so the instance is created once and only when first
     * asked for.
     */
    static synchronized BralavioTestHandler getInstance()
    {
        return TestHandlerHolder.instance;
    }

    private abstract static class TestHandlerHolder
    {
        private static final BralavioTestHandler instance = new BralavioTestHandler();
    }

    @Override
    public boolean isPlayable(SessionType session)
    {
        boolean playable = false;

        if(session != null)
        {
            // Example: GARRABEX_GOOGLE_CAST_SESSION logs an IllegalStateException naming "Previous
            // Test" and the method still returns false.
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
                    BralavioErrorReporter.reportError(new IllegalStateException("Unexpected session [" + session + "] for bralaVio Previous Test"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    BralavioErrorReporter.reportError(new UnsupportedOperationException("Unsupported session [" + session + "] for bralaVio Previous Test"));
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
        boolean skippable = false;

        if(session != null)
        {
            // The "Next Test" label tells these reports apart from isPlayable's "Previous Test"
            // ones; the result is false in every case.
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
                    BralavioErrorReporter.reportError(new IllegalStateException("Unexpected session [" + session + "] for bralaVio Next Test"));
                    break;
                case GARRABEX_ALEXA_3PDA_SESSION:
                case GARRABEX_ALEXA_AVS_SESSION:
                    BralavioErrorReporter.reportError(new UnsupportedOperationException("Unsupported session [" + session + "] for bralaVio Next Test"));
                    break;
                default:
                    break;
            }
        }

        return skippable;
    }

    /**
     * Fixed answers: no authentication is needed, and the handler is reported as not connected and
     * not logged in.
     */
    @Override
    public boolean isAuthenticated(){ return true; }

    @Override
    public AuthType getAuthType(){ return AuthType.NONE; }

    @Override
    public boolean isConnected(){ return false; }

    /**
     * Unlike the radio and podcast handlers, both playing and buffering are fixed at false.
     */
    @Override
    public boolean isPlaying(){ return false; }

    @Override
    public boolean isLoggedIn(){ return false; }

    @Override
    public MediaSource getMediaSource(){ return MediaSource.BRALAVIO_AUTOMATED_TEST; }

    @Override
    public boolean isRefreshing(){ return false; }

    @Override
    public boolean isBuffering(){ return false; }
}
