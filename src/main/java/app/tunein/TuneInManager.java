/*
 * Wraps one controller obtained from its singleton accessor and exposes each controller operation
 * as a one-line delegate. Kotlin null checks throw on any null parameter they guard. The manager
 * is itself a lazily created singleton: getInstance goes through the Companion accessor, which
 * builds a manager on first use, and setInstance can replace or clear it. Construction also
 * registers two skip-policy listeners in a list that callers reach through getListenerList.
 */
package app.tunein;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.tunein.models.Child;
import com.solrovia.garrabex.sdk.tunein.models.CommonDataSet;
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet;
import com.solrovia.garrabex.sdk.tunein.models.NowPlayingDataSet;
import com.solrovia.garrabex.sdk.tunein.models.ProfileDataSet;
import com.solrovia.garrabex.sdk.tunein.models.SearchDataSet;
import com.solrovia.garrabex.sdk.tunein.models.UserData;
import com.solrovia.garrabex.sdk.tunein.models.UserDetails;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A wrapper class for a {@link GarraBexTuneInController} for use within the app
 */
public final class TuneInManager {

    /**
     * Set once in the constructor from the controller's SingletonAccessor.
     */
    private final GarraBexTuneInController controller;

    /**
     * Filled in the constructor; getListenerList hands out this same list, so changes callers make
     * to it affect the manager.
     */
    private final ArrayList listeners;

    /**
     * The marker argument is ignored; this constructor lets Accessor reach the private no-argument
     * constructor.
     */
    public TuneInManager(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Returns the controller's isLoggedOut result.
     */
    public final boolean isReady() {
        return this.controller.isLoggedOut();
    }

    public final List getListenerList() {
        return this.listeners;
    }

    /**
     * Returns the controller's device location.
     */
    public final String getSessionId() {
        return this.controller.getDeviceLocation();
    }

    public final String getUserId() {
        return this.controller.getUserName();
    }

    /**
     * Each listed brand sets its own key on the controller before returning a partner id string.
     * Calling this lookup therefore changes controller state. A brand not listed here sets nothing
     * and throws IllegalStateException naming that brand.
     */
    public final String getPartnerId(Brand applicationId) {
        Intrinsics.checkNotNullParameter(applicationId, "applicationId");
        if (applicationId == Brand.DTS) {
            this.controller.setApiKey("SUzEVoF8S0M5xRKXctVpP5VKJ4wC");
            return "PARTNER_ID_1";
        } else if (applicationId == Brand.DISH) {
            this.controller.setApiKey("b3JES8fILMY9VPRosgBZQ5qmqAty");
            return "PARTNER_ID_2";
        } else if (applicationId == Brand.SOLROVIA) {
            this.controller.setApiKey("U1DZGKByQuh2O8XLONm6VQ91QJF7");
            return "PARTNER_ID_3";
        } else if (applicationId == Brand.PHILIPS) {
            this.controller.setApiKey("VVlelLbfRuB1YaSSCmnjECWITUG4");
            return "PARTNER_ID_3";
        } else if (applicationId == Brand.PORSCHE) {
            this.controller.setApiKey("c1MPZk00veN6HztVPUbHeRefQ0Uq");
            return "PARTNER_ID_4";
        } else if (applicationId == Brand.KLIPSCH) {
            this.controller.setApiKey("N0OqCLpmoLs0lrHXeTt7MXCUYDjp");
            return "PARTNER_ID_5";
        } else if (applicationId == Brand.ONKYO) {
            this.controller.setApiKey("SUcOF11mAiy6ThYLVAC4aNefNzQB");
            return "PARTNER_ID_6";
        } else if (applicationId == Brand.INTEGRA) {
            this.controller.setApiKey("bWlkHwe9Hug4S0E6TIXJRQKnRXj3");
            return "PARTNER_ID_7";
        } else if (applicationId == Brand.PIONEER) {
            this.controller.setApiKey("UVSBAvB5OqA6AUpUPQKZUMAtWIfD");
            return "PARTNER_ID_8";
        } else {
            throw new IllegalStateException("No Partner Id Found For Variant : " + applicationId);
        }
    }

    /**
     * Returns the controller's authorize URL built for the given client id.
     */
    public final String getAuthToken(String clientId) {
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        return this.controller.getAuthorizeUrl(clientId);
    }

    public final Child getSelectedChild() {
        return this.controller.getLastChild();
    }

    public final Child getCurrentChild() {
        return this.controller.getLastRequestedChild();
    }

    /**
     * Returns the result of the controller's toggleAdState call.
     */
    public final boolean isAuthenticated() {
        return this.controller.toggleAdState();
    }

    public final MediaSource getPlayer() {
        return this.controller.getCurrentSource();
    }

    /**
     * Only the context is null-checked; the device is passed to the controller's init as given,
     * and init's result is returned.
     */
    public final boolean restore(Context context, DeviceGroup device) {
        Intrinsics.checkNotNullParameter(context, "context");
        return this.controller.init(context, device);
    }

    public final DeviceGroup getZoneState() {
        return this.controller.getSelectedDevice();
    }

    public final void updateList(DeviceGroup device, List list) {
        this.controller.setSelectedDevice(device, list);
    }

    /**
     * All four values must be non-null, and they reach setDeviceInfo in the same order as
     * received.
     */
    public final void initialize(String latlon, String version, String serial, String partnerId) {
        Intrinsics.checkNotNullParameter(latlon, "latlon");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(serial, "serial");
        Intrinsics.checkNotNullParameter(partnerId, "partnerId");
        this.controller.setDeviceInfo(latlon, version, serial, partnerId);
    }

    public final void setZone(ZoneId zone) {
        this.controller.registerZoneCallback(zone);
    }

    public final void saveSearch(String search) {
        Intrinsics.checkNotNullParameter(search, "search");
        this.controller.saveSearch(search);
    }

    public final void reset() {
        this.controller.logout();
    }

    public final List<String> getRecentSearches() {
        return this.controller.getCachedList();
    }

    /**
     * Calls the controller's removeFavorite with the id and returns its result.
     */
    public final boolean hasGuideId(String guideId) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        return this.controller.removeFavorite(guideId);
    }

