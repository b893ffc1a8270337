/*
 * Builds SlingData playback descriptions for Amazon content in two ways. createSource starts from
 * a saved preset and calls the Amazon API to resolve a stream URL. createSourceForController
 * starts from whatever the player reports is currently playing in a zone. Both return null when
 * there is no auth token. createSource also returns null on a non-empty server error, when there
 * are no track instances, or on any exception. SlingData takes its values by position, so argument
 * order in the two constructor calls must match its parameter order.
 */
package amazon.preset;

import android.text.TextUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;
import com.solrovia.garrabex.sdk.amazon.ItemDescription;
import com.solrovia.garrabex.sdk.amazon.Playable;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import app.zone.control.SpeakerZoneUtils;
import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;
import util.StringUtils;

import java.util.List;

public class AmazonPresetMetadataProvider implements SourceFactory {

    @Override
    public SlingData createSource(Preset preset, MediaSource playbackSource, String lastPlayedChannelId, List speakerIds) {
        GarraBexController mGarraBexController = GarraBexController.getInstance();
        AmazonManager mGarraBexApi = AmazonManager.getInstance();
        String authToken = preset.getUsername();
        if(TextUtils.isEmpty(authToken)) {
            return null;
        }

        String iconValue = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.AMAZON);
        String sourceName = playbackSource.getDisplayName();

        // Container name, album name, artist and song name all take the preset name, because the
        // preset stores a single label.
        String containerContainerId = preset.getPresetContainer();
        String containerAlbumName = preset.getPresetName();
        String artistName = preset.getPresetName();
        String songName = preset.getPresetName();
        preset.getPresetExtraData();

        // The shuffle and repeat settings are converted to controller mode values and then to ints
        // through parseIntSafe.
        int shuffleEnabled = ApplicationSingleton.parseIntSafe(mGarraBexController.toShuffleModeValue(preset.isShuffleEnabled()));
        int repeatEnabled = ApplicationSingleton.parseIntSafe(mGarraBexController.toRepeatModeValue(preset.getRepeatModeEnum()));

        String albumArtUri = preset.getPresetArtUrl();
        // A blank art URL is normalized to an empty string so that SlingData never gets null for
        // it.
        if (StringUtils.isBlank(albumArtUri) ) {
            albumArtUri="";
        }

        int indexWithinChunk;
        String contentUrl;
        String iconUrl;
        try {
            BrowseSuperSet browseSuperSet;
            // For a track preset, the preset container is browsed and the first listed item's
            // playable supplies the chunk index. The content URL starts as the preset path.
            if (playbackSource == MediaSource.AMAZON_TRACK) {
                BrowseSuperSet containerSet = mGarraBexApi.browseContainer(preset.getPresetPath(), preset.getPresetContainer(),
                    "");

                Playable playable = null;
                //set current track as playable
                if (containerSet.getNodeDescription() != null && containerSet.getNodeDescription().getItems() != null &&
                    containerSet.getNodeDescription().getItems().getItemsList() != null) {
                    ItemDescription currentTrack = containerSet.getNodeDescription().getItems().getItemsList()[0];

                    if (currentTrack != null && currentTrack.getPlayable() != null) {
                        playable = currentTrack.getPlayable();
                    }
                }

                indexWithinChunk = playable.getNaturalTrackPointer().getIndexWithinChunk();
                browseSuperSet = mGarraBexApi.browsePlayable(playable);
                contentUrl = preset.getPresetPath();
            } else {
                // For other sources, the playable is rebuilt from the JSON in the preset's extra
                // data. The content URL comes from getPlayableUrl, and the index is fixed at 0.
                Playable presetPlayable = null;
                if (!preset.getPresetExtraData().isEmpty()) {
                    presetPlayable = AmazonSingleton.getInstance().fromJson2(preset.getPresetExtraData());
                    new StringBuilder().append("Preset extraDataList TrackDefinition = ").append(presetPlayable.getTrackDefinition());
                }
                browseSuperSet = mGarraBexApi.browsePlayable(presetPlayable);
                contentUrl = mGarraBexApi.getPlayableUrl(presetPlayable);

                indexWithinChunk = 0;
            }

            // A server error stops the method only when its brief or its message is non-empty. An
            // error object with both empty is ignored.
            if (browseSuperSet.getServerError() != null) {
                if (browseSuperSet.getServerError().getBrief().length() > 0 || browseSuperSet.getServerError().getErrorString().length() > 0) {
                    return null;
                }
            }

            // If there are no track instances, there is nothing to stream, so the method returns
            // null.
            if (browseSuperSet.getTrackChunkDesc().getTrackInstances() == null ) {
                return null;
            }

            //Get stream url
            contentUrl =mGarraBexApi.getStreamUrl(playbackSource, browseSuperSet.getTrackChunkDesc().getTrackInstances().getInstanceList()[0],
                contentUrl);
            // The stream URL is resolved from the first track instance, using the content URL
            // found above as input.
            iconUrl = iconValue != null ? iconValue : "";

        } catch (Exception e) {
            // Any exception while browsing or resolving gives the same null result as missing
            // data.
            return null;
        }

