/*
 * Provides presets for two sources, radio and podcast, as a singleton that never requires sign-in.
 * getPresetInfo reads the source currently reported by BralavioFacade, takes the current station
 * or podcast data, and packs its id, display name and Gson JSON into a PresetInfo. createPlayer
 * goes the other way: it resolves a preset's source from its description and parses the preset's
 * extra data through BralavioController.parseMetadata. It then asks the facade for a station
 * player or a podcast player. Signed-in status is taken from the facade's connection check.
 */
package app.bralavio;

import android.content.Context;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import app.preset2.Preset;

import java.util.HashSet;
import java.util.Locale;

import util.StringUtils;
import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;

import telretia.StationItem;
import telretia.TrackItem;
import telretia.BralavioCommonDataSet;
import telretia.BralavioException;
import telretia.BralavioFacade;

/**
 * A {@link PresetProvider} implementation for bralaVio.
 */

public class BralavioPresetProvider implements ServiceAuthenticator, PresetProvider {

    private static final BralavioPresetProvider INSTANCE = new BralavioPresetProvider();

    private BralavioPresetProvider() {
    }

    public static BralavioPresetProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public int getProviderId() {
        return -1;
    }

    @Override
    public SignInResult signIn(final DeviceGroup session, final String containerId) {
        // No source here needs an account, so startSignInWithCredentials below does nothing.
        return SignInResult.NO_SIGN_IN_REQUIRED;
    }

    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup session, String accessToken, String refreshToken, String
            accessTokenExpirationDate, String refreshTokenExpirationDate, AbstractPresetFragment.PlaybackType
                                                   playbackType, String deviceDbId) {
    }

    @Override
    public boolean checkSignedIn(Context context, DeviceGroup session, Preset preset) {
        // The preset is ignored. The result is the facade's connection check, called with the
        // favorites string resource.
        return BralavioFacade.getInstance().checkConnection(context, StringResourceIds.favorites);
    }

    @Override
    public String[] getRequiredPermissions() {
        // Returns null, not an empty array.
        return null;
    }

    @Override
    public void setSessionListener(ZoneId session) {
        // The zone is handed to the facade as its callback target.
        BralavioFacade.getInstance().setCallback(session);
    }

    @Override
    public PlaybackError createPlayer(Preset preset, ZoneId session) {
        String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);
        Object metadata;
        try {
            // The source comes from the preset's description through MediaSource.fromDisplayName.
            // A description equal to the radio display name, for example, makes parseMetadata
            // return a TrackItem.
            metadata = BralavioController.getInstance().parseMetadata(preset.getPresetExtraData(), MediaSource.fromDisplayName
                    (preset.getAudioContentSourceDescription()));
            // Both the description and the parsed object's runtime type must agree. Any other
            // source, or a parse that gives the wrong type or null, falls through to
            // INVALID_METADATA.
            if (preset.getAudioContentSourceDescription().equals(MediaSource.BRALAVIO_RADIO.getDisplayName()) && metadata
                    instanceof TrackItem)

                return BralavioFacade.getInstance().createStationPlayer((TrackItem) metadata, session);
            else if (preset.getAudioContentSourceDescription().equals(MediaSource.BRALAVIO_PODCAST.getDisplayName()) &&
                    metadata instanceof BralavioCommonDataSet) {
                BralavioCommonDataSet mBralavioCommonDataSet = (BralavioCommonDataSet) metadata;
                // A podcast player needs both the podcast and the episode held in the parsed data
                // set.
                return BralavioFacade.getInstance().createPlayer(
                        mBralavioCommonDataSet.getPodcast(),
                        mBralavioCommonDataSet.getEpisode(),
                        session);
            }
        } catch (BralavioException e) {
            // A parse failure is only logged, and the method then returns INVALID_METADATA.
            e.printStackTrace();
        }
        return PlaybackError.INVALID_METADATA;
    }

    @Override
    public boolean isSamePreset(Preset preset1, Preset preset2) {
        // equals is called on preset1's values, so those must be non-null. Device ids are compared
        // as sets, so order and repeats do not matter: [a, b, a] matches [b, a].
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

    @Override
    public PresetInfo getPresetInfo() {
        BralavioFacade mManager = BralavioFacade.getInstance();
        BralavioController mInstance = BralavioController.getInstance();
        // Name and art start as empty strings and are never null. containerId and presetPath stay
        // null until an item is found for the current source.
        String presetName = "";
        String containerId = null;
        String presetPath = null;
        String containerArt = "";

        // With no current source the method returns null without building anything.
        final MediaSource source = mManager.getSettings();
        if (source != null) {
            switch (source) {

                case BRALAVIO_PODCAST:
                    // The whole common data set, episode included, is serialized into presetPath
                    // below, not only the podcast.
                    BralavioCommonDataSet mBralavioCommonDataSet = mManager.getCommonData();
                    if (mBralavioCommonDataSet != null) {
                        StationItem mPodcastItem = mBralavioCommonDataSet.getPodcast();
                        // If the data set has no podcast, containerId stays null, so no PresetInfo
                        // is returned even though presetPath gets set below.
                        if (mPodcastItem != null) {
                            containerId = mPodcastItem.getId();
                            // The title is preferred, then the name, then an empty string.
                            // Example: title " " and name "Jazz" give "Jazz".
                            presetName = StringUtils.isBlank(mPodcastItem.getTitle()) ?
                                    StringUtils.isBlank(mPodcastItem.getName()) ? "" : mPodcastItem.getName() : mPodcastItem.getTitle();
                        }
                        presetPath = mInstance.toJson(mBralavioCommonDataSet); // full common data set
                    }
                    break;
                case BRALAVIO_RADIO:
                    TrackItem mRadioItem = mManager.getCurrentStation();
                    if (mRadioItem != null) {
                        containerId = mRadioItem.getId();
                        presetName = StringUtils.isBlank(mRadioItem.getTitle()) ?
                                StringUtils.isBlank(mRadioItem.getName()) ? "" : mRadioItem.getName() : mRadioItem.getTitle();
                        presetPath = mInstance.toJson(mRadioItem);
                    }
                    break;
                default:
                    break;
            }
            // Both values are needed. A source other than radio or podcast, or a missing item,
            // ends in null.
            if (containerId != null && presetPath != null) {
                // Art, the two empty strings and the three trailing empty strings are fixed. All
                // flags are false and repeat is off for every preset built here.
                return new PresetInfo(
                        source.getDisplayName(),
                        presetName != null ? presetName : "",
                        containerArt,
                        containerId,
                        "",
                        presetPath,
                        "",
                        "",
                        false,
                        false,
                        false, RepeatMode.REPEAT_OFF, false);
            }
        }
        return null;
    }
}
