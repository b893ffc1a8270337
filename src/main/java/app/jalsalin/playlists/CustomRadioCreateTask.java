/*
 * Starts playback of a custom radio station on the active zone as a prioritized background task
 * and reports the outcome by local broadcast. onPreExecute2 sends a loading broadcast and, if the
 * helper holds a listener group, starts pairing it and records the zone in nowPlaying.
 * createCustomRadio waits for that pairing, builds the station through JalsaLinManager and returns
 * a PlaybackError. onResult then releases the pairing on UNSUPPORTED and broadcasts either the
 * custom radio view or a failure. The task is also the cancel signal that ZonePairing reads during
 * pairing waits.
 */
package app.jalsalin.playlists;

import android.content.Intent;

import app.briraria.JalsaLinHelper;
import app.zone.control.ZonePairing;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.jalsalin.ui.JalsaLinActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadioInfo;
import com.solrovia.garrabex.sdk.jalsalin.CustomStationBasedOn;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.StartReason;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class CustomRadioCreateTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    private final ApplicationSingleton appInstance;
    private final Refreshable callback;
    private final Action mode;
    /**
     * Set only when the manager throws. onResult sends it in place of the result code when it
     * builds the failure broadcast.
     */
    private JalsaLinException lastException;
    private final int stationIndex;
    private final int requestId;
    private final LocalBroadcastManager intentSender;
    private CustomStationBasedOn basedOn;
    private final StartReason startReason;
    /**
     * hasNowPlaying becomes true when pairing was begun in onPreExecute2 or when the fallback
     * pairing wait failed. nowPlaying holds the zone that pairDevice returned and may be null.
     */
    private boolean hasNowPlaying;
    private ZoneId nowPlaying;

    /**
     * Only ADD builds a player. With GET, createCustomRadio leaves its result at
     * ERROR_IN_CHECKTYPE.
     */
    public enum Action {
        ADD, GET
    }

    public CustomRadioCreateTask(LocalBroadcastManager intentSender, Refreshable callback, Action mode, int stationIndex, CustomStationBasedOn basedOn, StartReason startReason, int requestId) {
        this.intentSender = intentSender;
        appInstance = ApplicationSingleton.getInstance();
        this.callback = callback;
        this.mode = mode;
        this.stationIndex = stationIndex;
        this.basedOn = basedOn;
        this.startReason = startReason;
        this.requestId = requestId;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The background step returns the PlaybackError from createCustomRadio, so this cast
        // holds.
        onResult((PlaybackError) result);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        Intent intent = new Intent();
        // Sent on every run, before any pairing, so receivers see the loading state before the
        // outcome broadcast from onResult.
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_loading_fragment");
        intentSender.sendBroadcast(intent);

        // Pairing starts only when a listener group exists. The background step reads the two
        // fields set here to choose which wait to perform.
        DeviceGroup listener = JalsaLinHelper.getInstance().getListener();
        if (listener != null) {
            hasNowPlaying = true;
            nowPlaying = ZonePairing.pairDevice(listener);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf with Integer[].class retypes the arguments, and a non-Integer element
        // throws ArrayStoreException. createCustomRadio does not read them.
        return createCustomRadio(java.util.Arrays.copyOf(params, params.length, Integer[].class));
    }

    protected PlaybackError createCustomRadio(Integer[] params) {
        // Returned when the mode is not ADD, when the manager returns no station, or when it
        // throws.
        PlaybackError result = PlaybackError.ERROR_IN_CHECKTYPE;
        JalsaLinManager manager = JalsaLinManager.getInstance();

        if (hasNowPlaying) {
            // pairDevice gave no zone, so there is nothing to wait on.
            if (nowPlaying == null) {
                // Pairing failure
                return PlaybackError.UNSUPPORTED;
            }

            JalsaLinHelper radioState = JalsaLinHelper.getInstance();
            DeviceGroup listener = radioState.getListener();
            // This task is passed as the CancelSignal. If the listener has become null since
            // onPreExecute2, the expression short-circuits to failure without waiting. On success
            // the helper is reset with init(null, null).
            boolean complete = (listener != null && ZonePairing.waitForPairing(nowPlaying, listener, this));
            if (complete) {
                radioState.init(null, null);
            } else {
                // Pairing failure
                return PlaybackError.UNSUPPORTED;
            }
        } else if (GarraBexController.getInstance().needsPairing(nowPlaying)) {
            // Here no listener group existed, so nowPlaying was never set. If the wait fails,
            // hasNowPlaying is set so the unpair check in onResult covers this case too, though
            // that check also needs a non-null zone.
            if (!ZonePairing.waitForPairing(nowPlaying, null, CustomRadioCreateTask.this)) {
                hasNowPlaying = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        try {
            CustomRadioInfo customRadio;
            switch (mode) {
                case ADD: {
                    // The enum's ordinal is sent as the seed type, so reordering
                    // CustomStationBasedOn changes the value passed.
                    customRadio = manager.createCustomRadio(stationIndex, basedOn.ordinal(), false);
                    if (customRadio != null) {
                        // For a track-based station, stationIndex is also stored as the seed
                        // artist id.
                        if (basedOn == CustomStationBasedOn.CUSTOM_TRACK) {
                            customRadio.setSeedArtistId(stationIndex);
                        }
                        customRadio.setStartStreamReason(startReason);
                        // The player is created for the zone that is active at this moment. A null
                        // station skips this and keeps the default result.
                        result = manager.createCustomRadioPlayer(customRadio, requestId, appInstance.getActiveZone());
                    }
                }
                break;
            }
        } catch (JalsaLinException e) {
            e.printStackTrace();
            // Kept for onResult. result keeps its default, so the failure branch is taken.
            lastException = e;
        }
        return result;
    }

    protected void onResult(PlaybackError result) {
        super.onPostExecute(result);
        // Any UNSUPPORTED result releases the paired zone, whether it came from the pairing steps
        // or from the manager, but only when pairing was begun and a zone exists.
        if (hasNowPlaying && result == PlaybackError.UNSUPPORTED && nowPlaying != null) {
            ZonePairing.unpairZone(nowPlaying);
        }
        if (result == PlaybackError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_custom_radio_fragment");
            intentSender.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_failure");

            // A stored exception takes precedence and is attached whole. Otherwise the result code
            // is mapped to a string resource id.
            if (lastException != null) {
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.error_code_enum", lastException);
            } else {
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", JalsaLinActivity.getErrorStringId(result));
            }
            intentSender.sendBroadcast(intent);
        }

        // Runs after either broadcast, on success and on failure alike.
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
        // Same priority, 5, as LiveStationCreateTask, StreamingUrlTask and TalkStationCreateTask.
        return 5;
    }
}
