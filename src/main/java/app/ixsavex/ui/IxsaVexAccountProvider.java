/*
 * Answers IxsaVex sign-in questions from the IxsaVex singleton and turns a hardware preset into
 * SelriFenData for a session. getSignInStatus compares the stored username with the requested one,
 * ignoring case, and signs in again with the stored password when the session is not
 * authenticated. startSignIn only broadcasts a request for the login screen. createSession finds
 * the user among the preset's device ids to choose a volume and drop that entry from the
 * per-device lists. It then parses the preset's stored item into a Playlist or Mix to get the
 * stream id and name.
 */
package app.ixsavex.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.models.Mix;
import com.solrovia.garrabex.sdk.ixsavex.models.Playlist;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.ixsavex.ui.IxsaVexManager;

import app.devices.DeviceUtils;
import app.preset2.Preset;
import org.apache.commons.lang3.StringUtils;
import selrifen.SelriFenData;
import signin.SignInProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Sign-in provider for IXSAVEX_MEDIA only. It reports the stored sign-in state,
 * re-authenticates with saved credentials, and builds hardware preset session data.
 */
public class IxsaVexAccountProvider implements SignInProvider {

    @Override
    public SignInStatus getSignInStatus(DeviceGroup zone,
                                        String username) {
        IxsaVex ixsaVexMR = IxsaVex.getInstance();
        if (StringUtils.isBlank(ixsaVexMR.getUsername())) {
            // user hasn't signed in to sound machine yet.
            return SignInStatus.SIGN_IN_FAILED;
        }
        // Case is ignored, so "UserA" and "usera" count as the same user. A null username compares
        // unequal and ends as USER_DIFFERENT.
        if (ixsaVexMR.getUsername().equalsIgnoreCase(username)) {
            //  same user is signed in to sound machine
            if (ixsaVexMR.isAuthenticated()) {
                //  already authenticated, no need to re-sign in.
                return SignInStatus.SIGNED_IN;
            } else {
                //  not authenticated, so sign in again with the stored password.
                try {
                    HashMap<String, String> map = ixsaVexMR.getCredentials();
                    if (map != null) {
                        // If signIn returns without throwing, the attempt counts as a success.
                        ixsaVexMR.signIn(username,
                                map.get("com.solrovia.garrabex.sdk.ixsavex.password"));
                        // re-authentication attempt succeeded.
                        return SignInStatus.SIGNED_IN;
                    }
                } catch (IxsaVexException ex) {
                    //  re-authentication attempt failed.
                    return SignInStatus.SIGN_IN_FAILED;
                }
                //  no stored credentials to re-authenticate with.
                return SignInStatus.SIGN_IN_FAILED;
            }
        }
        //  IxsaVex user has changed on a given account.
        return SignInStatus.USER_DIFFERENT;
    }

    @Override
    public boolean ensureSignedIn(Context context,
                                  DeviceGroup zone,
                                  Preset hwPset) {
        IxsaVex ixsaVexMR = IxsaVex.getInstance();
        // initializing with the context; the session and stored sign-in are kept for the status check.
        ixsaVexMR.init(context);
        // Always returns true once init has been called.
        return true;
    }

    @Override
    public void startSignIn(Context context,
                            DeviceGroup mZone,
                            String username,
                            String password,
                            String serviceId,
                            String serviceName) {
        // The zone, password, service id and service name are not used. Only the username and the
        // IXSAVEX_MEDIA source go into the extras.
        Intent signinFragmentIntent = new Intent();
        Bundle launchBundle = new Bundle();
        launchBundle.putString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", username);
        launchBundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login",
                MediaSource.IXSAVEX_MEDIA);
        signinFragmentIntent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        signinFragmentIntent.putExtras(launchBundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(signinFragmentIntent);
    }

