/*
 * Handles sign-in and session creation for the JalsaLin service. getSignInStatus compares the SDK
 * manager's state with a username and, when needed, logs in with device credentials or with the
 * username. ensureSignedIn only initialises the SDK manager, and startSignIn asks the app, by
 * local broadcast, to open the service login. createSession follows the same per-source branches
 * as JalsaLinMediaInfoProvider.createSource but builds a SelriFenData that also carries the target
 * device's volume and the preset's other devices, volumes and mute states.
 */
package app.jalsalin.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadioInfo;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.PlayedFromType;
import com.solrovia.garrabex.sdk.jalsalin.StationType;
import com.solrovia.garrabex.sdk.jalsalin.StreamingUrlInfo;
import com.solrovia.garrabex.sdk.jalsalin.TalkStation;
import com.solrovia.garrabex.sdk.player.MediaSource;

import app.briraria.JalsaLinHelper;
import app.briraria.SyncState;

import app.preset2.Preset;

import app.devices.DeviceUtils;
import selrifen.SelriFenData;
import signin.SignInProvider;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import util.StringUtils;

/**
 * Service handler for JalsaLin service.
 */
public class JalsaLinServiceHandler implements SignInProvider {

    /*********************************************************************************************
     * SignInProvider Methods
     ********************************************************************************************/

    @Override
    public SignInStatus getSignInStatus(final DeviceGroup deviceGroup, final String username){

        com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager sdkManager = com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager.getInstance();

        // The checks run in order: an empty current track id means failure, a different one means
        // another user, and an authenticated manager is already signed in.
        if(StringUtils.isEmpty(sdkManager.getCurrentTrackId())){
            return SignInStatus.SIGN_IN_FAILED;
        }
        else if(!sdkManager.getCurrentTrackId().equalsIgnoreCase(username)){
            return SignInStatus.USER_DIFFERENT;
        }
        else if(sdkManager.isAuthenticated()){
            return SignInStatus.SIGNED_IN;
        }
        else{
            try{
                // Premium accounts log in with the device id, the current time in milliseconds and
                // a SHA-1 over the app id string, the device id and that same timestamp, so the
                // hash and the timestamp argument must come from the same value.
                if(sdkManager.hasPremium()) {
                    String timeStamp = String.valueOf(System.currentTimeMillis());
                    sdkManager.loginWithCredentials(JalsaLinHelper.getDeviceId(),
                            timeStamp,
                            JalsaLinHelper.sha1("YOUR_JALSALIN_APP_ID" + JalsaLinHelper.getDeviceId() + timeStamp),
                            false);
                }
                else{
                    // Other accounts log in with the username and the SDK's podcast title for that
                    // username.
                    sdkManager.login(username, sdkManager.getPodcastTitle(username));
                }

                // Reached whenever the login call returns without throwing; the status is not
                // checked again afterwards.
                return SignInStatus.SIGNED_IN;
            }
            catch (JalsaLinException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
                // Any of the three checked exceptions from login or hashing is reported as a
                // failed sign-in instead of being thrown.
                return SignInStatus.SIGN_IN_FAILED;
            }
        }
    }

    @Override
    public boolean ensureSignedIn(Context context, final DeviceGroup deviceGroup, final Preset preset){

        // Initialises the SDK with the device id and fixed client strings on every call, and
        // reports success without checking the sign-in state.
        com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager.getInstance().initialize(context, JalsaLinHelper.getDeviceId(), "Play-Fi", "YW5kcm9pZHwzfGpzb258NC4w");

        return true;
    }

    @Override
    public void startSignIn(Context context, final DeviceGroup deviceGroup, final String username, final String slingId,
                                           final String sourceId, final String token){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The username and the JALSALIN_LIVE_RADIO source travel as extras for whichever receiver
        // handles the login action.
        bundle.putString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username",username);
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.JALSALIN_LIVE_RADIO);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(bundle);
        // A LocalBroadcastManager broadcast reaches only receivers registered with it inside this
        // app's process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    @Override
    public boolean supportsService(final MediaSource mediaSource){
        // The same four sources that JalsaLinMediaInfoProvider.isPlayerSupported accepts.
        switch(mediaSource){
            case JALSALIN_CUSTOM_RADIO:
            case JALSALIN_LIVE_RADIO:
            case JALSALIN_CUSTOM_TALK:
            case JALSALIN_PLAYLIST:
                return true;

            default:
                return false;
        }
    }


