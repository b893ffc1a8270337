/*
 * Base activity that keeps the current screen in step with the GarraBex controller's state. While
 * the activity is resumed, a timer thread posts a message each second to a handler, which runs
 * checkState on the thread that created it. checkState reads state kept by GarraBexSingleton for
 * the viewed zone index and by GarraBexController for the viewed zone, then reacts with dialogs,
 * toasts, zone release or subclass hooks. A non-launcher screen ends itself with a result code.
 * onActivityResult passes codes 666, 667, 669, 674, 675 and 676 up the stack until the launcher,
 * marked by setLauncherActivity, which handles 666, 669 and 676 in place.
 */
package com.solrovia.garrabex.sdk.controller;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.solrovia.garrabex.sdk.player.GarraBexPlayer;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Activity base class that manages zone state, polls for connectivity events,
 * shows reconnection dialogs, and handles GarraBex SDK lifecycle management.
 */
public class GarraBexAppCompatActivity extends AppCompatActivity {

    /**
     * Set in onCreate from GarraBexController.getInstance(); most methods here dereference it, so
     * they must not run before onCreate.
     */
    public         GarraBexController  zoneManager;
    /**
     * Created in onCreate after super.onCreate; requestStatusCheck needs it.
     */
    public         ActivityHandler  handler;
    private final int          reconnectDelay = 1000;

    /**
     * This field and restartingAudio are only written to and read back from the saved instance
     * state.
     */
    private boolean            sentReconnect;
    private boolean            restartingAudio;
    private ProgressDialog     reconnectDialog;
    private BroadcastReceiver  receiver;
    /**
     * Counts checkState passes made while reconnecting and while the controller is initialized.
     * startReconnecting resets it to 0, and a value above 6 resets all zones, so the 7th such pass
     * does it.
     */
    private int     mnReconnecting;
    private boolean      reconnecting;

    /**
     * Started in onResume and stopped in onPause and onDestroy, so status checks run only while
     * the activity is resumed.
     */
    private ReconnectTimerThread  reconnectThread;
    /**
     * currentZone and currentZoneIndex must describe the same zone: onCreate sets ZONE_0 and 0,
     * and setCurrentlyViewedZone derives the index from the zone.
     */
    private ZoneId currentZone;
    private int                 currentZoneIndex;
    /**
     * Chooses between finishing with a result code (false) and handling the event on this screen
     * (true) in every reset and dialog method.
     */
    private boolean         launcherActivity = false;
    private boolean         exited;


    /**
     * Handles messages on the looper of the thread that built it, which is onCreate's thread. The
     * weak reference stops queued messages from keeping a destroyed activity alive; once it is
     * cleared, messages are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference activity;

        /**
         * Handles incoming polling messages and triggers a state check on the associated activity.
         */
        @Override
        public void handleMessage(final Message msg) {

            GarraBexAppCompatActivity garraBexAppCompatActivity = (GarraBexAppCompatActivity)activity.get();

            if (garraBexAppCompatActivity != null) {
                garraBexAppCompatActivity.checkState();
            }
        }

