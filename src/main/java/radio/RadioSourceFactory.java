package radio;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.List;

import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;
import app.zone.control.SpeakerZoneUtils;

/**
 * Builds the handover data for TuneIn radio playback, either from a saved preset or from what a zone is
 * playing now. A station or episode has no queue, shuffle or repeat to hand over. Bralavio radio hands
 * over the same way.
 */
public class RadioSourceFactory implements SourceFactory {
    @Override
    public SlingData createSource(Preset preset, MediaSource mediaSource, String primaryDeviceId, List linkedDeviceIds) {
        if (!isPlayerSupported(mediaSource)) {
            return null;
        }
        String serviceIconUrl = ApplicationSingleton.getInstance().getServiceIconUrl(getServiceType());
        return new SlingData(primaryDeviceId, linkedDeviceIds, mediaSource.getDisplayName(), preset.getUsername(),
                serviceIconUrl == null ? "" : serviceIconUrl, preset.getPresetPath(), preset.getPresetName(),
                preset.getPresetArtUrl(), "", "", preset.getPresetName(), preset.getPresetContainer(),
                preset.getPresetExtraData(), preset.isCriticalListeningEnabled() ? 1 : 0);
    }

    @Override
    public SlingData createSourceForController(ZoneId zone, MediaSource mediaSource, String primaryDeviceId, List linkedDeviceIds) {
        SongInfo songInfo = PlayerFacade.getInstance().getSongInfo(zone);
        if (!isPlayerSupported(mediaSource) || songInfo == null) {
            return null;
        }
        String serviceIconUrl = ApplicationSingleton.getInstance().getServiceIconUrl(getServiceType());
        // Every missing field becomes an empty string, so the handover never carries null text.
        return new SlingData(primaryDeviceId, linkedDeviceIds, mediaSource.getDisplayName(), "",
                serviceIconUrl == null ? "" : serviceIconUrl,
                songInfo.getContainerId() != null ? songInfo.getContainerId() : "",
                songInfo.getContainerName() != null ? songInfo.getContainerName() : "",
                songInfo.getAlbumArtURI() != null ? songInfo.getAlbumArtURI() : "",
                songInfo.getArtistName() != null ? songInfo.getArtistName() : "",
                songInfo.getAlbumName() != null ? songInfo.getAlbumName() : "",
                songInfo.getSongName() != null ? songInfo.getSongName() : "",
                songInfo.getContentType() != null ? songInfo.getContentType() : "",
                songInfo.getExtra() != null ? songInfo.getExtra() : "",
                SpeakerZoneUtils.isCriticalListeningEnabled(zone) ? 1 : 0);
    }

    /**
     * The service whose icon the handover shows.
     */
    protected ApplicationSingleton.MusicServiceType getServiceType() {
        return ApplicationSingleton.MusicServiceType.TUNEIN;
    }

    @Override
    public boolean isPlayerSupported(MediaSource mediaSource) {
        switch (mediaSource) {
            case TUNEIN_STATION:
            case TUNEIN_PODCAST:
                return true;
            default:
                return false;
        }
    }
}
