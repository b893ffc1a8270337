/*
 * Connects the Veltabex service to the generic sign in flow and to preset playback.
 * getSignInStatus compares the stored Veltabex user with the requested one and logs the stored
 * user in again when its session is gone. ensureSignedIn only initializes the manager, and
 * startSignIn asks for the login screen by local broadcast. createSession turns a preset into a
 * SelriFenData record. It splits the preset's devices into the primary device and the linked rest,
 * loads up to 1000 tracks of the preset's container, and fills the record from the first track and
 * the manager's current settings.
 */
package app.veltabex.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

import java.util.List;
import java.util.Locale;

import util.StringUtils;

import app.pririlor.VeltabexSessionManager;
import app.devices.DeviceUtils;
import app.preset2.Preset;
import selrifen.SelriFenData;
import signin.SignInProvider;

/**
 * Veltabex implementation of {@link SignInProvider}: checks and starts the Veltabex sign in and builds the
 * hardware preset data for a preset.
 */
public class VeltabexSignInHandler implements SignInProvider {

    @Override
    public String[] getRequiredServices() {
        // The one entry is an Android permission name, READ_PHONE_STATE.
        return new String[]{Manifest.permission.READ_PHONE_STATE};
    }

    @Override
    public SignInStatus getSignInStatus(DeviceGroup device, String userName) {
        VeltabexManager manager = VeltabexManager.getInstance();
        // An empty stored user id fails at once, before any comparison with userName.
        if(StringUtils.isEmpty(manager.getUserId())){
            return SignInStatus.SIGN_IN_FAILED;
        }
        // The comparison is case sensitive; a null userName with a stored id falls through to
        // USER_DIFFERENT.
        if(manager.getUserId().equals(userName)){
            try {
                if(manager.isLoggedIn()) {
                    return SignInStatus.SIGNED_IN;
                }

                // The stored user has no live session, so the stored stream url is used to log in
                // again; any VeltabexException counts as failed.
                manager.login(userName, manager.getStreamUrl(userName), VeltabexSessionManager.getCurrentUser());
                return SignInStatus.SIGNED_IN;
            } catch (VeltabexException e) {
                return SignInStatus.SIGN_IN_FAILED;
            }
        }else {
            return SignInStatus.USER_DIFFERENT;
        }
    }

    @Override
    public boolean ensureSignedIn(Context applicationContext, DeviceGroup device, Preset preset) {
        try {
            // The result is true unless init throws a VeltabexException.
            VeltabexManager.getInstance().init(applicationContext);
        } catch (VeltabexException e) {
            return false;
        }
        return true;
    }

    @Override
    public void startSignIn(Context context, DeviceGroup device, String userName, String contentId, String containerName, String containerArtUrl) {
        // The login screen is not opened here; a local broadcast carries the user name and
        // VELTABEX_TRACK to whatever receiver opens it.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", userName);
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.VELTABEX_TRACK);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(extras);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public boolean supportsService(MediaSource mediaSource) {
        // VELTABEX_TRACK is the only supported source.
        switch (mediaSource) {
            case VELTABEX_TRACK:
                return true;
        }
        return false;
    }