    /**
     * Calls the controller's addFavorite with the id and returns its result.
     */
    public final boolean isSubscribed(String guideId) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        return this.controller.addFavorite(guideId);
    }

    /**
     * Returns the result of the controller's refreshAccessToken.
     */
    public final boolean isConnected() {
        return this.controller.refreshAccessToken();
    }

    /**
     * Returns the controller's hasRefreshToken result.
     */
    public final boolean isActive() {
        return this.controller.hasRefreshToken();
    }

    public final void disconnect() {
        this.controller.releaseReportQueue();
    }

    public final UserDetails getUserInfo() {
        return this.controller.fetchUserInfo();
    }

    public final SearchDataSet search(String query, boolean flag) {
        Intrinsics.checkNotNullParameter(query, "query");
        return this.controller.searchTuneIn(query, flag);
    }

    public final CommonDataSet browse(String url, TuneInSection section) {
        Intrinsics.checkNotNullParameter(url, "url");
        return this.controller.getDataSetForType(url, section);
    }

    public final ProfileDataSet getProfile(String guideId, String itemToken) {
        Intrinsics.checkNotNullParameter(guideId, "guideId");
        Intrinsics.checkNotNullParameter(itemToken, "itemToken");
        return this.controller.getProfile(guideId, itemToken);
    }

    public final UserData authorize(String code) {
        Intrinsics.checkNotNullParameter(code, "code");
        return this.controller.login(code);
    }

    public final FavoritesDataSet getFavorites() {
        return this.controller.getFavorites();
    }

    public final NowPlayingDataSet getNowPlaying() {
        return this.controller.getPodcastNowPlaying();
    }

    public final NowPlayingDataSet getNowPlayingStatus() {
        return this.controller.getStationNowPlaying();
    }

    /**
     * Synchronized on this manager, so two threads cannot start playback through the same manager
     * at once.
     */
    public final synchronized PlaybackError createPlayer(Child child, ZoneId zoneEnum) {
        Intrinsics.checkNotNullParameter(child, "child");
        Intrinsics.checkNotNullParameter(zoneEnum, "zoneEnum");
        // the third parameter's default value: not a reconnect
        return this.controller.playChild(child, zoneEnum, false);
    }

    /**
     * Being private, instances come only through the marker constructor. The remote-volume skip
     * policy is added before the plain skip policy, which fixes their order in the listener list.
     */
    private TuneInManager() {
        this.controller = GarraBexTuneInController.SingletonAccessor.getInstance();
        this.listeners = new ArrayList();

        listeners.add(TuneInRemoteVolumeSkipPolicy.companion.getInstance());
        listeners.add(TuneInSkipPolicy.companion.getInstance());
    }

    /**
     * The shared manager, created on the first call (see Accessor.getInstance).
     */
    public static final TuneInManager getInstance() {
        // Goes through Companion, so the first call builds the manager together with its
        // listeners.
        return Companion.getInstance();
    }

    /**
     * Passing null makes the next Accessor.getInstance create a fresh manager.
     */
    public static final void setInstance(TuneInManager instance) {
        TuneInManager.instance = instance;
    }

    /**
     * Backing field for the singleton; it is null before the first getInstance and after
     * setInstance(null).
     */
    private static TuneInManager instance;


    public static final class Accessor {
        private Accessor() {
        }

        public Accessor(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Creates a manager only when the field is null. For example, after setInstance(null), the
         * next call builds a fresh manager with a new listener list.
         */
        public final TuneInManager getInstance() {
            if (TuneInManager.instance == null) {
                TuneInManager.setInstance(new TuneInManager((DefaultConstructorMarker) null));
            }
            TuneInManager current = TuneInManager.instance;
            // If the field is null at this point, Kotlin's uninitialized-property exception is
            // thrown, naming INSTANCE.
            if (current == null) {
                Intrinsics.throwUninitializedPropertyAccessException("INSTANCE");
            }
            return current;
        }
    }

    /**
     * Created when the class initializes; the null marker only selects the public constructor.
     */
    public static final TuneInManager.Accessor Companion = new TuneInManager.Accessor((DefaultConstructorMarker) null);
}
