/*
 * Shows a selectable list of Wi‑Fi networks for device setup and records the user's choice. It
 * fills the list from the view model's LiveData and, on refresh, from its own scan. Both paths
 * fill displayedNetworks, which getDummyItems turns into radio items plus a final "other network"
 * row. Picking a row sets selectedNetwork and reveals the select button, and saveSelectedNetwork
 * passes that network to the view model and leaves the screen. A refresh starts a local scan with
 * a 10-second timer. If the timer ends while loading and the scan has found networks, the scan
 * results replace the LiveData results and further LiveData updates are ignored until the next
 * refresh.
 */
package app.multidevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProviders;

import app.devicesetup.DeviceSetupViewModel;
import dialogs.AlertDialogs;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.sdk.controller.WifiSecurity;

import garrabex.setup.CountdownCallback;
import garrabex.setup.CountdownUtils;
import garrabex.setup.WifiSetupController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Keeps the list, the select button and the refresh menu item in step: loading dims and disables
 * them, and a checked item makes the button and footer visible.
 */
public class NetworkSelectFromListFragment extends DummyWidgetFragment {
    private LinearLayout contentLayout;
    private TextView messageView;
    private Button actionButton;
    private View footerView;
    private ProgressBar progressBar;
    /**
     * Network whose radio item is checked. It is set by a click or by matching the saved network
     * in getDummyItems, and saveSelectedNetwork reads it.
     */
    private WifiConfig selectedNetwork;
    private ListView networkList;
    /**
     * Raw list of WifiConfig from which getDummyItems builds the rows, in the order given by
     * prioritizeSavedNetwork.
     */
    private List displayedNetworks = new ArrayList();
    private List allNetworks = new ArrayList();
    /**
     * WifiConfig entries from the local scan, one per SSID. startScanning clears it, and the
     * refresh timer shows it when it ends.
     */
    private List scannedNetworks = new ArrayList();
    /**
     * Set to true by the refresh timer once local results are shown. While true, all three
     * LiveData handlers return at once, until resetScanState clears it.
     */
    private boolean scanPaused = false;
    /**
     * Tracks whether the select button and footer are shown. createListItem sets it on the first
     * checked item, and resetScanState clears it.
     */
    private boolean actionVisible = false;
    /**
     * Last state passed to applyLoadingState. The refresh timer reads it to decide whether to swap
     * in scan results.
     */
    private boolean loading = false;
    private DeviceSetupViewModel viewModel;
    private WifiManager wifiManager;
    private BroadcastReceiver scanReceiver;
    private ListView fragmentListView = null;
    private WifiManager.ScanResultsCallback scanCallback;
    private AlertDialog dialog;
    private Menu menu;
    private CountDownTimer scanTimer;
    private CountDownTimer refreshTimer;
    /**
     * Read once in onAttach. It picks which view-model network is preselected in getDummyItems and
     * whose passphrase saveSelectedNetwork copies.
     */
    private WifiSetupController.SavedWifiState savedState = null;
    private WifiSetupController settings;


    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return this.getString(StringResourceIds.networkListTitle);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getDataKey() {
        return "NetworkSelectFromListFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            // The view model is scoped to this fragment, so the lookup in onViewCreated gets this
            // same instance.
            viewModel = ViewModelProviders.of(this).get(DeviceSetupViewModel.class);

            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        settings = WifiSetupController.getInstance();
        // Taken before any LiveData callback can build items, because getDummyItems switches on
        // it.
        savedState = settings.getSavedWifiState();
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, final ListItemConfig config) {
        // The "other network" row is found by its title text, because createListItem gives it no
        // payload.
        if (config.getTitle().toString().contains(getString(StringResourceIds.otherNetworkItem))) {
            showChangeNetworkDialog();
        } else {
            for (int i = 0; i < displayedNetworks.size(); i++) {
                String name = ((WifiConfig) displayedNetworks.get(i)).getSsid();
                // The equal-length test plus contains amounts to an exact SSID match, so title
                // "Home" matches "Home" but not "Home2".
                if (config.getTitle().length() == name.length() && config.getTitle().toString().contains(name)) {
                    selectedNetwork = (WifiConfig) displayedNetworks.get(i);
                    // The items built in this loop are not kept. Their effect is that
                    // createListItem(true, …) reveals the button, and the visible rows come from
                    // getDummyItems below, which uses the updated selectedNetwork.
                    createListItem(true, (WifiConfig) displayedNetworks.get(i));
                } else {
                    createListItem(false, (WifiConfig) displayedNetworks.get(i));
                }
            }
            setItems2(getDummyItems());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.refreshItem) {
            resetScanState();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.createContentView(context, container, savedInstanceState);
        // List dividers are removed here, on the list view the base class supplies.
        fragmentListView = getListView();
        fragmentListView.setDivider(null);
        messageView = contentView.findViewById(ViewIds.descriptionText);
        actionButton = contentView.findViewById(ViewIds.selectButton);
        progressBar = contentView.findViewById(ViewIds.loadingProgress);
        contentLayout = contentView.findViewById(ViewIds.contentContainer);
        footerView = contentView.findViewById(ViewIds.buttonFooter);
        networkList = contentView.findViewById(android.R.id.list);
        if (actionButton != null) {
            actionButton.setText(StringResourceIds.selectButtonLabel);
            actionButton.setOnClickListener(v -> saveSelectedNetwork(v));
        }
        // The footer is shown here and hidden again in onViewCreated when nothing is checked yet.
        footerView.setVisibility(View.VISIBLE);
        messageView.setText(getResources().getString(StringResourceIds.networkListDescription));
        // Must run before any startScanning call, so that the callback or receiver exists before
        // it is registered.
        initScanCallback();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (messageView != null) {
            messageView.setText(getResources().getString(StringResourceIds.networkListDescription));
            // The plain text is restored first, so updateDescription builds its link span from the
            // resource text and not from an earlier spanned version.
            updateDescription(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            viewModel = ViewModelProviders.of(this).get(DeviceSetupViewModel.class);
            // Three sources feed the list: available devices, the device list (which also ends a
            // local scan) and a progress flag that drives applyLoadingState.
            viewModel.getAvailableDevices().observe(getViewLifecycleOwner(), networks -> onNetworksUpdated(networks));
            viewModel.getProgress().observe(getViewLifecycleOwner(), loading -> onLoadingChanged(loading));
            viewModel.getDeviceListLiveData().observe(getViewLifecycleOwner(), networks -> onSavedNetworksUpdated(networks));
        }
        // No row is checked yet, so the select action stays hidden until createListItem marks one.
        if (!actionVisible) {
            actionButton.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);
        if (savedInstanceState != null) {
            // The flag saveResultSet writes under "change_network_dialog"; when true, the dialog
            // is rebuilt after a restore.
            boolean changeNetworkDialogShowing = savedInstanceState.getBoolean("change_network_dialog", false);
            if (changeNetworkDialogShowing) {
                showChangeNetworkDialog();
            }
        }
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        super.saveResultSet(bundle, key);
        // With no dialog ever created, no flag is written, and restore reads the default false.
        if (dialog != null) {
            bundle.putBoolean("change_network_dialog", dialog.isShowing());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so applyLoadingState can enable or disable the refresh item.
        this.menu = menu;
        inflater.inflate(ResourceIdsSetTwo.refreshMenu, menu);
        Context context = getContext();
        if (context != null) {
            MenuItem mi = menu.findItem(ViewIds.refreshItem);
            Drawable drawable = mi.getIcon();
            // mutate() gives this item its own drawable state, so the tint does not reach other
            // users of the same icon resource.
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, ColorIds.menuIconTint));
            mi.setIcon(drawable);
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.networkListTheme;
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.networkListLayout;
    }

    @Override
    protected List getDummyItems() {
        // The rows are rebuilt from scratch each call. Networks with a null or empty SSID get no
        // row, and the last row is always "other network".
        List pending = new ArrayList();
        WifiConfig wifiItem = null;
        // States not listed leave wifiItem null, so on first build nothing is preselected.
        switch (savedState) {
            case HAVE_LAST_CORRECT_PASSWORD_SAVED:
                wifiItem = viewModel.getSelectedNetwork();
                break;
            case HAVE_LAST_CONNECTED_WIFI_SAVED:
                wifiItem = viewModel.getCurrentNetwork();
                break;
            case HAVE_LAST_SELECTED_WIFI_SAVED:
                wifiItem = viewModel.getPendingNetwork();
                break;
        }
        // First build: check the network whose SSID matches the reference network. For example,
        // reference "Home" with displayed [Office, Home] checks Home.
        if (selectedNetwork == null) {
            for (int i = 0; i < displayedNetworks.size(); i++) {
                String name = ((WifiConfig) displayedNetworks.get(i)).getSsid();
                if (name != null && !name.isEmpty()) {
                    if (wifiItem != null && name.length() == wifiItem.getSsid().length() && name.contains(wifiItem.getSsid())) {
                        selectedNetwork = (WifiConfig) displayedNetworks.get(i);
                        pending.add(createListItem(true, (WifiConfig) displayedNetworks.get(i)));
                    } else {
                        pending.add(createListItem(false, (WifiConfig) displayedNetworks.get(i)));
                    }
                }
            }
        } else {
            // Later builds: find the selected SSID again and point selectedNetwork at the current
            // list's object. If that SSID is gone, no row is checked but selectedNetwork keeps the
            // old object.
            String name = selectedNetwork.getSsid();
            for (int i = 0; i < displayedNetworks.size(); i++) {
                String savedName = ((WifiConfig) displayedNetworks.get(i)).getSsid();
                if (savedName != null && !savedName.isEmpty()) {
                    if (savedName.length() == name.length() && savedName.contains(name)) {
                        selectedNetwork = (WifiConfig) displayedNetworks.get(i);
                        pending.add(createListItem(true, (WifiConfig) displayedNetworks.get(i)));
                    } else {
                        pending.add(createListItem(false, (WifiConfig) displayedNetworks.get(i)));
                    }
                }
            }
        }
        pending.add(createListItem(false, null));
        // Repeats the hiding from onViewCreated, because a rebuild with no checked row must not
        // leave the button showing.
        if (!actionVisible) {
            actionButton.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        }
        return pending;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timers and scan listeners so that no callback touches the views after they are
        // gone.
        stopScanning();
        // The dialog is dismissed and cleared here. After this, saveResultSet writes no dialog
        // flag.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void resetScanState() {
        // Clears the pause so LiveData results apply again. It then starts the local scan and the
        // view model's scan together.
        scanPaused = false;
        startScanning();
        viewModel.setConnecting(true);
        viewModel.startScanNow();

        // The button stays hidden until a rebuilt list checks a row again.
        actionButton.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        actionVisible = false;
    }

    /**
     * With showLink true, the description becomes clickable from a fixed offset onward, and a
     * click starts resetScanState. With false, the plain resource text comes back.
     */
    private void updateDescription(boolean showLink) {
        String text = messageView.getText().toString();
        SpannableString spannableString = new SpannableString(text);
        if (showLink) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    resetScanState();
                }
            };
            int refreshStart;
            // The span stops one character before the end. For a 200-character text it covers
            // offsets 156 to 199, so the final character is not part of the link.
            int refreshEnd = text.length() - 1;

            // The refresh link starts at a fixed offset in the description text
            if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("en") || text.contains("refresh this list.")) {
                refreshStart = 156;

                // Shorter texts are left without a link, which avoids an out-of-range span.
                if (text.length() > refreshStart) {
                    spannableString.setSpan(clickableSpan, refreshStart, refreshEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageView.setText(spannableString);
                    // LinkMovementMethod is what makes the ClickableSpan respond to taps.
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        } else {
            messageView.setText(getResources().getString(StringResourceIds.networkListDescription));
        }
    }

    /**
     * A non-null network becomes a radio row that carries the WifiConfig as payload. Null gives
     * the plain "other network" row. isSticky marks the checked row and, the first time, reveals
     * the select action.
     */
    private ListItemConfig createListItem(boolean isSticky, WifiConfig network) {
        ListItemConfig item;

        if (network != null) {
            if (isSticky) {
                if (!actionVisible) {
                    actionVisible = true;
                    actionButton.setVisibility(View.VISIBLE);
                    footerView.setVisibility(View.VISIBLE);
                }
            }
            item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_RADIO_BUTTON);
            item.setTitle(network.getSsid());
            item.setPayload(network);
            item.setSticky(isSticky);
            item.setTopMargin(getColor(ColorIds.radioItemColor));
        } else {
            item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(getString(StringResourceIds.otherNetworkItem));
            item.setSticky(false);
            item.setPayload(null);
        }
        return item;
    }

