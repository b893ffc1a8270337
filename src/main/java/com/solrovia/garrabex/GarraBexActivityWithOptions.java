/*
 * Base activity for app screens built on the SDK player activity. It drops player events while
 * GarraBex is disabled, and it sends connection, error and device-loss callbacks back to
 * MainActivity as boolean extras, except in standalone activities. onCreate gets the shared
 * singletons and registers a local receiver that lets a close broadcast finish activities. On the
 * first non-standalone launch it instead finishes session setup and redirects. Subclasses that act
 * as service roots override isServiceRootActivity and getServiceRootKey; they store a timestamp
 * under that key on create and new intent, and remove it on destroy. onResume sends notification
 * taps to the Now Playing screen for the notification's zone.
 */
package com.solrovia.garrabex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions.TransitionType;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.GarraBexPlayerActivity;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import garrabex.setup.WifiSetupController;

/**
 * Parent class for activities that use the Garrabex Player. Also shares
 * some basic code/functionality between their services.
 */
@SuppressLint("Registered")
public class GarraBexActivityWithOptions extends GarraBexPlayerActivity {

    // Data Members
    private final String packageName = "com.solrovia.garrabex";
    private final String logTag = "GarraBexActivityWithOptions - ";
    /**
     * Application-wide singleton set in onCreate; it holds the active zone, the cached root
     * timestamps and the session setup calls.
     */
    private ApplicationSingleton appManager;
    private WifiSetupController deviceManager;
    private UpdateManager updateManager;
    /**
     * Set in onCreate and checked for null in onDestroy, so the receiver is only unregistered
     * through a manager that registered it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver closeActivityReceiver;

    // GarraBexPlayerActivity Overridden Methods
    @Override
    protected final void onPlayerEventAdded(PlaybackState playbackState) {
        // While GarraBex is disabled, player events are dropped instead of reaching the parent
        // class.
        if (!ApplicationSingleton.isGarraBexDisabled()) {
            super.onPlayerEventAdded(playbackState);
        }
    }

    @Override
    protected final void onPlayerEventRemoved(PlaybackState playbackState) {
        // Gated the same way as onPlayerEventAdded, so while GarraBex is disabled neither event
        // reaches the parent class.
        if (!ApplicationSingleton.isGarraBexDisabled()) {
            super.onPlayerEventRemoved(playbackState);
        }
    }

    @Override
    public void showErrorMessage() {
        // Standalone activities ignore the error; others return to MainActivity with a zoom-out
        // and the flag that tells it what to show.
        if (!isStandaloneActivity()) {
            // Go to the main activity to show the OOPS
            Bundle extras = new Bundle();
            extras.putBoolean("com.solrovia.garrabex.ShowErrorMessage", true);
            returnToMainWithExtras(extras);
        }
    }

    @Override
    public void showInternetConnectionLost() {
        if (!isStandaloneActivity()) {
            // Go to the main activity to show there is no internet
            Bundle extras = new Bundle();
            extras.putBoolean("com.solrovia.garrabex.ShowInternetConnectionLost", true);
            returnToMainWithExtras(extras);
        }
    }

    @Override
    public void handleConnectionLost() {
        // Uses the same extra key as handleDevicesLost, so MainActivity gets the same signal for
        // both cases.
        if (!isStandaloneActivity()) {
            Bundle extras = new Bundle();
            extras.putBoolean("theConnectionWasLost", true);
            returnToMainWithExtras(extras);
        }
    }

    /**
     * Method that all child Activities will execute when they need to completely close
     * the Garrabex Application and return to the home screen.
     */
    @Override
    protected void handleExitApplication() {
        // Unlike the other redirects this does not check isStandaloneActivity, and it uses the
        // device default transition rather than zoom-out.
        Bundle extras = new Bundle();
        extras.putBoolean("com.solrovia.garrabex.ExitApplication", true);
        startMainActivityWithExtras(TransitionType.DEVICE_DEFAULT, extras);
    }

    /**
     * Exits the current service and returns to the Home Screen.
     */
    @Override
    protected void exitToHome() {
        // The controller is reset before MainActivity starts, and no extras are passed.
        garraBexController.reset();
        startMainActivity(TransitionType.DEVICE_DEFAULT);
    }

    /**
     * Check if this is a Service's root Activity.
     *
     * @return True if this is a Service's root Activity; False otherwise.
     */
    protected boolean isServiceRootActivity() {
        // Defaults to false. Every root-only branch below also needs a non-null getServiceRootKey,
        // so subclasses must override both methods.
        return false;
    }

