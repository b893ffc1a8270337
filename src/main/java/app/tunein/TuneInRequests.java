/*
 * Exposes the SDK's native request calls as methods that return its data sets. Each call follows
 * one pattern: it creates an empty TuneInException, passes it to the SDK to be filled in, then
 * hands it to handleError. For connection-type failures, handleError reports the error and lets
 * the method return whatever the SDK produced; for any other code, it throws the exception
 * unchecked. getUserInfo alone passes no exception holder, so its errors are never checked here.
 * No state is kept between calls.
 */
package app.tunein;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.tunein.GarraBexTuneInSDKJNI;
import com.solrovia.garrabex.sdk.tunein.models.BrowseDataSet;
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet;
import com.solrovia.garrabex.sdk.tunein.models.MediaEndPointDataSet;
import com.solrovia.garrabex.sdk.tunein.models.MoreDataSet;
import com.solrovia.garrabex.sdk.tunein.models.NowPlayingDataSet;
import com.solrovia.garrabex.sdk.tunein.models.ProfileDataSet;
import com.solrovia.garrabex.sdk.tunein.models.SearchDataSet;
import com.solrovia.garrabex.sdk.tunein.models.Trigger;
import com.solrovia.garrabex.sdk.tunein.models.TuneInException;
import com.solrovia.garrabex.sdk.tunein.models.UserData;
import com.solrovia.garrabex.sdk.tunein.models.UserInfoDataSet;

import kotlin.jvm.internal.Intrinsics;

/**
 * A wrapper class for a {@link GarraBexTuneInSDKJNI} for use within the app
 */
public final class TuneInRequests {