    /**
     * Keeps results whose formatted BSSID the view model calls supported and whose formatted SSID
     * it does not call known. Duplicates by SSID are dropped, so two access points both named
     * "Lab" give one entry.
     */
    private void addScannedNetworks(List<ScanResult> scanResults) {
        String name;
        String apName;
        for (int i = 0; i < scanResults.size(); i++) {
            name = viewModel.formatName(scanResults.get(i).SSID);
            apName = viewModel.formatName(scanResults.get(i).BSSID);
            boolean matchFound = false;

            if (viewModel.isSupportedDevice(apName) && !viewModel.isKnownDevice(name)) {
                for (int j = 0; j < scannedNetworks.size(); j++) {
                    if (name.equals(((WifiConfig) scannedNetworks.get(j)).getSsid())) {
                        matchFound = true;
                    }
                }
                if (!matchFound) {
                    // The security type comes from the result's capabilities string, resolved
                    // through the view model.
                    String resolvedString = viewModel.resolveName(scanResults.get(i).capabilities);
                    WifiConfig wifiItem = new WifiConfig(viewModel.formatName(scanResults.get(i).SSID), WifiSecurity.fromValue(resolvedString));
                    scannedNetworks.add(wifiItem);
                }
            }
        }
    }

    private void onNetworksUpdated(List networks) {
        // While paused, the list shows local scan results, which these updates must not overwrite.
        if (!scanPaused) {
            allNetworks.clear();
            // prioritizeSavedNetwork reorders the given list in place, so both copies get the same
            // order. The second call finds the network already at index 0 and leaves the order as
            // it is.
            allNetworks.addAll(prioritizeSavedNetwork(networks));
            displayedNetworks.clear();
            displayedNetworks.addAll(prioritizeSavedNetwork(networks));
            setItems2(getDummyItems());
        }
    }

