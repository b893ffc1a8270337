package com.solrovia.garrabex;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solrovia.garrabex.pushnotification.PushNotificationManager;
import com.solrovia.garrabex.pushnotification.PushNotificationUnregisterService;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlayerControl;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.widget.job.JobHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.zone.control.PlaybackOptions;
import app.zone.control.ZoneMenuEntry;
import garrabex.setup.RouterInformation;
import garrabex.setup.WifiNetwork;

/**
 * The application-wide state: the active zone and speaker selection, the music-service registry,
 * the application preferences, theming helpers, URL launching and the build flags.
 */
public class ApplicationSingleton {

    /** The file that holds the application preferences. */
    public static final String PREFERENCES_FILE = "com.solrovia.garrabex.applicationpreferences";

    static final String PREF_INITIAL_RUN = "com.solrovia.garrabex.preference.initial_run";
    static final String PREF_SERVICE_IN_MENU = "com.solrovia.garrabex.preference.service_in_menu.";
    static final String PREF_INTRO_VERSION = "com.solrovia.garrabex.previous_intro_version_code_key";
    static final String PREF_TOOL_TIP = "com.solrovia.garrabex.preference.tool_tip.";
    static final String PREF_MUTE_OUTPUT = "com.solrovia.garrabex.preference.mute_output";
    static final String PREF_PUSH_NOTIFICATIONS = "com.solrovia.garrabex.preference.push_notification_preference";
    static final String PREF_REMOTE_SESSIONS = "com.solrovia.garrabex.preference.remote_sessions_notification_preference";
    static final String PREF_CONNECT_SPEAKER_REMOVED = "com.solrovia.garrabex.preference.connect_speaker_screen_removal_preference";
    static final String PREF_ANALYTICS = "com.solrovia.garrabex.preference.analytics";

    /** The version of the intro that this build shows; a lower stored version means it is pending. */
    static final int INTRO_VERSION = 7;

    /** Model names (lower case) whose speakers support critical listening. */
    public static final Set<String> CRITICAL_LISTENING_MODELS = new HashSet<>(Arrays.asList("critical", "reference", "studio"));
    /** Output ports (lower case) that allow critical listening. */
    public static final Set<String> CRITICAL_LISTENING_PORTS = new HashSet<>(Arrays.asList("optical", "coaxial", "hdmi"));
    /** Speaker names (lower case) that are embedded modules rather than speakers. */
    public static final Set<String> excludedNames = new HashSet<>(Arrays.asList("module", "embedded", "adapter"));
    /** Preset names (lower case) that can't be used. */
    public static final Set<String> restrictedNames = new HashSet<>(Arrays.asList("presets", "recents", "none"));
    /** Keywords (lower case) that name a speaker product. */
    public static final Set<String> speakerNameKeywords = new HashSet<>(Arrays.asList("speaker", "soundbar", "subwoofer", "satellite"));
    /** Output ports (lower case) a single speaker's settings support. */
    public static final Set<String> supportedPorts = new HashSet<>(Arrays.asList("line", "optical", "coaxial", "hdmi", "analog"));
    /** Model names (lower case) that carry TV audio. */
    public static final Set<String> tvAudioModelNames = new HashSet<>(Arrays.asList("soundbar", "tv", "theater"));

    private static final int MAX_NAME_LENGTH = 32;
    private static final int MAX_PLAYLIST_NAME_LENGTH = 64;
    private static final int MAX_PASSWORD_LENGTH = 63;

    private static ApplicationSingleton instance;

    // -- Service registry ------------------------------------------------------------------------

    /**
     * The music services the app offers. Each knows its host activity, its name, the sources it
     * plays and its push topics.
     */
    public enum MusicServiceType {
        MUSIC("com.solrovia.garrabex.mediabrowser.ui.MediaBrowserActivity", "My Music", false, false,
                MediaSource.LOCAL_MEDIA),
        DLNA("com.solrovia.garrabex.dlna.ui.DlnaMainActivity", "Media Servers", false, false,
                MediaSource.DLNA_MEDIA),
        PANDORA("com.solrovia.garrabex.pandora.ui.PandoraActivity", "Pandora", true, true,
                MediaSource.PANDORA_MEDIA),
        RHAPSODY("com.solrovia.garrabex.rhapsody.ui.RhapsodyActivity", "Rhapsody", true, true,
                MediaSource.RHAPSODY_TRACK, MediaSource.RHAPSODY_RADIO),
        TIDAL("com.solrovia.garrabex.tidal.ui.TidalActivity", "Tidal", true, true,
                MediaSource.TIDAL_MEDIA),
        DEEZER("com.solrovia.garrabex.deezer.ui.DeezerActivity", "Deezer", true, true,
                MediaSource.DEEZER_TRACK, MediaSource.DEEZER_ARTIST, MediaSource.DEEZER_RADIO),
        JALSALIN("com.solrovia.garrabex.jalsalin.ui.JalsaLinActivity", "JalsaLin", true, true,
                MediaSource.JALSALIN_CUSTOM_RADIO, MediaSource.JALSALIN_LIVE_RADIO, MediaSource.JALSALIN_CUSTOM_TALK,
                MediaSource.JALSALIN_PLAYLIST),
        AMAZON("com.solrovia.garrabex.amazon.ui.AmazonActivity", "Amazon Music", true, true,
                MediaSource.AMAZON_TRACK, MediaSource.AMAZON_RADIO),
        VELTABEX("com.solrovia.garrabex.veltabex.ui.VeltabexActivity", "Veltabex", true, true,
                MediaSource.VELTABEX_TRACK),
        TUNEIN("com.solrovia.garrabex.tunein.ui.TuneInActivity", "TuneIn", true, true,
                MediaSource.TUNEIN_PODCAST, MediaSource.TUNEIN_STATION),
        EVBEDEX("com.solrovia.garrabex.evbedex.ui.EvbeDexActivity", "EvbeDex", true, true,
                MediaSource.EVBEDEX_STATION, MediaSource.EVBEDEX_PODCAST),
        IXSAVEX("com.solrovia.garrabex.ixsavex.ui.IxsaVexActivity", "IxsaVex", true, true,
                MediaSource.IXSAVEX_MEDIA),
        BRIVALOR("com.solrovia.garrabex.brivalor.ui.BrivaLorActivity", "Brivalor", true, true,
                MediaSource.BRIVALOR_Media, MediaSource.BRIVALOR_TRACK, MediaSource.BRIVALOR_RADIO),
        BRALAVIO("com.solrovia.garrabex.bralavio.ui.BralavioActivity", "Bralavio", true, false,
                MediaSource.BRALAVIO_RADIO, MediaSource.BRALAVIO_PODCAST, MediaSource.BRALAVIO_AUTOMATED_TEST),
        SPOTIFY("com.solrovia.garrabex.spotify.ui.SpotifyActivity", "Spotify", true, false,
                MediaSource.SPOTIFY_MEDIA),
        STREAM_FROM("com.solrovia.garrabex.linein.ui.LineInActivity", "Stream From", false, false,
                MediaSource.GARRABEX_CONTROL_MEDIA, MediaSource.NAMED_PIPE),
        /** Played from presets and recents only: no activity hosts it, so the menus leave it out. */
        TELDAVIA(null, "TeldaVia", false, false,
                MediaSource.TELDAVIA_RADIO, MediaSource.TELDAVIA_EPISODE);

