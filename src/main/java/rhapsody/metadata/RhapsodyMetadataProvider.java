/*
 * Builds a SelriFenData record for a Rhapsody preset that is about to play on a device, and
 * answers sign-in questions through the shared RhapsodyService singleton. createSession decodes
 * the preset's extra data through RhapsodySingleton. For radio that gives a station; otherwise it
 * gives a BrowseState whose sort type picks which track list to fetch, inline for POST containers
 * and through fetchTracks for every other kind. The first fetched track supplies artist and album
 * text, and the preset supplies id, name and art. The class keeps no fields, so sign-in status,
 * session start and the login broadcast all act on state held by the service singleton.
 */
package rhapsody.metadata;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.devices.DeviceUtils;
import selrifen.SelriFenData;
import app.preset2.Preset;
import app.rhapsody.favorites.BrowseState;
import app.rhapsody.favorites.ContentType;
import app.rhapsody.nowplaying.ContainerTrackLoader;
import signin.SignInProvider;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

import java.util.List;

import util.StringUtils;

/**
 * Turns stored Rhapsody presets into SelriFenData and reports the sign-in state. Only
 * RHAPSODY_RADIO and RHAPSODY_TRACK are handled.
 */
public class RhapsodyMetadataProvider implements SignInProvider {
    /**
     * Fetches the first page, 20 tracks from offset 0, of the list named by the browse state's
     * sort type. ALBUM, ARTIST, GENRE and PLAYLIST use the preset path as the id, TOP asks for the
     * monthly range, and library and favorite tracks need no id. A sort type outside these cases,
     * or a RhapsodyException, yields null. The browse state and its sort type must be non-null;
     * createSession checks both before calling.
     */
    private RhapsodyTrackResultSet fetchTracks(Preset preset, MediaSource source) {
        BrowseState browseState = (BrowseState) RhapsodySingleton.getInstance().deserializeMedia(preset.getPresetExtraData(), source);
        RhapsodyService rhapsodyService = RhapsodyService.getInstance();
        RhapsodyTrackResultSet resultSet = null;
        try {
            switch (browseState.getSortType()) {
                case ALBUM:
                    resultSet = rhapsodyService.getAlbumTracks(preset.getPresetPath(), 20, 0);
                    break;
                case ARTIST:
                    resultSet = rhapsodyService.getArtistTracks(preset.getPresetPath(), 20, 0);
                    break;
                case TOP:
                    resultSet = rhapsodyService.getTopTracks(20, 0, RangeEnum.MONTH);
                    break;
                case USER_LIBRARY_TRACKS:
                    resultSet = rhapsodyService.getLibraryTracks(20, 0);
                    break;
                case GENRE:
                    resultSet = rhapsodyService.getGenreTracks(preset.getPresetPath(), 20, 0);
                    break;
                case FAVORITE:
                    resultSet = rhapsodyService.getFavoriteTracks(TypeEnum.TRACK, 20, 0);
                    break;
                case PLAYLIST:
                    resultSet = rhapsodyService.getPlaylistTracks(preset.getPresetPath(), 20, 0);
                    break;
            }
        } catch (RhapsodyException e) {
            // The failure is only logged, so the caller gets null and builds no record.
            e.printStackTrace();
        }
        return resultSet;
    }

    /**
     * Compares the caller's username with the one the service holds. No stored name gives
     * SIGN_IN_FAILED, a different name gives USER_DIFFERENT, and a match gives SIGNED_IN when the
     * service is already signed in. Otherwise it tries a silent renewal: a non-null token is
     * stored with the username and counts as SIGNED_IN, while a null token or a RhapsodyException
     * ends in SIGN_IN_FAILED. Example: stored 'a' and asked 'b' returns USER_DIFFERENT without
     * requesting any token.
     */
    @Override
    public SignInStatus getSignInStatus(DeviceGroup device, String username) {
        RhapsodyService service = RhapsodyService.getInstance();
        if (!StringUtils.isEmpty(service.getUsername())) {
            if (service.getUsername().equals(username)) {
                if (service.isSignedIn()) {
                    return SignInProvider.SignInStatus.SIGNED_IN;
                } else {
                    try {
                        // Only reached when the names match, so the token is requested for the
                        // account the service already holds.
                        String key = service.requestSessionToken(username);
                        if (key != null) {
                            service.storeCredentials(username, key);
                            return SignInStatus.SIGNED_IN;
                        }
                    } catch (RhapsodyException e) {
                        e.printStackTrace();
                    }
                    return SignInStatus.SIGN_IN_FAILED;
                }
            } else return SignInStatus.USER_DIFFERENT;
        } else return SignInStatus.SIGN_IN_FAILED;
    }

