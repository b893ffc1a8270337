/*
 * Connects presets to the Veltabex service as one eagerly created instance. createPlayer turns a
 * preset's container and path into a track list from the matching source, tags each track with the
 * preset's details, and queues them on the zone. getPresetInfo later reads those tags back from
 * the current track to describe what is playing. The sign-in methods check whether the stored user
 * ID matches, log in or initialize the manager, and request the login screen through a local
 * broadcast.
 */
package app.pririlor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides Veltabex specific preset features and methods.
 */
public class VeltabexPresetProvider implements PresetProvider, ServiceAuthenticator {

    /**
     * Created when the class loads. The private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final VeltabexPresetProvider instance = new VeltabexPresetProvider();

    private VeltabexPresetProvider() {
    }

    public static VeltabexPresetProvider getInstance() {
        return instance;
    }

    @Override
    public int getProviderId() {
        return R.string.veltabex;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        VeltabexManager.getInstance().addPlaybackListener(zoneId);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zoneId) {
        String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);

        VeltabexManager veltabexManager = VeltabexManager.getInstance();
        try {
            ArrayList<Track> trackArrayList;

            // A container string that matches no PlayerContentType constant throws
            // IllegalArgumentException, which is reported as INVALID_URL.
            PlayerContentType contentType = PlayerContentType.valueOf(preset.getPresetContainer().toUpperCase(Locale.ROOT));
            TrackDataSet dataSet = null;
            // Only the four listed content types fetch tracks. Any other valid type leaves dataSet
            // null, so the preset is reported as INVALID_URL.
            switch (contentType) {
                case ALBUM:
                    // Each source is read from offset 0 with a limit of 1000, so only the first
                    // 1000 tracks of a container are queued.
                    dataSet = veltabexManager.getAlbumDetails(preset.getPresetPath(), 0, 1000).getTrackDataSet();
                    break;
                case PLAYLIST:
                    dataSet = veltabexManager.getPlaylistWithExtras(preset.getPresetPath(), VeltabexTypes.PlaylistExtra.EXTRA_TRACKS, 0, 1000).getTrackDataSet();
                    break;
                case FAVORITE:
                    // Favorite presets play the featured tracks and do not use the preset path.
                    dataSet = veltabexManager.getFeaturedTracks(0, 1000);
                    break;
                case PURCHASED:
                    dataSet = veltabexManager.getUserPurchases("", "", false, VeltabexTypes.PurchaseType.TRACKS, 0, 1000).getTrackDataSet();
                    break;
            }

            // A missing data set or an empty track array returns INVALID_URL before any playback
            // starts.
            if (dataSet == null || dataSet.getItems() == null || dataSet.getItems().length <= 0) {
                return PlaybackError.INVALID_URL;
            } else {
                // Each track is tagged with the preset's container, so getPresetInfo can later
                // rebuild the preset from the playing track.
                for (Track track : dataSet.getItems()) {
                    track.setContainerName(preset.getPresetName());
                    track.setContainerId(preset.getPresetPath());
                    track.setContainerImageUrl(preset.getPresetArtUrl());
                    track.setContentTypeString(preset.getPresetContainer());
                }
                // The tracks are copied into a new ArrayList so the queue gets a list it can
                // change, not a fixed-size array view.
                trackArrayList = new ArrayList(Arrays.asList(dataSet.getItems()));
            }

            // The queue starts at index 0 with the preset's shuffle flag. Its result is returned
            // as is.
            PlaybackError playbackError = veltabexManager.playQueue(trackArrayList, 0, true, preset.isShuffleEnabled(), zoneId);
            // Shuffle and repeat mode are applied to the manager only after playback started
            // without error.
            if(playbackError == PlaybackError.NO_ERROR) {
                veltabexManager.setShuffle(preset.isShuffleEnabled());
                veltabexManager.setRepeatMode(preset.getRepeatModeEnum());
            }
            return playbackError;
        } catch(VeltabexException | IllegalArgumentException ce) {
            return PlaybackError.INVALID_URL;
        }
    }

    @Override
    public boolean isSamePreset(Preset presetA, Preset presetB) {
        // Presets match when the container and path are equal and they target the same set of
        // devices, ignoring order and repeats. For example, device IDs [a, b] and [b, a, a] match.
        return presetA.getPresetContainer().equals(presetB.getPresetContainer()) && presetA.getPresetPath().equals(presetB.getPresetPath()) &&
                new HashSet<>(presetA.getDeviceIds()).equals(new HashSet<>(presetB.getDeviceIds()));
    }

    @Override
    public boolean isEnabled() {
        // The provider counts as enabled whenever the manager holds a non-blank auth token.
        return StringUtils.isNotBlank(VeltabexManager.getInstance().getAuthToken());
    }

    @Override
    public com.solrovia.garrabex.preset.PresetInfo getPresetInfo() {
        VeltabexManager veltabexManager = VeltabexManager.getInstance();
        MediaSource mediaSource = MediaSource.VELTABEX_TRACK;
        // Every field comes from the tags createPlayer set on the tracks, so the current track's
        // container name serves as both subtitle and name.
        Track currentTrack = veltabexManager.getCurrentTrack();
        String subtitle = currentTrack.getContainerName();
        String artUrl = currentTrack.getContainerImageUrl();
        String contentType = currentTrack.getContentType();
        String path = currentTrack.getContainerId();
        String name = currentTrack.getContainerName();
        String username = veltabexManager.getUserId();
        return new com.solrovia.garrabex.preset.PresetInfo(mediaSource.getDisplayName(), subtitle, artUrl, contentType, path, name, "", username, true, veltabexManager.isShuffle(), true, veltabexManager.getRepeatMode(), false);
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.READ_PHONE_STATE};
    }

    @Override
    public SignInResult signIn(DeviceGroup deviceGroup, String username) {
        VeltabexManager veltabexManager = VeltabexManager.getInstance();
        // With no stored user ID, sign-in fails without checking the requested username.
        if (StringUtils.isBlank(veltabexManager.getUserId())) {
            return SignInResult.SIGN_IN_FAILED;
        }
        // Same user: already logged in returns SIGNED_IN at once, otherwise a login with that
        // user's stream URL is attempted and a VeltabexException returns SIGN_IN_FAILED. A
        // different user returns USER_DIFFERENT.
        if (veltabexManager.getUserId().equals(username)) {
            try {
                if (veltabexManager.isLoggedIn()) {
                    return SignInResult.SIGNED_IN;
                }
                veltabexManager.login(username, veltabexManager.getStreamUrl(username), VeltabexSessionManager.getCurrentUser());
                return SignInResult.SIGNED_IN;
            } catch (VeltabexException e) {
                return SignInResult.SIGN_IN_FAILED;
            }
        }
        return SignInResult.USER_DIFFERENT;
    }

    /**
     * Initializes the Veltabex manager.
     *
     * @param context the current context
     * @return false if initialization failed, true otherwise
     */
    @Override
    public boolean checkSignedIn(Context context, DeviceGroup primaryDevice, Preset preset) {
        try {
            // The result reflects only whether the manager initializes. The device and preset
            // arguments are not inspected.
            VeltabexManager.getInstance().init(context);
        } catch (VeltabexException e) {
            return false;
        }
        return true;
    }

    @Override
    public void startSignInWithCredentials(Context context,
                                           DeviceGroup primaryDevice,
                                           String usernameEntered,
                                           String locationName,
                                           String presetName,
                                           String passwordEntered,
                                           AbstractPresetFragment.PlaybackType playbackType,
                                           String serviceName) {
        // The extras carry the primary device, entered username, service name, media source and
        // playback type. The other arguments are not added.
        Intent intent = new Intent();

        // Extras for the sign-in activity intent
        Bundle extras = new Bundle();
        extras.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device", primaryDevice);
        extras.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", usernameEntered);
        extras.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", serviceName);
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.VELTABEX_TRACK);
        extras.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);

        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(extras);

        // Request the music service login screen
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