        private final String activityClassName;
        private final String displayName;
        private final boolean requiresAccount;
        private final boolean pushSupported;
        private final MediaSource[] sources;

        MusicServiceType(String activityClassName, String displayName, boolean requiresAccount, boolean pushSupported,
                         MediaSource... sources) {
            this.activityClassName = activityClassName;
            this.displayName = displayName;
            this.requiresAccount = requiresAccount;
            this.pushSupported = pushSupported;
            this.sources = sources;
        }

        public String getActivityClassName() {
            return activityClassName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean requiresAccount() {
            return requiresAccount;
        }

        public boolean isPushSupported() {
            return pushSupported;
        }

        public boolean plays(MediaSource source) {
            for (MediaSource s : sources) {
                if (s == source) {
                    return true;
                }
            }
            return false;
        }

        private String topicName() {
            return name().toLowerCase(Locale.US);
        }

        public String getUserTopicArn() {
            return "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_" + topicName() + "_user";
        }

        public String getNonuserTopicArn() {
            return "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_" + topicName() + "_nonuser";
        }

        public String getUserTopicKey() {
            return displayName.replace(" ", "") + "UserTopicKey";
        }

        public String getNonuserTopicKey() {
            return displayName.replace(" ", "") + "NonuserTopicKey";
        }
    }

    /** The service kinds that image URLs are requested for. */
    public enum ServiceType {
        MUSIC, DLNA;

        MusicServiceType toMusicServiceType() {
            return MusicServiceType.valueOf(name());
        }
    }

    /** Which sides of a view get the standard padding. */
    public enum PaddingSide {
        NONE, LEFT, RIGHT, TOP, BOTTOM, ALL
    }

    /** The bands the Wi-Fi networks seen during setup use. */
    public enum WifiBandType {
        UNKNOWN, SINGLE_BAND, DUAL_BAND, MIXED_BAND
    }

    /** Receives one location fix, or null when none came. */
    public interface LocationListener {
        void onLocationReceived(Location location);
    }

    /** Receives one location fix, or hears that none is available. */
    public interface LocationResultListener {
        void onLocationAvailable(Location location);

        void onLocationUnavailable();
    }

    // -- State -----------------------------------------------------------------------------------

    private Context appContext;
    private ZoneId activeZone = ZoneId.ZONE_0;
    private final Map<MusicServiceType, ZoneId> serviceZoneMap = new EnumMap<>(MusicServiceType.class);
    private final Set<String> pendingRequests = new LinkedHashSet<>();
    private final List<DeviceGroup> deviceList = new ArrayList<>();
    private final Map<String, Long> cachedLongs = new HashMap<>();
    private final Map<String, android.location.LocationListener> locationRequests = new HashMap<>();
    private final Map<MusicServiceType, ZoneMenuEntry> serviceEntries = new EnumMap<>(MusicServiceType.class);

    private boolean initialFlag = true;
    private boolean menuFlag;
    private boolean updateRequired;
    private boolean searchOnStartup;
    private boolean localFlag;
    private boolean hFlag;
    private boolean mcuSetupFlag;
    private boolean slingStopped = true;
    private boolean minimized;
    private final Map<Integer, String> slotLabels = new HashMap<>();
    private final Map<Integer, String> zoneGroupNames = new HashMap<>();
    private boolean expansionFilesChecked;
    private boolean setupInProgress;
    private boolean zoneFlag;
    private boolean passwordVerified;
    private RouterInformation selectedSpeaker;
    private String selectedDeviceName;
    private String selectedDeviceId;
    private String selectedDeviceSsid;
    private WifiBandType bandType = WifiBandType.UNKNOWN;

    public static synchronized ApplicationSingleton getInstance() {
        if (instance == null) {
            instance = new ApplicationSingleton();
        }
        return instance;
    }

    private boolean controllerStarted;

    protected ApplicationSingleton() {
    }

