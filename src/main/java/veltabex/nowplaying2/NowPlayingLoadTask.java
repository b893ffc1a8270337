/*
 * Runs one attempt to start Veltabex playback in three steps. The pre-execute step broadcasts a
 * loading screen and, when a session device exists, pairs it to obtain a zone. The background step
 * waits for pairing and then plays either one track or a whole queue. The result step unpairs
 * after a pairing failure, broadcasts success or failure, and reports a boolean to the callback.
 * signedIn and controllerHandle are written in the first two steps and read in the last, so they
 * rely on AsyncTask's fixed step order on one instance.
 */
package veltabex.nowplaying2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;

import app.pririlor.VeltabexSessionManager;
import app.zone.control.ZonePairing;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.veltabex.ui.VeltabexActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.List;

import veltabex.listeners.ResultListener;

/**
 * Starts Veltabex playback on the active zone as a background task. It implements CancelSignal so
 * that a pairing wait can stop once the task is cancelled; its isCancelled is the task's own.
 */
public class NowPlayingLoadTask extends PriorityAsyncTask<Integer, Void, PlaybackError> implements ZonePairing.CancelSignal {
    private final boolean explicitAllowed;
    /**
     * Also set to true when pairing the active zone fails, so that handleResult unpairs that zone.
     */
    private       boolean signedIn;

    private ZoneId                   controllerHandle;
    private final List             trackList;
    private final boolean          isSingleTrack;
    private final LocalBroadcastManager                broadcaster;
    private final ApplicationSingleton  appSettings;
    private final VeltabexManager          veltabexService;
    private final ResultListener        callback;
    /**
     * Set only when a play call throws.
     */
    private       VeltabexException        lastException;

    public NowPlayingLoadTask(List trackList, LocalBroadcastManager broadcaster, ResultListener callback, boolean isExplicitAllowed, boolean isSingleTrack) {
        this.trackList = trackList;
        this.broadcaster = broadcaster;
        this.appSettings = ApplicationSingleton.getInstance();
        this.veltabexService = VeltabexManager.getInstance();
        this.callback = callback;
        this.explicitAllowed = isExplicitAllowed;
        this.isSingleTrack = isSingleTrack;
    }

    @Override
    protected void onPostExecute(PlaybackError playbackError) {
        handleResult(playbackError);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.veltabex.now_playing_loading_fragment");
        broadcaster.sendBroadcast(intent);
        // Pairing starts here, before doInBackground runs. From then on, signedIn means a session
        // device was found. If pairDevice returns null, doInBackground gives up with UNSUPPORTED.
        DeviceGroup device = VeltabexSessionManager.getInstance().getDevice();
        if (device != null) {
            signedIn = true;
            controllerHandle = ZonePairing.pairDevice(device);
        }
    }

    @Override
    protected PlaybackError doInBackground(Integer... params) {
        int startPosition;

        if (signedIn && controllerHandle == null) {
            return PlaybackError.UNSUPPORTED;
        } else if (signedIn) {
            VeltabexSessionManager manager = VeltabexSessionManager.getInstance();
            DeviceGroup device = manager.getDevice();
            if (device == null || !ZonePairing.waitForPairing(controllerHandle, device, this)) {
                return PlaybackError.UNSUPPORTED;
            }
            // The session is cleared only after pairing succeeded; a failed wait returns earlier
            // and leaves it in place.
            manager.setSession(null, null);
        } else {
            // Without a session device the active zone is used. When that zone is unavailable, no
            // wait happens and playback is still attempted.
            controllerHandle = appSettings.getActiveZone();
            boolean available = GarraBexController.getInstance().isZoneAvailable(controllerHandle);
            if (available) {
                if (!ZonePairing.waitForPairing(controllerHandle, null, this)) {
                    // Setting signedIn here lets handleResult unpair the zone that failed to pair.
                    signedIn = true;
                    return PlaybackError.UNSUPPORTED;
                }
            }
        }

        // execute must be given at least one Integer, the start position; an empty params array
        // throws here.
        startPosition = params[0];
        try {
            // Both play calls target the active zone from settings rather than controllerHandle. A
            // single track ignores the list, while a queue needs a non-empty list and passes the
            // explicitAllowed flag.
            if (isSingleTrack) {
                return veltabexService.playTrackAt(startPosition, appSettings.getActiveZone());
            } else if (trackList != null && trackList.size() > 0) {
                return veltabexService.playQueue(trackList, startPosition, false, explicitAllowed, appSettings.getActiveZone());
            }
        } catch (VeltabexException e) {
            e.printStackTrace();
            lastException = e;
            // Any VeltabexException becomes ERROR_IN_CHECKTYPE, and the exception is kept for the
            // failure broadcast.
            return PlaybackError.ERROR_IN_CHECKTYPE;
        }
        // Reached when this is not a single track and the list is null or empty.
        return PlaybackError.INVALID_METADATA;
    }

    /**
     * Unpairs only for UNSUPPORTED while signedIn is true and a zone handle exists; playback
     * errors leave the pairing as it is.
     */
    protected void handleResult(PlaybackError playbackError) {
        Intent intent;
        super.onPostExecute(playbackError);
        if (signedIn && playbackError == PlaybackError.UNSUPPORTED && controllerHandle != null) {
            ZonePairing.unpairZone(controllerHandle);
        }

        if (playbackError == PlaybackError.NO_ERROR) {
            intent = new Intent();
            intent.setAction("com.solrovia.garrabex.veltabex.now_playing_fragment");
            // Success opens the now-playing screen and marks it as cancellable.
            intent.putExtra("com.solrovia.garrabex.veltabex.extra.cancellable", true);
            broadcaster.sendBroadcast(intent);
        } else {
            intent = new Intent();
            intent.setAction("com.solrovia.garrabex.veltabex.now_playing_failure");
            // A stored VeltabexException takes precedence over the error string resource. The intent
            // carries one of the two extras, never both.
            if (lastException != null) {
                intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", lastException);
            } else {
                intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code", VeltabexActivity.getPlaybackErrorStringResId(playbackError));
            }
            broadcaster.sendBroadcast(intent);
        }
        if (callback != null) {
            // The callback receives true only for NO_ERROR, and runs after the broadcast has been
            // sent.
            callback.onResult(playbackError == PlaybackError.NO_ERROR);
        }
    }

    @Override
    public boolean isCancelled() {
        return super.isCancelled();
    }

    /**
     * Every instance uses the same fixed priority of 4.
     */
    @Override
    protected int getPriority() {
        return 4;
    }

}
