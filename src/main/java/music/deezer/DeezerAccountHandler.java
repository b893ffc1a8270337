/*
 * Acts as the Deezer sign-in provider and turns a stored preset into one SelriFenData record for a
 * device. The capability and sign-in methods all work through the shared DeezerServiceFacade
 * singleton: ensureSignedIn initialises it, and getSignInStatus checks its token and then logs in.
 * startSignIn does not sign in by itself; it broadcasts a local intent that asks for a login
 * screen. createSession finds the device within the preset's device lists, then fetches tracks or
 * parses radio data through the facade and DeezerSingleton. It returns null when neither source
 * yields anything usable.
 */
package music.deezer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.preset2.Preset;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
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
import selrifen.SelriFenData;
import app.devices.DeviceUtils;
import signin.SignInProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Locale;

import util.StringUtils;

/**
 * Manages a Deezer account, allowing the creation and launch of Hardware Presets.
 */
public class DeezerAccountHandler implements SignInProvider {
    @Override
    public boolean supportsService(MediaSource mediaSource) {
        boolean supportsService;

        // Only the three Deezer sources are accepted; every other MediaSource returns false.
        switch (mediaSource) {
            case DEEZER_TRACK:
            case DEEZER_ARTIST:
            case DEEZER_RADIO:
                supportsService = true;
                break;

            default:
                supportsService = false;
        }

        return supportsService;
    }

    @Override
    public String[] getRequiredServices() {
        // Returns null rather than an empty array, so callers must check for null before
        // iterating.
        return null;
    }

    /**
     * Yields SIGNED_IN only when the facade holds a non-empty access token, that token equals the
     * given username ignoring case, and login then completes without a DeezerException. A token
     * that does not match gives USER_DIFFERENT. An empty token or a failed login gives
     * SIGN_IN_FAILED. The login call passes the facade's stored local data for that username.
     */
    @Override
    public SignInStatus getSignInStatus(DeviceGroup deviceGroup, final String username) {
        SignInStatus returnStatus;

        //Get session information from service facade
        DeezerServiceFacade serviceFacade = DeezerServiceFacade.getInstance();

        //We have a session
        if (!StringUtils.isEmpty(serviceFacade.getAccessToken())) {
            //If the session user matches the username specified during preset creation
            if (serviceFacade.getAccessToken().equalsIgnoreCase(username)) {
                //Try starting a session
                try {
                    //Attempts service login using app data
                    serviceFacade.login(username,serviceFacade.getLocalData(username));

                    //Session started
                    returnStatus = SignInStatus.SIGNED_IN;
                } catch (DeezerException de) {
                    // A login failure is printed and reported as a status instead of being
                    // rethrown.
                    de.printStackTrace();
                    returnStatus = SignInStatus.SIGN_IN_FAILED;
                }
            } else {
                //We don't have the appropriate session
                returnStatus = SignInStatus.USER_DIFFERENT;
            }
        } else {
            //It has not started
            returnStatus = SignInStatus.SIGN_IN_FAILED;
        }

        return returnStatus;
    }

    /**
     * The result only reports whether initialize threw a DeezerException; the device group and
     * preset are not consulted.
     */
    @Override
    public boolean ensureSignedIn(Context context, DeviceGroup deviceGroup, Preset preset) {
        boolean ensureSignedIn;
        //Initiate the Service Facade
        DeezerServiceFacade serviceFacade = DeezerServiceFacade.getInstance();
        //Try Initializing the Deezer Facade
        try {
            serviceFacade.initialize(context, BrandConstants.brand);
            ensureSignedIn = true;
        } catch (DeezerException e) {
            e.printStackTrace();
            ensureSignedIn = false;
        }

        return ensureSignedIn;
    }