    private void onLoadingChanged(Boolean loading) {
        if (!scanPaused) {
            applyLoadingState(loading);
        }
    }

    private void onSavedNetworksUpdated(List networks) {
        if (!scanPaused) {
            // The view model's list has arrived, so the local scan and its 10-second fallback are
            // no longer needed.
            stopScanning();
            allNetworks.clear();
            allNetworks.addAll(prioritizeSavedNetwork(networks));
            viewModel.setConnecting(false);
            displayedNetworks.clear();
            displayedNetworks.addAll(prioritizeSavedNetwork(networks));
            setItems2(getDummyItems());
        }
    }

    private int getColor(int id) {
        return ContextCompat.getColor(getThemedContext(), id);
    }

    private void saveSelectedNetwork(View v) {
        WifiConfig config;
        // With nothing checked, the method only unregisters and navigates back.
        if (selectedNetwork != null) {
            // The passphrase comes from whichever view-model network the saved state names. In any
            // other state the selected network keeps its own passphrase.
            if (savedState == WifiSetupController.SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED) {
                config = viewModel.getSelectedNetwork();
                selectedNetwork.setPassphrase(config.getPassphrase());
            } else if (savedState == WifiSetupController.SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED) {
                config = viewModel.getCurrentNetwork();
                selectedNetwork.setPassphrase(config.getPassphrase());
            } else if (savedState == WifiSetupController.SavedWifiState.HAVE_LAST_SELECTED_WIFI_SAVED) {
                config = viewModel.getPendingNetwork();
                selectedNetwork.setPassphrase(config.getPassphrase());
            }
            WifiSecurity security = selectedNetwork.getSecurity();
            // Networks of security NONE or WEP always leave with an empty passphrase, even when
            // one was copied above.
            if (security != null && (security == WifiSecurity.NONE || security == WifiSecurity.WEP)) {
                selectedNetwork.setPassphrase("");
            }
            viewModel.removeNetwork(selectedNetwork);
            // Records that a selected network has been saved.
            settings.setSavedWifiState(WifiSetupController.SavedWifiState.HAVE_LAST_SELECTED_WIFI_SAVED);
        }
        if (getActivity() != null) {
            viewModel.unregisterForUpdates();

            getActivity().onBackPressed();
        }
    }