    /**
     * Binds the singleton to the application. Only the application context is kept.
     */
    public void init(Context context) {
        if (context != null) {
            this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** Drops the session state: zone selection, pending requests, devices and setup choices. */
    public void reset() {
        resetSessionState();
        deviceList.clear();
        selectedSpeaker = null;
        selectedDeviceName = null;
        selectedDeviceId = null;
        selectedDeviceSsid = null;
        bandType = WifiBandType.UNKNOWN;
        setupInProgress = false;
        zoneFlag = false;
        passwordVerified = false;
    }

    public static void resetSessionState() {
        ApplicationSingleton app = getInstance();
        app.activeZone = ZoneId.ZONE_0;
        app.serviceZoneMap.clear();
        app.pendingRequests.clear();
        app.cachedLongs.clear();
    }

    public Context getAppContext() {
        return appContext;
    }

    public Context getContext() {
        return appContext;
    }

    /** True only the first time it is asked after the app's first start. */
    public boolean consumeInitialFlag() {
        boolean initial = initialFlag;
        initialFlag = false;
        return initial;
    }

    public boolean isIntroPending() {
        return getIntPreference(PREF_INTRO_VERSION, 0) < INTRO_VERSION;
    }

    public void setMenuFlag(boolean flag) {
        this.menuFlag = flag;
    }

    public boolean isMenuFlagSet() {
        return menuFlag;
    }

    public void setUpdateRequired(boolean required) {
        this.updateRequired = required;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    /** Marks the app as sent to the background; the next {@link #needsReset()} answers true once. */
    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    public boolean needsReset() {
        boolean reset = minimized;
        minimized = false;
        return reset;
    }

    /** Frees the session when the app exits. */
    public void release() {
        reset();
        minimized = true;
    }

    public boolean containsControllerSearchBlockingActions() {
        return hasPendingRequests();
    }

    /** The module key of the zone with this index. */
    public String getModule(int index) {
        return com.solrovia.garrabex.speaker.ZoneModuleStore.zoneModuleKey(getZoneAt(index));
    }

    public void closeModule(String key) {
        com.solrovia.garrabex.speaker.ZoneModuleStore.getInstance().removeModule(key);
        pendingRequests.remove(key);
    }

    public void setSlot(String label, int slot) {
        slotLabels.put(slot, label);
    }

    public String getSlotLabel(int slot) {
        return slotLabels.get(slot);
    }

    public void setZoneGroupName(String name, int zoneIndex) {
        if (name == null) {
            zoneGroupNames.remove(zoneIndex);
        } else {
            zoneGroupNames.put(zoneIndex, name);
        }
    }

    public String getZoneGroupName(int zoneIndex) {
        return zoneGroupNames.get(zoneIndex);
    }

    /** True while write-settings is missing and the user was asked fewer than ten times. */
    public boolean shouldAskWriteSettingsPermission() {
        return appContext != null && needsWriteSettings(appContext)
                && getIntPreference("com.solrovia.garrabex.preference.ASK_WRITE_SETTINGS_COUNT", 0) < 10;
    }

    public void setSearchOnStartup(boolean search) {
        this.searchOnStartup = search;
    }

    public boolean isSearchOnStartup() {
        return searchOnStartup;
    }

    public void setLocalFlag(boolean flag) {
        this.localFlag = flag;
    }

    public boolean isLocalFlagSet() {
        return localFlag;
    }

    public void setHFlag(boolean flag) {
        this.hFlag = flag;
    }

    public void setMcuSetupFlag(boolean flag) {
        this.mcuSetupFlag = flag;
    }

    public void setSlingStopped(boolean stopped) {
        this.slingStopped = stopped;
    }

    /** True once the sling screen has taken a session over (TransferPlaybackFragment sets it). */
    public boolean isSlingLoginDone() {
        return hFlag;
    }

    public void setExpansionFilesChecked(boolean checked) {
        this.expansionFilesChecked = checked;
    }

    // -- Preferences -----------------------------------------------------------------------------

    private SharedPreferences getPreferences() {
        if (appContext == null) {
            throw new IllegalStateException("ApplicationSingleton.init was not called");
        }
        return appContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public boolean getBooleanPref(String key, boolean defaultValue) {
        return getBooleanPreference(key, defaultValue);
    }

    public boolean getBooleanSetting(String key, boolean defaultValue) {
        return getBooleanPreference(key, defaultValue);
    }

    public void putBooleanPreference(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void putBooleanPref(String key, boolean value) {
        putBooleanPreference(key, value);
    }

    public void setBooleanPreference(String key, boolean value) {
        putBooleanPreference(key, value);
    }

    public int getIntPreference(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public int getAppPreferenceInt(String key, int defaultValue) {
        return getIntPreference(key, defaultValue);
    }

    public void setIntPreference(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public void putIntPref(String key, int value) {
        setIntPreference(key, value);
    }

    public long getAppPreferenceLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public void putLongPref(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public String getAppPreferenceString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public void putStringPref(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public void removePref(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /** Keeps a time stamp for this run only. */
    public void putCachedLong(String key, long value) {
        cachedLongs.put(key, value);
    }

    public long getCachedLong(String key, long defaultValue) {
        Long value = cachedLongs.get(key);
        return value == null ? defaultValue : value;
    }

    public void removeCachedLong(String key) {
        cachedLongs.remove(key);
    }

    /** Shows every tool tip again. */
    public void resetToolTips() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(PREF_TOOL_TIP)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Whether the tool tip (tap target) with that id was already shown; resetToolTips clears it. */
    public boolean isTapTargetShown(int id) {
        return getBooleanPreference(PREF_TOOL_TIP + id, false);
    }

    public void markTapTargetShown(int id) {
        putBooleanPref(PREF_TOOL_TIP + id, true);
    }

    public boolean isMuteOutputEnabled() {
        return getBooleanPreference(PREF_MUTE_OUTPUT, false);
    }

    public void setMuteOutputEnabled(boolean enabled) {
        putBooleanPreference(PREF_MUTE_OUTPUT, enabled);
    }

    public boolean supportsPushNotifications() {
        return BrandConstants.brand.isPushEnabled();
    }

    public static boolean alwaysShowPushNotifications() {
        return isUnrestrictedBuild();
    }

    /**
     * Stores the push choice and registers the phone for push (job id 16) or removes its endpoint
     * (job id 14). Turning it off while the device still allows notifications keeps the system setting
     * as it is; {@code fromUser} says whether the user changed it.
     */
    public void setPushNotificationEnabled(boolean enabled, boolean fromUser) {
        putBooleanPreference(PREF_PUSH_NOTIFICATIONS, enabled);
        if (fromUser) {
            putBooleanPreference(PREF_PUSH_NOTIFICATIONS + ".user_set", true);
        }
        if (enabled) {
            PushNotificationManager.scheduleRegistration(appContext, false);
        } else {
            JobHelper.getInstance(appContext).enqueueJobWithIntent(PushNotificationUnregisterService.class, 14, new Intent());
        }
    }

    public void setPushNotificationsEnabled(boolean enabled, boolean fromUser) {
        setPushNotificationEnabled(enabled, fromUser);
    }

    public boolean isPushNotificationEnabled() {
        return getBooleanPreference(PREF_PUSH_NOTIFICATIONS, true);
    }

    public boolean isRemoteSessionsNotificationEnabled() {
        return getBooleanPreference(PREF_REMOTE_SESSIONS, true);
    }

    public boolean isConnectSpeakerScreenRemoved() {
        return getBooleanPreference(PREF_CONNECT_SPEAKER_REMOVED, false);
    }

    public boolean isAnalyticsEnabled() {
        return getBooleanPreference(PREF_ANALYTICS, false);
    }

    // -- Build flags -----------------------------------------------------------------------------

    /** True in builds where the app's own speaker features are switched off (partner builds). */
    public static boolean isGarraBexDisabled() {
        return BrandConstants.brand == Brand.DTS;
    }

    /** True in the builds of the app's own brand (release and test), not in partner builds. */
    public static boolean isUnrestrictedBuild() {
        return BrandConstants.brand == Brand.SOLROVIA || BrandConstants.brand == Brand.SOLROVIA_TEST;
    }

    public static boolean isAccountActionsDisabled() {
        return isGarraBexDisabled();
    }

    public static boolean isLogoutDisabled() {
        return isGarraBexDisabled();
    }

    /** Amazon device messaging runs only on Amazon's own devices. */
    public static boolean isAdmSupported() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMarshmallowDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Features that newer Android versions removed (scoped storage, ...). */
    public boolean isDisabledFeature() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public boolean isPlaylistsEnabled() {
        return !isGarraBexDisabled();
    }

    public static boolean useAlternateIcons() {
        return BrandConstants.brand != Brand.SOLROVIA && BrandConstants.brand != Brand.SOLROVIA_TEST;
    }

    public boolean isSettingsLocked() {
        return isGarraBexDisabled();
    }

    public boolean isLineInEnabled() {
        return !isGarraBexDisabled();
    }

    public boolean isFocusRestoreEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public boolean isConnectedListEnabled() {
        return !isConnectSpeakerScreenRemoved();
    }

    // -- Zones -----------------------------------------------------------------------------------

    public ZoneId getActiveZone() {
        return activeZone;
    }

    public ZoneId getCurrentZone() {
        return activeZone;
    }

    public ZoneId currentZone() {
        return activeZone;
    }

    public ZoneId getSelectedZone() {
        return activeZone;
    }

    public ZoneId getSelectedDevice() {
        return activeZone;
    }

    public ZoneId getPlaybackContext() {
        return activeZone;
    }

    public ZoneId getDeviceSource() {
        return activeZone;
    }

    public ZoneId getDeviceFilter() {
        return activeZone;
    }

    public void setZone(ZoneId zone) {
        if (zone != null) {
            this.activeZone = zone;
        }
    }

    public void setCurrentZone(ZoneId zone) {
        setZone(zone);
    }

    /** The zone with this index among the four user zones. */
    public ZoneId getZoneAt(int index) {
        ZoneId[] zones = ZoneId.values();
        return index >= 0 && index < zones.length ? zones[index] : null;
    }

    public ZoneId getZone(int index) {
        return getZoneAt(index);
    }

    public ZoneId getZoneIdAt(int index) {
        return getZoneAt(index);
    }

    public int getZoneIndex(ZoneId zone) {
        return zone == null ? -1 : zone.ordinal();
    }

    public int getZoneSlot(ZoneId zone) {
        return getZoneIndex(zone);
    }

    public int getZoneColorSlot(ZoneId zone) {
        return zone == null ? 0 : zone.ordinal() % 4;
    }

    /** The index of the zone whose speaker this is (its primary or linked into it), or -1. */
    public int getZoneIndexOf(DeviceGroup device) {
        if (device == null) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            DeviceGroup zoneDevice = GarraBexController.getInstance().getDeviceForZone(getZoneAt(i));
            if (device.equals(zoneDevice) || GarraBexController.getInstance().isDeviceInZone(device, getZoneAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Forgets what the zone played and makes the first zone active when it was. */
    public void clearZone(ZoneId zone) {
        serviceZoneMap.values().removeAll(Collections.singleton(zone));
        if (zone == activeZone) {
            activeZone = ZoneId.ZONE_0;
        }
    }

    public void removeZone(ZoneId zone) {
        clearZone(zone);
    }

    public ZoneId getZoneForService(MusicServiceType service) {
        return serviceZoneMap.get(service);
    }

    public void setZoneForService(MusicServiceType service, ZoneId zone) {
        if (zone == null) {
            serviceZoneMap.remove(service);
        } else {
            serviceZoneMap.put(service, zone);
        }
    }

    public void clearServiceZoneMap() {
        serviceZoneMap.clear();
    }

    public void addPendingRequest(String key) {
        pendingRequests.add(key);
    }

    public boolean hasPendingRequests() {
        return !pendingRequests.isEmpty();
    }

    public void removeServiceFromSet(String key) {
        pendingRequests.remove(key);
    }

    // -- Devices ---------------------------------------------------------------------------------

    public void addDevices(List devices) {
        if (devices == null) {
            return;
        }
        for (Object device : devices) {
            if (device instanceof DeviceGroup && !deviceList.contains(device)) {
                deviceList.add((DeviceGroup) device);
            }
        }
    }

    public void clearDeviceList() {
        deviceList.clear();
    }

    public List getDeviceList() {
        return deviceList;
    }

    public List getDevices() {
        return new ArrayList<>(deviceList);
    }

    /** The device whose id is this, among the devices found and the controller's. */
    public DeviceGroup findDevice(String id) {
        if (id == null) {
            return null;
        }
        for (DeviceGroup device : deviceList) {
            if (id.equals(device.getPairedHostId()) || id.equals(device.getFirstUuid())) {
                return device;
            }
        }
        for (Object o : GarraBexController.getInstance().getDeviceList()) {
            if (o instanceof DeviceGroup) {
                DeviceGroup device = (DeviceGroup) o;
                if (id.equals(device.getPairedHostId()) || id.equals(device.getFirstUuid())) {
                    return device;
                }
            }
        }
        return null;
    }

    /** The devices that can be set up: compatible ones that are not already in a zone. */
    public ArrayList filterAvailableDevices(List devices) {
        ArrayList<DeviceGroup> result = new ArrayList<>();
        if (devices == null) {
            return result;
        }
        for (Object o : devices) {
            if (o instanceof DeviceGroup) {
                DeviceGroup device = (DeviceGroup) o;
                if (isAvailableToPair(device, activeZone) && getZoneIndexOf(device) == -1) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    /** True when the device is supported and is not already the speaker of the zone. */
    public static boolean isAvailableToPair(DeviceGroup device, ZoneId zone) {
        return device != null && !isUnsupportedDevice(device)
                && (zone == null || !device.equals(GarraBexController.getInstance().getDeviceForZone(zone)));
    }

    /** The devices of the list that the controller sees online. */
    public List getConnectedDevices(List devices) {
        List<DeviceGroup> result = new ArrayList<>();
        if (devices == null) {
            return result;
        }
        GarraBexController controller = GarraBexController.getInstance();
        for (Object o : devices) {
            if (o instanceof DeviceGroup && controller.hasOnlineDevice((DeviceGroup) o)) {
                result.add((DeviceGroup) o);
            }
        }
        return result;
    }

    public boolean isGarraBexDeviceName(DeviceGroup device) {
        String name = device == null ? null : device.getSelectedName();
        return name != null && GarraBexController.getInstance().getDefaultName(name) != null
                && name.equals(GarraBexController.getInstance().getDefaultName(name));
    }

    /** True while the speaker still carries its factory name, so a name is still to be chosen. */
    public boolean hasPendingName(DeviceGroup device) {
        return isGarraBexDeviceName(device);
    }

    public boolean isDevicePlayingInZone(DeviceGroup device) {
        return getZoneIndexOf(device) != -1;
    }

    public boolean isRearMasterBeingEdited(DeviceGroup device) {
        return device != null && device.equals(GarraBexController.getInstance().getDeviceForZone(ZoneId.REAR_CHANNEL_ZONE));
    }

    // -- Device checks ---------------------------------------------------------------------------

    public static boolean needsUpdate(DeviceGroup device) {
        return device != null && device.getCompatibilityState() == DeviceGroup.CompatibilityState.INCOMPATIBLE_DEVICE_NEEDS_UPDATE;
    }

    public static boolean needsMandatoryUpdate(DeviceGroup device) {
        return needsUpdate(device);
    }

    public static boolean isUpdateRequired(DeviceGroup device) {
        return device != null && device.getCompatibilityState() != DeviceGroup.CompatibilityState.COMPATIBLE;
    }

    public static boolean isNoLongerSupported(DeviceGroup device) {
        return device != null && device.getCompatibilityState() == DeviceGroup.CompatibilityState.INCOMPATIBLE_SDK_NEEDS_UPDATE;
    }

    public static boolean isUnsupportedDevice(DeviceGroup device) {
        return device == null || isNoLongerSupported(device);
    }

    public boolean needsMcuUpdate(DeviceGroup device) {
        return needsUpdate(device) && device.hasAnyPairingFlag();
    }

    public boolean needsMcuUpdate(DeviceGroup device, boolean checkRestricted) {
        return needsMcuUpdateWithCheck(device, checkRestricted);
    }

    public boolean needsMcuUpdateWithCheck(DeviceGroup device, boolean checkRestricted) {
        if (device == null) {
            return false;
        }
        if (checkRestricted && !device.hasNoRestrictedDevice()) {
            return needsUpdate(device);
        }
        return needsMcuUpdate(device);
    }

    public boolean isMcuUpdateRequired(DeviceGroup device) {
        return needsMcuUpdate(device);
    }

    public boolean canRetrieveUpdate(DeviceGroup device) {
        return device != null && needsUpdate(device) && GarraBexController.getInstance().areAllDevicesOnline(device) && !isUpdating(device);
    }

    public boolean isUpdating(DeviceGroup device) {
        return device != null && device.hasAnyActiveFlag() && needsUpdate(device);
    }

    /** An aux speaker: one the speaker announces as fed through its aux input (not a networked speaker of its own). */
    public static boolean isSpeakerDevice(DeviceGroup device) {
        return device != null && device.isRestrictedDevice();
    }

    public static boolean isStandardProduct(DeviceGroup device) {
        return device != null && getDevicePartner(device) == BrandConstants.brand;
    }

    public static boolean isSurroundIncompatible(DeviceGroup device) {
        return device == null || device.hasAnyBassDevice() || !device.isFirstSingleSpeakerSupported();
    }

    public static boolean isTvAudioFlagged(DeviceGroup device) {
        if (device == null || device.getSelectedName() == null) {
            return false;
        }
        String name = device.getSelectedName().toLowerCase(Locale.US);
        for (String model : tvAudioModelNames) {
            if (name.contains(model)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotDishDevice(DeviceGroup device) {
        return getDevicePartner(device) != Brand.DISH;
    }

    public static boolean isFlaggedDevice(DeviceGroup device) {
        return device != null && device.hasAnyFeatureFlag();
    }

    public static boolean isAudioCueSupported(DeviceGroup device) {
        return device != null && !device.hasAnyBassDevice();
    }

    /** The partner brand whose name the text contains, or UNKNOWN. */
    public static Brand detectPartner(String text) {
        if (text != null) {
            String lower = text.toLowerCase(Locale.US).replace(" ", "").replace("_", "");
            for (Brand brand : Brand.values()) {
                if (brand == Brand.UNKNOWN || brand == Brand.SOLROVIA_TEST) {
                    continue;
                }
                if (lower.contains(brand.name().toLowerCase(Locale.US).replace("_", ""))) {
                    return brand;
                }
            }
        }
        return Brand.UNKNOWN;
    }

    public static Brand getDevicePartner(DeviceGroup device) {
        return device == null ? Brand.UNKNOWN : detectPartner(device.getSelectedName());
    }

    public static Brand getPartnerAt(DeviceGroup device, int index) {
        if (device == null || device.getAllNames() == null || index < 0 || index >= device.getAllNames().size()) {
            return Brand.UNKNOWN;
        }
        return detectPartner(String.valueOf(device.getAllNames().get(index)));
    }

    /** True when the zone plays something other than a music service of the app. */
    public static boolean isZonePlayingNonStandard(ZoneId zone) {
        if (zone == null) {
            return false;
        }
        DeviceGroup device = GarraBexController.getInstance().getDeviceForZone(zone);
        return device != null && !isStandardProduct(device);
    }

    // -- Update dialogs --------------------------------------------------------------------------

    public AlertDialog createMcuUpdateDialog(Context context, DeviceGroup device, DialogInterface.OnClickListener listener,
                                             int titleId, int messageId, int actionId) {
        if (context == null || device == null || !needsMcuUpdate(device)) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(context.getString(messageId, device.getSelectedName()))
                .setPositiveButton(actionId, listener)
                .setCancelable(false)
                .create();
    }

    public AlertDialog createUpdateRequiredDialog(Activity activity, DialogInterface.OnClickListener positive,
                                                  DialogInterface.OnClickListener negative) {
        return new AlertDialog.Builder(activity)
                .setTitle(com.solrovia.garrabex.R.string.shared_update_required_title)
                .setMessage(com.solrovia.garrabex.R.string.shared_update_required_message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, negative)
                .create();
    }

    public AlertDialog createMandatoryUpdateDialog(Activity activity, DialogInterface.OnClickListener positive,
                                                   DialogInterface.OnClickListener negative) {
        AlertDialog dialog = createUpdateRequiredDialog(activity, positive, negative);
        dialog.setCancelable(false);
        return dialog;
    }

    // -- Setup selection -------------------------------------------------------------------------

    /** The router the user chose before, if it is still in the list, else the connected one. */
    public RouterInformation findSelectedSpeaker(List routers) {
        if (routers == null) {
            return null;
        }
        RouterInformation connected = null;
        for (Object o : routers) {
            if (!(o instanceof RouterInformation)) {
                continue;
            }
            RouterInformation router = (RouterInformation) o;
            if (selectedSpeaker != null && router.getSsid() != null && router.getSsid().equals(selectedSpeaker.getSsid())) {
                return router;
            }
            if (connected == null && router.getCurrentlyConnected()) {
                connected = router;
            }
        }
        return connected;
    }

    public void setSelectedSpeaker(RouterInformation router) {
        this.selectedSpeaker = router;
    }

    public RouterInformation getSelectedSpeaker() {
        return selectedSpeaker;
    }

    public boolean isSelectingDevice() {
        return selectedDeviceSsid != null;
    }

    /** The chosen device as [id, network name]. */
    public List getSelectedDeviceList() {
        List<String> list = new ArrayList<>();
        list.add(selectedDeviceId);
        list.add(selectedDeviceSsid);
        return list;
    }

    public void setSelectedDeviceDetails(String id, String ssid) {
        this.selectedDeviceId = id;
        this.selectedDeviceSsid = ssid;
    }

    public String getSelectedDeviceName() {
        return selectedDeviceName;
    }

    public void setSelectedDeviceName(String name) {
        this.selectedDeviceName = name;
    }

    /**
     * Reads the bands of the speakers chosen for setup, from their setup networks: none chosen is
     * UNKNOWN, 2.4 GHz speakers only is SINGLE_BAND, dual-band speakers only is DUAL_BAND, and both
     * kinds is MIXED_BAND.
     */
    public WifiBandType getBandType(List networks) {
        boolean single = false;
        boolean dual = false;
        if (networks != null) {
            for (Object o : networks) {
                if (o instanceof WifiNetwork && ((WifiNetwork) o).getSelected()) {
                    // A setup network's password flag is its speaker's dual-band support (isDualBandSsid).
                    if (((WifiNetwork) o).getPasswordRequired()) {
                        dual = true;
                    } else {
                        single = true;
                    }
                }
            }
        }
        if (!single && !dual) {
            return WifiBandType.UNKNOWN;
        }
        return single && dual ? WifiBandType.MIXED_BAND : dual ? WifiBandType.DUAL_BAND : WifiBandType.SINGLE_BAND;
    }

    public void setBandType(WifiBandType type) {
        this.bandType = type == null ? WifiBandType.UNKNOWN : type;
    }

    public WifiBandType getBandState() {
        return bandType;
    }

    public void setZoneFlag(boolean flag) {
        this.zoneFlag = flag;
    }

    public boolean isZoneFlagSet() {
        return zoneFlag;
    }

    public void setSetupInProgress(boolean inProgress) {
        this.setupInProgress = inProgress;
    }

    public boolean isSetupInProgress() {
        return setupInProgress;
    }

    public boolean isSetupActive() {
        return setupInProgress;
    }

    public void setPasswordVerified(boolean verified) {
        this.passwordVerified = verified;
    }

    public boolean isPasswordVerified() {
        return passwordVerified;
    }

    /**
     * Checks a Wi-Fi password against its security type: open networks need none, WEP takes 5 or 13
     * characters (or 10 or 26 hex digits), WPA takes 8 to 63 characters.
     */
    public boolean isValidWifiPassword(String security, String password) {
        String type = security == null ? "" : security.toUpperCase(Locale.US);
        if (type.isEmpty() || type.contains("NONE") || type.contains("OPEN")) {
            return true;
        }
        if (password == null) {
            return false;
        }
        int length = password.length();
        if (type.contains("WEP")) {
            if (length == 5 || length == 13) {
                return true;
            }
            return (length == 10 || length == 26) && password.matches("[0-9A-Fa-f]+");
        }
        return length >= 8 && length <= MAX_PASSWORD_LENGTH;
    }

    /** Strips the quotes Android puts around an SSID. */
    public String formatSsid(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public boolean useWirelessSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public boolean isWifiEnabled() {
        WifiManager wifiManager = appContext == null ? null
                : (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = appContext == null ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public String getSetupSoundPath() {
        File dir = appContext == null ? new File(System.getProperty("java.io.tmpdir")) : appContext.getFilesDir();
        return new File(dir, "setup_sound.mp3").getAbsolutePath();
    }

    // -- Input filters ---------------------------------------------------------------------------

    private static InputFilter[] nameFilters(int maxLength) {
        InputFilter characters = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                boolean changed = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isISOControl(c)) {
                        changed = true;
                    } else {
                        kept.append(c);
                    }
                }
                return changed ? kept : null;
            }
        };
        return new InputFilter[]{characters, new InputFilter.LengthFilter(maxLength)};
    }

    public InputFilter[] getNameFilters() {
        return nameFilters(MAX_NAME_LENGTH);
    }

    public InputFilter[] getPlaylistNameFilters() {
        return nameFilters(MAX_PLAYLIST_NAME_LENGTH);
    }

    public InputFilter[] getPasswordFilters() {
        return new InputFilter[]{new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)};
    }

    // -- Service registry ------------------------------------------------------------------------

    public static MusicServiceType getServiceForSource(MediaSource source) {
        if (source == null) {
            return null;
        }
        for (MusicServiceType type : MusicServiceType.values()) {
            if (type.plays(source)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Opens the now-playing screen of the service that plays source: its activity starts with the
     * launched-externally flag, on which it resumes its now-playing screen.
     */
    public void launchNowPlaying(Activity activity, MediaSource source, ActivityTransitions.TransitionType transition) {
        MusicServiceType type = getServiceForSource(source);
        if (activity == null || type == null || type.getActivityClassName() == null) {
            return;
        }
        Class<?> activityClass;
        try {
            activityClass = Class.forName(type.getActivityClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean("com.solrovia.garrabex.extra.launched_externally", true);
        ActivityTransitions.startActivityWithExtras(activity, activityClass, transition, extras);
    }

    /**
     * Opens the sign-in screen of the service that plays source: its activity starts with the
     * caller's extras and the login-launched-externally flag, on which it shows its sign-in.
     */
    public void launchMusicServiceLogin(Activity activity, MediaSource source, ActivityTransitions.TransitionType transition,
                                        Bundle extras) {
        MusicServiceType type = getServiceForSource(source);
        if (activity == null || type == null || type.getActivityClassName() == null) {
            return;
        }
        Class<?> activityClass;
        try {
            activityClass = Class.forName(type.getActivityClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        Bundle launchExtras = extras != null ? new Bundle(extras) : new Bundle();
        launchExtras.putBoolean("com.solrovia.garrabex.extra.login.launched_externally", true);
        ActivityTransitions.startActivityWithExtras(activity, activityClass, transition, launchExtras);
    }

    /**
     * Opens the now-playing screen for a speaker session that no music service of the app plays:
     * a Spotify session opens the Spotify screen, a redistributed or TV session the Stream From
     * screen; other sessions have no screen of their own.
     */
    public void launchNowPlayingSession(Activity activity, SessionType session) {
        MusicServiceType type;
        if (session == SessionType.GARRABEX_SPOTIFY_SESSION) {
            type = MusicServiceType.SPOTIFY;
        } else if (session == SessionType.GARRABEX_REDISTRIBUTION_SESSION || session == SessionType.GARRABEX_TV_MULTIROOM_SESSION) {
            type = MusicServiceType.STREAM_FROM;
        } else {
            return;
        }
        launchNowPlaying(activity, type.sources[0]);
    }

    public void launchNowPlaying(Activity activity, MediaSource source) {
        launchNowPlaying(activity, source, ActivityTransitions.TransitionType.SLIDE_RIGHT);
    }

    public void launchNowPlayingSlide(Activity activity, MediaSource source) {
        launchNowPlaying(activity, source, ActivityTransitions.TransitionType.SLIDE_RIGHT);
    }

    /**
     * Called by an activity at its start: binds the singleton to the application, starts the
     * speaker link of the controller it is handed (once per process) and readies the phone-side
     * player with the services of the registry. An activity other than the launcher
     * (fromOptionsActivity) only readies a player that is not ready yet; the launcher readies it
     * afresh. The update manager is readied with the notification it shows while speakers update.
     * The managers stay the caller's: the singleton keeps none of them, so they are taken as plain
     * objects.
     */
    public void initializeAfterSetup(Object controller, Object player, Object updateManager,
                                     Object setupController, Activity activity, boolean fromOptionsActivity) {
        if (activity != null) {
            init(activity.getApplicationContext());
        }
        if (appContext != null && controller instanceof GarraBexController && !controllerStarted) {
            // The speaker link starts once per process: the phone's address, then discovery.
            controllerStarted = true;
            ((GarraBexController) controller).refreshIpAddress();
            ((GarraBexController) controller).initialize(appContext, null, false, -1, -1, -1);
        }
        if (appContext != null && updateManager instanceof UpdateManager) {
            ((UpdateManager) updateManager).schedule(appContext, ResourceIds.notification_icon, R.string.update_notification_title, R.string.update_notification_text, MainActivity.class);
        }
        if (appContext == null || (fromOptionsActivity && PlayerFacade.getInstance().isReady())) {
            return;
        }
        List<MusicServiceType> capabilities = new ArrayList<>();
        for (MusicServiceType type : MusicServiceType.values()) {
            capabilities.add(type);
        }
        PlayerFacade.getInstance().initialize(appContext, capabilities);
    }

    public static MusicServiceType getMusicServiceType(MediaSource source) {
        return getServiceForSource(source);
    }

    public static MusicServiceType musicServiceTypeFor(MediaSource source) {
        return getServiceForSource(source);
    }

    public static boolean isLiveRadio(MediaSource source) {
        switch (source) {
            case JALSALIN_LIVE_RADIO:
            case TUNEIN_STATION:
            case EVBEDEX_STATION:
            case BRALAVIO_RADIO:
                return true;
            default:
                return false;
        }
    }

    public String getActivityClassName(MusicServiceType type) {
        return type == null ? null : type.getActivityClassName();
    }

    public String getMusicServiceActivityName(MusicServiceType type) {
        return getActivityClassName(type);
    }

    public String getServiceName(MusicServiceType type) {
        return type == null ? null : type.getDisplayName();
    }

    public String getMediaServiceUserNameForService(MusicServiceType type) {
        return type == null ? null : getAppPreferenceString("com.solrovia.garrabex.service_user_name." + type.name(), null);
    }

    /** The registry entry of the service. */
    public synchronized ZoneMenuEntry getServiceInfo(MusicServiceType type) {
        if (type == null) {
            return null;
        }
        ZoneMenuEntry entry = serviceEntries.get(type);
        if (entry == null) {
            entry = new ZoneMenuEntry(type);
            serviceEntries.put(type, entry);
        }
        return entry;
    }

    public ZoneMenuEntry getMusicServiceInfo(MusicServiceType type) {
        return getServiceInfo(type);
    }

    /** The entry of the service; for STREAM_FROM only when a line-in source can be streamed. */
    public ZoneMenuEntry getServiceInfoOrStreamFrom(MusicServiceType type, boolean includeStreamFrom) {
        if (type == MusicServiceType.STREAM_FROM && !includeStreamFrom) {
            return null;
        }
        return getServiceInfo(type);
    }

    /** The services in menu order; only those shown in the menu when {@code menuOnly}. */
    public List getServices(boolean menuOnly) {
        List<ZoneMenuEntry> services = new ArrayList<>();
        for (MusicServiceType type : MusicServiceType.values()) {
            if ((type == MusicServiceType.STREAM_FROM && !isLineInEnabled()) || type.getActivityClassName() == null) {
                continue;
            }
            if (!menuOnly || isServiceShownInMenu(type)) {
                services.add(getServiceInfo(type));
            }
        }
        return services;
    }

    public boolean isServiceShownInMenu(MusicServiceType type) {
        return type != null && getBooleanPreference(PREF_SERVICE_IN_MENU + type.name(), true);
    }

    public void setServiceInMenu(MusicServiceType type, boolean shown) {
        putBooleanPreference(PREF_SERVICE_IN_MENU + type.name(), shown);
    }

    /** Stops the zones that play a service the user took out of the menu. */
    public void stopDisabledServicesPlayback() {
        for (MusicServiceType type : MusicServiceType.values()) {
            if (!isServiceShownInMenu(type)) {
                ZoneId zone = serviceZoneMap.remove(type);
                if (zone != null) {
                    com.solrovia.garrabex.sdk.player.PlayerFacade.getInstance().tryStop(zone);
                }
            }
        }
    }

    /** A URI of the service's icon that the speaker and the image loader can read. */
    public String getServiceIconUrl(MusicServiceType type) {
        return resourceUri(getServiceInfo(type).getIconRes());
    }

    public String getImageServiceType(ServiceType type) {
        return getServiceIconUrl(type.toMusicServiceType());
    }

    private String resourceUri(int resId) {
        String packageName = appContext != null ? appContext.getPackageName() : "com.solrovia.garrabex";
        return "android.resource://" + packageName + "/" + resId;
    }

    public static int getIconResId(MediaSource source) {
        MusicServiceType type = getServiceForSource(source);
        return type == null ? R.drawable.shared_service_icon_other : getInstance().getServiceInfo(type).getIconRes();
    }

    public static int getDefaultAlbumArt(MediaSource source) {
        MusicServiceType type = getServiceForSource(source);
        return type == null ? R.drawable.shared_default_album_art : getInstance().getServiceInfo(type).getAlbumArtResId();
    }

    /** The service icon that the sling dialogs show for the source. */
    public int getSourceStringResId(MediaSource source) {
        return getIconResId(source);
    }

    public String getNowPlayingTitle(Context context, MediaSource source) {
        MusicServiceType type = getServiceForSource(source);
        return context.getString(type == null ? R.string.shared_service_other : getServiceInfo(type).getTitleStringRes());
    }

    /** What a zone playing from this source lets the user do: its player answers previous (isPlayable) and next (isSkippable). */
    public PlaybackOptions getPlaybackOptions(MediaSource source, boolean supportsPlayer, SessionType sessionType) {
        PlayerControl control = getMusicServiceCapability(source, supportsPlayer);
        boolean previous = control.isPlayable(sessionType);
        boolean skippable = control.isSkippable(sessionType);
        boolean live = source != null && isLiveRadio(source);
        return new PlaybackOptions(true, true, skippable, previous && !live, !live, !live, !live);
    }

    public PlaybackOptions buildPlaybackCapabilities(MediaSource source, boolean supportsPlayer, SessionType sessionType) {
        return getPlaybackOptions(source, supportsPlayer, sessionType);
    }

    /**
     * The capability of the source's service: the player that the service's SDK lists for the
     * source (an AuthenticatedPlayer, whose auth type the sling screen reads). A source no SDK
     * lists goes back through the integrated player and skips unless it is live radio.
     */
    public PlayerControl getMusicServiceCapability(final MediaSource source, final boolean supportsPlayer) {
        List players = new ArrayList(com.solrovia.garrabex.sdk.pandora.PandoraApi.getInstance().getListeners());
        players.addAll(com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager.getInstance().getListeners());
        players.addAll(com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade.getInstance().getSources());
        players.addAll(com.solrovia.garrabex.sdk.brivalor.BrivalorManager.getInstance().getSessions());
        players.addAll(com.solrovia.garrabex.sdk.amazon.AmazonManager.getInstance().getAuthCallbacks());
        players.addAll(com.solrovia.garrabex.sdk.rhapsody.RhapsodyService.getInstance().getDefaultSources());
        players.addAll(telretia.BralavioFacade.getInstance().getHandlers());
        players.addAll(app.localmedia.LocalMediaRepository.getInstance().getListeners());
        players.add(com.solrovia.garrabex.sdk.dlna.DlnaSessionPolicy.getInstance());
        for (Object player : players) {
            if (player instanceof PlayerControl && ((PlayerControl) player).getMediaSource() == source) {
                return (PlayerControl) player;
            }
        }
        final MusicServiceType type = getServiceForSource(source);
        return new PlayerControl() {
            @Override
            public boolean isPlayable(SessionType sessionType) {
                return type != null || supportsPlayer;
            }

            @Override
            public boolean isSkippable(SessionType sessionType) {
                return type != null && !isLiveRadio(source);
            }

            @Override
            public boolean isPlaying() {
                ZoneId zone = getActiveZone();
                return com.solrovia.garrabex.sdk.player.PlayerFacade.getInstance().isPlaying(zone)
                        && com.solrovia.garrabex.sdk.player.PlayerFacade.getInstance().getSource(zone) == source;
            }

            @Override
            public MediaSource getMediaSource() {
                return source;
            }

            @Override
            public boolean isBuffering() {
                return false;
            }
        };
    }

    // -- Theming ---------------------------------------------------------------------------------

    /** The resource id that a theme attribute points at, or 0. */
    public static int resolveThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context != null && context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int resolveAttribute(Context context, int attr) {
        return resolveThemeResourceId(context, attr);
    }

    public static int resolveAttributeResourceId(Context context, int attr) {
        return resolveThemeResourceId(context, attr);
    }

    public static int resolveAttributeResId(Context context, int attr) {
        return resolveThemeResourceId(context, attr);
    }

    /** The value of a theme attribute: its colour or dimension data, or the resource it names. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context != null && context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? value.resourceId : value.data;
        }
        return 0;
    }

    public static boolean resolveThemeBoolean(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        return activity != null && activity.getTheme().resolveAttribute(attr, value, true) && value.data != 0;
    }

    /** The colour a theme attribute gives. */
    public static int resolveThemeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    public static int getThemeAttrColor(Context context, int attr) {
        return resolveThemeColor(context, attr);
    }

    public static Drawable getThemeDrawable(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getDrawable(0);
        } finally {
            array.recycle();
        }
    }

    /** Loads a drawable with a theme style applied, so its theme attributes resolve. */
    public static Drawable combineResources(Resources resources, int themeResId, int drawableResId) {
        Resources.Theme theme = resources.newTheme();
        if (themeResId != 0) {
            theme.applyStyle(themeResId, true);
        }
        return ResourcesCompat.getDrawable(resources, drawableResId, theme);
    }

    public static Drawable combineResources(Context context, int themeResId, int drawableResId) {
        return combineResources(context.getResources(), themeResId, drawableResId);
    }

    public static Drawable getThemedDrawable(Resources resources, int themeResId, int drawableResId) {
        return combineResources(resources, themeResId, drawableResId);
    }

    public static Drawable loadDrawable(Resources resources, int themeResId, int drawableResId) {
        return combineResources(resources, themeResId, drawableResId);
    }

    public static Drawable getDrawable(Resources resources, int themeResId, int drawableResId) {
        return combineResources(resources, themeResId, drawableResId);
    }

    public static Drawable getDrawableForTheme(Resources resources, int themeResId, int drawableResId) {
        return combineResources(resources, themeResId, drawableResId);
    }

    /** A copy of the drawable tinted with the colour resource. */
    public static Drawable tintDrawable(Resources resources, Drawable drawable, int colorResId) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, ResourcesCompat.getColor(resources, colorResId, null));
        return wrapped;
    }

    /** The drawable tinted with a colour value. */
    public static Drawable getTintedDrawable(Resources resources, int color, int drawableResId) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, drawableResId, null);
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static Drawable combineWithResource(Resources resources, Bitmap bitmap, int colorResId) {
        return tintDrawable(resources, new BitmapDrawable(resources, bitmap), colorResId);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Gives the view the standard padding on the chosen sides. */
    public static void applyPadding(View view, PaddingSide side) {
        if (view == null || side == null) {
            return;
        }
        int pad = view.getResources().getDimensionPixelSize(R.dimen.shared_standard_padding);
        switch (side) {
            case NONE:
                view.setPadding(0, 0, 0, 0);
                break;
            case LEFT:
                view.setPadding(pad, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                break;
            case RIGHT:
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), pad, view.getPaddingBottom());
                break;
            case TOP:
                view.setPadding(view.getPaddingLeft(), pad, view.getPaddingRight(), view.getPaddingBottom());
                break;
            case BOTTOM:
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), pad);
                break;
            case ALL:
                view.setPadding(pad, pad, pad, pad);
                break;
        }
    }

    public static void padAll(View view) {
        applyPadding(view, PaddingSide.ALL);
    }

    /** Gives the view the theme's card look: standard padding and the card background colour. */
    public static void styleView(View view) {
        if (view == null) {
            return;
        }
        padAll(view);
        view.setBackgroundColor(resolveThemeColor(view.getContext(), android.R.attr.colorBackground));
    }

    // -- Parsing ---------------------------------------------------------------------------------

    /** The number the text holds, or 0 when it holds none. */
    public static int parseIntSafe(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // -- Launching -------------------------------------------------------------------------------

    /** Opens the URI with the app that handles it; returns false when none does. */
    public static boolean openUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean openUrl(Context context, Uri uri) {
        return openUri(context, uri);
    }

    public static boolean startViewIntent(Context context, Uri uri, int flags) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(flags);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the store page of the package, in the store app or, failing that, on the web. */
    public static void openAppStore(Context context, String packageName, int flags, boolean webFallback) {
        if (!startViewIntent(context, Uri.parse("market://details?id=" + packageName), flags) && webFallback) {
            startViewIntent(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName), flags);
        }
    }

    /** Starts the app of the package, or opens its store page when it isn't installed. */
    public static void launchExternalApp(Context context, String packageName) {
        launchExternalAppWithExtras(context, packageName, null);
    }

    public static void launchExternalAppWithExtras(Context context, String packageName, Bundle extras) {
        if (context == null) {
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openAppStore(context, packageName, context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK, true);
            return;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void launchPackage(String packageName) {
        launchExternalApp(appContext, packageName);
    }

    /** Opens the headphone companion app. */
    public static void launchHeadFi(Context context) {
        launchExternalApp(context, "com.solrovia.headfi");
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no settings screen on this device
        }
    }

    public static void launchLocationSettings(Context context) {
        openLocationSettings(context);
    }

    /** Marks that the user leaves for another app, so returning does not restart the app's search. */
    public static void prepareExternalNavigation() {
        getInstance().putCachedLong("com.solrovia.garrabex.external_navigation", System.currentTimeMillis());
    }

    /** Brings the app's task to the front with the intent's screen, with the slide transition. */
    public static void bringTaskToFrontAndTransition(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /** Leaves the app for the screen that opened it. */
    public void returnToDriver(Activity activity) {
        activity.moveTaskToBack(true);
    }

    /** Takes over what an intent from outside asks for: a zone to select. */
    public static void processIntent(Activity activity, Intent intent) {
        if (intent == null) {
            return;
        }
        Object zone = intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone");
        if (zone instanceof ZoneId) {
            getInstance().setZone((ZoneId) zone);
        }
    }

    // -- Permissions, notifications, location ----------------------------------------------------

    public static boolean needsWriteSettings(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context);
    }

    public static boolean shouldCheckWriteSettings() {
        Context context = getInstance().appContext;
        return context != null && needsWriteSettings(context);
    }

    /** True when notifications are on for the app and, on Android 8 and later, for the channel. */
    public static boolean areNotificationsEnabled(Context context, String channelId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(channelId);
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    public boolean isLocationEnabled() {
        return appContext != null
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && isLocationServiceEnabled();
    }

    public boolean isLocationServiceEnabled() {
        LocationManager manager = appContext == null ? null : (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Asks for one location fix under the tag; the listener hears once, with null when none comes. */
    public void requestLocation(Context context, String tag, final LocationListener listener) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onLocationReceived(null);
            return;
        }
        stopLocationUpdates(context, tag);
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : LocationManager.GPS_PROVIDER;
        if (!manager.isProviderEnabled(provider) || (LocationManager.GPS_PROVIDER.equals(provider)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            listener.onLocationReceived(null);
            return;
        }
        final String requestTag = tag;
        android.location.LocationListener systemListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                locationRequests.remove(requestTag);
                listener.onLocationReceived(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationRequests.put(tag, systemListener);
        manager.requestSingleUpdate(provider, systemListener, Looper.getMainLooper());
    }

    public void getLocation2(Context context, String tag, final LocationResultListener listener) {
        requestLocation(context, tag, new LocationListener() {
            @Override
            public void onLocationReceived(Location location) {
                if (location == null) {
                    listener.onLocationUnavailable();
                } else {
                    listener.onLocationAvailable(location);
                }
            }
        });
    }

    public void stopLocationUpdates(Context context, String tag) {
        android.location.LocationListener systemListener = locationRequests.remove(tag);
        if (systemListener != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(systemListener);
            }
        }
    }

    public void cancelLocationRequest2(Context context, String tag) {
        stopLocationUpdates(context, tag);
    }
}