    /**
     * Only requests sign-in and returns at once. The broadcast goes through LocalBroadcastManager,
     * so only receivers registered in this app process get it. The three extra strings and the
     * device group are not used.
     */
    @Override
    public void startSignIn(Context context, DeviceGroup deviceGroup, String username, String firstExtra, String secondExtra, String thirdExtra) {
        //Create Intent to allow Sign-In
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", username);
        // The launch extra always names DEEZER_TRACK, whichever Deezer source led to the sign-in.
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.DEEZER_TRACK);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(extras);
        //Send the Intent
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns null when neither the track path nor the radio path builds a record. It also returns
     * null for any media source other than the three Deezer ones, since the outer switch has no
     * default.
     */
    @Override
    public SelriFenData createSession(Preset preset, MediaSource mediaSource, String ipAddress, int selriFenNumber) {
        SelriFenData deezerSelriFenData = null;

        //Grab the index of this group master 
        int currentIndex = -1;
        boolean isGroupMaster = false;
        // Finds the position of ipAddress among the preset's device ids, stopping at the first
        // match, so duplicate ids resolve to the first index. Example: with ids [a, b, c] and
        // ipAddress b, the loop stops with currentIndex 1.
        for (Object currentIp : preset.getDeviceIds())
        {
            currentIndex++;
            if (ipAddress.equals(currentIp))
            {
                isGroupMaster = true;
                break;
            }
        }
        //No index if this IP is not part of the group
        if (!isGroupMaster)
        {
            // Without this reset, a failed search would leave currentIndex at the last position,
            // because the loop increments once for every device.
            currentIndex = -1;
        }

        //The volume of the group master
        int groupMasterVolume = 25;
        //If this IP is a part of the group, fetch the volume
        if (isGroupMaster)
        {
            // The volume list is read at the same index as the device id list, so the two must
            // line up. The cast unboxes an Integer, so a null entry would throw. When ipAddress is
            // not in the preset, the default volume of 25 stays.
            groupMasterVolume = (Integer) preset.getDeviceVolumes().get(currentIndex);
        }

        //Per-device lists built around the group master's index
        List<String> slaveIpAddresses = DeviceUtils.removeStringAt(preset.getDeviceIds(), currentIndex);
        // The addresses, volumes and per-device-volume flags of the other devices all come from
        // the same index, which keeps the three lists aligned when they reach SelriFenData.
        List<Integer> slaveVolumes = DeviceUtils.removeIntegerAt(preset.getDeviceVolumes(), currentIndex);
        List<Boolean> isSlaveUsingPerDeviceVolumes = DeviceUtils.toBooleanListExcluding(preset.getDeviceVolumes(), currentIndex);

        //GarraBex Controller
        GarraBexController garraBexController = GarraBexController.getInstance();

        //Get session information from service facade
        DeezerServiceFacade serviceFacade = DeezerServiceFacade.getInstance();

        //Session information 
        String musicServiceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.DEEZER);
        // The record's username comes from the preset, not from the facade's current session.
        String userName = preset.getUsername();
        String sourceName = mediaSource.getDisplayName();

        //Check for appropriate service
        switch (mediaSource) {
            case DEEZER_TRACK:
            case DEEZER_ARTIST:
                //Try fetching the tracks
                try {
                    //Fetch tracks if present
                    TrackDataSet trackDataSet = null;
                    // The preset container string picks the track source, and each fetch asks for
                    // page 0 with up to 1000 tracks. PLAYLIST, ALBUM and ARTIST also need a
                    // non-empty preset path parsed as a long. A non-numeric path throws
                    // NumberFormatException, which the DeezerException catch below does not
                    // handle. Any other content type leaves trackDataSet null.
                    PlayerContentType contentType = PlayerContentType.fromValue(preset.getPresetContainer());
                    switch (contentType) {
                        case CHARTS:
                            trackDataSet = serviceFacade.getTrackDataSetPage(0, 1000);
                            break;
                        case PLAYLIST:
                            if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                                trackDataSet = serviceFacade.loadTrackDataSetById(Long.parseLong(preset.getPresetPath()), 0, 1000);
                            }
                            break;
                        case LIBRARY:
                            trackDataSet = serviceFacade.loadTrackDataSet(0, 1000);
                            break;
                        case ALBUM:
                            if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                                trackDataSet = serviceFacade.getTracksByAlbum(Long.parseLong(preset.getPresetPath()), 0, 1000);
                            }
                            break;
                        case ARTIST:
                            if (StringUtils.isNotEmpty(preset.getPresetPath())) {
                                trackDataSet = serviceFacade.getTracksByArtist(Long.parseLong(preset.getPresetPath()), 0, 1000);
                            }
                            break;
                    }