    private void onConfirmChangeNetwork(DialogInterface dialog, int id) {
        this.dialog.dismiss();
        // null is passed instead of a network, and the state becomes
        // DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER, before leaving the screen.
        viewModel.removeNetwork(null);
        settings.setSavedWifiState(WifiSetupController.SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER);
        if (getActivity() != null) {
            viewModel.unregisterForUpdates();

            getActivity().onBackPressed();
        }
    }

    private void onCancelChangeNetwork(DialogInterface dialog, int id) {
        this.dialog.dismiss();
    }

    /**
     * Loading dims the content and the button to 0.2 alpha and disables the button, the list and
     * the refresh item. The description link is shown only when not loading.
     */
    private void applyLoadingState(boolean isLoading) {
        loading = isLoading;
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        contentLayout.setAlpha(isLoading ? 0.2f : 1f);
        actionButton.setEnabled(!isLoading);
        actionButton.setClickable(!isLoading);
        actionButton.setAlpha(isLoading ? 0.2f : 1f);
        networkList.setEnabled(!isLoading);
        if (menu != null && menu.findItem(ViewIds.refreshItem) != null) {
            menu.findItem(ViewIds.refreshItem).setEnabled(!isLoading);
        }
        updateDescription(!isLoading);
    }

    /**
     * Only in state HAVE_LAST_CORRECT_PASSWORD_SAVED does it move the first network matching the
     * view model's current network to the front. For example, [A, B, C] with current C becomes [C,
     * A, B]. The list is changed in place and returned.
     */
    private List prioritizeSavedNetwork(List networks) {
        WifiConfig savedNetwork;

        if (savedState == WifiSetupController.SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED) {
            savedNetwork = viewModel.getCurrentNetwork();
            if (savedNetwork != null) {
                for (int i = 0; i < networks.size(); i++) {
                    String networkName = ((WifiConfig) networks.get(i)).getSsid();
                    // Exact SSID match, by the same length-plus-contains test used elsewhere.
                    if (networkName.length() == savedNetwork.getSsid().length() && networkName.contains(savedNetwork.getSsid())) {
                        WifiConfig temp = (WifiConfig) networks.get(i);
                        networks.remove(networks.get(i));
                        networks.add(0, temp);
                        break;
                    }
                }
            }
        }
        return networks;
    }

