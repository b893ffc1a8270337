package garrabex.preset.dlna;

import android.content.Context;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.BrowseContentSuperSet;
import com.solrovia.garrabex.sdk.dlna.DlnaException;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.dlna.MediaServer;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Handles presets of DLNA media servers: a preset is a folder of one server (the preset path is
 * the folder's id, the extra data the server's UDN), played from its first track.
 */
public class DlnaPresetProvider implements ServiceAuthenticator, PresetProvider {
    private static final DlnaPresetProvider INSTANCE = new DlnaPresetProvider();

    private DlnaPresetProvider() {
    }

    public static DlnaPresetProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public int getProviderId() {
        return -1;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        DlnaManager.getInstance().sendZoneCommand(zoneId);
    }

    /**
     * Connects the preset's server if another one is selected, then queues the folder's tracks
     * (its first page of 100) and plays them on the zone.
     */
    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zoneId) {
        DlnaManager dlnaManager = DlnaManager.getInstance();
        MediaServer server = null;
        for (Object candidate : dlnaManager.getMediaServerList(false)) {
            if (((MediaServer) candidate).getDeviceUdn().equals(preset.getPresetExtraData())) {
                server = (MediaServer) candidate;
            }
        }
        if (server == null) {
            return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
        }
        if (dlnaManager.getSelectedServer() == null || !server.getDeviceUdn().equals(dlnaManager.getSelectedServer().getDeviceUdn())) {
            dlnaManager.connectServer(server);
        }
        BrowseContentSuperSet content;
        try {
            content = dlnaManager.browse(preset.getPresetPath(), 0, 100);
        } catch (DlnaException e) {
            return PlaybackError.INVALID_URL;
        }
        if (content == null || content.getResponseError() != null || content.getBrowseResponse().getItemIds() == null
                || content.getBrowseResponse().getItemIds().length == 0) {
            return PlaybackError.INVALID_URL;
        }
        PlaybackError result = dlnaManager.startPlayback(Arrays.asList(content.getBrowseResponse().getItemIds()), 0, zoneId);
        if (result == PlaybackError.NO_ERROR) {
            dlnaManager.setShuffleState(preset.isShuffleEnabled(), false);
            dlnaManager.setRepeatMode(preset.getRepeatModeEnum());
        }
        return result;
    }

    @Override
    public SignInResult signIn(DeviceGroup speaker, String accountId) {
        // Media servers have no accounts.
        return SignInResult.NO_SIGN_IN_REQUIRED;
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup speaker, Preset preset) {
        DlnaManager dlnaManager = DlnaManager.getInstance();
        if (!dlnaManager.isInitialized()) {
            dlnaManager.initialize(context);
        }
        return true;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[0];
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup speaker, String accountId, String userName, String password, String token, AbstractPresetFragment.PlaybackType playbackType, String retryMediaId) {
        // Media servers have no accounts.
    }

    /**
     * A preset can be made while a DLNA folder streams from a server.
     */
    @Override
    public boolean isEnabled() {
        DlnaManager dlnaManager = DlnaManager.getInstance();
        return dlnaManager.getStreamingServer() != null && dlnaManager.getCurrentItem() != null;
    }

    /**
     * The folder of the track playing now, on the server it streams from; null when nothing
     * streams.
     */
    @Override
    public PresetInfo getPresetInfo() {
        DlnaManager dlnaManager = DlnaManager.getInstance();
        MediaServer server = dlnaManager.getStreamingServer();
        ItemId item = dlnaManager.getCurrentItem();
        if (server == null || item == null || item.getContainerPath() == null || item.getContainerName() == null) {
            return null;
        }
        String artUrl = item.getContainerArtUrl() != null ? item.getContainerArtUrl() : "";
        return new PresetInfo(MediaSource.DLNA_MEDIA.getDisplayName(), item.getContainerName(), artUrl,
                server.getDeviceName(), item.getContainerPath(), server.getDeviceUdn(), "", "", true,
                dlnaManager.isShuffleEnabled(), true, dlnaManager.getRepeatMode(), false);
    }

    @Override
    public boolean isSamePreset(Preset first, Preset second) {
        return first.getPresetName().equals(second.getPresetName())
                && first.getPresetPath().equals(second.getPresetPath())
                && first.getPresetExtraData().equals(second.getPresetExtraData())
                && new HashSet<>(first.getDeviceIds()).equals(new HashSet<>(second.getDeviceIds()));
    }
}
