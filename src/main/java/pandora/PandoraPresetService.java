package pandora;

import android.content.Context;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.HashSet;

/**
 * Handles Pandora presets: a preset is a station of the signed-in listener (the preset path is
 * the station id, its name the station name), played on the zone.
 */
public class PandoraPresetService implements ServiceAuthenticator, PresetProvider {
    private static final PandoraPresetService INSTANCE = new PandoraPresetService();

    private PandoraPresetService() {
    }

    public static PandoraPresetService getInstance() {
        return INSTANCE;
    }

    @Override
    public int getProviderId() {
        return -1;
    }

    @Override
    public void setSessionListener(ZoneId zoneId) {
        PandoraApi.getInstance().setCallback(zoneId);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zoneId) {
        PandoraCollection station = new PandoraCollection();
        station.setId(preset.getPresetPath());
        station.setName(preset.getPresetName());
        return PandoraApi.getInstance().openCollection(station, zoneId);
    }

    /**
     * Signed in only as the account the preset was saved with.
     */
    @Override
    public SignInResult signIn(DeviceGroup speaker, String accountId) {
        PandoraApi pandoraApi = PandoraApi.getInstance();
        if (!pandoraApi.isAuthenticated()) {
            return SignInResult.SIGN_IN_FAILED;
        }
        if (accountId != null && !accountId.isEmpty() && !accountId.equals(pandoraApi.getUsername())) {
            return SignInResult.USER_DIFFERENT;
        }
        return SignInResult.SIGNED_IN;
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup speaker, Preset preset) {
        return signIn(speaker, preset.getUsername()) == SignInResult.SIGNED_IN;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[0];
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup speaker, String accountId, String userName, String password, String token, AbstractPresetFragment.PlaybackType playbackType, String retryMediaId) {
        PandoraApi.getInstance().login(userName, password);
    }

    /**
     * A preset can be made while a station is selected.
     */
    @Override
    public boolean isEnabled() {
        return PandoraApi.getInstance().getCurrentCollection() != null;
    }

    /**
     * The station selected now; null without one.
     */
    @Override
    public PresetInfo getPresetInfo() {
        PandoraApi pandoraApi = PandoraApi.getInstance();
        PandoraCollection station = pandoraApi.getCurrentCollection();
        if (station == null || station.getId() == null || station.getName() == null) {
            return null;
        }
        String artUrl = station.getArt() != null && station.getArt().getUrl() != null ? station.getArt().getUrl() : "";
        String username = pandoraApi.getUsername() != null ? pandoraApi.getUsername() : "";
        return new PresetInfo(MediaSource.PANDORA_MEDIA.getDisplayName(), station.getName(), artUrl, station.getName(),
                station.getId(), "", "", username, true, false, false, RepeatMode.REPEAT_OFF, false);
    }

    @Override
    public boolean isSamePreset(Preset first, Preset second) {
        return first.getPresetName().equals(second.getPresetName())
                && first.getPresetPath().equals(second.getPresetPath())
                && new HashSet<>(first.getDeviceIds()).equals(new HashSet<>(second.getDeviceIds()));
    }
}
