package ixsavex;

import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.List;

/**
 * Describes sound machine playback for moving it to other speakers: the station, mix or schedule
 * (its id, name and kind) and the signed-in account. Nothing is described without a signed-in
 * account.
 */
public class IxsaVexSourceFactory implements SourceFactory {

    @Override
    public SlingData createSource(Preset preset, MediaSource mediaSource, String name, List items) {
        IxsaVex ixsaVex = IxsaVex.getInstance();
        String extra = preset.getPresetExtraData();
        int split = extra != null ? extra.indexOf('|') : -1;
        if (!ixsaVex.isLoggedIn() || split < 0) {
            return null;
        }
        return new SlingData(name, items, mediaSource.getDisplayName(), ixsaVex.getUsername(), iconUrl(),
                preset.getPresetPath(), preset.getPresetContainer(), "", "", "", "", extra.substring(0, split), "",
                preset.isCriticalListeningEnabled() ? 1 : 0);
    }

    @Override
    public SlingData createSourceForController(ZoneId zoneId, MediaSource mediaSource, String name, List items) {
        IxsaVex ixsaVex = IxsaVex.getInstance();
        String id = ixsaVex.getCurrentStreamId();
        PlayerContentType contentType = ixsaVex.getCurrentContentType();
        if (!ixsaVex.isLoggedIn() || id == null || contentType == null) {
            return null;
        }
        String stationName = ixsaVex.getStationName() != null ? ixsaVex.getStationName() : "";
        return new SlingData(name, items, mediaSource.getDisplayName(), ixsaVex.getUsername(), iconUrl(), id, stationName,
                "", "", "", "", contentType.getValue(), "", 0);
    }

    @Override
    public boolean isPlayerSupported(MediaSource mediaSource) {
        return mediaSource == MediaSource.IXSAVEX_MEDIA;
    }

    private static String iconUrl() {
        String icon = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.IXSAVEX);
        return icon != null ? icon : "";
    }
}
