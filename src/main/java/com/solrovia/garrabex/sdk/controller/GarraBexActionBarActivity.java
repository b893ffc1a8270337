package com.solrovia.garrabex.sdk.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.sdk.player.GarraBexPlayer;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Base class for screens of the GarraBex SDK.
 * <p>
 * A background thread polls once a second and the resulting message is handled on the UI thread,
 * where the state of the SDK (errors, lost connectivity, reconnection, takeovers of devices) is checked
 * and the screen is reset or finished as needed.
 *
 * @deprecated
 */
@Deprecated
public class GarraBexActionBarActivity extends AppCompatActivity {
    private BroadcastReceiver receiver;
    private int zoneIndex;

    private boolean reconnecting;
    private int reconnectAttempts;
    /**
     * At 1000 ms a poll runs about once a second; the reconnect give-up in handleStateUpdate
     * counts polls, so its duration scales with this value.
     */
    private final int pollIntervalMs = 1000; // poll every 1 second
    public GarraBexActionBarActivity.ActivityHandler handler;
    /**
     * At most one heartbeat thread exists. onPause and onDestroy shut it down and clear the field,
     * and onResume starts one only when the field is null.
     */
    private GarraBexActionBarActivity.HeartbeatThread heartbeatThread;
    /**
     * These two flags are only carried through the saved state; their keys must match in
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private boolean sentReconnect;
    private boolean restartingAudioPlayback;

    private ProgressDialog reconnectingDialog;

    private ZoneId currentZone;

    public GarraBexController controllerSdk;

    /**
     * Nothing in this class sets this to true. Every path reads it through isLauncherActivity().
     */
    private boolean launcherActivity = false;

    private boolean exiting;