    /**
     * Sends guideId to the SDK's addFavorite; any error goes through handleError.
     */
    public final void report(String guideId) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        sdk.addFavorite(guideId, exception);
        handleError(exception);
    }

    public final BrowseDataSet browse(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        BrowseDataSet result = sdk.browse(url, exception);
        this.handleError(exception);
        return result;
    }

    public final MediaEndPointDataSet getMediaEndPoint(String guideId) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        MediaEndPointDataSet result = sdk.getMediaEndPoint(guideId, exception);
        this.handleError(exception);
        return result;
    }

    public final NowPlayingDataSet getNowPlaying(String guideId) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        NowPlayingDataSet result = sdk.getNowPlaying(guideId, exception);
        this.handleError(exception);
        return result;
    }

    public final ProfileDataSet getProfile(String guideId, String itemToken) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(itemToken, "itemToken");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        ProfileDataSet result = sdk.getProfile(guideId, itemToken, exception);
        this.handleError(exception);
        return result;
    }

    /**
     * Returns the SDK's getStreamStatusReport value. After a mapped connection error, this is
     * whatever the SDK returned for the failed call.
     */
    public final int reportStream(String guideId, String streamId, String itemToken, long listenId, boolean isError, String message) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(streamId, "streamId");
        Intrinsics.checkNotNullParameter(itemToken, "itemToken");
        Intrinsics.checkNotNullParameter(message, "message");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        int result = sdk.getStreamStatusReport(guideId, streamId, itemToken, listenId, isError, message, exception);
        this.handleError(exception);
        return result;
    }

    public final FavoritesDataSet getFavorites() {
        TuneInException exception = new TuneInException();
        FavoritesDataSet result = GarraBexTuneInSDKJNI.INSTANCE.getUserFavorites(exception);
        this.handleError(exception);
        return result;
    }

    /**
     * Passes no exception holder, so handleError is not involved.
     */
    public final UserInfoDataSet getUserInfo() {
        return GarraBexTuneInSDKJNI.INSTANCE.getUserInfo();
    }

    /**
     * Parameters reach the SDK in the order partnerId, latlon, version, serial, unlike
     * TuneInManager.initialize, which takes partnerId last.
     */
    public final void initialize(String partnerId, String latlon, String version, String serial) {
        Intrinsics.checkNotNullParameter(partnerId, "partnerId");
        Intrinsics.checkNotNullParameter(latlon, "latlon");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(serial, "serial");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        sdk.initialize(partnerId, latlon, version, serial, exception);
        this.handleError(exception);
    }

    /**
     * Passes the trigger and value, with guideId, itemToken and listenId, to listeningReport and
     * returns its int result.
     */
    public final int triggerEvent(String guideId, Trigger trigger, int value, String itemToken, long listenId) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        Intrinsics.checkNotNullParameter(itemToken, "itemToken");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        int result = sdk.listeningReport(guideId, trigger, value, itemToken, listenId, exception);
        this.handleError(exception);
        return result;
    }

    public final UserData loginWithCode(String clientId, String clientSecret, String code) {
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(clientSecret, "clientSecret");
        Intrinsics.checkNotNullParameter(code, "code");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        UserData result = sdk.getTokens(clientId, clientSecret, code, exception);
        this.handleError(exception);
        return result;
    }

    public final MoreDataSet getMore(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        MoreDataSet result = sdk.more(url, exception);
        this.handleError(exception);
        return result;
    }

    /**
     * The refresh token goes first, then the client id and secret, matching the argument order of
     * refreshTokens.
     */
    public final UserData refreshUserData(String refreshToken, String clientId, String clientSecret) {
        Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(clientSecret, "clientSecret");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        UserData result = sdk.refreshTokens(refreshToken, clientId, clientSecret, exception);
        this.handleError(exception);
        return result;
    }

    public final void removeGuide(String guideId) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        sdk.removeFavorite(guideId, exception);
        this.handleError(exception);
    }

    public final SearchDataSet search(String query, boolean flag) {
        Intrinsics.checkNotNullParameter(query, "query");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        SearchDataSet result = sdk.search(query, flag, exception);
        this.handleError(exception);
        return result;
    }

    /**
     * Replaces the SDK's partner id; errors follow handleError like the other calls.
     */
    public final void resetPartner(String partnerId) {
        Intrinsics.checkNotNullParameter(partnerId, "partnerId");
        TuneInException exception = new TuneInException();
        GarraBexTuneInSDKJNI sdk = GarraBexTuneInSDKJNI.INSTANCE;
        sdk.setPartnerId(partnerId, exception);
        this.handleError(exception);
    }

    /**
     * A null error code means the call succeeded, and nothing happens. Seven connection and SSL
     * codes are normalized: the code in the holder is overwritten with OPERATION_TIMED_OUT, the
     * shared error handler gets that code and the app context, and control returns to the caller.
     * For example, with CURL_COULDNT_CONNECT, the handler sees OPERATION_TIMED_OUT and browse
     * still returns its result. Any other code throws.
     */
    private final void handleError(TuneInException exception) {
        if (exception.getTuneInErrorEnum() != null) {
            TuneInErrorCode tuneInErrorEnum = exception.getTuneInErrorEnum();
            if (tuneInErrorEnum == null) {
                throw sneakyThrow(exception);
            }
            switch (tuneInErrorEnum) {
                // connection and SSL failures are reported as a timeout
                case SSL_ERROR:
                case OPERATION_TIMED_OUT:
                case CURL_COULDNT_RESOLVE_HOST:
                case CURL_COULDNT_CONNECT:
                case CURL_SEND_ERROR:
                case CURL_RECV_ERROR:
                case GARRABEX_SSL_PEER_UNVERIFIED: {
                    TuneInErrorCode timedOut = TuneInErrorCode.OPERATION_TIMED_OUT;
                    exception.setTuneInErrorEnum(timedOut);
                    TuneInErrorHandler.companion.getInstance().onError(timedOut, GarraBexController.getInstance().getContext());
                    break;
                }
                default:
                    throw sneakyThrow(exception);
            }
        }
    }

    // throws the exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as it
        // is. The RuntimeException return type only lets callers write throw sneakyThrow(...), and
        // nothing is ever returned.
        throw (T) thrown;
    }
}
