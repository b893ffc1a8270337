/*
 * Runs a multi-screen Wi-Fi device setup flow inside one fragment container, switching screens
 * when those screens send named local broadcasts. onCreate picks the first screen from the step
 * held by WifiSetupController and the networks known to DeviceSetupViewModel, registers the
 * broadcast receiver, and requests a Wi-Fi or cellular network so that a lost connection can be
 * noticed. Broadcasts that arrive while the activity is paused are queued and re-sent from
 * onResume. SDK zone events, network loss and an exit request from the base activity all lead
 * through resetNetworkCallback, navigateToCurrentStep or finishSetup, which either show the screen
 * for the current step or end the activity. Every screen change goes through showFragment, which
 * names each back stack entry after the fragment tag.
 */
package com.solrovia.garrabex.setup.caprica;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.solrovia.garrabex.ActivityChecks;
import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;

import app.multidevice.ConnectToWiFiFragment;
import app.multidevice.ConnectingFragment;
import app.multidevice.DeviceAddedFragment;
import app.multidevice.DevicesNotFoundFragment;
import app.multidevice.MultiDeviceSearchFragment;
import app.multidevice.MultiDeviceSetupListFragment;
import app.multidevice.NetworkCredentialFragment;
import app.multidevice.NetworkSecurityFragment;
import app.multidevice.NetworkSelectFromListFragment;
import app.multidevice.SearchingFragment;
import app.multidevice.UnableToConnectFragment;

import app.devicesetup.DeviceSetupViewModel;
import app.ui.Toggleable;
import app.window.WindowFocusListener;
import garrabex.setup.WifiSetupController;
import wifi.setup.WifiSetupViewModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listens to SDK zone events while registered as a ZoneEventListener. Also acts as the
 * WifiTransitionListener, so the base activity can ask it to exit; that exit is carried out on the
 * next resume.
 */
public class CapricaSetupActivity extends GarraBexAppCompatActivityWithOptions implements ZoneEventListener, GarraBexAppCompatActivityWithOptions.WifiTransitionListener {
    /**
     * Set by onWifiTransition and cleared at the end of each onResume. While it is true,
     * resetNetworkCallback and the Wi-Fi-lost timer do not navigate to any screen.
     */
    private boolean finishRequested = false;
    /**
     * True between onResume and onPause. While it is false, the receiver queues intents instead of
     * acting on them, and onLost starts no timer.
     */
    private boolean isResumed;
    /**
     * Holds Intents received while paused, in arrival order. onResume re-broadcasts them and then
     * clears the list.
     */
    private ArrayList pendingIntents = new ArrayList();
    private FragmentManager fragmentManager;
    /**
     * Process-wide setup state taken from WifiSetupController.getInstance(). Its setup step
     * decides which screen is shown, whether zone events are handled, and whether onResume
     * finishes the activity.
     */
    private WifiSetupController setupState;
    /**
     * Broadcast receiver to identify the action performed on fragments
     */
    private BroadcastReceiver setupReceiver;
    /**
     * Activity-scoped view model that is asked for the selected and the current network, in order
     * to rank the saved Wi-Fi state.
     */
    private DeviceSetupViewModel wifiViewModel;
    /**
     * Activity-scoped view model used to start scans, observe the Wi-Fi state as a boolean, check
     * whether an SSID is saved, and release the controller.
     */
    private WifiSetupViewModel networkViewModel;
    // The callback that tracks loss of the requested network.
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Assigned in registerNetworkCallback, which onCreate calls before anything reads this field.
     * onDestroy and resetNetworkCallback depend on that order.
     */
    private ConnectivityManager connectivityManager;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Ensures that onNetworkStateChanged and finishSetup call finishAfterTransition at most once
     * between them, even when several events arrive.
     */
    private boolean isFinishing = false;
    /**
     * Non-null while a countdown started after a Wi-Fi loss is still pending. A non-null value
     * stops onLost from starting a second timer.
     */
    private CountDownTimer wifiLostTimer;

