/*
 * Plays, compares and captures Deezer presets and answers sign-in questions, all through the
 * shared DeezerServiceFacade instance. A single eager instance is reached through getInstance.
 * createPlayer splits on the preset's media source: track and artist presets load up to 1000
 * tracks for the stored container and play them, and any other source is played as a radio built
 * from the preset's extra data. getPresetInfo reads the facade's current playback back into a
 * PresetInfo. isSamePreset decides whether two presets name the same content on the same devices.
 */
package app.deezer.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerRadioType;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import util.StringUtils;

public class DeezerPresetHandler implements ServiceAuthenticator, PresetProvider {
    /**
     * Created when the class loads; the private constructor leaves this as the only instance.
     */
    private static final DeezerPresetHandler INSTANCE = new DeezerPresetHandler();

    public static DeezerPresetHandler getInstance() {
        return INSTANCE;
    }

    private DeezerPresetHandler() {
    }

    @Override
    public int getProviderId() {
        return -1;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        DeezerServiceFacade.getInstance().setCallback(zoneId);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zone) {
        String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);
        // Stays INVALID_URL when no tracks are found, when the content type loads nothing, or when
        // a DeezerException is thrown.
        PlaybackError result = PlaybackError.INVALID_URL;
        MediaSource mediaSource = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());

        // Any media source other than these two, including one that fromDisplayName does not
        // recognize, takes the radio branch.
        if (mediaSource == MediaSource.DEEZER_TRACK || mediaSource == MediaSource.DEEZER_ARTIST) {
            PlayerContentType contentType = PlayerContentType.fromValue(preset.getPresetContainer());
            TrackDataSet trackDataSet = null;

            try {
                DeezerServiceFacade deezerManager = DeezerServiceFacade.getInstance();

                // A null contentType throws NullPointerException at this switch, and the catch
                // below does not handle it.
                switch (contentType) {
                    case ALBUM:
                        // The preset path is parsed as a numeric id. A non-numeric path throws
                        // NumberFormatException out of this method, and an empty path leaves no
                        // tracks loaded.
                        if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                            trackDataSet = deezerManager.getTracksByAlbum(Long.parseLong(preset.getPresetPath()),
                                    0, 1000);
                        }
                        break;
                    case ARTIST:
                        if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                            trackDataSet = deezerManager.getTracksByArtist(Long.parseLong(preset.getPresetPath()),
                                    0, 1000);
                        }
                        break;
                    case PLAYLIST:
                        if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                            trackDataSet = deezerManager.loadPlaylistTracks(Long.parseLong(preset.getPresetPath()),
                                    0, 1000);
                        }
                        break;
                    case LIBRARY:
                        // LIBRARY and CHARTS ignore the preset path. Content types with no case
                        // here leave trackDataSet null.
                        trackDataSet = deezerManager.loadTrackDataSet(0,
                                1000);
                        break;
                    case CHARTS:
                        trackDataSet = deezerManager.getTrackDataSetPage(0,
                                1000);
                        break;
                }

                // Playback starts at index 0. The fifth argument is true only for LIBRARY presets,
                // and the preset's shuffle flag is passed through.
                if (trackDataSet != null && trackDataSet.getTracks() != null) {
                    ContainerInfo containerInfo = new ContainerInfo(preset.getPresetPath(),
                            preset.getPresetName(), preset.getPresetArtUrl(),
                            contentType.getValue());

                    PlaybackError playTrackStatus = deezerManager.playTracks(trackDataSet.getTracks(), containerInfo,
                            0, true, contentType == PlayerContentType.LIBRARY, zone,
                            preset.isShuffleEnabled());

                    // Shuffle and repeat from the preset are applied only after a clean start, but
                    // the status from playTracks is returned in every case.
                    if (playTrackStatus == PlaybackError.NO_ERROR) {
                        deezerManager.setShuffle(preset.isShuffleEnabled());
                        deezerManager.setRepeatMode(preset.getRepeatModeEnum());
                    }

                    result = playTrackStatus;
                }

            } catch (DeezerException e) { //NOSONAR handled by result
                result = PlaybackError.INVALID_URL;
            }

        //Deezer radio
        } else {
            // The container is upper-cased with Locale.ROOT to match enum constant names; an
            // unknown name makes valueOf throw IllegalArgumentException.
            DeezerRadioType radioType = DeezerRadioType.valueOf(preset.getPresetContainer().toUpperCase(Locale.ROOT));
            DeezerServiceFacade deezerManager = DeezerServiceFacade.getInstance();
            Object currentRadio = DeezerSingleton.getInstance().parseRadio(preset.getPresetExtraData(), radioType, mediaSource);
            result = deezerManager.playObject(currentRadio, zone);
        }
        return result;
    }

    @Override
    public boolean isSamePreset(Preset oldPreset, Preset newPreset) {
        // The old preset's source decides which fields are compared.
        MediaSource mediaSource = MediaSource.fromDisplayName(oldPreset.getAudioContentSourceDescription());

        //Compare if presets contain the same devices Ids
        Set<String> oldDeviceIdSet = new HashSet<>(oldPreset.getDeviceIds());
        // Comparing as sets ignores order and duplicates, so a, b, a matches b, a.
        Set<String> newDeviceIdSet = new HashSet<>(newPreset.getDeviceIds());
        boolean isSameDevices = oldDeviceIdSet.equals(newDeviceIdSet);

        //Deezer track
        if (mediaSource == MediaSource.DEEZER_TRACK || mediaSource == MediaSource.DEEZER_ARTIST) {
            //Compare container and paths that identify the preset uniquely are the same
            return (isSameDevices && oldPreset.getPresetContainer().equals(newPreset.getPresetContainer()) &&
                    oldPreset.getPresetPath().equals(newPreset.getPresetPath()));

        //Deezer radio
        } else {
            //Compare radio name and images that identify the preset uniquely are the same
            return isSameDevices && oldPreset.getPresetName().equals(newPreset.getPresetName()) &&
                    oldPreset.getPresetArtUrl().equals(newPreset.getPresetArtUrl());
        }
    }

    @Override
    public boolean isEnabled() {
        // Search counts as supported unless the user name maps to PlayerContentType.SEARCH.
        return PlayerContentType.fromValue(DeezerServiceFacade.getInstance().getUserName()) != PlayerContentType.SEARCH;
    }

    @Override
    public PresetInfo getPresetInfo() {
        // Returns null when nothing is playing, or when any of language, country, name, extra data
        // or token is null. The user id is not checked.
        PresetInfo preset = null;
        DeezerServiceFacade deezerManager = DeezerServiceFacade.getInstance();
        DeezerSingleton deezerSingleton = DeezerSingleton.getInstance();
        MediaSource mediaSource = deezerManager.getMediaType();

        if(mediaSource == null) {
            return null;
        }

        RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
        boolean isShuffleEnabled = false;
        String language = deezerManager.getLanguage();
        String country = deezerManager.getUserCountry();
        String name = deezerManager.getUserName();
        String extraData = "";
        String artUrl = "";
        String accessToken = deezerManager.getAccessToken();
        String userId = deezerManager.getUserId();

        // A null radio type in the radio case throws NullPointerException at the inner switch.
        switch (mediaSource) {
            case DEEZER_TRACK:
            case DEEZER_ARTIST:
                if(deezerManager.getRepeatMode() != null) {
                    repeatMode = deezerManager.getRepeatMode();
                }
                // Track and artist snapshots always record shuffle as true, and that value is
                // passed in two places below.
                isShuffleEnabled = true;
                break;
            case DEEZER_RADIO:
                switch (deezerManager.getRadioType()) {
                    case DEFAULT_RADIO:
                        Radio radio = deezerManager.getCurrentRadio();
                        if (radio != null) {
                            // Other radio types leave the extra data empty, but still replace the
                            // name below.
                            extraData = deezerSingleton.toJson3(radio);
                        }
                        break;
                    case ARTIST_RADIO:
                        Artist artist = deezerManager.getCurrentArtist();
                        if (artist != null) {
                            extraData = deezerSingleton.toJson3(artist);
                        }
                        break;
                }
                // For radio, the stored name becomes the radio type's string instead of the user
                // name. The fall-through into default only breaks.
                name = deezerManager.getRadioType().toString();
            default:
                break;
        }
        if(language != null && country != null && name != null && extraData != null && accessToken != null) {
            // The art URL is always empty here.
            preset = new PresetInfo(mediaSource.getDisplayName(), language, country, name,
                    userId, extraData, artUrl, accessToken, isShuffleEnabled, deezerManager.isPlaying(), isShuffleEnabled,
                    repeatMode, false);
        }

        return preset;
    }

    @Override
    public SignInResult signIn(DeviceGroup primaryDeviceGroup, String username) {
        DeezerServiceFacade deezerManager = DeezerServiceFacade.getInstance();
        //Not Signed in
        if(StringUtils.isEmpty(deezerManager.getAccessToken())) {
            return SignInResult.SIGN_IN_FAILED;
        } else if(deezerManager.getAccessToken().equalsIgnoreCase(username)) {
            try {
                deezerManager.login(username, deezerManager.getLocalData(username));
                return SignInResult.SIGNED_IN;
            } catch (DeezerException e) {
                return SignInResult.SIGN_IN_FAILED;
            }
        } else {
            return SignInResult.USER_DIFFERENT;
        }
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup primaryDeviceGroup, Preset preset) {
        DeezerServiceFacade deezerManager = DeezerServiceFacade.getInstance();
        try {
            // Only the context is used; the result is true exactly when initialize does not throw
            // a DeezerException.
            deezerManager.initialize(context, BrandConstants.brand);
            return true;
        } catch (DeezerException e) { //NOSONAR
        }

        return false;
    }

    @Override
    public String[] getRequiredPermissions() {
        return null;
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup primaryDeviceGroup, String username,
                                           String password, String clientId, String redirectUri,
                                           AbstractPresetFragment.PlaybackType playbackPreference, String serviceName) {
        // Sign-in is only requested here: the intent carries the device group, username, service
        // name, playback type and the DEEZER_TRACK source, and the login screen is left to
        // whichever receiver handles the action.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device",
                primaryDeviceGroup);
        extras.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
        extras.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", serviceName);
        extras.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackPreference);
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.DEEZER_TRACK);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
