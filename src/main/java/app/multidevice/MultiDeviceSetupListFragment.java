/*
 * Drives a list screen that goes through configured Wi-Fi networks one at a time, tries to put the
 * phone on each, then searches for matching devices and moves on to another screen. Every step
 * runs on a timer from wifiSetupViewModel.startTimer. startWifiPolling keeps connectionInfo fresh
 * and watches the chosen BSSID, and startConnectionWatch decides whether to begin connecting.
 * advanceToNextDevice and restoreSelection pick the next row, and startBssidMonitor and
 * evaluateConnection judge whether the phone joined it; startConnectionTimeout, startDeviceSearch
 * and refreshDevices end the run through showScreen. Row states live in the view model's
 * configured-network list: each step writes new DiscoveredDevice entries, rereads the list into
 * devices and rebuilds rows with setItems2(getDummyItems()), while work that arrives while paused
 * waits in pending flags for onResume.
 */
package app.multidevice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DiscoveredDevice;
import com.solrovia.garrabex.sdk.controller.DiscoveredDevice.DiscoveryState;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.setup.rename.RenameSetupActivity;

import dialogs.AlertDialogs;

import app.devicesetup.DeviceSetupViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.BaseStaticListFragment;
import app.ui.Toggleable;

import garrabex.setup.CountdownCallback;
import garrabex.setup.WifiSetupController;

import wifi.setup.WifiSetupViewModel;

public class MultiDeviceSetupListFragment extends BaseStaticListFragment implements Toggleable {

    /**
     * Tick interval shared by startWifiPolling and startConnectionWatch. It equals
     * WIFI_RESCAN_TOTAL_TIME, and both callbacks act only in onFinish, so each of those timers is
     * effectively a single 2 s delay.
     */
    private static final long WIFI_RESCAN_INTERVAL = 2000;

    /**
     * Length of one polling or watch cycle. The polling timer re-creates itself after each cycle,
     * so connectionInfo is refreshed about every 2 s.
     */
    private static final long WIFI_RESCAN_TOTAL_TIME = 2000;

    /**
     * Tick interval of searchTimer; each tick calls refreshDevices(false), so matches with saved
     * devices are checked every 5 s.
     */
    private static final long SEARCH_INTERVAL = 5000;

    /**
     * Normal search length. With 90 s and the 32 s threshold in the search onTick, rows are reset
     * to SEARCHING_FOR_DEVICES only during about the first 58 s.
     */
    private static final long SEARCH_TOTAL_TIME = 90000;

    /**
     * Search length used when useShortTimeout is set. Since 15 s is below the 32 s threshold, the
     * reset to SEARCHING_FOR_DEVICES never runs on this path.
     */
    private static final long SEARCH_CHALLENGED_TOTAL_TIME = 15000;

    /**
     * startBssidMonitor checks every 2 s whether the phone has joined the selected network.
     */
    private static final long DISCOVER_INTERVAL = 2000;

    /**
     * Upper bound of one BSSID monitor run; after 30 s without success onFinish records the
     * failure.
     */
    private static final long DISCOVER_TOTAL_TIME = 30000;

    /**
     * startDisconnectWait ticks at this interval while it waits before returning to previousIndex.
     */
    private static final long UNPIN_INTERVAL = 5000;

    /**
     * Length of the disconnect wait started when the phone is on a configured network whose entry
     * isPinned reports true.
     */
    private static final long UNPIN_TOTAL_TIME = 5000;

    /**
     * Delay that advanceToNextDevice waits before restoreCurrentDevice starts work on the chosen
     * row.
     */
    private static final long CONNECT_INTERVAL = 5000;

    private static final long CONNECT_TOTAL_TIME = 5000;

    /**
     * Tick interval of the showScreen delay; only onFinish is implemented, so ticks do nothing.
     */
    private static final long SCREEN_INTERVAL = 5000;

    /**
     * Every showScreen navigation runs after this 5 s delay.
     */
    private static final long SCREEN_TOTAL_TIME = 5000;

    /**
     * Tick interval of the retryConnection wait, which acts only in onFinish.
     */
    private static final long ERROR_INTERVAL = 5000;

    /**
     * Wait after retryConnection re-feeds the scan result before the BSSID monitor starts again.
     */
    private static final long ERROR_TOTAL_TIME = 5000;

    /**
     * First poll count at which the selection is re-applied while the phone stays on the selected
     * BSSID; the others are PIN_RETRY_COUNT_2 and PIN_RETRY_COUNT_3.
     */
    private static final int PIN_RETRY_COUNT_1 = 2;

    private static final int PIN_RETRY_COUNT_2 = 4;

    private static final int PIN_RETRY_COUNT_3 = 6;

    /**
     * Polls tolerated before giving up: once retryCount exceeds 10, the poll moves on just as if
     * the phone had left the selected network.
     */
    private static final int PIN_RETRY_COUNT_MAX = 10;

    /**
     * Bundle key holding whether the leave-setup dialog was showing, so restoreResultSet can
     * reopen it after recreation.
     */
    private static final String SETUP_ISSUE_DIALOG_KEY = "disconnect_dialog";

    private ImageView headerIcon;

    private ImageView headerIconAlt;

    /**
     * Visible while networks are worked through or a tapped row is retried; showScreen hides it,
     * as does a finished search with no other outcome.
     */
    private LottieAnimationView loadingAnimation;

    private TextView headerText;

    private RelativeLayout headerLayout;

    /**
     * The leave-setup dialog; both buttons dismiss it through this field, and onDestroyView
     * dismisses it and clears it to null.
     */
    private AlertDialog dialog;

    /**
     * Local broadcast manager that showScreen uses to send the navigation intents for the search
     * and unable-to-connect screens.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager navigationHost;

    /**
     * Scan result of the network currently being tried. It is set by restoreSelection,
     * tryConnectSelectedDevice or a tapped retry; while it is null, handleConnectFailure does
     * nothing.
     */
    private ScanResult selectedScanResult;

    /**
     * Delay timer set by advanceToNextDevice; restoreCurrentDevice cancels it before
     * restoreSelection runs, so only one delayed start is pending.
     */
    private CountDownTimer connectTimer;

    /**
     * Self-renewing polling timer; it runs from the first createContentView until onDestroyView
     * cancels it.
     */
    private CountDownTimer wifiPollTimer;

    /**
     * Connection-watch timer; while searching on a background scan without a connection it
     * restarts itself, and requestConnectionsToDiscovered or startConnectionTimeout stops it.
     */
    private CountDownTimer reconnectTimer;

    /**
     * BSSID monitor from startBssidMonitor. Every path that settles the outcome cancels it through
     * cancelBssidTimer.
     */
    private CountDownTimer bssidMonitorTimer;

    /**
     * Wait timer from retryConnection; handleConnectFailure cancels it so a late wait cannot start
     * the monitor again.
     */
    private CountDownTimer connectFailTimer;

    /**
     * Final 20 s check that decides between in-app setup, device search and the unable-to-connect
     * screen.
     */
    private CountDownTimer setupTimeoutTimer;

