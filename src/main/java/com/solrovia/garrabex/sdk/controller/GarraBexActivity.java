package com.solrovia.garrabex.sdk.controller;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.sdk.player.GarraBexPlayer;

import java.lang.ref.WeakReference;
import java.util.List;

public class GarraBexActivity extends FragmentActivity
{
    /**
     * This is reference to the GarraBexController that is used by all GarraBexActivities.
     */
    public GarraBexController garraBexController;

    /**
     * Set to true once endSession() has been called.
     */
    private boolean finishing;

    /**
     * Keeps the GarraBex zone currently associated with this activity.
     */
    private ZoneId zone;

    /**
     * Keeps the index of the player this activity is related to.
     */
    private int playerIndex;

    /**
     * Keeps a reference of the broadcast receiver attached to this activity.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Receives the periodic tick messages and forwards them to the activity for polling.
     */
    public ActivityHandler handler;

    /**
     * Number of polls made while a reconnect attempt is pending.
     */
    private int reconnectTicks;

    /**
     * Is set to true when reconnect attempts are started.
     */
    private boolean reconnectPending;

    /**
     * Saved and restored with the instance state.
     */
    private boolean sentReconnect;

    /**
     * Saved and restored with the instance state.
     */
    private boolean attemptingToRestartAudioPlayback;

    /**
     * The ProgressDialog that tells the user to wait while we reconnect.
     */
    private ProgressDialog reconnectingDialog = null;

    /**
     * Thread that triggers a status poll every second while the activity is resumed.
     */
    private ReconnectionThread reconnectionThread;

    /**
     * Request code of this activity.
     */
    private final int requestCode = 1000;

    /**
     * true if this activity is the launcher activity.
     */
    private boolean launcherActivity = false;

    /**
     * Called at the end of every status poll. Subclasses may override it.
     */
    public void onPollComplete()
    {
    }

    /**
     * Called from endSession() after the controller has been shut down. Subclasses may override it.
     */
    public void onShutdown()
    {
    }

    /**
     * Used to resolve the ZoneId given the integer value associated with that ZoneId.
     *
     * @param nValue
     *        The int value associated with the ZoneID that is to be resolved.
     *
     * @return The ZoneId associated with the given integer value, ZONE_0 for unknown values.
     */
    public ZoneId getZone(int nValue)
    {
        // Covers 0 and every unknown value, so getZone(9) returns ZONE_0.
        ZoneId zone = ZoneId.ZONE_0;
        switch (nValue)
        {
            case 0: break;
            case 1: zone = ZoneId.ZONE_1; break;
            case 2: zone = ZoneId.ZONE_2; break;
            case 3: zone = ZoneId.ZONE_3; break;
            case 4: zone = ZoneId.REDISTRIBUTION_ZONE; break;
            case 5: zone = ZoneId.REAR_CHANNEL_ZONE; break;
            default: break;
        }

        return zone;
    }

    /**
     * Hook called before the activity is finished with a reason.
     *
     * @param uReason
     *        A description of the reason the Activity is finishing.
     */
    protected void finishWithReason(String uReason)
    {
        new StringBuilder().append("Finishing due to [").append(uReason).append("] this [").append(this).append("]");
    }

    /**
     * Allows child classes to handle the volume down command.
     *
     * @param hPlayerPort
     *        the input port passed on to the controller, may be null.
     */
    protected void volumeDown(PlaybackState hPlayerPort)
    {
        garraBexController.decreaseVolume(zone, hPlayerPort);
    }

    /**
     * Allows child classes to handle the volume up command.
     *
     * @param hPlayerPort
     *        the input port passed on to the controller, may be null.
     */
    protected void volumeUp(PlaybackState hPlayerPort)
    {
        garraBexController.increaseVolume(zone, hPlayerPort);
    }

    /**
     * Resets the UI back to the main menu by finishing every activity that is not the launcher activity.
     */
    public void resetUIBackToMainMenu2()
    {
        new StringBuilder().append("GarraBexActivity - ").append(getLocalClassName())
                .append(" - resetUIBackToMainMenu() - !thisActivityIsTheLauncherActivity(): ").append(!thisActivityIsTheLauncherActivity2());

        //If this activity is NOT the launcher activity
        if (!thisActivityIsTheLauncherActivity2())
        {
            //Finish this activity and return to the main menu.
            setResult(667);
            finish();
        }
    }

