/*
 * Exposes TuneIn operations (initialization, browsing, search, favorites, profiles, playback
 * reports and token handling) through one shared object that forwards each call to a native
 * library loaded when the class is initialized. Each public method checks its non-null arguments
 * with Kotlin's Intrinsics, then passes them to a matching private native method and returns its
 * result; only listeningReport changes an argument, sending the trigger's ordinal. Most calls also
 * take a caller-supplied TuneInException that is handed to the native side with the inputs. No
 * Java-side state is kept, and nothing here makes callers run initialize before other methods.
 */
package com.solrovia.garrabex.sdk.tunein;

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

public final class GarraBexTuneInSDKJNI {
    /**
     * The only instance; the private constructor keeps others from being made.
     */
    public static final GarraBexTuneInSDKJNI INSTANCE = new GarraBexTuneInSDKJNI();

    static {
        // Runs on class initialization; if the library cannot be loaded the error propagates and
        // the class becomes unusable, so every method depends on this load.
        System.loadLibrary("playfitunein");
    }

    public final void addFavorite(final String guideId, final TuneInException exception) {
        // A null argument is rejected with an exception here, before any native code runs; the
        // same pattern guards every public method below except getUserInfo.
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(exception, "exception");

        addFavoriteNative(guideId, exception);
    }

    public final BrowseDataSet browse(final String url, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return browseNative(url, exception);
    }

    public final MediaEndPointDataSet getMediaEndPoint(final String guideId, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return getMediaEndPointNative(guideId, exception);
    }

    public final NowPlayingDataSet getNowPlaying(final String guideId, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return getNowPlayingNative(guideId, exception);
    }

    /**
     * Besides the guide ID, an item token is required and null-checked before the native profile
     * lookup.
     */
    public final ProfileDataSet getProfile(final String guideId, final String itemToken, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(itemToken, "itemToken");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return getProfileNative(guideId, itemToken, exception);
    }

    /**
     * Only the reference parameters are checked; totalTimePlayed and prerollReceived are
     * primitives and pass through as given, with no range check on the time.
     */
    public final int getStreamStatusReport(final String guideId, final String streamId, final String itemToken, final long totalTimePlayed, final boolean prerollReceived, final String message, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(streamId, "streamId");
        Intrinsics.checkNotNullParameter(itemToken, "itemToken");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return getStreamStatusReportNative(guideId, streamId, itemToken, totalTimePlayed, prerollReceived, message, exception);
    }

    public final FavoritesDataSet getUserFavorites(final TuneInException exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");

        return getUserFavoritesNative(exception);
    }

    /**
     * The one entry point with no argument checks and no TuneInException parameter; it returns
     * whatever the native call yields.
     */
    public final UserInfoDataSet getUserInfo() {
        return getUserInfoNative();
    }

    /**
     * latlon, version and serial are passed as strings with only null checks; no format is
     * verified on the Java side.
     */
    public final void initialize(final String partnerId, final String latlon, final String version, final String serial, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(partnerId, "partnerId");
        Intrinsics.checkNotNullParameter(latlon, "latlon");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(serial, "serial");
        Intrinsics.checkNotNullParameter(exception, "exception");

        initializeNative(partnerId, latlon, version, serial, exception);
    }

    public final int listeningReport(final String guideId, final Trigger trigger, final int counterType, final String itemToken, final long totalTimePlayed, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        Intrinsics.checkNotNullParameter(itemToken, "itemToken");
        Intrinsics.checkNotNullParameter(exception, "exception");

        // The native side gets the Trigger's ordinal, its position in declaration order, so the
        // first constant is sent as 0; reordering or inserting Trigger constants changes the
        // numbers sent for existing triggers.
        return listeningReportNative(guideId, trigger.ordinal(), counterType, itemToken, totalTimePlayed, exception);
    }

    /**
     * Passes the client credentials and code to native code and returns the resulting UserData;
     * the strings are not inspected on the Java side beyond the null check.
     */
    public final UserData getTokens(final String clientId, final String clientSecret, final String code, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(clientSecret, "clientSecret");
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return getTokensNative(clientId, clientSecret, code, exception);
    }

    public final MoreDataSet more(final String url, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return moreNative(url, exception);
    }

    /**
     * Argument order differs from getTokens: the refresh token comes first, then clientId and
     * clientSecret, matching refreshTokensNative.
     */
    public final UserData refreshTokens(final String refreshToken, final String clientId, final String clientSecret, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(clientSecret, "clientSecret");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return refreshTokensNative(refreshToken, clientId, clientSecret, exception);
    }

    public final void removeFavorite(final String guideId, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(exception, "exception");

        removeFavoriteNative(guideId, exception);
    }

    /**
     * Only query is null-checked; removeThumbnails is passed through to the native search
     * unchanged.
     */
    public final SearchDataSet search(final String query, final boolean removeThumbnails, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(query, "query");
        Intrinsics.checkNotNullParameter(exception, "exception");

        return searchNative(query, removeThumbnails, exception);
    }

    public final void setPartnerId(final String partnerId, final TuneInException exception) {
        Intrinsics.checkNotNullParameter(partnerId, "partnerId");
        Intrinsics.checkNotNullParameter(exception, "exception");

        setPartnerIdNative(partnerId, exception);
    }

    /**
     * JNI resolves each native method by package, class and method name unless the library
     * registers it explicitly, so renaming or moving these declarations or the class can break the
     * link, which surfaces as UnsatisfiedLinkError at the first call.
     */
    private final native void addFavoriteNative(String guideId, TuneInException exception);

    private final native BrowseDataSet browseNative(String url, TuneInException exception);

    private final native MediaEndPointDataSet getMediaEndPointNative(String guideId, TuneInException exception);

    private final native NowPlayingDataSet getNowPlayingNative(String guideId, TuneInException exception);

    private final native ProfileDataSet getProfileNative(String guideId, String itemToken, TuneInException exception);

    private final native int getStreamStatusReportNative(String guideId, String streamId, String itemToken, long totalTimePlayed, boolean prerollReceived, String message, TuneInException exception);

    private final native UserData getTokensNative(String clientId, String clientSecret, String code, TuneInException exception);

    private final native FavoritesDataSet getUserFavoritesNative(TuneInException exception);

    private final native UserInfoDataSet getUserInfoNative();

    private final native void initializeNative(String partnerId, String latlon, String version, String serial, TuneInException exception);

    private final native int listeningReportNative(String guideId, int trigger, int counterType, String itemToken, long totalTimePlayed, TuneInException exception);

    private final native MoreDataSet moreNative(String url, TuneInException exception);

    private final native UserData refreshTokensNative(String refreshToken, String clientId, String clientSecret, TuneInException exception);

    private final native void removeFavoriteNative(String guideId, TuneInException exception);

    private final native SearchDataSet searchNative(String query, boolean removeThumbnails, TuneInException exception);

    private final native void setPartnerIdNative(String partnerId, TuneInException exception);

    /**
     * Private so INSTANCE stays the single object; it does nothing, as all work happens in native
     * code.
     */
    private GarraBexTuneInSDKJNI() {
    }
}
