package amazon.task;

import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.amazon.ui.AmazonActivity;
import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.playback.CheckResult;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zone.control.ZonePairing;

/**
 * A task that performs the load operation when starting a GarraBex with Amazon playback.
 */
public class AmazonNowPlayingTask extends PriorityAsyncTask<Void, Void, CheckResult> implements ZonePairing.CancelSignal {
    /**
     * Runs the pairing wait and the play call off the UI thread, then always ends by swapping out
     * the loading fragment.
     */
    private final AmazonManager amazonService = AmazonManager.getInstance();
    private final ApplicationSingleton garrabexController = ApplicationSingleton.getInstance();
    private final LocalBroadcastManager broadcaster;
    private final ResultCallback resultListener;
    private final int browseIndex;
    private ZoneId zone;
    /**
     * Set when a controller was waiting in AmazonSingleton, or when a pairing wait fails;
     * deliverResult then unpairs on UNSUPPORTED.
     */
    private boolean hasSingletonSession;

    public AmazonNowPlayingTask(LocalBroadcastManager broadcaster, int browseIndex, ResultCallback resultListener) {
        this.broadcaster = broadcaster;
        this.resultListener = resultListener;
        this.browseIndex = browseIndex;
    }

    @Override
    protected void onPostExecute(CheckResult result) {
        // A cancelled run still swaps out the loading fragment and reaches the listener.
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
            // pairDevice may give null; doInBackground then reports UNSUPPORTED.
            zone = ZonePairing.pairDevice(device);
        }

        // Fall back to the manager's zone when no device was paired
        if (device == null && zone == null) {
            zone = amazonService.getPlaybackCallback();
        }
    }

    @Override
    protected CheckResult doInBackground(Void... params) {
        CheckResult ret = CheckResult.NO_ERROR;

        // A pairing was requested, so a connection to the player is needed before launching the playback request
        if (hasSingletonSession && zone == null) {
            // A device was offered but no zone came of pairing, so no play request is sent.
            return CheckResult.UNSUPPORTED;
        } else if (hasSingletonSession) {
            final AmazonSingleton lastSource = AmazonSingleton.getInstance();
            final DeviceGroup lastSourceController = lastSource.getController();
            // If the controller was cleared since onPreExecute, this counts as not connected and
            // the wait is skipped.
            final boolean connected = lastSourceController != null && ZonePairing.waitForPairing(zone, lastSourceController, this);
            if (!connected) {
                return CheckResult.UNSUPPORTED;
            } else {
                // Only reached after a successful wait; on failure the singleton data is kept.
                lastSource.setData(null, null);
            }
        } else if (GarraBexController.getInstance().requiresPairing(zone)) {
            // The zone requires pairing; wait for it before playing
            final boolean connected = ZonePairing.waitForPairing(zone, null, this);
            if (!connected) {
                // We're not able to establish a connection, short out here
                hasSingletonSession = true;
                return CheckResult.UNSUPPORTED;
            }
        }

        // Launch the playback request.  If there were an error we can display it in the Now Playing fragment
        //noinspection UnnecessaryLocalVariable
        final CheckResult result = amazonService.getTrackStatus().startPlayQueueFromIndex(browseIndex, zone);

        return result;
    }

    protected void deliverResult(CheckResult result) {
        super.onPostExecute(result);

        // Determine if there are any errors that require unpairing
        if (hasSingletonSession && result == CheckResult.UNSUPPORTED && zone != null) {
            ZonePairing.unpairZone(zone);
        }

        // Determine what fragment to replace the Loading fragment with
        final Intent intent;
        if (result == CheckResult.NO_ERROR) {
            intent = new Intent("com.solrovia.garrabex.amazon.now_playing_fragment");
        } else {
            intent = new Intent("com.solrovia.garrabex.amazon.now_playing_failure");
            // ERROR_IN_CHECKTYPE failures carry no error code extra.
            if (result != CheckResult.ERROR_IN_CHECKTYPE) {
                intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code", AmazonActivity.getPlaybackErrorStringId(amazonService.toPlaybackError(result)));
            }
        }

        broadcaster.sendBroadcast(intent);

        if (resultListener != null) {
            // The listener gets the CheckResult converted to a PlaybackError.
            resultListener.onResult(AmazonManager.getInstance().toPlaybackError(result));
        }
    }


    @Override
    protected int getPriority() {
        return 5;
    }
}