    /**
     * Passes a device error on to the previous activity, or handles it if this is the launcher activity.
     */
    public void returnDeviceError()
    {
        if (!thisActivityIsTheLauncherActivity2())
        {
            // 676 travels up to the launcher, which then calls handleSDKError.
            setResult(676);
            finish();
        }
        else
        {
            handleSDKError(GarraBexSingleton.getInstance().getDeviceState(playerIndex));
        }
    }

    /**
     * Returns to the previous activity, or requests a stop of the playback if this is the launcher activity.
     */
    public void returnToPreviousActivity()
    {
        if (!thisActivityIsTheLauncherActivity2())
        {
            setResult(670);
            finish();
        }
        else
        {
            stopPlaybackRequest();
        }
    }

    /**
     * Finishes this activity with the playback stopped, or stops the playback if this is the launcher activity.
     */
    public void finishWithPlaybackStopped()
    {
        // If this activity is NOT the launcher activity
        if (!thisActivityIsTheLauncherActivity2())
        {
            // Finish this activity and return the result to the previous activity.
            setResult(669);
            finish();
        }
        else //Else this activity IS the launcher Activity
        {
            stopPlayback();
        }
    }

    /**
     * Handle the error from the SDK.
     *
     * @param nState
     *        The current device error state.
     */
    public void handleSDKError(ErrorType nState)
    {
        // nState is not used. Only the zone error for playerIndex is reset.
        GarraBexSingleton.getInstance().resetZoneError(playerIndex);
    }

    /**
     * Allow the activity to receive the request of the user requesting a stop to the playback.
     */
    public void stopPlaybackRequest()
    {
        GarraBexSingleton.getInstance().clearRunning();
    }

    /**
     * Allow the activity to execute the end of playback logic. Subclass if playback management is required.
     */
    public void stopPlayback()
    {
        GarraBexSingleton.getInstance().clearFlagW();
    }

    /**
     * @return true if this activity is the launcher activity.
     */
    protected boolean thisActivityIsTheLauncherActivity2()
    {
        return launcherActivity;
    }

    /**
     * Volume keys are consumed here and change the volume when the key is released.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent uEvent)
    {
        int nAction = uEvent.getAction();
        int nKeyCode = uEvent.getKeyCode();

        // Both the press and the release of a volume key are consumed, so the system volume never
        // changes. The zone volume changes once per release, and holding the key does not repeat
        // it.
        switch (nKeyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                if (nAction == KeyEvent.ACTION_UP)
                {
                    // No input port is passed on.
                    volumeUp(null);
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                if (nAction == KeyEvent.ACTION_UP)
                {
                    volumeDown(null);
                }
                return true;
            }
            default:
            {
                return super.dispatchKeyEvent(uEvent);
            }
        }
    }

    /**
     * Shuts the controller down and finishes this activity.
     */
    public void endSession()
    {
        this.finishing = true;

        // The controller is shut down before the subclass hook runs. The 666 result then makes any
        // non-launcher parent finish too.
        garraBexController.shutdown();

        onShutdown();

        finishWithSuccess();
    }

    /**
     * Finishes this activity with the success result.
     */
    public void finishWithSuccess()
    {
        setResult(666);
        finish();
    }

    /**
     * Finishes this activity after calling finishWithReason().
     */
    protected final void exitWithReason(String uReason)
    {
        finishWithReason(uReason);
        finish();
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        GarraBexPlayer.getInstance().onUserInteraction();
    }

