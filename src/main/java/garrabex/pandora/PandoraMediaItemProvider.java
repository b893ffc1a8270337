package garrabex.pandora;

import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;
import app.zone.control.SpeakerZoneUtils;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.List;

/**
 * Builds the handover data for Pandora playback, a station, either from a saved preset or from
 * the station a zone is playing now.
 */
public class PandoraMediaItemProvider implements SourceFactory {
    @Override
    public SlingData createSource(Preset preset, MediaSource mediaSource, String masterDeviceId, List slaveDeviceIds) {
        if (mediaSource != MediaSource.PANDORA_MEDIA) {
            return null;
        }
        String serviceIcon = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.PANDORA);
        // The preset path holds the station token and the preset name the station name.
        return new SlingData(masterDeviceId, slaveDeviceIds, mediaSource.getDisplayName(), preset.getUsername(),
                serviceIcon != null ? serviceIcon : "", preset.getPresetPath(), preset.getPresetName(),
                preset.getPresetArtUrl(), "", "", "", preset.isCriticalListeningEnabled() ? 1 : 0);
    }

    @Override
    public SlingData createSourceForController(ZoneId activeZone, MediaSource mediaSource, String masterDeviceId, List slaveDeviceIds) {
        PandoraCollection station = PandoraApi.getInstance().getCurrentCollection();
        if (mediaSource != MediaSource.PANDORA_MEDIA || station == null) {
            return null;
        }
        String serviceIcon = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.PANDORA);
        SongInfo songInfo = PlayerFacade.getInstance().getSongInfo(activeZone);
        // Without a current track only the station is handed over.
        String artUrl = songInfo != null && songInfo.getAlbumArtURI() != null ? songInfo.getAlbumArtURI() : "";
        String artist = songInfo != null && songInfo.getArtistName() != null ? songInfo.getArtistName() : "";
        String album = songInfo != null && songInfo.getAlbumName() != null ? songInfo.getAlbumName() : "";
        String track = songInfo != null && songInfo.getSongName() != null ? songInfo.getSongName() : "";
        String username = PandoraApi.getInstance().getUsername();
        return new SlingData(masterDeviceId, slaveDeviceIds, mediaSource.getDisplayName(), username != null ? username : "",
                serviceIcon != null ? serviceIcon : "", station.getId(), station.getName(), artUrl, artist, album, track,
                SpeakerZoneUtils.isCriticalListeningEnabled(activeZone) ? 1 : 0);
    }

    /**
     * Only PANDORA_MEDIA is played through this source.
     */
    @Override
    public boolean isPlayerSupported(MediaSource mediaSource) {
        return mediaSource == MediaSource.PANDORA_MEDIA;
    }
}