        private ActivityHandler(final GarraBexAppCompatActivity garraBexActivity) {
            activity = new WeakReference<GarraBexAppCompatActivity>(garraBexActivity);
        }
    }

    /**
     * Wakes once a second and asks the activity for a status check. Access to running is
     * synchronized on the thread object; stopThread takes effect after the current sleep, and no
     * check is posted after the flag is seen as 0.
     */
    private class ReconnectTimerThread extends Thread {

        int running;

        public ReconnectTimerThread() {

            synchronized (this) {

                running = 1;
            }
        }

        public void stopThread() {

            synchronized (this) {

                running = 0;
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // An interrupt only cuts the sleep short and is logged; the thread keeps
                    // running until stopThread.
                    Thread.sleep(1000);
                } catch (final InterruptedException ex) {
                    new StringBuilder().append("GarraBexAppCompatActivity").append(" - ").append("Thread Interrupted").append(ex);
                }

                synchronized ( this ) {

                    if (running == 0) {
                        break;
                    }
                }

                requestStatusCheck();
            }
        }


    }

    /**
     * Periodic status check on the ActivityHandler
     */
    private void checkState() {

        // A device error outranks every other check, and the return skips the rest of the pass,
        // including onStatusChecked.
        if (GarraBexSingleton.getInstance().getDeviceState(currentZoneIndex) != ErrorType.NO_ERROR) {

            handleDeviceError();

            return;
        }

        // While the singleton reports isRunning, the internet-lost path runs on each pass.
        // showInternetLostDialog clears that flag again.
        if (GarraBexSingleton.getInstance().isRunning()) {

            handleInternetLost();

            return;

        } else if (reconnecting) {

            // An uninitialized controller ends reconnecting at once. Otherwise the count rises by
            // one per pass: 1, 2, and so on, and at 7 all zones are reset. Every pass in this
            // branch returns early, so pending requests are not looked at while reconnecting.
            if (!GarraBexSingleton.getInstance().isInitialized()) {

                reconnecting = false;
                mnReconnecting = 0;

            } else {

                mnReconnecting += 1;
            }

            if (mnReconnecting > 6) {

                reconnecting = false;
                mnReconnecting = 0;

                resetAllZones();

            }

            return;
        }

        // first must be non-null and true for a request to count. second selects the handler, and
        // a null or unknown reason falls back to onGarraBexUnavailable.
        final Pair<Boolean, String> reconnectState = GarraBexSingleton.getInstance().getPendingRequest(currentZoneIndex);

        // Runs on every pass, so the dialog is shown again or kept hidden each second according to
        // the zone's enabled flag.
        if (GarraBexSingleton.getInstance().isZoneEnabled(currentZoneIndex)) {

            showReconnectingDialog4();

        } else {

            hideReconnectingDialog4();
        }

        // For example, (true, "mcu") calls onMcuTakeover, (true, null) reaches the else-if and
        // calls onGarraBexUnavailable, and (false, anything) or (null, anything) does nothing.
        if ( (reconnectState.first != null) && reconnectState.first && (reconnectState.second != null)) {

            switch (reconnectState.second) {

                case "remoteclose":
                    onRemoteClosed();
                    break;

                case "garrabex":
                    // A "garrabex" reason is ignored while the zone is busy.
                    if (zoneManager.isZoneBusy(currentZone) == false) {
                        onGarraBexUnavailable();
                    }
                    break;

                case "mcu":
                    onMcuTakeover();
                    break;

                default:
                    onGarraBexUnavailable();
                    break;
            }

        } else if ( (reconnectState.first != null) && reconnectState.first) {

            onGarraBexUnavailable();
        }

        // A true result releases the viewed zone: it is removed, playback restarts if no zones
        // stay connected, and the UI resets.
        if (GarraBexSingleton.getInstance().clearPendingFlag(currentZoneIndex)) {

            releaseZone();
        }

        if (zoneManager.isZoneActive(currentZone)) {

            final DeviceGroup deviceGroup = zoneManager.getDeviceForZone(currentZone);

            // A zone that is active but has no device ends the pass here, so the take-over toast
            // and onStatusChecked are skipped.
            if (deviceGroup == null) {
                return;
            }

            if (zoneManager.isDeviceOnline(deviceGroup)) {
                final DeviceRole deviceType = deviceGroup.getDeviceType();

                if (DeviceRole.SPEAKER == deviceType) {
                    // Releases the zone and calls onPrimaryDeviceLost, but the rest of this pass
                    // still runs.
                    handleMiniJackConnected(deviceGroup);
                }
            }

            final List<DeviceGroup> list = zoneManager.getZoneDevices(currentZone);
            final int size;

            if (list != null) {
                size = list.size();
            } else {
                size = 0;
            }

            // Each other device whose paired host id differs from the zone device's, or is missing
            // on either side, gets a mini-jack toast. The device must also be in the viewed zone,
            // online, and a speaker.
            for (int i = 0; i < size; i++) {

                final DeviceGroup deviceGroup1 = list.get(i);

                if ( (zoneManager != null) && ( (deviceGroup == null) || (deviceGroup1 == null) || (deviceGroup.getPairedHostId() == null) || (deviceGroup1.getPairedHostId() == null) || !deviceGroup.getPairedHostId().equalsIgnoreCase(deviceGroup1.getPairedHostId())) ) {

                    if ( (deviceGroup1 != null) && (zoneManager.isSameZone(deviceGroup1, currentZone)) ) {

                        if (zoneManager.isDeviceOnline(deviceGroup1) && (DeviceRole.SPEAKER == deviceGroup1.getDeviceType())) {

                            showMiniJackToast(deviceGroup1);
                        }
                    }
                }
            }

            final PrimaryDeviceStatus primaryState = zoneManager.getPrimaryStatus(currentZone);

            // A lost primary ends the session only while the zone is enabled, audio is playing and
            // no GarraBex connection is reported.
            if (PrimaryDeviceStatus.PRIMARY_GARRABEX_DEVICE_LOST == primaryState) {

                if (GarraBexSingleton.getInstance().isZoneEnabled(currentZoneIndex) && GarraBexSingleton.getInstance().isPlaying()) {

                    if (zoneManager.isGarraBexConnected() == false) {

                        onPrimaryDeviceLost();
                    }
                }

            } else if (PrimaryDeviceStatus.WIFI_LOST_OR_ACCESS_POINT_CHANGED == primaryState) {

                // Starts the reconnect countdown that the reconnecting branch above counts on the
                // following passes.
                startReconnecting();
            }

        } else if (GarraBexSingleton.getInstance().isZoneEnabled(currentZoneIndex) == false) {

            // This branch runs only when the zone is neither active nor enabled. A consumed
            // pending flag is then treated as a lost primary.
            hideReconnectingDialog4();

            if (zoneManager.isZoneActive(currentZone) == false) {

                if (GarraBexSingleton.getInstance().consumePendingFlag(currentZoneIndex)) {

                    onPrimaryDeviceLost();
                }
            }
        }

        // Consumed here, so a device name is toasted only once.
        final String stringTakenOver = GarraBexSingleton.getInstance().consumePendingDeviceName(currentZoneIndex);
        if (stringTakenOver != null) {

            showTakeOverToast(stringTakenOver);
        }

        // Reached only by passes that did not return early.
        onStatusChecked();
    }

    /**
     * A non-launcher finishes with code 676. The launcher shows the error dialog, which in this
     * class clears the zone's error in the singleton.
     */
    private void handleDeviceError() {

        if (isLauncherActivity() == false) {

            resetUIAndShowErrorDialog();

        } else {

            showErrorDialog(GarraBexSingleton.getInstance().getDeviceState(currentZoneIndex), currentZone);
        }
    }

    /**
     * A non-launcher finishes with code 670. The launcher calls showInternetLostDialog, which
     * clears the running flag so that the next check does not take this path again.
     */
    private void handleInternetLost() {

        if (isLauncherActivity() == false) {

            resetUIAndShowInternetLostDialog();

        } else {

            showInternetLostDialog();
        }
    }

    /**
     * Subclasses return true to stop onResume from calling restartPlayback.
     */
    protected boolean isReconnectSuppressed() {

        return false;
    }

    public void onBeforeExit() {}

    /**
     * The order matters: isExiting reports true first, the controller shuts down, and only then do
     * the subclass hook and the finish run.
     */
    public void requestExit() {

        exited = true;
        zoneManager.shutdown();
        onBeforeExit();
        exitApplication();
    }

    public boolean isExiting() {

        return exited;
    }

    /**
     * The caller reads 666 in onActivityResult and either exits in turn or, in the launcher, calls
     * requestExit.
     */
    public void exitApplication() {

        setResult(666);
        finishWithReason("exitApplication - EXIT_APPLICATION_INTENT_RESULT_VALUE");
    }

    protected final void finishWithReason(final String reason) {

        logFinish(reason);
        finish();

    }

    /**
     * Default hook. It has no effect in the launcher, because resetUIBackToMainMenu3 only finishes
     * non-launcher screens.
     */
    protected void onPrimaryDeviceLost() {

        resetUIBackToMainMenu3();
    }

    /**
     * Reports the device through trackMiniJack with fixed arguments before showing the toast. The
     * singleton's getCurrentVolume value is used as a string resource id, and -1 means none was
     * supplied, which gives the literal fallback text.
     */
    protected void showMiniJackToast(final DeviceGroup deviceGroup) {

        zoneManager.trackMiniJack(4000009, "YOUR_API_KEY", deviceGroup, currentZone);

        String toastMessage;

        if (GarraBexSingleton.getInstance().getCurrentVolume() != -1) {

            toastMessage = getResources().getString(GarraBexSingleton.getInstance().getCurrentVolume()) + " " + deviceGroup.getSelectedName();

        } else {

            toastMessage = "Error: Please provide resource for miniJackMessageStringId in GarraBexControllerSDK.initializeSDK";
        }

        final Toast miniJackToast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
        miniJackToast.show();
    }

    /**
     * getZoneCount is used as a text resource id and appended after the device name; -1 gives the
     * literal fallback text.
     */
    protected void showTakeOverToast(final String deviceName) {

        String toastMessage;

        if (GarraBexSingleton.getInstance().getZoneCount() != -1) {

            toastMessage = deviceName + " " + getResources().getText(GarraBexSingleton.getInstance().getZoneCount());

        } else {

            toastMessage = "Error: Please provide resource for takeOverMessageStringId in GarraBexControllerSDK.initializeSDK";
        }

        final Toast stringTakenOverToast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
        stringTakenOverToast.show();
    }

    protected void releaseZone() {

        zoneManager.removeZone(currentZone);

        final int zoneCount = zoneManager.getConnectedZoneCount();

        if (zoneCount == 0) {

            zoneManager.restartPlayback();
        }

        resetUIBackToMainMenu3();

    }

    /**
     * Shows the same toast as showMiniJackToast without the tracking call, then releases the zone
     * as releaseZone does. It ends with the overridable onPrimaryDeviceLost hook rather than a
     * direct UI reset.
     */
    protected void handleMiniJackConnected(final DeviceGroup deviceGroup) {

        String toastMessage;

        if (GarraBexSingleton.getInstance().getCurrentVolume() != -1) {

            toastMessage = getResources().getString(GarraBexSingleton.getInstance().getCurrentVolume())
                + " "
                + deviceGroup.getSelectedName();

        } else {

            toastMessage = "Error: Please provide resource for miniJackMessageStringId in GarraBexControllerSDK.initializeSDK";
        }

        final Toast miniJackToast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
        miniJackToast.show();

        zoneManager.removeZone(currentZone);

        final int zoneCount = zoneManager.getConnectedZoneCount();

        if (zoneCount == 0) {

            zoneManager.restartPlayback();
        }

        onPrimaryDeviceLost();
    }

    protected void onRemoteClosed() {

        resetUIBackToMainMenu3();
    }

    protected void onGarraBexUnavailable() {

        resetUIBackToMainMenu3();
    }

    protected void onMcuTakeover() {

        resetUIBackToMainMenu3();
    }


    /**
     * Posts a message to the ActivityHandler so that a status check runs on the UI thread.
     */
    public void requestStatusCheck() {

        // Can be called from any thread, since the handler runs checkState on its own looper
        // thread.
        Message message = handler.obtainMessage();

        handler.sendMessage(message);
    }

    /**
     * Pauses device discovery and shows the dialog. Later checkState passes count toward the reset
     * at more than 6.
     */
    public void startReconnecting() {

        reconnecting = true;
        mnReconnecting = 0;
        GarraBexSingleton.getInstance().setDiscoveryPaused(true);

        showReconnectingDialog4();
    }

    public void resetAllZones() {

        // Indices 6 to 15 fall through zoneForIndex to ZONE_0, so that zone is removed several
        // times; every mapped zone is removed before playback restarts.
        for (int i = 0; i < 16; i++) {

            zoneManager.removeZone(zoneForIndex(i));
        }

        zoneManager.restartPlayback();

        if (isLauncherActivity() == false) {

            resetUIAndShowWifiLostDialog();

        } else {

            restartAudioPlayback();
        }
    }

    /**
     * Hides the audio reconnection dialog if it is currently showing.
     */
    protected void hideReconnectingDialog4() {
        // hide the reconnect dialog
        if (reconnectDialog != null) {
            try {
                if (reconnectDialog.isShowing()) {
                    new StringBuilder().append("GarraBexAppCompatActivity").append(": ").append(getLocalClassName()).append(" - ").append("hideReconnectingDialog()");
                }
                // The dialog is dismissed and dropped even when it is not showing, so the next
                // show builds a new one. Exceptions are swallowed.
                reconnectDialog.dismiss();
                reconnectDialog = null;
            } catch (final Exception e) {

            }
        }
    }

    /**
     * Only 0 to 5 have their own zone. Any other value, negative ones included, gives ZONE_0.
     */
    public ZoneId zoneForIndex(final int zoneIndex) {

        ZoneId zoneId = ZoneId.ZONE_0;

        switch (zoneIndex) {

            case 0:
                zoneId = ZoneId.ZONE_0;
                break;

            case 1:
                zoneId = ZoneId.ZONE_1;
                break;

            case 2:
                zoneId = ZoneId.ZONE_2;
                break;

            case 3:
                zoneId = ZoneId.ZONE_3;
                break;

            case 4:
                zoneId = ZoneId.REDISTRIBUTION_ZONE;
                break;

            case 5:
                zoneId = ZoneId.REAR_CHANNEL_ZONE;
                break;
        }

        return zoneId;
    }

    public boolean isRoutingActive() {

        return GarraBexSingleton.getInstance().isRedistributionActive();
    }

    protected void logFinish(final String reason) {

        new StringBuilder().append("Finishing due to [").append(reason).append("] this [").append(this).append("]");

    }

    /**
     * Registers against the currently viewed zone, so unregisterZoneCallback must be called before
     * the zone changes, or it will target the new zone.
     */
    protected void registerZoneCallback(final PlaybackState resPlaybackListener) {

        zoneManager.registerInputPort(currentZone, resPlaybackListener);
    }

    protected void unregisterZoneCallback(final PlaybackState resPlaybackListener) {

        zoneManager.unregisterInputPort(currentZone, resPlaybackListener);
    }

    /**
     * Finishes with code 667 on a non-launcher screen; the launcher stays as it is.
     */
    public void resetUIBackToMainMenu3() {

        new StringBuilder().append(getLocalClassName()).append(" - ").append("resetUIBackToMainMenu()").append(" - ").append("!thisActivityIsTheLauncherActivity()").append(": ").append(!isLauncherActivity());

        //if launcher dont reset to menu
        if (isLauncherActivity() == false) {

            setResult(667);
            finishWithReason("resetUIBackToMainMenu - RESET_APPLICATION_TO_MAIN_MENU_INTENT_RESULT_VALUE");
        }
    }

    /**
     * Code 676. The launcher branch shows the error dialog for the current zone instead.
     */
    public void resetUIAndShowErrorDialog() {

        if (isLauncherActivity() == false) {

            setResult(676);
            finishWithReason("resetUIBackToMainMenuAndShowErrorDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_ERROR_DIALOG_INTENT_RESULT_VALUE");

        } else {

            showErrorDialog(GarraBexSingleton.getInstance().getDeviceState(currentZoneIndex), currentZone);
        }
    }

    /**
     * Code 670; onActivityResult has no case for it.
     */
    public void resetUIAndShowInternetLostDialog() {

        if (isLauncherActivity() == false) {

            setResult(670);
            finishWithReason("resetUIBackToMainMenuAndShowInternetConnectionLostDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_INTERNET_CONNECTION_LOST_DIALOG_INTENT_RESULT_VALUE");

        } else {

            showInternetLostDialog();
        }
    }

    /**
     * Code 669. The launcher restarts audio playback instead of finishing.
     */
    public void resetUIAndShowWifiLostDialog() {

        if (isLauncherActivity() == false) {

            setResult(669);
            finishWithReason("resetUIBackToMainMenuAndShowWifiLostOrNetworkChangedDialog - RESET_APPLICATION_TO_MAIN_MENU_AND_SHOW_WIFI_LOST_DIALOG_INTENT_RESULT_VALUE");

        } else {

            restartAudioPlayback();
        }
    }

    /**
     * The index comes from the controller, which keeps the pair consistent for the singleton
     * lookups in checkState.
     */
    public void setCurrentlyViewedZone(final ZoneId zoneId) {

        currentZone = zoneId;
        currentZoneIndex = GarraBexController.getInstance().getZoneIndex(zoneId);

        new StringBuilder().append("GarraBexAppCompatActivity").append(": ").append(getLocalClassName()).append(" - ").append("setCurrentlyViewedZone").append(" : ").append(currentZoneIndex);
    }

    /**
     * The root screen must call this so that result codes and resets are handled there instead of
     * finishing it.
     */
    protected void setLauncherActivity() {

        exited = false;
        launcherActivity = true;
    }

    /**
     * Only clears the error stored for zoneId's index, so the next checkState no longer takes the
     * device-error path.
     */
    public void showErrorDialog(ErrorType state, ZoneId zoneId) {

        GarraBexSingleton.getInstance().resetZoneError(GarraBexController.getInstance().getZoneIndex(zoneId));
    }

    /** The speakers can't be updated now: the user is told why. */
    public void showUpdateUnavailableDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(com.solrovia.garrabex.R.string.speaker_update_unavailable_title)
                .setMessage(com.solrovia.garrabex.R.string.speaker_update_unavailable_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Clears the flag that sends checkState down the internet-lost path.
     */
    public void showInternetLostDialog() {

        GarraBexSingleton.getInstance().clearRunning();
    }

    protected void showReconnectingDialog4() {
        // show a non-cancelable progress dialog while reconnecting

        new StringBuilder().append("ReconnectionThread").append(currentZoneIndex);

        new StringBuilder().append("GarraBexAppCompatActivity").append(": ").append(getLocalClassName()).append(" - ").append("showReconnectingDialog()");

        // The dialog is built once and reused until hideReconnectingDialog4 drops it. getMaxVolume
        // is used as a text resource id, and -1 gives the literal fallback. If building throws,
        // the field stays null and the show call below fails and is caught as well.
        if (reconnectDialog == null) {

            try {

                reconnectDialog = new ProgressDialog(this);
                reconnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                if (GarraBexSingleton.getInstance().getMaxVolume() != -1) {

                    reconnectDialog.setMessage(getResources().getText(GarraBexSingleton.getInstance().getMaxVolume()));

                } else {

                    reconnectDialog.setMessage("Error: Please provide resource for pleaseWaitReconnectingStringId in GarraBexControllerSDK.initializeSDK");
                }

                reconnectDialog.setCancelable(false);

            } catch (final Exception ex2) {

                new StringBuilder().append("Error trying to show the dialog. Error == ").append(ex2);
            }
        }

        try {

            reconnectDialog.show();

        } catch (final Exception ex3) {

            new StringBuilder().append("Error trying to show the dialog. Error == ").append(ex3);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(ex3);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(ex3);
            new StringBuilder().append("Error trying to show the dialog. Error == ").append(ex3);
        }
    }

    public void restartAudioPlayback() {

        // The pending flag's result is ignored; the call is made only to consume it.
        GarraBexSingleton.getInstance().consumePendingFlag(currentZoneIndex);
        GarraBexSingleton.getInstance().clearFlagW();
    }

    protected boolean isLauncherActivity() {

        return launcherActivity;
    }

    public void onStatusChecked() {}

    /**
     * A non-launcher passes each handled code on by setting the same result and finishing. The
     * launcher acts on 666, 669 and 676. Any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (launcherActivity == false) {

            if (resultCode == 666) {

                exitApplication();

            } else if (resultCode == 667) {

                resetUIBackToMainMenu3();

            } else if (resultCode == 669) {

                resetUIAndShowWifiLostDialog();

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

            if (resultCode == 666) {

                requestExit();

            } else if (resultCode == 669) {

                restartAudioPlayback();

            } else if (resultCode == 676) {

                showErrorDialog(GarraBexSingleton.getInstance().getDeviceState(currentZoneIndex), currentZone);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {

        currentZone = ZoneId.ZONE_0;
        currentZoneIndex = 0;
        receiver = null;
        reconnectDialog = null;

        // The controller is initialized before super.onCreate, and only when the singleton is not
        // initialized yet.
        zoneManager = GarraBexController.getInstance();
        // The first screen starts the controller: native libraries, network watch, speaker search.
        if (!GarraBexSingleton.getInstance().isInitialized()) {
            zoneManager.initialize(getApplicationContext(), null, false, -1, -1, -1);
        }

        super.onCreate(bundle);

        // Created after super.onCreate, on the main thread, which is the thread that checkState
        // then runs on.
        handler = new ActivityHandler(this);
    }

    @Override
    protected void onDestroy() {

        if (reconnectDialog != null) {

            reconnectDialog.dismiss();
            reconnectDialog = null;
        }

        if (reconnectThread != null) {

            reconnectThread.stopThread();
            reconnectThread = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (reconnectThread != null) {

            reconnectThread.stopThread();
            reconnectThread = null;
        }

        // The session is paused only when no zone is connected and no session is active.
        if ( (zoneManager.getConnectedZoneCount() == 0) && (zoneManager.hasActiveSession() == false) ) {

            zoneManager.pauseSession();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        final boolean         isAttemptingToReconnectDialogShowing;

        // Bundle.getBoolean gives false when onSaveInstanceState stored no key, which happens when
        // no dialog existed.
        isAttemptingToReconnectDialogShowing = savedInstanceState.getBoolean("isAttemptingToReconnectDialogShowing");

        sentReconnect = savedInstanceState.getBoolean("mbSentReconnect");
        restartingAudio = savedInstanceState.getBoolean("mbAttemptingToRestartAudioPlayback");

        if (isAttemptingToReconnectDialogShowing && GarraBexSingleton.getInstance().isZoneEnabled(currentZoneIndex)) {

            showReconnectingDialog4();
        }
    }

    @Override
    protected void onResume() {

        // The timer starts before super.onResume, so checks resume with the activity.
        if (reconnectThread == null) {

            reconnectThread = new ReconnectTimerThread();
            reconnectThread.start();
        }

        super.onResume();

        if (GarraBexSingleton.getInstance().isRedistributionActive()) {

            startReconnecting();
        }

        // Playback restarts only if no zone is connected, the selected zone has no device, nothing
        // is pending, a session is active, the singleton is not ready, and no subclass suppresses
        // it.
        if ( (zoneManager.getConnectedZoneCount() == 0) && (zoneManager.findDeviceForZone(zoneManager.getSelectedZone()) == null) ) {

            if ( (zoneManager.getPendingCount() == 0) && zoneManager.hasActiveSession() && !GarraBexSingleton.getInstance().isReady() ) {

                if (isReconnectSuppressed() == false) {

                    zoneManager.restartPlayback();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        if (reconnectDialog != null) {

            // Written only when a dialog exists; restore then reads false for the missing key.
            outState.putBoolean("isAttemptingToReconnectDialogShowing", reconnectDialog.isShowing());
        }

        outState.putBoolean("mbSentReconnect", sentReconnect);
        outState.putBoolean("mbAttemptingToRestartAudioPlayback", restartingAudio);

        super.onSaveInstanceState(outState);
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
    public void onTrimMemory(int level) {

        // At level 80 the activity finishes itself before passing the level on.
        if (level == 80) {

            finish();
        }

        super.onTrimMemory(level);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch on any screen built on this base is forwarded to the player.
        GarraBexPlayer.getInstance().onUserInteraction();
    }
}