    /**
     * Passes the result codes of child activities on, or handles them if this is the launcher activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If this activity is NOT the launcher activity
        if (!launcherActivity)
        {
            // Non-launcher activities pass results up the back stack, so 666 makes every activity
            // finish in turn down to the launcher. 674, 675 and 676 are forwarded unchanged. 670
            // and unknown codes are not handled here, so this activity stays open.
            if (resultCode == 666)
            {
                finishWithSuccess();
            }
            else if (resultCode == 667)
            {
                resetUIBackToMainMenu2();
            }
            else if (resultCode == 669)
            {
                finishWithPlaybackStopped();
            }
            else if (resultCode == 674)
            {
                setResult(674);
                finish();
            }
            else if (resultCode == 675)
            {
                setResult(675);
                finish();
            }
            else if (resultCode == 676)
            {
                setResult(676);
                finish();
            }
        }
        else //Else this activity IS the launcher activity
        {
            // The launcher is the end of the chain: 666 ends the session, 669 stops playback, 676
            // handles the device error. Any other code is ignored.
            if (resultCode == 666)
            {
                endSession();
            }
            else if (resultCode == 669)
            {
                stopPlayback();
            }
            else if (resultCode == 676)
            {
                handleSDKError(GarraBexSingleton.getInstance().getDeviceState(playerIndex));
            }
        }
    }

    /**
     * Initializes the zone, the player index, the controller and the handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        zone = ZoneId.ZONE_0;
        playerIndex = 0;
        broadcastReceiver = null;
        reconnectingDialog = null;
        garraBexController = GarraBexController.getInstance();
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the looper of the thread running onCreate. So
        // pollStatus runs on that thread, where the dialog and toasts are created. It must exist
        // before onResume starts the thread that calls postTick, or postTick fails on a null
        // handler.
        handler = new ActivityHandler(this);
    }

    /**
     * Stops the polling thread and pauses the session if no zone is active and no session is active.
     */
    @Override
    protected void onPause()
    {
        // The thread is dropped, so onResume starts a fresh one even if the old one is still in
        // its last sleep.
        super.onPause();

        if (reconnectionThread != null)
        {
            reconnectionThread.requestStop();
            reconnectionThread = null;
        }

        // Pauses only when there are no active zones and no active session.
        if ((garraBexController.getActiveZoneCount() == 0) && !garraBexController.hasActiveSession())
        {
            //pause the current GarraBex session
            garraBexController.pauseSession();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Dismissed before the window goes away, so the dialog is not leaked with the destroyed
        // activity.
        if (reconnectingDialog != null)
        {
            reconnectingDialog.dismiss();
            reconnectingDialog = null;
        }

        if (reconnectionThread != null)
        {
            reconnectionThread.requestStop();
            reconnectionThread = null;
        }

        super.onDestroy();
    }

    /**
     * Starts the polling thread and restarts the session when needed.
     */
    @Override
    protected void onResume()
    {
        // Started before super.onResume, and only if none is running, so at most one thread is
        // created per resume.
        if (reconnectionThread == null)
        {
            reconnectionThread = new ReconnectionThread();
            reconnectionThread.start();
        }

        super.onResume();

        if (GarraBexSingleton.getInstance().isRedistributionActive())
        {
            startReconnectAttempts();
        }

        // Restarts only when no zones remain, a session is active and the core is not ready.
        if ((garraBexController.getActiveZoneCount() == 0) && garraBexController.hasActiveSession() && !GarraBexSingleton.getInstance().isReady())
        {
            garraBexController.restartSession();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The key is written only if a dialog exists. A missing key reads back as false, so no
        // dialog is restored.
        if (reconnectingDialog != null)
        {
            outState.putBoolean("isAttemptingToReconnectDialogShowing", reconnectingDialog.isShowing());
        }
        outState.putBoolean("mbSentReconnect", sentReconnect);
        outState.putBoolean("mbAttemptingToRestartAudioPlayback", attemptingToRestartAudioPlayback);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        boolean displayAttemptingToReconnectDialog = state.getBoolean("isAttemptingToReconnectDialogShowing");
        sentReconnect = state.getBoolean("mbSentReconnect");
        attemptingToRestartAudioPlayback = state.getBoolean("mbAttemptingToRestartAudioPlayback");

        // The dialog is shown again only if it was showing when state was saved and the zone is
        // not enabled.
        if (displayAttemptingToReconnectDialog && !GarraBexSingleton.getInstance().isZoneEnabled(playerIndex))
        {
            showReconnectingDialog3();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    protected void exitToMainMenu()
    {
        resetUIBackToMainMenu2();
    }

    protected void removeZoneAndExit()
    {
        // The session is restarted only when the last zone has been removed.
        garraBexController.clearZone(zone);

        // If we have no more GarraBex Zones remaining
        if (garraBexController.getActiveZoneCount() == 0)
        {
            garraBexController.restartSession();
        }

        resetUIBackToMainMenu2();
    }

    protected void exitOnRemoteClose()
    {
        resetUIBackToMainMenu2();
    }

    protected void exitOnError()
    {
        resetUIBackToMainMenu2();
    }

    /**
     * Polls once a second while the activity is resumed. running is 1 until requestStop sets it to
     * 0, and it is guarded by this thread object's monitor.
     */
    protected class ReconnectionThread extends Thread
    {
        int running;

        public ReconnectionThread()
        {
            synchronized (this)
            {
                running = 1;
            }
        }

        public void requestStop()
        {
            synchronized (this)
            {
                running = 0;
            }
        }

        @Override
        public void run()
        {
            // An interrupt only cuts the sleep short and does not end the loop. The thread ends
            // only through requestStop, seen at the check after each sleep, so it may post no more
            // ticks but can take up to one second to exit.
            for (;;)
            {
                try
                {
                    Thread.sleep(1000L); // 1 second.
                }
                catch (InterruptedException e)
                {
                    new StringBuilder().append("GarraBexActivity - Thread Interrupted").append(e);
                }

                synchronized (this)
                {
                    if (running == 0)
                    {
                        return;
                    }
                }

                postTick();
            }
        }
    }

    /**
     * Static, and holds the activity only weakly, so messages still queued do not keep a destroyed
     * activity alive. Ticks that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler
    {
        private final WeakReference activityRef;

        @Override
        public void handleMessage(Message msg)
        {
            GarraBexActivity wrapper = (GarraBexActivity)activityRef.get();

            if (wrapper != null)
            {
                wrapper.pollStatus();
            }
        }

        private ActivityHandler(GarraBexActivity context)
        {
            activityRef = new WeakReference<>(context);
        }
    }

    public void postTick()
    {
        Message msg = handler.obtainMessage();
        handler.sendMessage(msg);
    }

    /**
     * Called on every tick of the polling thread to check the controller state.
     */
    private void pollStatus()
    {
        //if any error has occurred
        if (GarraBexSingleton.getInstance().getDeviceState(playerIndex) != ErrorType.NO_ERROR)
        {
            //Handle the error
            handleError();
        }
        else if (GarraBexSingleton.getInstance().isRunning())
        {
            //Handle the session error
            handleSessionError();
        }
        else  //Else no error has occurred
        {
            // If reconnect attempts are pending
            if (reconnectPending)
            {
                //Count the ticks while still initializing, stop waiting otherwise
                if (!GarraBexSingleton.getInstance().isInitialized())
                {
                    // While a reconnect is pending, the rest of the poll is skipped, including
                    // onPollComplete. If the core is no longer initialized, waiting stops at once
                    // without clearing zones. Otherwise each one-second tick adds one, and the
                    // check below clears all zones on the 7th tick (7 > 6), about seven seconds
                    // after startReconnectAttempts.
                    reconnectPending = false;
                    reconnectTicks = 0;
                }
                else
                {
                    reconnectTicks++;
                }

                if (reconnectTicks > 6)
                {
                    reconnectPending = false;
                    reconnectTicks = 0;
                    clearAllZones();
                }

                return;
            }

            if (GarraBexSingleton.getInstance().isZoneEnabled(playerIndex))
            {
                //show the reconnecting dialog
                showReconnectingDialog3();
            }
            else
            {
                //don't show the reconnecting dialog anymore
                hideReconnectingDialog3();
            }

            // Exit when a request is pending for this player
            Pair<Boolean, String> pending = GarraBexSingleton.getInstance().getPendingRequest(playerIndex);

            // getPendingRequest must return a non-null Pair. first is null-checked before
            // unboxing. A null reason, or any reason other than "remoteclose", leads to
            // exitOnError.
            if ((pending.first != null) && pending.first)
            {
                if (pending.second != null)
                {
                    switch (pending.second)
                    {
                        case "remoteclose":
                            this.exitOnRemoteClose();
                            break;

                        default:
                            this.exitOnError();
                            break;
                    }
                }
                else
                {
                    this.exitOnError();
                }
            }
            // Evaluated even when an exit was requested above, so removeZoneAndExit can also run
            // in the same tick.
            boolean bRemoveZone = GarraBexSingleton.getInstance().clearPendingFlag(playerIndex);

            if (bRemoveZone)
            {
                this.removeZoneAndExit();
            }

            if (garraBexController.hasZoneDevice(zone))
            {
                //if the device of the zone is a supported speaker
                if (garraBexController.isSupported(garraBexController.getDevice(zone)) && (DeviceRole.SPEAKER == garraBexController.getDevice(zone).getDeviceType()))
                {
                    String message;
                    //if we have a resource string that we can use
                    if (GarraBexSingleton.getInstance().getCurrentVolume() != -1)
                    {
                        message = getResources().getString(GarraBexSingleton.getInstance().getCurrentVolume()) + " " + garraBexController.getDevice(zone).getSelectedName();
                    }
                    else //Else we don't have a resource string that we can use
                    {
                        message = "Error: Please provide resource for miniJackMessageStringId in GarraBexControllerSDK.initializeSDK";
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    //clear this speaker from its zone
                    garraBexController.clearZone(zone);

                    //if we have no more GarraBex Zones remaining
                    if (garraBexController.getActiveZoneCount() == 0)
                    {
                        //restart the current GarraBex session
                        garraBexController.restartSession();
                    }

                    //take the user back to the main menu
                    exitToMainMenu();
                }

                List<DeviceGroup> availablePlayers = garraBexController.getDevices(zone);

                // A null device list is treated as empty.
                int totalPlayers = availablePlayers != null ? availablePlayers.size() : 0;

                for (int i = 0; i < totalPlayers; i++)
                {
                    DeviceGroup device = availablePlayers.get(i);

                    if (garraBexController != null)
                    {
                        // Skip the device that has the same paired host as the device of this zone
                        DeviceGroup availablePlayer = garraBexController.getDevice(zone);
                        if ((availablePlayer != null) && (device != null))
                        {
                            String deviceName = availablePlayer.getPairedHostId();
                            String masterName = device.getPairedHostId();

                            // Devices whose paired host id matches the zone device's, ignoring
                            // case, are skipped. A null id on either side never matches.
                            if ((deviceName != null) && (masterName != null) && (deviceName.equalsIgnoreCase(masterName)))
                            {
                                continue;
                            }
                        }

                        //if the device is a supported speaker on the zone of this activity
                        if ((device != null) && (garraBexController.isOnZone(device, zone)) && (garraBexController.isSupported(device)) &&
                                (DeviceRole.SPEAKER == device.getDeviceType()))
                        {
                            // notify the controller about this speaker and tell the user
                            garraBexController.postNotification(4000009, "YOUR_ACCESS_TOKEN", device, zone);
                            String message;

                            //if we have a resource string that we can use
                            if (GarraBexSingleton.getInstance().getCurrentVolume() != -1)
                            {
                                message = getResources().getString(GarraBexSingleton.getInstance().getCurrentVolume()) + " " + device.getSelectedName();
                            }
                            else //Else we don't have a resource string that we can use
                            {
                                message = "Error: Please provide resource for miniJackMessageStringId in GarraBexControllerSDK.initializeSDK";
                            }

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if ((garraBexController != null) && (garraBexController.getDevice(zone) != null))
                    {
                        garraBexController.getDevice(zone).getPairedHostId();
                    }
                } // end of for-loop

                PrimaryDeviceStatus nonscrollStatus = garraBexController.getPrimaryStatus(zone);

                if (PrimaryDeviceStatus.PRIMARY_GARRABEX_DEVICE_LOST == nonscrollStatus)
                {
                    // The exit happens only if the zone is enabled, playback is running and no
                    // operations are pending. Otherwise the next tick checks again.
                    if ((GarraBexSingleton.getInstance().isZoneEnabled(playerIndex)) &&
                            (GarraBexSingleton.getInstance().isPlaying()) && !garraBexController.hasPendingOperations())
                    {
                        exitToMainMenu();
                    }
                }
                else if (PrimaryDeviceStatus.WIFI_LOST_OR_ACCESS_POINT_CHANGED == nonscrollStatus)
                {
                    // Sets reconnectPending, so the following ticks only take the counting branch
                    // above until it is cleared.
                    startReconnectAttempts();
                }
            }
            else if (!GarraBexSingleton.getInstance().isZoneEnabled(playerIndex))
            {
                //don't show the reconnecting dialog anymore
                hideReconnectingDialog3();

                // hasZoneDevice is already false in this branch, so consumePendingFlag is always
                // called here and only here.
                if (!garraBexController.hasZoneDevice(zone) && GarraBexSingleton.getInstance().consumePendingFlag(playerIndex))
                {
                    exitToMainMenu();
                }
            }

            //Now consume the take over device string
            String takeOverDevice = GarraBexSingleton.getInstance().consumePendingDeviceName(playerIndex);
            if (takeOverDevice != null)
            {
                String takeOverMessage;
                // getZoneCount is used as a text resource id. -1 means none was provided.
                if (GarraBexSingleton.getInstance().getZoneCount() != -1)
                {
                    takeOverMessage = takeOverDevice + " " + getResources().getText(GarraBexSingleton.getInstance().getZoneCount());
                }
                else
                {
                    takeOverMessage = "Error: Please provide resource for takeOverMessageStringId in GarraBexControllerSDK.initializeSDK";
                }

                Toast.makeText(getApplicationContext(), takeOverMessage, Toast.LENGTH_LONG).show();
            }

            // Reached only on ticks with no error and no pending reconnect.
            onPollComplete();
        }
    }

    public void startReconnectAttempts()
    {
        reconnectPending = true;
        reconnectTicks = 0;
        // Discovery is paused while the reconnect is attempted.
        GarraBexSingleton.getInstance().setDiscoveryPaused(true);
        showReconnectingDialog3();
    }

    public void clearAllZones()
    {
        // Remove all the zones
        for (int i = 0; i < 16; i++)
        {
            // getZone maps only 0 to 5 to distinct zones. Indices 6 to 15 all resolve to ZONE_0,
            // so ZONE_0 is cleared more than once here.
            garraBexController.clearZone(getZone(i));
        }

        // Restarted after every zone is cleared, then this activity finishes or playback stops
        // depending on whether it is the launcher.
        garraBexController.restartSession();

        // If this activity is NOT the launcher activity
        if (!thisActivityIsTheLauncherActivity2())
        {
            finishWithPlaybackStopped();
        }
        else // this activity IS the launcher activity.
        {
            stopPlayback();
        }
    }

    private void handleSessionError()
    {
        //if this activity is NOT the launcher activity
        if (!thisActivityIsTheLauncherActivity2())
        {
            returnToPreviousActivity();
        }
        else //Else this activity is the launcher
        {
            stopPlaybackRequest();
        }
    }

    private void handleError()
    {
        //if this activity is NOT the launcher activity
        if (!thisActivityIsTheLauncherActivity2())
        {
            returnDeviceError();
        }
        else //Else this activity is the launcher
        {
            handleSDKError(GarraBexSingleton.getInstance().getDeviceState(playerIndex));
        }
    }

    /**
     * Shows the dialog telling the user that a reconnection attempt is happening, creating it if needed.
     */
    private void showReconnectingDialog3()
    {
        new StringBuilder().append("ReconnectionThread").append(playerIndex);
        new StringBuilder().append(getLocalClassName()).append(" - showReconnectingDialog()");
        // The dialog is created once and reused until hideReconnectingDialog3 drops it. If
        // construction throws, reconnectingDialog may stay null, and the resulting exception from
        // show() is caught below.
        if (reconnectingDialog == null)
        {
            try
            {
                this.reconnectingDialog = new ProgressDialog(this);
                reconnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                //if we have a valid resource id for the please wait message
                if (GarraBexSingleton.getInstance().getMaxVolume() != -1)
                {
                    // getMaxVolume is used as a text resource id here. -1 means none was provided.
                    reconnectingDialog.setMessage(getResources().getText(GarraBexSingleton.getInstance().getMaxVolume()));
                }
                else //Else we don't have a valid resource Id
                {
                    reconnectingDialog.setMessage("Error: Please provide resource for pleaseWaitReconnectingStringId in GarraBexControllerSDK.initializeSDK");
                }

                // The back key cannot dismiss it. It goes away only through
                // hideReconnectingDialog3 or onDestroy.
                reconnectingDialog.setCancelable(false);
            }
            catch (Exception e)
            {
                new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
            }
        }

        try
        {
            reconnectingDialog.show();
        }
        catch (Exception e) //Catch any and all errors
        {
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(e);
        }
    }

    private void hideReconnectingDialog3()
    {
        if (reconnectingDialog != null)
        {
            try
            {
                if (reconnectingDialog.isShowing())
                {
                    new StringBuilder().append(getLocalClassName()).append(" - hideReconnectingDialog()");
                }
                // Nulling the reference makes the next show create a fresh dialog. If dismiss
                // throws, the reference is kept.
                reconnectingDialog.dismiss();
                reconnectingDialog = null;
            }
            catch (Exception e) //Catch any and all errors
            {
                //Exiting. We are okay with this behavior happening
            }
        }
    }
}