    @Override
    public SelriFenData createSession(Preset preset, MediaSource source, String primaryDeviceId, int number) {
        // Any other source reaches default, and the method returns null.
        switch (source) {
            case VELTABEX_TRACK:
                //Linked device parsing
                //determine index of the primary device in the preset's lists so we can get its volume
                int primaryIndex = -1;
                boolean primaryFound = false;
                for(Object id : preset.getDeviceIds()){
                    // The index is raised before the check, so it stops at the matching position:
                    // ids [A, B, C] with primary B give 1.
                    primaryIndex++;
                    if(primaryDeviceId.equals(id)){
                        primaryFound = true;
                        break;
                    }
                }
                if(!primaryFound){
                    // Without this reset a failed search would leave the index at the last device,
                    // for example 2 for [A, B, C].
                    primaryIndex = -1;
                }

                // volume used when the primary device is not part of the preset
                int primaryDeviceVolume = 25;
                if(primaryFound){
                    // Reads the volume at the primary id's position, so the volume and id lists
                    // must line up by index.
                    primaryDeviceVolume = (Integer) preset.getDeviceVolumes().get(primaryIndex);
                }

                // The linked lists are the preset lists without the primary's position; -1 is
                // passed when the primary is not in the preset.
                List<String> linkedDeviceIds = DeviceUtils.removeStringAt(preset.getDeviceIds(), primaryIndex);
                List<Integer> linkedVolumes = DeviceUtils.removeIntegerAt(preset.getDeviceVolumes(), primaryIndex);
                // Overrides are derived from the volume list, excluding the same position.
                List<Boolean> linkedVolumeOverrides = DeviceUtils.toBooleanListExcluding(preset.getDeviceVolumes(), primaryIndex);

                //Get required singletons for data
                GarraBexController garraBexController = GarraBexController.getInstance();
                VeltabexManager veltabexManager = VeltabexManager.getInstance();
                String serviceIconUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.VELTABEX);
                String serviceName = source.getDisplayName();

                // Create Object
                TrackDataSet trackDataSet = null;
                try {
                    // The container name is upper-cased to match the enum; an unknown name throws
                    // IllegalArgumentException, which this catch handles like an SDK error.
                    switch (PlayerContentType.valueOf(preset.getPresetContainer().toUpperCase(Locale.ROOT))) {
                        case ALBUM:
                            // Each fetch asks for offset 0 and at most 1000 tracks. A valid enum
                            // constant outside these four cases leaves trackDataSet null, so no
                            // record is built.
                            trackDataSet = veltabexManager.getAlbumDetails(preset.getPresetPath(), 0, 1000).getTrackDataSet();
                            break;
                        case PLAYLIST:
                            trackDataSet = veltabexManager.getPlaylistWithExtras(preset.getPresetPath(), VeltabexTypes.PlaylistExtra.EXTRA_TRACKS, 0, 1000).getTrackDataSet();
                            break;
                        case PURCHASED:
                            trackDataSet = veltabexManager.getUserPurchases("", "", false, VeltabexTypes.PurchaseType.TRACKS, 0, 1000).getTrackDataSet();
                            break;
                        case FAVORITE:
                            trackDataSet = veltabexManager.getFeaturedTracks(0, 1000);
                            break;
                    }
                    // If there are items to process, create and return a SelriFenData object
                    if (trackDataSet != null && trackDataSet.getItems() != null && trackDataSet.getItems().length > 0) {
                        String containerId = preset.getPresetPath();
                        String containerName = preset.getPresetName();

                        // Artist, album and song come from the first track only, and a null name
                        // becomes an empty string.
                        String artistName = trackDataSet.getItems()[0].getArtist().getName() != null ? trackDataSet.getItems()[0].getArtist().getName() : "";
                        String containerArt = preset.getPresetArtUrl();
                        String albumName = trackDataSet.getItems()[0].getAlbum().getAlbumName() != null ? trackDataSet.getItems()[0].getAlbum().getAlbumName() : "";
                        String songName = trackDataSet.getItems()[0].getTitle() != null ? trackDataSet.getItems()[0].getTitle() : "";
                        String contentType = preset.getPresetContainer();

                        // Shuffle and repeat come from the manager's current settings, not from
                        // the preset, and are turned into numbers through their controller labels.
                        int isShuffle = ApplicationSingleton.parseIntSafe(garraBexController.getShuffleLabel(veltabexManager.isShuffle()));
                        int repeatMode = ApplicationSingleton.parseIntSafe(garraBexController.getRepeatLabel(veltabexManager.getRepeatMode()));

                        // Queue length and counter are 0 and a missing icon url becomes empty.
                        // Critical listening is stored as 1 or 0, and streaming quality as its
                        // enum ordinal.
                        return new SelriFenData(primaryDeviceId, primaryDeviceVolume, number, containerId, artistName, albumName, songName, containerArt, serviceName, containerName, serviceIconUrl == null ? "" : serviceIconUrl,
                                "", contentType, 0, 0, isShuffle, repeatMode, preset.getUsername(), preset.isCriticalListeningEnabled() ? 1 : 0, veltabexManager.getStreamingQuality().ordinal(), linkedDeviceIds, linkedVolumes, linkedVolumeOverrides);
                    }
                } catch (VeltabexException | IllegalArgumentException e) {
                    // Failures, including an unknown container name, are only logged; control
                    // reaches the break and the method returns null.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // Null means no record: an unsupported source, a container with no tracks, or a failed
        // fetch.
        return null;
    }
}