    private void showChangeNetworkDialog() {
        if (getActivity() != null) {
            // Kept in a field so that saveResultSet can record whether it is showing and
            // onDestroyView can dismiss it.
            dialog = AlertDialogs.createTwoButtonDialog(getActivity(),
                    getString(StringResourceIds.changeNetworkDialogTitle),
                    getString(StringResourceIds.changeNetworkDialogMessage),
                    getString(StringResourceIds.dialogPositiveButton),
                    (dialog, which) -> onConfirmChangeNetwork(dialog, which),
                    getString(StringResourceIds.dialogNegativeButton),
                    (dialog, which) -> onCancelChangeNetwork(dialog, which));
            dialog.show();
        }
    }

    private void startScanning() {
        // Stops any earlier scan first, so a second refresh does not leave two registrations or
        // two timers running.
        stopScanning();
        scannedNetworks.clear();
        // API 30 and above get scan results through a callback. Older versions use a broadcast
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            scanWithCallback();
        } else {
            scanWithReceiver();
        }

        // Its total and interval are both 10000 ms, so it acts as a single 10-second deadline for
        // the local scan.
        this.refreshTimer = viewModel.createCountdownTimer(10000, 10000, new CountdownCallback() {
            @Override
            public void onTick(long millisUntilFinished) {
                CountdownUtils.tick(this, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The swap happens only when still loading and the local scan found something.
                // Otherwise the view model's results stay, and the scan is stopped either way.
                if (loading && !scannedNetworks.isEmpty()) {
                    // Sets scanPaused after unregistering, so any LiveData result that still
                    // arrives is ignored and does not replace the scan list.
                    viewModel.unregisterForUpdates();
                    scanPaused = true;
                    allNetworks.clear();
                    allNetworks.addAll(prioritizeSavedNetwork(scannedNetworks));
                    displayedNetworks.clear();
                    displayedNetworks.addAll(prioritizeSavedNetwork(scannedNetworks));
                    setItems2(getDummyItems());
                    applyLoadingState(false);
                }
                stopScanning();
            }
        });
        this.refreshTimer.start();
    }

