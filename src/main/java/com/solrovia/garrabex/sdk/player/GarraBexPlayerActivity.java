package com.solrovia.garrabex.sdk.player;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexActivity;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * An activity that also plays: it holds the phone-side player and turns the controller's
 * connection callbacks into the hooks its screens answer (each hook's default is what the
 * controller's activity does), and reports newly found speakers as {@link #onDevicesUpdated()}.
 */
public class GarraBexPlayerActivity extends GarraBexActivity {

    /** The phone-side player: what each zone plays and where a notification leads. */
    protected GarraBexPlayer playerController;

    private ZoneEventListener devicesListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerController = GarraBexPlayer.getInstance();
        devicesListener = new ZoneEventListener() {
            @Override
            public void onZoneEvent(ControllerEvent event, String data, ZoneId zoneId) {
                if (event == ControllerEvent.FOUND_DEVICES) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                onDevicesUpdated();
                            }
                        }
                    });
                }
            }
        };
        garraBexController.addZoneEventListener(devicesListener);
    }

    @Override
    protected void onDestroy() {
        garraBexController.removeZoneEventListener(devicesListener);
        super.onDestroy();
    }

    /**
     * Whether this activity was started on its own (from a notification, a widget or the
     * launcher) rather than from the main menu: then there is no main menu below it to return to.
     */
    protected boolean isStandaloneActivity() {
        return isTaskRoot();
    }

    /** Finishes this activity, naming why. */
    protected void closeActivity(String reason) {
        exitWithReason(reason);
    }

    /** A player event source is added: its state becomes the zone's source. */
    protected void onPlayerEventAdded(PlaybackState playbackState) {
        garraBexController.registerInputPort(getZone(0), playbackState);
    }

    /** The player event source is removed: the zone's source is cleared. */
    protected void onPlayerEventRemoved(PlaybackState playbackState) {
        garraBexController.unregisterInputPort(getZone(0), playbackState);
    }

    // ---- the controller's callbacks, each passed to its hook ----

    @Override
    public final void returnDeviceError() {
        showErrorMessage();
    }

    @Override
    public final void returnToPreviousActivity() {
        showInternetConnectionLost();
    }

    @Override
    public final void finishWithPlaybackStopped() {
        handleConnectionLost();
    }

    @Override
    public final void finishWithSuccess() {
        handleExitApplication();
    }

    @Override
    public final void resetUIBackToMainMenu2() {
        exitToHome();
    }

    @Override
    protected final void exitToMainMenu() {
        handleDevicesLost();
    }

    @Override
    protected final void exitOnError() {
        handlePowerTransitionOfPrimaryDevice();
    }

    @Override
    protected final void exitOnRemoteClose() {
        handlePrimaryDeviceWasRemoteClosed();
    }

    @Override
    protected final void removeZoneAndExit() {
        handlePrimaryDeviceWasTakenOver();
    }

    // ---- hooks ----

    /** A speaker reports an error. */
    public void showErrorMessage() {
        super.returnDeviceError();
    }

    /** The internet connection is lost. */
    public void showInternetConnectionLost() {
        super.returnToPreviousActivity();
    }

    /** The Wi-Fi connection is lost. */
    public void handleConnectionLost() {
        super.finishWithPlaybackStopped();
    }

    /** The app exits. */
    protected void handleExitApplication() {
        super.finishWithSuccess();
    }

    /** Back to the main menu. */
    protected void exitToHome() {
        super.resetUIBackToMainMenu2();
    }

    /** The primary speaker is gone. */
    protected void handleDevicesLost() {
        super.exitToMainMenu();
    }

    /** The primary speaker is powering down or otherwise unavailable. */
    protected void handlePowerTransitionOfPrimaryDevice() {
        super.exitOnError();
    }

    /** The primary speaker was closed from elsewhere. */
    protected void handlePrimaryDeviceWasRemoteClosed() {
        super.exitOnRemoteClose();
    }

    /** Another controller took the primary speaker over. */
    protected void handlePrimaryDeviceWasTakenOver() {
        super.removeZoneAndExit();
    }

    /** Speakers were found on the network. */
    public void onDevicesUpdated() {
    }
}