    @Override
    public SelriFenData createSession(final Preset preset, final MediaSource mediaSource, final String deviceId, int type){
        SelriFenData selriFenData = null;
        int index = 0;
        boolean foundDeviceId = false;
        // Walks the preset's device list to find deviceId, with index counting the entries passed
        // before the match.
        Iterator itr = preset.getDeviceIds().iterator();
        while(itr.hasNext()){
            String curDeviceId = (String)itr.next();
            if(deviceId.equals(curDeviceId)){
                foundDeviceId = true;
                break;
            }

            ++index;
        }

        if(!foundDeviceId){
            // -1 marks that the device is not in the preset.
            index = -1;
        }

        // The volume is read at the matching position, so device ids and volumes must be parallel
        // lists; for example ids [a, b, c] with deviceId b give index 1 and the volume at position
        // 1, while a device not in the preset gets volume 25.
        int volume = foundDeviceId ? (Integer)preset.getDeviceVolumes().get(index) : 25;
        // The other devices' ids and volumes are built without the entry at index.
        List<String> newDeviceIds = DeviceUtils.removeStringAt(preset.getDeviceIds(), index);
        List<Integer> newVolumes = DeviceUtils.removeIntegerAt(preset.getDeviceVolumes(), index);
        // The mute flags are derived from the volume list, leaving out the same index.
        List<Boolean> newMuteStatuses = DeviceUtils.toBooleanListExcluding(preset.getDeviceVolumes(), index);

        com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager sdkManager = com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager.getInstance();

        String serviceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.JALSALIN);
        String title = mediaSource.getDisplayName();

