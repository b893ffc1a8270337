package app.briraria;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadioInfo;
import com.solrovia.garrabex.sdk.jalsalin.FavoriteStation;
import com.solrovia.garrabex.sdk.jalsalin.FollowedPodcastDataSet;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.Podcast;
import com.solrovia.garrabex.sdk.jalsalin.TalkStation;
import com.solrovia.garrabex.sdk.player.MediaSource;

import app.iheart.favorites.JalsaLinPlaylistManager;
import app.iheart.favorites.StationFavoriteHelper;

import java.security.MessageDigest;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app side of JalsaLin: the signed-in check on the stored credentials, the device id and
 * digest used to sign in a device, the preset (de)serialization of stations, the shared screen
 * caches (which screens must reload, the playlist and favourite helpers) and the device the
 * JalsaLin screens play on.
 */
public class JalsaLinHelper {

    private static final JalsaLinHelper instance = new JalsaLinHelper();

    private static Context appContext;

    private DeviceGroup listener;
    private List devices;
    private JalsaLinPlaylistManager playlistManager;
    private StationFavoriteHelper favoriteHelper;
    private volatile boolean syncing;

    private JalsaLinHelper() {
    }

    public static JalsaLinHelper getInstance() {
        return instance;
    }

    /**
     * Whether a JalsaLin account is stored: a user name with a password, or a device signed in by
     * activation code.
     */
    public static boolean hasCredentials(Context context) {
        remember(context);
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        String username = prefs.getString2("jalsalin_username", null);
        if (username == null || username.isEmpty()) {
            return false;
        }
        String password = prefs.getString2("jalsalin_password", null);
        String externalId = prefs.getString2("jalsalin_device_external_id", null);
        return (password != null && !password.isEmpty()) || (externalId != null && !externalId.isEmpty());
    }

    /**
     * This device's id, as JalsaLin registers and activates it.
     */
    public static String getDeviceId() {
        Context context = appContext;
        String id = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        return id != null ? id : "";
    }

    /**
     * Lower-case hex SHA-1 of the text's UTF-8 bytes.
     */
    public static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The image of a custom station: its own image, else the image of the artist it was made from.
     */
    public static String buildImageUrl(CustomRadioInfo radioInfo, ImageUtils.ImageSize size) {
        if (radioInfo.getImageUrl() != null && !radioInfo.getImageUrl().isEmpty()) {
            return radioInfo.getImageUrl();
        }
        return ImageUtils.getScaledImageUrl(String.valueOf(radioInfo.getSeedArtistId()), ImageUtils.ImageType.TYPE_ARTIST, size);
    }

    /**
     * Tells the user that signing in failed, in words for the failure.
     */
    public static void showError(Activity activity, JalsaLinErrorCode status) {
        if (activity == null) {
            return;
        }
        int message;
        if (status == JalsaLinErrorCode.COULDNT_RESOLVE_HOST || status == JalsaLinErrorCode.OPERATION_TIMEDOUT) {
            message = StringResourceIds.errorGeneric;
        } else {
            message = StringResourceIds.loginErrorGeneric;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private static void remember(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Which JalsaLin screens must reload their lists.
     */
    public RequestKeyTracker getPodcastCache() {
        return RequestKeyTracker.getInstance();
    }

    public synchronized JalsaLinPlaylistManager getResourceCache(Context context) {
        remember(context);
        if (playlistManager == null) {
            playlistManager = new JalsaLinPlaylistManager(appContext);
        }
        return playlistManager;
    }

    public synchronized StationFavoriteHelper getImageCache(Context context) {
        remember(context);
        if (favoriteHelper == null) {
            favoriteHelper = new StationFavoriteHelper(appContext, LocalBroadcastManager.getInstance(appContext));
        }
        return favoriteHelper;
    }

    public synchronized DeviceGroup getListener() {
        return listener;
    }

    /**
     * The device the JalsaLin screens were opened for and the devices of its session; null once
     * the session's device is paired and playing.
     */
    public synchronized void init(DeviceGroup listener, List devices) {
        this.listener = listener;
        this.devices = devices;
    }

    public synchronized List getDevices() {
        return devices;
    }

    /**
     * A station, custom station, talk station or playlist state as kept in a preset.
     */
    public String toJson(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * The preset's kept object for its source; null for a source that is not JalsaLin's.
     */
    public Object deserialize(String json, MediaSource source) {
        if (json == null || source == null) {
            return null;
        }
        Gson gson = new Gson();
        switch (source) {
            case JALSALIN_LIVE_RADIO:
                return gson.fromJson(json, LiveStation.class);
            case JALSALIN_CUSTOM_RADIO:
                return gson.fromJson(json, CustomRadioInfo.class);
            case JALSALIN_CUSTOM_TALK:
                return gson.fromJson(json, TalkStation.class);
            case JALSALIN_PLAYLIST:
                return gson.fromJson(json, SyncState.class);
            default:
                return null;
        }
    }

    /**
     * After a sign-in: loads the account's favourite stations and followed shows into the session
     * and marks the screens that show them for reload.
     */
    public void syncData(EncryptedPrefs settings) {
        JalsaLinManager manager = JalsaLinManager.getInstance();
        FavoriteStation[] favorites = manager.getFavoriteStations(0, 100);
        if (favorites != null) {
            manager.saveFavorites(favorites);
        }
        FollowedPodcastDataSet followed = manager.getFollowedPodcasts(100);
        if (followed != null && followed.getErrors() == null && followed.getPodcasts() != null) {
            ArrayList<Integer> showIds = new ArrayList<>();
            for (Podcast podcast : followed.getPodcasts()) {
                if (podcast != null) {
                    showIds.add(podcast.getPodcastId());
                }
            }
            manager.setPlaylistItems(showIds);
        }
        settings.putString("jalsalin_synced_at", String.valueOf(System.currentTimeMillis()));
        getPodcastCache().add("MyStationsFragment", null);
        getPodcastCache().add("ForYouFragment", null);
        getPodcastCache().add("MyPlaylistsFragment", null);
    }

    /**
     * Fills the local directory caches (genres, states, cities) in the background if they are not
     * cached yet.
     */
    public void prefetchIfNeeded(Activity activity) {
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        remember(context);
        syncing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JalsaLinManager manager = JalsaLinManager.getInstance();
                try {
                    manager.getGenres(context, true);
                    manager.getStates(context);
                    manager.getCities(context);
                } catch (JalsaLinException e) {
                    e.printStackTrace();
                } finally {
                    syncing = false;
                }
            }
        }).start();
    }

    /**
     * Whether the directory caches are being filled (see prefetchIfNeeded).
     */
    public boolean isSyncing() {
        return syncing;
    }
}
