/*
 * Waits for a device to appear on the network after the Wi-Fi step and routes to exactly one next
 * screen. A countdown timer on the main thread calls searchForDevices on a schedule, while a
 * background thread checks Wi-Fi every five seconds. Each of the four show methods stops the
 * controller's search and broadcasts one navigation action, and the navigated flag, checked under
 * a lock, lets only the first of them act. The arguments choose between a short search-again run
 * and a longer first run that requests a connection on each tick. onDestroyView cancels the timer,
 * interrupts the thread and resets the flags.
 */
package app.multidevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.WifiConfig;

import app.devicesetup.DeviceSetupViewModel;
import app.ui.BaseFragment;
import app.ui.Toggleable;

import garrabex.setup.WifiSetupController;

import java.util.ArrayList;
import java.util.List;

public class SearchingFragment extends BaseFragment implements Toggleable {

    private GarraBexController searchController;
    private GarraBexController setupController;
    private ApplicationSingleton garrabexSdk;
    private CountDownTimer countDownTimer = null;
    private Thread searchThread;
    private DeviceSetupViewModel viewModel;
    private LocalBroadcastManager navigator;

    /**
     * Read from the arguments in onViewCreated; it chooses between the 20 s and 90 s timers.
     */
    private boolean isFromSearchAgain = false;
    /**
     * Set by the first show method to act, after which every later one does nothing. It is read
     * and set under this object's lock in the show methods and onDestroyView.
     */
    private boolean navigated = false;
    /**
     * Volatile because the background loop reads it while the main thread writes it.
     */
    private volatile boolean searching = true;
    /**
     * Set only in the timers' onFinish. Until then, a search that finds nothing just waits for the
     * next tick.
     */
    private boolean timedOut = false;
    /**
     * The SSID is captured once in onViewCreated and compared against paired host ids.
     */
    private String networkName = "";

    private TextView titleText;
    private TextView subtitleText;
    private View progressView;
    private View wifiLostView;

    /**
     * With Wi-Fi up and the expected network joined, it fetches the active zone's devices in
     * alphabetical order and filters them. A null fetch leaves an empty list, which still reaches
     * connectToMatchingDevice so the timeout case is handled. On the wrong network it routes to
     * the unable-to-connect screen, and with Wi-Fi down to the Wi-Fi-lost screen.
     */
    private void searchForDevices() {
        if (garrabexSdk.isWifiConnected()) {
            if (viewModel.isConnectedTo(false)) {
                List<DeviceGroup> devices = new ArrayList<>();
                List<DeviceGroup> availableDevices = searchController.getDevices(garrabexSdk.getActiveZone(), SortOrder.ALPHABETICAL);
                if (availableDevices != null) {
                    devices = garrabexSdk.filterAvailableDevices(availableDevices);
                }
                if (devices != null) {
                    connectToMatchingDevice(devices);
                }
            } else {
                showUnableToConnect();
            }
        } else {
            checkWifiConnected();
        }
    }

    /**
     * Takes the first device that matches either the current network name or a GarraBex device name.
     * With an empty list or no match, it gives up only once timedOut is set; before that, the next
     * tick tries again.
     */
    private void connectToMatchingDevice(List<DeviceGroup> availableDevices) {
        if (availableDevices == null || availableDevices.isEmpty()) {
            if (timedOut) {
                showDevicesNotFound();
            }
            return;
        }
        for (int x = 0; x < availableDevices.size(); x++) {
            // Both strings lose their first two characters before the containment test. For
            // example, host id xxNETWORK matches a translated name yyNET, because NETWORK contains
            // NET.
            if (availableDevices.get(x).getPairedHostId().substring(2).contains(viewModel.translate(networkName).substring(2))) {
                showConnected(availableDevices.get(x));
                return;
            } else if (ApplicationSingleton.getInstance().isGarraBexDeviceName(availableDevices.get(x))) {
                showConnected(availableDevices.get(x));
                return;
            }
        }
        if (timedOut) {
            showDevicesNotFound();
        }
    }

    private void checkWifiConnected() {
        if (!garrabexSdk.isWifiConnected()) {
            showWifiLost();
        }
    }