        // Album name and content type are passed as empty strings, and the resolved stream URL
        // goes into the slot that createSourceForController fills with the song's extra data.
        // Position is 0, the critical-listening flag becomes 1 or 0, and quality is the ordinal of
        // the manager's current streaming quality.
        return new SlingData(lastPlayedChannelId, speakerIds, sourceName, authToken, iconUrl, containerContainerId, containerAlbumName, albumArtUri, artistName, "", songName, "", contentUrl, indexWithinChunk, 0,
            shuffleEnabled, repeatEnabled, preset.isCriticalListeningEnabled() ? 1 : 0, mGarraBexApi.getStreamingQuality().ordinal());

    }

    @Override
    public SlingData createSourceForController(ZoneId zoneId, MediaSource playbackSource, String lastPlayedChannelId, List speakerIds) {
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        GarraBexController mGarraBexController = GarraBexController.getInstance();
        SongInfo songInfo = playerFacade.getCurrentSource(zoneId);
        if (songInfo != null) {
            AmazonManager amazonManager = AmazonManager.getInstance();

            String authToken = amazonManager.getAccessToken();
            if(TextUtils.isEmpty(authToken)) {
                return null;
            }

            String iconValue = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.AMAZON);
            String sourceName = playbackSource.getDisplayName();
            String containerId = songInfo.getContainerId();
            String containerName = songInfo.getContainerName();
            String artistName = songInfo.getArtistName();
            String songName = songInfo.getSongName();
            // Null extra, album name and content type become empty strings; container, artist and
            // song names are passed through as they are.
            String extra = songInfo.getExtra() == null ? "" : songInfo.getExtra();
            String albumName = songInfo.getAlbumName() == null ? "" : songInfo.getAlbumName();
            String contentType = songInfo.getContentType() == null ? "" : songInfo.getContentType();
            int streamingQuality = songInfo.getStreamingQuality();

            int shuffleEnabled = ApplicationSingleton.parseIntSafe(mGarraBexController.toShuffleModeValue(amazonManager.isShuffleEnabled()));
            int repeatEnabled = ApplicationSingleton.parseIntSafe(mGarraBexController.toRepeatModeValue(amazonManager.getRepeatMode()));
            // The zone's current playback position is carried over, so the new SlingData starts
            // from where the zone is now.
            int currentPosition = playerFacade.getCurrentPosition(zoneId);

            String containerAlbumArt = songInfo.getAlbumArtURI();
            if (StringUtils.isBlank( containerAlbumArt)) {
                containerAlbumArt = "";
            }
            int trackIndex = playbackSource == MediaSource.AMAZON_TRACK ? amazonManager.getVolume() : 0;

            // The critical-listening flag is read from the zone itself rather than from the
            // playback source.
            return new SlingData(lastPlayedChannelId, speakerIds, sourceName, authToken, iconValue != null ? iconValue : "", containerId,
                    containerName, containerAlbumArt, artistName, albumName, songName, contentType, extra, trackIndex, currentPosition,
                    shuffleEnabled, repeatEnabled, SpeakerZoneUtils.isCriticalListeningZone(zoneId) ? 1 : 0, streamingQuality);
        }
        return null;
    }

    @Override
    public boolean isPlayerSupported(MediaSource playbackSource) {
        // Returns true for every source.
        return true;
    }
}