    /**
     * @param savedInstanceState Bundle
     * @see androidx.appcompat.app.AppCompatActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate() + ").append(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.activity_caprica_setup);
        setupToolbar();
        fragmentManager = getSupportFragmentManager();

        // Load the speaker setup singleton
        setupState = WifiSetupController.getInstance();

        networkViewModel = ViewModelProviders.of(this).get(WifiSetupViewModel.class);
        wifiViewModel = ViewModelProviders.of(this).get(DeviceSetupViewModel.class);

        // Only a fresh start pushes a first screen. When the activity is recreated, the fragment
        // manager restores the existing back stack itself.
        if (savedInstanceState == null) {
            if (setupState.getSetupStep() != null && setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION)) {
                showMultiDeviceSetupListFragment();
            } else {
                // Ranks what is known about the network: a selected network wins over the current
                // network, which wins over none. For example, a null selected network with a
                // non-null current network gives HAVE_LAST_CONNECTED_WIFI_SAVED.
                // onNetworkStateChanged repeats the same ranking.
                if (wifiViewModel.getSelectedNetwork() != null) {
                    setupState.setSavedWifiState(WifiSetupController.SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED);
                } else if (wifiViewModel.getCurrentNetwork() != null) {
                    setupState.setSavedWifiState(WifiSetupController.SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED);
                } else {
                    setupState.setSavedWifiState(WifiSetupController.SavedWifiState.DO_NOT_HAVE_WIFI_SAVED);
                }
                // Zone events are listened to while the credential screen is shown. The
                // security-type and select-from-list actions remove this listener, and the
                // network-credential action adds it back.
                zoneManager.addZoneEventListener(this);
                wifiViewModel.removeNetwork(null);
                showNetworkCredentialFragment();
            }
        }

        // Runs on every create, including after recreation, so network loss is tracked from the
        // first screen on.
        registerNetworkCallback();

        // Every action added here also needs a matching case in the switch below. An action
        // without a case is delivered to the receiver but does nothing.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.unable_to_connect_fragment");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.devices_not_found_fragment");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.searching_fragment");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.connecting_fragment");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.connected_fragment");
        intentFilter.addAction("unregister.network.update.callback.connecting_fragment");
        intentFilter.addAction("unregister.network.update.callback");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.wifi_lost");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.multi_device_setup_list");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.multi_device_search");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.network_security_type_fragment");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.network_select_from_list_fragment");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.network_credential_fragment");
        intentFilter.addAction("com.solrovia.garrabex.setup.caprica.view.exit_from_application");

        // Dispatches screen changes. While paused it queues every intent, even one without an
        // action. When onResume re-sends a queued intent, it comes back through this same
        // receiver.
        setupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isResumed) {
                    // Replayed from onResume()
                    pendingIntents.add(intent);
                } else if (intent == null || intent.getAction() == null) {
                } else {
                    // The null checks just above are needed because switching on a null String
                    // throws.
                    switch (intent.getAction()) {
                        case "com.solrovia.garrabex.setup.caprica.view.unable_to_connect_fragment":
                            // Triggered when fragment needs to be changed to Unable to connect
                            showUnableToConnectFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.view.devices_not_found_fragment":
                            // Triggered when fragment needs to be changed to Devices not found
                            showDevicesNotFoundFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.view.searching_fragment":
                            // Triggered when fragment needs to be changed to Searching
                            registerNetworkCallback();
                            showSearchingFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.view.connecting_fragment":
                            // Triggered when fragment needs to be changed to Connecting
                            showConnectingFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.view.connected_fragment":
                            // Gets triggered when fragment needs to be changed to Connected to speaker
                            DeviceGroup deviceToSetup = null;
                            // The connected action must carry a serializable DeviceGroup under
                            // "DeviceToSetup". Without it, a toast is shown and the current screen
                            // stays.
                            if (intent.getExtras() != null) {
                                deviceToSetup = (DeviceGroup) intent.getExtras().getSerializable("DeviceToSetup");
                            }
                            if (deviceToSetup != null) {
                                showConnectedFragment(deviceToSetup);
                            } else {
                                Toast.makeText(getApplicationContext(), StringResourceIds.setup_device_missing, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "unregister.network.update.callback.connecting_fragment":
                            // Before connecting, both zone events and the network callback are
                            // dropped, so a network change during the connection does not trigger
                            // navigation. Unregistering a callback that is already unregistered
                            // throws IllegalArgumentException, which is ignored here.
                            zoneManager.removeZoneEventListener(CapricaSetupActivity.this);
                            try {
                                connectivityManager.unregisterNetworkCallback(networkCallback);
                            } catch (IllegalArgumentException ignored) {
                            }
                            showConnectingFragment();
                            break;
                        case "unregister.network.update.callback":
                            zoneManager.removeZoneEventListener(CapricaSetupActivity.this);
                            break;
                        case "com.solrovia.garrabex.setup.caprica.wifi_lost":
                            // Re-runs step navigation directly, without unregistering the callback
                            // or touching the timer.
                            navigateToCurrentStep();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.view.network_security_type_fragment":
                            zoneManager.removeZoneEventListener(CapricaSetupActivity.this);
                            showNetworkSecurityTypeFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.view.network_select_from_list_fragment":
                            zoneManager.removeZoneEventListener(CapricaSetupActivity.this);
                            showNetworkSelectFromListFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.view.network_credential_fragment":
                            zoneManager.addZoneEventListener(CapricaSetupActivity.this);
                            showNetworkCredentialFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.multi_device_setup_list":
                            showMultiDeviceSetupListFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.multi_device_search":
                            showMultiDeviceSearchFragment();
                            break;
                        case "com.solrovia.garrabex.setup.caprica.view.exit_from_application":
                            // Finishes every activity in the task, then ends the process.
                            finishAffinity();
                            System.exit(0);
                            break;
                    }
                }
            }
        };

        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(setupReceiver, intentFilter);
    }

    /**
     * onDestroy is called to deregister the broadcast receiver
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate and onResume set up. The network callback may already have been
        // unregistered by resetNetworkCallback, hence the ignored IllegalArgumentException.
        localBroadcastManager.unregisterReceiver(setupReceiver);
        zoneManager.removeZoneEventListener(this);
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, the receiver queues broadcasts.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // SETUP_SUCCESS_WITH_NAME means the flow is complete. finish() only schedules the close,
        // so the rest of onResume still runs.
        if (setupState.getSetupStep() != null && setupState.getSetupStep().equals(WifiSetupController.SetupStep.SETUP_SUCCESS_WITH_NAME)) {
            finish();
        }
        isResumed = true;
        setTransitionListener(this);
        // An exit request from onWifiTransition takes effect only here, on the next resume. It
        // cancels the SDK setup before finishing and is consumed once.
        if (finishRequested) {
            zoneManager.cancelSetup();
            finish();
        }
        // Cleared whether or not it was set, so each exit request is consumed only once.
        finishRequested = false;
        // Unregisters the network callback and, unless the zone manager is handling a network
        // change or an exit was requested, shows the screen for the current step. The callback is
        // not registered again here; only the searching action does that.
        resetNetworkCallback();
        Intent intent;
        // Re-sent only after isResumed is true, so the receiver handles these intents instead of
        // queueing them again. LocalBroadcastManager delivers them later on the main thread, so
        // clearing the list right afterwards loses none.
        Iterator i = pendingIntents.iterator();
        while (i.hasNext()) {
            intent = (Intent) i.next();
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();

        // Added on every resume and removed in onDestroy, as well as by several broadcast actions.
        zoneManager.addZoneEventListener(this);

        // Ask the setup screens to pop back to the in-app setup instructions
        Intent disconnectIntent = new Intent("com.solrovia.garrabex.setup.ui.pop_fragment_to_in_app_setup_instructions_slide_seven_fragment");
        localBroadcastManager.sendBroadcast(disconnectIntent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Forwards the focus change only to the screen on top of the back stack. It finds that
        // screen through the entry name, which showFragment sets equal to the fragment tag.
        int manager_backstack_id = fragmentManager.getBackStackEntryCount();
        if (manager_backstack_id >= 1) {
            String fragment_tag = fragmentManager.getBackStackEntryAt(manager_backstack_id - 1).getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(fragment_tag);
            if (currentFragment instanceof WindowFocusListener) {
                WindowFocusListener windowFocusListener = (WindowFocusListener) currentFragment;
                windowFocusListener.onWindowFocusChanged(hasFocus);
            }
        }
    }

    /**
     * @see GarraBexAppCompatActivityWithOptions#isBackNavigationEnabled()
     */
    @Override
    protected boolean isBackNavigationEnabled() {
        return true;
    }