    /**
     * Runs on searchThread. The loop ends once searching is false, which onPause, any show method
     * or onDestroyView sets; an interrupt only cuts the current sleep short.
     */
    private void pollWifiLoop() {
        while (searching) {
            checkWifiConnected();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The show methods are synchronized because showWifiLost can be reached from the background
     * thread while the others run from timer callbacks on the main thread.
     */
    private synchronized void showUnableToConnect() {
        if (!navigated) {
            searching = false;
            navigated = true;
            setupController.stopSearch();
            navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.unable_to_connect_fragment"));
        }
    }

    private synchronized void showConnected(DeviceGroup device) {
        if (!navigated) {
            searching = false;
            navigated = true;
            setupController.stopSearch();

            // The device is registered as a one-element list and setup is marked completed without
            // a name before the broadcast. The device travels in the intent under the key
            // DeviceToSetup.
            List<DeviceGroup> garrabexDeviceList = new ArrayList<>();
            garrabexDeviceList.add(device);
            ApplicationSingleton.getInstance().addDevices(garrabexDeviceList);
            WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.SETUP_COMPLETED_WITHOUT_NAME);

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.setup.caprica.view.connected_fragment");
            Bundle bundle = new Bundle();
            bundle.putSerializable("DeviceToSetup", device);
            intent.putExtras(bundle);
            navigator.sendBroadcast(intent);
        }
    }

    private synchronized void showWifiLost() {
        if (!navigated) {
            searching = false;
            navigated = true;
            setupController.stopSearch();
            navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.wifi_lost"));
        }
    }

    private synchronized void showDevicesNotFound() {
        if (!navigated) {
            searching = false;
            navigated = true;
            setupController.stopSearch();
            navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.devices_not_found_fragment"));
        }
    }

    /**
     * With a null network the title and visibility keep their layout defaults. Otherwise the
     * escaped SSID is set in the theme colour inside the title, and the secondary container
     * replaces the primary one.
     */
    private void showStatusMessage(WifiConfig pendingNetwork) {
        if (pendingNetwork != null) {
            int themeColor = viewModel.getThemeColorResId(getActivity().getTheme());
            String connected = getResources()
                    .getString(StringResourceIds.searching_network_format,
                            "<font color=\"" + androidx.core.content.ContextCompat.getColor(getDefaultLimit(), themeColor) + "\">" + Html.escapeHtml(pendingNetwork.getSsid()) + "</font>");
            titleText.setText(Html.fromHtml(connected));

            subtitleText.setVisibility(View.GONE);
            wifiLostView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        searching = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        searching = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showStatusMessage(viewModel.getPendingNetwork());
        networkName = viewModel.getCurrentSsid();

        // The thread starts before the timer and runs independently of it.
        searchThread = new Thread(this::pollWifiLoop);
        searchThread.start();

        Bundle bundle = getArguments();
        if (bundle != null) {
            isFromSearchAgain = bundle.getBoolean("isFromSearchAgain", false);
        }

        final long updateInterval = 10000;
        if (isFromSearchAgain) {
            setupController.startSearch();
            // Search-again run: the controller search starts at once, and ticks at about 0 s and
            // 10 s search for devices. onFinish at 20 s sets timedOut and searches a last time,
            // routing to not-found if nothing matches.
            countDownTimer = new CountDownTimer(20000L, updateInterval) {
                @Override
                public void onTick(long timeRemaining) {
                    searchForDevices();
                }

                @Override
                public void onFinish() {
                    timedOut = true;
                    searchForDevices();
                }
            };
        } else {
            // First run: ticks fall at about 0, 10, ..., 80 s. Ticks 1 and 2 request a connection
            // and check Wi-Fi, ticks 3 to 5 request and search, tick 6 only starts the controller
            // search, and later ticks request and search. onFinish at 90 s searches with timedOut
            // set.
            countDownTimer = new CountDownTimer(90000L, updateInterval) {
                int ticks = 0;

                @Override
                public void onTick(long timeRemaining) {
                    if (++ticks == 6) {
                        setupController.startSearch();
                    } else {
                        // isFromSearchAgain is false in this branch, so false is always passed
                        // here.
                        viewModel.requestConnection(isFromSearchAgain);
                        if (ticks == 1 || ticks == 2) {
                            checkWifiConnected();
                        }
                        if (ticks > 2) searchForDevices();
                    }
                }

                @Override
                public void onFinish() {
                    timedOut = true;
                    searchForDevices();
                }
            };
        }
        countDownTimer.start();
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.searching_title);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.setup_theme;
    }

    @Override
    protected String getStartAction() {
        return "SearchingFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        View contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.searching_layout, container, false);

        // The view model is obtained here rather than in onCreate; onViewCreated reads it, so this
        // must run first.
        this.viewModel = ViewModelProviders.of(this).get(DeviceSetupViewModel.class);

        titleText = contentView.findViewById(ViewIds.title_text);
        subtitleText = contentView.findViewById(ViewIds.subtitle_text);
        progressView = contentView.findViewById(ViewIds.primary_container);
        wifiLostView = contentView.findViewById(ViewIds.secondary_container);

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        garrabexSdk = ApplicationSingleton.getInstance();
        navigator = LocalBroadcastManager.getInstance(context);
        searchController = GarraBexController.getInstance();
        setupController = GarraBexController.getInstance();
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }

        // stopSearch runs here only when no show method has already run it, and the lock keeps
        // that check from racing with one.
        synchronized (this) {
            if (!navigated) {
                setupController.stopSearch();
            }
        }

        // Resetting the flags lets a recreated view start searching from scratch.
        navigated = false;
        searching = false;
        timedOut = false;
    }
}