        switch(mediaSource){

            case JALSALIN_CUSTOM_RADIO:
                CustomRadioInfo radioInfo = (CustomRadioInfo)JalsaLinHelper.getInstance().deserialize(preset.getPresetExtraData(), mediaSource);

                if(radioInfo != null){
                    String customRadioCallLetters = radioInfo.getId();
                    String customRadioName = radioInfo.getName();
                    // Unlike createSource, the custom radio case here also parses the preset path
                    // as an integer type, which throws NumberFormatException for a non-numeric
                    // path.
                    int customRadioType = Integer.valueOf(preset.getPresetPath());

                    selriFenData = new SelriFenData(deviceId, volume, type,
                                                                customRadioCallLetters, "", "", "", "", title, customRadioName, serviceUrl != null ? serviceUrl : "",
                                                                sdkManager.getStreamUrl(mediaSource, 0), "", customRadioType, 0, 0, 0,
                                                                preset.getUsername(), preset.isCriticalListeningEnabled() ? 1 : 0, 0,
                                                                newDeviceIds, newVolumes, newMuteStatuses);
                    return selriFenData;
                }

                break;

            case JALSALIN_LIVE_RADIO:

                LiveStation liveRadioStationInfo = (LiveStation)JalsaLinHelper.getInstance().deserialize(preset.getPresetExtraData(), mediaSource);

                if(liveRadioStationInfo != null){
                    String liveRadioId = liveRadioStationInfo.getId() + "";
                    String liveRadioCallsign = liveRadioStationInfo.getName();
                    String liveRadioTagline = liveRadioStationInfo.getDescription();

                    // For live radio the tagline goes in the second text field and the callsign in
                    // the fourth, besides the name field.
                    selriFenData = new SelriFenData(deviceId, volume, type,
                                                                liveRadioId, liveRadioTagline, "", liveRadioCallsign, "", title, liveRadioCallsign, serviceUrl != null ? serviceUrl : "",
                                    sdkManager.getStreamUrl(mediaSource, 0), "", 0, 0, 0, 0,
                                    preset.getUsername(), preset.isCriticalListeningEnabled() ? 1 : 0, 0,
                                    newDeviceIds, newVolumes, newMuteStatuses);
                    return selriFenData;
                }

                break;

            case JALSALIN_CUSTOM_TALK:
                TalkStation customTalkStationInfo = (TalkStation)JalsaLinHelper.getInstance().deserialize(preset.getPresetExtraData(), mediaSource);

                if(customTalkStationInfo != null){
                    String customTalkId = String.valueOf(customTalkStationInfo.getSeedShow());
                    String customTalkTitle = customTalkStationInfo.getName();
                    // The preset path must parse as a decimal integer, as in the custom radio
                    // case.
                    int customTalkType = Integer.valueOf(preset.getPresetPath());

                    selriFenData = new SelriFenData(deviceId, volume, type,
                                                                customTalkId, "", "", "", "", title, customTalkTitle, serviceUrl != null ? serviceUrl : "",
                                    sdkManager.getStreamUrl(mediaSource, 0), "", customTalkType, 0, 0, 0,
                                    preset.getUsername(), preset.isCriticalListeningEnabled() ? 1 : 0, 0,
                                    newDeviceIds, newVolumes, newMuteStatuses);
                    return selriFenData;
                }

                break;

            case JALSALIN_PLAYLIST:
                try {
                    SyncState syncState = (SyncState)JalsaLinHelper.getInstance().deserialize(preset.getPresetExtraData(), mediaSource);
                    String playlistId = preset.getPresetPath();
                    StreamingUrlInfo streamingUrl = null;

                    // Needs a non-empty playlist id and at least one synced id; otherwise
                    // streamingUrl stays null and the method returns null.
                    if(StringUtils.isNotEmpty(playlistId) && syncState != null && syncState.getIds() != null && syncState.getIds().length > 0){
                        streamingUrl = sdkManager.getStreamingUrl(playlistId,
                                                                  StationType.STATION_COLLECTION.ordinal(),
                                                                  PlayedFromType.PLAYED_FROM_TYPE_PLAYLIST_COLLECTION.ordinal(),
                                                                  1000,
                                                                  syncState.getIds(),
                                                                  syncState.getIds().length,
                                                                  -1);
                    }



                    if(streamingUrl != null && streamingUrl.getErrors() == null) {

                        // Unique ids are copied only when the item and synced id counts match and
                        // the ids agree position by position, as in createSource.
                        if(streamingUrl.getStreamItems() != null && streamingUrl.getStreamItems().length == syncState.getIds().length) {
                            for(int i = 0; i < streamingUrl.getStreamItems().length; ++i) {
                                if(streamingUrl.getStreamItems()[i].getItemContent().getId() == syncState.getIds()[i]) {
                                    streamingUrl.getStreamItems()[i].getItemContent().setUniqueId(syncState.getNames()[i]);
                                }
                            }
                        }

                        streamingUrl.setPlaylistId(playlistId);
                        streamingUrl.setPlaylistName(preset.getPresetContainer());
                        // The sync timestamp becomes the owner id that selects the stream URL
                        // below.
                        streamingUrl.setOwnerId(syncState.getTimestamp());

                        if(StringUtils.isEmpty(streamingUrl.getImageUrl())){
                            streamingUrl.setImageUrl(preset.getPresetArtUrl());
                        }

                        GarraBexController controller = GarraBexController.getInstance();
                        long ownerId = streamingUrl.getOwnerId();
                        String playlistName = streamingUrl.getPlaylistName();
                        // Shuffle and repeat come from the SDK manager's current state here, not
                        // from the preset.
                        int shuffleMode = ApplicationSingleton.parseIntSafe(controller.getShuffleValue(sdkManager.isShuffled()));
                        int repeatMode = ApplicationSingleton.parseIntSafe(controller.getRepeatValue(sdkManager.getRepeatSetting()));

                        selriFenData = new SelriFenData(deviceId, volume, type,
                                                                    playlistId, "", "", "", "", title, playlistName, serviceUrl != null ? serviceUrl : "",
                                sdkManager.getStreamUrl(mediaSource, ownerId), "", 0, 0,
                                                                    shuffleMode, repeatMode, preset.getUsername(),
                                                                    preset.isCriticalListeningEnabled() ? 1 : 0,
                                                                    0, newDeviceIds, newVolumes, newMuteStatuses);
                        return selriFenData;
                    }
                }
                catch (com.solrovia.garrabex.sdk.jalsalin.JalsaLinException e) {
                    // The exception is only printed, and the method falls through to return null.
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }

        // Still null on every path that reaches this line, because each successful case returns
        // directly.
        return selriFenData;
    }

    @Override
    public String[] getRequiredServices(){

        // These Android permission names, for phone state and for coarse and fine location, are
        // what this service reports as required.
        String[] requiredServices = new String[]{Manifest.permission.READ_PHONE_STATE,
                                                 Manifest.permission.ACCESS_COARSE_LOCATION,
                                                 Manifest.permission.ACCESS_FINE_LOCATION};
        return requiredServices;
    }

}
