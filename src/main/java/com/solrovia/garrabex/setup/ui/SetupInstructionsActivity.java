package com.solrovia.garrabex.setup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ConnectionListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.setup.another.AnotherSetupActivity;
import com.solrovia.garrabex.setup.caprica.CapricaSetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import app.setup2.InAppSetupInstructionsFragment;
import app.setup2.LocationPermissionFragment;
import app.setup2.PermissionCheckFragment;
import app.setup2.SlideTwoFragment;
import app.setup2.TroubleshootingFragment;
import app.setup2.SlideSevenFragment;
import app.setup2.SlideFourFragment;
import app.setup2.SlideThreeFragment;
import app.setup2.SlideOneFragment;
import app.setup2.ManualSlideTwoFragment;
import app.setup2.AppSettingsFragment;
import app.setup2.ManualSlideThreeFragment;
import app.setup2.SetupAnotherFragment;

import app.ui.Toggleable;

import garrabex.setup.CountdownCallback;
import garrabex.setup.CountdownUtils;
import garrabex.setup.WifiSetupController;

import wifi.setup.WifiSetupViewModel;

/**
 * The {@code SetupInstructionsActivity} class, an extension of {@link GarraBexAppCompatActivityWithOptions}, will manage the process of In-App setup.
 *
 * This class will listen to broadcast messages from the In-App Setup UI Slides and navigate to the appropriate slides - CapricaSetupActivity
 * will then pick up the setup flow. It also handles the case when "Setup Another" devices are made.
 */
public class SetupInstructionsActivity extends GarraBexAppCompatActivityWithOptions implements ConnectionListener {
    /**
     * Package name
     */
    private final String packageName = "com.solrovia.garrabex";

    /**
     * String constant for building the logging tag monitoring the state of SetupInstructionsActivity
     */
    private final String logTag = "SetupInstructionsActivity - ";


    /**
     * Manages the fragments (slides) displayed by this activity.
     */
    private FragmentManager fragmentManager;

    /**
     * Manages local broadcasts for receiving events when a slide should be shown.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Captures messages broadcasted by the UI slides.
     */
    private BroadcastReceiver setupReceiver;

    /**
     * Returns whether a connection to the device is in progress.
     */
    @Override
    protected boolean isBackNavigationEnabled() {
        // True from connectToScanResult until the slide-eight scan is stopped or navigateByState
        // hands off to CapricaSetupActivity.
        return connectingToDevice;
    }

    /**
     * Instance of the wifi manager used to read the connection info and scan results.
     */
    private WifiManager wifiManager;

    /**
     * Receives the scan results on Android versions below R.
     */
    private BroadcastReceiver wifiScanReceiver;

    /**
     * Receives the scan results on Android R and above.
     */
    private WifiManager.ScanResultsCallback scanResultsCallback;

    /**
     * Singleton reference to get controller and application information
     */
    private ApplicationSingleton deviceManager;

    /**
     * Object capturing the state of the current setup process in progress.
     */
    private WifiSetupController setupState;

    /**
     * Information about user's wifi connection state
     */
    private WifiInfo connectionInfo = null;

    /**
     * List of messages sent by GarraBex slides which will be consumed upon activity resuming.
     */
    private ArrayList pendingIntents = new ArrayList();

    /**
     * Helper variables used to track information about Wifi scans and the communication with the
     * GarraBex device.
     */
    private List scanResults = new ArrayList();
    private String currentSsid = "";
    private boolean slideEightScanStarted = false;
    private boolean connectingToDevice = false;
    /**
     * True means no scan is awaiting processing. startWifiSetup clears it and processScanResults
     * sets it again.
     */
    private boolean scanFinished = true;
    /**
     * Set in onPause and cleared in onResume. While true, slide actions are queued and manual
     * slides, scan stops and polling are deferred through the pending flags.
     */
    private boolean paused = false;
    private boolean pendingManualSlide = false;
    private boolean pendingScanStop = false;
    private boolean pendingPolling = false;
    /**
     * Guards onNetworkReady and checkConnectedNetwork from running navigateByState twice. It is
     * reset in onResume and when navigateByState stays on this activity.
     */
    private boolean navigating = false;
    /**
     * True between startWifiSetup and either the first handled result or the 8-second timeout.
     * Whichever comes first clears it, so the timeout then does nothing.
     */
    private boolean scanning = false;

    /**
     * Helper variables used to track information about the intent delivered to the SetupInstructionsActivity
     * when a "Setup Another Device" flow is in progress.
     */
    private boolean fromAnotherSetup = false;
    private Bundle intentExtras = null;

    /**
     * Countdown timers for events related to the slide screens.
     */
    private CountDownTimer slideEightTimer;
    private CountDownTimer connectionTimer;
    private CountDownTimer spareTimer;
    private CountDownTimer scanTimer;

    /**
     * View model for communicating with the ViewModel layer for Wifi Setup.
     */
    private WifiSetupViewModel setupViewModel;

