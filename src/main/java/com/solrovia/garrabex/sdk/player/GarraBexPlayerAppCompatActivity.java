package com.solrovia.garrabex.sdk.player;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * An app-compat activity that also plays: it holds the phone-side player and turns the
 * controller's connection callbacks into the handle*() hooks its screens answer (each hook's
 * default is what the controller's activity does), and reports an external input taking the
 * primary speaker over as {@link #handlePrimarySourceSwitch()}.
 */
public class GarraBexPlayerAppCompatActivity extends GarraBexAppCompatActivity {

    /** The phone-side player: what each zone plays and whether it was opened from its notification. */
    protected GarraBexPlayer player;

    private ZoneEventListener sourceSwitchListener;

    /** True between onResume and onPause: panels act on zone events only while it is shown. */
    public boolean isInForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = GarraBexPlayer.getInstance();
        sourceSwitchListener = new ZoneEventListener() {
            @Override
            public void onZoneEvent(ControllerEvent event, String data, ZoneId zoneId) {
                if (event == ControllerEvent.AUXIN_PLUGGED_IN) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                handlePrimarySourceSwitch();
                            }
                        }
                    });
                }
            }
        };
        zoneManager.addZoneEventListener(sourceSwitchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        zoneManager.removeZoneEventListener(sourceSwitchListener);
        super.onDestroy();
    }

    /**
     * Whether this activity was started on its own (from a notification, a widget or the
     * launcher) rather than from the main menu: then there is no main menu below it to return to.
     */
    protected boolean shouldSkipMainMenuReset() {
        return isTaskRoot();
    }

    /** A source starts playing through this activity: it becomes the viewed zone's source. */
    protected void onControllerCommandStart(PlaybackState command) {
        registerZoneCallback(command);
    }

    /** The source this activity started has ended: the viewed zone's source is cleared. */
    protected void onControllerCommandEnd(PlaybackState command) {
        unregisterZoneCallback(command);
    }

    /** The volume key raised the volume of the session's zone. */
    protected void onVolumeUpKey(PlaybackState session) {
        zoneManager.volumeUp(zoneManager.getCurrentZone(), session);
    }

    /** The volume key lowered the volume of the session's zone. */
    protected void onVolumeDownKey(PlaybackState session) {
        zoneManager.volumeDown(zoneManager.getCurrentZone(), session);
    }

    // ---- the controller's callbacks, each passed to its hook ----

    @Override
    protected final void onPrimaryDeviceLost() {
        handleDevicesLost();
    }

    @Override
    protected final void onRemoteClosed() {
        handlePrimaryDeviceWasRemoteClosed();
    }

    @Override
    protected final void onGarraBexUnavailable() {
        handlePowerTransitionOfPrimaryDevice();
    }

    @Override
    protected final void onMcuTakeover() {
        handlePrimaryDeviceWasTakenOver();
    }

    @Override
    public final void resetUIAndShowErrorDialog() {
        handleShowErrorMessage();
    }

    @Override
    public final void resetUIAndShowInternetLostDialog() {
        handleInternetConnectionLost();
    }

    @Override
    public final void resetUIAndShowWifiLostDialog() {
        handleConnectionLost();
    }

    @Override
    public final void resetUIBackToMainMenu3() {
        resetToMainMenu();
    }

    // ---- hooks ----

    /** The primary speaker is gone. */
    protected void handleDevicesLost() {
        super.onPrimaryDeviceLost();
    }

    /** The primary speaker was closed from elsewhere. */
    protected void handlePrimaryDeviceWasRemoteClosed() {
        super.onRemoteClosed();
    }

    /** The primary speaker is powering down or otherwise unavailable. */
    protected void handlePowerTransitionOfPrimaryDevice() {
        super.onGarraBexUnavailable();
    }

    /** Another controller took the primary speaker over. */
    protected void handlePrimaryDeviceWasTakenOver() {
        super.onMcuTakeover();
    }

    /** An external input took the primary speaker over. */
    protected void handlePrimarySourceSwitch() {
        resetToMainMenu();
    }

    /** A speaker reports an error. */
    public void handleShowErrorMessage() {
        super.resetUIAndShowErrorDialog();
    }

    /** The internet connection is lost. */
    public void handleInternetConnectionLost() {
        super.resetUIAndShowInternetLostDialog();
    }

    /** The Wi-Fi connection is lost or the access point changed. */
    public void handleConnectionLost() {
        super.resetUIAndShowWifiLostDialog();
    }

    /** Back to the main menu. */
    protected void resetToMainMenu() {
        super.resetUIBackToMainMenu3();
    }

    /** The speaker setup state changed; screens that follow setup answer it. */
    public void handleSetupStateChanged() {
    }
}
