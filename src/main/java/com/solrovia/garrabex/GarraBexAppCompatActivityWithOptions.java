package com.solrovia.garrabex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import garrabex.setup.WifiSetupController;

import com.solrovia.garrabex.pandora.ui.nowplaying.PandoraNowPlayingActivity;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.GarraBexPlayerAppCompatActivity;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SourceBrowserActivity;
import com.solrovia.garrabex.speaker.WifiActivity;

/**
 * A simple extension of {@link GarraBexPlayerAppCompatActivity} that also handles some functionality that happens in multiple activities in the
 * GarraBex app.
 */
@SuppressLint("Registered")
public class GarraBexAppCompatActivityWithOptions extends GarraBexPlayerAppCompatActivity {

    /**
     * Not read anywhere in this class.
     */
    private final String appPackage = "com.solrovia.garrabex";
    private final String logTag = "GarraBexAppCompatActivityWithOptions - ";

    private ApplicationSingleton garraBexApp;
    private WifiSetupController setupController;
    private UpdateManager updateManager;

    protected LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in onCreate() and unregistered in onDestroy(), so close broadcasts reach this
     * activity even while it is paused or stopped in the back stack.
     */
    private BroadcastReceiver closeActivityReceiver;

    /**
     * Set in onResume() and cleared in onPause(); the zone listener acts only while this is true,
     * so only the foreground activity reacts to network changes.
     */
    private boolean isResumed;
    /**
     * Guards openWifiSetup() against a second launch. It is reset in onCreate() and onResume(), so
     * setup can be opened again once this activity is back in front.
     */
    private boolean wifiActivityLaunched;

    private WifiTransitionListener transitionListener;
    /**
     * Created at most once per instance on the first onResume(), and removed from the controller
     * in onDestroy().
     */
    private ZoneEventListener zoneListener;

