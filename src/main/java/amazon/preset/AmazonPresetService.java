/*
 * Connects saved presets to the Amazon manager singleton. It starts playback from a preset,
 * compares two presets, captures current playback as a PresetInfo, and answers sign-in checks. The
 * sign-in screen is requested through a local broadcast. Apart from its single instance this class
 * holds no state, and every call reads or changes AmazonManager.getInstance().
 */
package amazon.preset;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ConditionVariable;

import com.amazon.identity.auth.device.AuthError;
import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonAuthCallback;
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;
import com.solrovia.garrabex.sdk.amazon.ContainerInfo;
import com.solrovia.garrabex.sdk.amazon.ItemDescription;
import com.solrovia.garrabex.sdk.amazon.Playable;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmazonPresetService implements ServiceAuthenticator, PresetProvider {
    /**
     * An eagerly created singleton; the private constructor means getInstance is the only way to
     * get it.
     */
    private static final AmazonPresetService instance = new AmazonPresetService();

    public static AmazonPresetService getInstance() {
        return instance;
    }

    private AmazonPresetService() {

    }

    @Override
    public int getProviderId() {
        // Always reports provider id -1.
        return -1;
    }

    @Override
    public void setSessionListener(ZoneId zone) {
        // Forwards the zone to the manager as the target for playback callbacks.
        AmazonManager.getInstance().setPlaybackCallback(zone);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zone) {
        String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);

        AmazonManager mgr = AmazonManager.getInstance();

        Playable playable = null;
        // The playable first comes from the preset's extra-data JSON. For a track source, the
        // first container item's playable can replace it below.
        if (!preset.getPresetExtraData().isEmpty()) {
            playable = AmazonSingleton.getInstance().fromJson2(preset.getPresetExtraData());
            new StringBuilder().append("Preset extraDataList TrackDefinition = ").append(playable.getTrackDefinition());
        }

        // The media source is looked up from the preset's stored source description.
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        PlaybackError error = PlaybackError.NO_ERROR;

        try {
            ContainerInfo containerInfo = new ContainerInfo(preset.getPresetName(), preset.getPresetPath(), preset.getPresetArtUrl());

            // The manager is disconnected and the preset container is browsed for every source,
            // although only the track branch reads the browse result.
            mgr.disconnect();
            BrowseSuperSet browseSuperSet = mgr.browseContainer(preset.getPresetPath(), preset.getPresetContainer(), "");

            // For a track source, the queue holds every container item that has a playable, in
            // container order. For example, with items [A with no playable, B, C] the queue is [B,
            // C], and playback starts from the extra-data playable because item A has none.
            if (source == MediaSource.AMAZON_TRACK) {
                ArrayList<Playable> playableList = new ArrayList<>();

                if (browseSuperSet.getNodeDescription() != null && browseSuperSet.getNodeDescription().getItems() != null
                        && browseSuperSet.getNodeDescription().getItems().getItemsList() != null
                        && browseSuperSet.getNodeDescription().getItems().getItemsList().length > 0) {
                    //set current track as playable
                    ItemDescription item = browseSuperSet.getNodeDescription().getItems().getItemsList()[0];
                    if (item != null && item.getPlayable() != null)
                        playable = item.getPlayable();

                    ItemDescription[] itemDescriptionList = browseSuperSet.getNodeDescription().getItems().getItemsList();
                    for (ItemDescription j : itemDescriptionList) {
                        if (j.getPlayable() != null) {
                            playableList.add(j.getPlayable());
                        }
                    }
                }

                // The preset's shuffle flag is passed to queue creation. Only when creation
                // returns NO_ERROR does the method go on to set the manager's flags and repeat
                // mode from the preset.
                error = mgr.createQueuePlayback(playableList, playable, zone, preset.isShuffleEnabled(), containerInfo);

                if (error == PlaybackError.NO_ERROR) {
                    mgr.setDebugEnabled(preset.isShuffleEnabled());
                    mgr.setRepeatMode(preset.getRepeatModeEnum());
                }
            } else {
                // A non-track source plays only the single playable taken from the extra data.
                error = mgr.createPlayback(playable, zone, containerInfo);
            }
        } catch (com.solrovia.garrabex.sdk.amazon.AmazonException e) {
        }
        // If an AmazonException is caught, error keeps whatever value it held, which is NO_ERROR
        // when the exception came before either create call returned.
        return error;
    }

    @Override
    public boolean isSamePreset(Preset preset1, Preset preset2) {
        // Two presets count as the same when name, art URL, container and path are equal and their
        // device ids match as sets. Order and duplicates are ignored, so [1, 2, 2] matches [2, 1].
        return preset1.getPresetName().equals(preset2.getPresetName()) &&
                preset1.getPresetArtUrl().equals(preset2.getPresetArtUrl()) &&
                preset1.getPresetContainer().equals(preset2.getPresetContainer()) &&
                preset1.getPresetPath().equals(preset2.getPresetPath()) &&
                new HashSet<>(preset1.getDeviceIds()).equals(new HashSet<>(preset2.getDeviceIds()));
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Snapshots the current playback as PresetInfo. Returns null when there is no media type, no
     * container info, no container name or no access token.
     */
    @Override
    public PresetInfo getPresetInfo() {
        AmazonManager mgr = AmazonManager.getInstance();

        // Only an Amazon track source allows preset creation and queue support, and only then are
        // the label, id, shuffle and repeat copied. Any other source keeps false, empty strings
        // and REPEAT_OFF.
        MediaSource playbackSource = mgr.getMediaType();
        ContainerInfo containerInfo = mgr.getContainerInfo();
        if (playbackSource != null && containerInfo != null) {
            boolean isCreationAllowed = false;
            boolean isQueueSupported = false;
            String amazonServiceUsername = "";
            String providerSpecificServiceUsername = "";
            boolean shuffleEnabled = false;
            RepeatMode repeatMode = RepeatMode.REPEAT_OFF;

            if (playbackSource == MediaSource.AMAZON_TRACK) {
                isCreationAllowed = true;
                isQueueSupported = true;
                amazonServiceUsername = containerInfo.getLabel();
                // Null label, id and art URL become empty strings, so PresetInfo never receives
                // null for them.
                amazonServiceUsername = amazonServiceUsername == null ? "" : amazonServiceUsername;
                providerSpecificServiceUsername = containerInfo.getId();
                providerSpecificServiceUsername = providerSpecificServiceUsername == null ? "" : providerSpecificServiceUsername;
                shuffleEnabled = mgr.isShuffleEnabled();
                repeatMode = mgr.getRepeatMode();
            }

            String presetName = containerInfo.getName();
            String artUrl = containerInfo.getImageUrl();
            artUrl = artUrl == null ? "" : artUrl;

            // Extra data is the JSON form of the current playable. It stays an empty string when
            // nothing is playing or when serialization returns null.
            String presetExtraData = "";
            Playable playable = mgr.getCurrentPlayable();
            if (playable != null) {
                String playableTemp = AmazonSingleton.getInstance().toJson2(playable);
                if (playableTemp != null) {
                    presetExtraData = playableTemp;
                }
            }

            String token = mgr.getAccessToken();
            if (presetName != null && token != null) {
                return new PresetInfo(playbackSource.getDisplayName(), presetName, artUrl, amazonServiceUsername, providerSpecificServiceUsername, presetExtraData, "", token, isCreationAllowed, shuffleEnabled, isQueueSupported, repeatMode, false);
            }
        }
        return null;
    }

    @Override
    public SignInResult signIn(DeviceGroup targetSpeaker, String authenticationId) {

        AmazonManager mgr = AmazonManager.getInstance();

        if(StringUtils.isNullOrEmpty(mgr.getAccessToken())) {
            return SignInResult.SIGN_IN_FAILED;
        }else{
            if(mgr.getAccessToken().equals(authenticationId)){
                if (mgr.isPlaybackActive() && mgr.isLinked()) {
                    return SignInResult.SIGNED_IN;
                }else{
                    try {
                        if (mgr.isSignedIn()) {

                            mgr.release();

                            // The ConditionVariable and the AtomicBoolean pass the callback's
                            // outcome from the thread that runs the callback to this waiting
                            // thread.
                            final ConditionVariable condition = new ConditionVariable();
                            final AtomicBoolean success = new AtomicBoolean(false);
                            mgr.removeAuthCallback(new AmazonAuthCallback() {
                                @Override
                                public void onError(AuthError ae) {
                                    success.set(false);
                                    condition.open();

                                }

                                @Override
                                public void onSuccess(Bundle bundle) {
                                    success.set(true);
                                    condition.open();

                                }

                                @Override
                                public void onComplete(Bundle bundle) {
                                    success.set(false);
                                    condition.open();

                                }
                            });
                            // This blocks the calling thread for up to 10 seconds. If no callback
                            // opens the condition in that time, success is still false and the
                            // result is SIGN_IN_FAILED; only onSuccess sets it to true.
                            condition.block(10000);
                            if(success.get()){
                                return SignInResult.SIGNED_IN;
                            }else{
                                return SignInResult.SIGN_IN_FAILED;
                            }
                        } else {
                            return SignInResult.SIGN_IN_FAILED;
                        }
                    } catch (RuntimeException e) {
                        // A RuntimeException anywhere in the release-and-wait path is printed and
                        // reported as SIGN_IN_FAILED.
                        e.printStackTrace();
                        return SignInResult.SIGN_IN_FAILED;
                    }



                }

            }else{
                return SignInResult.USER_DIFFERENT;
            }
        }
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup targetSpeaker, Preset librarySource) {
        AmazonManager mgr = AmazonManager.getInstance();
        try {
            // Counts as signed in whenever initialize completes without an AmazonException; no
            // token or speaker is checked here.
            mgr.initialize(context);
            return true;
        } catch (AmazonException e) {
            return false;
        }
    }

    @Override
    public String[] getRequiredPermissions() {
        // Returns null, meaning no permissions are requested.
        return null;
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup targetSpeaker, String username, String errorMessage, String accessToken, String authenticationId, AbstractPresetFragment.PlaybackType playbackType, String mediaContentSourceDescription) {
        // The login screen is requested by broadcast. The bundle carries the target speaker,
        // username, service name and playback type, plus AMAZON_TRACK as the service to log in to.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device", targetSpeaker);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", mediaContentSourceDescription);
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.AMAZON_TRACK);
        intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