    /**
     * Device search timer; cancelled before each new search and by any refreshDevices branch that
     * leaves this screen.
     */
    private CountDownTimer searchTimer;

    private CountDownTimer errorTimer;

    /**
     * Timer of the disconnect wait; cancelled before a new wait starts and again once the wait
     * finishes.
     */
    private CountDownTimer disconnectTimer;

    /**
     * Local copy of wifiSetupViewModel.getConfiguredNetworks(), reread after each write.
     * selectedIndex and previousIndex are positions in this list.
     */
    private List devices;

    private ListView listView = null;

    /**
     * Position in devices being tried. resetScan sets it to 0 and advanceToNextDevice moves it
     * forward; a value of -1 or one at or past the list size makes restoreSelection end the pass
     * with startConnectionTimeout.
     */
    private int selectedIndex = 0;

    /**
     * Polls counted since selectBssid while bssidSelected is true; cleared by selectBssid and
     * whenever a poll gives up on the BSSID.
     */
    private int retryCount = 0;

    /**
     * Saved position to return to, or -1 for none. tryConnectSelectedDevice stores selectedIndex
     * here before jumping to the network the phone actually joined, and advanceToNextDevice or the
     * disconnect wait restore it.
     */
    private int previousIndex = -1;

    /**
     * True during the automatic first pass. After a failure it chooses between moving to the next
     * row (deferAdvanceSearch) and ending the pass (startConnectionTimeout).
     */
    private boolean isSearching = true;

    /**
     * Gate for onListItemClick: taps act only after the watch or a finished search has turned it
     * on, and leaving for in-app setup turns it off.
     */
    private boolean awaitingSelection = false;

    /**
     * Set by selectBssid; while true, each poll checks whether the phone is still on a BSSID
     * contained in savedBssids.
     */
    private boolean bssidSelected = false;

    /**
     * Starts true, so callbacks that fire before the first onResume are queued rather than run.
     */
    private boolean paused = true;

    /**
     * Each pending flag records work that arrived while paused; onResume runs it once and clears it.
     */
    private boolean pendingRefresh = false;

    /**
     * Set by deferAdvanceSearch; onResume then calls advanceToNextDevice.
     */
    private boolean pendingConnectCheck = false;

    /**
     * Set when the retryConnection wait ends while paused; onResume then calls startBssidMonitor.
     */
    private boolean pendingBssidCheck = false;

    /**
     * Set by onScanUpdate while paused; onResume then calls handleConnectFailure.
     */
    private boolean pendingConnectRetry = false;

    /**
     * Set only when the in-app setup screen closes the activity, so isToggled lets that exit pass
     * without the leave dialog.
     */
    private boolean leaveAllowed = false;

    /**
     * Set at the end of the disconnect wait, so the next evaluateConnection chooses only between
     * connectSavedDevice and retryConnection, not tryConnectSelectedDevice.
     */
    private boolean justRequestedConnection = false;

    /**
     * Set when deviceSetupViewModel.isWorking() is true at the connection-watch check;
     * startDeviceSearch then runs for 15 s instead of 90 s.
     */
    private boolean useShortTimeout = false;

    /**
     * Value that getSecurityType returned for the last selected BSSID; the polling check uses
     * contains on it, so it is a substring test against the current BSSID.
     */
    private String savedBssids = "";

    /**
     * Refreshed only by the polling timer from WifiManager.getConnectionInfo(); it stays null
     * until the first poll finishes, and restoreSelection skips evaluateConnection while it is
     * null.
     */
    private WifiInfo connectionInfo = null;

    private WifiManager wifiManager;

    /**
     * Shared setup-step holder; onAttach marks the multi-device instruction step and showScreen
     * switches it to the error step.
     */
    private WifiSetupController instructionsHelper;

    private GarraBexController deviceManager;

    private ApplicationSingleton sdkController;

    private ConnectivityManager connectivityManager;

    private DeviceSetupViewModel deviceSetupViewModel;

    private WifiSetupViewModel wifiSetupViewModel;

