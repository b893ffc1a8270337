/*
 * Starts Amazon radio playback for one Playable in the background, with the same pairing steps as
 * the queue task, and reports the outcome by local broadcast and an optional ResultCallback.
 * onPreExecute2 shows the loading screen and pairs any DeviceGroup held by AmazonSingleton into
 * session; doInBackground waits for that pairing or for one the active zone requires, then makes a
 * single createPlayback call; deliverResult unpairs on UNSUPPORTED and broadcasts the radio Now
 * Playing action on success or the shared failure action otherwise.
 */
package amazon.task;

import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.amazon.ui.AmazonActivity;
import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.ContainerInfo;
import com.solrovia.garrabex.sdk.amazon.Playable;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zone.control.ZonePairing;

/**
 * A task that performs the network calls when launching a GarraBex with Amazon radio playback.
 */
public class RadioPlayTask extends PriorityAsyncTask<Integer, Void, PlaybackError> implements ZonePairing.CancelSignal {
    private final AmazonManager amazonService = AmazonManager.getInstance();
    private final LocalBroadcastManager broadcaster;
    private final ResultCallback resultListener;
    private final Playable playable;
    private final ContainerInfo playlistContext;

    private final ApplicationSingleton garrabexController = ApplicationSingleton.getInstance();

    private boolean hasSingletonSession;
    /**
     * The zone being played to: from pairDevice when AmazonSingleton holds a controller, otherwise
     * the active zone read in doInBackground.
     */
    private ZoneId session;
    /**
     * Non-null only after createPlayback throws; deliverResult then sends it as the failure extra.
     */
    private AmazonException error;


    public RadioPlayTask(Playable playable, LocalBroadcastManager broadcaster, ResultCallback resultListener, ContainerInfo playlistContext) {
        this.broadcaster = broadcaster;
        this.resultListener = resultListener;
        this.playable = playable;
        this.playlistContext = playlistContext;
    }

    @Override
    protected void onPostExecute(PlaybackError result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        // Launch the Now Playing loading fragment
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.amazon.now_playing_loading_fragment");
        broadcaster.sendBroadcast(intent);

        final AmazonSingleton playlistSource = AmazonSingleton.getInstance();
        final DeviceGroup device = playlistSource.getController();
        if (device != null) {
            hasSingletonSession = true;
            session = ZonePairing.pairDevice(device);
        }
    }

    @Override
    protected PlaybackError doInBackground(Integer... params) {

        // A pairing was requested, so a connection to the player is needed before launching the playback request
        if (hasSingletonSession && session == null) {
            return PlaybackError.UNSUPPORTED;
        } else if (hasSingletonSession) {
            // The controller is fetched again and must still be non-null, otherwise the call
            // returns UNSUPPORTED without waiting.
            final AmazonSingleton lastSource = AmazonSingleton.getInstance();
            final DeviceGroup lastSourceController = lastSource.getController();
            final boolean connected = lastSourceController != null && ZonePairing.waitForPairing(session, lastSourceController, this);
            if (!connected) {
                return PlaybackError.UNSUPPORTED;
            } else {
                lastSource.setData(null, null);
            }
        } else if (GarraBexController.getInstance().requiresPairing(session = garrabexController.getActiveZone())) {
            // The zone requires pairing; wait for it before playing
            final boolean connected = ZonePairing.waitForPairing(session, null, this);
            if (!connected) {
                // We're not able to establish a connection, short out here
                hasSingletonSession = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        // Lets talk Amazon API!
        try {
            // Playback goes to the active zone read again here, not to session; the returned
            // PlaybackError is passed straight to deliverResult.
            return amazonService.createPlayback(playable, garrabexController.getActiveZone(), playlistContext);

        } catch (AmazonException e) {
            e.printStackTrace();
            error = e;
        }

        // Reached only after an exception, so INVALID_URL always arrives with error set.
        return PlaybackError.INVALID_URL;
    }

    protected void deliverResult(PlaybackError result) {
        // Called from onPostExecute, so the superclass handling runs first.
        super.onPostExecute(result);

        // Determine if there are any errors that require unpairing
        if (hasSingletonSession && result == PlaybackError.UNSUPPORTED && session != null) {
            ZonePairing.unpairZone(session);
        }

        // Determine what fragment to replace the Loading fragment with
        if (result == PlaybackError.NO_ERROR) {
            // Success opens the radio variant of the Now Playing screen rather than the regular
            // one.
            final Intent intent = new Intent("com.solrovia.garrabex.amazon.radio_now_playing_fragment");
            broadcaster.sendBroadcast(intent);
        } else {
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.amazon.now_playing_failure");
            // The exception wins over the string id; ERROR_IN_CHECKTYPE is sent with no extra at
            // all.
            if (error != null) {
                intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", error);
            } else {
                if (result != PlaybackError.ERROR_IN_CHECKTYPE) {
                    intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code", AmazonActivity.getPlaybackErrorStringId(result));
                }
            }
            broadcaster.sendBroadcast(intent);
        }

        // The listener receives the same PlaybackError that chose the broadcast.
        if (resultListener != null) {
            resultListener.onResult(result);
        }
    }


    @Override
    protected int getPriority() {
        return 5;
    }
}