    /**
     * @see GarraBexAppCompatActivityWithOptions#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @see GarraBexAppCompatActivityWithOptions.WifiTransitionListener#onWifiTransition()
     */
    @Override
    public void onWifiTransition() {
        // Only records the request. onResume carries it out, cancelling setup on the zone manager
        // and finishing; until then the timer and resetNetworkCallback stop navigating.
        finishRequested = true;
    }

    @Override
    public boolean isTransitionBlocked() {
        return ActivityChecks.canHandle(this);
    }

    /**
     * @see ZoneEventListener#onZoneEvent(ControllerEvent, String, Zone)
     */
    @Override
    public void onZoneEvent(ControllerEvent event, String forDeviceId, ZoneId zone) {
        new StringBuilder().append("StateChanged In CapricaSetupActivity Value : ").append(event.name());
        // Events are ignored when no step is set, and during the multi-device error and
        // instruction steps.
        if (setupState.getSetupStep() != null && !setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN) && !setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION)) {
            switch (event) {
                case NETWORK_HAS_CHANGED:
                    // Rescans and observes the Wi-Fi state with this activity as the lifecycle
                    // owner. Each such event adds another observer, and each result reaches
                    // onNetworkStateChanged as a boolean.
                    networkViewModel.startScanning();
                    networkViewModel.getWifiState().observe(this, this::onNetworkStateChanged);
                    break;
                case STATE_UNPAIRED:
                    // STATE_UNPAIRED acts only in the SETUP_INSTRUCTION and
                    // CONNECTED_TO_GARRABEX_DEVICE steps.
                    if (setupState.getSetupStep() != null && (setupState.getSetupStep().equals(WifiSetupController.SetupStep.SETUP_INSTRUCTION) || setupState.getSetupStep().equals(WifiSetupController.SetupStep.CONNECTED_TO_GARRABEX_DEVICE))) {
                        // Android withholds the connected SSID without location access, so in that
                        // case the scan result decides instead: a false result ends setup.
                        if (!ApplicationSingleton.getInstance().isLocationEnabled() || androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                            networkViewModel.startScanning();
                            networkViewModel.getWifiState().observe(this, this::onWifiStateResult);
                        } else {
                            // With location access, setup ends only if Wi-Fi is connected and
                            // isNetworkSaved does not report the SSID as saved. getSSID returns
                            // the name in quotes.
                            if (ApplicationSingleton.getInstance().isWifiConnected()) {
                                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                final WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                                if (wifiinfo != null && !networkViewModel.isNetworkSaved(wifiinfo.getSSID())) {
                                    finishSetup();
                                }
                            }
                        }
                    }
                // STATE_UNPAIRED falls through to here and does nothing more.
                default:
                    break;
            }
        }
    }

    /**
     * The observed value must be a Boolean; any other type makes this cast throw
     * ClassCastException.
     */
    private void onNetworkStateChanged(Object value) {
        boolean isConnected = (boolean) value;
        // Acts only while no GarraBex device is held. Connected returns to the credential screen
        // with a freshly ranked saved state; disconnected finishes once.
        if (!setupState.hasGarraBexDevice()) {
            // The setup device is cleared before either branch runs. If connected, the saved state
            // is ranked again and the credential screen is shown; if not, the activity finishes at
            // most once.
            setupState.setSetupDevice(null);
            if (isConnected) {
                if (wifiViewModel.getSelectedNetwork() != null) {
                    setupState.setSavedWifiState(WifiSetupController.SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED);
                } else if (wifiViewModel.getCurrentNetwork() != null) {
                    setupState.setSavedWifiState(WifiSetupController.SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED);
                } else {
                    setupState.setSavedWifiState(WifiSetupController.SavedWifiState.DO_NOT_HAVE_WIFI_SAVED);
                }
                showNetworkCredentialFragment();
            } else {
                if (!isFinishing) {
                    isFinishing = true;
                    finishAfterTransition();
                }
            }
        }
    }

    /**
     * Only a false result ends setup; a true result leaves the current screen as it is.
     */
    private void onWifiStateResult(Object value) {
        boolean result = (boolean) value;
        if (!result) {
            finishSetup();
        }
    }

    /**
     * Shares the isFinishing flag with onNetworkStateChanged, so whichever runs first finishes the
     * activity and the other does nothing. It also clears the setup device and releases the view
     * model's controller.
     */
    private void finishSetup() {
        if (!isFinishing) {
            isFinishing = true;
            setupState.setSetupDevice(null);
            networkViewModel.releaseController();
            finishAfterTransition();
        }
    }

    private void showSearchingFragment() {
        Fragment searchingFragment = fragmentManager.findFragmentByTag("SearchingFragment");
        // If a Searching fragment already exists under its tag, this is treated as a second
        // search.
        boolean isFromSearchAgain = false;

        if (searchingFragment == null) {
            searchingFragment = new SearchingFragment();
        } else {
            isFromSearchAgain = true;
        }

        // Reads the top back stack entry, so at least one screen must already have been pushed.
        int manager_backstack_id = fragmentManager.getBackStackEntryCount();
        String fragment_tag = fragmentManager.getBackStackEntryAt(manager_backstack_id - 1).getName();
        Fragment currentFragment = fragmentManager.findFragmentByTag(fragment_tag);
        // Coming from Connecting always sets isFromSearchAgain to false. Coming from an error or
        // Wi-Fi screen with an existing Searching fragment sets it to true. In any other case the
        // arguments are left unchanged.
        if (currentFragment != null && currentFragment.getTag() != null && currentFragment.getTag().equals("ConnectingFragment")) {
            Bundle args = new Bundle();
            args.putBoolean("isFromSearchAgain", false);
            searchingFragment.setArguments(args);
        } else if (isFromSearchAgain && currentFragment != null && currentFragment.getTag() != null && (currentFragment.getTag().equals("UnableToConnectFragment") || currentFragment.getTag().equals("DevicesNotFoundFragment") || currentFragment.getTag().equals("ConnectToWiFiFragment"))) {
            Bundle args = new Bundle();
            args.putBoolean("isFromSearchAgain", true);
            searchingFragment.setArguments(args);
        }

        showFragment(searchingFragment, "SearchingFragment");
    }

    private void showConnectingFragment() {
        // Prepares the zone manager each time this screen is shown, before the transaction starts.
        zoneManager.prepareForConnecting();
        Fragment connectingFragment = fragmentManager.findFragmentByTag("ConnectingFragment");
        if (connectingFragment == null) {
            connectingFragment = new ConnectingFragment();
        }
        showFragment(connectingFragment, "ConnectingFragment");
    }

    private void showUnableToConnectFragment() {
        Fragment unableToConnectFragment = fragmentManager.findFragmentByTag("UnableToConnectFragment");
        if (unableToConnectFragment == null) {
            unableToConnectFragment = new UnableToConnectFragment();
        }
        showFragment(unableToConnectFragment, "UnableToConnectFragment");
    }

    private void showDevicesNotFoundFragment() {
        Fragment devicesNotFoundFragment = fragmentManager.findFragmentByTag("DevicesNotFoundFragment");
        if (devicesNotFoundFragment == null) {
            devicesNotFoundFragment = new DevicesNotFoundFragment();
        }
        showFragment(devicesNotFoundFragment, "DevicesNotFoundFragment");
    }

    private void showConnectToWiFiFragment() {
        // Skips the change when the top entry name already contains this tag, so repeated network
        // losses do not stack copies of the screen.
        if (!getCurrentFragmentTag().contains("ConnectToWiFiFragment")) {
            Fragment connectToWiFiFragment = fragmentManager.findFragmentByTag("ConnectToWiFiFragment");
            if (connectToWiFiFragment == null) {
                connectToWiFiFragment = new ConnectToWiFiFragment();
            }
            showFragment(connectToWiFiFragment, "ConnectToWiFiFragment");
        }
    }

    /**
     * Method to show connected fragment
     *
     * @param device Device
     */
    private void showConnectedFragment(final DeviceGroup device) {
        Fragment connectedFragment = fragmentManager.findFragmentByTag("ConnectedFragment");
        if (connectedFragment == null) {
            connectedFragment = new DeviceAddedFragment();
        }
        // The arguments are replaced each time, so a reused fragment receives the new device under
        // the rename extra key.
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", device);
        connectedFragment.setArguments(args);
        showFragment(connectedFragment, "ConnectedFragment");
    }

    /**
     * Method to show NetworkSecurityFragment
     */
    private void showNetworkSecurityTypeFragment() {
        Fragment networkSecurityTypeFragment = fragmentManager.findFragmentByTag("NetworkSecurityTypeFragment");
        if (networkSecurityTypeFragment == null) {
            networkSecurityTypeFragment = new NetworkSecurityFragment();
        }
        showFragment(networkSecurityTypeFragment, "NetworkSecurityTypeFragment");
    }

    /**
     * Method to show NetworkSelectFromListFragment
     */
    private void showNetworkSelectFromListFragment() {
        Fragment networkSelectFromListFragment = fragmentManager.findFragmentByTag("NetworkSelectFromListFragment");
        if (networkSelectFromListFragment == null) {
            networkSelectFromListFragment = new NetworkSelectFromListFragment();
        }
        showFragment(networkSelectFromListFragment, "NetworkSelectFromListFragment");
    }

    /**
     * Method to show NetworkCredentialFragment
     */
    private void showNetworkCredentialFragment() {
        Fragment networkCredentialFragment = fragmentManager.findFragmentByTag("NetworkCredentialFragment");
        if (networkCredentialFragment == null) {
            networkCredentialFragment = new NetworkCredentialFragment();
        }
        showFragment(networkCredentialFragment, "NetworkCredentialFragment");
    }

    /**
     * Method to show MultiDeviceSetupListFragment
     */
    private void showMultiDeviceSetupListFragment() {
        Fragment multiDeviceSetupListFragment = fragmentManager.findFragmentByTag("MultiDeviceSetupListFragment");
        if (multiDeviceSetupListFragment == null) {
            multiDeviceSetupListFragment = new MultiDeviceSetupListFragment();
        }
        showFragment(multiDeviceSetupListFragment, "MultiDeviceSetupListFragment");
    }

    /**
     * Method to show MultiDeviceSearchFragment
     */
    private void showMultiDeviceSearchFragment() {
        Fragment multiDeviceSearchFragment = fragmentManager.findFragmentByTag("MultiDeviceSearchFragment");
        if (multiDeviceSearchFragment == null) {
            multiDeviceSearchFragment = new MultiDeviceSearchFragment();
        }
        showFragment(multiDeviceSearchFragment, "MultiDeviceSearchFragment");
    }

    /**
     * Replaces the container's content and pushes a back stack entry named after the tag;
     * getCurrentFragmentTag, onWindowFocusChanged and onBackPressed rely on that naming. Reusing a
     * fragment found by tag still adds a new entry.
     */
    private void showFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.setup_fragment_container, fragment, fragmentTag);
        transaction.addToBackStack(fragmentTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit() runs the transaction later on the main thread, so a lookup made straight
        // afterwards may not see the new fragment yet.
        transaction.commit();
    }

    private void registerNetworkCallback() {
        // Asks for any network with internet access over Wi-Fi or cellular. Each call overwrites
        // networkCallback and connectivityManager, and the new callback overrides only onLost.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        connectivityManager = getSystemService(ConnectivityManager.class);

        // The callback tracks connected network changes.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Android calls this on its connectivity thread; the screen and its fields are
                // touched on the main thread only.
                runOnUiThread(() -> {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    resetNetworkCallback();
                    // Starts a timer only when none is pending, the activity is resumed, and Wi-Fi
                    // is neither connected nor connecting.
                    if (wifiLostTimer == null && isResumed && !networkInfo.isConnectedOrConnecting()) {
                        // Runs for 5000 ms with 1000 ms ticks. Each tick retries
                        // resetNetworkCallback, which cancels this timer as soon as the zone
                        // manager is no longer handling a network change. So retries continue for
                        // up to about five seconds.
                        wifiLostTimer = new CountDownTimer(5 * 1000, 1000) {
                            @Override
                            public void onTick(long l) {
                                if (!finishRequested) {
                                    resetNetworkCallback();
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (!finishRequested) {
                                    resetNetworkCallback();
                                } else {
                                    // With an exit requested, this only clears the field, so a
                                    // later loss can start a new timer.
                                    wifiLostTimer = null;
                                }
                            }
                        }.start();
                    }
                });
            }
        };
        // After this call, the callback's onLost runs when the granted network goes away.
        connectivityManager.requestNetwork(networkRequest, networkCallback);
    }

    /**
     * Does nothing while the zone manager is handling a network change; the Wi-Fi-lost timer keeps
     * retrying in that case. Otherwise it unregisters the callback, cancels any pending timer, and
     * shows the current step's screen unless an exit was requested.
     */
    void resetNetworkCallback() {
        if (!zoneManager.isHandlingNetworkChange()) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
            }

            if (wifiLostTimer != null) {
                wifiLostTimer.cancel();
                wifiLostTimer = null;
            }

            if (!finishRequested) {
                navigateToCurrentStep();
            }
        }
    }

    private void navigateToCurrentStep() {
        // With no step set, or in the multi-device instruction step, the screen stays as it is.
        // The connecting, searching and multi-device error steps show the connect-to-Wi-Fi screen;
        // any other step calls openWifiSetup from the base activity.
        if (setupState.getSetupStep() != null && !setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION)) {
            if (setupState.getSetupStep().equals(WifiSetupController.SetupStep.CONNECTING_GARRABEX_DEVICE_TO_WIFI) || setupState.getSetupStep().equals(WifiSetupController.SetupStep.SEARCHING_GARRABEX_DEVICE_ON_WIFI) || setupState.getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN)) {
                showConnectToWiFiFragment();
            } else {
                openWifiSetup();
            }
        }
    }

    /**
     * Returns tag of current fragment.
     *
     * @return Returns tag of current fragment
     */
    public String getCurrentFragmentTag() {
        // Returns the name of the top back stack entry, which showFragment makes equal to the
        // fragment tag. Needs a non-empty back stack.
        return (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
    }

    @Override
    public void onBackPressed() {
        // Pops one screen only when the top screen is not Toggleable or reports isToggled. super
        // is never called, so the back button never closes the activity, even when the back stack
        // is empty.
        int manager_backstack_id = fragmentManager.getBackStackEntryCount();
        boolean onBackPressedClickForCurrentFragmentIsAllowed = false;
        if (manager_backstack_id >= 1) {
            String fragment_tag = getCurrentFragmentTag();
            Fragment currentFragment = fragmentManager.findFragmentByTag(fragment_tag);
            if (!(currentFragment instanceof Toggleable) || ((Toggleable) currentFragment).isToggled()) {
                onBackPressedClickForCurrentFragmentIsAllowed = true;
            }
            if (onBackPressedClickForCurrentFragmentIsAllowed) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }
}