    /**
     * Network callback taken from the view model; startConnectionTimeout and startDisconnectWait
     * unregister it on Android Q and later.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected int getThemeResId() {
        return StyleIds.setupTheme;
    }

    @Override
    protected int getLayoutId2() {
        return LayoutIds.listFragmentLayout;
    }

    @Override
    protected Drawable getLogo() {
        // Tints the icon with the iconTint color and returns a mutated, wrapped copy as the
        // screen's logo.
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(requireContext(), DrawableIds.tintedIcon);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, androidx.core.content.ContextCompat.getColor(requireContext(), ColorIds.iconTint));

        return androidx.core.graphics.drawable.DrawableCompat.wrap(drawable.mutate());
    }

    @Override
    protected String getDataKey() {
        return "MultiDeviceSetupListFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringIds.multiDeviceSetupTitle);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View v = super.createContentView(context, container, savedInstanceState);

        // Divider is removed so the rows from createDeviceItem sit without separators.
        listView = getListView();
        listView.setDivider(null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View header = inflater.inflate(LayoutIds.deviceSetupHeaderLayout, null);
        // The header is added as a non-selectable row; onListItemClick reads the device from the
        // item's payload rather than from a position, so the extra header row does not shift which
        // device a tap refers to.
        listView.addHeaderView(header, null, false);

        headerIcon = (ImageView) header.findViewById(ViewIds.headerIconView);
        headerIconAlt = (ImageView) header.findViewById(ViewIds.headerIconAltView);
        loadingAnimation = (LottieAnimationView) header.findViewById(ViewIds.loadingAnimationView);
        headerText = (TextView) header.findViewById(ViewIds.headerTextView);

        // bindHeader fills the icon and title, then hides the header container.
        bindHeader(v);
        attachListScroll();

        // Timers start only on a fresh creation; after recreation from saved state nothing here
        // restarts polling or the watch.
        if (savedInstanceState == null) {
            isSearching = true;
            awaitingSelection = false;
            loadingAnimation.setVisibility(View.VISIBLE);

            // resetScan starts the 2 s polling loop and sets selectedIndex to 0. The watch also
            // fires after 2 s, so connectionInfo may still be null at its first check, which the
            // watch then treats as not connected.
            resetScan();
            startConnectionWatch();
        }

        return v;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String stateKey) {
        super.restoreResultSet(savedInstanceState, stateKey);

        // Reopens the leave-setup dialog if saveResultSet recorded it as showing.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SETUP_ISSUE_DIALOG_KEY, false)) {
            showDisconnectDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Queued work is replayed in a fixed order: selection refresh, BSSID monitor, advancing to
        // the next row, then failure handling, each cleared before it runs so it runs once.
        if (pendingRefresh) {
            pendingRefresh = false;
            restoreSelection();
        }

        if (pendingBssidCheck) {
            pendingBssidCheck = false;
            startBssidMonitor();
        }

        if (pendingConnectCheck) {
            pendingConnectCheck = false;
            advanceToNextDevice();
        }

        if (pendingConnectRetry) {
            pendingConnectRetry = false;
            handleConnectFailure();
        }
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig item) {
        // Taps do nothing until awaitingSelection is true, and then only on rows in
        // COULD_NOT_CONNECT_TRY_AGAIN.
        if (awaitingSelection) {
            DiscoveredDevice device = (DiscoveredDevice) item.getPayload();

            switch (device.getState()) {
                case COULD_NOT_CONNECT_TRY_AGAIN:
                    isSearching = false;
                    awaitingSelection = false;
                    loadingAnimation.setVisibility(View.VISIBLE);

                    // Finds the tapped network's position in the configured list through
                    // getNetworkId, then feeds its scan result back to the view model.
                    selectedIndex = wifiSetupViewModel.getNetworkId(wifiSetupViewModel.getSecurityType(device.getScanResult().BSSID));
                    wifiSetupViewModel.onScanResult(device.getScanResult());

                    selectedScanResult = wifiSetupViewModel.getCurrentScanResult();

                    devices = wifiSetupViewModel.getConfiguredNetworks();

                    // Rebuilds the states: the tapped row becomes REQUESTING_CONNECTION with
                    // priority 3, and every other TRY_AGAIN row drops to COULD_NOT_CONNECT with
                    // priority 2. Priority 3 matters later: markConnectFailed and
                    // handleConnectFailure turn a failure of an entry at priority 3 or more into
                    // DEVICE_NOT_DISCOVERED instead of another retry.
                    List active = new ArrayList();

                    for (int i = 0; i < devices.size(); i++) {
                        if (i == selectedIndex) {
                            active.add(
                                    new DiscoveredDevice(selectedScanResult,
                                            DiscoveryState.REQUESTING_CONNECTION,
                                            ((DiscoveredDevice) devices.get(i)).getDetails(),
                                            3));
                        } else {
                            if (((DiscoveredDevice) devices.get(i)).getState() == DiscoveryState.COULD_NOT_CONNECT_TRY_AGAIN) {
                                active.add(
                                        new DiscoveredDevice(((DiscoveredDevice) devices.get(i)).getScanResult(),
                                                DiscoveryState.COULD_NOT_CONNECT,
                                                ((DiscoveredDevice) devices.get(i)).getDetails(),
                                                2));
                            }
                        }
                    }

                    wifiSetupViewModel.addNetworks(active);
                    setItems2(getDummyItems());
                    // Runs with isSearching false, so a failure of this retry ends with
                    // startConnectionTimeout rather than moving to another row.
                    evaluateConnection();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected List getDummyItems() {
        List items = new ArrayList();

        // Rows are rebuilt from the view model's list on each call, and devices is refreshed along
        // the way.
        devices = wifiSetupViewModel.getConfiguredNetworks();

        for (Iterator iterator = devices.iterator(); iterator.hasNext(); ) {
            DiscoveredDevice device = (DiscoveredDevice) iterator.next();
            items.add(createDeviceItem(device));
        }

        return items;
    }

    /**
     * The view models, managers and devices are set only when getActivity() is non-null; navigationHost is
     * assigned either way.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // View models, managers and the setup step are wired only when an activity is present;
        // observeViewModel runs last because it needs wifiSetupViewModel.
        if (getActivity() != null) {
            deviceSetupViewModel = ViewModelProviders.of(getActivity()).get(DeviceSetupViewModel.class);
            wifiSetupViewModel = ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class);
            deviceManager = GarraBexController.getInstance();
            sdkController = ApplicationSingleton.getInstance();
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectivityManager = wifiSetupViewModel.getConnectivityManager();
            devices = wifiSetupViewModel.getConfiguredNetworks();
            instructionsHelper = WifiSetupController.getInstance();
            instructionsHelper.setSetupStep(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION);
            instructionsHelper.setSearching(true);

            observeViewModel();
        }

        navigationHost = getLocalBroadcastManager();
    }

    @Override
    protected void saveResultSet(Bundle outState, String stateKey) {
        super.saveResultSet(outState, stateKey);

        // Records the dialog state only if the dialog was ever created.
        if (dialog != null) {
            outState.putBoolean(SETUP_ISSUE_DIALOG_KEY, dialog.isShowing());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the polling timer ends its loop, since a new polling timer is created only
        // from its own onFinish.
        cancelWifiPollingTask();
        cancelReconnectTimer();
        cancelBssidTimer();
        cancelConnectFailTimer();
        cancelSetupTimeout();
        cancelSearchTimerTask();
        cancelConnectTimer();
        cancelErrorTimer();
        cancelDisconnectWaitTask();

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    private void observeViewModel() {
        // Registers onScanUpdate as the callback for connectToDevice and keeps the view model's
        // network callback so it can be unregistered later.
        wifiSetupViewModel.connectToDevice(visible -> {
            onScanUpdate(visible);
        }, true);
        networkCallback = wifiSetupViewModel.getNetworkCallback();
    }

    /**
     * A lost connection is handled at once when resumed; otherwise it is queued for onResume via
     * pendingConnectRetry.
     */
    private void onScanUpdate(boolean visible) {
        // Only a false value acts; a true value is ignored.
        if (!visible) {
            if (!paused) {
                handleConnectFailure();
            } else {
                pendingConnectRetry = true;
            }
        }
    }

    private void bindHeader(View v) {
        // The header container is hidden here, and nothing else in this class shows it again.
        headerLayout = (RelativeLayout) v.findViewById(ViewIds.headerContainer);

        headerIcon.setImageResource(getIconRes());
        headerIconAlt.setImageResource(getAltIconRes());
        headerText.setText(getTitleRes());

        headerLayout.setVisibility(View.GONE);
    }

    /**
     * Resource hooks read by bindHeader for the header icon, title and alternate icon.
     */
    protected int getIconRes() {
        return DrawableIds.setupHeaderIcon;
    }

    protected int getTitleRes() {
        return StringIds.setupHeaderTitle;
    }

    protected int getAltIconRes() {
        return DrawableIds.setupHeaderIconAlt;
    }

    private void attachListScroll() {
        listView = getListView();

        // Scrolls the list by one pixel 500 ms later, only when it can already scroll down.
        if (listView != null && listView.canScrollVertically(1)) {
            listView.postDelayed(() -> {
                nudgeListScroll();
            }, 500L);
        }
    }

    private void nudgeListScroll() {
        listView.scrollBy(0, 1);
    }

    private void showDisconnectDialog() {
        if (getActivity() != null) {
            // Confirm finishes the activity with its transition; cancel only closes the dialog.
            dialog = AlertDialogs.createTwoButtonDialog(getActivity(), getString(StringIds.leaveSetupTitle), getString(StringIds.leaveSetupMessage), getString(StringIds.leaveSetupConfirm), (dialog, which) -> {
                onLeaveConfirmed(dialog, which);
            }, getString(StringIds.leaveSetupCancel), (dialog, which) -> {
                onLeaveCancelled(dialog, which);
            });
            dialog.show();
        }
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        // Dismisses through the field rather than the callback parameter; both refer to the dialog
        // created in showDisconnectDialog.
        this.dialog.dismiss();
        getActivity().finishAfterTransition();
    }

