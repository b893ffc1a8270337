/*
 * Starts Amazon queue playback on a zone in the background and reports the outcome through local
 * broadcasts and an optional ResultCallback. onPreExecute2 broadcasts the loading action and, when
 * AmazonSingleton holds a DeviceGroup, pairs it into zone; doInBackground makes sure the zone is
 * paired, passing this task to ZonePairing as its cancel signal, then calls createQueuePlayback
 * according to playMode. deliverResult undoes a pairing that ended in UNSUPPORTED, broadcasts
 * success or failure and notifies the listener, with hasSingletonSession, zone and error carrying
 * state between these steps.
 */
package amazon.task;

import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.amazon.ui.AmazonActivity;
import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonConstants;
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

import java.util.ArrayList;

/**
 * A task that performs the network calls when launching a GarraBex with Amazon playback.
 */
public class AmazonPlayTask extends PriorityAsyncTask<Void, Void, PlaybackError> implements ZonePairing.CancelSignal {
    private final AmazonManager amazonService = AmazonManager.getInstance();
    private final LocalBroadcastManager broadcaster;
    private final ResultCallback resultListener;
    private final Playable playable;
    private final AmazonConstants.RequestType playMode;
    /**
     * Raw list handed to createQueuePlayback; in PLAYALL mode its size also caps how many failed
     * attempts are made.
     */
    private final ArrayList items;
    private final boolean shuffleEnabled;

    private final ApplicationSingleton garrabexController = ApplicationSingleton.getInstance();
    private final ContainerInfo playlistContext;

    /**
     * True when deliverResult should undo the pairing after an UNSUPPORTED result; set in
     * onPreExecute2, or in doInBackground when waiting for a required pairing fails.
     */
    private boolean hasSingletonSession;
    private ZoneId zone;
    /**
     * Set only when createQueuePlayback throws; deliverResult then sends this exception instead of
     * a string id.
     */
    private AmazonException error;

    public AmazonPlayTask(Playable playable, ArrayList items, AmazonConstants.RequestType playMode, LocalBroadcastManager broadcaster, ResultCallback resultListener, boolean shuffleEnabled, ContainerInfo playlistContext) {
        this.playable = playable;
        this.broadcaster = broadcaster;
        this.resultListener = resultListener;
        this.shuffleEnabled = shuffleEnabled;
        this.items = items;
        this.playMode = playMode;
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
        // Only a controller held by AmazonSingleton starts a pairing here; a null zone from
        // pairDevice makes doInBackground return UNSUPPORTED.
        if (device != null) {
            hasSingletonSession = true;
            zone = ZonePairing.pairDevice(device);
        }
    }

    @Override
    protected PlaybackError doInBackground(Void... params) {
        // Stays INVALID_URL when playMode matches neither case or when the first
        // createQueuePlayback call throws.
        PlaybackError ret = PlaybackError.INVALID_URL;

        // A pairing was requested, so a connection to the player is needed before launching the playback request
        if (hasSingletonSession && zone == null) {
            return PlaybackError.UNSUPPORTED;
        } else if (hasSingletonSession) {
            // The controller is read again and must still be non-null before waiting; a null one
            // returns UNSUPPORTED without calling waitForPairing.
            final AmazonSingleton lastSource = AmazonSingleton.getInstance();
            final DeviceGroup lastSourceController = lastSource.getController();
            final boolean connected = lastSourceController != null && ZonePairing.waitForPairing(zone, lastSourceController, this);
            if (!connected) {
                return PlaybackError.UNSUPPORTED;
            } else {
                lastSource.setData(null, null);
            }
        } else if (GarraBexController.getInstance().requiresPairing(zone = garrabexController.getActiveZone())) {

            // The zone requires pairing; wait for it before playing
            final boolean connected = ZonePairing.waitForPairing(zone, null, this);
            if (!connected) {
                // We're not able to establish a connection, short out here
                hasSingletonSession = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        try {

            int attempts = 0;
            switch (playMode) {
                case PLAYABLE:
                    ret = amazonService.createQueuePlayback(items, playable, ApplicationSingleton.getInstance().getActiveZone(), shuffleEnabled, playlistContext);
                    break;
                case PLAYALL:
                    int busyAttempts = 0;

                    // A PLAYER_IS_BUSY result sleeps one second and retries without counting;
                    // other failures bump attempts, and the loop stops at 20 of them or
                    // items.size(), whichever is smaller. With 3 items and three non-busy
                    // failures, attempts reaches 3 and the last result is returned; with an empty
                    // list the loop runs once.
                    do {
                        ret = amazonService.createQueuePlayback(items, playable, ApplicationSingleton.getInstance().getActiveZone(), shuffleEnabled, playlistContext);
                        if (ret == PlaybackError.NO_ERROR) {
                            break;
                        } else if (ret == PlaybackError.PLAYER_IS_BUSY) {

                            // Only retry 10 times if PLAYER_IS_BUSY is returned by the player
                            if (busyAttempts++ >= 10) {
                                break;
                            }

                            try {
                                Thread.sleep(1_000);
                            } catch (InterruptedException e) {
                                // An interrupt ends the retries and keeps the thread's interrupt status.
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                                break;
                            }

                        } else {
                            attempts++;
                        }
                    } while (attempts < 20 && attempts < items.size());
                    break;
                default:
                    break;
            }

        } catch (AmazonException e) {
            // If a call throws, ret keeps the last value it was given and the exception is kept
            // for deliverResult.
            e.printStackTrace();
            error = e;
        }

        return ret;
    }

    protected void deliverResult(PlaybackError result) {
        // onPostExecute is overridden to call this method, so the superclass handling runs from
        // here first.
        super.onPostExecute(result);

        // Determine if there are any errors that require unpairing
        if (hasSingletonSession && result == PlaybackError.UNSUPPORTED && zone != null) {
            ZonePairing.unpairZone(zone);
        }

        // Determine what fragment to replace the Loading fragment with
        if (result == PlaybackError.NO_ERROR) {
            final Intent intent = new Intent("com.solrovia.garrabex.amazon.now_playing_fragment");
            broadcaster.sendBroadcast(intent);
        } else {
            final Intent intent = new Intent("com.solrovia.garrabex.amazon.now_playing_failure");
            // An exception from the Amazon call takes precedence; otherwise a string id for the
            // error is attached unless the result is ERROR_IN_CHECKTYPE, which carries no extra.
            if (error != null) {
                intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", error);
            } else {
                if (result != PlaybackError.ERROR_IN_CHECKTYPE) {
                    intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code", AmazonActivity.getPlaybackErrorStringId(result));
                }
            }
            broadcaster.sendBroadcast(intent);
        }

        if (resultListener != null) {
            resultListener.onResult(result);
        }
    }


    @Override
    protected int getPriority() {
        return 5;
    }
}