    /**
     * Called when the activity is created.
     *
     * @param aBundle Bundle instance
     */
    @Override
    public void onCreate(Bundle aBundle) {
        // Nothing in this class changes currentZone or zoneIndex after this, so every check
        // targets ZONE_0 and zone index 0.
        currentZone = ZoneId.ZONE_0;
        zoneIndex = 0;

        receiver = null;
        reconnectingDialog = null;
        controllerSdk = GarraBexController.getInstance();

        super.onCreate(aBundle);

        // Created on the UI thread, so handleStateUpdate runs there. It must exist before onResume
        // starts the heartbeat, which posts through it.
        handler = new GarraBexActionBarActivity.ActivityHandler(this);
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog is not left attached to a destroyed
        // window.
        Dialog dialog = reconnectingDialog;
        if (dialog != null) {
            dialog.dismiss();
            reconnectingDialog = null;
        }

        // kill the heartbeat thread if it is created.
        if (null != heartbeatThread) {
            // shutdown only flips a flag. A sleeping thread exits after its current sleep without
            // posting again.
            heartbeatThread.shutdown();
            heartbeatThread = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // kill the heartbeat thread if it is created.
        if (null != heartbeatThread) {
            heartbeatThread.shutdown();
            heartbeatThread = null;
        }

        // Suspend only when no zone is connected, so a connected zone keeps the controller running
        // while the screen is hidden.
        if (controllerSdk.getConnectedZoneCount() == 0) {
            if (!controllerSdk.isControllerSuspended()) {
                controllerSdk.suspendController();
            }
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // If no dialog existed at save time the key is absent and getBoolean yields false.
        boolean LbDialogShowing = savedInstanceState.getBoolean("isAttemptingToReconnectDialogShowing");
        sentReconnect = savedInstanceState.getBoolean("mbSentReconnect");
        restartingAudioPlayback = savedInstanceState.getBoolean("mbAttemptingToRestartAudioPlayback");

        // The dialog is shown again only if the zone is still enabled when the state comes back.
        if(LbDialogShowing && GarraBexSingleton.getInstance().isZoneEnabled(zoneIndex)) {
            showReconnectingDialog();
        }
    }

    @Override
    protected void onResume() {
        // Only start a new heartbeat thread if none is running.
        if (null == heartbeatThread) {
            // The first post arrives only after one full poll interval, not right away.
            heartbeatThread = new GarraBexActionBarActivity.HeartbeatThread();
            heartbeatThread.start();
        }

        super.onResume();

        // Any active redistribution puts this screen straight into reconnecting mode on every
        // resume.
        if (GarraBexSingleton.getInstance().isRedistributionActive()) {
            startReconnecting();
        }

        // Restart only when nothing is connected, the controller is suspended and the singleton is
        // not ready.
        if (controllerSdk.getConnectedZoneCount() == 0) {
            if (controllerSdk.isControllerSuspended()) {
                if (!GarraBexSingleton.getInstance().isReady()) {
                    controllerSdk.restartController();
                }
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle aBundle) {
        // If we're showing a dialog, save it off into the bundle.
        Dialog dialog = reconnectingDialog;
        if (dialog != null) {
            aBundle.putBoolean("isAttemptingToReconnectDialogShowing", dialog.isShowing());
        }

        // Store additional state.
        aBundle.putBoolean("mbSentReconnect", sentReconnect);
        aBundle.putBoolean("mbAttemptingToRestartAudioPlayback", restartingAudioPlayback);
        super.onSaveInstanceState(aBundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        GarraBexPlayer.getInstance().onUserInteraction();
    }

    private static class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        private ActivityHandler(GarraBexActionBarActivity activity) {
            // Held weakly so a queued message does not keep a finished activity alive; messages
            // arriving after it is collected are dropped.
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message aMsg) {
            GarraBexActionBarActivity activity = (GarraBexActionBarActivity) this.activityRef.get();
            if(activity != null) {
                activity.handleStateUpdate();
            }
        }
    }

    /**
     * This thread wakes up every poll interval and posts a state update to the UI thread until it is shut down.
     */
    private class HeartbeatThread extends Thread {
        /**
         * 1 while running, 0 after shutdown. It is read and written only inside
         * synchronized(this), so the loop sees a shutdown made on the UI thread.
         */
        int running;

        public HeartbeatThread() {
            synchronized (this) {
                running = 1;
                return;
            }
        }

        public void shutdown() {
            synchronized (this) {
                running = 0;
                return;
            }
        }

        @Override
        public void run() {
            while (true) {
                //Sleep for a bit to try to reduce resource utilization.
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    // An interrupt is not a stop signal: the loop continues, and only running == 0
                    // ends it.
                    new StringBuilder().append("GarraBexActionBarActivity - Thread Interrupted").append(e);
                }

                //Synchronize the thread to ensure that it is truly still running.
                //This is important as the other threads can change this value anytime.
                synchronized (this) {
                    if (running == 0) {
                        //Break out of the while loop to ensure we don't send another message after the thread was stopped.
                        return;
                    }
                }

                // Handle the state update on the UI thread.
                postUpdate();
            }

        }
    }

    public void postUpdate() {
        // The message carries nothing; handleMessage ignores its contents and only triggers a
        // state check.
        Message message = handler.obtainMessage();
        handler.sendMessage(message);
    }

    public void startReconnecting() {
        // start reconnecting
        reconnecting = true;
        reconnectAttempts = 0;
        GarraBexSingleton.getInstance().setDiscoveryPaused(true);
        showReconnectingDialog();
    }

    public void disconnectAllZones() {
        // Indices 6 to 15 have no case in zoneForIndex and resolve to ZONE_0, so only six distinct
        // zones are disconnected.
        for (int i = 0; i < 16; i++) {
            controllerSdk.disconnectZone(zoneForIndex(i));
        }
        // Restarted unconditionally here, unlike the other paths, which restart only when the
        // connected count reaches zero.
        controllerSdk.restartController();

        if (!this.isLauncherActivity()) {
            resetToMainMenuWithWifiLost();
        } else {
            showPrimarySelection();
        }
    }

    /**
     * Maps 0 to 5 to a ZoneId; any other index, negative ones included, yields ZONE_0.
     */
    public ZoneId zoneForIndex(int index) {
        ZoneId zone = ZoneId.ZONE_0;

        switch (index) {
            case 0:
                zone = ZoneId.ZONE_0;
                break;
            case 1:
                zone = ZoneId.ZONE_1;
                break;
            case 2:
                zone = ZoneId.ZONE_2;
                break;
            case 3:
                zone = ZoneId.ZONE_3;
                break;
            case 4:
                zone = ZoneId.REDISTRIBUTION_ZONE;
                break;
            case 5:
                zone = ZoneId.REAR_CHANNEL_ZONE;
                break;
        }

        return zone;
    }

    protected void logFinish(String reason) {
        new StringBuilder().append("Finishing due to [").append(reason).append("] this [").append(this).append("]");
    }

    /**
     * final, so every reasoned finish calls logFinish first. Subclasses can override logFinish but
     * not this order.
     */
    protected final void finishWithReason(String reason) {
        logFinish(reason);
        finish();
    }


    /**
     * requestExit: Call to request an exit from the software. Subclasses can add handling to onBeforeExit.
     * <p>
     * Marks this activity as exiting, tells the controller SDK, calls onBeforeExit and then exits the application.
     */
    public void requestExit() {
        // onBeforeExit runs after controllerSdk.shutdown() has been called, so overrides must not
        // rely on the controller.
        exiting = true;
        controllerSdk.shutdown();
        onBeforeExit();
        exitApplication();
    }

    /**
     * onBeforeExit is called by requestExit before the application exits.
     * <p>
     * The developer can override this method to do any pre-work before exiting.
     */
    public void onBeforeExit() {

    }

    /**
     * exitApplication: Call to request an exit from the software.
     */
    public void exitApplication() {
        //Tell the parent activity (LauncherActivity) to exit as well.
        setResult(666);
        // The result must be set before finish() so the parent receives 666. A non-launcher parent
        // repeats exitApplication, passing the exit up until the launcher calls requestExit.
        finishWithReason("exitApplication - EXIT_APPLICATION_INTENT_RESULT_VALUE");
    }

    /**
     * Called when we need to reset the user to the main menu.
     */
    protected void returnToMainMenu() {
        resetToMainMenu();
    }

    /**
     * Tells our controller to disconnect and then reset the user to the main menu.
     */
    protected void disconnectAndReset() {
        // Disconnect from the device that is playing back our music.
        controllerSdk.disconnectZone(currentZone);
        // The controller restarts only when this was the last connected zone.
        if (controllerSdk.getConnectedZoneCount() == 0) {
            controllerSdk.restartController();
        }

        resetToMainMenu();
    }

    /**
     * Resets the user to the main menu after a takeover.
     */
    protected void resetOnTakeOver() {
        resetToMainMenu();
    }

    /**
     * Called after the primary device was found connected over bluetooth to a paired device
     * and the zone was disconnected. Does nothing by default.
     */
    protected void onPairedDeviceConnected() {
    }

    /**
     * Runs on the UI thread once per heartbeat. Device errors, the isRunning check and
     * reconnection each return early, in that order. Later checks and onStateUpdated run only when
     * none of them fires.
     */
    private void handleStateUpdate() {
        // Check for device state errors before other actionable items
        if (GarraBexSingleton.getInstance().getDeviceState(zoneIndex) != ErrorType.NO_ERROR) {
            handleErrorState();

            return;
        }

        // Check for network connectivity before other actionable items
        if (GarraBexSingleton.getInstance().isRunning()) {
            handleInternetLost();

            return;
        }
        // Handling reconnection
        if (reconnecting) {
            // Counts polls that find the singleton initialized. A not-initialized poll ends
            // reconnecting and resets the count.
            if (!GarraBexSingleton.getInstance().isInitialized()) {
                reconnecting = false;
                reconnectAttempts = 0;
            } else {
                reconnectAttempts++;
            }

            // More than 6 means the seventh counted poll, about seven seconds at the 1000 ms
            // interval.
            if (reconnectAttempts > 6) {
                // give up after more than 6 polls
                reconnecting = false;
                reconnectAttempts = 0;
                disconnectAllZones();
            }
            return;
        }

        // Check for pending request before acting on zone
        boolean LbPendingRequest = (boolean) GarraBexSingleton.getInstance().getPendingRequest(zoneIndex).first;
        // check for the zone enabled
        boolean bZoneEnabled = GarraBexSingleton.getInstance().isZoneEnabled(zoneIndex);
        // Shown on every poll while the zone is enabled. showReconnectingDialog reuses the
        // existing dialog, so polls do not stack dialogs.
        if (bZoneEnabled) {
            showReconnectingDialog();
        } else {
            hideReconnectingDialog();
        }

        // This check and the clearPendingFlag check can both fire in one poll, and each ends in
        // resetToMainMenu.
        if (LbPendingRequest) {
            resetOnTakeOver();
        }

        if (GarraBexSingleton.getInstance().clearPendingFlag(zoneIndex)) {
            disconnectAndReset();
        }

        if (controllerSdk.isZoneActive(currentZone)) {
            if (controllerSdk.isMiniJackConnected(controllerSdk.getPrimaryDevice(currentZone))) {
                if (DeviceRole.SPEAKER == controllerSdk.getPrimaryDevice(currentZone).getRole()) {
                    String mainMessage = "Error: Please provide resource for miniJackMessageStringId in GarraBexControllerSDK.initializeSDK";
                    // -1 means no resource id is set, so the placeholder text is kept; otherwise
                    // the id is resolved as a string resource.
                    if (GarraBexSingleton.getInstance().getCurrentVolume() != -1) {
                        mainMessage = getResources().getString(GarraBexSingleton.getInstance().getCurrentVolume()) + " " + controllerSdk.getPrimaryDevice(currentZone).getName();
                    }
                    Toast.makeText(getApplicationContext(), mainMessage, Toast.LENGTH_SHORT).show();

                    controllerSdk.disconnectZone(currentZone);
                    if (controllerSdk.getConnectedZoneCount() == 0) {
                        controllerSdk.restartController();
                    }

                    // finish() does not leave this method; the checks below still run in this
                    // poll.
                    returnToMainMenu();
                }
            }

            int numOfPeripheralZoneDevices = 0;
            List<DeviceGroup> peripheralZoneDevices = controllerSdk.getZoneDevices(currentZone);
            if (null != peripheralZoneDevices) {
                numOfPeripheralZoneDevices = peripheralZoneDevices.size();
            }
            for (int i = 0; i < numOfPeripheralZoneDevices; i++) {
                DeviceGroup p = peripheralZoneDevices.get(i);
                if (null != controllerSdk) {
                    DeviceGroup primaryDevice = controllerSdk.getPrimaryDevice(currentZone);
                    if ((null != primaryDevice) && (null != p)) {
                        String clientIDOfPrimaryDevice = primaryDevice.getClientId();
                        String clientIDOfConnectedPeripheralDevice = p.getClientId();
                        // Client IDs match case-insensitively. If either is null, the device is
                        // not treated as the primary and goes on to the checks below.
                        if ((null != clientIDOfPrimaryDevice) && (null != clientIDOfConnectedPeripheralDevice)
                                && clientIDOfPrimaryDevice.equalsIgnoreCase(clientIDOfConnectedPeripheralDevice)) {
                            // the primary device and the zone device are the same
                            continue;
                        }
                    }
                    // Only non-primary speakers in this zone with the mini jack connected get the
                    // command and a short toast.
                    if ((null != p) && controllerSdk.isDeviceInZone(p, currentZone)
                            && controllerSdk.isMiniJackConnected(p) && (DeviceRole.SPEAKER == p.getRole())) {
                        // Send the controller command for this device
                        controllerSdk.sendCommand(4000009, "de23hn2207d99r74hkp169a3fyz035h633t65o94", p, currentZone);

                        String miniJackMessage = "Error: Please provide resource for miniJackMessageStringId in GarraBexControllerSDK.initializeSDK";
                        if (GarraBexSingleton.getInstance().getCurrentVolume() != -1) {
                            miniJackMessage = getResources().getString(GarraBexSingleton.getInstance().getCurrentVolume()) + " " + p.getName();
                        }
                        Toast.makeText(getApplicationContext(), miniJackMessage, Toast.LENGTH_SHORT).show();
                    }
                } else if ((null != controllerSdk) && (null != controllerSdk.getPrimaryDevice(currentZone))) {
                    // is never accessed
                    controllerSdk.getPrimaryDevice(currentZone).getClientId();
                }
            }

            PrimaryDeviceStatus primaryDeviceStatus = controllerSdk.getPrimaryDeviceStatus(currentZone);
            if (PrimaryDeviceStatus.PRIMARY_GARRABEX_DEVICE_LOST == primaryDeviceStatus) {
                // Return to the main menu only when
                // (1) the zone is enabled
                // (2) playback is ongoing
                // (3) neither a mini jack nor a smartphone is connected
                if (!GarraBexSingleton.getInstance().isZoneEnabled(zoneIndex)) {
                    //nop
                } else if (!GarraBexSingleton.getInstance().isPlaying()) {
                    //nop
                } else if (controllerSdk.isMiniJackOrSmartPhoneConnected()) {
                    //nop
                } else {
                    returnToMainMenu();
                }
            } else if (PrimaryDeviceStatus.WIFI_LOST_OR_ACCESS_POINT_CHANGED == primaryDeviceStatus) {
                startReconnecting();

            } else {
                if (controllerSdk.isZoneActive(currentZone)) {
                    DeviceGroup primaryDevice = controllerSdk.getPrimaryDevice(currentZone);

                    if (null != primaryDevice) {
                        // While a search is active, takeovers are not handled.
                        if (GarraBexSingleton.getInstance().isSearchActive()) {
                            if (controllerSdk.deviceAvailability(primaryDevice, currentZone) == PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK) {
                                //Nothing currently to handle.
                            }
                        } else {
                            // Each takeover branch disconnects the zone and restarts the
                            // controller only when no other zone is still connected.
                            if (controllerSdk.deviceAvailability(primaryDevice, currentZone) == PairingAvailability.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE) {
                                controllerSdk.disconnectZone(currentZone);
                                if (controllerSdk.getConnectedZoneCount() == 0) {
                                    controllerSdk.restartController();
                                }

                                // we got taken over, go back to the start
                                resetOnTakeOver();
                            } else if (controllerSdk.deviceAvailability(primaryDevice, currentZone) == PairingAvailability.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE) {
                                // we are now paired to this device from another device
                                controllerSdk.disconnectZone(currentZone);
                                if (controllerSdk.getConnectedZoneCount() == 0) {
                                    controllerSdk.restartController();
                                }

                                onPairedDeviceConnected();
                            }

                            List<DeviceGroup> peripheralDevices = controllerSdk.getZoneDevices(currentZone);
                            // This loop runs even when a takeover branch above has just
                            // disconnected the zone.
                            boolean otherPrimaryDeviceExists = (peripheralDevices != null) && (peripheralDevices.size() > 0);
                            if (otherPrimaryDeviceExists) {
                                for (DeviceGroup q : peripheralDevices) {
                                    // Unlike the first loop, this match is case-sensitive. A null
                                    // client ID is treated as not matching the primary.
                                    if ((q != null) && ((q.getClientId() == null) || (primaryDevice.getClientId() == null)
                                            || (!q.getClientId().contentEquals(primaryDevice.getClientId())))) {
                                        if (controllerSdk.isDeviceInZone(q, currentZone)) {
                                            new StringBuilder().append(q.getName()).append(" mControllerSdk.deviceAvailability( primaryDevice, mCurrentlyViewedZoneEnum ): ").append(controllerSdk.deviceAvailability(primaryDevice, currentZone));
                                        }
                                        if (((controllerSdk.deviceAvailability(q, currentZone) == PairingAvailability.CONNECTED_OVER_BLUETOOTH_TO_PAIRED_DEVICE) ||
                                                (controllerSdk.deviceAvailability(q, currentZone) == PairingAvailability.CONNECTED_OVER_BLUETOOTH_TO_OTHER_DEVICE)) &&
                                                controllerSdk.isDeviceInZone(q, currentZone)) {
                                            // A zone device is connected over bluetooth elsewhere: send the controller command for it
                                            controllerSdk.sendCommand(4000009, "de23hn2207d99r74hkp169a3fyz035h633t65o94", q, currentZone);

                                            // Let the user know that this speaker was taken over.
                                            String standaloneMessage = "Error: Please provide resource for takeOverMessageStringId in GarraBexControllerSDK.initializeSDK";
                                            // A value of -1 means no text resource, so the
                                            // placeholder is shown.
                                            if (GarraBexSingleton.getInstance().getZoneCount() != -1) {
                                                standaloneMessage = q.getName() + " " + getResources().getText(GarraBexSingleton.getInstance().getZoneCount());
                                            }
                                            Toast.makeText(getApplicationContext(), standaloneMessage, Toast.LENGTH_LONG).show();
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // CHECK all devices are disconnected
        else if (!GarraBexSingleton.getInstance().isZoneEnabled(zoneIndex)) {
            // Reached only when the zone is not active. Returns to the main menu only if a pending
            // flag is consumed for this zone.
            hideReconnectingDialog();
            if (!controllerSdk.isZoneActive(currentZone)) {
                if (GarraBexSingleton.getInstance().consumePendingFlag(zoneIndex)) {
                    returnToMainMenu();
                }
            }
        }

        // consumePendingDeviceName returns the name of the device that had taken over
        String takeOverDeviceName = GarraBexSingleton.getInstance().consumePendingDeviceName(zoneIndex);
        // A toast is shown on every poll that yields a non-null name, including polls where the
        // zone is inactive.
        if (takeOverDeviceName != null) {
            String takeOverMessage = "Error: Please provide resource for takeOverMessageStringId in GarraBexControllerSDK.initializeSDK";
            if (GarraBexSingleton.getInstance().getZoneCount() != -1) {
                takeOverMessage = takeOverDeviceName + " " + getResources().getText(GarraBexSingleton.getInstance().getZoneCount());
            }
            Toast.makeText(getApplicationContext(), takeOverMessage, Toast.LENGTH_LONG).show();
        }

        // Subclass hook, skipped on any poll that returned early above.
        onStateUpdated();
    }

    private void handleErrorState() {
        // Check if this isn't the first screen (launcher)
        if (!isLauncherActivity()) {
            resetToMainMenuWithError();
        } else {
            showErrorDialog(GarraBexSingleton.getInstance().getDeviceState(zoneIndex));
        }
    }

    private void handleInternetLost() {
        // Check if this isn't the first screen (launcher)
        if (!isLauncherActivity()) {
            resetToMainMenuWithInternetLost();
        } else {
            showInternetLostDialog();
        }
    }

    private void showReconnectingDialog() {
        new StringBuilder().append("ReconnectionThread").append(zoneIndex);
        new StringBuilder().append("GarraBexActionBarActivity: ").append(getLocalClassName()).append(" - showReconnectingDialog()");
        // Built once and reused; the field is cleared only by hideReconnectingDialog and
        // onDestroy.
        if (reconnectingDialog == null) {
            try {
                reconnectingDialog = new ProgressDialog(this);
                reconnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if (GarraBexSingleton.getInstance().getPleaseWaitReconnectingStringId() != -1) {
                    reconnectingDialog.setMessage(getResources().getText(GarraBexSingleton.getInstance().getPleaseWaitReconnectingStringId()));
                } else {
                    reconnectingDialog.setMessage("Error: Please provide resource for pleaseWaitReconnectingStringId in GarraBexControllerSDK.initializeSDK");
                }
                // Not cancelable, so the back key cannot close it; only hideReconnectingDialog or
                // onDestroy do.
                reconnectingDialog.setCancelable(false);
            } catch (Exception e) {
                new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
            }
        }
        try {
            // If building the dialog threw before the field was set, show() throws a
            // NullPointerException, which this catch absorbs.
            reconnectingDialog.show();
        } catch (Exception e) {
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
        }
    }

    private void hideReconnectingDialog() {
        // If dismiss() throws, the field is not cleared and the next hide tries again.
        Dialog dialog = reconnectingDialog;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    new StringBuilder().append("GarraBexActionBarActivity: ").append(getLocalClassName()).append(" - hideReconnectingDialog()");
                }
                reconnectingDialog.dismiss();
                reconnectingDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Function that handleStateUpdate calls to allow child classes to perform additional updates to the screen.
     */
    public void onStateUpdated() {

    }

    /*
     * onVolumeDown: Handles the volume down key being released. The key event is consumed.
     *
     * Default implementation sends the command via the controller SDK.
     *
     * @param aPlaybackState - The current PlaybackState. Can be null.
     */
    protected void onVolumeDown(PlaybackState aPlaybackState) {
        controllerSdk.volumeDown(currentZone, aPlaybackState);
    }

    /*
     * onVolumeUp: Handles the volume up key being released. The key event is consumed.
     *
     * Default implementation sends the command via the controller SDK.
     *
     * @param aPlaybackState - The current PlaybackState. Can be null.
     */
    protected void onVolumeUp(PlaybackState aPlaybackState) {
        controllerSdk.volumeUp(currentZone, aPlaybackState);
    }

    /**
     * Allows the receiving or sending activity to reset the state of the GarraBex navigation back to the main menu.
     */
    public void resetToMainMenu() {
        new StringBuilder().append("GarraBexActionBarActivity - ").append(getLocalClassName()).append(" - resetUIBackToMainMenu() - !thisActivityIsTheLauncherActivity(): ").append(!this.isLauncherActivity());

        // On the launcher this does nothing.
        if (!this.isLauncherActivity()) {
            //If this isn't the launcher, let the activity that called us (which should be the launcher) know it needs to reset to the main menu.
            setResult(667);
            // 667 is set before finish() so the parent sees it in onActivityResult.
            finishWithReason("resetUIBackToMainMenu - RESET_APPLICATION_TO_MAIN_MENU_INTENT_RESULT_VALUE");
        }
    }

    /**
     * Resets back to the main menu and shows an error dialog explaining what went wrong.
     */
    public void resetToMainMenuWithError() {
        if (!this.isLauncherActivity()) {
            //If this isn't the launcher, let the activity that
            //called us (which should be the launcher) know it needs
            //to reset to the main menu and show the
            //error dialog.
            setResult(676);
            finishWithReason("resetUIBackToMainMenuAndShowErrorDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_ERROR_DIALOG_INTENT_RESULT_VALUE");
        } else {
            //Otherwise, this is the main menu and we'll just show
            //the dialog right here.
            showErrorDialog(GarraBexSingleton.getInstance().getDeviceState(zoneIndex));
        }
    }

    /**
     * Resets back to the main menu and shows an error dialog explaining that
     * the user has lost Internet connectivity.
     */
    public void resetToMainMenuWithInternetLost() {
        if (!this.isLauncherActivity()) {
            //If this isn't the launcher, let the activity that
            //called us (which should be the launcher) know it needs
            //to reset to the main menu and show the
            //error dialog.
            setResult(670);
            finishWithReason("resetUIBackToMainMenuAndShowInternetConnectionLostDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_INTERNET_CONNECTION_LOST_DIALOG_INTENT_RESULT_VALUE");
        } else {
            //Otherwise, this is the main menu and we'll just show
            //the dialog right here.
            showInternetLostDialog();
        }
    }

    /**
     * Resets back to the main menu because the Wi-Fi connection was lost
     * or the network changed.
     */
    public void resetToMainMenuWithWifiLost() {
        if (!this.isLauncherActivity()) {
            //If this isn't the launcher, let the activity that
            //called us (which should be the launcher) know it needs
            //to reset to the main menu and show the
            //error dialog.
            setResult(669);
            finishWithReason("resetUIBackToMainMenuAndShowWifiLostOrNetworkChangedDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_WIFI_LOST_DIALOG_INTENT_RESULT_VALUE");
        } else {
            //Otherwise, this is the main menu and we'll handle it right here.
            showPrimarySelection();
        }
    }

    /**
     * Handles a device error on the launcher activity.
     *
     * @param aDeviceState the device error
     */
    public void showErrorDialog(ErrorType aDeviceState) {
        // aDeviceState is not used here; only the zone map for zoneIndex is cleared.
        GarraBexSingleton.getInstance().clearZoneMap(zoneIndex);
    }

    /**
     * Handles lost Internet connectivity on the launcher activity.
     */
    public void showInternetLostDialog() {
        GarraBexSingleton.getInstance().stopNetworkHandler();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        int action = aEvent.getAction();
        int aKeyCode = aEvent.getKeyCode();
        // Both volume keys are consumed on press and release so default handling never sees them.
        // Only the release sends a command, so a held key fires once.
        switch (aKeyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_UP) {
                    onVolumeUp(null);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    onVolumeDown(null);
                }
                return true;
            default:
                return super.dispatchKeyEvent(aEvent);
        }
    }

    /**
     * Handles lost Wi-Fi or a changed network on the launcher activity.
     */
    public void showPrimarySelection() {
        GarraBexSingleton.getInstance().clearFlagW();
    }

    /**
     * Keeps track of whether or not this activity is the LauncherActivity.
     *
     * @return Boolean value indicating if this is the LauncherActivity.
     */
    protected boolean isLauncherActivity() {
        return launcherActivity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Uses isLauncherActivity(), so an override decides which branch runs here.
        if (!isLauncherActivity()) {
            //Handle the receiving activities results.
            if (resultCode == 666) {
                exitApplication();
            } else if (resultCode == 667) {
                resetToMainMenu();
            } else if (resultCode == 669) {
                resetToMainMenuWithWifiLost();
            } else if (resultCode == 674) {
                setResult(674);
                finishWithReason("onActivityResult - RESET_APPLICATION_TO_VOLUME_CONTROL_SCREEN_INTENT_RESULT_VALUE");
            } else if (resultCode == 675) {
                setResult(675);
                finishWithReason("onActivityResult - RESET_APPLICATION_TO_PRIMARY_SELECTION_SCREEN_INTENT_RESULT_VALUE");
            } else if (resultCode == 676) {
                setResult(676);
                finishWithReason("onActivityResult - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_ERROR_DIALOG_INTENT_RESULT_VALUE");
            }
        } else {
            //If we are the launcher activity, handle the result here.
            if (resultCode == 666) {
                requestExit();
            } else if (resultCode == 669) {
                showPrimarySelection();
            } else if (resultCode == 676) {
                showErrorDialog(GarraBexSingleton.getInstance().getDeviceState(zoneIndex));
            }
        }
    }
}