    /**
     * Get the key associated with the Service root Activity.
     *
     * @return The String key to associate with this Activity/Fragment if this is a Service's root Activity/Fragment;
     * NULL otherwise.
     */
    protected String getServiceRootKey() {
        // With the null default, only a close broadcast with a null extra closes this activity,
        // and no timestamp is cached.
        return null;
    }

    // GarraBexActivityWithOptions Methods
    void initializeDeviceSession() {
        // Called from onCreate only when consumeInitialFlag returns true; init takes the
        // application context before the full setup gets the controllers and this activity.
        appManager.init(getApplicationContext());
        appManager.initializeAfterSetup(garraBexController, playerController, updateManager, deviceManager, this, true);
    }

    protected void returnToMainActivity() {
        startMainActivity(TransitionType.ZOOM_OUT);
    }

    protected void returnToMainWithExtras(Bundle extras) {
        startMainActivityWithExtras(TransitionType.ZOOM_OUT, extras);
    }

    protected void startMainActivity(TransitionType transitionType) {
        ActivityTransitions.startActivity(this, MainActivity.class, transitionType);
    }

    protected void startMainActivityWithExtras(TransitionType transitionType, Bundle extras) {
        ActivityTransitions.startActivityWithExtras(this, MainActivity.class, transitionType, extras);
    }

    @Override
    public void onDevicesUpdated() {
        AppInitializer.notifyDevicesUpdated();
    }

