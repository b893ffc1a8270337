/*
 * Provides the sign-in and session hooks for the DLNA media source. There is no sign-in step:
 * getSignInStatus reports that none is required, startSignIn does nothing, and ensureSignedIn only
 * makes sure the DLNA SDK is set up. createSession turns a saved preset into a SelriFenData
 * session by splitting the preset's device list into the master device and the remaining devices
 * with their volumes. supportsService and createSession handle only DLNA_MEDIA; other sources get
 * false or null.
 */
package app.dlna.adapter;

import android.content.Context;

import app.devices.DeviceUtils;
import app.preset2.Preset;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.player.MediaSource;
import selrifen.SelriFenData;
import signin.SignInProvider;

import java.util.List;

/**
 * Sign in and Session creation class for DLNA
 */
public class DlnaMediaSource implements SignInProvider {

    @Override
    public SignInProvider.SignInStatus getSignInStatus(DeviceGroup group, String masterDeviceId) {
        return SignInStatus.NO_SIGN_IN_REQUIRED;
    }

    /**
     * Runs initializeSdk only while the manager is uninitialized and reports its result; once the
     * manager is initialized it reports true. initialize(context) runs on every call after either
     * branch, so the context is handed over even when the SDK was already set up.
     */
    @Override
    public boolean ensureSignedIn(Context context, DeviceGroup group, Preset preset) {
        boolean isSignedIn = false;
        DlnaManager dlnaManager = DlnaManager.getInstance();
        if(!dlnaManager.isInitialized()){
            isSignedIn = dlnaManager.initializeSdk();
        }else{
            isSignedIn = true;
        }
        dlnaManager.initialize(context);
        return isSignedIn;
    }

    @Override
    public void startSignIn(Context context, DeviceGroup group, String masterDeviceId, String preSignInTitle, String preSignInMessage, String signingInMessage) {
        //no-op
    }

    @Override
    public boolean supportsService(MediaSource mediaSource) {
        switch (mediaSource) {
            case DLNA_MEDIA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns null for any source other than DLNA_MEDIA. masterDeviceId must not be null, because
     * equals is called on it.
     */
    @Override
    public SelriFenData createSession(Preset mPresetData, MediaSource mediaSource, String masterDeviceId, int index) {
        SelriFenData presets = null;
        switch (mediaSource) {
            case DLNA_MEDIA:
                boolean c = false;
                int presetDevicesCount = -1;
                int i = 0;
                // Finds the master's position in the preset device list. That same index selects
                // the master's volume and is passed to DeviceUtils to build the slave lists. For
                // ids [A, B, C] and master B, the index is 1, the volume is the second entry of
                // getDeviceVolumes, and DeviceUtils builds the lists with index 1. When the master
                // is absent, the index stays -1.
                for (Object presetDeviceId : mPresetData.getDeviceIds()) {
                    if (masterDeviceId.equals(presetDeviceId)) {
                        presetDevicesCount = i;
                        c = true;
                        break;
                    }
                    i++;
                }
                // Falls back to volume 25 when the master device is not part of the preset
                int volume = c ? (Integer) mPresetData.getDeviceVolumes().get(presetDevicesCount) : 25;
                List<String> slaveDeviceIds = DeviceUtils.removeStringAt(mPresetData.getDeviceIds(), presetDevicesCount);
                List<Integer> slaveDeviceVolumes = DeviceUtils.removeIntegerAt(mPresetData.getDeviceVolumes(), presetDevicesCount);
                List<Boolean> slaveDeviceVolumeOverrides = DeviceUtils.toBooleanListExcluding(mPresetData.getDeviceVolumes(), presetDevicesCount);
                String imageServiceType = ApplicationSingleton.getInstance().getImageServiceType(ApplicationSingleton.ServiceType.DLNA);

                // Title fields that the preset does not supply are passed as empty strings, and a
                // null image service type becomes an empty string. The shuffle and repeat settings
                // are converted to integer codes through the controller and parseIntSafe.
                presets = new SelriFenData(
                        masterDeviceId,
                        volume,
                        index,
                        mPresetData.getPresetPath(),
                        "",
                        "",
                        "",
                        mPresetData.getPresetArtUrl(),
                        mediaSource.getDisplayName(),
                        mPresetData.getPresetName(),
                        imageServiceType == null ? "" : imageServiceType,
                        mPresetData.getPresetExtraData(),
                        "Playlist",
                        0,
                        0,
                        ApplicationSingleton.parseIntSafe(GarraBexController.getInstance().getShuffleModeValue(mPresetData.isShuffleEnabled())),
                        ApplicationSingleton.parseIntSafe(GarraBexController.getInstance().getRepeatModeValue(mPresetData.getRepeatModeEnum())),
                        mPresetData.getUsername(),
                        mPresetData.isCriticalListeningEnabled() ? 1 : 0, 0, slaveDeviceIds, slaveDeviceVolumes, slaveDeviceVolumeOverrides
                );
                break;
        }
        return presets;
    }

    /**
     * DLNA lists no required services, and the result is null rather than an empty array.
     */
    @Override
    public String[] getRequiredServices() {
        return null;
    }

}
