package app.pandora.task;

import app.playback4.PlaybackListener;
import app.zone.control.ZonePairing;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Pairs with a saved device if there is one, opens the requested collection on the active zone,
 * and reports the result to the listener.
 */
public class PandoraCollectionLoadTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    private final PlaybackListener listener;
    private final PandoraApi pandoraManager;
    private boolean usingSavedSession;
    private ZoneId session;

    public PandoraCollectionLoadTask(PlaybackListener listener) {
        this.listener = listener;
        pandoraManager = PandoraApi.getInstance();
    }

    @Override
    protected void onPostExecute(Object object) {
        // handle it in one place, many return points
        showResult((PlaybackError) object);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        // see if a device from an earlier session is saved
        DeviceGroup previousDevice = pandoraManager.getPlaylist();

        if (previousDevice != null) {
            usingSavedSession = true;

            // pair up devices and get a Zone we can use
            session = ZonePairing.pairDevice(previousDevice);
        }

        // Called on every run, without a null check, unlike showResult.
        listener.onTaskStarted();
    }

    /**
     * Every pairing failure returns UNSUPPORTED, which showResult uses to decide whether to
     * unpair.
     */
    protected PlaybackError loadCollection(PandoraCollection... params) {
        // if we have NO zone, but we believe one was previously set up, and re-use was desired
        if (usingSavedSession && session == null) {
            return PlaybackError.UNSUPPORTED;
        }

        // ensure a pairing
        if (usingSavedSession) {
            DeviceGroup previousDevice = pandoraManager.getPlaylist();
            if (previousDevice != null) {
                if (!ZonePairing.waitForPairing(session, previousDevice, this)) {
                    // false means not yet paired
                    return PlaybackError.UNSUPPORTED;
                }
            } else {
                return PlaybackError.UNSUPPORTED;
            }
            // Reached only after a confirmed pairing; the saved device is then cleared with nulls.
            pandoraManager.setPlaylist(null, null);
        } else {
            session = ApplicationSingleton.getInstance().getActiveZone();
            if (GarraBexController.getInstance().requiresPairing(session)) {

                if (ZonePairing.waitForPairing(session, null, this)) {
                } else {
                    // false means not yet paired; flag it so showResult releases the zone
                    usingSavedSession = true;
                    return PlaybackError.UNSUPPORTED;
                }
            }
        }

        // Open requested collection
        try {
            // Only the first collection is opened; no collection gives INVALID_METADATA.
            if (params.length > 0) {
                return PandoraApi.getInstance().fetchCollectionStream(params[0], ApplicationSingleton.getInstance().getActiveZone());
            } else {
                return PlaybackError.INVALID_METADATA;
            }
        } catch (PandoraException pe) {
            pe.printStackTrace();
            // Any PandoraException maps to ERROR_IN_CHECKTYPE; its own error is not passed on.
            return PlaybackError.ERROR_IN_CHECKTYPE;
        }
    }

    protected void showResult(PlaybackError error) {
        super.onPostExecute(error);

        /*
         * If we were unable to pair when told to but we thought we knew how,
         * then release this zone as we failed to pair with it.
         */
        if (usingSavedSession && error == PlaybackError.UNSUPPORTED) {
            if (session != null) {
                ZonePairing.unpairZone(session);
            }
        }

        // onComplete always runs before notifyState receives the result.
        if (listener != null) {
            listener.onComplete();
            listener.notifyState(error);
        }
    }

    @Override
    public boolean isCancelled() {
        return super.isCancelled();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are cast to PandoraCollection[], and the PlaybackError becomes the task
        // result.
        return loadCollection((PandoraCollection[]) params);
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
