package garrabex.pandora;

import android.content.Context;

import app.bralavio.ZoneThread;
import app.preset2.Preset;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.player.MediaSource;
import selrifen.SelriFenData;
import signin.SignInProvider;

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
        ZoneThread.requestSignIn(context, userName, MediaSource.PANDORA_MEDIA);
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
        return ZoneThread.createStationSession(preset, source, primaryDeviceId, number, ApplicationSingleton.MusicServiceType.PANDORA, "Station");
    }
}
