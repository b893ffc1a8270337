package com.solrovia.garrabex.renvoro.setup;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerListManager;
import app.ui.MediumPriorityAsyncTask;
import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.renvoro.AbsRearNotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * <p>
 * Service that works through the pending rear setups of the {@link SpeakerListManager}. For each setup it looks up the master and
 * rear devices, checks that they are eligible, pairs to the master and sends the rear channel setup command. Setups whose devices
 * are not found are retried a limited number of times. Once no setups are left the service stops itself.
 * </p>
 */
public class RearSetupNotificationService extends AbsRearNotificationService implements ZoneEventListener, ContentListListener {
    /** Timeout for a rear setup after the setup command has been sent. */
    private static final long SETUP_TIMEOUT = 150 * DateUtils.SECOND_IN_MILLIS;

    /** Timeout for waiting for the rears to reset after a setup timed out. */
    private static final long RESET_TIMEOUT = DateUtils.MINUTE_IN_MILLIS;

    /** Delay after processing an entry. */
    private static final long PROCESS_DELAY = 1500;

    /** Checked out instance of the controller. */
    private final GarraBexController controller = GarraBexController.getInstance();

    /** Handler used to process setup entries over and over. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Map of retry counters. */
    private final Map<String, Integer> retryCounts = new HashMap<>();

    /** Map of retry timestamps. */
    private final Map<String, Long> retryTimestamps = new HashMap<>();

    /** Manager holding the pending setup list. */
    private SpeakerListManager setupManager;

    /** List of pending setups to process. */
    private List<SpeakerLayout> pendingSetups;

    /** The current setup that needs to the triggered. */
    private SpeakerLayout currentSetup;

    /** The master device for the current setup. */
    private DeviceGroup masterDevice;

    /** The left device for the current setup. */
    private DeviceGroup leftDevice;

    /** The right device for the current setup or null if a one channel rear will be setup. */
    private DeviceGroup rightDevice;

    /** Asynctask for pairing to a rear master. */
    private PairingCounterTask pairingTask;

    /** Boolean flag to keep track of whether the setup has already been retried once after the rear was restored. */
    private boolean retried;

    /** Boolean flag to check if an operation timed out or not. */
    private boolean timedOut;

    /** Setup Timeout Task. */
    private final Runnable setupTimeoutTask = new Runnable() {
        // This runs SETUP_TIMEOUT (150 s) after the setup command unless a succeed, restore or
        // power-off event removes it first. With RESET_TIMEOUT it can hold the queue for up to 210
        // s after pairing.
        @Override
        public void run() {
            new StringBuilder()
                    .append("RCN Setup Failed, Timeout for Master [")
                    .append(currentSetup.getName())
                    .append("]");

            // Once set, FOUND_DEVICES, NETWORK_HAS_CHANGED and attemptReconnect check the PLAY_FI
            // source devices. Only the next pairing task's onPreExecute clears it.
            timedOut = true;

            // Stop receiving content list events.
            controller.removeListener(RearSetupNotificationService.this);

            // Give the rears a last chance to reset before moving on.
            handler.postDelayed(resetTimeoutTask, RESET_TIMEOUT);
        }
    };

    /** The Reset Timeout. */
    private final Runnable resetTimeoutTask = new Runnable() {
        @Override
        public void run() {
            new StringBuilder()
                    .append("RCN Rear Reset Failed, Timeout for Master [")
                    .append(currentSetup.getName())
                    .append("]");

            // The setup ends without being requeued or removed from the setup manager, and its
            // retry data is left as is.
            disconnectRearChannel();

            // Continue with the next setup.
            postProcessing(PROCESS_DELAY);
        }
    };

    @Override
    protected int getNotificationTextRes() {
        return StringResourceIds.rearSetupNotificationText;
    }

