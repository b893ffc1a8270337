package garrabex.pandora;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.devices.DeviceUtils;
import app.preset2.Preset;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.player.MediaSource;
import selrifen.SelriFenData;
import signin.SignInProvider;

import java.util.List;

/**
 * Sign in and session creation for Pandora: a session plays a station of the signed-in listener.
 */
public class PandoraMusicService implements SignInProvider {

    @Override
    public String[] getRequiredServices() {
        return null;
    }

    @Override
    public boolean supportsService(MediaSource mediaSource) {
        return mediaSource == MediaSource.PANDORA_MEDIA;
    }

    /**
     * Signed in only when connected as the account the caller names.
     */
    @Override
    public SignInStatus getSignInStatus(DeviceGroup device, String userName) {
        PandoraApi pandoraApi = PandoraApi.getInstance();
        if (!pandoraApi.isConnected()) {
            return SignInStatus.SIGN_IN_FAILED;
        }
        if (userName != null && !userName.isEmpty() && !userName.equals(pandoraApi.getUsername())) {
            return SignInStatus.USER_DIFFERENT;
        }
        return SignInStatus.SIGNED_IN;
    }

    @Override
    public boolean ensureSignedIn(Context context, DeviceGroup device, Preset preset) {
        return getSignInStatus(device, preset.getUsername()) == SignInStatus.SIGNED_IN;
    }

    @Override
    public void startSignIn(Context context, DeviceGroup device, String userName, String contentId, String containerName, String containerArtUrl) {
        // The login screen is opened by whatever receiver handles the login broadcast.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", userName);
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.PANDORA_MEDIA);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The station is carried by the preset: its id in the path, its name and art. Returns null for
     * a source Pandora does not play.
     */
    @Override
    public SelriFenData createSession(Preset preset, MediaSource source, String primaryDeviceId, int number) {
        if (!supportsService(source)) {
            return null;
        }
        // The primary's position in the preset's parallel id and volume lists, or -1 when absent.
        int primaryIndex = preset.getDeviceIds().indexOf(primaryDeviceId);
        int primaryVolume = primaryIndex >= 0 ? (Integer) preset.getDeviceVolumes().get(primaryIndex) : 25;
        List<String> linkedDeviceIds = DeviceUtils.removeStringAt(preset.getDeviceIds(), primaryIndex);
        List<Integer> linkedVolumes = DeviceUtils.removeIntegerAt(preset.getDeviceVolumes(), primaryIndex);
        List<Boolean> linkedVolumeOverrides = DeviceUtils.toBooleanListExcluding(preset.getDeviceVolumes(), primaryIndex);
        String serviceIconUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.PANDORA);
        GarraBexController controller = GarraBexController.getInstance();

        return new SelriFenData(primaryDeviceId, primaryVolume, number, preset.getPresetPath(), "", "", "",
                preset.getPresetArtUrl(), source.getDisplayName(), preset.getPresetName(), serviceIconUrl == null ? "" : serviceIconUrl,
                preset.getPresetExtraData(), "Station", 0, 0,
                ApplicationSingleton.parseIntSafe(controller.getShuffleModeValue(preset.isShuffleEnabled())),
                ApplicationSingleton.parseIntSafe(controller.getRepeatModeValue(preset.getRepeatModeEnum())),
                preset.getUsername(), preset.isCriticalListeningEnabled() ? 1 : 0, 0, linkedDeviceIds, linkedVolumes, linkedVolumeOverrides);
    }
}
