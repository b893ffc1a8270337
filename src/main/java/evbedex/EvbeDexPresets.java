/*
 * Plays, describes and compares presets for EvbeDex stations and podcast episodes, and reports
 * that the service needs no sign-in. A single shared instance is exposed through getInstance.
 * createPlayer turns a stored preset back into playback by treating its path as a numeric id and
 * its source description as the station-or-podcast switch. getPresetInfo goes the other way,
 * building a PresetInfo from whatever EvbeDexService currently plays. isSamePreset decides whether
 * two stored presets match.
 */
package evbedex;

import android.content.Context;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.Station;

import java.util.HashSet;
import java.util.Locale;

import util.StringUtils;

/**
 * Preset support for EvbeDex stations and podcast episodes.
 *
 */
public class EvbeDexPresets implements ServiceAuthenticator, PresetProvider {

    private EvbeDexPresets() {
    }

    public static EvbeDexPresets getInstance() {
        return INSTANCE;
    }

    /**
     * Created eagerly when the class initialises, so getInstance, declared above it, still returns
     * this one instance.
     */
    private static final EvbeDexPresets INSTANCE = new EvbeDexPresets();

    @Override
    public void setSessionListener(ZoneId zone) {
        // Registers the zone with EvbeDexService as a source; this class keeps no reference to the
        // zone itself.
        EvbeDexService.getInstance().registerSource(zone);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId zone) {
        String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);
        EvbeDexService evbeDex = EvbeDexService.getInstance();
        // INVALID_URL is returned for an empty path, for a source that is neither a station nor a
        // podcast, and when EvbeDexException is caught.
        PlaybackError resultPlaybackError = PlaybackError.INVALID_URL;
        if (StringUtils.isNotEmpty(preset.getPresetPath())) {
            try {
                // The source description is mapped back through MediaSource.fromDisplayName, which
                // matches the display name getPresetInfo stores. The path is parsed as the station
                // or episode id, and a non-numeric path throws NumberFormatException, which
                // propagates to the caller.
                if (MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()) == MediaSource.EVBEDEX_STATION) {
                    Station savedStation = evbeDex.getStation(Integer.parseInt(preset.getPresetPath()));
                    resultPlaybackError = evbeDex.playStation(savedStation, zone);
                } else if (MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()) == MediaSource.EVBEDEX_PODCAST) {
                    Episode savedEpisode = evbeDex.getEpisode(Integer.parseInt(preset.getPresetPath()));
                    resultPlaybackError = evbeDex.playEpisode(savedEpisode, zone);
                }
            } catch (EvbeDexException e) {
                e.printStackTrace();
            }
        }
        return resultPlaybackError;
    }

    @Override
    public boolean isSamePreset(Preset preset1, Preset preset2) {
        // Name, art URL, container and path must be equal, while device ids compare as sets, so
        // order and repeats are ignored: [a, b, a] matches [b, a].
        return preset1.getPresetName().equals(preset2.getPresetName()) &&
                preset1.getPresetArtUrl().equals(preset2.getPresetArtUrl()) &&
                preset1.getPresetContainer().equals(preset2.getPresetContainer()) &&
                preset1.getPresetPath().equals(preset2.getPresetPath()) &&
                new HashSet<String>(preset1.getDeviceIds()).equals(
                        new HashSet<String>(preset2.getDeviceIds()));

    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public PresetInfo getPresetInfo() {
        EvbeDexService evbeDex = EvbeDexService.getInstance();
        PresetInfo preset = null;
        Station station;
        Episode episode;
        String presetName;
        String presetDescription;
        String presetSid;
        String presetArtUrl;
        MediaSource playbackSource;
        // A current station takes precedence over a current episode; with neither, the method
        // returns null.
        if (evbeDex.getCurrentStation() != null) {
            station = evbeDex.getCurrentStation();
            // A station supplies its name as both preset name and description, and its small
            // square logo as art.
            presetDescription = station.getName();
            presetName = station.getName();
            presetSid = Integer.toString(station.getID());
            presetArtUrl = station.getSquareLogoSmall();
            playbackSource = MediaSource.EVBEDEX_STATION;
        } else if (evbeDex.getCurrentEpisode() != null) {
            episode = evbeDex.getCurrentEpisode();
            // An episode keeps its own title as the preset name and uses the podcast title as the
            // description.
            presetDescription = episode.getPodcastTitle();
            presetName = episode.getTitle();
            presetSid = Integer.toString(episode.getID());
            presetArtUrl = episode.getImageURL();
            playbackSource = MediaSource.EVBEDEX_PODCAST;
        } else {
            return preset;
        }
        // A missing name or description also yields null, while a missing art URL is replaced by
        // an empty string.
        if (presetName != null && presetDescription != null && presetSid != null) {
            preset = new PresetInfo(
                    playbackSource.getDisplayName(),
                    presetName,
                    (presetArtUrl != null ? presetArtUrl : ""),
                    presetDescription,
                    presetSid,
                    "",
                    "",
                    "",
                    false,
                    false,
                    false,
                    RepeatMode.REPEAT_ALL,
                    false);
        }
        return preset;
    }

    /**
     * EvbeDex needs no account, so sign-in reports NO_SIGN_IN_REQUIRED, checkSignedIn answers
     * true, and the credential entry point below does nothing.
     */
    @Override
    public SignInResult signIn(DeviceGroup host, String albumServiceId) {
        return SignInResult.NO_SIGN_IN_REQUIRED;
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup host, Preset preset) {
        return true;
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup deviceGroup, String serviceUserName, String servicePassword, String accountServiceId, String sessionId, AbstractPresetFragment.PlaybackType playbackType, String phpSessionid) {
    }

    @Override
    public String[] getRequiredPermissions() {
        // Returns null rather than an empty array, so callers that iterate the permissions must
        // check for null first.
        return null;
    }

    @Override
    public int getProviderId() {
        return -1;
    }
}
