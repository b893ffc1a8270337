package app.tunein;

import android.Manifest;
import android.content.Context;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.MediaSource;

import app.bralavio.ZoneThread;
import app.preset2.Preset;
import selrifen.SelriFenData;
import signin.SignInProvider;

/**
 * TuneIn implementation of {@link SignInProvider}: checks and starts the TuneIn sign in and builds the
 * hardware preset data for a station or podcast preset.
 */
public class TuneInSignInHandler implements SignInProvider {

    @Override
    public String[] getRequiredServices() {
        // TuneIn is initialized with the phone's location, so both location permissions are needed.
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    public boolean supportsService(MediaSource mediaSource) {
        switch (mediaSource) {
            case TUNEIN_STATION:
            case TUNEIN_PODCAST:
                return true;
        }
        return false;
    }

    @Override
    public SignInStatus getSignInStatus(DeviceGroup device, String userName) {
        TuneInManager manager = TuneInManager.Companion.getInstance();
        String userId = manager.getUserId();
        // With no stored user the sign in has failed; another stored user is reported as different.
        if (userId == null || userId.trim().isEmpty()) {
            return SignInStatus.SIGN_IN_FAILED;
        }
        if (!userId.equals(userName)) {
            return SignInStatus.USER_DIFFERENT;
        }
        return (manager.isReady() ? manager.isConnected() : manager.isActive()) ? SignInStatus.SIGNED_IN : SignInStatus.SIGN_IN_FAILED;
    }

    @Override
    public boolean ensureSignedIn(Context context, DeviceGroup device, Preset preset) {
        // The manager is restored first; TuneIn then also needs the location.
        return TuneInManager.Companion.getInstance().restore(context, device) && ApplicationSingleton.getInstance().isLocationEnabled();
    }

    @Override
    public void startSignIn(Context context, DeviceGroup device, String userName, String contentId, String containerName, String containerArtUrl) {
        ZoneThread.requestSignIn(context, userName, MediaSource.TUNEIN_STATION);
    }

    /**
     * The station is carried by the preset itself: its path, name and art, and the serialized child
     * in the extra data. Returns null for a source TuneIn does not play.
     */
    @Override
    public SelriFenData createSession(Preset preset, MediaSource source, String primaryDeviceId, int number) {
        if (!supportsService(source)) {
            return null;
        }
        return ZoneThread.createStationSession(preset, source, primaryDeviceId, number, ApplicationSingleton.MusicServiceType.TUNEIN,
                source == MediaSource.TUNEIN_PODCAST ? "Podcast" : "Station");
    }
}
