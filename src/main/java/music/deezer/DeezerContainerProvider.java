/*
 * Builds SlingData records for Deezer sources in two ways. createSourceForController describes
 * what a zone is already playing, reading the zone's current SongInfo from the PlayerFacade
 * singleton. createSource builds a record from a stored preset, fetching tracks through
 * DeezerServiceFacade or parsing radio data through DeezerSingleton. isPlayerSupported accepts
 * only the three Deezer sources that both builders handle. Both builders return null when they
 * find nothing usable, and they replace missing text fields with empty strings before building a
 * record.
 */
package music.deezer;

import android.text.TextUtils;

import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;
import app.zone.control.SpeakerZoneUtils;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerRadioType;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.List;
import java.util.Locale;

import util.StringUtils;

/**
 * Implementation of SourceFactory to create Music Service specific Containers
 */
public class DeezerContainerProvider implements SourceFactory {

    @Override
    public boolean isPlayerSupported(MediaSource mediaSource) {
        boolean supported;

        // The same three sources as the cases handled below; any other source gives false.
        switch (mediaSource) {
            case DEEZER_TRACK:
            case DEEZER_ARTIST:
            case DEEZER_RADIO:
                supported = true;
                break;

            default:
                supported = false;
        }

        return supported;
    }

    /**
     * Needs a non-empty access token from the facade. Without one, or for a non-Deezer source, it
     * returns null. The access token is also what fills the record's username slot.
     */
    @Override
    public SlingData createSourceForController(ZoneId zone, MediaSource mediaSource, String ipAddress, List zoneVolumes) {
        SlingData player = null;

        // Deezer Service Facade variables
        DeezerServiceFacade service = DeezerServiceFacade.getInstance();
        // Player Facade for the zone's current source
        PlayerFacade playerFacade = PlayerFacade.getInstance();

        String userName = service.getAccessToken();
        String containerType = mediaSource.getDisplayName();
        String musicServiceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.DEEZER);

        if (!TextUtils.isEmpty(userName)) {
            switch (mediaSource) {

                case DEEZER_TRACK:

                    // The track count comes from the facade, and the current index from
                    // playerFacade.getCount for the zone. Both feed only the longer SlingData
                    // constructor used in this case.
                    int trackCount = service.getTrackCount();
                    int currentIndex = playerFacade.getCount(zone);

                    SongInfo currentSongInfo = playerFacade.getCurrentSource(zone);

                    // The content type is parsed from the facade's getUserName value. NO_CONTENT,
                    // or no current source for the zone, leaves player null.
                    PlayerContentType preset = PlayerContentType.fromValue(service.getUserName());

                    if (currentSongInfo != null && preset != PlayerContentType.NO_CONTENT) {

                        // Song info.
                        String containerID = "";
                        String containerName = "";
                        String aaURI = "";
                        String trackName = "";
                        String albumName = "";
                        String artistName = "";
                        String contentType = "";

                        // Use empty strings for missing values
                        containerID = currentSongInfo.getContainerId() != null ? currentSongInfo.getContainerId() : "";
                        containerName = currentSongInfo.getContainerName() != null ? currentSongInfo.getContainerName() : "";
                        aaURI = currentSongInfo.getAlbumArtURI() != null ? currentSongInfo.getAlbumArtURI() : "";
                        artistName = currentSongInfo.getArtistName() != null ? currentSongInfo.getArtistName() : "";
                        albumName = currentSongInfo.getAlbumName() != null ? currentSongInfo.getAlbumName() : "";
                        trackName = currentSongInfo.getSongName() != null ? currentSongInfo.getSongName() : "";
                        contentType = currentSongInfo.getContentType() != null ? currentSongInfo.getContentType() : "";

                        // Play state and repeat mode come from the facade's live state through the
                        // controller's string values, parsed to ints. The critical-listening flag
                        // is 1 or 0, depending on the zone.
                        player = new SlingData(ipAddress, zoneVolumes, containerType, userName,
                                musicServiceUrl != null ? musicServiceUrl : "", containerID, containerName, aaURI,
                                artistName, albumName, trackName, contentType, "",
                                trackCount, currentIndex, ApplicationSingleton.parseIntSafe(GarraBexController.getInstance().getPlaybackStateValue(service.isPlaying())),
                                ApplicationSingleton.parseIntSafe(GarraBexController.getInstance().getRepeatModeValue(service.getRepeatMode())),
                                SpeakerZoneUtils.isCriticalListeningZone(zone) ? 1 : 0);
                    }
                    break;

                case DEEZER_ARTIST:

                    // Currently played music service container ID.
                    SongInfo artistSongInfo = playerFacade.getCurrentSource(zone);

                    PlayerContentType artistPreset = PlayerContentType.fromValue(service.getUserName());

                    // This case excludes only the LIBRARY content type, unlike the NO_CONTENT
                    // check used for tracks.
                    if (artistSongInfo != null && artistPreset != PlayerContentType.LIBRARY) {

                        // Song info.
                        String containerID = "";
                        String containerName = "";
                        String aaURI = "";
                        String trackName = "";
                        String albumName = "";
                        String artistName = "";
                        String contentType = "";


                        // Use empty strings for missing values
                        containerName = artistSongInfo.getContainerName() != null ? artistSongInfo.getContainerName() : "";
                        containerID = artistSongInfo.getContainerId() != null ? artistSongInfo.getContainerId() : "";
                        aaURI = artistSongInfo.getAlbumArtURI() != null ? artistSongInfo.getAlbumArtURI() : "";
                        artistName = artistSongInfo.getArtistName() != null ? artistSongInfo.getArtistName() : "";
                        albumName = artistSongInfo.getAlbumName() != null ? artistSongInfo.getAlbumName() : "";
                        trackName = artistSongInfo.getSongName() != null ? artistSongInfo.getSongName() : "";
                        contentType = artistSongInfo.getContentType() != null ? artistSongInfo.getContentType() : "";

                        // The shorter constructor carries no track count, index, play state or
                        // repeat mode.
                        player = new SlingData(ipAddress, zoneVolumes, containerType, userName,
                                musicServiceUrl != null ? musicServiceUrl : "", containerID, containerName, aaURI,
                                artistName, albumName, trackName, contentType, "", SpeakerZoneUtils.isCriticalListeningZone(zone) ? 1 : 0);
                    }

                    break;

                case DEEZER_RADIO:
                    SongInfo songInfo = playerFacade.getCurrentSource(zone);

                    // Radio needs only a current source for the zone, with no content-type check.
                    if (songInfo != null) {

                        String containerID = songInfo.getContainerId() != null ? songInfo.getContainerId() : "";
                        String containerName = songInfo.getContainerName() != null ? songInfo.getContainerName() : "";
                        String aaURI = songInfo.getAlbumArtURI() != null ? songInfo.getAlbumArtURI() : "";
                        String artistName = songInfo.getArtistName() != null ? songInfo.getArtistName() : "";
                        String albumName = songInfo.getAlbumName() != null ? songInfo.getAlbumName() : "";
                        String trackName = songInfo.getSongName() != null ? songInfo.getSongName() : "";
                        String contentType = songInfo.getContentType() != null ? songInfo.getContentType() : "";


                        player = new SlingData(ipAddress, zoneVolumes, containerType, userName,
                                musicServiceUrl != null ? musicServiceUrl : "", containerID, containerName, aaURI, artistName,
                                albumName, trackName, contentType, "", SpeakerZoneUtils.isCriticalListeningZone(zone) ? 1 : 0);

                    }
                    break;
            }
        }