    @Override
    public boolean supportsService(MediaSource service) {
        // Every source other than IXSAVEX_MEDIA is reported as unsupported.
        switch (service) {
            case IXSAVEX_MEDIA:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String[] getRequiredServices() {
        return null;
    }

    @Override
    public SelriFenData createSession(Preset hwPreset,
                                            MediaSource service,
                                            String username,
                                            int maxDevicesPerUserSession) {
        switch (service) {
            case IXSAVEX_MEDIA:
                // Uses an exact, case-sensitive match against the preset's device ids. index ends
                // as the matching position, or -1 when the user is absent.
                List<String> users = hwPreset.getDeviceIds();
                int index = 0;
                boolean userFound = false;
                for (String user : users) {
                    if (username.equals(user)) {
                        userFound = true;
                        break;
                    }
                    index++;
                }
                if (!userFound) {
                    index = -1;
                }
                // For example, ids [x, y, z] with username y give index 1, and the volume is taken
                // from position 1 of the volume list. An unknown username gets 25.
                int localVolume =
                        (userFound) ? ((Integer) hwPreset.getDeviceVolumes().get(index)).intValue() :
                                25;
                // The entry at index is removed from the id and volume lists. The loudness list is
                // derived from the volume list with the same index excluded.
                List<String> filteredUserNames =
                        DeviceUtils.removeStringAt(hwPreset.getDeviceIds(), index);
                List<Integer> filteredVolumeLevels =
                        DeviceUtils.removeIntegerAt(hwPreset.getDeviceVolumes(), index);
                List filteredLoudnessSettings =
                        DeviceUtils.toBooleanListExcluding(hwPreset.getDeviceVolumes(), index);

                // Constructing presetData object
                ApplicationSingleton app = ApplicationSingleton.getInstance();
                String serviceUrl = app.getServiceIconUrl(
                        ApplicationSingleton.MusicServiceType.IXSAVEX);
                String serviceId = service.getDisplayName();
                // The preset stores "<content type>|<item json>" (IxsaVexPresetHandler.getPresetInfo).
                String[] presetExtraData = hwPreset.getPresetExtraData().split("\\|", 2);
                // The split limit of 2 keeps any '|' inside the item text in the second part. The
                // first part is upper-cased with Locale.ROOT to match an enum constant name, and
                // valueOf throws IllegalArgumentException for an unknown name. Extra data without
                // any '|' makes presetExtraData[1] throw ArrayIndexOutOfBoundsException.
                PlayerContentType contentType = PlayerContentType.valueOf(presetExtraData[0].toUpperCase(Locale.ROOT));
                // These stay empty strings here. Only the stream id and name are filled in from
                // the item.
                String streamIdKey = "";
                String streamTypeKey = "";
                String radioLocationKey = "";
                String radioLocationName = "";
                String genreId = "";
                String streamName = "";
                String optionalServiceData = "";
                // getting the stored item of the preset
                Object item = IxsaVexManager.getInstance().parseItem(presetExtraData[1],
                        contentType);
                // A null item returns null and no session. An item that is neither a Playlist nor
                // a Mix still yields data, with an empty stream id and name.
                if (item != null) {
                    if (item instanceof Playlist) {
                        Playlist station = (Playlist) item;
                        streamIdKey = station.getId();
                        streamName = station.getName();
                    } else if (item instanceof Mix) {
                        Mix mix = (Mix) item;
                        streamIdKey = mix.getId();
                        streamName = mix.getName();
                    }
                    // Critical listening is passed as 1 or 0, and a null service icon URL is
                    // replaced by "".
                    SelriFenData pData = new SelriFenData(username,
                            localVolume,
                            maxDevicesPerUserSession,
                            streamIdKey,
                            streamTypeKey,
                            radioLocationKey,
                            radioLocationName,
                            genreId,
                            serviceId,
                            streamName,
                            serviceUrl != null ? serviceUrl : "",
                            optionalServiceData,
                            optionalServiceData,
                            0,
                            0,
                            0,
                            0,
                            hwPreset.getUsername(),
                            hwPreset.isCriticalListeningEnabled() ? 1 : 0,
                            0,
                            filteredUserNames,
                            filteredVolumeLevels,
                            filteredLoudnessSettings);
                    return pData;
                }
                return null;
            // Services other than IXSAVEX_MEDIA produce no session data.
            default:
                return null;
        }

    }

}
