/*
 * Acts as the preset provider and sign-in handler for one music service, reached through the
 * single instance from getInstance. createPlayer restores playback from a saved preset: it decodes
 * the preset's extra data as either a station or a media selection. For a selection it fetches up
 * to 500 tracks, stamps each with the preset's container details, and plays them. getPresetInfo
 * goes the other way, turning whatever BrivalorManager currently plays into a PresetInfo, or null
 * when a required piece is missing. Every method works through the shared BrivalorManager and
 * BrivaLorSingleton instances rather than state of its own.
 */
package app.brivalor.fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.brivalor.lists.TracksProviderType;
import app.music.auth.ServiceAuthenticator;
import app.preset2.Preset;

import com.solrovia.garrabex.brivalor.BrivaLorSingleton;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.Album;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.LoginDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.TrackPlaylistDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import brivalor.ImageSize;

import util.StringUtils;

import app.preset.ui2.AbstractPresetFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class BrivaLorPresetService implements ServiceAuthenticator, PresetProvider {

    /**
     * Private so that the static instance field is the only object; callers reach it through
     * getInstance.
     */
    private BrivaLorPresetService() {

    }

    public static BrivaLorPresetService getInstance() {
        return instance;
    }

    @Override
    public int getProviderId() {
        return -1;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        // Hands the zone straight to BrivalorManager.setListener; this class keeps no session
        // state of its own.
        BrivalorManager.getInstance().setListener(zoneId);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zoneId) {
        String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);
        BrivalorManager brivalorManager = BrivalorManager.getInstance();
        PlaybackError playbackError = PlaybackError.NO_ERROR;
        // The preset's source description decides how the extra data is decoded: any value other
        // than BRIVALOR_TRACK goes to the station branch.
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        try {
            if (source != MediaSource.BRIVALOR_TRACK) {
                Station station = (Station) BrivaLorSingleton.getInstance().deserialize(preset.getPresetExtraData(), source);
                playbackError = brivalorManager.playStation(station, zoneId);
            } else {
                MediaSelection mediaSelection = (MediaSelection) BrivaLorSingleton.getInstance().deserialize(preset.getPresetExtraData(), source);
                // Selections with no media type, or with the SEARCH type, are not replayed;
                // playbackError stays NO_ERROR and nothing starts.
                if (mediaSelection != null && mediaSelection.getMediaType() != null && mediaSelection.getMediaType() != TracksProviderType.SEARCH) {
                    TrackDataSet trackDataSet = fetchPresetTracks(preset, mediaSelection);
                    // When the fetch yields nothing, the method returns the initial NO_ERROR
                    // without starting playback.
                    if (trackDataSet == null || trackDataSet.getTracks() == null) {
                        return playbackError;
                    }
                    ArrayList<Track> tracks = new ArrayList<>(Arrays.asList(trackDataSet.getTracks()));
                    // Playback starts from index 0 of the fetched list, and the preset's shuffle
                    // flag is passed into playTracks.
                    playbackError = brivalorManager.playTracks(tracks, 0, true, zoneId, preset.isShuffleEnabled());
                    // Shuffle and repeat are applied only after playTracks reports NO_ERROR, so a
                    // failed start leaves the manager's modes as they were.
                    if (playbackError == PlaybackError.NO_ERROR) {
                        brivalorManager.setShuffle(preset.isShuffleEnabled());
                        brivalorManager.setRepeatMode(preset.getRepeatModeEnum());
                    }
                }
            }
        } catch (BrivaLorException e) {
            // The exception is only printed, and the method returns whatever playbackError held,
            // which is still NO_ERROR if the failure came before playStation or playTracks
            // returned.
            e.printStackTrace();
        }
        return playbackError;
    }

    @Override
    public boolean isSamePreset(Preset clipPreset, Preset presetToBeDeleted) {
        // Presets match when container and path are equal and they target the same devices in any
        // order. The id lists become sets, so order and duplicates are ignored: [a, b, a] equals
        // [b, a].
        return clipPreset.getPresetContainer().equals(presetToBeDeleted.getPresetContainer())
                && clipPreset.getPresetPath().equals(presetToBeDeleted.getPresetPath())
                && new HashSet<>(clipPreset.getDeviceIds()).equals(new HashSet<>(presetToBeDeleted.getDeviceIds()));
    }

    @Override
    public boolean isEnabled() {
        boolean ret = true;
        BrivalorManager brivalorManager = BrivalorManager.getInstance();
        MediaSource sourceType = brivalorManager.getSourceType();
        // A preset is disabled only while a track source plays with no current track id, or with
        // one that maps to the SEARCH provider type. Radio and every other source stay enabled.
        if (sourceType == MediaSource.BRIVALOR_TRACK &&
                (brivalorManager.getCurrentTrackId() == null || TracksProviderType.fromValue(brivalorManager.getCurrentTrackId()) == TracksProviderType.SEARCH)) {
            ret = false;
        }
        return ret;
    }

    @Override
    public PresetInfo getPresetInfo() {
        BrivalorManager brivalorManager = BrivalorManager.getInstance();
        BrivaLorSingleton brivaLorSingleton = BrivaLorSingleton.getInstance();
        MediaSource sourceType = brivalorManager.getSourceType();
        // These defaults stand when the source is neither radio nor track, or when no station or
        // track is present; the null check further down then makes the method return null.
        boolean shouldCheckContainersForEmptyOnString = false;
        boolean shuffleEnabled = false;
        boolean isCurrentContent = false;
        RepeatMode repeatMode = RepeatMode.REPEAT_OFF;

        String presetAudioContent = null;
        String presetContainer = null;
        String presetArtUrl = "";
        String presetContainerNameOrContentNameInCaseOfRadio = null;
        String presetExtraData = null;

        // With no current source there is nothing to save, so the method falls through to return
        // null.
        if (sourceType != null) {
            switch (sourceType) {
                case BRIVALOR_RADIO:
                    Station station = brivalorManager.getStation();
                    if (station != null) {
                        presetContainerNameOrContentNameInCaseOfRadio = station.getName();
                        String stationImageUrl = ImageUtility.getImageUrl(station.getImages(), ImageSize.MEDIUM);
                        // Station art falls back to the empty string when no medium image URL
                        // exists, so presetArtUrl is never null for radio.
                        if (stationImageUrl != null) {
                            presetArtUrl = stationImageUrl;
                        }
                        presetAudioContent = station.getName();
                        presetContainer = station.getId();
                        presetExtraData = brivaLorSingleton.serializeItem(station);
                        shouldCheckContainersForEmptyOnString = false;
                        isCurrentContent = false;
                    }
                    break;
                case BRIVALOR_TRACK:
                    Track track = brivalorManager.getCurrentTrack();
                    if (track != null) {
                        // For tracks the preset names the track's container, not the track, so the
                        // same text serves as both audio content and container name.
                        presetAudioContent = track.getContainerName();
                        presetContainerNameOrContentNameInCaseOfRadio = presetAudioContent;
                        String trackAlbumArtUrl = track.getContainerArtUrl();
                        Album album = track.getAlbum();
                        // Container art takes priority; album art is used only when the container
                        // art is empty and an album is present.
                        if (album != null && StringUtils.isEmpty(trackAlbumArtUrl)) {
                            trackAlbumArtUrl = ImageUtility.getImageUrl(album.getImages(), ImageSize.MEDIUM);
                        }
                        presetArtUrl = trackAlbumArtUrl;
                        presetContainer = track.getContainerId();
                        presetExtraData = brivaLorSingleton.serializeItem(track);
                        shouldCheckContainersForEmptyOnString = true;
                        isCurrentContent = true;
                    }
                    shuffleEnabled = brivalorManager.isInitialized();
                    // Repeat mode keeps REPEAT_OFF when the manager reports none.
                    if (brivalorManager.getRepeatMode() != null) {
                        repeatMode = brivalorManager.getRepeatMode();
                    }
                    break;
            }

            String accessToken = brivalorManager.getAccessToken();
            // All five values must be present. A station or track without a name, id or serialized
            // form, or a missing access token, gives null rather than a partial PresetInfo.
            if (null == presetAudioContent || null == presetContainerNameOrContentNameInCaseOfRadio || null == presetContainer || null == presetExtraData || null == accessToken) {
                return null;
            }

            // The empty string and the trailing false are the same fixed values in every
            // PresetInfo this provider builds.
            return new PresetInfo(sourceType.getDisplayName(),
                    presetAudioContent, presetArtUrl, presetContainerNameOrContentNameInCaseOfRadio, presetContainer, presetExtraData, "", accessToken,
                    shouldCheckContainersForEmptyOnString, shuffleEnabled, isCurrentContent,
                    repeatMode, false);
        }
        return null;
    }

    @Override
    public SignInResult signIn(DeviceGroup device, String userName) {
        BrivalorManager brivalorManager = BrivalorManager.getInstance();
        // There are three outcomes. With no token, sign-in fails. A token equal to userName is
        // checked further below. Any other token means a different user.
        if (StringUtils.isBlank(brivalorManager.getAccessToken())) {
            return SignInResult.SIGN_IN_FAILED;
        } else if (brivalorManager.getAccessToken().equals(userName)) {
            // While playing, the session is taken as live and no refresh is made.
            if (brivalorManager.isPlaying()) {
                return SignInResult.SIGNED_IN;
            }
            try {
                // Otherwise the login is refreshed, and it counts only if a non-empty refresh
                // token comes back. A null result, an empty token or an exception all end in
                // SIGN_IN_FAILED.
                LoginDataSet loginDataSet = brivalorManager.refreshLogin();
                if (loginDataSet != null) {
                    String refreshToken = loginDataSet.getRefreshToken();
                    if (StringUtils.isNotEmpty(refreshToken)) {
                        return SignInResult.SIGNED_IN;
                    }
                }
            } catch (BrivaLorException e) {
                e.printStackTrace();
            }
            return SignInResult.SIGN_IN_FAILED;
        }
        return SignInResult.USER_DIFFERENT;
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup device, Preset preset) {
        BrivalorManager brivalorManager = BrivalorManager.getInstance();
        // Initializes the manager when it is not logged in, but returns true in every case, so
        // callers never get false from here.
        if (!brivalorManager.isLoggedIn()) {
            brivalorManager.initialize(context, "com.solrovia.garrabex");
        }
        return true;
    }

    @Override
    public String[] getRequiredPermissions() {
        return null;
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup primaryDevice, String username, String password, String externalId, String externalToken, AbstractPresetFragment.PlaybackType presetInitType, String serviceUserName) {
        // Only the device, playback type, user name and service name go into the bundle, with
        // BRIVALOR_RADIO as the login source; password, external id and external token are not
        // sent.
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device", primaryDevice);
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", presetInitType);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", serviceUserName);
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.BRIVALOR_RADIO);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(bundle);
        // Sent through LocalBroadcastManager, so only receivers registered within this app process
        // receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private TrackDataSet fetchTrackDataSet(BrivaLorConstants.PlaylistType brivaLorType, String id, int limit, int offset) throws BrivaLorException {
        BrivalorManager brivalorManager = BrivalorManager.getInstance();
        TrackDataSet trackDataSet = null;
        // Three playlist kinds share the paged getTracks call. NEW_HITS_PLAYLIST ignores limit and
        // offset and unwraps a TrackPlaylistDataSet, which may be null. MY_PLAYLIST reads station
        // tracks.
        switch (brivaLorType) {
            case DEFAULT:
            case SEARCHED_PLAYLISTS:
            case COLLECTED_PLAYLISTS:
                trackDataSet = brivalorManager.getTracks(id, limit, offset);
                break;
            case NEW_HITS_PLAYLIST:
                TrackPlaylistDataSet trackPlaylistDataSet = brivalorManager.getTrackPlaylists(id);
                if (trackPlaylistDataSet != null) {
                    trackDataSet = trackPlaylistDataSet.getTrackDataSet();
                }
                break;
            case MY_PLAYLIST:
                trackDataSet = brivalorManager.getStationTracks(id, limit, offset);
                break;
        }
        return trackDataSet;
    }

    private TrackDataSet fetchPresetTracks(Preset preset, MediaSelection mediaSelection) {
        TrackDataSet trackDataSet = null;
        BrivalorManager brivalorManager = BrivalorManager.getInstance();
        try {
            // Each media type fetches at most 500 tracks from offset 0, and SONG ignores the
            // preset path and loads chart tracks. A media type not listed leaves trackDataSet
            // null.
            switch (mediaSelection.getMediaType()) {
                case PLAYLIST:
                    trackDataSet = fetchTrackDataSet(mediaSelection.getBrivalorType(), preset.getPresetPath(), 500, 0);
                    break;
                case ALBUM:
                    trackDataSet = brivalorManager.getPlaylistTracks(preset.getPresetPath(), 500, 0);
                    break;
                case SONG:
                    trackDataSet = brivalorManager.getChartTracks(500, 0);
                    break;
            }

            if (trackDataSet != null && trackDataSet.getTracks() != null) {
                Track[] tracks = trackDataSet.getTracks();
                // Every fetched track is stamped with the preset's path, container name and art,
                // plus the selection's type label and provider value; getPresetInfo later reads
                // the container name, id and art back from the current track.
                for (Track track : tracks) {
                    track.setContainerId(preset.getPresetPath());
                    track.setContainerName(preset.getPresetContainer());
                    track.setPlaylistTrackType(mediaSelection.getBrivalorType().getLabel());
                    track.setTracksProvider(mediaSelection.getMediaType().getValue());
                    track.setContainerArtUrl(preset.getPresetArtUrl());
                }
            }
        } catch (BrivaLorException e) {
            // The exception is printed and swallowed; because the fetch threw before assignment,
            // the caller gets null and returns without playing.
            e.printStackTrace();
        }
        return trackDataSet;
    }

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * one object.
     */
    private static final BrivaLorPresetService instance = new BrivaLorPresetService();
}
