/*
 * Builds SlingData records that describe Rhapsody content for a target device and a list of other
 * entities, either from a stored preset or from what a zone is playing right now. createSource
 * decodes the preset's extra data through RhapsodySingleton into a station or a BrowseState. For
 * tracks it fetches the first 20 tracks to fill artist and album text, and takes shuffle and
 * repeat from the preset. createSourceForController instead reads the live SongInfo from
 * PlayerFacade, and the queue position, shuffle and repeat from the RhapsodyService singleton. The
 * class keeps no fields; all shared state lives in those singletons.
 */
package rhapsody.metadata;

import android.text.TextUtils;

import app.preset2.Preset;
import app.rhapsody.favorites.BrowseState;
import app.rhapsody.favorites.ContentType;
import app.rhapsody.nowplaying.ContainerTrackLoader;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

import java.util.List;

import util.StringUtils;

import app.zone.control.SpeakerZoneUtils;

public class RhapsodyTrackInfoProvider implements SourceFactory {
    /**
     * Maps the browse state's sort type to one service query for 20 tracks from offset 0. ALBUM,
     * ARTIST, GENRE and PLAYLIST pass the preset path as the id, TOP uses the month range, and
     * library and favorite tracks take no id. Sort types not listed, and any RhapsodyException,
     * give null. Callers must already have checked that the browse state and its sort type are
     * non-null.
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
            // Only logged, so createSource treats the null result as having no tracks.
            e.printStackTrace();
        }
        return resultSet;
    }

    /**
     * Returns null for non-Rhapsody sources, when nothing can be decoded from the preset, when the
     * track lookup throws, or when it returns no tracks. The entityList argument goes into the
     * record as given.
     */
    @Override
    public SlingData createSource(Preset preset, MediaSource source, String deviceId, List entityList) {

        GarraBexController controller = GarraBexController.getInstance();
        RhapsodyService rhapsodyService = RhapsodyService.getInstance();
        // Can be null; each constructor call below substitutes an empty string.
        String serviceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.RHAPSODY);
        String musicService = source.getDisplayName();
        SlingData slingData = null;
        switch (source) {
            case RHAPSODY_RADIO:
                // A decoded station is enough for radio, so no track request is made on this path.
                StationData radioStation = (StationData) RhapsodySingleton.getInstance().deserializeMedia(preset.getPresetExtraData(), source);
                if (radioStation != null) {
                    String sparkRadioId = radioStation.getId();
                    String sparkRadioName = radioStation.getName();
                    String url = RhapsodyImageUrls.buildImageUrl(radioStation.getId(), RhapsodyImageUrls.ImageType.TYPE_STATION, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);

                    // Station id, name and medium image take the slots that the track branch fills
                    // with preset path, name and art. Artist, album and content type stay empty
                    // and both counters are zero. This constructor overload has no shuffle or
                    // repeat arguments.
                    slingData = new SlingData(deviceId, entityList, musicService, preset.getUsername(),
                            serviceUrl != null ? serviceUrl : "", sparkRadioId, sparkRadioName, url, "", "", "",
                            "", "", 0, 0, preset.isCriticalListeningEnabled() ? 1 : 0);
                    break;
                }
                // no stored station: falls through to the track lookup
            case RHAPSODY_TRACK:
                try {
                    // Also reached from radio when no station was decoded; the extra data is then
                    // read as a browse state.
                    BrowseState browseState = (BrowseState) RhapsodySingleton.getInstance().deserializeMedia(preset.getPresetExtraData(), source);
                    if (browseState != null && browseState.getSortType() != null) {
                        RhapsodyTrackResultSet resultSet;
                        String contentType = null;
                        if (browseState.getSortType() == ContentType.POST) {
                            // For POST the sort order names the container: PLAYLIST fetches
                            // playlist tracks, any other value fetches album tracks, and the
                            // player content type follows that choice.
                            if (browseState.getSortOrder() == ContainerTrackLoader.ContainerType.PLAYLIST) {
                                resultSet = rhapsodyService.getPlaylistTracks(preset.getPresetPath(), 20, 0);
                                contentType = com.solrovia.garrabex.sdk.player.PlayerContentType.PLAYLIST.getValue();
                            } else {
                                resultSet = rhapsodyService.getAlbumTracks(preset.getPresetPath(), 20, 0);
                                contentType = com.solrovia.garrabex.sdk.player.PlayerContentType.ALBUM.getValue();
                            }
                            if (resultSet != null && resultSet.getTracks() != null && resultSet.getTracks().length > 0) {
                                // The cache is invalidated only after a container returned at
                                // least one track.
                                rhapsodyService.setTrackCacheValid(false);
                            }
                        } else {
                            resultSet = fetchTracks(preset, source);
                            // For every non-POST kind, the player content type is derived from the
                            // sort type.
                            contentType = ContentType.toPlayerType(browseState.getSortType());
                        }

                        if (resultSet != null && resultSet.getTracks() != null && resultSet.getTracks().length > 0) {
                            String presetPath = preset.getPresetPath();
                            String presetName = preset.getPresetName();
                            // Text comes from the first track only, and each null value becomes an
                            // empty string.
                            String artistName = (resultSet.getTracks()[0].getArtistName() != null ? resultSet.getTracks()[0].getArtistName() : "");
                            String presetArtUrl = preset.getPresetArtUrl();
                            String albumId = (resultSet.getTracks()[0].getAlbumName() != null ? resultSet.getTracks()[0].getAlbumName() : "");
                            String albumName = (resultSet.getTracks()[0].getName() != null ? resultSet.getTracks()[0].getName() : "");

                            // Shuffle and repeat come from the preset's saved settings, not from
                            // the service's live state. The controller turns them into labels,
                            // which are then parsed to ints.
                            int shuffle = ApplicationSingleton.parseIntSafe(controller.getShuffleLabel(preset.isShuffleEnabled()));
                            int repeat = ApplicationSingleton.parseIntSafe(controller.getRepeatLabel(preset.getRepeatModeEnum()));

                            slingData = new SlingData(deviceId, entityList, musicService, preset.getUsername(),
                                    serviceUrl != null ? serviceUrl : "", presetPath, presetName, presetArtUrl, artistName,
                                    albumId, albumName, contentType, "", 0, 0, shuffle, repeat, preset.isCriticalListeningEnabled() ? 1 : 0);
                        }
                    }
                } catch (RhapsodyException e) {
                    e.printStackTrace();
                }
                break;
        }
        return slingData;
    }

    /**
     * Describes what the given zone is playing now and needs a non-empty username from the
     * service. The result is null without that username, for a non-Rhapsody source, or when the
     * player reports no current source. Tracks also need a non-empty access token.
     */
    @Override
    public SlingData createSourceForController(ZoneId controllerHandle, MediaSource source, String deviceId, List entityList) {
        RhapsodyService rhapsodyService = RhapsodyService.getInstance();
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        // This service username is written into the record as the account, in the slot that
        // createSource fills from the preset.
        String momebrandId = rhapsodyService.getUsername();
        String musicService = source.getDisplayName();
        String serviceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.RHAPSODY);
        SlingData slingData = null;
        if (!TextUtils.isEmpty(momebrandId)) {
            switch (source) {
                case RHAPSODY_TRACK:
                    SongInfo songInfo = playerFacade.getCurrentSource(controllerHandle);
                    if (songInfo != null && StringUtils.isNotEmpty(rhapsodyService.getAccessToken())) {
                        String containerName = (songInfo.getContainerName() != null ? songInfo.getContainerName() : "");
                        String containerId = (songInfo.getContainerId() != null ? songInfo.getContainerId() : "");
                        String albumArtUri = (songInfo.getAlbumArtURI() != null ? songInfo.getAlbumArtURI() : "");
                        String artistName = (songInfo.getArtistName() != null ? songInfo.getArtistName() : "");
                        String albumName = (songInfo.getAlbumName() != null ? songInfo.getAlbumName() : "");
                        String songName = (songInfo.getSongName() != null ? songInfo.getSongName() : "");
                        String contentType = (songInfo.getContentType() != null ? songInfo.getContentType() : "");
                        // The queue position comes from the service, while the item count comes
                        // from the player for this zone.
                        int queueIndex = rhapsodyService.getCurrentIndex();
                        int count = playerFacade.getCount(controllerHandle);
                        GarraBexController controller = GarraBexController.getInstance();
                        int shuffle = ApplicationSingleton.parseIntSafe(controller.getShuffleLabel(rhapsodyService.isShuffle()));
                        int repeat = ApplicationSingleton.parseIntSafe(controller.getRepeatLabel(rhapsodyService.getRepeatMode()));
                        // Critical listening is read from the zone rather than a preset, and
                        // shuffle and repeat come from the service's live state.
                        slingData = new SlingData(deviceId, entityList, musicService, momebrandId,
                                serviceUrl != null ? serviceUrl : "", containerId, containerName, albumArtUri, artistName, albumName, songName, contentType,
                                "", queueIndex, count, shuffle, repeat, SpeakerZoneUtils.isCriticalListeningZone(controllerHandle) ? 1 : 0);
                    }
                    break;
                case RHAPSODY_RADIO:
                    // Reuses the songInfo variable declared under RHAPSODY_TRACK. Java switch
                    // cases share one scope, and this assignment gives the variable its value on
                    // the radio path.
                    songInfo = playerFacade.getCurrentSource(controllerHandle);
                    if (songInfo != null) {
                        String containerName = (songInfo.getContainerName() != null ? songInfo.getContainerName() : "");
                        String containerId = (songInfo.getContainerId() != null ? songInfo.getContainerId() : "");
                        String albumArtUri = (songInfo.getAlbumArtURI() != null ? songInfo.getAlbumArtURI() : "");
                        String artistName = (songInfo.getArtistName() != null ? songInfo.getArtistName() : "");
                        String albumName = (songInfo.getAlbumName() != null ? songInfo.getAlbumName() : "");
                        String songName = (songInfo.getSongName() != null ? songInfo.getSongName() : "");
                        // Radio records have no content type and queue position 0. They carry the
                        // current song URI in the slot that the track record leaves empty.
                        String contentType = "";
                        int queueIndex = 0;
                        String songId = songInfo.getSongURI();
                        int count = playerFacade.getCount(controllerHandle);
                        // Uses the overload without shuffle and repeat, as createSource does for
                        // stations.
                        slingData = new SlingData(deviceId, entityList, musicService, momebrandId,
                                serviceUrl != null ? serviceUrl : "", containerId, containerName, albumArtUri, artistName, albumName, songName, contentType,
                                songId, queueIndex, count, SpeakerZoneUtils.isCriticalListeningZone(controllerHandle) ? 1 : 0);
                    }
                    break;
            }
        }
        return slingData;
    }

    /**
     * Accepts the same two Rhapsody sources that the factory methods handle; anything else reports
     * false.
     */
    @Override
    public boolean isPlayerSupported(MediaSource source) {
        switch (source) {
            case RHAPSODY_RADIO:
            case RHAPSODY_TRACK:
                return true;
        }
        return false;
    }
}