    /**
     * Create the SetupInstructionsActivity object that will host the step by step
     * instructions to connect to the speaker.
     *
     * @param savedInstance {@link Bundle} saved instance of the SetupInstructionsActivity object
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        // Implement parent functionality
        super.onCreate(savedInstance);

        // Setup the content view.  This is where the setup wizard begins
        setContentView(ResourceIdsSetOne.activity_setup_instructions);

        setupToolbar();

        // Hide the action bar
        setActionBarVisible(false);

        // Get access to the fragment manager for displaying fragments on this activity
        fragmentManager = getSupportFragmentManager();

        // Add the actions that this activity will be responsible for
        IntentFilter isActivity = new IntentFilter();

        // In-App Setup Instructions
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_zero");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_one");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_two");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_three");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_four");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_five");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_six");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_seven");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_eight");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_nine");

        // Manual Setup Instructions
        isActivity.addAction("com.solrovia.garrabex.setup.ui.manual_setup_instructions_slide_one");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.manual_setup_instructions_slide_two");
        isActivity.addAction("com.solrovia.garrabex.setup.ui.manual_setup_instructions_slide_three");

        // Setup Another Device
        isActivity.addAction("com.solrovia.garrabex.setup.caprica.view.setup_another_slide_one");
        isActivity.addAction("com.solrovia.garrabex.setup.caprica.view.setup_another_close");

        // Exit out of setup
        isActivity.addAction("com.solrovia.garrabex.setup.ui.close_caprica_setup_activity");

        //Listen for if the app should go back to slide seven
        isActivity.addAction("com.solrovia.garrabex.setup.ui.pop_fragment_to_in_app_setup_instructions_slide_seven_fragment");


        setupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // This does not return, so the action still reaches the paused check and the
                // switch. The switch has no case for it.
                if(intent.getAction().equals("com.solrovia.garrabex.setup.ui.close_caprica_setup_activity")){
                    SetupInstructionsActivity.this.finish();
                }

                // Handled before the paused check, so this action runs even while paused and is
                // never queued.
                if(intent.getAction().equals("com.solrovia.garrabex.setup.ui.pop_fragment_to_in_app_setup_instructions_slide_seven_fragment")){
                    popSlides();
                    return;}


                // Slide actions arriving while paused are stored in pendingIntents instead of
                // changing the slides.
                if (paused) {
                    // queue up the fragment taps and deal with them in resume
                    pendingIntents.add(intent);
                    return;
                }

                if (intent.getAction() != null) {
                    /*
                     * Handle the UI for the different fragments (slides) that we have in the
                     * setup process.
                     */

