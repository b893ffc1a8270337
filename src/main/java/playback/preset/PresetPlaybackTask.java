/*
 * Plays either a stored preset or a list of local tracks, in order or shuffled, as a background
 * task with local broadcasts around it. onPreExecute2 registers the play-error callback, shows the
 * loading screen, and starts pairing a zone when MediaBrowser has a controller. doInBackground
 * forwards its Integer arguments to runPreset, which waits for pairing and then calls
 * LocalMediaRepository. handleResult, reached through onPostExecute, unpairs after an UNSUPPORTED
 * sign-in run, saves preset details and the playback category on success, broadcasts the outcome
 * with the zone or the error, and calls the completion listener. needsSignIn and zone link these
 * steps.
 */
package playback.preset;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Random;

import app.dialog2.MediaBrowser;
import app.localmedia.LocalMediaRepository;
import app.localmedia.MediaCategory;
import paging.PagingListener;
import app.zone.control.ZonePairing;

public class PresetPlaybackTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    private final ArrayList trackList;
    private final boolean shuffle;
    private final boolean playPreset;
    private final MediaCategory source;
    private final LocalBroadcastManager broadcaster;
    private final PagingListener completionListener;
    private ZoneId zone;
    /**
     * True when MediaBrowser had a controller before execution, or when waiting for the given zone
     * to pair failed; only then does handleResult unpair the zone.
     */
    private boolean needsSignIn;
    private final boolean showPresetInfo;
    private final String presetName;
    private final String presetArtUrl;
    private final String presetContainer;
    private final String presetPath;

    /**
     * trackList, shuffle and source matter only when forPreset is false. The zone passed in is
     * kept unless onPreExecute2 replaces it with the zone from pairDevice. presetSubTitle is
     * stored as presetContainer and presetFileCount as presetPath, and handleResult later hands
     * these to setPresetArtist and setPresetAlbum.
     */
    public PresetPlaybackTask(ArrayList trackList, PagingListener completionListener, boolean shuffle, MediaCategory source, boolean forPreset, LocalBroadcastManager broadcaster, ZoneId zone, boolean saveDataForPreset, String presetName, String presetThumbnailUri, String presetSubTitle, String presetFileCount) {
        this.trackList = trackList;
        this.shuffle = shuffle;
        playPreset = forPreset;
        this.source = source;
        this.broadcaster = broadcaster;
        this.completionListener = completionListener;
        this.zone = zone;
        showPresetInfo = saveDataForPreset;
        this.presetName = presetName;
        this.presetArtUrl = presetThumbnailUri;
        this.presetContainer = presetSubTitle;
        this.presetPath = presetFileCount;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Every finished run goes through handleResult, so unpairing, broadcasts and the
        // listener happen.
        handleResult((PlaybackError) result);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        // Broadcast ahead of the loading screen and of any play call made in the background step.
        final Intent registerCallbackIntent = new Intent();
        registerCallbackIntent.setAction("com.solrovia.garrabex.mediabrowser.register_play_error_callback");
        broadcaster.sendBroadcast(registerCallbackIntent);

        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.mediabrowser.nowplaying_loading_fragment");
        broadcaster.sendBroadcast(intent);

        DeviceGroup controller = MediaBrowser.getInstance().getController();
        if (controller != null) {
            needsSignIn = true;
            zone = ZonePairing.pairDevice(controller);
        }
    }

    @Override
    public boolean isCancelled() {
        return super.isCancelled();
    }


    /**
     * params[0] is the preset to play when playPreset is set, or the start position in trackList
     * for an ordered run; a shuffled run does not read params.
     */
    protected PlaybackError runPreset(Integer... params) {
        if (needsSignIn && zone == null) {
            return PlaybackError.UNSUPPORTED;
        }

        if (needsSignIn) {
            boolean waitResult;
            MediaBrowser mediaBrowser = MediaBrowser.getInstance();
            DeviceGroup controller = mediaBrowser.getController();
            waitResult = controller != null && ZonePairing.waitForPairing(zone, controller, this);

            if (!waitResult) {
                return PlaybackError.UNSUPPORTED;
            }

            // Reached only after pairing succeeds on the sign-in path, before any play call.
            mediaBrowser.setQueue(null, null);
        } else if (GarraBexController.getInstance().requiresPairing(zone)) {
            boolean waitResult = ZonePairing.waitForPairing(zone, null, this);
            if (!waitResult) {
                needsSignIn = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        try {
            PlaybackError PlaybackError = null;
            if (playPreset) {
                PlaybackError = LocalMediaRepository.getInstance().playPreset(params[0], ApplicationSingleton.getInstance().getPlaybackContext());
            } else if (shuffle) {
                // nextInt(size) picks a start index from 0 to size-1, for example 0 to 4 for five
                // tracks; an empty list makes nextInt throw, and the catch below turns that into
                // ERROR_IN_CHECKTYPE.
                Random rand = new Random(System.nanoTime());
                PlaybackError = LocalMediaRepository.getInstance().buildPlaylist(trackList, rand.nextInt(trackList.size()), true, ApplicationSingleton.getInstance().getPlaybackContext());
            } else {
                PlaybackError = LocalMediaRepository.getInstance().buildPlaylist(trackList, params[0], false, ApplicationSingleton.getInstance().getPlaybackContext());
            }

            return PlaybackError;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when a play call threw. The local named PlaybackError is scoped to the try
        // block, so here the name refers to the enum type.
        return PlaybackError.ERROR_IN_CHECKTYPE;
    }

    protected void handleResult(PlaybackError result) {
        super.onPostExecute(result);
        if (needsSignIn && result == PlaybackError.UNSUPPORTED && zone != null) {
            ZonePairing.unpairZone(zone);
        }
        if (result == PlaybackError.NO_ERROR) {
            if (showPresetInfo) {
                // Store the preset info on the media browser
                new StringBuilder().append("Current Preset Info - mPresetName: ").append(presetName).append(", mPresetArtUrl: ")
                        .append(presetArtUrl).append(", mPresetContainer: ").append(presetContainer).append(", mPresetPath: ").append(presetPath);
                MediaBrowser mediaBrowser = MediaBrowser.getInstance();
                mediaBrowser.setPresetName(presetName);
                mediaBrowser.setPresetArtUrl(presetArtUrl);
                mediaBrowser.setPresetArtist(presetContainer);
                mediaBrowser.setPresetAlbum(presetPath);
            }
            // Only track-list runs update the repository. A shuffled run sets both flags; an
            // ordered run sets only the first, and only if hasCategory reports true after
            // setCategory.
            if (!playPreset) {
                LocalMediaRepository.getInstance().setCategory(source);
                if (shuffle) {
                    LocalMediaRepository.getInstance().setPlaybackFlags(true, true);
                } else if (LocalMediaRepository.getInstance().hasCategory()) {
                    LocalMediaRepository.getInstance().setPlaybackFlags(true, false);
                }
            }
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.mediabrowser.now_playing_fragment");
            // This is the paired zone on a sign-in run, otherwise the zone given to the
            // constructor.
            intent.putExtra("com.solrovia.garrabex.mediabrowser.now_playing_fragment.extra_zone_enum", zone);
            broadcaster.sendBroadcast(intent);
        } else {
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.mediabrowser.nowplaying_failure");
            // Unlike the success path, this extra carries the PlaybackError value itself.
            intent.putExtra("com.solrovia.garrabex.mediabrowser.file_format_error", result);
            broadcaster.sendBroadcast(intent);
        }

        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast needs execute to have been called with an Integer array; any other array type
        // throws ClassCastException.
        return runPreset((Integer[]) objects);
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
