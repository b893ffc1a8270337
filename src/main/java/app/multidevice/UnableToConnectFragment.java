/*
 * Shows the screen for when the phone is not on the network setup expects, in two modes chosen by
 * viewModel.isMultiErrorScreen(). In multi mode it checks the connection and, after a short
 * connect timer, rebuilds the configured-network list and goes back. In the other mode it checks
 * Wi-Fi and either broadcasts the searching action or asks the user to change network. Changing
 * network opens system settings with loading on, which is also stored in the view model, and
 * onResume then schedules a retry IDLE_TIME later. A lost connection is reported with a wifi_lost
 * broadcast, and two dialogs keep their showing state across recreation.
 */
package app.multidevice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import app.devicesetup.DeviceSetupViewModel;
import dialogs.AlertDialogs;
import app.ui.BaseFragment;
import app.ui.Toggleable;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DiscoveredDevice;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.setup.ui.SetupInstructionsActivity;
import garrabex.setup.WifiSetupController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import wifi.setup.WifiSetupViewModel;

import java.util.ArrayList;
import java.util.List;

public class UnableToConnectFragment extends BaseFragment implements Toggleable {

    /**
     * 6000 ms wait before onResume retries while progress is still on; it is used as both duration
     * and tick interval, and only onFinish does any work.
     */
    private final static long IDLE_TIME = 6000;
    /**
     * 2000 ms wait in startConnectTimer before the network list is rebuilt.
     */
    private final static long CONNECT_TIME = 2000;

    private WifiSetupViewModel wifiViewModel;
    private DeviceSetupViewModel viewModel;
    private LocalBroadcastManager broadcastManager;
    private TextView messageView;
    private RelativeLayout retryLayout;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button actionButton;
    private WifiSetupController deviceManager;
    private GarraBexController deviceController;
    private ApplicationSingleton appController;
    private androidx.appcompat.app.AlertDialog changeNetworkDialog;
    private androidx.appcompat.app.AlertDialog disconnectDialog;

    private CountDownTimer retryTimer = null;
    private CountDownTimer connectTimer = null;
    private CountDownTimer idleTimer = null;

