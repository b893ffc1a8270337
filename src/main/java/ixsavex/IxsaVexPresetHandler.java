package ixsavex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

import com.solrovia.garrabex.ixsavex.ui.IxsaVexManager;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.sdk.ixsavex.models.Mix;
import com.solrovia.garrabex.sdk.ixsavex.models.Playlist;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Saves and replays sound machine presets: a station (playlist), mix or schedule. The preset's
 * extra data is the item's content type, "|", and the item as JSON. Replaying needs the account
 * signed in; a stored password signs it in again.
 */
public class IxsaVexPresetHandler implements ServiceAuthenticator, PresetProvider {

    private static final IxsaVexPresetHandler instance = new IxsaVexPresetHandler();

    private IxsaVexPresetHandler() {
    }

    public static IxsaVexPresetHandler getInstance() {
        return instance;
    }

    @Override
    public int getProviderId() {
        return -1;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        IxsaVex.getInstance().setActiveZone(zoneId);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zoneId) {
        String extra = preset.getPresetExtraData();
        int split = extra != null ? extra.indexOf('|') : -1;
        if (split < 0) {
            return PlaybackError.INVALID_METADATA;
        }
        PlayerContentType contentType = PlayerContentType.fromValue(extra.substring(0, split));
        Object item = IxsaVexManager.getInstance().parseItem(extra.substring(split + 1), contentType);
        if (item == null) {
            return PlaybackError.INVALID_METADATA;
        }
        try {
            return IxsaVex.getInstance().play(item, contentType, zoneId);
        } catch (IxsaVexException e) {
            return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
        }
    }

    @Override
    public boolean isSamePreset(Preset first, Preset second) {
        return first.getPresetContainer().equals(second.getPresetContainer())
                && first.getPresetPath().equals(second.getPresetPath())
                && new HashSet<>(first.getDeviceIds()).equals(new HashSet<>(second.getDeviceIds()));
    }

    @Override
    public boolean isEnabled() {
        Object item = IxsaVex.getInstance().getCurrentItem();
        return item instanceof Playlist || item instanceof Mix;
    }

    @Override
    public PresetInfo getPresetInfo() {
        IxsaVex ixsaVex = IxsaVex.getInstance();
        Object item = ixsaVex.getCurrentItem();
        PlayerContentType contentType = ixsaVex.getCurrentContentType();
        String id = ixsaVex.getCurrentStreamId();
        String name = ixsaVex.getStationName();
        if (!(item instanceof Playlist || item instanceof Mix) || contentType == null || id == null || name == null) {
            return null;
        }
        String extra = contentType.getValue() + "|" + IxsaVexManager.getInstance().toJsonString(item);
        return new PresetInfo(MediaSource.IXSAVEX_MEDIA.getDisplayName(), name, "", name, id, extra, "", ixsaVex.getUsername(),
                false, false, false, RepeatMode.REPEAT_OFF, false);
    }

    /**
     * Signed in already as userName, or signed in again with the stored password.
     */
    @Override
    public SignInResult signIn(DeviceGroup device, String userName) {
        IxsaVex ixsaVex = IxsaVex.getInstance();
        String current = ixsaVex.getUsername();
        if (current == null || current.isEmpty()) {
            return SignInResult.SIGN_IN_FAILED;
        }
        if (!current.equalsIgnoreCase(userName)) {
            return SignInResult.USER_DIFFERENT;
        }
        if (ixsaVex.isAuthenticated()) {
            return SignInResult.SIGNED_IN;
        }
        HashMap credentials = ixsaVex.getCredentials();
        try {
            ixsaVex.signIn(userName, (String) credentials.get("com.solrovia.garrabex.sdk.ixsavex.password"));
            return SignInResult.SIGNED_IN;
        } catch (IxsaVexException e) {
            return SignInResult.SIGN_IN_FAILED;
        }
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup device, Preset preset) {
        IxsaVex.getInstance().init(context.getApplicationContext());
        return IxsaVex.getInstance().isLoggedIn();
    }

    @Override
    public String[] getRequiredPermissions() {
        return null;
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup primaryDevice, String username, String password, String externalId,
                                           String externalToken, AbstractPresetFragment.PlaybackType presetInitType, String serviceUserName) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device", primaryDevice);
        bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", presetInitType);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
        bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", serviceUserName);
        bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.IXSAVEX_MEDIA);
        Intent intent = new Intent("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