    /**
     * Register a listener for {@link ControllerEvent} event occurrences.
     */
    private void registerZoneListener() {
        // The null check keeps repeated onResume() calls from adding the same kind of listener to
        // the controller again.
        if (zoneListener == null) {
            zoneListener = new ZoneEventListener() {
                @Override
                public void onZoneEvent(ControllerEvent event, String clientId, ZoneId zoneId) {
                    // Every condition must hold: the activity is in front, the event is a network
                    // change, the controller is not already handling that change, and no
                    // transition listener is blocking.
                    if (isResumed && event == ControllerEvent.NETWORK_HAS_CHANGED && !zoneManager.isHandlingNetworkChange() && (transitionListener == null || !transitionListener.isTransitionBlocked())) {

                        // While a setup flow is running, tell the setup screens instead of opening Wifi setup again.
                        if (setupController.getSetupStep() != null
                                && setupController.getSetupStep().equals(WifiSetupController.SetupStep.SEARCHING_GARRABEX_DEVICE_ON_WIFI)) {
                            // While searching for a device on Wifi, the setup screens are told
                            // that Wifi was lost and Wifi setup is not opened.
                            localBroadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.wifi_lost"));
                        } else if (setupController.getSetupStep() != null
                                && setupController.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION)) {
                            // The state moves to the error screen before the broadcast, so a later
                            // network change hits the excluded error-screen state below and does
                            // not open Wifi setup.
                            WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN);
                            localBroadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.multi_device_search"));
                        } else if (setupController.getSetupStep() == null
                                || (!setupController.getSetupStep().equals(WifiSetupController.SetupStep.CONNECTING_GARRABEX_DEVICE_TO_WIFI)
                                && !setupController.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN))) {
                            // A null setup state, or any state other than connecting a device to
                            // Wifi or the multi-setup error screen, opens Wifi setup.
                            openWifiSetup();
                        }

                    }
                }
            };
            zoneManager.addZoneEventListener(zoneListener);
        }
    }

    @Override
    public void handleSetupStateChanged() {
        // Setup state changes are only forwarded to SetupStateNotifier; this activity does not
        // navigate here.
        SetupStateNotifier.notifyChanged();
    }

    @Override
    protected void handleDevicesLost() {
        new StringBuilder().append(logTag + "handleDevicesLost()... our class name is: ").append(getLocalClassName());
        // All reset handlers share one pattern: do nothing when shouldSkipMainMenuReset() is true,
        // otherwise send a reason flag plus ResetToMainMenu to the main activity.
        if (!shouldSkipMainMenuReset()) {
            Bundle returnToMainMenu = new Bundle();
            // This is the same reason key that handleConnectionLost() sends.
            returnToMainMenu.putBoolean("theConnectionWasLost", true);
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
            returnToMainMenu(returnToMainMenu);
        }
    }

    /**
     * Hook for subclasses to close their Now Playing UI when the active zone has moved on from
     * this activity's service. The base implementation does nothing.
     */
    protected void closeNowPlayingUIIfNeeded() {
        new StringBuilder().append(getLocalClassName()).append(" - ").append(getActiveService()).append(" - closeNowPlayingUIIfNeeded()");
    }

    /**
     * @return The service type this activity belongs to, or null if none.
     */
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        // With null, any zone that maps to a service counts as playing "another service" in
        // onResume().
        return null;
    }

    /**
     * Provide the key under which the time this activity was opened as a service root is cached.
     * It is also matched against the extra of the close activity broadcast.
     */
    protected String getServiceRootKey() {
        // Null turns off the service-root timestamp in onCreate(), onNewIntent() and onDestroy(),
        // and makes close broadcasts that carry an extra ignore this activity.
        return null;
    }

    /**
     * When true, the main menu is not told that the primary device was remotely closed.
     */
    protected boolean shouldReportRemoteClose() {
        return false;
    }

    /**
     * When true, a takeover of the primary device does not send the user back to the main menu.
     */
    protected boolean shouldReportTakeover() {
        return false;
    }

    /**
     * Whether this activity is the root of a music service. Back then goes to the source browser and
     * the service root is recorded.
     */
    protected boolean isOptionsEnabled() {
        // Also turns on the service-root timestamp kept while this activity lives.
        return false;
    }

    /**
     * Whether back should go to the main activity.
     */
    protected boolean isNowPlayingRoot() {
        // Only consulted when isOptionsEnabled() is false.
        return false;
    }

    /**
     * Whether this activity is shown as a dialog.
     */
    protected boolean showsAsDialog() {
        return false;
    }

    /**
     * Whether back navigation is enabled on this screen.
     */
    protected boolean isBackNavigationEnabled() {
        return false;
    }

    /**
     * Whether this screen shows the toolbar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected void handlePowerTransitionOfPrimaryDevice() {
        new StringBuilder().append(logTag + "handlePowerTransitionOfPrimaryDevice()... our class name is: ").append(getLocalClassName());
        if (!shouldSkipMainMenuReset()) {
            Bundle returnToMainMenu = new Bundle();
            returnToMainMenu.putBoolean("thePrimaryDevicePowerTransition", true);
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
            returnToMainMenu(returnToMainMenu);
        }
    }

    void initializeSession() {
        garraBexApp.init(getApplicationContext());
        // init() runs first with the application context. Both calls use fields set in onCreate(),
        // so this must not run before onCreate() has fetched them.
        garraBexApp.initializeAfterSetup(zoneManager, player, updateManager, setupController, this, true);
    }

    @Override
    protected void handlePrimaryDeviceWasRemoteClosed() {
        new StringBuilder().append(logTag + "handlePrimaryDeviceWasRemoteClosed()... our class name is: ").append(getLocalClassName());
        if (!shouldSkipMainMenuReset()) {
            Bundle returnToMainMenu = new Bundle();
            // The flag is the inverse of shouldReportRemoteClose(). The reset flag is still sent
            // either way.
            returnToMainMenu.putBoolean("thePrimaryDeviceWasRemoteClosed", !shouldReportRemoteClose());
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
            returnToMainMenu(returnToMainMenu);
        }
    }

    @Override
    protected void handlePrimaryDeviceWasTakenOver() {
        new StringBuilder().append(logTag + "handlePrimaryDeviceWasTakenOver()... our class name is: ").append(getLocalClassName());
        // Unlike the other handlers, a takeover can also be ignored through
        // shouldReportTakeover().
        if (!shouldSkipMainMenuReset() && !shouldReportTakeover()) {
            Bundle returnToMainMenu = new Bundle();
            returnToMainMenu.putBoolean("thePrimaryDeviceWasTaken", true);
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
            returnToMainMenu(returnToMainMenu);
        }
    }

    protected void setTranslucentStatus(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Common toolbar setup.
     */
    protected final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar == null) {
            // Precondition: the content view containing R.id.toolbar must be set before this is
            // called.
            throw new IllegalArgumentException("R.id.toolbar is not defined in this layout");
        }

        setSupportActionBar(toolbar);
    }

    /**
     * Sets the custom font on every text and button of the content view.
     */
    protected void setCustomFonts() {
        setCustomFont(findViewById(android.R.id.content), Typeface.create(getString(R.string.setup_custom_font), Typeface.NORMAL));
    }

    private static void setCustomFont(View view, Typeface font) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setCustomFont(((ViewGroup) view).getChildAt(i), font);
            }
        }
    }

    @Override
    protected void handlePrimarySourceSwitch() {
        new StringBuilder().append(logTag + "handlePrimarySourceSwitch()... our class name is: ").append(getLocalClassName());
        if(!shouldSkipMainMenuReset()) {
            Bundle returnToMainMenu = new Bundle();
            returnToMainMenu.putBoolean("thePrimaryDeviceWasTakenByExternalInput", true);
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
            returnToMainMenu(returnToMainMenu);
        }
    }

    /**
     * Public final entry point, while subclasses may override the protected
     * setTranslucentStatus().
     */
    public final void setTranslucentStatusFlag(boolean on) {
        setTranslucentStatus(on);
    }


    /**
     * Listener that is told before {@link GarraBexAppCompatActivityWithOptions} launches the
     * Wifi Setup sequence.
     */
    public interface WifiTransitionListener {

        /**
         * Signals {@link GarraBexAppCompatActivityWithOptions} that WifiActivity is starting and
         * the activity being transitioned from should take any last actions.
         */
        void onWifiTransition();

        /**
         * Notifies {@link GarraBexAppCompatActivityWithOptions} that it should not transition
         * at this time.
         */
        boolean isTransitionBlocked();
    }

    /**
     * Set a callback listener to be notified before any Wifi Setup UI occurs from this point forward.
     *
     * @param listener {@link WifiTransitionListener} indicating that {@link GarraBexAppCompatActivityWithOptions}
     *                                               is about to initiate Wifi Setup.
     */
    public void setTransitionListener(WifiTransitionListener listener) {
        // Only one listener is kept; a new one replaces the old, and null removes it.
        transitionListener = listener;
    }

    /**
     * Handle launching the Wifi setup sequence from any {@link GarraBexAppCompatActivityWithOptions} from
     * the same place.
     */
    public void openWifiSetup() {
        // This makes sure that we can't launch two WifiActivity instances at once.
        if (!wifiActivityLaunched) {
            // Set before the listener runs and before the start, so a call made from inside
            // onWifiTransition() cannot launch a second WifiActivity.
            wifiActivityLaunched = true;

            // Notify that a Wifi transition is about to occur so the activity this might have been
            // called from can do any last actions.
            if (transitionListener != null) {
                transitionListener.onWifiTransition();
            }
            // The flag stays set until onCreate() or onResume() clears it.
            ActivityTransitions.startActivity(this, WifiActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
        }
    }

    /**
     * Shared behavior for activities that decide to leave the current activity to re-enter the main menu.
     */
    public void goToMainMenu() {
        // No extras are sent, unlike returnToMainMenu().
        openMainActivity(ActivityTransitions.TransitionType.SLIDE_LEFT);
    }

    /**
     * Makes the given extras this activity's result, for the activity that started it.
     */
    protected void setResultBundle(Bundle extras) {
        Intent result = new Intent();
        result.putExtras(extras);
        setResult(RESULT_OK, result);
    }

    /**
     * Finishes this activity with the given closing transition.
     */
    protected void finishWithTransition(ActivityTransitions.TransitionType transition) {
        finish();
        ActivityTransitions.overrideTransition(this, transition);
    }

    /**
     * Leaves this screen backwards: the closing transition slides back to the previous screen.
     * The caller finishes the activity.
     */
    protected void onBackNavigation() {
        ActivityTransitions.overrideTransition(this, ActivityTransitions.TransitionType.SLIDE_LEFT);
    }

    /**
     * Shared behavior for activities that decide to leave the current activity and return to the main menu.
     */
    protected void returnToMainMenu(Bundle extras) {
        startMainActivity(ActivityTransitions.TransitionType.SLIDE_LEFT, extras);
    }

    /**
     * Shared behavior for activities that decide to leave the current activity to return to the main activity.
     */
    protected void openMainActivity(ActivityTransitions.TransitionType direction) {
        ActivityTransitions.startActivity(this, MainActivity.class, direction);
    }

    /**
     * Shared behavior for activities that decide to leave the current activity to return to the main activity with extras.
     */
    protected void startMainActivity(ActivityTransitions.TransitionType direction, Bundle extras) {
        ActivityTransitions.startActivityWithExtras(this, MainActivity.class, direction, extras);
    }

    /**
     * Extras the next transitionToMainMenu hands to the main activity (null for none).
     */
    private Bundle mainMenuExtras;

    protected void setMainMenuExtras(Bundle extras) {
        mainMenuExtras = extras;
    }

    /**
     * Leaves for the main activity with the extras set before; reason says why the activity finishes.
     */
    protected void transitionToMainMenu(String reason) {
        startMainActivity(ActivityTransitions.TransitionType.SLIDE_LEFT, mainMenuExtras);
        mainMenuExtras = null;
        if (!isFinishing())
            finishWithReason(reason);
    }

    /**
     * Shared behavior for activities that decide to leave the current activity and return to the list of music services
     * they can use to get back to this activity.
     *
     * @param direction The type of transition to use between the current activity and the new activity.
     */
    protected void openSourceBrowser(ActivityTransitions.TransitionType direction) {
        Bundle extras = new Bundle();
        // The current zone goes in first. putAll() then copies this activity's intent extras, and
        // a key of the same name from the intent overwrites it.
        extras.putSerializable("com.solrovia.garrabex.speaker.extra.current_zone", GarraBexController.getInstance().getCurrentZone());
        if (getIntent() != null && getIntent().getExtras() != null) {
            extras.putAll(getIntent().getExtras());
        }

        ActivityTransitions.startActivityWithExtras(this, SourceBrowserActivity.class, direction, extras);
    }

    /**
     * Simple implementation of {@link GarraBexPlayerAppCompatActivity#onControllerCommandStart(PlaybackState)}
     * that prevents superclass from executing if GarraBex disabled.
     *
     * @param command The command that started.
     */
    @Override
    protected final void onControllerCommandStart(PlaybackState command) {

        // Checked on every call, so toggling GarraBex off takes effect on the next command.
        if (!ApplicationSingleton.isGarraBexDisabled()) {
            super.onControllerCommandStart(command);
        }
    }

    /**
     * Simple implementation of {@link GarraBexPlayerAppCompatActivity#onControllerCommandEnd(PlaybackState)}
     * that prevents superclass from executing if GarraBex disabled.
     *
     * @param command The command that ended.
     */
    @Override
    protected final void onControllerCommandEnd(PlaybackState command) {

        if (!ApplicationSingleton.isGarraBexDisabled()) {
            super.onControllerCommandEnd(command);
        }
    }


    @Override
    public void handleShowErrorMessage() {

        if (!shouldSkipMainMenuReset()) {

            Bundle returnToMainMenu = new Bundle();
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ShowErrorMessage", true);
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
            returnToMainMenu(returnToMainMenu);
        }
    }

    /**
     * Return to the main menu and let it show that the internet connection was lost.
     */
    @Override
    public void handleInternetConnectionLost() {

        if (!shouldSkipMainMenuReset()) {

            Bundle returnToMainMenu = new Bundle();
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ShowInternetConnectionLost", true);
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
            returnToMainMenu(returnToMainMenu);
        }
    }

    /**
     * Return to the main menu and let it show that the connection was lost.
     */
    @Override
    public void handleConnectionLost() {

        if (!shouldSkipMainMenuReset()) {

            Bundle returnToMainMenu = new Bundle();
            returnToMainMenu.putBoolean("theConnectionWasLost", true);
            returnToMainMenu.putBoolean("com.solrovia.garrabex.ResetToMainMenu", true);
            returnToMainMenu(returnToMainMenu);
        }
    }

    @Override
    public void onBackPressed() {

        // Order matters: a service root always goes to the source browser, even if it is also a
        // Now Playing root.
        if (isOptionsEnabled()) {
            openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        } else if (isNowPlayingRoot()) {
            openMainActivity(ActivityTransitions.TransitionType.SLIDE_LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        garraBexApp = ApplicationSingleton.getInstance();
        setupController = WifiSetupController.getInstance();
        updateManager = UpdateManager.getInstance();

        // Starts unlatched for each new instance.
        wifiActivityLaunched = false;

        // Used for the close activity broadcast and for the setup broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create a receiver for broadcasts related to the behavior this class provides.
        closeActivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the close action is registered below, so it is the only case handled.
                switch (action) {
                    case "com.solrovia.garrabex.action.close_activity":
                        String closeActivityExtra = intent.getStringExtra("com.solrovia.garrabex.extra.close_activity");
                        String lastServiceName = getServiceRootKey();

                        new StringBuilder().append(getLocalClassName())
                                .append(" GarraBexApplicationConstants.CLOSE_ACTIVITY_BROADCAST_ACTION - extra ").append(closeActivityExtra)
                                .append(", isFinishing(): ").append(isFinishing());

                        // Close when no extra is given, or when the extra matches this activity's service root.
                        if (!isFinishing()) {
                            if (closeActivityExtra != null) {
                                // The match compares text content. With a null service root key, a
                                // close request that carries an extra never closes this activity.
                                if (lastServiceName != null && closeActivityExtra.contentEquals(lastServiceName)) {
                                    finishWithReason(
                                            "com.solrovia.garrabex.action.close_activity with non-NULL extra."
                                    );
                                }
                            } else {
                                finishWithReason(
                                        "com.solrovia.garrabex.action.close_activity with NULL extra."
                                );
                            }
                        }
                }
            }
        };

        // Let this activity respond to close broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.action.close_activity");
        localBroadcastManager.registerReceiver(closeActivityReceiver, intentFilter);

        // Unless this activity skips main menu resets, a pending initialization sets up the session
        // and goes back to the main menu.
        if (!shouldSkipMainMenuReset()) {
            // When an initialization is pending, the session is set up and the app returns to the
            // main menu. The return skips the service-root timestamp below.
            if (garraBexApp.consumeInitialFlag()) {
                initializeSession();
                goToMainMenu();
                return;
            }
        } else {
            // Activities that skip the reset still initialize the application object with the
            // application context, but do not set up the session.
            garraBexApp.init(getApplicationContext());
        }

        if (isOptionsEnabled() && getServiceRootKey() != null) {
            new StringBuilder().append("onCreate() - ").append(getLocalClassName()).append(", mApp.putServiceRootActivated()");
            // Records in milliseconds when this activity became the root of its service, under the
            // key used by close broadcasts.
            garraBexApp.putCachedLong(getServiceRootKey(), System.currentTimeMillis());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(closeActivityReceiver);
        }

        if (isOptionsEnabled() && getServiceRootKey() != null) {
            new StringBuilder().append("onDestroy() - ").append(getLocalClassName()).append(", mApp.removeServiceRootActivated()");
            // Removed under the same condition it was stored, so the cached entry lives as long as
            // this activity.
            garraBexApp.removeCachedLong(getServiceRootKey());
        }

        zoneManager.removeZoneEventListener(zoneListener);
    }

    /**
     * For activities with options, this will handle taking the user back to the Now Playing screen currently
     * associated with the active zone.
     */
    public void onGoToOtherMenuButtonClicked(View v) {
        // Only acts when the active zone is playing or paused. A null source opens nothing.
        if (player.isPlaying(garraBexApp.getActiveZone()) || player.isPaused(garraBexApp.getActiveZone())) {
            MediaSource source = player.getMediaSource(garraBexApp.getActiveZone());

            // Pandora is started through its own activity with no extras; every other source goes
            // through launchNowPlaying().
            if (source != null && source != MediaSource.PANDORA_MEDIA) {
                garraBexApp.launchNowPlaying(this, source, ActivityTransitions.TransitionType.NO_ANIMATION);
            } else if (source == MediaSource.PANDORA_MEDIA) {
                // Just launch Pandora NowPlaying back up.
                ActivityTransitions.startActivityWithExtras(
                        this,
                        PandoraNowPlayingActivity.class,
                        ActivityTransitions.TransitionType.SLIDE_RIGHT,
                        null
                );
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        new StringBuilder().append(logTag + "onNewIntent() - ").append(getLocalClassName());
        super.onNewIntent(intent);

        ApplicationSingleton.bringTaskToFrontAndTransition(this, intent);

        if (isOptionsEnabled() && getServiceRootKey() != null) {
            new StringBuilder().append("onNewIntent() - ").append(getLocalClassName()).append(", mApp.putServiceRootActivated()");
            // A reused instance brought back by a new intent refreshes its service-root timestamp.
            garraBexApp.putCachedLong(getServiceRootKey(), System.currentTimeMillis());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button follows the same routing as the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        // Read before super.onResume() runs, so the value used below is the one present when the
        // resume began.
        boolean bTransitionFromNotification = player.isTransitionFromNotification();
        super.onResume();
        isResumed = true;
        // Re-arms openWifiSetup() each time this activity returns to the foreground.
        wifiActivityLaunched = false;

        // Registered on resume rather than create, so the listener exists only once the activity
        // has been in front.
        registerZoneListener();

        new StringBuilder().append(logTag + "onResume() - bTransitionFromNotification: ").append(bTransitionFromNotification);

        ZoneId currentZone;
        if (bTransitionFromNotification) {
            ZoneId currentlyShownNotificationZone = player.getNotificationZone();
            new StringBuilder().append(logTag + "onResume() - currentlyShownNotificationZone: ").append(currentlyShownNotificationZone);
            new StringBuilder().append(logTag + "onResume() - mApp.getCurrentZone(): ").append(garraBexApp.getActiveZone());

            // When the notification's zone is already active, the usual Now Playing route is
            // reused. Otherwise the active zone switches first.
            if (currentlyShownNotificationZone == garraBexApp.getActiveZone()) {
                // Go to Now Playing since we were just in it, using the standard behavior for that on this UI
                onGoToOtherMenuButtonClicked(null);
            } else {
                // The zone is switched before launching, so Now Playing and the checks below use
                // the notification's zone.
                garraBexApp.setZone(currentlyShownNotificationZone);
                garraBexApp.launchNowPlayingSlide(this, player.getMediaSource(currentlyShownNotificationZone));
            }
        }

        // Read after any zone switch above, so the close check uses the zone now active.
        currentZone = garraBexApp.getActiveZone();
        MediaSource sourceEnum = player.getMediaSource(currentZone);
        ApplicationSingleton.MusicServiceType serviceEnum = ApplicationSingleton.getServiceForSource(sourceEnum);
        MediaSource previousSourceEnum = player.getPreviousMediaSource(currentZone);
        ApplicationSingleton.MusicServiceType previousServiceEnum = ApplicationSingleton.getServiceForSource(previousSourceEnum);

        boolean bWeArePlaying = player.isPlaying(currentZone);
        boolean bWeArePaused = player.isPaused(currentZone);

        boolean bWeArePlayingOrPaused = bWeArePlaying || bWeArePaused;
        boolean bWeAreNeitherPlayingNorPaused = !bWeArePlaying && !bWeArePaused;

        // A source that maps to no service (null) never counts as another service.
        boolean bWeArePlayingAnotherService = (serviceEnum != null && !serviceEnum.equals(getActiveService()));
        // True when a previous service is known and differs from this activity's service. For
        // example, a stopped zone that last played another service gives true.
        boolean bWeHavePlayedServiceBefore = (previousServiceEnum != null && !previousServiceEnum.equals(getActiveService()));

        new StringBuilder().append("onResume() - ").append(getLocalClassName()).append(", zoneEnum: ").append(currentZone)
                .append(", bWeArePlaying: ").append(bWeArePlaying).append(", bWeArePaused: ").append(bWeArePaused)
                .append(", sourceEnum: ").append(sourceEnum).append(", serviceEnum: ").append(serviceEnum)
                .append(", previousSourceEnum: ").append(previousSourceEnum).append(", previousServiceEnum: ").append(previousServiceEnum)
                .append(", bWeArePlayingAnotherService: ").append(bWeArePlayingAnotherService)
                .append(", bWeHavePlayedServiceBefore: ").append(bWeHavePlayedServiceBefore)
                .append(", bWeArePlayingOrPaused: ").append(bWeArePlayingOrPaused)
                .append(", bWeAreNeitherPlayingNorPaused: ").append(bWeAreNeitherPlayingNorPaused);

        // We close the Now Playing UI when:
        // 1. The active zone is playing or paused another service.
        // 2. The active zone has stopped and the previous service was another one.
        // 3. The active zone has stopped and its current service is another one.
        // 4. The active zone no longer has any playback source.
        if ((bWeArePlayingOrPaused && bWeArePlayingAnotherService) || (bWeAreNeitherPlayingNorPaused && bWeHavePlayedServiceBefore) || (bWeAreNeitherPlayingNorPaused && bWeArePlayingAnotherService) || sourceEnum == MediaSource.NO_MUSIC_SOURCE) {
            // Only calls the hook. The base class leaves the UI open unless a subclass overrides
            // closeNowPlayingUIIfNeeded().
            closeNowPlayingUIIfNeeded();
        }
    }

    @Override
    public void exitApplication() {
        Bundle extras = new Bundle();
        extras.putBoolean("com.solrovia.garrabex.ExitApplication", true);
        // The main activity performs the exit when it receives the ExitApplication flag.
        startMainActivity(ActivityTransitions.TransitionType.DEVICE_DEFAULT, extras);
    }

    @Override
    protected void resetToMainMenu() {
        // The controller is reset before the main activity opens.
        zoneManager.reset();
        openMainActivity(ActivityTransitions.TransitionType.DEVICE_DEFAULT);
    }
}