                    switch (intent.getAction()) {
                        // Setup Another
                        case "com.solrovia.garrabex.setup.caprica.view.setup_another_slide_one":
                            showSetupAnotherSlideOne();
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_five":
                            showSlideFive();
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_four":
                            showSlideFour();
                            break;

                        // Begin the setup process
                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_nine":
                            startWifiSetup();
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_zero":
                            showSlideZero();
                            break;

                        case "com.solrovia.garrabex.setup.caprica.view.setup_another_close":
                            finishSetupAnother(true);
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_one":
                            showSlideOne();
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_six":
                            // The current network and its scan results are recorded before slide
                            // six is shown.
                            WifiSetupController.getInstance().startSearch();
                            recordConnectedNetwork();
                            showSlideSix();
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_two":
                            showSlideTwo();
                            break;

                        case "com.solrovia.garrabex.setup.ui.manual_setup_instructions_slide_three":
                            updateSsidFromConnection();
                            showManualSlideFive();
                            break;

                        case "com.solrovia.garrabex.setup.ui.manual_setup_instructions_slide_one":
                            showManualSlideThree();
                            break;

                        case "com.solrovia.garrabex.setup.ui.manual_setup_instructions_slide_two":
                            showManualSlideFour();
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_eight":
                            showSlideEight();
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_seven":
                            // The action bar was hidden in onCreate and is shown from slide seven
                            // on.
                            setActionBarVisible(true);
                            updateSsidFromConnection();
                            showSlideSeven();
                            break;

                        case "com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_three":
                            showSlideThree();
                            break;
                    }
                }
            }
        };

        // Create an instance of the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Register our actions that we previously setup with the broadcast manager
        localBroadcastManager.registerReceiver(setupReceiver, isActivity);

        // Get a singleton reference to the application manager
        deviceManager = ApplicationSingleton.getInstance();

        // access the SetupController so we can capture information about the setup process
        setupState = WifiSetupController.getInstance();

        // Wire up the viewModel to keep track of state for setup.
        setupViewModel = (WifiSetupViewModel) ViewModelProviders.of(this).get(WifiSetupViewModel.class);

        // Instantiate the Wifi system to get access to the wifi configurations of the device
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Set up the fragments we expect to transition to from here:
        if (savedInstance == null) {
            // Only on a fresh start. On recreation the fragment manager restores the back stack,
            // and adding the first slide again would duplicate it.
            showFirstSlide();
        }

        // Configure polling for connection changes
        resumePolling();

        observeWifiState();

        // Prepare the listener for the results of wifi scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The callback unregisters itself after its first delivery, so each registration in
            // startWifiSetup yields one result.
            scanResultsCallback = new WifiManager.ScanResultsCallback() {
                @Override
                public void onScanResultsAvailable() {
                    List scanResults = wifiManager.getScanResults();
                    handleScanResults(scanResults);
                    wifiManager.unregisterScanResultsCallback(this);
                }
            };
        } else {
            // Like the R callback, this receiver unregisters itself after its first delivery.
            // createScanTimeout unregisters it when the timeout fires while scanning is still true.
            wifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    List scanResults = wifiManager.getScanResults();
                    handleScanResults(scanResults);
                    getApplicationContext().unregisterReceiver(this);
                }
            };
        }
        scanTimer = createScanTimeout();
    }


    /**
     * Helper method that will transition to slide zero.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideZero() {
        // Action and tag numbers are one below the fragment class numbers. For example, the slide
        // zero action and tag show SlideOneFragment, and slide one shows SlideTwoFragment.
        showFragment(new SlideOneFragment(), "InAppSetupInstructionsSlideZero");
    }

    /**
     * Helper method that will show slide one of the in-app setup instructions.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideOne() {
        showFragment(new SlideTwoFragment(), "InAppSetupInstructionsSlideOne");
    }

    /**
     * Helper method that will show slide two of the in-app setup instructions.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideTwo() {
        showFragment(new SlideThreeFragment(), "InAppSetupInstructionsSlideTwo");
    }

    /**
     * Helper method that will show slide three of the in-app setup instructions.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideThree() {
        showFragment(new SlideFourFragment(), "InAppSetupInstructionsSlideThree");
    }

    /**
     * Helper method that will show slide four of the in-app setup instructions.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideFour() {
        PermissionCheckFragment slideFour = new PermissionCheckFragment();
        showFragment(slideFour, "InAppSetupInstructionsSlideFour");
    }

    /**
     * Helper method that will show slide five of the in-app setup instructions.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideFive() {
        LocationPermissionFragment slideFive = new LocationPermissionFragment();
        showFragment(slideFive, "InAppSetupInstructionsSlideFive");
    }

    /**
     * Helper method that will show slide six of the in-app setup instructions.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideSix() {
        showFragment(new SlideSevenFragment(), "InAppSetupInstructionsSlideSix");
    }

    /**
     * Helper method that will show slide seven of the in-app setup instructions.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideSeven() {
        TroubleshootingFragment fragment = new TroubleshootingFragment();
        showFragment(fragment, "InAppSetupInstructionsSlideSeven");
    }

    /**
     * Helper method that will show slide eight of the in-app setup instructions.
     *
     * This should be generically called from the intent's action
     */
    private void showSlideEight() {
        showFragment(new InAppSetupInstructionsFragment(), "InAppSetupInstructionsSlideEight");
    }

    /**
     * Helper method that will show the manual setup slide three, unless a manual slide
     * from three to five is already on top.
     *
     * This should be generically called from the intent's action.
     */
    private void showManualSlideThree() {
        ManualSlideTwoFragment fragment = new ManualSlideTwoFragment();

        // Skips when manual slide three, four or five is already on top, so repeated failed scans
        // do not stack more manual slides.
        if (getCurrentSlideName() != null && !getCurrentSlideName().equals("ManualSetupInstructionsSlideThree")
                && !getCurrentSlideName().equals("ManualSetupInstructionsSlideFour")
                && !getCurrentSlideName().equals("ManualSetupInstructionsSlideFive")) {
            showFragment(fragment, "ManualSetupInstructionsSlideThree");
        }
    }

    /**
     * Helper method that will show the manual setup slide four.
     *
     * This should be generically called from the intent's action.
     */
    private void showManualSlideFour() {
        AppSettingsFragment fragment = new AppSettingsFragment();
        showFragment(fragment, "ManualSetupInstructionsSlideFour");
    }

    /**
     * Helper method that will show the manual setup slide five.
     *
     * This should be generically called from the intent's action.
     */
    private void showManualSlideFive() {
        ManualSlideThreeFragment fragment = new ManualSlideThreeFragment();
        showFragment(fragment, "ManualSetupInstructionsSlideFive");
    }

    /**
     * Helper method that will show the first slide of the "Setup Another" flow.
     */
    private void showSetupAnotherSlideOne() {
        SetupAnotherFragment fragment = new SetupAnotherFragment();
        showFragment(fragment, "SetupAnotherFragmentSlideFirst");
    }

    /**
     * Helper method that notifies the startup permission screen and leaves this activity.
     *
     * @param removeFlags false, if the searching flag of the setup state should be reset.
     */
    private void finishSetupAnother(boolean removeFlags) {
        // Notify the startup permission screen
        localBroadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.startup.startup_permission_fragment"));

        // False clears the searching flag and true leaves it. The close action passes true, and
        // onResume passes false after a successful setup.
        if (!removeFlags) {
            // Reset setup flags to false.
            setupState.setSearching(false);
        }

        // Finish setup.
        exitSetup();
    }

    /**
     * Helper method that registers the listener handling slide dismissals on the ViewModel.
     */
    private void observeWifiState() {
        setupViewModel.connectToDevice(dismissed -> onSlideDismissed(dismissed), false);
    }

    /**
     * Get the label of the current screen from the back stack.
     *
     * @return The name of the slide currently shown.
     */
    private String getCurrentSlideName() {
        // Requires at least one back stack entry. With zero entries, getBackStackEntryAt(-1)
        // throws. The name is the tag passed to showFragment.
        int lastSlide = fragmentManager.getBackStackEntryCount();
        return fragmentManager.getBackStackEntryAt(lastSlide - 1).getName();
    }

    /**
     * Starts or restarts the polling of the connection info.
     */
    private void resumePolling() {
        startConnectionPolling();
    }

    /**
     * Show or hide the action bar for a particular fragment
     *
     * @param show - true, if the action bar should be shown. False, if the view
     *             should be hidden.
     */
    private void setActionBarVisible(boolean show) {
        // Get a reference to activities action bar.
        ActionBar actionBar = getSupportActionBar();

        if (null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(show);

            actionBar.setDisplayHomeAsUpEnabled(show);

            actionBar.setHomeButtonEnabled(show);
        }
    }

    @Override
    public void onBackPressed() {
        // Get the latest backstack as a result of a back selection from the user
        int count = fragmentManager.getBackStackEntryCount();

        //When there is only one slide, leave the setup
        if (count == 1) {
            exitSetup();
        }

        if (count >= 1){
            final String lastFragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();

            Fragment topFragment = fragmentManager.findFragmentByTag(lastFragmentTag);
            boolean visibility = true;
            // A Toggleable top fragment can block back navigation by returning false from
            // isToggled.
            if (topFragment instanceof Toggleable){
                visibility = ((Toggleable)topFragment).isToggled();
            }
            // Only handle the back navigation if the top fragment allows it
            if (visibility){
                if (topFragment != null) {
                    // The first slide depends on the brand, matching showFirstSlide. Back from it
                    // leaves setup.
                    if ((isDishLikeDevice() && lastFragmentTag.contains("InAppSetupInstructionsSlideZero"))
                            || (!isDishLikeDevice() && lastFragmentTag.contains("InAppSetupInstructionsSlideOne"))) {
                        // Exit out of setup when the top fragment is the first slide
                        exitSetup();
                    } else if (lastFragmentTag.contains("InAppSetupInstructionsSlideSeven")) {
                        // In the setup another flow, AnotherSetupActivity is started with the
                        // extras saved in onNewIntent. Otherwise popBackStackImmediate runs only when the connecting
                        // state is null or false.
                        if (fromAnotherSetup) {
                            // If we are setting up another device, send back to "another" activity
                            ActivityTransitions.startActivityWithExtras(this, AnotherSetupActivity.class, ActivityTransitions.TransitionType.SLIDE_LEFT,intentExtras);
                        } else if(setupViewModel.getConnectingState().getValue() == null || (setupViewModel.getConnectingState().getValue() != null && !(Boolean) setupViewModel.getConnectingState().getValue())) {
                            // Back is ignored while the user is connecting
                            fragmentManager.popBackStackImmediate();
                        }
                    } else if (lastFragmentTag.contains("ManualSetupInstructionsSlideFive")) {
                        // popBackStackImmediate runs only when the scanning state is null or false.
                        if(setupViewModel.getScanningState().getValue() == null || (setupViewModel.getScanningState().getValue() != null && !(Boolean) setupViewModel.getScanningState().getValue())) {
                            fragmentManager.popBackStackImmediate();
                        }
                    } else {
                        // The slide-eight timer is cancelled first so its 30-second check cannot
                        // fire after leaving that slide.
                        cancelScanTimer();
                        fragmentManager.popBackStackImmediate();
                    }
                } else {
                    cancelScanTimer();
                    fragmentManager.popBackStackImmediate();
                }
            }
        }
    }

    private void recordConnectedNetwork() {
        if (null != wifiManager) {
            // Get the SSID of the current connection
            String ssid = wifiManager.getConnectionInfo().getSSID();
            // Check if we already have the network recorded, or not.
            if (null != ssid && !setupViewModel.isNetworkSaved(ssid)) {
                // Saves the current SSID with the visible scan results only the first time that
                // SSID is seen.
                setupViewModel.saveNetworks(ssid, wifiManager.getScanResults());
            }
        }
    }

    /**
     * Method called whenever a scan has returned. Will process scan results here
     */
    private void handleScanResults(List scans) {
        // Record the scans for the current network if it is not saved yet
        if (currentSsid.length() > 1 && !setupViewModel.isNetworkSaved(currentSsid)) {
            // Records scans only once per SSID, and only once currentSsid holds more than one
            // character.
            setupViewModel.saveNetworks(currentSsid, scans);
        }

        // Cancel this scan timer so it doesn't time out
        if (scanning) {
            scanning = false;
            if (scanTimer != null) {
                scanTimer.cancel();
            }
        }

        // Add only the access points whose BSSID is not already known
        ArrayList<ScanResult> newScanResults = new ArrayList<>();
        // Merges by BSSID into the list cleared in startWifiSetup, so repeated deliveries do not
        // add duplicates. For example, existing A,B plus incoming B,C adds only C, giving A,B,C.
        for (Object scanResult: scans) {
            boolean found = false;
            for (Object existingResult: scanResults) {
                if (((ScanResult)existingResult).BSSID.equals(((ScanResult)scanResult).BSSID )) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                newScanResults.add(((ScanResult) scanResult));
            }
        }
        scanResults.addAll(newScanResults);
        // This passes the field itself, so inside processScanResults the parameter and
        // this.scanResults are the same list.
        processScanResults(scanResults);
    }

    /**
     * Helper method to start the connection polling for watching wifi changes at the connection info level.
     */
    private void startConnectionPolling() {
        // While paused, the restart is only recorded in pendingPolling, which ends the 2-second
        // loop until onResume starts it again.
        if (paused) {
            pendingPolling = true;
        } else if (connectionTimer == null) {
            // Create a countdown that finishes after 2 seconds.
            connectionTimer = setupViewModel.startTimer(2000, 2000, new CountdownCallback() {
                @Override
                public void onFinish() {
                    // connectionInfo is refreshed every cycle, even when paused.
                    // updateSsidFromConnection and checkConnectedNetwork read this cached value,
                    // so it can be up to 2 s old.
                    connectionInfo = wifiManager.getConnectionInfo();
                    if (!paused) {
                        checkConnectedNetwork(false);
                    }

                    // Once completed, run the countdown again.
                    startConnectionPolling();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    CountdownUtils.tick(this,millisUntilFinished);
                }
            });
            connectionTimer.start();
        } else {
            // Start the countdown again.
            connectionTimer.start();
        }
    }

    /**
     * Processes the set of scan results.
     * Will either attempt to automatically connect to a garrabex device, or continues searching
     * depending on the state of the setup process.
     */
    private void processScanResults(List scanResults) {
        // Only the first delivery after startWifiSetup is processed, because scanFinished is set
        // here. While paused nothing is processed and scanFinished stays false, so a later
        // delivery after resuming can still run.
        if (!scanFinished && !paused) {
            scanFinished = true;

            // Filter out the access points of devices that are already known.
            filterKnownDevices(scanResults);

            // Build a description of each access point found
            for (int i = 0; i < this.scanResults.size(); i++) {
                String entry = "(" + (i + 1) + ") " + ((ScanResult) this.scanResults.get(i)).SSID + ": "
                        + ((ScanResult) this.scanResults.get(i)).BSSID;
            }

            // Proceed with handling the connection or continuing to scan
            if (null != setupState.getConnectedDevice()) {
                // Count the access points of saved networks.
                int saveCount = 0;
                for (ScanResult scan: (List<ScanResult>)this.scanResults) {
                    if (setupViewModel.isNetworkSaved(scan.SSID)) {
                        saveCount += 1;
                    }
                }

                // If there are multiple saved access points, show the multi setup instructions.
                if (saveCount > 1) {
                    showMultiSetupInstruction();
                } else {
                    selectSetupNetwork(this.scanResults);
                }

            } else {
                selectSetupNetwork(this.scanResults);
            }
        }
    }

    /**
     * Removes from the given scan results the access points that belong to known device groups
     * and stores the remaining ones.
     *
     * @param scans The list of scans
     */
    private void filterKnownDevices(List scans) {
        List deviceGroups = GarraBexController.getInstance().getDeviceGroups(deviceManager.getDeviceFilter(), SortOrder.ALPHABETICAL);
        if (deviceGroups != null) {
            // Copy before clearing, because scans is normally this.scanResults itself (see
            // handleScanResults). Clearing first would empty both lists. Removing from the copy
            // also leaves the list being iterated unchanged.
            List remainingScans = new ArrayList<>();
            remainingScans.addAll(scans);
            for (DeviceGroup deviceGroup : (List<DeviceGroup>) deviceGroups) {
                for (ScanResult scanResult : (List<ScanResult>) scans) {
                    // Groups with a null or empty MAC list are skipped. The BSSID goes through
                    // toMacAddress before comparing.
                    if (deviceGroup.getMacAddresses() != null && !deviceGroup.getMacAddresses().isEmpty()) {
                        String macAddress = setupViewModel.getBssid(scanResult.BSSID);
                        if (deviceGroup.getMacAddresses().contains(macAddress)) {
                            remainingScans.remove(scanResult);
                        }
                    }
                }
            }
            scanResults.clear();
            scanResults.addAll(remainingScans);
        }
    }

    /**
     * Cleanly dismisses the setup activity, effectively going back to the activity that
     * launched it.
     */
    private void exitSetup() {
        // Remove the timer
        cancelScanTimer();

        // Send activity dismissal and finish
        ActivityTransitions.overrideTransition(this, ActivityTransitions.TransitionType.SLIDE_LEFT);
        finishAfterTransition();
    }

    /**
     * Helper method that will start the connection process to the access point.
     *
     * @param result The selected {@link ScanResult}.
     */
    private void connectToScanResult(ScanResult result) {

        // Set before processScanResult so back navigation already sees a connection in progress.
        connectingToDevice = true;

        setupViewModel.processScanResult(result);
    }

    /**
     * Shows the first slide depending the device type.
     */
    private void showFirstSlide() {
        if (isDishLikeDevice()) {
            showSlideZero();
        } else {
            showSlideOne();
        }
    }

    /**
     * Shows the setup instruction about fixing multiple connections.
     */
    private void showMultiSetupInstruction() {
        // Every saved access point seen in this scan is removed before CapricaSetupActivity takes
        // over at IN_APP_MULTI_SETUP_INSTRUCTION. checkConnectedNetwork and onZoneEvent skip that
        // step.
        ArrayList<ScanResult> allSaveScans = new ArrayList<>();
        for (ScanResult scanResult : (List<ScanResult>) scanResults) {
            if (setupViewModel.isNetworkSaved(scanResult.SSID)) {
                allSaveScans.add(scanResult);
            }
        }
        setupViewModel.removeNetworks(allSaveScans);

        // Start activity to show multiple device setup instructions
        setupState.setSetupStep(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION);
        ActivityTransitions.startActivity(this, CapricaSetupActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
    }

    /**
     * Helper method that will select the first saved network in the list
     * and connect to its scan result.
     * @param scans The list of scans
     */
    private void selectSetupNetwork(List scans) {
        // The first saved network in list order wins. With none, the slide-eight scan stops and
        // manual slide three is shown, or deferred to onResume if paused.
        for (Object scanResult : scans) {
            if (setupViewModel.isNetworkSaved(((ScanResult) scanResult).SSID)) {
                connectToScanResult((ScanResult) scanResult);
                return;
            }
        }

        // Otherwise there are no devices to be found, so stop scanning, and show the manual setup slides.
        updateSlideEightScan(false);
        if (paused) {
            pendingManualSlide = true;
        } else {
            showManualSlideThree();
        }
    }

    private CountDownTimer createScanTimeout() {
        // The timeout is 8000 ms. If no results arrived, it unregisters the listener matching the
        // SDK level and then handles whatever getScanResults already holds. This lets
        // setup continue without a fresh scan.
        return setupViewModel.startTimer(8000, 8000, new CountdownCallback() {
            @Override
            public void onFinish() {
                if (scanning) {
                    scanning = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        wifiManager.unregisterScanResultsCallback(scanResultsCallback);
                    } else {
                        getApplicationContext().unregisterReceiver(wifiScanReceiver);
                    }
                    if (scanTimer != null) {
                        scanTimer.cancel();
                    }
                    List scanResults = wifiManager.getScanResults();
                    handleScanResults(scanResults);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                CountdownUtils.tick(this, millisUntilFinished);
            }
        });
    }

    /**
     * Helper method to update the SSID of the user's connected device.
     */
    private void updateSsidFromConnection() {
        // Updated only when connectionInfo is non-null and isNetworkConnected accepts its BSSID.
        // Otherwise the previous value stays.
        if (null != connectionInfo && setupViewModel.isNetworkConnected(connectionInfo.getBSSID())) {
            currentSsid = setupViewModel.getSecurityType(connectionInfo.getSSID());
        }
    }

    /**
     * Helper method that continues the setup once the wifi state reports true.
     * @param state, the reported wifi state.
     */
    private void onReconnectCheck(Boolean state) {
        if (state) {
            onNetworkReady();
        }
    }

    /**
     * Helper method that will start the scan for setup networks.
     */
    private void startWifiSetup() {
        // Ensure that the user is not already connecting
        if(setupViewModel.getConnectingState().getValue() == null || (setupViewModel.getConnectingState().getValue() != null && !(Boolean) setupViewModel.getConnectingState().getValue())) {
            // Reset the scan results before scanning again
            scanResults.clear();

            // Location must be enabled and both permissions granted. Location off shows a toast. A
            // missing permission returns without any message.
            if (deviceManager.isLocationEnabled()) {
                if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)) {

                    // Order matters here. scanFinished is reset so results can be processed, and
                    // scanning and scanTimer are set before registering so a fast result can
                    // cancel the timeout.
                    scanFinished = false;
                    slideEightScanStarted = false;

                    int version = Build.VERSION.SDK_INT;
                    scanning = true;
                    scanTimer.start();
                    updateSlideEightScan(true);
                    updateSsidFromConnection();
                    if (version >= Build.VERSION_CODES.R) {
                        registerScanCallback();
                    } else {
                        registerScanReceiver();
                    }
                }

            } else {
                // If the location is not enabled, put up a toast
                Toast.makeText(this, getResources().getString(StringResourceIds.location_disabled_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Wrapper around updates to slide eight while it is displayed.
     *
     * @param isEnabled true, to start the slide eight timeout; false, to stop it.
     */
    private void updateSlideEightScan(boolean isEnabled) {
        // Both branches do nothing unless slide eight is the top back stack entry. Starting and
        // stopping the slide-eight scan from any other slide is therefore a no-op, and
        // connectingToDevice is then left as it was.
        if (getCurrentSlideName() == null || !getCurrentSlideName().equals("InAppSetupInstructionsSlideEight")) {
            return;
        }
        if (isEnabled) {
            // slideEightScanStarted stops a second 30-second timer from being created while one
            // runs. Any older timer is cancelled first.
            if (!slideEightScanStarted) {
                cancelScanTimer();
                // After 30 s, the connection is checked with stopScan true. The scan is then
                // stopped and the connecting state cleared, whatever that check did.
                slideEightTimer = setupViewModel.startTimer(30000, 30000, new CountdownCallback() {
                    @Override
                    public void onFinish() {
                        checkConnectedNetwork(true);
                        updateSlideEightScan(false);
                        setupViewModel.setConnecting(false);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        CountdownUtils.tick(this, millisUntilFinished);
                    }
                });

                // Begin the scan timer
                slideEightTimer.start();

                // Set the flag to indicate we are scanning
                slideEightScanStarted = true;

                // Set the connecting state on the view model
                setupViewModel.setConnecting(true);
            }
        } else {
            // Stopping also clears connectingToDevice, so isBackNavigationEnabled returns false
            // again.
            cancelScanTimer();
            slideEightScanStarted = false;
            connectingToDevice = false;
        }
    }

    /**
     * Helper method that continues the setup if the current connection is to a saved network.
     * @param stopScan true, to stop the slide eight scan when the network is not saved.
     */
    private void checkConnectedNetwork(boolean stopScan) {
        if (null != connectionInfo) {
            // Continues only when connected to a saved network and the step is not a multi screen.
            // With a network that is not saved and stopScan true, the scan stop is deferred to
            // onResume if paused.
            if (setupViewModel.isNetworkConnected(setupViewModel.getSecurityType(connectionInfo.getBSSID()))) {
                if (setupViewModel.isNetworkSaved(setupViewModel.getSecurityType(connectionInfo.getSSID()))) {
                    if (setupState.getSetupStep() != null && (!setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN) &&
                            !setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION))) {
                        if (!navigating) {
                            navigating = true;
                            recordScanResults();
                            navigateByState();
                        }
                    }
                } else if (stopScan) {
                    if (paused) {
                        pendingScanStop = true;
                    } else {
                        updateSlideEightScan(false);
                        setupViewModel.setConnecting(false);
                    }
                }

            }
        }
    }

    /**
     * Cancel the slide eight timer
     */
    private void cancelScanTimer() {
        // Despite its name, this cancels only slideEightTimer. The 8-second scanTimer keeps
        // running.
        if (null != slideEightTimer) {
            slideEightTimer.cancel();
            slideEightTimer = null;
        }
    }

    /**
     * Helper method called once connected to a saved network, deciding on the next state of setup.
     */
    private void onNetworkReady() {
        // Unlike checkConnectedNetwork, this path also calls releaseController before navigating.
        if (!navigating) {
            navigating = true;
            setupViewModel.releaseController();
            recordScanResults();
            navigateByState();
        }
    }

    /**
     * Helper method to record the current set of scan results for the current network if it is not saved yet.
     */
    private void recordScanResults() {
        // Saves the current scan results under currentSsid unless that network is already saved.
        if (!setupViewModel.isNetworkSaved(currentSsid)) {
            List results = wifiManager.getScanResults();
            setupViewModel.saveNetworks(currentSsid, results);
        }
    }

    /**
     * Helper method that will navigate according to the current setup step.
     */
    private void navigateByState() {
        // Validate the setup step
        if (setupState.getSetupStep() != null && (!setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_SETUP_INSTRUCTION) &&
                !setupState.getSetupStep().equals(WifiSetupController.SetupStep.MANUAL_SETUP_INSTRUCTION) &&
                !setupState.getSetupStep().equals(WifiSetupController.SetupStep.SETUP_SUCCESS_WITH_NAME))) {
            exitSetup();
        }

        // These five steps, or a null step, take the else branch and reset navigating. For
        // example, SETUP_SUCCESS_WITH_NAME stays here with navigating false, so a later network
        // check can try again.
        if (setupState.getSetupStep() != null && (!setupState.getSetupStep().equals(WifiSetupController.SetupStep.SETUP_SUCCESS_WITH_NAME) &&
                !setupState.getSetupStep().equals(WifiSetupController.SetupStep.CONNECTING_GARRABEX_DEVICE_TO_WIFI) &&
                !setupState.getSetupStep().equals(WifiSetupController.SetupStep.SEARCHING_GARRABEX_DEVICE_ON_WIFI) &&
                !setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION) &&
                !setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN))) {

            cancelScanTimer();

            ActivityTransitions.startActivity(this, CapricaSetupActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);

            setupViewModel.startScanning();

            // Cleared after the handoff so the flag does not block back navigation when returning
            // here.
            connectingToDevice = false;
        } else {
            navigating = false;
        }
    }

    /**
     * Registers the scan results callback on the view model (Android R and above).
     */
    public void registerScanCallback() {
        // The main executor makes handleScanResults run on the main thread, where it reads and
        // writes the fields and slides used by the other callbacks.
        Executor executor = ContextCompat.getMainExecutor(getApplicationContext());
        setupViewModel.registerScanCallback(getApplicationContext(), executor, scanResultsCallback);
    }

    /**
     * Registers the scan results receiver on the view model (below Android R).
     */
    public void registerScanReceiver() {
        setupViewModel.registerReceiver(getApplicationContext(), wifiScanReceiver);
    }


    /**
     * Handles controller events; on a network change, continues the setup once connected to a saved network.
     * @param connectionEvent the controller event.
     */
    @Override
    public void onZoneEvent(ControllerEvent connectionEvent, String deviceMacAddress, ZoneId zone) {
        // ensure we are not checking the network when we have reached a multi setup state
        if (connectionEvent == ControllerEvent.NETWORK_HAS_CHANGED && null != setupState.getSetupStep()
                && (!setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN) &&
                !setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION))) {

            if (ApplicationSingleton.getInstance().isLocationEnabled()
                    && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)) {
                if (deviceManager.isWifiConnected()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (null != wifiInfo && setupViewModel.isNetworkSaved(wifiInfo.getSSID())) {
                        onNetworkReady();
                    }
                }
            } else {
                setupViewModel.startScanning();
                setupViewModel.getWifiState().observe(this, given -> onReconnectCheck((Boolean) given));
            }
        }
    }

    /**
     * Helper to replace the current visible fragment with the fragment given.
     *
     * @param fragment new fragment being replaced.
     */
    private void showFragment(Fragment fragment, String tag) {
        // No transaction is made once the activity is finishing or destroyed. Each slide goes on
        // the back stack under its tag, which getCurrentSlideName, onBackPressed and popSlides
        // compare against.
        if (!isFinishing() && !isDestroyed()) {
            // get transaction from fragment manager
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // default to slide in from right, slide out to the left
            ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
            // replace the previous fragment with newly given fragment
            transaction.replace(ViewIds.fragment_container, fragment, tag);
            // comitting to backstack with ability to remove
            transaction.addToBackStack(tag);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commit();
        }
    }

    /**
     * Helper method that pops the back stack back towards slide seven.
     */
    private void popSlides() {
        // An empty back stack makes getBackStackEntryAt(-1) throw. The catch logs it and leaves
        // the stack unchanged. With slide seven on top nothing is done. With slide eight on top popBackStackImmediate
        // is called once, otherwise four times.
        try {
            int maxBackStack = fragmentManager.getBackStackEntryCount();
            String fragment = fragmentManager.getBackStackEntryAt(maxBackStack - 1).getName();

            if (fragment.equals("InAppSetupInstructionsSlideSeven")) {
                return;
            }

            if (fragment.equals("InAppSetupInstructionsSlideEight")) {
                fragmentManager.popBackStackImmediate();
            } else {
                fragmentManager.popBackStackImmediate();
                fragmentManager.popBackStackImmediate();
                fragmentManager.popBackStackImmediate();
                fragmentManager.popBackStackImmediate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper method to detect if the brand is considered "dish like".
     *
     * @return true for the DISH, DTS and PHILIPS brands.
     */
    private boolean isDishLikeDevice() {
        return (BrandConstants.brand == Brand.DISH || BrandConstants.brand == Brand.DTS || BrandConstants.brand == Brand.PHILIPS);
    }

    /**
     * Helper method that stops the slide eight scan when a slide is dismissed.
     * @param backPressed true, if nothing should be done.
     */
    private void onSlideDismissed(boolean backPressed) {
        // True does nothing. False stops the slide-eight scan, deferred if paused, calls popBackStack when
        // slide eight is on top, and resets connectionManager.
        if (!backPressed) {
            if (paused) {
                pendingScanStop = true;
            } else {
                updateSlideEightScan(false);
                setupViewModel.setConnecting(false);
            }

            // Pop slide eight if it is on top.
            try {
                int lastSlide = fragmentManager.getBackStackEntryCount();
                String slideName = fragmentManager.getBackStackEntryAt(lastSlide - 1).getName();
                Fragment fragment = fragmentManager.findFragmentByTag(slideName);
                if (fragment instanceof InAppSetupInstructionsFragment) {
                    fragmentManager.popBackStack();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            zoneManager.reset();
        }
    }

    @Override
    protected void onDestroy() {

        // Implement base functionality
        super.onDestroy();

        // This pairs with addConnectionListener in onResume.
        zoneManager.removeConnectionListener(this);

        localBroadcastManager.unregisterReceiver(setupReceiver);

        setupViewModel.releaseController();

        // Remove the timer
        cancelScanTimer();

        if (slideEightTimer != null) {
            slideEightTimer.cancel();
            slideEightTimer = null;
        }

        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
        }

        if (spareTimer != null) {
            spareTimer.cancel();
            spareTimer = null;
        }

        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * Method is run whenever a new intent is delivered while the activity is already running
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getExtras() != null) {
            intentExtras = intent.getExtras();
            // Only intents delivered to a running instance set these values. This class does not
            // read the launching intent in onCreate.
            fromAnotherSetup = intent.getExtras().getBoolean("com.solrovia.garrabex.setup.caprica.view.setup_another_intent_extra", false);
        }
    }

    /**
     * Method is run whenever the user leaves this activity
     */
    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
    }

    /**
     * Method is run whenever the activity resumes; handles the work postponed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // Set the setup flow back to looking
        navigating = false;

        // After a successful setup, the searching flag is cleared and this activity exits.
        if (setupState.getSetupStep() != null && setupState.getSetupStep().equals(WifiSetupController.SetupStep.SETUP_SUCCESS_WITH_NAME)) {
            finishSetupAnother(false);
        }

        // On slide seven, stop the scan and the connecting state unless connecting to the device
        if (getCurrentSlideName() != null && getCurrentSlideName().equals("InAppSetupInstructionsSlideSeven") && !connectingToDevice) {
            updateSlideEightScan(false);
            setupViewModel.setConnecting(false);
        }

        // Show the manual slide that was postponed while paused
        if (pendingManualSlide) {
            pendingManualSlide = false;
            showManualSlideThree();
        }

        if (pendingScanStop) {
            pendingScanStop = false;
            updateSlideEightScan(false);
            setupViewModel.setConnecting(false);
        }

        // If a polling toggle was missed, start the connection polling again
        if (pendingPolling) {
            pendingPolling = false;
            startConnectionPolling();
        }

        // Replay the slide actions queued while paused
        ArrayList queuedIntents = new ArrayList(pendingIntents);
        pendingIntents.clear();
        for (Object queuedIntent : queuedIntents) {
            setupReceiver.onReceive(this, (Intent) queuedIntent);
        }

        // Create a scan timeout
        if (scanTimer == null) {
            scanTimer = createScanTimeout();
        }

        // The listener is added on every resume and removed in onDestroy. Scanning is restarted on
        // every resume as well.
        zoneManager.addListener(this);
        setupViewModel.startScanning();
    }
}
