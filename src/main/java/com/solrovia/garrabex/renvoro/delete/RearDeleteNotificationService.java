package com.solrovia.garrabex.renvoro.delete;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.renvoro.SpeakerListManager;
import app.ui.MediumPriorityAsyncTask;
import app.update.state.UpdateStatus;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.renvoro.AbsRearNotificationService;

import java.util.ArrayList;
import java.util.List;

/**
 * A service that we use to keep the app alive & collect surround sound setups that are in a pending rear channel
 * delete state (due to firmware updates).  The service will attempt to pair to each device and then delete.
 */
public class RearDeleteNotificationService extends AbsRearNotificationService implements ZoneEventListener {

    private final GarraBexController controller = GarraBexController.getInstance();
    private final UpdateManager updateManager = UpdateManager.getInstance();
    /**
     * All timeouts and the delayed stop run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reference to the setup store.
     */
    private SpeakerListManager setupStore;
    /**
     * The setup that we are currently trying to delete.
     */
    @Nullable
    private SpeakerLayout currentSetup;
    /**
     * The list of setups awaiting deletion.
     */
    private List<SpeakerLayout> pendingSetups;
    /**
     * The pairing task that brings us into a paired state with the master of a setup.
     */
    @Nullable
    private PairingTask pairingTask;
    /**
     * Runnable to reset the current setup after certain time.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires 150 s after the delete request. The setup counts as failed, so it is not added
            // back to the store.
            completeSetup(currentSetup, false);
        }
    };


    @Override
    protected int getNotificationTextRes() {
        return StringResourceIds.resourceId2131231651;
    }

    @Override
    protected void startProcessing() {
        // Only setups whose cached update status is UPDATE are queued. The rest are left alone.
        final List<SpeakerLayout> allSetups = controller.getAllSetups();
        pendingSetups = new ArrayList<>();
        for (final SpeakerLayout setup : allSetups) {
            if (updateManager.fetchUpdateFromCache(setup) == UpdateStatus.UPDATE) {
                pendingSetups.add(setup);
            }
        }

        setupStore = SpeakerListManager.getInstance();
        // The listener is registered before the first pairing starts so no rear-zone event is
        // missed.
        controller.addListener(this);
        processNextSetup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the rear channel zone and stops pairing before the listener is removed, so
        // nothing stays active once the service ends.
        resetRearChannelState();
        handler.removeCallbacks(timeoutRunnable);
        controller.removeListener(this);
        currentSetup = null;
    }

    @Override
    public void onZoneEvent(ControllerEvent event, String hostId, ZoneId zone) {
        switch (zone) {
            case REAR_CHANNEL_ZONE:
                processRearZoneEvents(event);
                break;
            default:
                processOtherZoneEvents(event);
                break;
        }
    }

    /**
     * Handle events that come in on the default zone.
     *
     * @param event the event to take action on.
     */
    private void processOtherZoneEvents(final ControllerEvent event) {
        switch (event) {
            case NETWORK_HAS_CHANGED:
            case FOUND_DEVICES:
                // We don't care about new devices if we aren't waiting to delete for update
                if (currentSetup != null && !controller.isZoneActive(ZoneId.REAR_CHANNEL_ZONE)) {
                    deleteIfAlreadyPaired(currentSetup);
                }
                break;
            default:
                // No Op
                break;
        }
    }

    /**
     * Handle events that come in on the rear channel zone.
     *
     * @param event the event to take action on.
     */
    private void processRearZoneEvents(final ControllerEvent event) {
        switch (event) {
            case STATE_PAIRED:
                // The pairing task is no longer needed once the rear zone is paired. The timeout
                // posted below is 150000 ms, which is 2.5 minutes.
                cancelPairingTask();

                controller.requestDelete();
                // The delete should complete or fail within this amount of time or we will clear the state.
                handler.postDelayed(timeoutRunnable, 150000L);
                break;
            case STATE_REAR_CHANNEL_DELETE_SUCCEED:
                completeSetup(currentSetup, true);
                break;
            case STATE_REAR_CHANNEL_DELETE_FAILED:
                completeSetup(currentSetup, false);
                break;
            case POWER_OFF:
                // The device connection is lost so we abandon the delete attempt.
                abortCurrentSetup();
                break;
            case TAKEN_OVER_MCU:
                DebugLogger.logException(new Throwable("Source switch during delete"));
                break;
            case TAKEN_OVER:
                final String error = "Master while being deleted can't be taken over";
                // This state is not handled. The exception is thrown out of the listener callback.
                throw new IllegalStateException(error);
            case STATE_UNPAIRED:
            case COMMUNICATION_LOST:
                // Check whether the setup's devices are already back before giving up on it.
                deleteIfAlreadyPaired(currentSetup);
                break;
            default:
                // No Op
                break;
        }
    }

    /**
     * Start a task to try to pair to a setup.
     */
    private void processNextSetup() {
        if (!pendingSetups.isEmpty()) {
            // Setups are taken in queue order and removed from the queue, so each one is tried at
            // most once per run.
            currentSetup = pendingSetups.remove(0);
            if (canDeleteSetup(currentSetup)) {
                startPairingTask(currentSetup);
            } else {
                // A skipped setup recurses straight to the next one, so recursion depth grows with
                // the number of consecutive skips.
                processNextSetup();
            }
        } else {
            // With the queue empty, listening stops. Completion is broadcast and the service stops
            // after 12000 ms (12 s).
            currentSetup = null;
            controller.removeListener(this);
            scheduleServiceStop(12000);
        }
    }