    private void stopScanning() {
        // Cancels both timers, so calling this twice, or from startScanning, is harmless.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiManager.unregisterScanResultsCallback(scanCallback);
        } else {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is ignored, so stopping without a prior registration does not
            // crash.
            try {
                getActivity().unregisterReceiver(scanReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void startScanPolling() {
        // Runs for 5000 ms and ticks each 1000 ms, so it starts a scan and reads results about
        // five times, plus once at the end.
        scanTimer = viewModel.createCountdownTimer(5000, 1000, new CountdownCallback() {
            @Override
            public void onTick(long millisUntilFinished) {
                wifiManager.startScan();
                List results = wifiManager.getScanResults();
                addScannedNetworks(results);
            }

            @Override
            public void onFinish() {
                wifiManager.startScan();
                List results = wifiManager.getScanResults();
                addScannedNetworks(results);
            }
        });
        scanTimer.start();
    }

    public void initScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The callback unregisters itself after the first batch, so each registration delivers
            // one set of results.
            scanCallback = new WifiManager.ScanResultsCallback() {
                @Override
                public void onScanResultsAvailable() {
                    List scanResults = wifiManager.getScanResults();
                    addScannedNetworks(scanResults);
                    wifiManager.unregisterScanResultsCallback(this);
                }
            };
        } else {
            // Unlike the callback, the receiver stays registered until stopScanning removes it.
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    List scanResults = wifiManager.getScanResults();
                    addScannedNetworks(scanResults);
                }
            };
        }
    }

    public void scanWithCallback() {
        Executor executor;
        if (getActivity() != null) {
            // The main executor delivers results on the main thread, where scannedNetworks is also
            // read by the refresh timer.
            executor = ContextCompat.getMainExecutor(getActivity().getApplicationContext());
            viewModel.startWifiScan(getActivity().getApplicationContext(), executor, scanCallback);
        } else {
            // With no activity this falls back to the receiver path, which in turn falls back to
            // polling.
            scanWithReceiver();
        }
    }

    public void scanWithReceiver() {
        if (getActivity() != null) {
            // Registration goes through the view model, and stopScanning later unregisters the
            // receiver from the activity.
            viewModel.registerReceiver(getContext(), scanReceiver);
        } else {
            // Without an activity no receiver can be registered, so the scan results are polled on
            // a timer instead.
            startScanPolling();
        }
    }
}
