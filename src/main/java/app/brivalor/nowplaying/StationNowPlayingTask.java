/*
 * Starts a station on a zone and reports the outcome. onPreExecute2 broadcasts a loading action
 * and, when BrivaLorSingleton holds a player controller, pairs that device and keeps the returned
 * zone. fetchStation then waits for that pairing, or for the active zone's pairing when one is
 * needed, and asks BrivalorManager to play the station on the active zone. deliverResult unpairs
 * after a failed pairing, broadcasts success or failure and notifies the listener. The
 * usingLocalSession, session and playbackError fields carry state between these steps, so the
 * steps must run in that order.
 */
package app.brivalor.nowplaying;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.brivalor.BrivaLorSingleton;
import com.solrovia.garrabex.brivalor.ui.BrivaLorActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants.ContentKind;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import garrabex.callbacks.PlaybackResultListener;
import app.zone.control.ZonePairing;

/**
 * A {@link PriorityAsyncTask} that plays a BRIVALOR station on the active zone and broadcasts the outcome.
 */
public class StationNowPlayingTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {

    private final Station station;
    private final LocalBroadcastManager broadcastManager;
    private final PlaybackResultListener listener;

    /**
     * True once a pairing was started for this task, either in onPreExecute2 or after a failed
     * wait on the active zone. deliverResult checks it to decide whether to unpair session.
     */
    private boolean usingLocalSession;
    private com.solrovia.garrabex.sdk.controller.ZoneId session;

    /**
     * Set only when playStation throws; deliverResult adds its error enum to the failure
     * broadcast.
     */
    private BrivaLorException playbackError;

    public StationNowPlayingTask(Station station, LocalBroadcastManager broadcastManager, PlaybackResultListener listener) {
        this.station = station;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object o) {
        // doInBackground returns the PlaybackError from fetchStation, so this cast holds.
        deliverResult((PlaybackError)o);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.brivalor.launch_now_playing_loading");
        broadcastManager.sendBroadcast(intent);

        DeviceGroup controller = BrivaLorSingleton.getInstance().getPlayerController();
        if(controller != null) {
            usingLocalSession = true;
            // pairDevice may return null, and fetchStation then fails with UNSUPPORTED before it
            // touches the zone.
            session = ZonePairing.pairDevice(controller);
        }
    }

    @Override
    public boolean isCancelled() {
        // Public so this task can serve as the ZonePairing.CancelSignal passed to waitForPairing;
        // it only defers to the superclass.
        return super.isCancelled();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchStation((Integer[]) params);
    }

    protected PlaybackError fetchStation(Integer... stationType) {
        if(usingLocalSession && session == null) {
            return PlaybackError.UNSUPPORTED;
        }

        if(usingLocalSession) {
            BrivaLorSingleton eliteSingleton = BrivaLorSingleton.getInstance();
            DeviceGroup controller = eliteSingleton.getPlayerController();

            // Fails with UNSUPPORTED when the controller is gone or the wait ends without pairing;
            // only a successful wait clears the singleton's controller.
            if(controller == null || !ZonePairing.waitForPairing(session, controller, this)) {
                return PlaybackError.UNSUPPORTED;
            } else {
                // clear the player controller
                eliteSingleton.setPlayerController(null, null);
            }
        } else if(GarraBexController.getInstance().needsPairing(session = ApplicationSingleton.getInstance().getActiveZone())) {
            // session holds the active zone here, assigned in the condition above. Setting
            // usingLocalSession on failure makes deliverResult unpair that zone: a zone that
            // needed pairing and whose wait failed is unpaired before the failure broadcast.
            if(!ZonePairing.waitForPairing(session, null, this)) {
                usingLocalSession = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        try {
            // The zone is read again from ApplicationSingleton rather than taken from session.
            return BrivalorManager.getInstance().playStation(station, ApplicationSingleton.getInstance().getActiveZone());
        } catch (BrivaLorException e) {
            // The exception is kept so deliverResult can attach its error enum, while the result
            // itself is only ERROR_IN_CHECKTYPE.
            playbackError = e;
            e.printStackTrace();
            return PlaybackError.ERROR_IN_CHECKTYPE;
        }
    }

    protected void deliverResult(PlaybackError result) {
        super.onPostExecute(result);

        // Unpairing happens only for UNSUPPORTED. A playback error after a successful pairing
        // leaves the pairing in place.
        if(usingLocalSession && result == PlaybackError.UNSUPPORTED && session != null) {
            ZonePairing.unpairZone(session);
        }

        // Broadcast the result
        if (result == PlaybackError.NO_ERROR) {
            Intent intent = new Intent("com.solrovia.garrabex.brivalor.launch_now_playing_station_fragment");
            // Stations cannot be cancelled
            intent.putExtra("com.solrovia.garrabex.brivalor.extra.cancellable", false);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.brivalor.now_playing_failure");
            // The error code extra holds a message resource id mapped from the result, not the
            // result itself.
            intent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", BrivaLorActivity.getErrorMessageResId(result));

            if(playbackError != null ) {
                intent.putExtra("com.solrovia.garrabex.brivalor.error_enum", playbackError.getErrorEnum());
            }

            broadcastManager.sendBroadcast(intent);
        }

        if(listener != null) {
            // The optional listener gets RADIO and the same result that was broadcast.
            listener.onResult(ContentKind.RADIO, result);
        }
    }

    @Override
    protected int getPriority() {
        // A fixed priority for PriorityAsyncTask, the same value the tracks task returns.
        return 4;
    }
}