    @Override
    protected void startProcessing() {
        // Perform setup steps.
        controller.addListener(this);

        setupManager = SpeakerListManager.getInstance();
        // processNextSetup removes and re-adds entries in the list returned here. Processing
        // starts 12 seconds later.
        pendingSetups = setupManager.getItems();

        // Begin processing after an initial delay.
        postProcessing(12 * DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public void onDestroy() {
        // First disconnect the rear channel.
        disconnectRearChannel();

        // Remove all callbacks.
        handler.removeCallbacks(setupTimeoutTask);
        handler.removeCallbacks(resetTimeoutTask);

        // Stop receiving any events.
        controller.removeListener(this);
        controller.removeListener(this);

        // Now clear the setup manager of any existing setup entries.
        setupManager.clear();

        // Manager entries that were never completed are cleared above, so they are not picked up
        // again.
        currentSetup = null;
    }

    @Override
    public void onContainersLoaded(List containers) {
        // Not used.
    }

    /**
     * The raw list is iterated as SpeakerLayout elements, and currentSetup must be set because its
     * id is read.
     */
    @Override
    public void onArtistsLoaded(List artists) {
        // Check whether the devices of the current setup are present.
        connectFromSetupList(artists);
    }

    @Override
    public void onSongsLoaded(List songs) {
        // Not used.
    }

    @Override
    public void onPlaylistsLoaded(List playlists) {
        // Check whether the devices of the current setup are present.
        connectFromSetupList(playlists);
    }

    @Override
    public void onZoneEvent(ControllerEvent controllerEvent, String deviceName, ZoneId zoneId) {
        // Handle the various events when the zone id is either not of interest or when it is.
        switch (zoneId) {
            // Every rear-zone case below reads currentSetup, so these events are only expected
            // while a setup is current.
            case REAR_CHANNEL_ZONE:
                // Handle the various Rear Channel Zone events.
                switch (controllerEvent) {
                    case COMMUNICATION_LOST:
                    case STATE_UNPAIRED:
                        // Attempt to reconnect to the devices, either from the setup list or, after a timeout, from the play fi list.
                        new StringBuilder()
                                .append("Communication Lost [")
                                .append(controllerEvent)
                                .append("] for [")
                                .append(currentSetup.getName())
                                .append("]");

                        // A match found here ends or retries the setup the same way as the
                        // matching controller event.
                        attemptReconnect();
                        break;
                    case TAKEN_OVER_MCU:
                        DebugLogger.logException(new Throwable("Source switch during setup"));
                        break;
                    case TAKEN_OVER:
                        // We should never allow this event, as it could lead to odd issues during setup.
                        new StringBuilder()
                                .append("Device Taken Over, Master while being setup can't be taken over [")
                                .append(currentSetup.getName())
                                .append("]");

                        // The exception leaves the event callback instead of moving on to the next
                        // setup.
                        throw new IllegalStateException("Master while being setup can't be taken over, Caprica Version [" + currentSetup.getLowestRankedName() + "] Redist Status [" + currentSetup.getAllTypeLabels() + "]");
                    case POWER_OFF:
                        new StringBuilder()
                                .append("Device Powered Off [")
                                .append(currentSetup.getName())
                                .append("]");

                        // Disconnect from the zone.
                        disconnectRearChannel();

                        // Clear out all callbacks so the timeout will not occur.
                        handler.removeCallbacks(setupTimeoutTask);
                        handler.removeCallbacks(resetTimeoutTask);

                        // Remove any retry data for this setup.
                        retryCounts.remove(currentSetup.getId());
                        // The setup is dropped: it is not requeued or removed from the setup
                        // manager, and its retry counts start fresh if it is ever queued again.
                        retryTimestamps.remove(currentSetup.getId());

                        // Move on to the next setup.
                        postProcessing(PROCESS_DELAY);
                        break;
                    case STATE_PAIRED:
                        // Paired with the master, it's ready for the rear setup command.
                        new StringBuilder()
                                .append("Device Paired [")
                                .append(currentSetup.getName())
                                .append("]");

                        // Stop pairing.
                        cancelPairingTask();

                        // Send setup command.
                        applyRearSetup(currentSetup);

                        // Post the delayed, normal timeout handler.
                        handler.postDelayed(setupTimeoutTask, SETUP_TIMEOUT);
                        // The timeout is posted only after the command, so SETUP_TIMEOUT is
                        // measured from the command, not from pairing.
                        break;
                    case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                    case STATE_REAR_CHANNEL_CONNECT_FAILED:
                    // A connect failure is only logged in handleConnectState; the setup then ends
                    // through setupTimeoutTask and resetTimeoutTask.
                    case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                        // Rear connected.
                        new StringBuilder()
                                .append("RCN Connect Status [")
                                .append(controllerEvent)
                                .append("] for [")
                                .append(currentSetup.getName())
                                .append("]");

                        // Handle the connection result.
                        handleConnectState(controllerEvent);
                        break;

                    default:
                        // We don't handle anything else.
                        break;
                }
                break;
            default:
                // Handle events regardless of zone id.
                switch (controllerEvent) {
                    case NETWORK_HAS_CHANGED:
                    case FOUND_DEVICES:
                        // After a timeout, check the normal play fi list while a setup is in progress and no rear zone exists.
                        if (currentSetup != null && timedOut && !controller.hasZone(ZoneId.REAR_CHANNEL_ZONE)) {
                            connectFromGarraBex();
                        }
                        break;

                    default:
                        // We don't handle anything else.
                        break;
                }
                break;
        }
    }

    /**
     * Helper method used to start pairing to the master device of a setup.
     *
     * @param deviceGroup   The setup Master device to start pairing with.
     */
    private void startPairing(DeviceGroup deviceGroup) {
        // Cancel any running pairing first.
        cancelPairingTask();

        pairingTask = new PairingCounterTask(deviceGroup);
        pairingTask.execute();
    }

    /**
     * Helper method used to cancel and release an existing pairing task.
     */
    private void cancelPairingTask() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    /**
     * Helper method used to disconnect the rear channel zone if it exists.
     */
    private void disconnectRearChannel() {
        if (controller.hasZone(ZoneId.REAR_CHANNEL_ZONE)) {
            controller.removeZone(ZoneId.REAR_CHANNEL_ZONE);

            if (controller.getZoneCount() == 0) {
                // The controller zone is released only when the rear zone was the last one, so
                // other zones keep it.
                controller.releaseZone();
            }
        }

        // Also cancel any pairing that is still in progress.
        cancelPairingTask();
    }

    /**
     * Helper method used to look up the master, left and right devices of a setup among the device groups of the controller.
     *
     * @param setup The setup to be evaluated.
     * @return True if the master and the rear devices required by the setup type were found, false otherwise.
     */
    private boolean findSetupDevices(SpeakerLayout setup) {
        // Grab all devices first.
        masterDevice = null;
        // The fields are cleared first so devices from an earlier setup never carry over; after a
        // failed lookup a partial match may still be set.
        leftDevice = null;
        rightDevice = null;

        String masterId = null;
        String leftId = null;
        String rightId = null;

        // Grab the channel ids of the setup.
        for (ChannelInfo channelInfo : setup.getDevices()) {
            // LEFT_CHANNEL and REAR_CHANNEL both fill the left id. If several channels share a
            // role, the last one wins. A missing role leaves its id null, and
            // equalsIgnoreCase(null) is false, so that role matches no group.
            switch (channelInfo.getChannelRole()) {
                case MASTER_CHANNEL:
                    masterId = channelInfo.getChannelId();
                    break;

                case LEFT_CHANNEL:
                case REAR_CHANNEL:
                    leftId = channelInfo.getChannelId();
                    break;

                case RIGHT_CHANNEL:
                    rightId = channelInfo.getChannelId();
                    break;

                default:
                    break;
            }
        }

        SpeakerLayout.SetupType setupType = setup.getSetupType();

        // Now iterate over the device groups.
        List<DeviceGroup> deviceGroups = controller.getDeviceGroups();

        // Now check and grab all device groups that can be setup.
        if (deviceGroups != null) {
            for (DeviceGroup group : deviceGroups) {
                // Child names are compared case-insensitively with channel ids. A group takes at
                // most one role, tested in the order master, left, right, and its first matching
                // child decides.
                for (String childName : group.getAllNames()) {
                    if (childName.equalsIgnoreCase(masterId)) {
                        // Master was found.
                        masterDevice = group;
                        break;
                    } else if (childName.equalsIgnoreCase(leftId)) {
                        // Left was found.
                        leftDevice = group;
                        break;
                    } else if (childName.equalsIgnoreCase(rightId)) {
                        // Right was found.
                        rightDevice = group;
                        break;
                    }
                }

                // We have all that we need.
                if (masterDevice != null && leftDevice != null) {
                    // A two rear setup also needs the right device, the single rear setups don't.
                    if (setupType == SpeakerLayout.SetupType.SINGLE_REAR_SETUP || setupType == SpeakerLayout.SetupType.SINGLE_RECEIVER_TWO_REAR_SETUP) {
                        // The lookup returns as soon as the needed devices are known. rightDevice
                        // may therefore stay null, or be set if the right group came earlier. Any
                        // other setup type never returns true.
                        return true;
                    } else if (setupType == SpeakerLayout.SetupType.TWO_REAR_SETUP && rightDevice != null) {
                        return true;
                    }
                }
            }
        }

        // This is also reached when getDeviceGroups returns null.
        return false;
    }

    /**
     * Helper method used to determine if the devices of the current setup are all eligible for the setup.
     *
     * @return True if the current setup is valid, false otherwise.
     */
    private boolean isSetupValid() {
        // The master is checked as non-leaf, so it must support REAR_CHANNEL. The right device is
        // checked whenever the lookup set it, even in single-rear setups.
        boolean isValid = isDeviceEligible(masterDevice, false) && isDeviceEligible(leftDevice, true) &&
                ((rightDevice == null) || isDeviceEligible(rightDevice, true));

        return isValid;
    }

    /**
     * Helper method used to find the current setup in the given list of setups and check whether its rear devices are present.
     *
     * @param setups    List of setups to try.
     *
     * @return True if connected, false otherwise.
     */
    private boolean connectFromSetupList(List<SpeakerLayout> setups) {
        boolean connected = false;

        // Only the first setup whose id equals the current one is checked; the loop stops there
        // whether or not its devices match.
        for (SpeakerLayout setup : setups) {
            // See if the current setup's id matches the set value.
            if (setup.getId().equals(currentSetup.getId())) {
                List<String> ids = new ArrayList<>();
                for (ChannelInfo channel : setup.getDevices()) {
                    ids.add(channel.getChannelId());
                }

                // Check that the rear devices of the current setup are part of this setup.
                connected = isSetupDevicePresent(ids);
                if (connected) {
                    // Stop receiving content list events.
                    controller.removeListener(this);

                    // Content list events are dropped before the success handling, which schedules
                    // the next pass.
                    handleConnectState(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_SUCCEED);
                }
                break;
            }
        }

        return connected;
    }

    /**
     * Helper method used to check whether the rear devices of the current setup are among the play fi devices.
     */
    private void connectFromGarraBex() {
        List<String> ids = new ArrayList<>();

        // The group ids of the PLAY_FI source devices are compared with the ids of the looked-up
        // rear devices.
        List<DeviceGroup> deviceGroups = controller.getDevicesBySource(InputSource.PLAY_FI);
        for (DeviceGroup device : deviceGroups) {
            ids.add(device.getId());
        }

        boolean connected = isSetupDevicePresent(ids);

        if (connected) {
            // A match here counts as a restore, not a success: the setup is retried once rather
            // than removed from the manager.
            handleConnectState(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED);
        }
    }

    // region Setup Process

    /**
     * Processes the next pending setup, or stops the service once no setups are left.
     */
    private void processNextSetup() {
        // Check all pending setups, to see if we can setup a device.
        if (pendingSetups.isEmpty()) {
            // With an empty queue, listeners are dropped and the remaining manager entries are
            // cleared before the service stops.
            currentSetup = null;

            // We are done, unregister events.
            controller.removeListener(this);
            controller.removeListener(this);

            // Clear the list manager of any unused entries as well.
            setupManager.clear();

            // No setups left, stop the service.
            sendSetupCompleteAndStop();
        } else {
            // Grab the first item in the list, which is the oldest in the queue.
            currentSetup = pendingSetups.remove(0);

            // Delay the setup if it was last attempted less than two seconds ago.
            long delay = 0;
            Long lastUpdated = retryTimestamps.get(currentSetup.getId());

            if (lastUpdated != null) {
                // Example: a retry stamped at 10000 ms and checked at 10500 ms gives 2000 - 500 =
                // 1500 ms of delay. At 12000 ms or later the delay is zero or negative, so the
                // setup runs at once.
                delay = 2 * DateUtils.SECOND_IN_MILLIS - (SystemClock.elapsedRealtime() - lastUpdated);
            }

            new StringBuilder()
                    .append("Process Rear Setup for [")
                    .append(currentSetup.getName())
                    .append("]");

            // The setup goes back to the front and its timestamp is removed, so the delayed pass
            // finds no timestamp and runs it without waiting again.
            if (delay > 0) {
                new StringBuilder()
                        .append("Delay processing of setup [")
                        .append(currentSetup.getName())
                        .append("] by [")
                        .append(delay)
                        .append("] milli seconds");

                // Retry the setup, delay the process.
                pendingSetups.add(0, currentSetup);

                // Remove this from the map so we don't end up processing this method in a never-ending loop.
                retryTimestamps.remove(currentSetup.getId());

                // Post the event.
                postProcessing(delay);
            } else {
                // Now handle the setup.
                boolean canSetup = findSetupDevices(currentSetup);

                if (canSetup) {
                    // An invalid setup is dropped without a retry, and its retry data stays in the
                    // maps. The recursive call handles the next entry at once.
                    if (isSetupValid()) {
                        // Start pairing to indicate that setup is being applied.
                        new StringBuilder()
                                .append("About to setup rear for Device [")
                                .append(masterDevice.getName())
                                .append("]");

                        // Reset retry flag and begin.
                        retried = false;
                        startPairing(masterDevice);
                    } else {
                        new StringBuilder()
                                .append("Ignore Device [")
                                .append(masterDevice.getName())
                                .append("] for rear setup as it is not valid for setup");

                        // Continue processing any remaining setups.
                        processNextSetup();
                    }
                } else {
                    new StringBuilder()
                            .append("Device [")
                            .append(currentSetup.getName())
                            .append("] not found");

                    // Device not found, count down its remaining retries.
                    Integer retryCount = 0;

                    // Counts are kept per setup id. The first miss stores 2 and requeues, the
                    // second stores 1 and requeues, and the third reaches 0 and drops the setup,
                    // so it gets three lookups in all. The count never drops below 0.
                    if (retryCounts.get(currentSetup.getId()) != null) {
                        retryCount = retryCounts.get(currentSetup.getId());
                        retryCount = retryCount > 0 ? retryCount - 1 : 0;
                    } else {
                        // Set retry count to 2 if not configured.
                        retryCount = 2;
                    }

                    // Now if retry count is available add it back, else remove and move on.
                    if (retryCount > 0) {
                        new StringBuilder()
                                .append("Retry Setup for Device [")
                                .append(currentSetup.getName())
                                .append("] later, attempt [")
                                .append(retryCount)
                                .append("]");

                        // The timestamp makes the next pass for this setup wait out the rest of
                        // two seconds. The entry goes to the back so other setups run first.
                        retryCounts.put(currentSetup.getId(), retryCount);
                        retryTimestamps.put(currentSetup.getId(), SystemClock.elapsedRealtime());

                        // Add this back to the pending list.
                        pendingSetups.add(currentSetup);
                    } else {
                        // Remove both entries as we have no choice.
                        retryCounts.remove(currentSetup.getId());
                        // In both branches the next entry is handled at once by recursion. A
                        // requeued setup reached again within two seconds is deferred by its
                        // timestamp, which ends the recursion.
                        retryTimestamps.remove(currentSetup.getId());
                    }

                    // Continue processing any remaining setups.
                    processNextSetup();
                }
            }
        }
    }

    /**
     * Helper method used to post the processing of setup entries after a specific delay.
     *
     * @param delay The delay.
     */
    private void postProcessing(long delay) {
        // A new runnable is posted each time and never kept, so removeCallbacks cannot cancel it.
        // It runs on the main looper, as do the timeout tasks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processNextSetup();
            }
        }, delay);
    }

    /**
     * Helper method used to check whether the rear devices are present, using the setup groups of the controller, the play fi list or
     * a content list request.
     */
    private void attemptReconnect() {
        // Check against our setup list first.
        boolean connected = connectFromSetupList(controller.getSetupGroups());

        // If not found, use the play fi list after a timeout, otherwise request the list again.
        if (!connected) {
            // Before a timeout a new content list load is requested; after it, the PLAY_FI source
            // devices are checked directly.
            if (timedOut) {
                connectFromGarraBex();
            } else {
                controller.loadPlaylists(RearSetupNotificationService.this);
            }
        }
    }

    /**
     * Helper method used to process the various connect states.
     *
     * @param state The state of the connection for the rear channel zone.
     */
    private void handleConnectState(ControllerEvent state) {
        // Only the success branch removes the setup from the setup manager. Other outcomes leave
        // it there until the manager is cleared.
        switch (state) {
            case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                new StringBuilder()
                        .append("RCN Connect Successful [")
                        .append(currentSetup.getName())
                        .append("]");

                // Disconnect the rear zone first.
                disconnectRearChannel();

                // Clear both the retry counter and timestamp for this setup as well.
                retryCounts.remove(currentSetup.getId());
                retryTimestamps.remove(currentSetup.getId());

                // Remove the setup from the setup list.
                setupManager.removeItem(currentSetup);

                handler.removeCallbacks(setupTimeoutTask);
                handler.removeCallbacks(resetTimeoutTask);

                postProcessing(PROCESS_DELAY);
                break;
            case STATE_REAR_CHANNEL_CONNECT_FAILED:
                new StringBuilder()
                        .append("RCN Connect Failed [")
                        .append(currentSetup.getName())
                        .append("]");
                // Nothing else is done here; the pending setupTimeoutTask ends this setup.
                break;
            case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                new StringBuilder()
                        .append("RCN Connect Restored for Device [")
                        .append(currentSetup.getName())
                        .append("] Retried [")
                        .append(retried)
                        .append("]");

                // Disconnect the rear zone first.
                disconnectRearChannel();

                // Remove all callbacks.
                handler.removeCallbacks(setupTimeoutTask);
                handler.removeCallbacks(resetTimeoutTask);

                // retried is reset for each setup before its first pairing, so the first restore
                // retries pairing once and a second restore moves on.
                if (retried) {
                    postProcessing(PROCESS_DELAY);
                } else {
                    // Retry the setup once.
                    retried = true;
                    startPairing(masterDevice);
                }
                break;
            default:
                // Should never occur.
                break;
        }
    }

    //endregion Setup Process

    // region Device Eligibility

    /**
     * Helper method used to determine if a candidate device can be used in a rear setup or not.
     *
     * @param candidate  The candidate device to check against the various criteria.
     * @param leaf       Boolean used to determine if the candidate is a leaf instead of a master.
     * @return True if the device is eligible, false otherwise.
     */
    private boolean isDeviceEligible(DeviceGroup candidate, boolean leaf) {
        // The checks run in a fixed order and the first failing one decides. Only the master must
        // support REAR_CHANNEL. The flagged-device and optional-update checks apply only to
        // leaves, and the paired check only to the master.
        boolean eligible = false;

        // Ensure the device is eligible.
        if (!leaf && !candidate.supportsFeature(InputSource.REAR_CHANNEL)) {
            new StringBuilder()
                    .append("Device [")
                    .append(candidate.getName())
                    .append("] is not a rear master capable device");
        } else {
            // Continue with the known checks and balances.
            eligible = true;

            if (candidate.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                new StringBuilder()
                        .append("Device [")
                        .append(candidate.getName())
                        .append("] is Stereo Pair");

                eligible = false;
            } else if (leaf && ApplicationSingleton.isFlaggedDevice(candidate)) {
                new StringBuilder()
                        .append("Device [")
                        .append(candidate.getName())
                        .append("] is Caprica1 for Rear Device");

                eligible = false;
            } else if (SpeakerHelper.isStandaloneSpeaker(candidate, controller)) {
                new StringBuilder()
                        .append("Device [")
                        .append(candidate.getName())
                        .append("] has aux plugged into it");

                eligible = false;
            } else if (SpeakerHelper.isMasterController(candidate)) {
                new StringBuilder()
                        .append("Device [")
                        .append(candidate.getName())
                        .append("] is already a rear device");

                eligible = false;
            } else if (controller.isDeviceUpdating(candidate)) {
                new StringBuilder()
                        .append("Device [")
                        .append(candidate.getName())
                        .append("] is being updated");

                eligible = false;
            } else if (ApplicationSingleton.getInstance().needsMcuUpdateWithCheck(candidate, true)) {
                new StringBuilder()
                        .append("Device [")
                        .append(candidate.getName())
                        .append("] needs MCU Update");

                eligible = false;
            } else if (ApplicationSingleton.needsMandatoryUpdate(candidate)) {
                new StringBuilder()
                        .append("Device [")
                        .append(candidate.getName())
                        .append("] needs Mandatory Caprica Update");

                // check if the device needs a caprica update, if so treat as not eligible.
                eligible = false;
            } else if (leaf && UpdateManager.getInstance().getUpdateSession(candidate) != UpdateAvailability.NO_UPDATE) {
                new StringBuilder()
                        .append("Device [")
                        .append(candidate.getName())
                        .append("] needs optional caprica update for rear");

                // check if the device needs a caprica update, if so treat as not eligible.
                eligible = false;
            } else {
                // If this is to be used as the master, then ensure that it isn't paired to another device already.
                if (!leaf) {
                    try {
                        // If isDevicePaired throws ControllerException, eligible keeps the true
                        // value set above.
                        boolean paired = controller.isDevicePaired(candidate);

                        new StringBuilder()
                                .append("Device [")
                                .append(candidate.getName())
                                .append("] paired [")
                                .append(paired)
                                .append("]");

                        eligible = !paired;
                    } catch (DeviceGroup.ControllerException ignored) {
                    }
                }
            }
        }

        return eligible;
    }

    // endregion Device Eligibility

    // region Helper Methods

    /**
     * Checks whether the left device and, if set, the right device of the current setup are in the given list of ids.
     */
    private boolean isSetupDevicePresent(List<String> ids) {
        // leftDevice must be set. A null rightDevice means only the left id is required.
        return ids.contains(leftDevice.getId()) && (rightDevice == null || ids.contains(rightDevice.getId()));
    }

    private void sendSetupCompleteAndStop() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.surround_sound.create_for_update_complete");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // stopSelf leads to onDestroy, which disconnects and clears the setup manager once more.
        stopSelf();
    }

    /**
     * Helper method used apply a specific rear setup and begin rear channel establishment.
     *
     * @param rearSetup The rear setup to be applied.
     */
    private void applyRearSetup(SpeakerLayout rearSetup) {
        // Group ids come from the channel infos and device ids from the looked-up fields, so
        // findSetupDevices must have run for this same setup first.
        String masterGroupId = null;
        String leftGroupId = null;
        String rightGroupId = null;

        // Determine the group ids for each device.
        for (ChannelInfo channelInfo : rearSetup.getDevices()) {
            switch (channelInfo.getChannelRole()) {
                case MASTER_CHANNEL:
                    masterGroupId = channelInfo.getGroupId();
                    break;
                case LEFT_CHANNEL:
                case REAR_CHANNEL:
                    leftGroupId = channelInfo.getGroupId();
                    break;
                case RIGHT_CHANNEL:
                    rightGroupId = channelInfo.getGroupId();
                    break;
                default:
                    break;
            }
        }

        // Setup the rear channel.
        switch (rearSetup.getSetupType()) {
            // This relies on rightDevice being set, which findSetupDevices requires for this type.
            case TWO_REAR_SETUP:
                controller.setTwoRearChannels(masterDevice.getId(), masterGroupId, leftDevice.getId(), leftGroupId,
                        rightDevice.getId(), rightGroupId);
                break;
            // rightGroupId stays null if the setup has no RIGHT_CHANNEL entry.
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                // The left device serves both rear channels.
                controller.setTwoRearChannels(masterDevice.getId(), masterGroupId, leftDevice.getId(), leftGroupId,
                        leftDevice.getId(), rightGroupId);
                break;
            case SINGLE_REAR_SETUP:
                controller.setSingleRearChannel(masterDevice.getId(), masterGroupId, leftDevice.getId(), leftGroupId);
                break;

            // Other setup types send no command, and the setup ends through the timeout.
            default:
                break;
        }
    }

    //endregion Helper Methods

    /**
     * Task that pairs to the master device of a setup and then waits up to 25 seconds for the rear channel zone to appear.
     */
    private class PairingCounterTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        /** The device candidate to be used for the Rear Channel Zone. */
        private final DeviceGroup device;

        PairingCounterTask(DeviceGroup device) {
            this.device = device;
        }

        /**
         * This blocks in sleeps: up to 10 command attempts 1 s apart, then up to 25 one-second
         * polls, about 35 s plus the time spent in commands and pairing.
         */
        @Override
        protected Void doInBackground(Void... params) {
            final int retryLimit = 10;
            // The loop continues only while the command returns true; a null result would throw on
            // unboxing.
            int commandRetryCount = 0;

            // Repeat the command once a second while it returns true, up to the retry limit.
            while (!isCancelled() && commandRetryCount < retryLimit
                    && (Boolean) controller.dispatchCommand(4000012, "de23hn2207d99r74hkp169a3fyz035h633t65o94", ZoneId.REAR_CHANNEL_ZONE)) {
                new StringBuilder()
                    .append("PairingCounterTask - Command Thread Counter [")
                    .append(commandRetryCount)
                    .append("]");

                SystemClock.sleep(DateUtils.SECOND_IN_MILLIS);
                commandRetryCount++;
            }

            // Pair to the master device.
            try {
                // A ControllerException from pairing is ignored. The poll below still runs, and
                // only the appearance of the zone counts.
                controller.pairDevice(device, InputSource.REAR_CHANNEL);
            } catch (DeviceGroup.ControllerException ignored) {
            }

            // Check every second whether the rear channel zone was established.
            int counter = 0;

            while (!isCancelled() && counter < 25) {
                new StringBuilder()
                        .append("PairingCounterTask - Pair Counter [")
                        .append(counter)
                        .append("]");

                SystemClock.sleep(DateUtils.SECOND_IN_MILLIS);

                // Check to see if we are connected now.
                if (controller.hasZone(ZoneId.REAR_CHANNEL_ZONE)) {
                    // We connected successfully.
                    new StringBuilder()
                            .append("Paired to device [")
                            .append(device.getName())
                            .append("], Cancel PairingCounterTask");

                    // Cancelling ends the poll at the next loop check, after counter has been
                    // incremented.
                    cancel2(true);
                }
                counter++;
            }

            // No rear channel zone appeared in time, handle the failure on the main thread.
            if (!isCancelled() && !controller.hasZone(ZoneId.REAR_CHANNEL_ZONE)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pairingTask == PairingCounterTask.this && !isCancelled()) {
                            onPairingFailed(null);
                        }
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPreExecute2() {
            // This runs for every pairing, including the retry after a restore, so the PLAY_FI
            // checks stay off until the next timeout.
            timedOut = false;
        }

        @Override
        protected void onCancelled(Void result) {
            // Cancellation follows a successful pairing or a new step of the service, so nothing is done here.
        }

        /**
         * The current setup is not requeued; the next pass is scheduled after PROCESS_DELAY.
         */
        protected void onPairingFailed(Void result) {
            new StringBuilder()
                    .append("Pairing failed [")
                    .append(this)
                    .append("] for Setup [")
                    .append(device.getName())
                    .append("]");

            // Disconnect the rear channel zone if established.
            disconnectRearChannel();

            // Release the pairing task.
            cancelPairingTask();

            // Continue with the next setup after the delay.
            postProcessing(PROCESS_DELAY);
        }
    }
}