                    //If there are fetched tracks
                    if (trackDataSet != null && trackDataSet.getTracks() != null && trackDataSet.getTracks().size() > 0) {
                        //Get the Container Name 
                        ContainerInfo containerInfo = new ContainerInfo(preset.getPresetPath(),
                                preset.getPresetName(),
                                preset.getPresetArtUrl(),
                                contentType.getValue());
                        // The container id, name and art come straight from the preset's path,
                        // name and art URL, tagged with the content type's value.
                        String containerId = containerInfo.getContainerId();
                        String containerName = containerInfo.getContainerName();
                        String containerArtUrl = containerInfo.getContainerImageUrl();

                        //Get information from start of list
                        String artistName;
                        String albumName;
                        String trackName;
                        // Only the first track supplies the artist and album names. A missing
                        // track, artist or album gives an empty string.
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

                        // The track-name slot carries the first track's album title.
                        trackName = albumName;

                        //Format the Preset Container
                        String formattedContainerType = preset.getPresetContainer();

                        //Format the play Status
                        boolean isPlaying = serviceFacade.isPlaying();
                        // Play state and repeat mode come from the facade's live state, not from
                        // the preset. The controller returns both as strings, which are parsed
                        // back to ints.
                        String playbackStatus = garraBexController.getPlaybackStateValue(isPlaying);
                        int playState = ApplicationSingleton.parseIntSafe(playbackStatus);

                        //Format the repeating Item
                        int repeatMode = serviceFacade.getRepeatMode().ordinal();
                        int repeatingItem = ApplicationSingleton.parseIntSafe(garraBexController.getRepeatModeValue(repeatMode));

                        //Build the Hardware Preset
                        deezerSelriFenData = new SelriFenData(
                                ipAddress,
                                groupMasterVolume,
                                selriFenNumber,
                                containerId,
                                artistName,
                                albumName,
                                trackName,
                                containerArtUrl,
                                sourceName,
                                containerName,
                                musicServiceUrl != null ? musicServiceUrl : "",
                                "",
                                formattedContainerType,
                                0,
                                0,
                                playState,
                                repeatingItem,
                                userName,
                                preset.isCriticalListeningEnabled() ? 1 : 0,
                                0,
                                slaveIpAddresses,
                                slaveVolumes,
                                isSlaveUsingPerDeviceVolumes
                                );
                        // Returning here skips the radio case below. Only an empty fetch or a
                        // DeezerException lets control reach it.
                        return deezerSelriFenData;
                    }
                } catch (DeezerException de) {
                    // The exception is only printed. Control then falls into DEEZER_RADIO, because
                    // this case has no break.
                    de.printStackTrace();
                }
                //Without fetched tracks, continue with the radio handling

            case DEEZER_RADIO:
                //Fetch the Deezer radio from the Deezer UI singleton
                DeezerRadioType containerType = DeezerRadioType.valueOf(preset.getPresetContainer().toUpperCase(Locale.ROOT));
                // The radio type is the container string uppercased with Locale.ROOT. Enum.valueOf
                // throws IllegalArgumentException when the result names no DeezerRadioType
                // constant. This also runs after an empty track fetch, when the same container
                // string was read as a PlayerContentType.
                Object object = DeezerSingleton.getInstance().parseRadio(preset.getPresetExtraData(), containerType, mediaSource);
                //Get the container information
                ContainerInfo containerInfo = null;
                // A null parse result becomes a FLOW container titled Flow, with the preset path
                // as its id.
                if (object == null) {
                    //Get the Container Information
                    containerInfo = new ContainerInfo(preset.getPresetPath() + "", "Flow", "", PlayerContentType.FLOW.getValue());
                }
                //Either create a ContainerInfo object from the radio or artist
                else {
                    // A Radio or an Artist gives its id, title and thumbnail as a RADIO container.
                    // Any other parsed type leaves containerInfo null, so no record is built.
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

                // The radio record leaves artist, album, track, art URL and content type empty,
                // and sets the play state and repeat fields to zero.
                if (containerInfo != null) {
                    //Get the Container Name 
                    String containerId = containerInfo.getContainerId();
                    String containerName = containerInfo.getContainerName();

                    //Build the Hardware Preset
                    deezerSelriFenData = new SelriFenData(
                            ipAddress,
                            groupMasterVolume,
                            selriFenNumber,
                            containerId,
                            "",
                            "",
                            "",
                            "",
                            sourceName,
                            containerName,
                            musicServiceUrl != null ? musicServiceUrl : "",
                            "",
                            "",
                            0,
                            0,
                            0,
                            0,
                            userName,
                            preset.isCriticalListeningEnabled() ? 1 : 0,
                            0,
                            slaveIpAddresses,
                            slaveVolumes,
                            isSlaveUsingPerDeviceVolumes
                            );
                }
                break;
        }
        
        // Still null here unless the radio branch built a record.
        return deezerSelriFenData;
    }
}
