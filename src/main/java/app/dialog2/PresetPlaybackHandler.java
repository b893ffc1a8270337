/*
 * Eager singleton that lets local-media presets take part in preset playback and sign-in without
 * any account. createPlayer resolves a preset's items through LocalMediaRepository and builds a
 * playlist. On success it copies the preset's name, art URL, container and path into MediaBrowser,
 * where getPresetInfo and isEnabled later read them back. Two presets count as the same when name,
 * art URL, container, path and the set of device ids all match, so the order and repeats of device
 * ids are ignored.
 */
package app.dialog2;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.localmedia.LocalMediaRepository;
import app.localmedia.MediaCategory;
import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles playback of Local Media presets
 *
 *
 */
public class PresetPlaybackHandler implements ServiceAuthenticator, PresetProvider {
    private static final PresetPlaybackHandler INSTANCE = new PresetPlaybackHandler();

    private PresetPlaybackHandler() {
    }

    /**
     * Method to getInstance.
     *
     * @return the PresetPlaybackHandler instance.
     */
    public static PresetPlaybackHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @see PresetProvider#getProviderId()
     */
    @Override
    public int getProviderId() {
        // Identifies this provider by the local media string resource id.
        return StringResourceIds.localMedia;
    }

    @Override
    public void setSessionListener(final ZoneId zoneId) {
        // Only releases the zone in LocalMediaRepository; no listener is registered here.
        LocalMediaRepository.getInstance().releaseZone(zoneId);
    }

    /**
     * @see PresetProvider#createPlayer(Preset, ZoneId)
     */
    @Override
    public PlaybackError createPlayer(final Preset preset, final ZoneId zoneId) {
        String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);
        LocalMediaRepository repository = LocalMediaRepository.getInstance();
        // Repeat mode and shuffle are applied before the items are looked up, so they stay set
        // even when the lookup or the playlist build fails.
        repository.setRepeatMode(preset.getRepeatModeEnum());
        repository.setPlaybackFlags(preset.isShuffleEnabled(), true);
        // The container label selects the MediaCategory, and the path and name then narrow the
        // items within it.
        MediaCategory category = MediaCategory.fromLabel(preset.getPresetContainer());
        List items = repository.getItems(category, preset.getPresetPath(), preset.getPresetName());
        if (items != null) {
            // Playback starts from index 0 of the items found.
            PlaybackError error = repository.buildPlaylist(items, 0, true, zoneId);
            // Preset metadata is recorded only on NO_ERROR, so a failed start leaves the previous
            // preset's details in MediaBrowser.
            if (error == PlaybackError.NO_ERROR) {
                repository.setCategory(category);
                MediaBrowser browser = MediaBrowser.getInstance();
                browser.setPresetName(preset.getPresetName());
                browser.setPresetArtUrl(preset.getPresetArtUrl());
                // Container and path go into the artist and album fields, from which getPresetInfo
                // reads them back as container and path.
                browser.setPresetArtist(preset.getPresetContainer());
                browser.setPresetAlbum(preset.getPresetPath());
            }
            return error;
        } else {
            // A null item list, meaning nothing matched, is reported as INVALID_METADATA without
            // touching MediaBrowser.
            return PlaybackError.INVALID_METADATA;
        }
    }

    /**
     * @see PresetProvider#isSamePreset(Preset, Preset)
     */
    @Override
    public boolean isSamePreset(final Preset preset1, final Preset preset2) {
        // Check if provider info (art url and container) is same
        return (preset1.getPresetName().equals(preset2.getPresetName())) &&
                preset1.getPresetArtUrl().equals(preset2.getPresetArtUrl()) &&
                preset1.getPresetContainer().equals(preset2.getPresetContainer()) &&
                preset1.getPresetPath().equals(preset2.getPresetPath()) &&
                (new HashSet<String>(preset1.getDeviceIds())).equals(new HashSet<String>(preset2.getDeviceIds()));
    }

    /**
     * @see PresetProvider#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Enabled once any preset name other than the initial marker has been stored in
        // MediaBrowser.
        return !MediaBrowser.getInstance().getPresetName().equals("[empty_preset]");
    }

    /**
     * @see PresetProvider#getPresetInfo()
     */
    @Override
    public PresetInfo getPresetInfo() {
        LocalMediaRepository repository = LocalMediaRepository.getInstance();
        MediaBrowser browser = MediaBrowser.getInstance();
        String servicePath = MediaSource.LOCAL_MEDIA.getDisplayName();
        String presetName = browser.getPresetName();
        String artUrl = browser.getPresetArtUrl();
        // When StringUtils.isEmpty accepts the URL, it is replaced by the placeholder "albumArtURL".
        if (StringUtils.isEmpty(artUrl)) {
            artUrl = "albumArtURL";
        } else if (Build.VERSION.SDK_INT <= 28 && !artUrl.startsWith("file://")) {
            artUrl = "file://" + artUrl;
        }
        String container = browser.getPresetArtist();
        String path = browser.getPresetAlbum();
        PresetInfo preset = null;
        // Null is returned when the name, container or path is empty; the art URL never blocks the
        // result because an empty one was replaced above.
        if (!(TextUtils.isEmpty(presetName) || TextUtils.isEmpty(container) || TextUtils.isEmpty(path)))
            preset = new PresetInfo(
                    servicePath,
                    presetName,
                    artUrl,
                    container,
                    path,
                    "",
                    "",
                    "",
                    true,
                    repository.hasCategory(),
                    true,
                    repository.getRepeatMode(),
                    false);
        return preset;
    }

    /**
     * @see ServiceAuthenticator#signIn(DeviceGroup, String)
     */
    @Override
    public SignInResult signIn(DeviceGroup deviceGroup, String presetProvider) {
        // Local Media doesn't need to sign in
        return SignInResult.NO_SIGN_IN_REQUIRED;
    }

    /**
     * @see ServiceAuthenticator#startSignInWithCredentials(Context, DeviceGroup, String, String,
     * String, String, AbstractPresetFragment.PlaybackType, String)
     */
    @Override
    public void startSignInWithCredentials(Context context, DeviceGroup controller, String provider, String url, String keyPath, String id, AbstractPresetFragment.PlaybackType playbackType, String handle) {
        // Local Media doesn't need to sign in
    }

    /**
     * @see ServiceAuthenticator#checkSignedIn(Context, DeviceGroup, Preset)
     */
    @Override
    public boolean checkSignedIn(final Context context, DeviceGroup controller, Preset preset) {
        LocalMediaRepository repository = LocalMediaRepository.getInstance();
        if (!repository.isReady()) {
            // Initializes the repository lazily on the first check; the result is true either way
            // because local media needs no account.
            repository.initialize(context);
        }
        return true;
    }

    /**
     * Retrieve an array of runtime permissions required by the provider.
     */
    @Override
    public String[] getRequiredPermissions() {
        // Up to API 32 the write storage permission is requested; from API 33 on, READ_MEDIA_AUDIO
        // is requested instead.
        if (Build.VERSION.SDK_INT <= 32) {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_MEDIA_AUDIO};
    }
}
