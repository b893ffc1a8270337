/*
 * Starts playback of a live radio station on the active zone as a prioritized background task and
 * reports the outcome by local broadcast. onPreExecute2 sends a loading broadcast and, when the
 * helper has a listener group, starts pairing and records the zone. createLiveStation waits for
 * that pairing, then creates the player. In ADD mode it first checks the station's live data for
 * errors; in GET mode it creates the player directly. onResult releases the pairing on UNSUPPORTED
 * and broadcasts either the live radio view, marked as a new playback request, or a failure with
 * the exception or an error string id.
 */
package app.jalsalin.playlists;

import android.content.Context;
import android.content.Intent;

import app.briraria.JalsaLinHelper;
import app.zone.control.ZonePairing;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.jalsalin.ui.JalsaLinActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.LiveRadioDataSet;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class LiveStationCreateTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    /**
     * Both singletons are captured when the task is constructed, not when it runs.
     */
    private final JalsaLinManager radioManager = JalsaLinManager.getInstance();
    private final ApplicationSingleton appInstance = ApplicationSingleton.getInstance();
    private final LocalBroadcastManager intentSender;
    private final Refreshable callback;
    private final Action mode;
    /**
     * Set either from a thrown exception or from the first error code in the live data. onResult
     * sends it in place of the result code.
     */
    private JalsaLinException lastException;
    private LiveStation liveStation;
    private final Context context;
    /**
     * True when pairing was begun or when the fallback wait failed. nowPlaying stays null when no
     * listener group existed.
     */
    private boolean hasNowPlaying;
    private ZoneId nowPlaying;

    public enum Action {
        ADD, GET
    }

    public LiveStationCreateTask(LiveStation liveStation, LocalBroadcastManager intentSender, Refreshable callback, Action mode, Context context) {
        this.liveStation = liveStation;
        this.intentSender = intentSender;
        this.callback = callback;
        this.mode = mode;
        this.context = context;
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((PlaybackError) result);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_loading_fragment");
        intentSender.sendBroadcast(intent);

        // The background step reads the two fields set here. Pairing starts only when a listener
        // group exists.
        DeviceGroup listener = JalsaLinHelper.getInstance().getListener();
        if (listener != null) {
            hasNowPlaying = true;
            nowPlaying = ZonePairing.pairDevice(listener);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The converted Integer array is passed along but not read. A non-Integer element throws
        // ArrayStoreException during the copy.
        return createLiveStation(java.util.Arrays.copyOf(params, params.length, Integer[].class));
    }

    protected PlaybackError createLiveStation(Integer[] integers) {
        if (hasNowPlaying) {
            // pairDevice gave no zone, so pairing counts as failed.
            if (nowPlaying == null) {
                // Pairing failure
                return PlaybackError.UNSUPPORTED;
            }

            JalsaLinHelper radioState = JalsaLinHelper.getInstance();
            DeviceGroup listener = radioState.getListener();
            // If the listener has become null since onPreExecute2, this fails without waiting. On
            // success the helper is reset with init(null, null).
            boolean complete = (listener != null && ZonePairing.waitForPairing(nowPlaying, listener, this));
            if (complete) {
                radioState.init(null, null);
            } else {
                // Pairing failure
                return PlaybackError.UNSUPPORTED;
            }
        } else if (GarraBexController.getInstance().needsPairing(nowPlaying)) {
            // Without a listener group, nowPlaying is null here. A failed wait sets hasNowPlaying,
            // but onResult still unpairs only a non-null zone.
            if (!ZonePairing.waitForPairing(nowPlaying, null, LiveStationCreateTask.this)) {
                hasNowPlaying = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        try {
            LiveRadioDataSet liveRadioData;
            switch (mode) {
                case ADD:
                    // The error pre-check runs only with stored credentials and a non-null
                    // station. In every other case, and when the data is null or has no errors,
                    // control falls through to create the player.
                    if (JalsaLinHelper.hasCredentials(context)) {
                        if (liveStation != null) {
                            liveRadioData = radioManager.getLiveRadioData(liveStation.getId(), liveStation.getName());
                            if (liveRadioData != null) {
                                // Only the first reported error is kept. Example: errors [E1, E2]
                                // give lastException with E1's code and ERROR_IN_CHECKTYPE, so the
                                // failure broadcast carries that exception and no player is
                                // created.
                                if (liveRadioData.getErrors() != null && liveRadioData.getErrors().length > 0) {
                                    lastException = new JalsaLinException();
                                    lastException.setErrorEnum(liveRadioData.getErrors()[0].getCode());
                                    return PlaybackError.ERROR_IN_CHECKTYPE;
                                }
                            }
                        }
                    }
                    // ADD reaches this whether the pre-check ran or was skipped.
                    return radioManager.createLiveStationPlayer(liveStation, appInstance.getActiveZone());
                case GET:
                    return radioManager.createLiveStationPlayer(liveStation, appInstance.getActiveZone());
            }
        } catch (JalsaLinException e) {
            e.printStackTrace();
            // The fallback return below then selects the failure branch in onResult.
            lastException = e;
        }
        // Reached after an exception, or for a mode the switch does not name.
        return PlaybackError.ERROR_IN_CHECKTYPE;
    }

    protected void onResult(PlaybackError result) {
        super.onPostExecute(result);
        // Any UNSUPPORTED result releases the paired zone once pairing was begun and a zone is
        // known.
        if (hasNowPlaying && result == PlaybackError.UNSUPPORTED && nowPlaying != null) {
            ZonePairing.unpairZone(nowPlaying);
        }
        if (result == PlaybackError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_live_radio_fragment");
            // Only this success broadcast carries the new playback request flag.
            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.is_new_playback_request", true);
            intentSender.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_failure");

            // A stored exception is sent whole. Otherwise the result code is mapped to a string
            // resource id.
            if (lastException != null) {
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.error_code_enum", lastException);
            } else {
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", JalsaLinActivity.getErrorStringId(result));
            }
            intentSender.sendBroadcast(intent);
        }

        // Runs after either broadcast.
        if (callback != null) {
            callback.clearListener();
        }
    }

    @Override
    public boolean isCancelled() {
        // Gives ZonePairing the task's cancel state through the CancelSignal interface.
        return super.isCancelled();
    }

    @Override
    protected int getPriority() {
        // Same fixed priority, 5, as the other station tasks in this package.
        return 5;
    }
}
