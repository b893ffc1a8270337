/*
 * Runs a timed search for devices on a WiFi setup screen and decides when the user may leave it.
 * Tapping the search layout calls startSearch. That asks the setup view model for a connection and
 * starts a countdown whose ticks match the controller's device groups against the configured
 * networks and push the result into the WiFi list view model. The searching flag, the timer and
 * searchCompleted are shared by the lifecycle callbacks, the dialogs and isToggled. A search
 * paused in onPause restarts in onResume, and a confirmed connection ends the search and presses
 * back. Both view models must be fetched in onAttach before the content view is built.
 */
package app.multidevice;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProviders;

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
import com.solrovia.garrabex.setup.rename.RenameSetupActivity;
import com.solrovia.garrabex.setup.ui.SetupInstructionsActivity;

import dialogs.AlertDialogs;
import app.devicesetup.DeviceSetupViewModel;
import app.ui.BaseFragment;
import app.ui.Toggleable;

import garrabex.setup.WifiSetupController;

import wifi.setup.WifiSetupViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen-level fragment that also implements Toggleable, so isToggled decides whether leaving is
 * allowed or the exit dialog is shown instead.
 */
public class MultiDeviceSearchFragment extends BaseFragment  implements Toggleable {

    //region Data Members
    private TextView statusText;
    private Button firstButton;
    private Button secondButton;
    private Button helpButton;
    private Button nextButton;
    private ProgressBar progressBar;
    private TextView messageView;
    private RelativeLayout searchLayout;
    /**
     * Holds the running countdown, and is null whenever no search countdown is active; onResume
     * relies on that null to detect a search cut short by onPause.
     */
    private CountDownTimer searchTimer;
    private AlertDialog changeNetworkDialog;
    private DeviceSetupViewModel searchViewModel;
    private WifiSetupViewModel deviceListViewModel;
    private ApplicationSingleton appManager;
    private AlertDialog disconnectDialog;
    private Button supportButton;
    /**
     * Becomes true only after refreshDeviceList sees a connection, and is never reset, so once set
     * it lets isToggled return true when no password is required.
     */
    private boolean searchCompleted = false;
    /**
     * True while a search is in progress; startSearch refuses to start a second search while it is
     * set.
     */
    private boolean searching = false;
    //endregion

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.multiDeviceSearchTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.multiDeviceSearchTheme;
    }

    @Override
    protected Drawable getThemeResId() {
        // The drawable is mutated before wrapping and tinting so the tint applies to this copy
        // rather than to other users of the same close icon resource. The context comes from
        // getDefaultLimit().
        Drawable crossDrawable = ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.closeIcon);
        Drawable navIcon = DrawableCompat.wrap(crossDrawable.mutate());
        DrawableCompat.setTint(navIcon, ContextCompat.getColor(getDefaultLimit(), StringIds.navigationIconColor));
        return navIcon;
    }

    @Override
    protected String getStartAction() {
        return "MultiDeviceSearchFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup dataListContainer, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the base fragment receives the returned
        // view.
        View rtnView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.multiDeviceSearchLayout, dataListContainer, false);
        statusText = rtnView.findViewById(ViewIds.statusText);
        firstButton = rtnView.findViewById(ViewIds.firstButton);
        secondButton = rtnView.findViewById(ViewIds.secondButton);
        helpButton = rtnView.findViewById(ViewIds.helpButton);
        helpButton.setOnClickListener(v -> onHelpClick(v));
        supportButton = rtnView.findViewById(ViewIds.supportButton);
        supportButton.setOnClickListener(v -> onSupportClick(v));
        nextButton = rtnView.findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(v -> onNextButtonClick(v));
        searchLayout = rtnView.findViewById(ViewIds.searchLayout);
        searchLayout.setOnClickListener((view) -> onSearchLayoutClick(view));
        progressBar = rtnView.findViewById(ViewIds.progressBar);
        messageView =rtnView.findViewById(ViewIds.messageText);

        // Both view models were obtained in onAttach; this and configureButtons would throw if
        // they were still null here.
        searchViewModel.setWorking(true);
        // Puts the views into the idle state (progress hidden, message and buttons enabled). This
        // leaves the progress bar GONE, which startSearch requires before it will begin.
        setSearching(false);

        configureButtons();
        return rtnView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            // Scoped to the activity, so these instances are shared with other fragments of the
            // same activity that ask for the same classes.
            searchViewModel = ViewModelProviders.of(getActivity()).get(DeviceSetupViewModel.class);
            deviceListViewModel = ViewModelProviders.of(getActivity()).get(WifiSetupViewModel.class);
            appManager = ApplicationSingleton.getInstance();
            WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION);
        }
    }

    public void openSupportFromTimer() {
        openTroubleshootingPage();
    }

    @Override
    public boolean isToggled() {
        // While searching, leaving is refused without a dialog.
        if (searching) {
            return false;
        }

        // With a password required, the exit dialog is always shown. Otherwise leaving is allowed
        // only after a completed search; for example, not searching, no password and
        // searchCompleted false shows the dialog and returns false.
        if (deviceListViewModel.isPasswordRequired()) {
            showDisconnectDialog();
        } else {
            if (searchCompleted) {
                return true;
            }
            showDisconnectDialog();
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dialogs are dismissed and dropped with the view so none stays attached to a window that
        // is going away; onSaveInstanceState has already recorded whether each was showing.
        if (disconnectDialog != null) {
            if (disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
            disconnectDialog = null;
        }

        if (changeNetworkDialog != null) {
            if (changeNetworkDialog.isShowing()) {
                changeNetworkDialog.dismiss();
            }
            changeNetworkDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the timer is cancelled; searching stays true, which is how onResume knows to
        // restart.
        cancelSearchTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A search interrupted by onPause is started again.
        if (searching && searchTimer == null) {
            // Clearing the flag first is required because startSearch does nothing while searching
            // is true or the progress bar is visible.
            setSearching(false);
            startSearch();
        }
    }

    private void onSearchLayoutClick(View view) {
        startSearch();
    }

    private void onDisconnectConfirmed(DialogInterface dialog, int which) {
        WifiSetupController.getInstance().setSearching(false);
        // finish only schedules the activity's end, so getActivity still returns it for the
        // following startActivity call.
        getActivity().finish();
        ActivityTransitions.startActivity(getActivity(), SetupInstructionsActivity.class,
                ActivityTransitions.TransitionType.NO_ANIMATION);
    }

    private void onDisconnectCancelled(DialogInterface dialog, int which) {
        disconnectDialog.dismiss();
    }

    private void showDeviceName(WifiConfig pendingNetwork) {
        if (pendingNetwork != null) {
            if (getActivity() != null) {
                // The SSID is HTML-escaped before being wrapped in a font tag, so characters such
                // as angle brackets in a network name are shown as text instead of being parsed as
                // markup. Nothing is shown when there is no pending network or no activity.
                int theme = searchViewModel.getThemeColorResId(getActivity().getTheme());
                int color = ContextCompat.getColor(getDefaultLimit(), theme);
                String body = getResources().getString(StringResourceIds.pendingNetworkStatus, "<font color=\"" + color + "\">" + Html.escapeHtml(pendingNetwork.getSsid()) + "</font>");
                statusText.setText(Html.fromHtml(body));
            }
        }
    }

    private void showChangeNetworkDialog() {
        if (getActivity() != null) {
            // Requires a selected network; a null from getSelectedNetwork would throw here.
            String ssid = searchViewModel.getSelectedNetwork().getSsid();
            int theme = searchViewModel.getThemeColorResId(getActivity().getTheme());
            int color = ContextCompat.getColor(getDefaultLimit(), theme);
            changeNetworkDialog = AlertDialogs.createHtmlDialog(getActivity(),
                    Html.fromHtml(getResources().getString(StringResourceIds.changeNetworkMessage, "<font color=\"" + color + "\">" + Html.escapeHtml(ssid) + "</font>")));
            changeNetworkDialog.show();
        }
    }

    private void showDisconnectDialog() {
        if (getActivity() != null) {
            disconnectDialog = AlertDialogs.createTwoButtonDialog(getActivity(),
                    getString(StringResourceIds.exitSetupTitle),
                    getString(StringResourceIds.exitSetupMessage),
                    getString(StringResourceIds.confirmLabel),
                    (dialog, which) -> onDisconnectConfirmed(dialog, which),
                    getString(StringResourceIds.cancelLabel),
                    (dialog, which) -> onDisconnectCancelled(dialog, which));
            disconnectDialog.show();
        }
    }

    private void setSearching(boolean isSearching) {
        searching = isSearching;
        // Passing true disables the action bar's home and up buttons, so the user cannot navigate
        // up while a search runs; false enables them again.
        setActionBarVisible(isSearching, getContext());
        progressBar.setVisibility(isSearching ? View.VISIBLE : View.GONE);
        messageView.setVisibility(!isSearching ? View.VISIBLE : View.GONE);
        helpButton.setEnabled(!isSearching);
        supportButton.setEnabled(!isSearching);
        nextButton.setEnabled(!isSearching);
    }

    private void setActionBarVisible(final boolean visible, final Context context) {
        // Only an AppCompatActivity context has a support action bar; for any other context, or a
        // missing bar, this does nothing.
        if (context instanceof AppCompatActivity) {
            final AppCompatActivity activity = (AppCompatActivity) context;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(!visible);
                actionBar.setDisplayHomeAsUpEnabled(!visible);
                actionBar.setDisplayShowHomeEnabled(!visible);
            }
        }
    }

    private void refreshDeviceList() {
        // Called on each countdown tick. The device groups come from the controller for the active
        // zone, sorted alphabetically.
        List<DeviceGroup> deviceList = GarraBexController.getInstance().getDevicesSorted(appManager.getActiveZone(), SortOrder.ALPHABETICAL);
        List<DiscoveredDevice> allAvailableNetworks = deviceListViewModel.getConfiguredNetworks();
        List<DiscoveredDevice> networkList = new ArrayList<>();

        if (deviceList != null && deviceList.size() > 0) {
            // For each configured network, its scan BSSID is passed through getBssid and compared
            // with each group's names. Example: networks A, B and C, where A's name is in group X,
            // B has state DEVICE_NOT_DISCOVERED with no match, and C has another state with no
            // match. The result is A CONNECTED to X and B as
            // DEVICE_NOT_DISCOVERED_SEARCHING_AGAIN, and C is left out.
            for (int j = 0; j < allAvailableNetworks.size(); j++) {
                DiscoveredDevice networkDevice = allAvailableNetworks.get(j);
                String deviceSsid = deviceListViewModel.getBssid(networkDevice.getScanResult().BSSID);
                DeviceGroup matchedDevice = null;
                for (int i = 0; i < deviceList.size(); i++) {
                    DeviceGroup device = deviceList.get(i);
                    // The first group whose names contain the value wins; later groups that also
                    // contain it are ignored.
                    if (!device.getAllNames().isEmpty() && device.getAllNames().contains(deviceSsid)) {
                        matchedDevice = device;
                        break;
                    }
                }
                // A network is added at most once: connected to the first matching group, or
                // relabelled as searching again when undiscovered.
                if (matchedDevice != null) {
                    networkList.add(new DiscoveredDevice(networkDevice.getScanResult(), DiscoveredDevice.DiscoveryState.CONNECTED, matchedDevice));
                } else if (networkDevice.getState() == DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED){
                    networkList.add(new DiscoveredDevice(networkDevice.getScanResult(), DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED_SEARCHING_AGAIN));
                }
            }
        } else {
            // With no groups (null or empty), nothing can match, so only undiscovered networks are
            // carried forward as searching again.
            for (int j = 0; j < allAvailableNetworks.size(); j++) {
                DiscoveredDevice networkDevice = allAvailableNetworks.get(j);
                if (networkDevice.getState() == DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED) {
                    networkList.add(new DiscoveredDevice(networkDevice.getScanResult(), DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED_SEARCHING_AGAIN));
                }
            }
        }

        deviceListViewModel.addNetworks(networkList);

        // Once connected, the timer is cancelled before onFinish can run, so the change-network
        // dialog is not shown. searchCompleted is set just before the back press, and isToggled
        // reports true only once it is set and no password is required.
        if (searchViewModel.isConnectedTo(true)) {
            cancelSearchTimer();
            setSearching(false);
            searchCompleted = true;
            getActivity().onBackPressed();
        }
    }

    private void configureButtons() {
        searchLayout.setVisibility(View.VISIBLE);

        helpButton.setVisibility(View.VISIBLE);

        firstButton.setVisibility(View.GONE);
        secondButton.setVisibility(View.GONE);

        nextButton.setVisibility(View.VISIBLE);
        supportButton.setVisibility(View.VISIBLE);
        helpButton.setVisibility(View.GONE);

        // When a password is required the next button is relabelled as exit setup, matching
        // proceedToNext, which then shows the exit dialog instead of moving on.
        if (deviceListViewModel.isPasswordRequired()) {
            nextButton.setText(getResources().getString(StringResourceIds.exitSetupTitle));
        } else {
            nextButton.setText(getResources().getString(StringResourceIds.nextLabel));
        }
    }

    private void onHelpClick(View view) {
        onSupportPageClick();
    }

    private void onSupportClick(View view) {
        openSupportFromTimer();
    }

    private void onNextButtonClick(View view) {
        proceedToNext();
    }

    public void startSearch() {
        // Both the flag and the progress bar must show an idle state; setSearching keeps them in
        // step.
        if (!searching && progressBar.getVisibility() == View.GONE) {
            setSearching(true);
            // The connection request is made once per search; the countdown only polls its outcome
            // through refreshDeviceList.
            searchViewModel.requestConnection(false);

            // Any earlier countdown is stopped first so two timers never tick against the same
            // state.
            cancelSearchTimer();
            // Refreshes the device list every 5 seconds for up to 15 seconds.
            searchTimer = new CountDownTimer(15000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    refreshDeviceList();
                }

                @Override
                public void onFinish() {
                    cancelSearchTimer();
                    // Reached only if refreshDeviceList never saw a connection during the 15
                    // seconds; the dialog names the selected network so the user can change it.
                    if (!searchViewModel.isConnectedTo(true)) {
                        showChangeNetworkDialog();
                    }
                    setSearching(false);
                }
            };
            searchTimer.start();
        }
    }

    public void proceedToNext() {
        if (deviceListViewModel.isPasswordRequired()) {
            // The return value is ignored; with a password required and no search running, this
            // shows the exit dialog.
            isToggled();
        } else {
            // The slide transition starts first, and finishAfterTransition closes this activity
            // once it completes.
            ActivityTransitions.startActivity(getActivity(), RenameSetupActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
            getActivity().finishAfterTransition();
        }
    }

    public void onSupportPageClick() {
        openTroubleshootingPage();
    }

    private void openTroubleshootingPage() {
        final Uri url = Uri.parse("https://www.vendor.example/support/trouble_shooting_3.html");
        ApplicationSingleton.openUri(getContext(), url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether each dialog was on screen so onViewStateRestored can show it again after
        // recreation. A dialog never created leaves its key absent, which reads back as false.
        if (changeNetworkDialog != null) {
            outState.putBoolean("change_network_dialog", changeNetworkDialog.isShowing());
        }
        if (disconnectDialog != null) {
            outState.putBoolean("disconnect_dialog", disconnectDialog.isShowing());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // The status line is filled once the view exists; with no selected network it keeps its
        // layout text.
        WifiConfig pendingNetwork = searchViewModel.getSelectedNetwork();
        showDeviceName(pendingNetwork);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Each dialog is rebuilt, not reused, because onDestroyView dropped the earlier
            // instances.
            if (savedInstanceState.getBoolean("change_network_dialog", false)) {
                showChangeNetworkDialog();
            }

            if (savedInstanceState.getBoolean("disconnect_dialog", false)) {
                showDisconnectDialog();
            }
        }
    }

    private void cancelSearchTimer() {
        // Nulling the field after cancel is what marks the search as interrupted for onResume and
        // lets a new timer be created.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
    }
}
