package app.briraria;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.music.auth.ServiceAuthenticator;
import app.preset2.Preset;
import app.preset.ui2.AbstractPresetFragment;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadioInfo;
import com.solrovia.garrabex.sdk.jalsalin.PlayedFromType;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.ImageUtils;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.StationType;
import com.solrovia.garrabex.sdk.jalsalin.StreamingUrlInfo;
import com.solrovia.garrabex.sdk.jalsalin.TalkStation;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Handles jalsaLin presets: creating presets from the current playback state, starting
 * playback of a preset and signing in to the service.
 */
public class JalsaLinPresetHandler implements ServiceAuthenticator, PresetProvider {

    /**
     * Created eagerly when the class loads.
     */
    private static final JalsaLinPresetHandler INSTANCE = new JalsaLinPresetHandler();

    /*
     * Private singleton constructor to enforce single instance.
     */
    private JalsaLinPresetHandler() {
        // Do nothing.
    }

    /**
     * Retrieves the singleton instance of this class.
     *
     * @return the singleton instance
     */
    public static JalsaLinPresetHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the unique provider ID.
     *
     * @return an integer corresponding to a String resource ID with a unique value
     */
    @Override
    public int getProviderId() {
        return R.string.about_preset_jalsalin;
    }

    /**
     * Sets the current Zone listener for errors.
     *
     * @param listener the listener this class will provide error updates to
     */
    @Override
    public void setSessionListener(ZoneId listener) {
        JalsaLinManager.getInstance().setPlaybackCallback(listener);
    }