    /**
     * Schedule the service stop after certain amount of delay, broadcasting completion first.
     *
     * @param delay - time in ms
     */
    private void scheduleServiceStop(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Receivers of this local action learn that every queued setup has been handled
                // before the service stops.
                intent.setAction("com.solrovia.garrabex.surround_sound.delete_for_update_complete");
                LocalBroadcastManager.getInstance(
                        RearDeleteNotificationService.this
                ).sendBroadcast(intent);
                stopSelf();
            }
        }, delay);
    }

    /**
     * Handles completion of a setup's attempt for deletion and moves to try the next setup.
     *
     * @param deletedSetup the setup that was attempted for deletion (whether or not it took).
     * @param updated      true if the setup must be added back to the store.
     */
    private void completeSetup(SpeakerLayout deletedSetup, boolean updated) {
        resetRearChannelState();
        handler.removeCallbacks(timeoutRunnable);

        if (updated) {
            // Only a successful delete adds the setup back to the store. Failures and timeouts do
            // not.
            setupStore.addItem(deletedSetup);
        }

        processNextSetup();
    }

    /**
     * Abort any attempt to delete a setup.
     */
    private void abortCurrentSetup() {
        resetRearChannelState();
        handler.removeCallbacks(timeoutRunnable);
        processNextSetup();
    }

    /**
     * Check whether or not we can delete the given setup.  We should only interrupt if the user is not currently
     * editing the setup or running an update on it.
     *
     * @param setup the setup to check.
     * @return true if we should continue with the delete.
     */
    private boolean canDeleteSetup(SpeakerLayout setup) {
        // A setup is skipped if an update can still be retrieved for it or if it is being updated
        // right now.
        if (ApplicationSingleton.getInstance().canRetrieveUpdate(setup)) {
            return false;
        } else if (controller.isBeingUpdated(setup)) {
            return false;
        }
        return true;
    }

    /**
     * Check whether the setup matches the Play-Fi devices currently found.  If it does, the setup is
     * completed and added back to the store.
     *
     * @param activeSetup the setup to check.
     */
    private void deleteIfAlreadyPaired(final SpeakerLayout activeSetup) {
        final List<String> connectedMasters = new ArrayList<>();
        // Collects the host id each Play-Fi device reports as paired to. Repeats are possible, and
        // the matcher decides whether the list fits the setup.
        final List<DeviceGroup> garraBexDevices = controller.getDevicesBySource(InputSource.PLAY_FI);
        for (final DeviceGroup device : garraBexDevices) {
            connectedMasters.add(device.getPairedHostId());
        }
        if (SpeakerListMatcher.matchesSpeakers(connectedMasters, activeSetup)) {
            completeSetup(activeSetup, true);
        }
    }

    /**
     * Start the pairing task, cancelling any ongoing one first.
     *
     * @param activeSetup the setup to pair to.
     */
    private void startPairingTask(SpeakerLayout activeSetup) {
        cancelPairingTask();
        pairingTask = new PairingTask(activeSetup);
        pairingTask.execute();
    }

    /**
     * Cancel any in progress pairing task.
     */
    private void cancelPairingTask() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    /**
     * Clear the rear channel zone if it is active.
     */
    private void resetRearChannelState() {
        if (controller.isZoneActive(ZoneId.REAR_CHANNEL_ZONE)) {
            controller.releaseZone(ZoneId.REAR_CHANNEL_ZONE);
            // Zone state is reset only when no other zone is still active.
            if (controller.getActiveZoneCount() == 0) {
                controller.resetZoneState();
            }
        }
        // Runs even when the rear zone is not active, so a pending pairing attempt is always
        // stopped.
        cancelPairingTask();
    }

    /**
     * Task which repeatedly sends the master pair command and then tries to pair to a setup's master.
     */
    private class PairingTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private SpeakerLayout setup;

        PairingTask(SpeakerLayout activeSetup) {
            this.setup = activeSetup;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int cmdSpam = 0;
            // Sends the command at most 10 times, 1 s apart, and stops early once a send returns
            // false. This phase takes up to about 10 s.
            while (!isCancelled() &&
                    cmdSpam < 10 &&
                    (Boolean) controller.dispatchCommand(
                            4000012,
                            "de23hn2207d99r74hkp169a3fyz035h633t65o94",
                            ZoneId.REAR_CHANNEL_ZONE
                    )) {
                SystemClock.sleep(1000L);
                cmdSpam++;
            }

            int pairCount = 0;
            SystemClock.sleep(1500L);
            try {
                // A pairing failure is ignored. The polling below still runs and simply never sees
                // the zone become active.
                controller.pairDevice(setup, InputSource.REAR_CHANNEL);
            } catch (DeviceGroup.DeviceException ignored) {
            }
            // Polls once a second for up to 25 s, and the task cancels itself as soon as the rear
            // zone is active. With the send phase, the worst case is about 10 + 1.5 + 25 = 36.5 s.
            while (!isCancelled() && pairCount < 25) {
                SystemClock.sleep(1000L);
                if (controller.isZoneActive(ZoneId.REAR_CHANNEL_ZONE)) {
                    cancel2(true);
                }
                pairCount++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onPairingFailed(result);
        }

        protected void onPairingFailed(Void result) {
            // Clears the rear zone and moves on to the next queued setup without adding this one
            // back to the store.
            resetRearChannelState();
            cancelPairingTask();
            processNextSetup();
        }
    }
}