    @Override
    public void onBackPressed() {
        // A service root returns to MainActivity with a zoom-out instead of popping the back
        // stack; other activities use the default behavior.
        if (isServiceRootActivity()) {
            startMainActivity(TransitionType.ZOOM_OUT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appManager = ApplicationSingleton.getInstance();
        deviceManager = WifiSetupController.getInstance();
        updateManager = UpdateManager.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        closeActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                // Only the close action is handled; the filter registers nothing else.
                switch (action) {

                    case "com.solrovia.garrabex.action.close_activity": {
                        String extra = intent.getStringExtra("com.solrovia.garrabex.extra.close_activity");
                        String serviceRootActivityKey = getServiceRootKey();
                        new StringBuilder().append(getLocalClassName())
                            .append(" GarraBexApplicationConstants.CLOSE_ACTIVITY_BROADCAST_ACTION - extra ").append(extra)
                            .append(", serviceRootActivityKey: ").append(serviceRootActivityKey)
                            .append(", isFinishing(): ").append(GarraBexActivityWithOptions.this.isFinishing());

                        // A NULL extra closes every listener; otherwise only the matching service root closes
                        if (!GarraBexActivityWithOptions.this.isFinishing()) {
                            // Example: with root key "A", extra "A" closes, extra "B" is ignored,
                            // and a null extra closes every listener; a subclass with a null key
                            // closes only on a null extra. An activity already finishing ignores
                            // all of these.
                            if (extra == null) {
                                GarraBexActivityWithOptions.this.closeActivity("com.solrovia.garrabex.action.close_activity with NULL extra.");
                            }
                            else if (serviceRootActivityKey != null && extra.contentEquals(serviceRootActivityKey)) {
                                GarraBexActivityWithOptions.this.closeActivity("com.solrovia.garrabex.action.close_activity with non-NULL extra.");
                            }
                        }

                        break;
                    }

                }

            }
        };
        // Each instance registers its own receiver on the same action, so one broadcast reaches
        // every live activity of this type at once.
        IntentFilter closeServiceFlowFilter = new IntentFilter();
        closeServiceFlowFilter.addAction("com.solrovia.garrabex.action.close_activity");
        localBroadcastManager.registerReceiver(closeActivityReceiver, closeServiceFlowFilter);

        if (!isStandaloneActivity()) {
            // Finish the pending initialization and go back to the main activity
            if (appManager.consumeInitialFlag()) {
                // The flag is consumed here, so only one launch takes this branch. It finishes
                // setup, hands off to MainActivity and returns early, which skips the root
                // timestamp below.
                initializeDeviceSession();
                returnToMainActivity();
                return;
            }
        }
        else {
            // Standalone activities only initialize the singleton; they do no session setup and no
            // redirect.
            appManager.init(getApplicationContext());
        }

        if (isServiceRootActivity() && getServiceRootKey() != null) {
            new StringBuilder().append("onCreate() - ").append(getLocalClassName()).append(", mApp.putServiceRootActivated()");
            // Stores the current time in milliseconds under the root key. onNewIntent refreshes it
            // and onDestroy removes it, so the key exists while the root activity is alive.
            appManager.putCachedLong(getServiceRootKey(), System.currentTimeMillis());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (localBroadcastManager != null) {
            // Skipped if onCreate never reached the point where the manager was set.
            localBroadcastManager.unregisterReceiver(closeActivityReceiver);
        }

        if (isServiceRootActivity() && getServiceRootKey() != null) {
            new StringBuilder().append("onDestroy() - ").append(getLocalClassName()).append(", mApp.removeServiceRootActivated()");
            // Removing the key pairs with the put in onCreate and onNewIntent; the same non-null
            // key check applies.
            appManager.removeCachedLong(getServiceRootKey());
        }
    }

    // Now Playing bottom bar clicked
    public void onGoToOtherMenuButtonClicked(View view) {
        // Only a playing or paused zone opens Now Playing; a null source also does nothing, so the
        // click can be ignored.
        if ((playerController.isPlaying(appManager.getActiveZone()) || playerController.isPaused(appManager.getActiveZone()))) {

            MediaSource currentSource = playerController.getMediaSource(appManager.getActiveZone());

            if (currentSource != null) {
                appManager.launchNowPlaying(this, currentSource, TransitionType.NO_ANIMATION);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        new StringBuilder().append("GarraBexActivityWithOptions - onNewIntent() - ").append(getLocalClassName());
        super.onNewIntent(intent);
        // Brings the task to the front with a transition based on the new intent before the root
        // timestamp is refreshed.
        ApplicationSingleton.bringTaskToFrontAndTransition(this, intent);

        if (isServiceRootActivity() && getServiceRootKey() != null) {
            new StringBuilder().append("onNewIntent() - ").append(getLocalClassName()).append(", mApp.putServiceRootActivated()");
            appManager.putCachedLong(getServiceRootKey(), System.currentTimeMillis());
        }
    }

    @Override
    protected void onResume() {
        // Read before super.onResume runs, so the decision uses the value as it was when the
        // activity came back.
        boolean shouldRedirect = playerController.isTransitionFromNotification();

        super.onResume();

        if (shouldRedirect) {
            ZoneId redirectZone = playerController.getNotificationZone();
            // If the notification is for the active zone, this goes through the bar-click path,
            // which checks playing or paused. For another zone it switches the active zone first,
            // then launches the slide with that zone's source and no state check.
            if (redirectZone == appManager.getActiveZone()) {
                onGoToOtherMenuButtonClicked(null);
            }
            else {
                appManager.setZone(redirectZone);
                appManager.launchNowPlayingSlide(this, playerController.getMediaSource(redirectZone));
            }
        }
    }

    // devices lost default behavior
    @Override
    protected void handleDevicesLost() {

        new StringBuilder().append("GarraBexActivityWithOptions - handleDevicesLost()... our class name is: ").append(getLocalClassName());

        if (!isStandaloneActivity()) {
            // go to the main activity to show a dialog
            Bundle extras = new Bundle();
            // Same key as handleConnectionLost, so MainActivity treats lost devices like a lost
            // connection.
            extras.putBoolean("theConnectionWasLost", true);
            returnToMainWithExtras(extras);
        }
    }

    // power transition of primary device default behavior
    @Override
    protected void handlePowerTransitionOfPrimaryDevice() {

        new StringBuilder().append("GarraBexActivityWithOptions - handlePowerTransitionOfPrimaryDevice()... our class name is: ").append(getLocalClassName());

        if (!isStandaloneActivity()) {
            // go to the main activity to show a dialog
            Bundle extras = new Bundle();
            // Each primary-device handler below sets its own extra key, so MainActivity can tell
            // the three cases apart.
            extras.putBoolean("thePrimaryDevicePowerTransition", true);
            this.returnToMainWithExtras(extras);
        }
    }

    // primary device was remote closed default behavior
    @Override
    protected void handlePrimaryDeviceWasRemoteClosed() {

        new StringBuilder().append("GarraBexActivityWithOptions - handlePrimaryDeviceWasRemoteClosed()... our class name is: ").append(getLocalClassName());

        if (!isStandaloneActivity()) {
            // go to the main activity to show a dialog
            Bundle extras = new Bundle();
            // Like the other handlers, this does nothing in standalone activities.
            extras.putBoolean("thePrimaryDeviceWasRemoteClosed", true);
            returnToMainWithExtras(extras);
        }
    }

    // primary device was taken over default behavior
    @Override
    protected void handlePrimaryDeviceWasTakenOver() {

        new StringBuilder().append("GarraBexActivityWithOptions - handlePrimaryDeviceWasTakenOver()... our class name is: ").append(getLocalClassName());

        if (!isStandaloneActivity()) {
            // go to the main activity to show a dialog
            Bundle extras = new Bundle();
            // The redirect uses the zoom-out transition from returnToMainWithExtras.
            extras.putBoolean("thePrimaryDeviceWasTaken", true);
            this.returnToMainWithExtras(extras);
        }
    }
}
