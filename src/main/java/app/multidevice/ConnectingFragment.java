/*
 * Drives the screen shown while the phone joins the chosen network during device setup, judging
 * progress by polling the current Wi-Fi connection. onViewCreated starts a 90-second timer that
 * reads the connection every 2 seconds and either repeats a connection request to the remembered
 * SSID or clears setup state and arms a 20-second fallback timer. When a timer finishes, the
 * fragment either shows an exit dialog or hands off to the searching, unable-to-connect or
 * wifi-lost screen through local broadcasts. Timer results that arrive while paused are kept in
 * flags and replayed by onResume. onDestroyView cancels both timers and the dialog.
 */
package app.multidevice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import app.devicesetup.DeviceSetupViewModel;
import app.ui.BaseFragment;
import app.ui.Toggleable;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.WifiConfig;

import garrabex.setup.CountdownCallback;
import garrabex.setup.CountdownUtils;
import garrabex.setup.WifiSetupController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import wifi.setup.WifiSetupViewModel;

public class ConnectingFragment extends BaseFragment
        implements Toggleable {
    private ApplicationSingleton garrabexManager;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo = null;
    private WifiSetupController setupState;
    private GarraBexController deviceController;
    private LocalBroadcastManager broadcastManager;
    private TextView messageText;
    /**
     * Cleared by onPause and by each show* hand-off; the fallback timer reads it to tell a
     * finished hand-off from a pause.
     */
    private boolean active = true;
    private boolean retryScheduled = false;
    private boolean timedOut = false;
    /**
     * Starts true, so ticks before the first onResume only refresh wifiInfo and take no action.
     */
    private boolean paused = true;
    /**
     * Set when the fallback timer finishes while paused; onResume then runs the wifi-lost check it
     * skipped.
     */
    private boolean pendingCheck = false;
    /**
     * Set when the 90-second timer finishes while paused; onResume then runs checkConnection.
     */
    private boolean pendingRecheck = false;
    private DeviceSetupViewModel setupViewModel;
    private WifiSetupViewModel wifiViewModel;
    private CountDownTimer timeoutTimer;
    private CountDownTimer periodicTimer;
    private AlertDialog dialog;
    /**
     * Ticks left before the connection request is repeated while on a saved network.
     */
    private int retryCountdown = 0;
    /**
     * SSID remembered from the view model in onViewCreated and matched against the current
     * connection on each tick.
     */
    private String savedNetworks = "";

    @Override
    protected View createContentView2(Context context, ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(ResourceIdsSetOne.fragment_connecting, parent, false);
        messageText = contentView.findViewById(ViewIds.connecting_message);
        return contentView;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // Taken from the application context, so the service reference does not hold on to the
        // activity.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        setupState = WifiSetupController.getInstance();
        deviceController = GarraBexController.getInstance();
        garrabexManager = ApplicationSingleton.getInstance();
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.setup_theme;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.connecting_title);
    }

    @Override
    protected String getStartAction() {
        return "ConnectingFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    /**
     * True only when connection info and its SSID exist and the view model reports the network for
     * that SSID's security type as saved.
     */
    boolean isOnGarrabexNetwork() {
        if(wifiInfo == null || wifiInfo.getSSID() == null
                || !wifiViewModel.isNetworkSaved(wifiViewModel.getSecurityType(wifiInfo.getSSID()))){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marks the fragment paused so timer callbacks defer their work to onResume instead of
     * changing screens in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        active = false;
        paused = true;
    }

    /**
     * Each hand-off clears active and resets the setup step before broadcasting; this one also
     * restarts device discovery and empties the device list.
     */
    public void showSearchingScreen() {
        active = false;
        setupState.setSetupStep(WifiSetupController.SetupStep.SEARCHING_GARRABEX_DEVICE_ON_WIFI);
        deviceController.startSearch();
        setupViewModel.setDeviceList(null);
        broadcastManager.sendBroadcast(
                new Intent("com.solrovia.garrabex.setup.caprica.view.searching_fragment"));
    }

    /**
     * Unlike showSearchingScreen, stops device discovery before switching screens.
     */
    public void showUnableToConnect() {
        active = false;
        setupState.setSetupStep(WifiSetupController.SetupStep.SEARCHING_GARRABEX_DEVICE_ON_WIFI);
        deviceController.stopSearch();
        broadcastManager.sendBroadcast(
                new Intent("com.solrovia.garrabex.setup.caprica.view.unable_to_connect_fragment"));
    }

    public void showWifiLost() {
        active = false;
        setupState.setSetupStep(WifiSetupController.SetupStep.SEARCHING_GARRABEX_DEVICE_ON_WIFI);
        deviceController.stopSearch();
        broadcastManager.sendBroadcast(
                new Intent("com.solrovia.garrabex.setup.caprica.wifi_lost"));
    }

    /**
     * Goes to the searching screen when the view model reports a connection; otherwise shows
     * unable-to-connect only for an error state, and with false does nothing.
     */
    private void routeOnDisconnect(boolean isErrorState) {
        if (setupViewModel.isConnectedTo(false)) {
            showSearchingScreen();
        } else if (isErrorState) {
            showUnableToConnect();
        }
    }

    /**
     * Final decision once the 90-second timer ends, checked in order: a connected app Wi-Fi routes
     * as an error; missing or unconnected info means wifi lost; a saved network brings up the exit
     * dialog; anything else is unable to connect.
     */
    private void checkConnection() {
        if (garrabexManager.isWifiConnected()) {
            routeOnDisconnect(true);
        } else if (wifiInfo == null
                || wifiInfo.getBSSID() == null
                || !wifiViewModel.isNetworkConnected(wifiViewModel.getSecurityType(wifiInfo.getBSSID()))) {
            showWifiLost();
        } else if (isOnGarrabexNetwork()) {
            showExitDialog();
        } else {
            showUnableToConnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        paused = false;
        // Replays the fallback-timer result: shows wifi lost unless app Wi-Fi and the BSSID's
        // network are both connected, and marks the attempt timed out.
        if (pendingCheck) {
            pendingCheck = false;
            if (!garrabexManager.isWifiConnected()
                    || wifiInfo == null
                    || wifiInfo.getBSSID() == null
                    || !wifiViewModel.isNetworkConnected(wifiViewModel.getSecurityType(wifiInfo.getBSSID()))) {
                showWifiLost();
            }
            timedOut = true;
        }
        // Replays the main timer's finish that came while paused.
        if (pendingRecheck) {
            pendingRecheck = false;
            checkConnection();
        }
    }

    protected void showExitDialog() {
        // Dismisses any earlier dialog first so at most one exit dialog is open.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialog(getActivity(), ResourceIdsSetSeven.dialog_theme);

        builder.setTitle(getString(StringResourceIds.exit_app_title));
        builder.setMessage(getString(StringResourceIds.exit_app_message));
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Consume the first press of the search key.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // Only the positive button has a handler; it asks the activity, by broadcast, to leave the
        // app.
        builder.setPositiveButton(StringResourceIds.exit_app_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.exit_from_application"));
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * A null network leaves the message text unchanged.
     */
    private void showStatusMessage(WifiConfig pendingNetwork) {
        if (pendingNetwork != null) {
            int themeResId = setupViewModel.getThemeColorResId(getActivity().getTheme());
            // Wraps the escaped SSID in a font tag whose color is the resolved theme color int
            // written in decimal, then renders the string as HTML.
            String colorString = getResources().getString(
                    StringResourceIds.connecting_to_network, "<font color=\"" + ContextCompat.getColor(getDefaultLimit(), themeResId) + "\">" + Html.escapeHtml(pendingNetwork.getSsid()) + "</br></font>");
            messageText.setText(Html.fromHtml(colorString));
        }
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    /**
     * The view models are fetched here, before the timers that use them are created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViewModel = ViewModelProviders.of(this).get(DeviceSetupViewModel.class);
        wifiViewModel = ViewModelProviders.of(this).get(WifiSetupViewModel.class);

        showStatusMessage(setupViewModel.getPendingNetwork());

        // Stored before the timers start, since every tick compares the current connection against
        // it.
        savedNetworks = setupViewModel.getCurrentSsid();

        // Reset so a recreated view starts with no timeout and no fallback timer scheduled.
        timedOut = false;
        retryScheduled = false;

        // Ticks every 2 seconds for 90 seconds, about 45 ticks. The callbacks read periodicTimer,
        // which is assigned only after this start, so it must be set before a tick reaches
        // periodicTimer.start().
        timeoutTimer = wifiViewModel.startTimer(
                90000L,
                2000L,
                new CountdownCallback() {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Refreshed before the pause check so that onResume and the timer finishes
                        // see the latest reading.
                        wifiInfo = wifiManager.getConnectionInfo();
                        new StringBuilder("Connected WiFi: ").append(wifiInfo);
                        if (paused) {
                            return;
                        }
                        // Branches on whether the app reports Wi-Fi connected or the current SSID
                        // is a saved network.
                        if (garrabexManager.isWifiConnected()
                                || isOnGarrabexNetwork()) {
                            if (isOnGarrabexNetwork()) {
                                // Acts once every sixth tick: from 0 it acts and sets 5, ticks two
                                // through six count down to 0, and the seventh acts again, about
                                // every 12 seconds.
                                if (retryCountdown <= 0) {
                                    setupState.setSearching(true);
                                    // On the remembered SSID the view model selects it and
                                    // requests a connection again; otherwise its state is cleared
                                    // and scanning cancelled.
                                    if (savedNetworks != null && !savedNetworks.isEmpty() && savedNetworks.contains(wifiInfo.getBSSID())) {
                                        setupViewModel.selectDevice(savedNetworks);
                                        setupViewModel.requestConnection(true);
                                    } else {
                                        setupViewModel.clearState();
                                        setupViewModel.cancelScan();
                                    }
                                    retryCountdown = 5;
                                } else {
                                    retryCountdown--;
                                }
                            } else {
                                // App Wi-Fi is connected but the SSID is not saved; the fallback
                                // timer starts unless the BSSID's network is connected and its
                                // BSSID is in the remembered SSID string.
                                if (wifiInfo != null
                                        && wifiViewModel.isNetworkConnected(wifiViewModel.getSecurityType(wifiInfo.getBSSID()))
                                        && savedNetworks != null
                                        && !savedNetworks.isEmpty()
                                        && savedNetworks.contains(wifiInfo.getBSSID())) {
                                    // Already on a saved network, no retry needed.
                                } else if (!retryScheduled) {
                                    retryScheduled = true;
                                    periodicTimer.start();
                                }
                                // Before the fallback timer ends timedOut is false, so this can
                                // only move to the searching screen; afterwards it can also show
                                // unable-to-connect.
                                routeOnDisconnect(timedOut);
                            }
                        } else {
                            // Neither connected nor on a saved network: a connected but different
                            // saved network clears state, while no connection clears state, turns
                            // off auto-connect and starts the fallback timer once.
                            if (wifiInfo != null
                                    && wifiViewModel.isNetworkConnected(wifiViewModel.getSecurityType(wifiInfo.getBSSID()))) {
                                if (wifiInfo != null
                                        && wifiInfo.getSSID() != null
                                        && wifiViewModel.isNetworkSaved(wifiViewModel.getSecurityType(wifiInfo.getSSID()))
                                        && !savedNetworks.isEmpty()
                                        && !savedNetworks.contains(wifiViewModel.getSecurityType(wifiInfo.getBSSID()))) {
                                    setupViewModel.clearState();
                                    setupViewModel.cancelScan();
                                }
                            } else if (!retryScheduled) {
                                setupViewModel.clearState();
                                setupViewModel.cancelScan();
                                setupViewModel.setAutoConnect(false);
                                retryScheduled = true;
                                periodicTimer.start();
                            }
                        }
                    }

                    // Defers the final decision to onResume while paused.
                    @Override
                    public void onFinish() {
                        if (paused) {
                            pendingRecheck = true;
                        } else {
                            checkConnection();
                        }
                    }
                });

        timeoutTimer.start();

        // Single 20-second period, so its finish is the only step here that acts on connection
        // state.
        periodicTimer = wifiViewModel.startTimer(
                20000L,
                20000L,
                new CountdownCallback() {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        CountdownUtils.tick(this, millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        // When active is false and the fragment is not paused, this fragment has
                        // already moved on, so a late finish is ignored.
                        if (!active && !paused) {
                            return;
                        }
                        // A finish while paused is saved for onResume, which runs the same check
                        // as the else branch.
                        if (paused) {
                            pendingCheck = true;
                        } else {
                            // Shows wifi lost unless app Wi-Fi and the current BSSID's network are
                            // both connected; timedOut then lets later ticks report
                            // unable-to-connect.
                            if (!garrabexManager.isWifiConnected()
                                    || wifiInfo == null
                                    || wifiInfo.getBSSID() == null
                                    || !wifiViewModel.isNetworkConnected(wifiViewModel.getSecurityType(wifiInfo.getBSSID()))) {
                                showWifiLost();
                            }
                            timedOut = true;
                        }
                    }
                });
    }

    /**
     * Cancels both timers so their callbacks cannot run against a destroyed view, and dismisses
     * the dialog so it does not outlive the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (periodicTimer != null) {
            periodicTimer.cancel();
            periodicTimer = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