    /**
     * Attempts to start playing a preset from this service.
     *
     * @param preset   the preset to start playing
     * @param listener the player callback
     * @return the result of starting playback, {@link PlaybackError#INVALID_METADATA} on failure
     */
    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId listener) {
        String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);
        JalsaLinManager heartRadioManager = JalsaLinManager.getInstance();
        // The preset's stored display name chooses the branch. Sources not handled by the switch
        // return INVALID_METADATA.
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        try {
            switch (source) {
                case JALSALIN_PLAYLIST:
                    // The extra data is read back as the same SyncState that createPreset wrote
                    // for playlists.
                    SyncState state = (SyncState) JalsaLinHelper.getInstance()
                            .deserialize(preset.getPresetExtraData(), source);
                    String stationId = preset.getPresetPath();
                    // Requested only when the preset path is non-empty and the state holds ids.
                    // 1000 matches the cap in createPreset, and the count is the number of stored
                    // ids. Otherwise the info is null, and the method returns INVALID_METADATA.
                    StreamingUrlInfo streamingUrlInfo = (StringUtils.isNotEmpty(stationId) && state.getIds() != null && state.getIds().length > 0) ? heartRadioManager.getStreamingUrl(stationId,
                            StationType.STATION_COLLECTION.ordinal(),
                            PlayedFromType.PLAYED_FROM_TYPE_PLAYLIST_COLLECTION.ordinal(),
                            1000, state.getIds(), state.getIds().length, -1) : null;
                    if ((null == streamingUrlInfo) || streamingUrlInfo.getErrors() != null) {
                        return PlaybackError.INVALID_METADATA;
                    } else {
                        // Unique ids are restored only when the item count equals the stored id
                        // count. They are paired by index, and only where the ids agree. Example:
                        // ids [5, 9] with names ["a", "b"]; an item at index 1 with id 9 gets "b".
                        if (streamingUrlInfo.getStreamItems() != null && streamingUrlInfo.getStreamItems().length == state.getIds().length) {
                            for (int index = 0; index < streamingUrlInfo.getStreamItems().length; index++) {
                                if (streamingUrlInfo.getStreamItems()[index].getItemContent().getId() == state.getIds()[index]) {
                                    streamingUrlInfo.getStreamItems()[index].getItemContent().setUniqueId(state.getNames()[index]);
                                }
                            }
                        }
                        streamingUrlInfo.setPlaylistId(stationId);
                        streamingUrlInfo.setPlaylistName(preset.getPresetContainer());
                        // The owner id comes back from the timestamp field, where createPreset
                        // stored it.
                        streamingUrlInfo.setOwnerId(state.getTimestamp());
                        // Fall back to the preset's image when the stream has none.
                        if (StringUtils.isEmpty(streamingUrlInfo.getImageUrl())) {
                            streamingUrlInfo.setImageUrl(preset.getPresetArtUrl());
                        }
                        // Playback starts at item 0 with the preset's shuffle and repeat settings.
                        return heartRadioManager.createStreamPlayer(streamingUrlInfo, 0, preset.isShuffleEnabled(), preset.getRepeatModeEnum(), listener);
                    }
                case JALSALIN_LIVE_RADIO:
                    LiveStation station = (LiveStation) JalsaLinHelper.getInstance()
                            .deserialize(preset.getPresetExtraData(), source);
                    return heartRadioManager.createLiveStationPlayer(station, listener);
                case JALSALIN_CUSTOM_RADIO:
                    CustomRadioInfo radioInfo = (CustomRadioInfo) JalsaLinHelper.getInstance()
                            .deserialize(preset.getPresetExtraData(), source);
                    // The preset path is parsed as an integer. A non-numeric path throws
                    // NumberFormatException, which is not caught here.
                    return heartRadioManager.createCustomRadioPlayer(radioInfo, Integer.valueOf(preset.getPresetPath()), listener);
                case JALSALIN_CUSTOM_TALK:
                    TalkStation talkStation = (TalkStation) JalsaLinHelper.getInstance()
                            .deserialize(preset.getPresetExtraData(), source);
                    return heartRadioManager.createTalkPlayer(talkStation, Integer.valueOf(preset.getPresetPath()), listener);
            }
            return PlaybackError.INVALID_METADATA;
        } catch (JalsaLinException e) {
            return PlaybackError.INVALID_METADATA;
        }

    }

    /**
     * Compares two presets provided by the service and returns if they are the same.
     *
     * @param a the first preset
     * @param b the preset to compare first preset with
     * @return true if they are the same preset, false otherwise
     */
    @Override
    public boolean isSamePreset(Preset a, Preset b) {
        MediaSource source = MediaSource.fromDisplayName(a.getAudioContentSourceDescription());
        // Compared as sets, so order and duplicates do not count. Example: [1, 2, 2] matches [2,
        // 1].
        boolean deviceIdsMatch = new HashSet(a.getDeviceIds()).equals(new HashSet(b.getDeviceIds()));
        // The source is taken from a only. Playlists match on container and path; other sources
        // match on name and art URL.
        if (source == MediaSource.JALSALIN_PLAYLIST) {
            return deviceIdsMatch
                    && a.getPresetContainer().equals(b.getPresetContainer())
                    && a.getPresetPath().equals(b.getPresetPath());
        } else {
            return deviceIdsMatch
                    && a.getPresetName().equals(b.getPresetName())
                    && a.getPresetArtUrl().equals(b.getPresetArtUrl());
        }
    }

    /**
     * Specifies if JalsaLin requires primary Device selection
     *
     * @return true
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Creates a preset based on the current playback state.
     *
     * @return a preset based on the current playback state in the service or {@code null} if one cannot be created.
     */
    @Override
    public PresetInfo getPresetInfo() {
        // title, extraData and the current track id must all end up non-null, or the method
        // returns null.
        String title = null;
        String description = "";
        String extraData = null;
        String trackCount = "";
        String artUrl = "";
        boolean isShuffleEnabled = false;
        boolean isRepeatModeEnabled = false;
        RepeatMode initialRepeatMode = RepeatMode.REPEAT_OFF;
        JalsaLinManager heartRadioManager = JalsaLinManager.getInstance();
        JalsaLinHelper manager = JalsaLinHelper.getInstance();
        MediaSource source = heartRadioManager.getPlaybackState();
        if (null != source) {
            switch (source) {
                case JALSALIN_LIVE_RADIO:
                    LiveStation liveStation = heartRadioManager.getCurrentLiveStation();
                    if (null != liveStation) {
                        title = liveStation.getName();
                        artUrl = ImageUtils.getScaledImageUrl(String.valueOf(liveStation.getId()), ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_LARGE);
                        extraData = manager.toJson(liveStation);
                    }
                    break;
                case JALSALIN_PLAYLIST:
                    StreamingUrlInfo streamingUrlInfo = heartRadioManager.getStreamingUrlInfo();
                    if ((null != streamingUrlInfo) && (streamingUrlInfo.getStreamItemIds() != null)
                            && (streamingUrlInfo.getStreamItemUniqueIds() != null)) {
                        title = streamingUrlInfo.getPlaylistName();
                        // For playlists, the trackCount slot carries the playlist id.
                        trackCount = streamingUrlInfo.getPlaylistId();
                        description = streamingUrlInfo.getPlaylistName();
                        artUrl = streamingUrlInfo.getImageUrl();
                        int[] ids = streamingUrlInfo.getStreamItemIds();
                        String[] names = streamingUrlInfo.getStreamItemUniqueIds();
                        // Capped at 1000 items to match the limit used in createPlayer. Example:
                        // 1500 ids keep the first 1000 ids and the first 1000 names.
                        if (streamingUrlInfo.getStreamItemIds().length > 1000) {

                            ids = Arrays.copyOfRange(streamingUrlInfo.getStreamItemIds(), 0, 1000);
                            names = Arrays.copyOfRange(streamingUrlInfo.getStreamItemUniqueIds(), 0, 1000);
                        }
                        SyncState syncState = new SyncState();
                        syncState.setIds(ids);
                        syncState.setNames(names);
                        // The owner id travels in the timestamp field; createPlayer reads it back
                        // into setOwnerId.
                        syncState.setTimestamp(streamingUrlInfo.getOwnerId());
                        extraData = manager.toJson(syncState);
                    }
                    // These flags are set even when the playlist info is missing; extraData then
                    // stays null, and the method returns null.
                    isShuffleEnabled = true;
                    isRepeatModeEnabled = true;
                    initialRepeatMode = (heartRadioManager.getRepeatSetting() != null) ?
                            heartRadioManager.getRepeatSetting() : initialRepeatMode;
                    break;
                case JALSALIN_CUSTOM_RADIO:
                    CustomRadioInfo radioInfo = heartRadioManager.getCurrentCustomRadio();
                    if (radioInfo != null) {
                        title = radioInfo.getName();
                        artUrl = JalsaLinHelper.buildImageUrl(radioInfo, ImageUtils.ImageSize.SIZE_LARGE);
                        extraData = manager.toJson(radioInfo);
                    }
                    // For custom radio the trackCount slot holds the cache version; for talk it
                    // holds the total count.
                    trackCount = heartRadioManager.getCacheVersion() + "";

                    break;
                case JALSALIN_CUSTOM_TALK:
                    TalkStation station = heartRadioManager.getTalkStation();
                    if (null != station) {
                        title = station.getName();
                        artUrl = ImageUtils.getScaledImageUrl(String.valueOf(station.getSeedShow()),
                                ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_LARGE);
                        extraData = manager.toJson(station);
                    }
                    trackCount = heartRadioManager.getTotalCount() + "";
                    break;
            }
            // A preset needs a current track id; without one the method returns null.
            String contentSourceId = heartRadioManager.getCurrentTrackId();

            if (null == title || null == description || null == extraData || null == contentSourceId) {
                return null;
            }
            return new PresetInfo(source.getDisplayName(), title, artUrl, description,
                    trackCount, extraData, "", contentSourceId, isShuffleEnabled, heartRadioManager.isShuffled(),
                    isRepeatModeEnabled, initialRepeatMode, false);
        }
        return null;
    }

    /**
     * Begins sign in the service/account.
     *
     * @param primaryDevice the primary device to sign in as
     * @param username      the username to log in as, may be null
     * @return the result of this call
     */
    @Override
    public ServiceAuthenticator.SignInResult signIn(DeviceGroup primaryDevice, String username) {
        JalsaLinManager heartRadioManager = JalsaLinManager.getInstance();

        // The current track id is compared with username, ignoring case. An empty id fails, and a
        // different one returns USER_DIFFERENT.
        if (StringUtils.isEmpty(heartRadioManager.getCurrentTrackId())) {
            return SignInResult.SIGN_IN_FAILED;
        }

        if (heartRadioManager.getCurrentTrackId().equalsIgnoreCase(username)) {
            if (heartRadioManager.isAuthenticated()) {
                return SignInResult.SIGNED_IN;
            } else {
                try {
                    if (heartRadioManager.hasPremium()) {
                        // The same timestamp is passed as an argument and also goes into the
                        // hashed input.
                        String timeStamp = String.valueOf(System.currentTimeMillis());
                        heartRadioManager.loginWithCredentials(JalsaLinHelper.getDeviceId(), timeStamp,
                                JalsaLinHelper.sha1("YOUR_JALSALIN_KEY" + JalsaLinHelper.getDeviceId() + timeStamp), false);
                    } else {
                        heartRadioManager.login(username, heartRadioManager.getPodcastTitle(username));
                    }
                    return SignInResult.SIGNED_IN;
                } catch (JalsaLinException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    return SignInResult.SIGN_IN_FAILED;
                }
            }
        } else {
            return SignInResult.USER_DIFFERENT;
        }
    }

    /**
     * Initializes {@link JalsaLinManager} for this device.
     *
     * @param context       a reference to a context used for {@link JalsaLinManager}
     * @param primaryDevice must not be null
     * @param preset        the Preset being played
     * @return always true
     */
    @Override
    public boolean checkSignedIn(Context context, DeviceGroup primaryDevice, Preset preset) {
        // Runs on every call, and the method returns true whatever the outcome.
        JalsaLinManager.getInstance().initialize(context, JalsaLinHelper.getDeviceId(), "Play-Fi", "YW5kcm9pZHwzfGpzb258NC4w");
        return true;
    }

    /**
     * Indicates which runtime permissions this service needs to perform this action properly.
     *
     * @return an array of permissions as strings as defined by {@link android.Manifest.permission}
     */
    @Override
    public String[] getRequiredPermissions() {
        return new String[]{ Manifest.permission.READ_PHONE_STATE };
    }

    /**
     * Requests the Music Service Activity login screen so the user can sign in.
     *
     * @param context          a reference to a context
     * @param primaryDevice    must not be null
     * @param username         the username to login with
     * @param password         the password to login with
     * @param loginSecret      service's login secret
     * @param additionalParams additional parameters, service dependent
     * @param playbackType     {@link AbstractPresetFragment.PlaybackType} the type of playback that should occur after a sign-in attempt
     * @param serviceName      the name of the service for which we are signing in
     */
    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup primaryDevice, String username, String password, String loginSecret, String additionalParams, AbstractPresetFragment.PlaybackType playbackType, String serviceName) {
        Intent msaLoginIntent = new Intent();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device", primaryDevice);
        args.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
        args.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", serviceName);
        args.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
        // The login screen is requested for JALSALIN_LIVE_RADIO, whatever source the preset
        // uses.
        args.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.JALSALIN_LIVE_RADIO);
        msaLoginIntent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        msaLoginIntent.putExtras(args);
        // Sent as a local broadcast, so only receivers inside this app see it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(msaLoginIntent);
    }

}
