/*
 * Builds SlingData playback records for the Veltabex source in two ways. createSource works from a
 * preset: it loads up to 1000 tracks of the preset's container, takes artist, album and song from
 * the first track, and reads shuffle and repeat from the preset. createSourceForController instead
 * reads what a zone is playing right now through PlayerFacade, and adds queue size and mode
 * settings from VeltabexManager. Each returns null when the source is not VELTABEX_TRACK or the
 * data it needs is missing.
 */
package app.veltabex.service;

import android.text.TextUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

import java.util.List;
import java.util.Locale;

import util.StringUtils;

import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;
import app.zone.control.SpeakerZoneUtils;

/**
 * SourceFactory implementation for the Veltabex music source.
 */
public class VeltabexTrackInfoProvider implements SourceFactory {
    @Override
    public boolean isPlayerSupported(MediaSource source) {
        // VELTABEX_TRACK is the only supported source.
        boolean result = false;
        switch (source) {
            case VELTABEX_TRACK:
                result = true;
                break;
        }
        return result;
    }

    @Override
    public SlingData createSource(Preset preset, MediaSource source, String primaryDsn, List speakerGroupObjectIds) {
        // Other sources reach default, and the method returns null.
        switch (source) {
            case VELTABEX_TRACK:
                // Get required singletons for data
                GarraBexController garraBexController = GarraBexController.getInstance();
                VeltabexManager veltabexManager = VeltabexManager.getInstance();
                String serviceIconUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.VELTABEX);
                String serviceName = source.getDisplayName();

                // Create Object
                TrackDataSet trackDataSet = null;
                try {
                    // The container name is upper-cased to match the enum; an unknown name throws
                    // IllegalArgumentException, which this catch handles like an SDK error.
                    switch (PlayerContentType.valueOf(preset.getPresetContainer().toUpperCase(Locale.ROOT))) {
                        case ALBUM:
                            // Offset 0 and at most 1000 tracks per fetch. An enum constant not
                            // handled here leaves trackDataSet null, so no record is built.
                            trackDataSet = veltabexManager.getAlbumDetails(preset.getPresetPath(), 0, 1000).getTrackDataSet();
                            break;
                        case PLAYLIST:
                            trackDataSet = veltabexManager.getPlaylistWithExtras(preset.getPresetPath(), VeltabexTypes.PlaylistExtra.EXTRA_TRACKS, 0, 1000).getTrackDataSet();
                            break;
                        case PURCHASED:
                            trackDataSet = veltabexManager.getUserPurchases("", "", false, VeltabexTypes.PurchaseType.TRACKS, 0, 1000).getTrackDataSet();
                            break;
                        case FAVORITE:
                            trackDataSet = veltabexManager.getFeaturedTracks(0, 1000);
                            break;
                    }
                    // If there are items to process, create and return a SlingData object
                    if (trackDataSet != null && trackDataSet.getItems() != null && trackDataSet.getItems().length > 0) {
                        String containerId = preset.getPresetPath();
                        String containerName = preset.getPresetName();

                        // Names come from the first track, and a null name is replaced by an empty
                        // string.
                        String artistName = trackDataSet.getItems()[0].getArtist().getName() != null ? trackDataSet.getItems()[0].getArtist().getName() : "";
                        String containerArt = preset.getPresetArtUrl();
                        String albumName = trackDataSet.getItems()[0].getAlbum().getAlbumName() != null ? trackDataSet.getItems()[0].getAlbum().getAlbumName() : "";
                        String songName = trackDataSet.getItems()[0].getTitle() != null ? trackDataSet.getItems()[0].getTitle() : "";
                        String contentType = preset.getPresetContainer();

                        // Unlike the sign in handler's session record, shuffle and repeat are read
                        // from the preset here.
                        int isShuffle = ApplicationSingleton.parseIntSafe(garraBexController.getShuffleLabel(preset.isShuffleEnabled()));
                        int repeatMode = ApplicationSingleton.parseIntSafe(garraBexController.getRepeatLabel(preset.getRepeatModeEnum()));

                        // primaryDsn and speakerGroupObjectIds are passed through unchanged. A
                        // missing icon url becomes empty, and critical listening becomes 1 or 0.
                        return new SlingData(primaryDsn, speakerGroupObjectIds, serviceName, preset.getUsername(),
                                serviceIconUrl == null ? "" : serviceIconUrl, containerId, containerName, containerArt, artistName,
                                albumName, songName, contentType, "", 0 /* queue length */, 0 /* counter */, isShuffle, repeatMode,
                                preset.isCriticalListeningEnabled() ? 1 : 0, veltabexManager.getStreamingQuality().ordinal());
                    }
                } catch (VeltabexException | IllegalArgumentException e) {
                    // Errors, including an unknown container name, are logged and the method
                    // returns null.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public SlingData createSourceForController(ZoneId zone, MediaSource source, String primaryDsn, List speakerGroupObjectIds) {
        // Get required singletons for data
        VeltabexManager veltabexManager = VeltabexManager.getInstance();
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        // Without a stored user id no record is built, whatever the source.
        String userName = veltabexManager.getUserId();
        String serviceName = source.getDisplayName();
        String serviceIconUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.VELTABEX);

        // Create Object
        if (!TextUtils.isEmpty(userName)) {
            switch (source) {
                case VELTABEX_TRACK:
                    // Reads the zone's current song; a null song or an empty auth token means no
                    // record.
                    SongInfo songInfo = playerFacade.getCurrentSource(zone);
                    if (songInfo != null && StringUtils.isNotEmpty(veltabexManager.getAuthToken())) {
                        // Each text field falls back to an empty string, so no null text from
                        // songInfo reaches the record.
                        String containerName = songInfo.getContainerName() != null ? songInfo.getContainerName() : "";
                        String containerId = songInfo.getContainerId() != null ? songInfo.getContainerId() : "";
                        String containerArt = songInfo.getAlbumArtURI() != null ? songInfo.getAlbumArtURI() : "";
                        String artistName = songInfo.getArtistName() != null ? songInfo.getArtistName() : "";
                        String albumName = songInfo.getAlbumName() != null ? songInfo.getAlbumName() : "";
                        String songName = songInfo.getSongName() != null ? songInfo.getSongName() : "";
                        String contentType = songInfo.getContentType() != null ? songInfo.getContentType() : "";
                        // Quality is taken from the playing song here, while createSource uses the
                        // manager's setting.
                        int streamQuality = songInfo.getStreamingQuality();
                        // Unlike createSource, queue length and counter are real values: the
                        // manager's queue size and the facade's count for this zone.
                        int queueLength = veltabexManager.getQueueSize();
                        int counter = playerFacade.getCount(zone);

                        GarraBexController garraBexController = GarraBexController.getInstance();
                        // Shuffle and repeat come from the manager's current modes and are turned
                        // into numbers through their controller labels.
                        int shuffleMode = ApplicationSingleton.parseIntSafe(garraBexController.getShuffleLabel(veltabexManager.isShuffle()));
                        int repeatMode = ApplicationSingleton.parseIntSafe(garraBexController.getRepeatLabel(veltabexManager.getRepeatMode()));

                        // The user name here is the manager's user id, not a preset's, and
                        // critical listening is decided by the zone.
                        return new SlingData(primaryDsn, speakerGroupObjectIds, serviceName, userName, serviceIconUrl != null ? serviceIconUrl : "",
                                containerId, containerName, containerArt, artistName, albumName, songName, contentType, "", queueLength, counter,
                                shuffleMode, repeatMode, SpeakerZoneUtils.isCriticalListeningZone(zone) ? 1 : 0, streamQuality);
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached for other sources, or when the user, the current song or the auth token is
        // missing.
        return null;
    }
}