    /**
     * This is set only when the connect timer finishes. isToggled returns true only while it is
     * set, and onResume clears it.
     */
    private boolean multiSetupPending = false;
    /**
     * True while setLoading(true) is in effect; it blocks changeNetwork and makes isToggled return
     * false.
     */
    private boolean loading = false;

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = getLastTaskReason();
        // Both singletons are needed before createContentView2 runs, because checkConnectionState
        // and the connect timer use them.
        appController = ApplicationSingleton.getInstance();
        deviceController = GarraBexController.getInstance();
    }

    @Override
    protected View createContentView2(Context context, ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(ResourceIdsSetOne.fragmentUnableToConnect, parent, false);

        if(getActivity() != null) {
            // Both view models are scoped to the activity, so their state is shared with other
            // screens hosted by the same activity.
            viewModel = ViewModelProviders.of(getActivity()).get(DeviceSetupViewModel.class);
            wifiViewModel = ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class);
        }

        messageView = (TextView) rootView.findViewById(ViewIds.messageText);
        retryLayout = (RelativeLayout) rootView.findViewById(ViewIds.changeNetworkLayout);
        retryLayout.setOnClickListener(v -> onChangeNetworkClick(v));

        progressBar = (ProgressBar) rootView.findViewById(ViewIds.changeNetworkProgress);

        statusText = (TextView) rootView.findViewById(ViewIds.changeNetworkText);

        actionButton = rootView.findViewById(ViewIds.retryButton);
        actionButton.setOnClickListener(v -> onRetryClick(v));
        // deviceManager has to be set here, before showConnectedNetwork reads it in onViewCreated
        // and onResume.
        deviceManager = WifiSetupController.getInstance();

        // Multi mode starts a connection check with the loading UI shown; the other mode only
        // checks Wi-Fi and may leave the screen straight away by broadcasting.
        if(viewModel.isMultiErrorScreen()) {
            checkConnectionState();
        } else {
            verifyWifiState();
        }

        return rootView;
    }

    /**
     * Turns loading on, then branches three ways. Wi-Fi connected to the expected network starts
     * the connect timer and leaves loading on until it finishes. Wi-Fi connected elsewhere cancels
     * any pending connect timer and ends loading. No Wi-Fi also ends loading and broadcasts
     * wifi_lost.
     */
    private void checkConnectionState() {
        setLoading(true);

        if(appController.isWifiConnected()) {
            if(viewModel.isConnectedTo(viewModel.isMultiErrorScreen())) {
                startConnectTimer();
            } else {
                if(connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }

                setLoading(false);
            }
        } else {
            if(connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
            }

            setLoading(false);
            broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.wifi_lost"));
        }
    }

    /**
     * Wi-Fi counts as present when ApplicationSingleton reports a connection or when the current
     * SSID maps to a saved network. Present and on the expected network broadcasts the searching
     * action. Present but on another network sends nothing, so the screen stays. No Wi-Fi
     * broadcasts wifi_lost.
     */
    private void verifyWifiState() {
        if(appController.isWifiConnected() || isConnectedToKnownNetwork()) {
            if (viewModel.isConnectedTo(viewModel.isMultiErrorScreen())) {
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.searching_fragment"));
            }
        } else {
            broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.wifi_lost"));
        }
    }

    @Override
    protected String getStartAction() {
        return "UnableToConnectFragment";
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.unableToConnectTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.unableToConnectTheme;
    }

    @Override
    protected Drawable getThemeResId(){
        Drawable d = androidx.core.content.ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.actionBarIcon);
        Drawable wrapped = androidx.core.graphics.drawable.DrawableCompat.wrap(d.mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(wrapped, androidx.core.content.ContextCompat.getColor(getDefaultLimit(), StringIds.iconTint));
        return wrapped;
    }

    /**
     * The key names written here must match the ones read in onViewStateRestored, or the dialogs will not reappear
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key is written only when its dialog exists, so a missing key reads as false on
        // restore.
        if(changeNetworkDialog != null) {
            outState.putBoolean("isChangeNetworkDialog", changeNetworkDialog.isShowing());
        }

        if(disconnectDialog != null) {
            outState.putBoolean("disconnect_dialog", disconnectDialog.isShowing());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Multi mode names the current network and leaves loading as checkConnectionState set it;
        // the other mode names the pending network and always ends loading.
        if(viewModel.isMultiErrorScreen()) {
            showConnectedNetwork(viewModel.getCurrentNetwork());
        } else {
            showConnectedNetwork(viewModel.getPendingNetwork());
            setLoading(false);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null) {
            // The two dialogs are restored independently, so both can reappear if both were
            // showing.
            if(savedInstanceState.getBoolean("isChangeNetworkDialog", false)) {
                showChangeNetworkDialog();
            }

            if(savedInstanceState.getBoolean("disconnect_dialog", false)) {
                showDisconnectDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The message is refreshed on each resume, e.g. on return from Wi-Fi settings, since the
        // connected SSID may have changed meanwhile.
        if(viewModel.isMultiErrorScreen()) {
            showConnectedNetwork(viewModel.getCurrentNetwork());
        } else {
            showConnectedNetwork(viewModel.getPendingNetwork());
        }

        // Cleared on each resume so that isToggled returns true only after a connect timer has
        // finished since the last resume.
        multiSetupPending = false;
        // Any earlier retry is cancelled first, so at most one retry timer is pending.
        clearRetryTimer();

        // The progress flag is still true after changeNetwork opened settings, so coming back
        // schedules a retry 6 s later. A null value from getValue() counts as false here.
        if(Boolean.TRUE.equals(viewModel.getProgress().getValue())) {
            retryTimer = new CountDownTimer(IDLE_TIME, IDLE_TIME) {
                @Override
                public void onTick(long millis) {

                }

                @Override
                public void onFinish() {
                    // The retry is skipped when getActivity() is null by the time the delay ends.
                    if(getActivity() != null) {
                        retryConnection();
                        // The reference is dropped after the retry has run, so a later
                        // clearRetryTimer does nothing.
                        clearRetryTimer();
                    }
                }
            };

            retryTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen before the 6 s pass drops the retry; the next resume schedules it
        // again if progress is still true.
        clearRetryTimer();
    }

    @Override
    public boolean isToggled() {
        // Toggles are ignored while loading, whichever mode is active.
        if(loading){
            return false;
        }

        if(viewModel.isMultiErrorScreen()) {
            // Returns true only after a connect timer has finished since the last resume, first
            // setting the setup step to IN_APP_MULTI_SETUP_INSTRUCTION.
            if(multiSetupPending) {
                WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION);
                return true;
            }
        } else {
            showDisconnectDialog();
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The retry and idle timers are cancelled here, and each dialog is dismissed only if it is
        // still showing.
        clearRetryTimer();

        if(idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }

        if(changeNetworkDialog != null && changeNetworkDialog.isShowing()) {
            changeNetworkDialog.dismiss();
        }

        if(disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
    }

    private void showChangeNetworkDialog() {
        // Requires a non-null pending network and an attached activity; this method is also
        // reached from onViewStateRestored and retryConnection.
        String ssid = viewModel.getPendingNetwork().getSsid();

        int resourceId = viewModel.getThemeColorResId(getActivity().getTheme());

        // The SSID is escaped and colored the same way as in showConnectedNetwork, then filled
        // into the change-network message.
        String deviceSsidColor = "<font color=\"" + androidx.core.content.ContextCompat.getColor(getDefaultLimit(), resourceId) + "\">" + Html.escapeHtml(ssid) + "</font>";
        String content = getResources().getString(StringResourceIds.changeNetworkMessage, deviceSsidColor);

        //show the dialog
        changeNetworkDialog = AlertDialogs.createHtmlDialog(getActivity(), Html.fromHtml(content));
        changeNetworkDialog.show();
    }

    /**
     * Does nothing for a null config. Otherwise it finds the SSID the phone is on and, if one is
     * known, shows it next to the expected SSID, both in the theme color; if none is found it
     * broadcasts wifi_lost instead.
     */
    private void showConnectedNetwork(WifiConfig config) {
        if(config != null) {
            int resourceId = viewModel.getThemeColorResId(getActivity().getTheme());

            int color = androidx.core.content.ContextCompat.getColor(getDefaultLimit(), resourceId);

            // Fall back to the SSID reported by the system when none is known yet
            String currentSsid = deviceManager.getUnquotedSsid();
            if (currentSsid == null || currentSsid.isEmpty()) {
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                currentSsid = info.getSSID();
                // WifiInfo returns a quoted SSID for UTF-8 names, e.g. "HomeNet" becomes HomeNet.
                // The length check keeps a lone quote character, which both starts and ends with a
                // quote, from reaching substring(1, 0), which would throw.
                if (currentSsid != null && currentSsid.length() > 1 && currentSsid.startsWith("\"") && currentSsid.endsWith("\"")) {
                    currentSsid = currentSsid.substring(1, currentSsid.length() - 1);
                } else if ("<unknown ssid>".equals(currentSsid)) {
                    currentSsid = null;
                }
            }

            if (currentSsid != null && !currentSsid.isEmpty()) {
                // Both SSIDs are escaped before they go into the font tags, so a name containing <
                // or & shows as plain text.
                String currentSsidColored = "<font color=\"" + color + "\">" + TextUtils.htmlEncode(currentSsid) + "</font>";
                String configSsidColored = "<font color=\"" + color + "\">" + Html.escapeHtml(config.getSsid()) + "</font>";
                // The format string takes the current SSID as its first argument and the expected
                // SSID as its second.
                String message = getResources().getString(StringResourceIds.wrongNetworkMessage, currentSsidColored,
                        configSsidColored);

                messageView.setText(Html.fromHtml(message));
            } else {
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.wifi_lost"));
            }
        }
    }

    private void clearRetryTimer() {
        if(retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * Only the home button is changed: it is enabled when not loading and disabled while loading.
     * Contexts that are not an AppCompatActivity, or that have no support action bar, are left
     * alone.
     */
    private void setActionBarVisible(boolean visible, Context context) {
        if(context instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();

            if(actionBar != null) {
                actionBar.setHomeButtonEnabled(!visible);
            }
        }
    }

    /**
     * The flag is also stored in the view model, which onResume reads to decide whether to schedule a
     * retry. The retry row always stays visible. While loading, the progress bar replaces the
     * status text and the retry button is disabled.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        viewModel.setProgress(loading);
        setActionBarVisible(loading, getContext());
        retryLayout.setVisibility( View.VISIBLE);
        progressBar.setVisibility( loading ? View.VISIBLE : View.GONE);
        statusText.setVisibility( loading ? View.GONE : View.VISIBLE);
        actionButton.setEnabled( loading ? false : true);
    }

    /**
     * Skipped when the fragment has no activity; Cancel only dismisses the dialog.
     */
    private void showDisconnectDialog() {
        if(getActivity() != null) {
            disconnectDialog = AlertDialogs.createTwoButtonDialog(getActivity(), getString(StringResourceIds.exitSetupTitle),
                    getString(StringResourceIds.exitSetupMessage),
                    getString(StringResourceIds.exitSetupConfirm),
                    (i, v) -> onDisconnectConfirm(i, v),
                    getString(StringResourceIds.exitSetupCancel),
                    (i, v) -> dismissDisconnectDialog(i, v));

            disconnectDialog.show();
        }
    }

    private void dismissDisconnectDialog(final DialogInterface dialog, final int whichButton) {
        disconnectDialog.dismiss();
    }

    /**
     * Each call creates a new timer and overwrites connectTimer. When CONNECT_TIME has passed, the
     * work is posted to the UI thread, and only while the fragment still has an activity.
     */
    private void startConnectTimer() {
        connectTimer = new CountDownTimer( CONNECT_TIME, CONNECT_TIME) {
            @Override
            public void onTick( final long millisUntilFinished ) {

            }

            @Override
            public void onFinish() {
                if(getActivity() != null) {
                    getActivity().runOnUiThread( () -> {
                        if(connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }

                        // Device groups are taken from the active zone, sorted alphabetically.
                        List<DeviceGroup> groups = deviceController.getDeviceGroups(appController.getActiveZone(),
                                SortOrder.ALPHABETICAL);

                        List<DiscoveredDevice> networks = wifiViewModel.getConfiguredNetworks();
                        List<DiscoveredDevice> newNetworks = new ArrayList<DiscoveredDevice>();

                        // With groups, each configured network is checked against each group. A
                        // group with names marks a network CONNECTED with that group when getBssid
                        // of its BSSID is among those names. A group with no names re-adds
                        // networks in REQUESTING_CONNECTION, DEVICE_NOT_DISCOVERED, SETTING_UP or
                        // SEARCHING_FOR_DEVICES as DEVICE_NOT_DISCOVERED_SEARCHING_AGAIN. A
                        // network is added once per group that matches it, so two matching groups
                        // add it twice.
                        if(groups != null && groups.size() > 0) {
                            for(int i = 0; i < groups.size(); i++) {
                                DeviceGroup group = groups.get(i);
                                for(int j = 0; j < networks.size(); j++) {
                                    DiscoveredDevice network = networks.get(j);
                                    String ssid = wifiViewModel.getBssid(network.getScanResult().BSSID);
                                    if(!group.getAllNames().isEmpty()) {
                                        if(group.getAllNames().contains(ssid)) {
                                            newNetworks.add(new DiscoveredDevice(network.getScanResult(),
                                                    DiscoveredDevice.DiscoveryState.CONNECTED,
                                                    group));
                                        }
                                    } else {
                                        if(network.getState() == DiscoveredDevice.DiscoveryState.REQUESTING_CONNECTION
                                                || network.getState() == DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED
                                                || network.getState() == DiscoveredDevice.DiscoveryState.SETTING_UP
                                                || network.getState() == DiscoveredDevice.DiscoveryState.SEARCHING_FOR_DEVICES) {
                                            newNetworks.add(new DiscoveredDevice(network.getScanResult(),
                                                    DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED_SEARCHING_AGAIN));
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without groups, only three states are re-added; SETTING_UP is not
                            // among them here.
                            for(int i = 0; i < networks.size(); i++) {
                                DiscoveredDevice network = networks.get(i);
                                if(network.getState() == DiscoveredDevice.DiscoveryState.REQUESTING_CONNECTION
                                        || network.getState() == DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED
                                        || network.getState() == DiscoveredDevice.DiscoveryState.SEARCHING_FOR_DEVICES) {
                                    newNetworks.add(new DiscoveredDevice(network.getScanResult(),
                                            DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED_SEARCHING_AGAIN));
                                }
                            }
                        }

                        // Only the networks collected above are passed to addNetworks; networks in
                        // other states are not part of the new list.
                        wifiViewModel.addNetworks(newNetworks);
                        setLoading(false);
                        // Set before onBackPressed, so isToggled returns true if it is asked
                        // during that back press.
                        multiSetupPending = true;
                        if(getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    });
                }
            }
        };

        connectTimer.start();
    }

    private void onChangeNetworkClick(View view) {
        changeNetwork();
    }

    private void onRetryClick(View view) {
        retryConnection();
    }

    /**
     * This leaves setup: it closes getActivity(), opens the instructions screen without animation and marks
     * setup as no longer in progress.
     */
    private void onDisconnectConfirm(final DialogInterface dialog, final int whichButton) {
        getActivity().finish();
        ActivityTransitions.startActivity(getActivity(), SetupInstructionsActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION);
        WifiSetupController.getInstance().setWifiEnabled(false);
    }

    /**
     * The loading guard stops repeated taps from opening settings twice. Loading stays on until
     * the retry scheduled by onResume resolves it.
     */
    public void changeNetwork() {
        if(!loading) {
            setLoading(true);

            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // When useWirelessSettings() is true, the broader wireless settings screen is opened
            // instead of the Wi-Fi settings screen.
            if (deviceController.useWirelessSettings()) {
                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            }

            startActivity(intent);
        }
    }

    /**
     * On the expected network, multi mode starts the connect timer and leaves loading on, while
     * the other mode ends loading and broadcasts the searching action. On the wrong network,
     * either mode ends loading and shows the change-network dialog.
     */
    public void retryConnection() {
        if(viewModel.isConnectedTo(viewModel.isMultiErrorScreen())) {
            if(viewModel.isMultiErrorScreen()) {
                startConnectTimer();
            } else {
                setLoading(false);
                broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.searching_fragment"));
            }
        } else {
            setLoading(false);
            showChangeNetworkDialog();
        }
    }

    /**
     * Passes the SSID exactly as WifiInfo returns it, quotes included, to getSecurityType, then
     * asks whether that result is a saved network; returns false when there is no info or no SSID.
     */
    boolean isConnectedToKnownNetwork() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if ( info != null && info.getSSID() != null && wifiViewModel.isNetworkSaved(wifiViewModel.getSecurityType(info.getSSID()))) {
            return true;
        }

        return false;
    }
}
