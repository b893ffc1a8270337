/*
 * Starts playback of one station or one episode on a background thread and reports the outcome
 * through local broadcasts. onPreExecute2 announces loading and, when EvbeDexManager holds a
 * controller, starts pairing it to a zone. doInBackground waits for that pairing, or for the
 * current playback context to pair if it requires pairing, and then asks EvbeDexService to play.
 * onPostExecute passes the result to handleResult, which unpairs the zone after an UNSUPPORTED
 * result on a sign-in run, broadcasts success or failure, and notifies the listener. The
 * needsSignIn and zone fields carry state between these three steps.
 */
package playback.evbedex;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.evbedex.ui.EvbeDexActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.evbedex.fetch.DataListener;
import evbedex.EvbeDexManager;
import app.zone.control.ZonePairing;

/**
 * The task itself is handed to ZonePairing.waitForPairing as its cancel signal, so the pairing
 * wait is given this task's cancellation state.
 */
public class EvbeDexPlaybackTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    private final PlayMode mode;
    private Station station;
    private Episode episode;
    private final DataListener completionListener;
    private final LocalBroadcastManager broadcaster;
    /**
     * Set by pairDevice in onPreExecute2, or to the current playback context in doInBackground
     * when there is no controller.
     */
    private ZoneId zone;
    /**
     * True when a controller was found before execution, or when waiting for the playback context
     * to pair failed; handleResult unpairs the zone only when this is set.
     */
    private boolean needsSignIn;

    public enum PlayMode {
        STATION,
        EPISODE
    }

    /**
     * evbeDexContent must be a Station when playMode is STATION and an Episode otherwise, or the
     * cast throws ClassCastException; only the field that matches the mode is set and the other
     * stays null.
     */
    public EvbeDexPlaybackTask(Object evbeDexContent, PlayMode playMode, DataListener completionListener, LocalBroadcastManager broadcaster) {
        mode = playMode;
        if(playMode == PlayMode.STATION) {
            this.station = (Station)evbeDexContent;
        } else {
            this.episode = (Episode)evbeDexContent;
        }
        this.completionListener = completionListener;
        this.broadcaster = broadcaster;
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((PlaybackError) result);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.evbedex.ui.launch_now_playing_loading_intent_action");
        broadcaster.sendBroadcast(intent);

        DeviceGroup controller = EvbeDexManager.getInstance().getController();
        if(controller != null) {
            needsSignIn = true;
            zone = ZonePairing.pairDevice(controller);
        }
    }

    @Override
    protected PlaybackError doInBackground(Object... params) {

        // pairDevice returned no zone, so there is nothing to wait on.
        if(needsSignIn && zone == null) {
            return PlaybackError.UNSUPPORTED;
        }

        if(needsSignIn) {
            DeviceGroup controller = EvbeDexManager.getInstance().getController();
            if(controller == null || !ZonePairing.waitForPairing(zone, controller, this)) {
                return PlaybackError.UNSUPPORTED;
            }
            EvbeDexManager.getInstance().initialize(null, null);
        } else if (GarraBexController.getInstance().requiresPairing(zone = ApplicationSingleton.getInstance().getPlaybackContext())) {
            boolean paired = ZonePairing.waitForPairing(zone, null, this);
            if (!paired) {
                // Marks the run so that handleResult unpairs this zone.
                needsSignIn = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        if(mode == PlayMode.STATION) {
            return EvbeDexService.getInstance().playStation(station, ApplicationSingleton.getInstance().getPlaybackContext());
        } else {
            return EvbeDexService.getInstance().playEpisode(episode, ApplicationSingleton.getInstance().getPlaybackContext());
        }
    }

    protected void handleResult(PlaybackError result) {
        super.onPostExecute(result);

        if(needsSignIn && result == PlaybackError.UNSUPPORTED && zone != null) {
            ZonePairing.unpairZone(zone);
        }

        final Intent intent = new Intent();
        if(result == PlaybackError.NO_ERROR) {
            if(mode == PlayMode.STATION) {
                intent.setAction("com.solrovia.garrabex.evbedex.ui.launch_station_now_playing_intent_action");
            } else {
                intent.setAction("com.solrovia.garrabex.evbedex.ui.launch_episode_now_playing_intent_action");
            }
        } else {
            intent.setAction("com.solrovia.garrabex.evbedex.now_playing_failure");
            // The failure extra carries a string resource id chosen by EvbeDexActivity, not the
            // PlaybackError value.
            final int errorString = EvbeDexActivity.errorToStringResource(result);
            intent.putExtra("com.solrovia.garrabex.evbedex.error_code", errorString);
        }

        broadcaster.sendBroadcast(intent);

        if(completionListener != null) {
            completionListener.onDataChanged();
        }
    }

    /**
     * This public override is what waitForPairing can query through the task it receives.
     */
    @Override
    public boolean isCancelled() {
        return super.isCancelled();
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
