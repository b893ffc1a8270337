package app.teldavia.ui;

import android.content.Context;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.teldavia.TeldaViaManager;
import com.solrovia.garrabex.sdk.teldavia.models.Episode;

import java.util.HashSet;

/**
 * Saves and replays TeldaVia presets. TeldaVia needs no sign-in in the app: the speaker plays the
 * stream the preset saved, and TeldaViaManager then shows it in now playing.
 */
public class TeldaViaPresetHandler implements ServiceAuthenticator, PresetProvider {

    private static final TeldaViaPresetHandler instance = new TeldaViaPresetHandler();
    private final Gson gson = new Gson();

    private TeldaViaPresetHandler() {
    }

    public static TeldaViaPresetHandler getInstance() {
        return instance;
    }

    @Override
    public int getProviderId() {
        return -1;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        // TeldaVia playback is followed through the player; there is no session to listen to.
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zoneId) {
        Episode episode;
        try {
            episode = gson.fromJson(preset.getPresetExtraData(), Episode.class);
        } catch (JsonSyntaxException e) {
            episode = null;
        }
        if (episode == null || episode.getStreamUrl() == null) {
            return PlaybackError.INVALID_URL;
        }
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        PlaybackError error = PlayerFacade.getInstance().playStream(episode.getStreamUrl(), episode.getShowTitle(), episode.getId(),
                preset.getUsername(), episode.getLongTitle(), episode.getShowTitle(), "", episode.getImageUrl(),
                source != null ? source : MediaSource.TELDAVIA_EPISODE, zoneId);
        if (error == PlaybackError.NO_ERROR) {
            TeldaViaManager.getInstance().setEpisode(episode, null, null);
        }
        return error;
    }

    @Override
    public boolean isSamePreset(Preset first, Preset second) {
        return first.getPresetContainer().equals(second.getPresetContainer())
                && first.getPresetPath().equals(second.getPresetPath())
                && new HashSet<>(first.getDeviceIds()).equals(new HashSet<>(second.getDeviceIds()));
    }

    @Override
    public boolean isEnabled() {
        return TeldaViaManager.getInstance().getAttachment() instanceof Episode;
    }

    @Override
    public PresetInfo getPresetInfo() {
        Object attachment = TeldaViaManager.getInstance().getAttachment();
        if (!(attachment instanceof Episode)) {
            return null;
        }
        Episode episode = (Episode) attachment;
        String art = episode.getImageUrl() != null ? episode.getImageUrl() : "";
        return new PresetInfo(MediaSource.TELDAVIA_EPISODE.getDisplayName(), episode.getShowTitle(), art, episode.getLongTitle(),
                episode.getId(), gson.toJson(episode), "", "", false, false, false, RepeatMode.REPEAT_OFF, false);
    }

    @Override
    public SignInResult signIn(DeviceGroup device, String userName) {
        return SignInResult.NO_SIGN_IN_REQUIRED;
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup device, Preset preset) {
        return true;
    }

    @Override
    public String[] getRequiredPermissions() {
        return null;
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup primaryDevice, String username, String password, String externalId,
                                           String externalToken, AbstractPresetFragment.PlaybackType presetInitType, String serviceUserName) {
        // Nothing to sign in to.
    }
}