    /**
     * Starts a service session with the app's brand constant when none is active, and returns true
     * on every path whether or not a session was started.
     */
    @Override
    public boolean ensureSignedIn(Context context, DeviceGroup device, Preset preset) {
        RhapsodyService service = RhapsodyService.getInstance();
        if (!service.isSessionActive()) {
            service.startSession(context, BrandConstants.brand);
        }
        return true;
    }

    /**
     * Asks the app to open the music-service login screen through a broadcast that
     * LocalBroadcastManager delivers only to receivers in this process. The bundle carries the
     * username and names RHAPSODY_TRACK as the service, for radio presets as well.
     */
    @Override
    public void startSignIn(Context context, DeviceGroup device, String username, String password, String key, String description) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", username);
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.RHAPSODY_TRACK);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(bundle);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only the two Rhapsody sources return true; every other MediaSource falls out of the switch
     * to false.
     */
    @Override
    public boolean supportsService(MediaSource source) {
        switch (source) {
            case RHAPSODY_RADIO:
            case RHAPSODY_TRACK:
                return true;
        }
        return false;
    }

    /**
     * Finds this device in the preset's device list and takes its stored volume. It then builds
     * the record from the remaining devices, their volumes and the playing metadata. Returns null
     * for a non-Rhapsody source, when nothing can be decoded, or when the track fetch fails or
     * returns no tracks.
     */
    @Override
    public SelriFenData createSession(Preset preset, MediaSource source, String deviceId, int presetId) {
        int index = -1;
        boolean isEntityRemote = false;
        SelriFenData presetData = null;
        List<String> entityList;
        List<Integer> volumeList;
        List<Boolean> overrideList;
        // Used as the volume when the device is not among the preset's devices.
        int volume = 25;
        int counter = 0;
        // Stops at the first match, so duplicate ids resolve to the earliest position. Example:
        // ids [A, B, C] with deviceId B give index 1 and the volume stored at position 1.
        for (String entityString : (List<String>) preset.getDeviceIds()) {
            if (deviceId.equals(entityString)) {
                index = counter;
                isEntityRemote = true;
                break;
            }
            counter++;
        }

        if (isEntityRemote)
            volume = (Integer) preset.getDeviceVolumes().get(index);

        // The same index is removed from ids and volumes so both lists stay aligned; with [A, B,
        // C] and index 1 the other devices are [A, C].
        entityList = DeviceUtils.removeStringAt(preset.getDeviceIds(), index);
        volumeList = DeviceUtils.removeIntegerAt(preset.getDeviceVolumes(), index);
        overrideList = DeviceUtils.toBooleanListExcluding(preset.getDeviceVolumes(), index);

        GarraBexController controller = GarraBexController.getInstance();
        RhapsodyService rhapsodyService = RhapsodyService.getInstance();
        // May be null; each constructor call below puts an empty string in its place.
        String serviceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.RHAPSODY);
        String musicService = source.getDisplayName();

        switch (source) {
            case RHAPSODY_RADIO:
                StationData radioStation = (StationData) RhapsodySingleton.getInstance().deserializeMedia(preset.getPresetExtraData(), source);
                if (radioStation != null) {
                    String sparkRadioId = radioStation.getId();
                    String sparkRadioName = radioStation.getName();
                    String url = RhapsodyImageUrls.buildImageUrl(radioStation.getId(), RhapsodyImageUrls.ImageType.TYPE_STATION, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);

                    // Station id, name and medium station image fill the record. The slots that
                    // the track branch fills with artist, album, content type, shuffle and repeat
                    // are left empty or zero here.
                    presetData = new SelriFenData(deviceId, volume, presetId, sparkRadioId, "", "", "",
                            url, musicService, sparkRadioName, serviceUrl != null ? serviceUrl : "", "",
                            "", 0, 0, 0, 0,
                            preset.getUsername(), preset.isCriticalListeningEnabled() ? 1 : 0, 0, entityList, volumeList, overrideList);
                    break;
                }
                // no stored station: falls through to the track lookup
            case RHAPSODY_TRACK:
                try {
                    // Also reached from radio when no station was decoded; the same extra data is
                    // then read as a BrowseState.
                    BrowseState browseState = (BrowseState) RhapsodySingleton.getInstance().deserializeMedia(preset.getPresetExtraData(), source);
                    if (browseState != null && browseState.getSortType() != null) {
                        RhapsodyTrackResultSet resultSet;
                        String contentType = null;
                        // For POST entries the sort order holds the container kind. PLAYLIST loads
                        // playlist tracks, any other value loads album tracks, and the content
                        // type follows that choice.
                        if (browseState.getSortType() == ContentType.POST) {
                            if (browseState.getSortOrder() == ContainerTrackLoader.ContainerType.PLAYLIST) {
                                resultSet = rhapsodyService.getPlaylistTracks(preset.getPresetPath(), 20, 0);
                                contentType = ContentType.toPlayerType(ContentType.PLAYLIST);
                            } else {
                                resultSet = rhapsodyService.getAlbumTracks(preset.getPresetPath(), 20, 0);
                                contentType = com.solrovia.garrabex.sdk.player.PlayerContentType.ALBUM.getValue();
                            }

                            if (resultSet != null && resultSet.getTracks() != null && resultSet.getTracks().length > 0) {
                                // The track cache is marked invalid only when the container
                                // returned at least one track; an empty or failed lookup leaves it
                                // unchanged.
                                rhapsodyService.setTrackCacheValid(false);
                            }
                        } else {
                            // Every other sort type goes through fetchTracks, which logs its own
                            // RhapsodyException and returns null.
                            resultSet = fetchTracks(preset, source);
                            contentType = ContentType.toPlayerType(browseState.getSortType());
                        }
                        if (resultSet != null && resultSet.getTracks() != null && resultSet.getTracks().length > 0) {
                            String songId = preset.getPresetPath();
                            String songName = preset.getPresetName();
                            // Only the first track is read, and each null name becomes an empty
                            // string; the other fetched tracks do not reach the record.
                            String artistName = (resultSet.getTracks()[0].getArtist().getName() != null ? resultSet.getTracks()[0].getArtist().getName() : "");
                            String albumArtUri = preset.getPresetArtUrl();
                            String albumId = (resultSet.getTracks()[0].getAlbum().getName() != null ? resultSet.getTracks()[0].getAlbum().getName() : "");
                            String albumName = (resultSet.getTracks()[0].getAlbum().getName() != null ? resultSet.getTracks()[0].getAlbum().getName() : "");
                            // Shuffle and repeat come from the service's live playback state,
                            // turned into labels by the controller and parsed to ints.
                            int shuffle = ApplicationSingleton.parseIntSafe(controller.getShuffleLabel(rhapsodyService.isShuffle()));
                            int repeat = ApplicationSingleton.parseIntSafe(controller.getRepeatLabel(rhapsodyService.getRepeatMode()));

                            presetData = new SelriFenData(deviceId, volume, presetId, songId, artistName, albumId, albumName,
                                    albumArtUri, musicService, songName, serviceUrl != null ? serviceUrl : "",
                                    "", contentType, 0, 0,
                                    shuffle, repeat, preset.getUsername(), preset.isCriticalListeningEnabled() ? 1 : 0, 0, entityList,
                                    volumeList, overrideList);
                        }
                    }
                } catch (RhapsodyException e) {
                    e.printStackTrace();
                }
                break;
        }
        return presetData;
    }

    /**
     * Callers receive null, not an empty array.
     */
    @Override
    public String[] getRequiredServices() {
        return null;
    }
}
