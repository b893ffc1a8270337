package app.bralavio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.List;

import app.devices.DeviceUtils;
import app.preset2.Preset;
import selrifen.SelriFenData;
import signin.SignInProvider;

/**
 * Sign in and session creation for Bralavio radio: the directory needs no account, and a station
 * preset carries everything the speaker needs. Its static helpers serve TuneIn's and Pandora's
 * presets too.
 */
public class ZoneThread implements SignInProvider {

    @Override
    public String[] getRequiredServices() {
        return new String[0];
    }

    @Override
    public boolean supportsService(MediaSource mediaSource) {
        switch (mediaSource) {
            case BRALAVIO_RADIO:
            case BRALAVIO_PODCAST:
                return true;
            default:
                return false;
        }
    }

    @Override
    public SignInStatus getSignInStatus(DeviceGroup device, String userName) {
        return SignInStatus.NO_SIGN_IN_REQUIRED;
    }

    /**
     * There is no account to sign in to, so a preset can always be started.
     */
    @Override
    public boolean ensureSignedIn(Context context, DeviceGroup device, Preset preset) {
        return true;
    }

    @Override
    public void startSignIn(Context context, DeviceGroup device, String userName, String contentId, String containerName, String containerArtUrl) {
        //no-op: nothing to sign in to
    }

    /**
     * Asks for the service's login screen, which whatever receiver handles the login broadcast
     * opens. TuneIn and Pandora sign in this way.
     */
    public static void requestSignIn(Context context, String userName, MediaSource source) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", userName);
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", source);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns null for a source Bralavio does not play.
     */
    @Override
    public SelriFenData createSession(Preset preset, MediaSource source, String primaryDeviceId, int number) {
        if (!supportsService(source)) {
            return null;
        }
        return createStationSession(preset, source, primaryDeviceId, number, ApplicationSingleton.MusicServiceType.BRALAVIO,
                source == MediaSource.BRALAVIO_PODCAST ? "Podcast" : "Station");
    }

    /**
     * The session of a station or podcast preset, which carries everything the speaker needs: its
     * path, name, art and extra data. TuneIn's and Pandora's presets are built here too.
     */
    public static SelriFenData createStationSession(Preset preset, MediaSource source, String primaryDeviceId, int number,
            ApplicationSingleton.MusicServiceType serviceType, String contentType) {
        // The primary's position in the preset's parallel id and volume lists, or -1 when absent.
        int primaryIndex = preset.getDeviceIds().indexOf(primaryDeviceId);
        int primaryVolume = primaryIndex >= 0 ? (Integer) preset.getDeviceVolumes().get(primaryIndex) : 25;
        List<String> linkedDeviceIds = DeviceUtils.removeStringAt(preset.getDeviceIds(), primaryIndex);
        List<Integer> linkedVolumes = DeviceUtils.removeIntegerAt(preset.getDeviceVolumes(), primaryIndex);
        List<Boolean> linkedVolumeOverrides = DeviceUtils.toBooleanListExcluding(preset.getDeviceVolumes(), primaryIndex);
        String serviceIconUrl = ApplicationSingleton.getInstance().getServiceIconUrl(serviceType);
        GarraBexController controller = GarraBexController.getInstance();

        return new SelriFenData(primaryDeviceId, primaryVolume, number, preset.getPresetPath(), "", "", "",
                preset.getPresetArtUrl(), source.getDisplayName(), preset.getPresetName(), serviceIconUrl == null ? "" : serviceIconUrl,
                preset.getPresetExtraData(), contentType, 0, 0,
                ApplicationSingleton.parseIntSafe(controller.getShuffleModeValue(preset.isShuffleEnabled())),
                ApplicationSingleton.parseIntSafe(controller.getRepeatModeValue(preset.getRepeatModeEnum())),
                preset.getUsername(), preset.isCriticalListeningEnabled() ? 1 : 0, 0, linkedDeviceIds, linkedVolumes, linkedVolumeOverrides);
    }
}