    private void onLeaveCancelled(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }

    /**
     * Every screen change waits SCREEN_TOTAL_TIME (5 s) first. The timer is kept in errorTimer, so
     * onDestroyView cancels a pending navigation.
     */
    private void showScreen(SetupScreen screen) {
        loadingAnimation.setVisibility(View.GONE);
        errorTimer = wifiSetupViewModel.startTimer(SCREEN_TOTAL_TIME, SCREEN_INTERVAL, new CountdownCallback() {
            @Override
            public void onFinish() {
                switch (screen) {
                    case IN_APP_SETUP:
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), StringIds.inAppSetupToast, Toast.LENGTH_LONG).show();
                            // leaveAllowed is set before finishing, so isToggled does not show the
                            // leave dialog during this exit.
                            leaveAllowed = true;
                            getActivity().finishAfterTransition();
                        }
                        break;
                    case MULTI_SEARCH:
                        navigationHost.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica." +
                                "multi_device_search"));
                        break;
                    case MULTI_RENAME_LIST:
                        // Goes to the rename screen only if the device connection holds; otherwise
                        // it falls back to the same error step and broadcast as UNABLE_TO_CONNECT.
                        if (deviceSetupViewModel.isConnectedTo(true)) {
                            ActivityTransitions.startActivity(getActivity(), RenameSetupActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
                            getActivity().finishAfterTransition();
                        } else {
                            instructionsHelper.setSetupStep(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN);
                            navigationHost.sendBroadcast(new Intent("com.solrovia.garrabex.setup." +
                                    "caprica.view.unable_to_connect_fragment"));
                        }
                        break;
                    case UNABLE_TO_CONNECT:
                        instructionsHelper.setSetupStep(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN);
                        navigationHost.sendBroadcast(new Intent("com.solrovia.garrabex.setup." +
                                "caprica.view.unable_to_connect_fragment"));
                        break;
                    default:
                        break;
                }
            }
        });
        errorTimer.start();
    }

    private void startConnectionWatch() {
        // One 2 s check that decides how the run begins. On a background scan with the phone
        // connected, every discovered row is asked to connect; when not connected it shows the
        // error screen if the pass is over, or checks again in 2 s.
        reconnectTimer = wifiSetupViewModel.startTimer(WIFI_RESCAN_TOTAL_TIME, WIFI_RESCAN_INTERVAL, new CountdownCallback() {
            @Override
            public void onFinish() {
                if (deviceSetupViewModel.isWorking()) {
                    useShortTimeout = true;
                }

                if (wifiSetupViewModel.isBackgroundScan()) {
                    if (connectionInfo != null && wifiSetupViewModel.isNetworkConnected(connectionInfo.getBSSID())) {
                        requestConnectionsToDiscovered();
                    } else {
                        if (!isSearching) {
                            showScreen(SetupScreen.UNABLE_TO_CONNECT);
                        } else {
                            reconnectTimer.start();
                        }
                    }
                } else {
                    // Without a background scan the automatic pass ends and taps are enabled. If
                    // the phone is connected, TRY_AGAIN rows are downgraded to COULD_NOT_CONNECT
                    // before the final timeout check; if it is not, nothing more starts here.
                    isSearching = false;
                    awaitingSelection = true;

                    if (connectionInfo != null && wifiSetupViewModel.isNetworkConnected(connectionInfo.getBSSID())) {
                        List active = new ArrayList();

                        for (int i = 0; i < devices.size(); i++) {
                            if (((DiscoveredDevice) devices.get(i)).getState() == DiscoveryState.COULD_NOT_CONNECT_TRY_AGAIN) {
                                active.add(new DiscoveredDevice(((DiscoveredDevice) devices.get(i)).getScanResult(),
                                        DiscoveryState.COULD_NOT_CONNECT));
                            }
                        }

                        if (!active.isEmpty()) {
                            wifiSetupViewModel.addNetworks(active);
                        }

                        startConnectionTimeout();
                    }
                }
            }
        });
        reconnectTimer.start();
    }

    private void requestConnectionsToDiscovered() {
        // Moves every DEVICE_DISCOVERED row to REQUESTING_CONNECTION, redraws, and starts work on
        // the row at selectedIndex through restoreCurrentDevice; the watch timer is cancelled last
        // so it cannot fire again.
        List requests = new ArrayList();

        for (int i = 0; i < devices.size(); i++) {
            if (((DiscoveredDevice) devices.get(i)).getState() == DiscoveryState.DEVICE_DISCOVERED) {
                requests.add(new DiscoveredDevice(((DiscoveredDevice) devices.get(i)).getScanResult(),
                        DiscoveryState.REQUESTING_CONNECTION));
            }
        }

        wifiSetupViewModel.addNetworks(requests);
        setItems2(getDummyItems());
        devices = wifiSetupViewModel.getConfiguredNetworks();
        restoreCurrentDevice();
        cancelReconnectTimer();
    }

    private void startWifiPolling() {
        wifiPollTimer = wifiSetupViewModel.startTimer(WIFI_RESCAN_TOTAL_TIME, WIFI_RESCAN_INTERVAL, new CountdownCallback() {
            @Override
            public void onFinish() {
                // Reads the current connection on every cycle, whether or not a BSSID is being
                // watched.
                connectionInfo = wifiManager.getConnectionInfo();

                if (bssidSelected) {
                    // The phone counts as having left the selected network when savedBssids is
                    // non-null and there is no connection info, no BSSID, or a BSSID not contained
                    // in savedBssids; the run then moves to the next row, or to the timeout check
                    // once the pass is over.
                    if (savedBssids != null && connectionInfo == null
                            || (savedBssids != null && connectionInfo != null && connectionInfo.getBSSID() == null)
                            || (savedBssids != null && connectionInfo != null && connectionInfo.getBSSID() != null && !savedBssids.contains(connectionInfo.getBSSID()))) {
                        if (isSearching) {
                            deferAdvanceSearch();
                        } else {
                            startConnectionTimeout();
                        }

                        bssidSelected = false;
                        retryCount = 0;
                    } else {
                        retryCount++;
                        // Still on the selected device: re-apply the selection on a few polls.
                        if ((retryCount == PIN_RETRY_COUNT_1 || retryCount == PIN_RETRY_COUNT_2 || retryCount == PIN_RETRY_COUNT_3)
                                && connectionInfo != null && connectionInfo.getBSSID() != null) {
                            deviceSetupViewModel.selectDevice(connectionInfo.getBSSID());
                            deviceSetupViewModel.requestConnection(true);
                        }

                        // Example: with a 2 s poll, retryCount reaches 11 about 22 s after
                        // selectBssid, and the poll then gives up exactly as in the leaving case.
                        if (retryCount > PIN_RETRY_COUNT_MAX) {
                            if (isSearching) {
                                deferAdvanceSearch();
                            } else {
                                startConnectionTimeout();
                            }
                            bssidSelected = false;
                            retryCount = 0;
                        }
                    }
                }

                // The timer is cancelled and recreated rather than restarted, so polling keeps
                // looping every WIFI_RESCAN_TOTAL_TIME until onDestroyView cancels it.
                cancelWifiPollingTask();
                startWifiPolling();
            }
        });
        wifiPollTimer.start();
    }

    private void startConnectionTimeout() {
        // Stops discovery and the device scan and cancels the watch before the final decision, so
        // none of them keep producing results.
        deviceManager.stopDiscovery();
        deviceManager.stopDeviceScan();
        cancelReconnectTimer();

        // On Android Q and later the network callback is unregistered; the exception is caught
        // because the callback may already have been unregistered, for example by the disconnect
        // wait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                // The callback is no longer registered.
            }
        }

        // Any earlier timeout is cancelled first, so repeated calls leave only one 20 s check
        // running.
        cancelSetupTimeout();
        setupTimeoutTimer = wifiSetupViewModel.startTimer(20000L, 5000L, new CountdownCallback() {
            @Override
            public void onFinish() {
                // A captive portal or available WPS takes precedence over the Wi-Fi check and
                // leads to in-app setup.
                if (wifiSetupViewModel.isCaptivePortal() || wifiSetupViewModel.isWpsAvailable()) {
                    awaitingSelection = false;
                    showScreen(SetupScreen.IN_APP_SETUP);
                    cancelSetupTimeout();
                } else if (sdkController.isWifiConnected()) {
                    // At the end, being on Wi-Fi with the device connection present starts the
                    // device search; any other result shows the unable-to-connect screen.
                    if (deviceSetupViewModel.isConnectedTo(true)) {
                        startDeviceSearch();
                    } else {
                        showScreen(SetupScreen.UNABLE_TO_CONNECT);
                    }

                    cancelSetupTimeout();
                } else {
                    showScreen(SetupScreen.UNABLE_TO_CONNECT);
                    cancelSetupTimeout();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each 5 s tick acts only on the positive outcomes, so a negative result shows
                // only after the full 20 s.
                if (wifiSetupViewModel.isCaptivePortal() || wifiSetupViewModel.isWpsAvailable()) {
                    awaitingSelection = false;
                    showScreen(SetupScreen.IN_APP_SETUP);

                    cancelSetupTimeout();
                } else if (sdkController.isWifiConnected()) {
                    if (deviceSetupViewModel.isConnectedTo(true)) {
                        startDeviceSearch();
                        cancelSetupTimeout();
                    }
                }
            }
        });
        setupTimeoutTimer.start();
    }

    /**
     * Same deferral rule as onScanUpdate: runs now if resumed, otherwise leaves it to onResume.
     */
    private void deferAdvanceSearch() {
        if (!paused) {
            advanceToNextDevice();
        } else {
            pendingConnectCheck = true;
        }
    }

    private void restoreCurrentDevice() {
        // The pending delay timer is cancelled first, so a restore requested another way does not
        // also run again from that timer.
        cancelConnectTimer();

        if (!paused) {
            restoreSelection();
        } else {
            pendingRefresh = true;
        }
    }

    private void startDeviceSearch() {
        // Cancels any running search, then starts discovery and scanning before the timer, so the
        // ticks have results to match.
        cancelSearchTimerTask();

        deviceManager.startDiscovery();
        deviceManager.startDeviceScan();

        devices = wifiSetupViewModel.getConfiguredNetworks();

        // Example: with useShortTimeout false the search runs 90 s with a refresh every 5 s; with
        // it true it runs 15 s.
        searchTimer = wifiSetupViewModel.startTimer(useShortTimeout ? SEARCH_CHALLENGED_TOTAL_TIME : SEARCH_TOTAL_TIME, SEARCH_INTERVAL, new CountdownCallback() {
            @Override
            public void onFinish() {
                refreshDevices(true);
                cancelSearchTimerTask();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                devices = wifiSetupViewModel.getConfiguredNetworks();
                List active = new ArrayList();

                // While more than 32 s remain, rows still SETTING_UP or REQUESTING_CONNECTION are
                // shown as SEARCHING_FOR_DEVICES.
                if (millisUntilFinished > 32000L) {
                    for (int i = 0; i < devices.size(); i++) {
                        if (((DiscoveredDevice) devices.get(i)).getState() == DiscoveryState.SETTING_UP
                                || ((DiscoveredDevice) devices.get(i)).getState() == DiscoveryState.REQUESTING_CONNECTION) {
                            active.add(new DiscoveredDevice(((DiscoveredDevice) devices.get(i)).getScanResult(),
                                    DiscoveryState.SEARCHING_FOR_DEVICES));
                        }
                    }

                    wifiSetupViewModel.addNetworks(active);
                    setItems2(getDummyItems());
                }
                // Each tick compares the rows with saved devices without finishing; onFinish later
                // does the final pass with refreshDevices(true).
                refreshDevices(false);
            }
        });
        searchTimer.start();
    }

    private void advanceToNextDevice() {
        // Moves forward by one unless a saved position exists, in which case it returns there and
        // clears previousIndex.
        if (previousIndex == -1) {
            selectedIndex++;
        } else {
            selectedIndex = previousIndex;
            previousIndex = -1;
        }

        devices = wifiSetupViewModel.getConfiguredNetworks();

        // Past the end, it looks for the first row still DEVICE_DISCOVERED or
        // REQUESTING_CONNECTION to go back to; when there is none, the pass ends with the final
        // timeout check.
        if (selectedIndex >= devices.size()) {
            int nextIndex = -1;

            for (int i = 0; i < devices.size(); i++) {
                if (((DiscoveredDevice) devices.get(i)).getState() == DiscoveryState.DEVICE_DISCOVERED
                        || ((DiscoveredDevice) devices.get(i)).getState() == DiscoveryState.REQUESTING_CONNECTION) {
                    nextIndex = i;
                    break;
                }
            }

            if (nextIndex != -1) {
                // Set one below the target because the recursive call adds one first. Example:
                // with 3 rows, selectedIndex at 3 and the first candidate at position 1, it
                // becomes 0 and the call lands on 1.
                selectedIndex = nextIndex - 1;
                advanceToNextDevice();
            } else {
                cancelConnectTimer();
                startConnectionTimeout();
            }

            return;
        } else if (((DiscoveredDevice) devices.get(selectedIndex)).getState() == DiscoveryState.DEVICE_DISCOVERED
                || ((DiscoveredDevice) devices.get(selectedIndex)).getState() == DiscoveryState.REQUESTING_CONNECTION) {
            // A candidate row is started after CONNECT_TOTAL_TIME (5 s) through
            // restoreCurrentDevice.
            cancelConnectTimer();
            connectTimer = wifiSetupViewModel.startTimer(CONNECT_TOTAL_TIME, CONNECT_INTERVAL, new CountdownCallback() {
                @Override
                public void onFinish() {
                    restoreCurrentDevice();
                }
            });
            connectTimer.start();
        } else {
            // A non-candidate row is skipped by recursion; the index only grows until it passes
            // the end, where it either lands on a candidate or stops, so the recursion always
            // ends.
            advanceToNextDevice();
        }
    }

    private void restoreSelection() {
        devices = wifiSetupViewModel.getConfiguredNetworks();

        // A position outside the list ends the pass instead of connecting.
        if (selectedIndex == -1 || selectedIndex >= devices.size()) {
            startConnectionTimeout();
        } else {
            selectedScanResult = ((DiscoveredDevice) devices.get(selectedIndex)).getScanResult();

            // Without a first poll result nothing is evaluated here, and the row waits for another
            // restore.
            if (connectionInfo != null) {
                evaluateConnection();
            }
        }
    }

    private void connectSavedDevice() {
        // The phone is already on the selected network: selectBssid starts watching it, and the
        // row is registered as SETTING_UP with priority 0 before the monitor is stopped.
        selectBssid(selectedScanResult.BSSID);
        wifiSetupViewModel.onScanResult(selectedScanResult);

        DiscoveredDevice device = new DiscoveredDevice(selectedScanResult, DiscoveryState.SETTING_UP,
                null, 0, true);
        wifiSetupViewModel.registerListener(device);

        devices = wifiSetupViewModel.getConfiguredNetworks();
        setItems2(getDummyItems());
        cancelBssidTimer();
    }

    private void startBssidMonitor() {
        // Checks every 2 s for up to 30 s. The test is whether getSecurityType of the current
        // BSSID contains that of the selected BSSID; a match calls connectSavedDevice.
        bssidMonitorTimer = wifiSetupViewModel.startTimer(DISCOVER_TOTAL_TIME, DISCOVER_INTERVAL, new CountdownCallback() {
            @Override
            public void onFinish() {
                if (wifiSetupViewModel.getSecurityType(connectionInfo.getBSSID()).contains(wifiSetupViewModel.getSecurityType(selectedScanResult.BSSID))) {
                    connectSavedDevice();
                } else if (connectionInfo != null
                        && wifiSetupViewModel.isNetworkConnected(connectionInfo.getBSSID())) {
                    // At the end, if the phone is on another saved network,
                    // tryConnectSelectedDevice handles it; every other case is recorded as a
                    // failure.
                    if (wifiSetupViewModel.isNetworkSaved(wifiSetupViewModel.getSecurityType(connectionInfo.getSSID()))) {
                        tryConnectSelectedDevice();
                    } else {
                        markConnectFailed();
                    }
                } else {
                    markConnectFailed();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks act only on success paths, leaving failure to onFinish.
                if (wifiSetupViewModel.getSecurityType(connectionInfo.getBSSID()).contains(wifiSetupViewModel.getSecurityType(selectedScanResult.BSSID))) {
                    connectSavedDevice();
                } else if (connectionInfo != null
                        && wifiSetupViewModel.isNetworkConnected(connectionInfo.getBSSID()) && wifiSetupViewModel.isNetworkSaved(wifiSetupViewModel.getSecurityType(connectionInfo.getSSID()))) {
                    tryConnectSelectedDevice();
                }
            }
        });
        bssidMonitorTimer.start();
    }

    private void markConnectFailed() {
        DiscoveredDevice device;

        // An entry at priority 3 or more, as set by a tapped retry, becomes DEVICE_NOT_DISCOVERED
        // with priority 4; any other failure becomes COULD_NOT_CONNECT with priority 1, which the
        // final search pass can offer for retry.
        if (((DiscoveredDevice) devices.get(selectedIndex)).getPriority() >= 3) {
            device = new DiscoveredDevice(selectedScanResult, DiscoveryState.DEVICE_NOT_DISCOVERED,
                    null, 4);
        } else {
            device = new DiscoveredDevice(selectedScanResult, DiscoveryState.COULD_NOT_CONNECT,
                    null, 1);
        }
        wifiSetupViewModel.registerListener(device);

        devices = wifiSetupViewModel.getConfiguredNetworks();
        setItems2(getDummyItems());
        cancelBssidTimer();

        // During the first pass the run moves on to the next row; afterwards it goes to the final
        // timeout check.
        if (isSearching) {
            deferAdvanceSearch();
        } else {
            startConnectionTimeout();
        }
    }

    /**
     * Re-feeds the selected scan result, then waits ERROR_TOTAL_TIME (5 s) before watching the
     * BSSID again. If paused at that moment, the monitor start is left to onResume.
     */
    private void retryConnection() {
        wifiSetupViewModel.processScanResult(selectedScanResult);
        wifiSetupViewModel.onScanResult(selectedScanResult);

        // Both earlier timers are cancelled before the new wait, so only one monitor start can be
        // pending.
        cancelBssidTimer();
        cancelConnectFailTimer();
        connectFailTimer = wifiSetupViewModel.startTimer(ERROR_TOTAL_TIME, ERROR_INTERVAL, new CountdownCallback() {
            @Override
            public void onFinish() {
                if (!paused) {
                    startBssidMonitor();
                } else {
                    pendingBssidCheck = true;
                }
            }
        });
        connectFailTimer.start();
    }

    private void tryConnectSelectedDevice() {
        // The phone joined a different network that is in the configured list: the current
        // position is saved and selectedIndex moves to that network's row.
        if (wifiSetupViewModel.getNetworkId(connectionInfo.getBSSID()) != -1) {

            previousIndex = selectedIndex;

            selectedIndex = wifiSetupViewModel.getNetworkId(connectionInfo.getBSSID());
            // Whether the row's entry isPinned decides the path: such a network is dropped through
            // the disconnect wait, and any other is treated as the selected network and set up at
            // once.
            if (((DiscoveredDevice) devices.get(selectedIndex)).isPinned()) {
                startDisconnectWait();
            } else {
                selectBssid((selectedScanResult = ((DiscoveredDevice) devices.get(selectedIndex)).getScanResult()).BSSID);
                wifiSetupViewModel.onScanResult(selectedScanResult);

                DiscoveredDevice device = new DiscoveredDevice(selectedScanResult,
                        DiscoveryState.SETTING_UP, null, 0, true);
                wifiSetupViewModel.registerListener(device);

                devices = wifiSetupViewModel.getConfiguredNetworks();
                setItems2(getDummyItems());
            }
        } else {
            // A network not in the configured list gets a fresh attempt on the original selection.
            retryConnection();
        }

        // The monitor is stopped on every path out of this method.
        cancelBssidTimer();
    }

    private void startDisconnectWait() {
        cancelDisconnectWaitTask();
        disconnectTimer = wifiSetupViewModel.startTimer(UNPIN_TOTAL_TIME, UNPIN_INTERVAL, new CountdownCallback() {
            @Override
            public void onFinish() {
                // After the wait, the run returns to the saved row, and the flag limits the next
                // evaluateConnection to either setting that row up or retrying it.
                justRequestedConnection = true;
                selectedIndex = previousIndex;
                previousIndex = -1;
                restoreCurrentDevice();
                cancelDisconnectWaitTask();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // On each tick the phone is moved off the current network: on Q and later by
                // unregistering the network callback, on older versions by
                // WifiManager.disconnect().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } else {
                    wifiManager.disconnect();
                }
            }
        });
        disconnectTimer.start();
    }

    private void evaluateConnection() {
        if (justRequestedConnection) {
            justRequestedConnection = false;

            // Right after a disconnect wait, only a match with the selected network counts;
            // anything else is retried.
            if (connectionInfo.getBSSID() != null &&
                    wifiSetupViewModel.getSecurityType(connectionInfo.getBSSID()).contains(wifiSetupViewModel.getSecurityType(selectedScanResult.BSSID))) {
                connectSavedDevice();
            } else {
                retryConnection();
            }
        } else {
            if (connectionInfo.getBSSID() != null
                    && wifiSetupViewModel.getSecurityType(connectionInfo.getBSSID()).contains(wifiSetupViewModel.getSecurityType(selectedScanResult.BSSID))) {
                // Otherwise a match sets up the selected row, a different saved network goes to
                // tryConnectSelectedDevice, and the remaining cases, including a null BSSID, are
                // retried.
                connectSavedDevice();
            } else if (connectionInfo.getBSSID() != null
                    && !wifiSetupViewModel.getSecurityType(connectionInfo.getBSSID()).contains(wifiSetupViewModel.getSecurityType(selectedScanResult.BSSID))
                    && wifiSetupViewModel.isNetworkSaved(connectionInfo.getSSID())) {
                tryConnectSelectedDevice();
            } else {
                retryConnection();
            }
        }
    }

    private void handleConnectFailure() {
        // With no selection yet there is no row to mark, so a lost connection is ignored.
        if (selectedScanResult == null) {
            return;
        }
        cancelBssidTimer();
        cancelConnectFailTimer();

        wifiSetupViewModel.onScanResult(selectedScanResult);

        // getNetworkId may return -1, and then the failure is recorded as COULD_NOT_CONNECT with
        // priority 1.
        int index = wifiSetupViewModel.getNetworkId(selectedScanResult.BSSID);

        DiscoveredDevice device;
        if (index != -1 && ((DiscoveredDevice) devices.get(index)).getPriority() >= 3) {
            device = new DiscoveredDevice(selectedScanResult, DiscoveryState.DEVICE_NOT_DISCOVERED,
                    null, 4);
        } else {
            device = new DiscoveredDevice(selectedScanResult, DiscoveryState.COULD_NOT_CONNECT,
                    null, 1);
        }
        wifiSetupViewModel.registerListener(device);

        devices = wifiSetupViewModel.getConfiguredNetworks();
        setItems2(getDummyItems());
        cancelBssidTimer();

        // Like markConnectFailed, the run goes to the next row during the first pass, or to the
        // final timeout check afterwards.
        if (isSearching) {
            deferAdvanceSearch();
        } else {
            startConnectionTimeout();
        }
    }

    private ListItemConfig createDeviceItem(DiscoveredDevice device) {
        // Row look depends only on the state code: codes 5 and 6 get the inactive text color,
        // codes 1 to 4 the highlight color, and codes 4, 7 and 8 a status icon.
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_RIGHT_ICON);
        item.setTitle(device.getScanResult().SSID + wifiSetupViewModel.getWifiPassword(device.getScanResult().BSSID));
        item.setGroupId(androidx.core.content.ContextCompat.getColor(requireContext(), device.getState().getCode() == 5
                || device.getState().getCode() == 6 ? ColorIds.textInactive : ColorIds.textDefault));
        item.setKey(getStatusText(device.getState().getCode()));
        item.setHighlight(false, androidx.core.content.ContextCompat.getColor(requireContext(), device.getState().getCode() == 1
                || device.getState().getCode() == 2 || device.getState().getCode() == 3
                || device.getState().getCode() == 4 ? ColorIds.textHighlight : ColorIds.textDefault));

        // The icon is chosen per code; only code 7 also gets the highlight color, passed through
        // setBottomMargin.
        if (device.getState().getCode() == 4
                || device.getState().getCode() == 7
                || device.getState().getCode() == 8) {
            Bitmap bmp;

            if (device.getState().getCode() == 4) {
                bmp = BitmapFactory.decodeResource(getResources(), DrawableIds.statusFourIcon);
            } else if (device.getState().getCode() == 7) {
                bmp = BitmapFactory.decodeResource(getResources(), DrawableIds.statusSevenIcon);
            } else {
                bmp = BitmapFactory.decodeResource(getResources(), DrawableIds.statusEightIcon);
            }

            item.setBottomMargin(androidx.core.content.ContextCompat.getColor(requireContext(), device.getState().getCode() == 7 ? ColorIds.textHighlight : ColorIds.textDefault));
            item.setImage(bmp);
        }
        // The state code itself is passed to setMinLines, and the device is kept as the payload
        // that onListItemClick reads back.
        item.setMinLines(device.getState().getCode());
        item.setPayload(device);

        // Only code 6 gets the active action color and a checkable row.
        item.setBadgeCount(androidx.core.content.ContextCompat.getColor(requireContext(), device.getState().getCode() == 6 ? ColorIds.itemActionActive : ColorIds.itemActionDefault));
        item.setCheckable(device.getState().getCode() == 6);

        return item;
    }

    private void refreshDevices(boolean finished) {
        String defaultDisplayName = null;

        // Saved devices of the active zone, in alphabetical order, are what the networks are
        // matched against.
        List savedDevices = deviceManager.getDevices(sdkController.getActiveZone(), SortOrder.ALPHABETICAL);

        devices = wifiSetupViewModel.getConfiguredNetworks();

        // A captive portal ends the search immediately and leads to in-app setup.
        if (wifiSetupViewModel.isCaptivePortal()) {
            awaitingSelection = false;
            showScreen(SetupScreen.IN_APP_SETUP);
            cancelSearchTimerTask();
        } else {
            ArrayList active = new ArrayList();

            // Each network is checked against every saved device, so a network matching two saved
            // devices produces two CONNECTED entries.
            if (savedDevices != null) {
                for (int i = 0; i < devices.size(); i++) {
                    DiscoveredDevice networkDevice = (DiscoveredDevice) devices.get(i);
                    defaultDisplayName = wifiSetupViewModel.getBssid(networkDevice.getScanResult().BSSID);
                    for (int j = 0; j < savedDevices.size(); j++) {
                        DeviceGroup savedDevice = (DeviceGroup) savedDevices.get(j);
                        // A network counts as connected when its name from getBssid appears among
                        // a saved device's names, or, for devices isGarraBexDeviceName accepts, when
                        // matchesSavedDevice finds it.
                        if (!savedDevice.getAllNames().isEmpty() && (savedDevice.getAllNames().contains(defaultDisplayName)
                                || (ApplicationSingleton.getInstance().isGarraBexDeviceName(savedDevice) && matchesSavedDevice(networkDevice, savedDevice)))) {
                            active.add(new DiscoveredDevice(networkDevice.getScanResult(), DiscoveryState.CONNECTED, savedDevice));
                        }
                    }
                }
            }

            if (!active.isEmpty()) {
                wifiSetupViewModel.addNetworks(active);
                setItems2(getDummyItems());
            }

            devices = wifiSetupViewModel.getConfiguredNetworks();

            active = new ArrayList();

            // Final pass only: rows not CONNECTED, COULD_NOT_CONNECT or TRY_AGAIN become
            // DEVICE_NOT_DISCOVERED. A COULD_NOT_CONNECT entry at priority 3 or more also becomes
            // DEVICE_NOT_DISCOVERED with priority 4, while a lower one becomes TRY_AGAIN with
            // priority 2, the only state a tap acts on.
            if (finished) {
                for (int i = 0; i < devices.size(); i++) {
                    DiscoveredDevice device = (DiscoveredDevice) devices.get(i);
                    if (device.getState() != DiscoveryState.CONNECTED
                            && device.getState() != DiscoveryState.COULD_NOT_CONNECT
                            && device.getState() != DiscoveryState.COULD_NOT_CONNECT_TRY_AGAIN) {
                        active.add(new DiscoveredDevice(device.getScanResult(),
                                DiscoveryState.DEVICE_NOT_DISCOVERED, device.getDetails()));
                    } else {
                        if (device.getState() == DiscoveryState.COULD_NOT_CONNECT) {
                            if (device.getPriority() >= 3) {
                                active.add(new DiscoveredDevice(device.getScanResult(),
                                        DiscoveryState.DEVICE_NOT_DISCOVERED, device.getDetails(),
                                        4));
                            } else {
                                active.add(new DiscoveredDevice(device.getScanResult(),
                                        DiscoveryState.COULD_NOT_CONNECT_TRY_AGAIN,
                                        device.getDetails(), 2));
                            }
                        }
                    }
                }
            }

            wifiSetupViewModel.addNetworks(active);
            setItems2(getDummyItems());

            // Outcomes are checked in a fixed order: WPS, location, password or Wi-Fi state, then
            // hotspot. The first that holds leaves the screen or ends the search.
            if (wifiSetupViewModel.isWpsAvailable()) {
                awaitingSelection = false;
                showScreen(SetupScreen.IN_APP_SETUP);
                cancelSearchTimerTask();
            } else {
                if (wifiSetupViewModel.isLocationEnabled()) {
                    showScreen(SetupScreen.MULTI_RENAME_LIST);
                    cancelSearchTimerTask();
                } else if (wifiSetupViewModel.isPasswordRequired() || wifiSetupViewModel.isWifiEnabled()) {
                    showScreen(SetupScreen.MULTI_SEARCH);
                    cancelSearchTimerTask();
                } else if (wifiSetupViewModel.isHotspotEnabled() && !finished) {
                    cancelSearchTimerTask();
                    refreshDevices(true);
                } else {
                    // With no outcome, a tick just waits for the next one, while the final pass
                    // stops the animation and enables taps.
                    if (finished) {
                        isSearching = false;
                        awaitingSelection = true;
                        loadingAnimation.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    boolean matchesSavedDevice(DiscoveredDevice foundDevice, DeviceGroup savedDevice) {
        // Takes the text between the first "(" and the first ")" of the selected name, so a name
        // such as "Kitchen (A1B2)" gives "A1B2", and matches when the SSID or BSSID contains it.
        // If ")" is missing or comes before "(", substring throws StringIndexOutOfBoundsException.
        int startPos = savedDevice.getSelectedName().indexOf("(");
        int endPos = savedDevice.getSelectedName().indexOf(")");
        String mac = savedDevice.getSelectedName().substring(startPos + 1, endPos);
        return foundDevice.getScanResult().SSID.contains(mac) || foundDevice.getScanResult().BSSID.contains(mac);
    }

    private void selectBssid(String bssid) {
        // Selects the device, requests its connection and forgets the network in the view model,
        // then arms the polling check with a zero count.
        deviceSetupViewModel.selectDevice(bssid);
        deviceSetupViewModel.requestConnection(true);

        wifiSetupViewModel.forgetNetwork(bssid);

        bssidSelected = true;
        retryCount = 0;
        // A null BSSID leaves savedBssids at its previous value.
        if (bssid != null) {
            savedBssids = wifiSetupViewModel.getSecurityType(bssid);
        }
    }

    private void resetScan() {
        // Starts the polling loop and restarts the walk from the first row.
        startWifiPolling();
        selectedIndex = 0;
    }

    private String getStatusText(int status) {
        // Codes 0 to 8 map to their status strings; any other code yields an empty string.
        switch (status) {
            case 0:
                return getString(StringIds.statusCode0Text);
            case 1:
                return getString(StringIds.statusCode1Text);
            case 2:
                return getString(StringIds.statusCode2Text);
            case 3:
                return getString(StringIds.statusCode3Text);
            case 4:
                return getString(StringIds.statusCode4Text);
            case 5:
                return getString(StringIds.statusCode5Text);
            case 6:
                return getString(StringIds.statusCode6Text);
            case 7:
                return getString(StringIds.statusCode7Text);
            case 8:
                return getString(StringIds.statusCode8Text);
            default:
                return "";
        }
    }

    /**
     * Each cancel helper cancels its timer and sets the field to null, so calling it again, or on
     * a timer never started, does nothing.
     */
    private void cancelSearchTimerTask() {
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
    }


    private void cancelWifiPollingTask() {
        if (wifiPollTimer != null) {
            wifiPollTimer.cancel();
            wifiPollTimer = null;
        }
    }

    private void cancelDisconnectWaitTask() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }


    private void cancelErrorTimer() {
        if (errorTimer != null) {
            errorTimer.cancel();
            errorTimer = null;
        }
    }

    private void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private void cancelBssidTimer() {
        if (bssidMonitorTimer != null) {
            bssidMonitorTimer.cancel();
            bssidMonitorTimer = null;
        }
    }

    private void cancelConnectFailTimer() {
        if (connectFailTimer != null) {
            connectFailTimer.cancel();
            connectFailTimer = null;
        }
    }

    private void cancelSetupTimeout() {
        if (setupTimeoutTimer != null) {
            setupTimeoutTimer.cancel();
            setupTimeoutTimer = null;
        }
    }

    @Override
    public boolean isToggled() {
        // Leaving is allowed without a prompt only after in-app setup has closed the activity;
        // otherwise the leave dialog is shown and false is returned.
        if (leaveAllowed) {
            return true;
        } else {
            showDisconnectDialog();
            return false;
        }
    }

    /**
     * Destinations handled by showScreen after its 5 s delay; each of the four has its own case.
     */
    public enum SetupScreen {
        IN_APP_SETUP,
        MULTI_RENAME_LIST,
        MULTI_SEARCH,
        UNABLE_TO_CONNECT
    }
}
