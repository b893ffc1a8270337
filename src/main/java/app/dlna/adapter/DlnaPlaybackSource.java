/*
 * Builds SlingData playback descriptions for the DLNA media source in two ways. createSource fills
 * one from a saved preset. createSourceForController fills one from what the active zone is
 * playing now, combining the zone's song info with the queue, shuffle and repeat state held by the
 * DLNA manager. Both return null for sources other than DLNA_MEDIA, and isPlayerSupported accepts
 * only that source.
 */
package app.dlna.adapter;

import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;
import app.zone.control.SpeakerZoneUtils;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.List;

public class DlnaPlaybackSource implements SourceFactory {
    /**
     * Copies the preset's path, name, art URL and extra data into the description, using the
     * preset name in two title positions and fixed values for fields a preset lacks. Shuffle and
     * repeat come from the preset and are converted to integer codes through the controller and
     * parseIntSafe.
     */
    @Override
    public SlingData createSource(Preset mPresetData, MediaSource mediaSource, String masterDeviceId, List slaveDeviceIdList) {
        SlingData sling = null;
        switch (mediaSource) {
            case DLNA_MEDIA:
                String imageServiceType = ApplicationSingleton.getInstance().getImageServiceType(ApplicationSingleton.ServiceType.DLNA);

                sling = new SlingData(
                        masterDeviceId, slaveDeviceIdList, mediaSource.getDisplayName(), "",
                        imageServiceType == null ? "" : imageServiceType,
                        mPresetData.getPresetPath(), mPresetData.getPresetName(),
                        mPresetData.getPresetArtUrl(), "", "", mPresetData.getPresetName(),
                        "Playlist",
                        mPresetData.getPresetExtraData(), 0, 0, ApplicationSingleton.parseIntSafe(GarraBexController.getInstance().getShuffleModeValue(mPresetData.isShuffleEnabled())),
                        ApplicationSingleton.parseIntSafe(GarraBexController.getInstance().getRepeatModeValue(mPresetData.getRepeatModeEnum())),
                        mPresetData.isCriticalListeningEnabled() ? 1 : 0
                );
                break;
        }
        return sling;
    }

    /**
     * Returns null when the source is not DLNA_MEDIA or when the active zone has no song info, so
     * callers must handle a missing description.
     */
    @Override
    public SlingData createSourceForController(ZoneId activeZone, MediaSource mediaSource, String masterDeviceId, List slaveDeviceIds) {
        SlingData sling = null;
        switch (mediaSource) {
            case DLNA_MEDIA:
                PlayerFacade playerFacade = PlayerFacade.getInstance();
                SongInfo songInfo = playerFacade.getSongInfo(activeZone);
                if(songInfo != null){
                    DlnaManager dlnaManager = DlnaManager.getInstance();
                    String imageServiceType = ApplicationSingleton.getInstance().getImageServiceType(ApplicationSingleton.ServiceType.DLNA);
                    String serviceName = mediaSource.getDisplayName();
                    // Each text field falls back to an empty string when the song info leaves it
                    // null, so this method never passes a null string into SlingData.
                    String songId = songInfo.getContainerId() != null ? songInfo.getContainerId() : "";
                    String songName = songInfo.getContainerName() != null ? songInfo.getContainerName() : "";
                    String artworkPath = songInfo.getAlbumArtURI() != null ? songInfo.getAlbumArtURI() : "";
                    String album = songInfo.getArtistName() != null ? songInfo.getArtistName() : "";
                    String artist = songInfo.getAlbumName() != null ? songInfo.getAlbumName() : "";
                    String currentTrackId = songInfo.getSongName() != null ? songInfo.getSongName() : "";
                    String mediaType = songInfo.getContentType() != null ? songInfo.getContentType() : "";
                    String extraData = songInfo.getExtra() != null ? songInfo.getExtra() : "";
                    // Queue index, shuffle and repeat come from the DLNA manager, while mute and
                    // critical listening are read per zone.
                    int volumeLevel = dlnaManager.getCurrentIndex();
                    int mute = playerFacade.getMuteState(activeZone) ? 1 : 0;
                    int shuffle = ApplicationSingleton.parseIntSafe(GarraBexController.getInstance().getShuffleModeValue(dlnaManager.isShuffleEnabled()));
                    int repeatMode = ApplicationSingleton.parseIntSafe(GarraBexController.getInstance().getRepeatModeValue(dlnaManager.getRepeatMode()));

                    // Critical listening is looked up for the active zone and passed as 1 or 0. A
                    // null image service type is replaced by an empty string, as in createSource.
                    sling = new SlingData(
                            masterDeviceId, slaveDeviceIds, serviceName, "",
                            imageServiceType != null ? imageServiceType : "",
                            songId, songName, artworkPath, album, artist,
                            currentTrackId, mediaType, extraData,
                            volumeLevel, mute, shuffle, repeatMode, SpeakerZoneUtils.isCriticalListeningEnabled(activeZone) ? 1 : 0
                    );
                }
                break;
        }
        return sling;
    }

    /**
     * Mirrors the switch in the two builders: only DLNA_MEDIA is reported as supported.
     */
    @Override
    public boolean isPlayerSupported(MediaSource mSource) {
        switch (mSource) {
            case DLNA_MEDIA:
                return true;
            default:
                return false;
        }
    }

}
