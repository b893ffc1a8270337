/*
 * Starts a list of tracks on a zone, optionally from a random position, and reports the outcome.
 * It follows three steps. onPreExecute2 broadcasts a loading action and pairs the
 * BrivaLorSingleton player controller if one is set. fetchTracks waits for pairing and asks
 * BrivalorManager to play the tracks on the active zone. deliverResult unpairs after a failed
 * pairing, broadcasts the result and notifies the listener. sessionActive and session are shared
 * between these steps, so they must run in that order.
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
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.List;
import java.util.Random;

import garrabex.callbacks.PlaybackResultListener;
import app.zone.control.ZonePairing;

/**
 * A {@link PriorityAsyncTask} that plays a list of BRIVALOR tracks, optionally shuffled, on the active zone
 * and broadcasts the outcome.
 */
public class TracksNowPlayingTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {

    /**
     * An untyped list handed to playTracks as is. With shuffle on it must not be empty, because
     * nextInt rejects a bound of zero.
     */
    private final List tracks;
    private final LocalBroadcastManager broadcastManager;
    private final PlaybackResultListener listener;
    private final boolean shuffle;

    /**
     * Taken once when the task is built, not at play time.
     */
    private BrivalorManager brivalorApi = BrivalorManager.getInstance();

    /**
     * Set when a pairing was started, either in onPreExecute2 or after a failed wait on the active
     * zone. deliverResult then unpairs session if the result is UNSUPPORTED.
     */
    private boolean sessionActive;
    private ZoneId session;

    public TracksNowPlayingTask(List tracks, LocalBroadcastManager broadcastManager, PlaybackResultListener listener, boolean shuffle) {
        this.tracks = tracks;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.shuffle = shuffle;
    }

    @Override
    protected void onPostExecute(Object o) {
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
            sessionActive = true;
            // A null zone from pairDevice makes fetchTracks fail with UNSUPPORTED straight away.
            session = ZonePairing.pairDevice(controller);
        }
    }

    @Override
    public boolean isCancelled() {
        return super.isCancelled();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchTracks((Integer[]) params);
    }

    protected PlaybackError fetchTracks(Integer... stationType) {
        if(sessionActive && session == null) {
            return PlaybackError.UNSUPPORTED;
        }

        if(sessionActive) {
            BrivaLorSingleton brivaLorSingleton = BrivaLorSingleton.getInstance();
            DeviceGroup controller = brivaLorSingleton.getPlayerController();

            // Fails with UNSUPPORTED when the controller is gone or the wait ends without pairing;
            // the controller is cleared only after success.
            if(controller == null || !ZonePairing.waitForPairing(session, controller, this)) {
                return PlaybackError.UNSUPPORTED;
            } else {
                // clear the player controller
                brivaLorSingleton.setPlayerController(null, null);
            }
        } else if(GarraBexController.getInstance().needsPairing(session = ApplicationSingleton.getInstance().getActiveZone())) {
            // session holds the active zone here; on a failed wait the flag is set so that
            // deliverResult unpairs it.
            if(!ZonePairing.waitForPairing(session, null, this)) {
                sessionActive = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        // The start position is the first task parameter, so execute needs at least one Integer.
        // For example, params {3} without shuffle start at index 3.
        int startIdx = stationType[0];

        if(shuffle) {
            long nanoTime = System.nanoTime();
            // Seeded from nanoTime. With 10 tracks the start is any index from 0 to 9, and shuffle
            // is also passed on to playTracks.
            Random random = new Random(nanoTime);
            startIdx = random.nextInt(tracks.size());
        }

        return brivalorApi.playTracks(tracks, startIdx, true, ApplicationSingleton.getInstance().getActiveZone(), shuffle);
    }

    protected void deliverResult(PlaybackError result) {
        super.onPostExecute(result);

        if(sessionActive && result == PlaybackError.UNSUPPORTED && session != null) {
            ZonePairing.unpairZone(session);
        }

        // Broadcast the result
        if (result == PlaybackError.NO_ERROR) {
            Intent intent = new Intent("com.solrovia.garrabex.brivalor.now_playing_tracks_fragment");
            // Unlike station playback, the tracks screen is told that playback can be cancelled.
            intent.putExtra("com.solrovia.garrabex.brivalor.extra.cancellable", true);
            broadcastManager.sendBroadcast(intent);

        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.brivalor.now_playing_failure");
            // The failure broadcast carries only the message resource id mapped from the result,
            // with no error enum extra.
            intent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", BrivaLorActivity.getErrorMessageResId(result));
            broadcastManager.sendBroadcast(intent);
        }

        if(listener != null) {
            // The optional listener hears this as TRACK content with the same result.
            listener.onResult(ContentKind.TRACK, result);
        }
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
