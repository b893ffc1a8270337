package com.solrovia.garrabex.rhapsody.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;
import app.rhapsody.favorites.ContentType;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Single shared handler that serves both as the sign-in check and the preset source for Rhapsody:
 * a saved track container (album, artist, genre, playlist, favourites, library, top tracks) or a
 * saved radio station is played again through the shared RhapsodyService.
 */
public class RhapsodyPresetHandler implements ServiceAuthenticator, PresetProvider {

    /**
     * At most this many tracks of a container are loaded for a preset.
     */
    private static final int PRESET_TRACK_COUNT = 50;

    private static final RhapsodyPresetHandler instance = new RhapsodyPresetHandler();

    private RhapsodyPresetHandler() {
    }

    public static RhapsodyPresetHandler getInstance() {
        return instance;
    }

    @Override
    public int getProviderId() {
        return -1;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        RhapsodyService.getInstance().setZone(zoneId);
    }

    /**
     * The tracks of the preset's container, or null when its content type is unknown.
     */
    private RhapsodyTrackResultSet loadTracks(Preset preset) {
        final RhapsodyService service = RhapsodyService.getInstance();
        final ContentType contentType = ContentType.fromValue(preset.getPresetExtraData());
        final String path = preset.getPresetPath();
        if (contentType == null) {
            return null;
        }
        switch (contentType) {
            case ALBUM:
                return service.getAlbumTracks(path, PRESET_TRACK_COUNT, 0);
            case ARTIST:
                return service.getArtistTopTracks(path, 0, PRESET_TRACK_COUNT);
            case GENRE:
                return service.getGenreTopTracks(path, 0, PRESET_TRACK_COUNT);
            case PLAYLIST:
                return service.getPlaylistTracks(path, 0, PRESET_TRACK_COUNT);
            case FAVORITE:
                return service.getFavoriteTracks(TypeEnum.TRACK, PRESET_TRACK_COUNT, 0);
            case USER_LIBRARY_TRACKS:
                return service.getLibraryTracks(0, PRESET_TRACK_COUNT);
            case TOP:
                return service.getTopTracks(0, PRESET_TRACK_COUNT, RangeEnum.WEEK);
            default:
                return null;
        }
    }

    @Override
    public boolean isSamePreset(Preset preset1, Preset preset2) {
        return preset1.getPresetName().equals(preset2.getPresetName())
                && preset1.getPresetArtUrl().equals(preset2.getPresetArtUrl())
                && preset1.getPresetContainer().equals(preset2.getPresetContainer())
                && preset1.getPresetPath().equals(preset2.getPresetPath())
                && new HashSet<>(preset1.getDeviceIds()).equals(new HashSet<>(preset2.getDeviceIds()));
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zoneId) {
        final RhapsodyService service = RhapsodyService.getInstance();
        if (MediaSource.RHAPSODY_RADIO.getDisplayName().equals(preset.getAudioContentSourceDescription())) {
            // A radio preset keeps the station id as its path.
            StationData station = new StationData();
            station.setId(preset.getPresetPath());
            station.setName(preset.getPresetName());
            return service.loadStation(station, zoneId);
        }
        if (StringUtils.isEmpty(preset.getPresetExtraData())) {
            return PlaybackError.INVALID_URL;
        }
        RhapsodyTrackResultSet resultSet = loadTracks(preset);
        if (resultSet == null || resultSet.getTracks() == null || resultSet.getTracks().length == 0) {
            return PlaybackError.INVALID_URL;
        }
        // Each track carries the preset's container, so a preset made again from the playing track
        // names the same container.
        for (TrackData track : resultSet.getTracks()) {
            track.setContainerName(preset.getPresetContainer());
            track.setContainerId(preset.getPresetPath());
            track.setContainerImageUrl(preset.getPresetArtUrl());
            track.setTracksProviderEnum(preset.getPresetExtraData());
        }
        PlaybackError result = service.loadTracks(new ArrayList<>(Arrays.asList(resultSet.getTracks())), 0, zoneId, false);
        if (result == PlaybackError.NO_ERROR) {
            service.setShuffleEnabled(preset.isShuffleEnabled());
            service.setRepeatMode(preset.getRepeatModeEnum());
        }
        return result;
    }

    @Override
    public boolean isEnabled() {
        final RhapsodyService service = RhapsodyService.getInstance();
        return service.getCurrentStation() != null || service.getCurrentTrack() != null;
    }

    @Override
    public PresetInfo getPresetInfo() {
        final RhapsodyService service = RhapsodyService.getInstance();
        final String accountName = service.getUsername();
        if (accountName == null) {
            return null;
        }
        final StationData station = service.getCurrentStation();
        if (service.getMediaSource() == MediaSource.RHAPSODY_RADIO && station != null) {
            return new PresetInfo(MediaSource.RHAPSODY_RADIO.getDisplayName(), station.getName(),
                    RhapsodyImageUrls.getImageUrl(station.getId(), RhapsodyImageUrls.ImageType.TYPE_STATION, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM),
                    station.getName(), station.getId(), "", "", accountName, true, false, true, service.getRepeatMode(), false);
        }
        final TrackData track = service.getCurrentTrack();
        if (track == null) {
            return null;
        }
        final String name = track.getContainerName();
        final String path = track.getContainerId();
        final String extraData = track.getTracksProviderEnum();
        final String imageUrl = track.getContainerImageUrl();
        if (name == null || path == null || extraData == null) {
            return null;
        }
        return new PresetInfo(MediaSource.RHAPSODY_TRACK.getDisplayName(), name, imageUrl != null ? imageUrl : "",
                name, path, extraData, "", accountName, true, service.isShuffleEnabled(), true, service.getRepeatMode(), false);
    }

    @Override
    public SignInResult signIn(DeviceGroup primaryDevice, String username) {
        final RhapsodyService service = RhapsodyService.getInstance();
        final String currentUsername = service.getUsername();
        if (StringUtils.isEmpty(currentUsername)) {
            return SignInResult.SIGN_IN_FAILED;
        }
        if (!currentUsername.equals(username)) {
            // A different stored account is reported rather than replaced.
            return SignInResult.USER_DIFFERENT;
        }
        return service.isLoggedIn() ? SignInResult.SIGNED_IN : SignInResult.SIGN_IN_FAILED;
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup primaryDevice, Preset preset) {
        final RhapsodyService service = RhapsodyService.getInstance();
        if (!service.isSessionActive()) {
            service.initialize(context, BrandConstants.brand);
        }
        return service.isLoggedIn();
    }

    @Override
    public String[] getRequiredPermissions() {
        return null;
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup primaryDevice, String username, String password,
                                           String browserUrl, String browserTitle,
                                           AbstractPresetFragment.PlaybackType playbackType, String presetName) {
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device", primaryDevice);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", presetName);
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.RHAPSODY_TRACK);
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