        return player;
    }

    /**
     * Unlike createSourceForController, this builder does not check for a signed-in token. The
     * username comes from the preset, and the zone volume list is passed through unchanged.
     */
    @Override
    public SlingData createSource(Preset preset, MediaSource mediaSource, String ipAddress, List zoneVolumes) {
        SlingData player = null;

        // Deezer Service Facade variables
        DeezerServiceFacade facade = DeezerServiceFacade.getInstance();
        // GarraBex Controller
        GarraBexController garraBexController = GarraBexController.getInstance();
        String musicServiceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.DEEZER);
        String userName = preset.getUsername();
        String containerType = mediaSource.getDisplayName();

        //Check for the appropriate service
        switch (mediaSource) {
            case DEEZER_TRACK:
            case DEEZER_ARTIST:
                //Try fetching the tracks
                try {
                    //Collect any tracks
                    TrackDataSet trackDataSet = null;
                    // Uses the same fetch as DeezerAccountHandler.createSession: page 0, up to
                    // 1000 tracks, chosen by content type. PLAYLIST, ALBUM and ARTIST need a
                    // numeric preset path, because Long.parseLong throws NumberFormatException
                    // otherwise, and that exception is not caught here.
                    PlayerContentType contentType = PlayerContentType.fromValue(preset.getPresetContainer());
                    switch (contentType) {
                        case CHARTS:
                            trackDataSet = facade.getTrackDataSetPage(0, 1000);
                            break;
                        case PLAYLIST:
                            if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                                trackDataSet = facade.loadTrackDataSetById(Long.parseLong(preset.getPresetPath()), 0, 1000);
                            }
                            break;
                        case LIBRARY:
                            trackDataSet = facade.loadTrackDataSet(0, 1000);
                            break;
                        case ALBUM:
                            if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                                trackDataSet = facade.getTracksByAlbum(Long.parseLong(preset.getPresetPath()), 0, 1000);
                            }
                            break;
                        case ARTIST:
                            if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                                trackDataSet = facade.getTracksByArtist(Long.parseLong(preset.getPresetPath()), 0, 1000);
                            }
                            break;
                    }

                    //If there are fetched tracks
                    if (trackDataSet != null && trackDataSet.getTracks() != null && trackDataSet.getTracks().size() > 0) {
                        //Get the Container Information
                        ContainerInfo containerInfo = new ContainerInfo(preset.getPresetPath(), preset.getPresetName(), preset.getPresetArtUrl(), contentType.getValue());
                        String containerId = containerInfo.getContainerId();
                        String containerName = containerInfo.getContainerName();
                        String containerArtUrl = containerInfo.getContainerImageUrl();

                        //Get information from start of list
                        String artistName;
                        String albumName;
                        String trackName;
                        // The artist and album names come from the first track only, and are empty
                        // when absent.
                        Track track = trackDataSet.getTracks().get(0);
                        if (track != null && track.getArtist() != null) {
                            artistName = track.getArtist().getArtistName();
                        } else {
                            artistName = "";
                        }
                        if (track != null && track.getAlbum() != null) {
                            albumName = track.getAlbum().getAlbumTitle();
                        } else {
                            albumName = "";
                        }

                        trackName = albumName;

                        //Format the Preset Container
                        String formattedContainerType = preset.getPresetContainer();

                        //Format the shuffle status (the slot SlingData reads as shuffle state)
                        boolean isPlaying = preset.isShuffleEnabled();
                        // Shuffle and repeat come from the preset's stored settings, not from the
                        // live facade state that createSourceForController reads.
                        String playbackStatus = garraBexController.getShuffleModeValue(isPlaying);
                        int playState = ApplicationSingleton.parseIntSafe(playbackStatus);

                        //Format the repeating Item
                        int repeatMode = preset.getRepeatModeEnum().ordinal();
                        int repeatingItem = ApplicationSingleton.parseIntSafe(garraBexController.getRepeatModeValue(repeatMode));

                        //Build the Hardware Preset
                        player = new SlingData(ipAddress, zoneVolumes, containerType, userName,
                                musicServiceUrl != null ? musicServiceUrl : "", containerId, containerName, containerArtUrl,
                                artistName, albumName, trackName, formattedContainerType, "", 0,
                                0,
                                playState,
                                repeatingItem,
                                preset.isCriticalListeningEnabled() ? 1 : 0);
                    }
                } catch (DeezerException de) {
                    // A DeezerException is only printed and leaves player null.
                    de.printStackTrace();
                }
                // This break keeps track presets from falling into the radio case, so an empty
                // fetch returns null here instead of a radio record.
                break;

            case DEEZER_RADIO:
                //Fetch the Deezer radio from the Deezer UI singleton
                DeezerRadioType radioType = DeezerRadioType.valueOf(preset.getPresetContainer().toUpperCase(Locale.ROOT));
                // The radio type is the preset container uppercased with Locale.ROOT. Enum.valueOf
                // throws IllegalArgumentException when no constant matches.
                Object object = DeezerSingleton.getInstance().parseRadio(preset.getPresetExtraData(), radioType, mediaSource);
                //Get the container information
                ContainerInfo containerInfo = null;
                // With no parsed object, the record falls back to a FLOW container named Flow,
                // keyed by the preset path.
                if (object == null) {
                    //Get the Container Information
                    containerInfo = new ContainerInfo(preset.getPresetPath() + "", "Flow", "", PlayerContentType.FLOW.getValue());
                }
                //Either create a ContainerInfo object from the radio or artist
                else {
                    // A Radio or an Artist supplies id, title and thumbnail as a RADIO container.
                    // Any other type leaves containerInfo null, and no record is built.
                    if (object instanceof Radio) {
                        Radio radio = (Radio) object;
                        //Get the Container Information
                        containerInfo = new ContainerInfo(radio.getRadioId() + "", radio.getRadioTitle(), radio.getThumbnailUrl(), PlayerContentType.RADIO.getValue());
                    } else if (object instanceof Artist) {
                        Artist artist = (Artist) object;
                        //Get the Container Information
                        containerInfo = new ContainerInfo(artist.getArtistId() + "", artist.getArtistName(), artist.getThumbnailUrl(), PlayerContentType.RADIO.getValue());
                    }
                }

                // The record gets only the container id and name; the art and all track text
                // fields are empty strings.
                if (containerInfo != null) {
                    //Get the Container Name 
                    String containerId = containerInfo.getContainerId();
                    String containerName = containerInfo.getContainerName();

                    //Build the Hardware Preset
                    player = new SlingData(ipAddress, zoneVolumes, containerType, userName,
                            musicServiceUrl != null ? musicServiceUrl : "", containerId, containerName, "", "",
                            "", "", "", "", preset.isCriticalListeningEnabled() ? 1 : 0);
                }
                break;
        }
        // Null when no branch built a record, which includes every non-Deezer source.
        return player;
    }
}
