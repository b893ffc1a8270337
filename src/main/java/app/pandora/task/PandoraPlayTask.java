package app.pandora.task;

import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.pandora.ui.PandoraActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.zone.control.ZonePairing;

/**
 * Pairs with a saved device if there is one, opens the collection on the active zone, then
 * broadcasts success or failure.
 */
public class PandoraPlayTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    private final PandoraApi pandoraManager = PandoraApi.getInstance();
    private final ApplicationSingleton appController = ApplicationSingleton.getInstance();
    private final PandoraTaskCallbacks callbacks;
    private final PandoraCollection collection;
    private final androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    /**
     * Controls only onTaskStarted; onComplete is called regardless.
     */
    private final boolean showLoading;
    private boolean usingSavedSession;
    private ZoneId zone;

    public PandoraPlayTask(boolean showLoading, PandoraCollection collection, androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager,
                           PandoraTaskCallbacks callbacks) {
        this.collection = collection;
        this.broadcastManager = broadcastManager;
        this.callbacks = callbacks;
        this.showLoading = showLoading;
    }

    @Override
    protected void onPostExecute(Object object) {
        // handle it in one place, many return points
        handleResult((PlaybackError) object);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        if (showLoading) {
            callbacks.onTaskStarted();
        }

        // see if a device from an earlier session is saved
        DeviceGroup previousDevice = pandoraManager.getPlaylist();

        // Without a saved device, zone stays null and usingSavedSession stays false.
        if (previousDevice != null) {
            usingSavedSession = true;

            // pair up devices and get a Zone we can use
            zone = ZonePairing.pairDevice(previousDevice);
        }
    }

    protected PlaybackError playCollection(Void... params) {
        // if we have NO zone, but we believe one was previously set up, and re-use was desired
        if (usingSavedSession && zone == null) {
            return PlaybackError.UNSUPPORTED;
        }

        // ensure a pairing
        if (usingSavedSession) {
            DeviceGroup previousDevice = pandoraManager.getPlaylist();
            if (previousDevice != null) {
                if (!ZonePairing.waitForPairing(zone, previousDevice, this)) {
                    // false means not yet paired
                    return PlaybackError.UNSUPPORTED;
                }
            } else {
                return PlaybackError.UNSUPPORTED;
            }
            // Reached only after a confirmed pairing; the saved device is then cleared with nulls.
            pandoraManager.setPlaylist(null, null);
        } else {
            if (GarraBexController.getInstance().requiresPairing(zone = appController.getActiveZone())) {
                if (ZonePairing.waitForPairing(zone, null, this)) {
                } else {
                    // false means not yet paired; flag it so handleResult releases the zone
                    usingSavedSession = true;
                    return PlaybackError.UNSUPPORTED;
                }
            }
        }

        // open collection
        try {
            // Any Exception, including runtime ones, maps to ERROR_IN_CHECKTYPE.
            return pandoraManager.openCollection(collection, appController.getActiveZone());
        } catch (Exception e) {
            e.printStackTrace();
            return PlaybackError.ERROR_IN_CHECKTYPE;
        }
    }

    /**
     * onComplete runs first, then the failed zone is released, then the broadcasts are sent only
     * while connected; when disconnected, nothing is broadcast.
     */
    protected void handleResult(PlaybackError error) {
        super.onPostExecute(error);
        callbacks.onComplete();

        /*
         * If we were unable to pair when told to but we thought we knew how,
         * then release this zone as we failed to pair with it.
         */
        if (usingSavedSession && error == PlaybackError.UNSUPPORTED) {
            if (zone != null) {
                ZonePairing.unpairZone(zone);
            }
        }

        if (pandoraManager.isConnected()) {
            if (error == PlaybackError.NO_ERROR) {
                Intent intent = new Intent("com.solrovia.garrabex.pandora.now_playing_fragment");
                intent.putExtra("com.solrovia.garrabex.pandora.is_new_playback", true);
                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.pandora.now_playing_failure");
                // The extra carries the message resource id for the error, not the error itself.
                intent.putExtra("com.solrovia.garrabex.pandora.extra.error_code", PandoraActivity.getErrorMessageResId(error));
                broadcastManager.sendBroadcast(intent);
            }

            // Runs after both the success and the failure broadcasts.
            if (callbacks != null) {
                callbacks.onPlaybackStarted();
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return playCollection((Void[]) params);
    }

    @Override
    protected int getPriority() {
        // One above the 4 that the other Pandora and Deezer tasks return.
        return 5;
    }

    @Override
    public boolean isCancelled() {
        return super.isCancelled();
    }
}
