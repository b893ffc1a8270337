/*
 * Drives the Wi-Fi step of multi-device setup. It shows a disconnected screen whose settings row
 * opens the system Wi-Fi picker, then rechecks the connection on timers. evaluateConnection is the
 * single decision point: the retry timer calls it once after a delay, and after a return from the
 * picker a poll timer calls it several times while a spinner shows. A match broadcasts navigation
 * to the searching screen, and the multi-error screen goes back instead; otherwise a
 * change-network dialog may appear. The flags loading, pendingWifiSelection, isResumed and
 * returnedFromBackground are shared between the lifecycle callbacks, the timers and isToggled.
 */
package app.multidevice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.setup.ui.SetupInstructionsActivity;

import dialogs.AlertDialogs;

import app.devicesetup.DeviceSetupViewModel;
import app.ui.BaseFragment;
import app.ui.Toggleable;

import garrabex.setup.WifiSetupController;

public class ConnectToWiFiFragment extends BaseFragment implements Toggleable {

    private Button retryButton;
    private Button settingsButton;
    private RelativeLayout connectingLayout;
    private RelativeLayout disconnectedLayout;
    private RelativeLayout wifiSettingsLayout;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Non-null only while the polling started in onResume after a picker visit is running;
     * clearPendingSelection uses this to tell whether the user has already come back.
     */
    private CountDownTimer pollTimer = null;
    private CountDownTimer retryTimer = null;
    /**
     * Starts true, and the retry timer checks it so that no connection check fires while the
     * fragment is paused.
     */
    private boolean isResumed = true;
    /**
     * Set when the picker is opened and kept through the onPause the picker causes, so the next
     * onResume polls instead of restarting the retry timer.
     */
    private boolean pendingWifiSelection = false;
    /**
     * Only returnToPreviousScreen sets it true, and onResume clears it; isToggled returns it on
     * the multi-error screen.
     */
    private boolean returnedFromBackground = false;
    /**
     * While true, taps on the settings row are ignored and isToggled returns false.
     */
    private boolean loading = false;
    private AlertDialog changeNetworkDialog;
    private AlertDialog disconnectDialog;
    protected DeviceSetupViewModel viewModel;
    private ApplicationSingleton garrabexSdk;
    protected LocalBroadcastManager navigator;

    /**
     * Swaps the status text for the progress bar and disables the action bar home button while
     * loading. When context is not an AppCompatActivity, including null, only the views change.
     */
    private void setLoading(boolean newState, Context context) {
        loading = newState;
        statusText.setVisibility(newState ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(newState ? View.VISIBLE : View.GONE);
        if (context instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) context).getSupportActionBar();
            if (bar != null) {
                bar.setHomeButtonEnabled(!loading);
            }
        }
    }

    /**
     * With Wi-Fi up there are three outcomes: on the multi-error screen it leaves, on the expected
     * network it broadcasts the searching-screen action, and otherwise it may show the
     * change-network dialog and schedules another check. With Wi-Fi down it only schedules another
     * check, so checking repeats until one of the first two outcomes.
     */
    private void evaluateConnection(boolean showChangeNetworkDialog) {
        if (garrabexSdk.isWifiConnected()) {
            if (viewModel.isMultiErrorScreen()) {
                returnToPreviousScreen();
            } else if (viewModel.isConnectedTo(viewModel.isMultiErrorScreen())) {
                navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.searching_fragment"));
            } else {
                if(showChangeNetworkDialog) {
                    showChangeNetworkDialog();
                }
                startRetryTimer();
            }
        } else {
            startRetryTimer();
        }
    }

    /**
     * The duration equals the interval, so this is a one-shot check after 2 s on the multi-error
     * screen or 5 s otherwise. Restarting an existing timer keeps its first interval. onFinish
     * checks only while resumed, so a check that fires while paused is skipped until onResume.
     */
    private void startRetryTimer() {
        final int updateInterval = viewModel.isMultiErrorScreen() ? 2000 : 5000;
        if (retryTimer != null) {
            retryTimer.start();
        } else {
            retryTimer = new CountDownTimer(updateInterval, updateInterval) {
                @Override
                public void onTick(long timeRemaining) {
                }

                @Override
                public void onFinish() {
                    if (isResumed) {
                        evaluateConnection(false);
                    }
                }
            };
            retryTimer.start();
        }
    }

    /**
     * Clears loading so that isToggled does not short-circuit, and sets returnedFromBackground so
     * that isToggled returns true on the multi-error screen. It also clears isResumed so a pending
     * retry check does nothing, all before the back press is dispatched. It does nothing once
     * detached.
     */
    private void returnToPreviousScreen() {
        if (getActivity() == null) return;
        loading = false;
        returnedFromBackground = true;
        isResumed = false;
        getActivity().onBackPressed();
    }

    private void cancelPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Nulling the timer makes the next startRetryTimer build a new one with the current interval
     * instead of restarting the old one.
     */
    private void cancelRetryTimer() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    private void dismissDialogs() {
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
        if (changeNetworkDialog != null) {
            changeNetworkDialog.dismiss();
            changeNetworkDialog = null;
        }
    }

    /**
     * The settings row is the only clickable element left visible; the retry and settings buttons
     * and the connecting layout stay hidden.
     */
    private void showDisconnectedView() {
        retryButton.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        disconnectedLayout.setVisibility(View.VISIBLE);
        wifiSettingsLayout.setVisibility(View.VISIBLE);
        setLoading(false, getContext());
        wifiSettingsLayout.setOnClickListener(this::openWifiSettings);
    }

    private void openWifiSettings(View view) {
        // Repeat taps are ignored until the polling finishes or is cleared.
        if (loading) return;
        pendingWifiSelection = true;
        setLoading(true, getContext());
        Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        // The picker opens in its own task, so this fragment pauses, and the flag set above
        // decides what onResume does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }

    /**
     * Clears the controller's searching flag, finishes this activity with its exit transition and
     * opens the setup instructions without animation.
     */
    private void openSetupInstructions(DialogInterface dialog, int which) {
        WifiSetupController.getInstance().setSearching(false);
        getActivity().finishAfterTransition();
        ActivityTransitions.startActivity(getActivity(), SetupInstructionsActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION);
    }

    private void dismissDisconnectDialog(DialogInterface dialog, int which) {
        disconnectDialog.dismiss();
    }

    /**
     * The flag is cleared only when a poll timer exists, that is, when the user has already come
     * back from the picker. On the pause caused by opening the picker no poll timer exists yet, so
     * pendingWifiSelection stays true for the following onResume.
     */
    private void clearPendingSelection() {
        if (pollTimer != null && pendingWifiSelection) {
            pendingWifiSelection = false;
            setLoading(false, getContext());
        }
        cancelPollTimer();
    }

    private void showChangeNetworkDialog() {
        if (getActivity() == null) return;
        String ssid = viewModel.getPendingNetwork().getSsid();
        int accentColor = viewModel.getThemeColorResId(getActivity().getTheme());
        // The SSID is HTML-escaped before it goes inside the font tag, so markup characters in a
        // network name show as text. The tag's colour comes from the view model's theme colour.
        String networkName = getResources().getString(StringResourceIds.change_network_message_format, "<font color=\"" + androidx.core.content.ContextCompat.getColor(getDefaultLimit(), accentColor) + "\">" + Html.escapeHtml(ssid) + "</font>");
        changeNetworkDialog = AlertDialogs.createHtmlDialog(getActivity(), Html.fromHtml(networkName));
        if (!changeNetworkDialog.isShowing()) {
            changeNetworkDialog.show();
        }
    }

    /**
     * Confirming leaves for the setup instructions; cancelling only dismisses the dialog.
     */
    private void showDisconnectDialog() {
        if (getActivity() == null) return;
        disconnectDialog = AlertDialogs.createTwoButtonDialog(getActivity(), 
            getString(StringResourceIds.disconnect_dialog_title), 
            getString(StringResourceIds.disconnect_dialog_message), 
            getString(StringResourceIds.disconnect_dialog_confirm), 
            ((dialog, which) -> openSetupInstructions(dialog, which)), 
            getString(StringResourceIds.disconnect_dialog_cancel), 
            ((dialog, which) -> dismissDisconnectDialog(dialog, which)));
        disconnectDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // On the pause caused by opening the picker this keeps the flag. On a later pause during
        // polling it stops the polling and clears the spinner.
        clearPendingSelection();
        isResumed = false;
        cancelPollTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        returnedFromBackground = false;
        isResumed = true;
        cancelPollTimer();
        // On a return from the picker it polls instead of using the one-shot retry, which is
        // cancelled so its check does not overlap the polling.
        if (pendingWifiSelection) {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            setLoading(true, getContext());
            // onTick runs at start and then about every 5 s, and the first tick is skipped. Checks
            // therefore run at about 5 s and 10 s without a dialog, and onFinish at 15 s stops the
            // spinner and runs a last check that may show the change-network dialog.
            pollTimer = new CountDownTimer(15000, 5000) {
                int ticks = 0;

                @Override
                public void onTick(long timeRemaining) {
                    if (++ticks > 1) evaluateConnection(false);
                }

                @Override
                public void onFinish() {
                    pendingWifiSelection = false;
                    setLoading(false, getContext());
                    cancelPollTimer();
                    evaluateConnection(true);
                }
            };
            pollTimer.start();
        } else {
            // Cancels and rebuilds the timer so the retry interval follows the current screen
            // mode; this also replaces the timer started in onViewCreated.
            cancelRetryTimer();
            startRetryTimer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Dialog state is saved only for dialogs that were created, and onViewStateRestored
        // reshows those saved as showing.
        if (changeNetworkDialog != null) {
            bundle.putBoolean("change_network_dialog", changeNetworkDialog.isShowing());
        }
        if (disconnectDialog != null) {
            bundle.putBoolean("disconnect_dialog", disconnectDialog.isShowing());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startRetryTimer();
        showDisconnectedView();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (bundle != null) {
            if (bundle.getBoolean("change_network_dialog", false)) {
                showChangeNetworkDialog();
            }
            if (bundle.getBoolean("disconnect_dialog", false)) {
                showDisconnectDialog();
            }
        }
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.setup_theme;
    }

    @Override
    protected Drawable getThemeResId() {
        int back = ResourceIds.back_arrow;
        int tint = StringIds.back_arrow_tint;
        Drawable backArrow = androidx.core.content.ContextCompat.getDrawable(getDefaultLimit(), back);
        // mutate gives this drawable its own state, so the tint does not change other uses of the
        // same back arrow resource.
        Drawable wrappedArrow = androidx.core.graphics.drawable.DrawableCompat.wrap(backArrow.mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(wrappedArrow, androidx.core.content.ContextCompat.getColor(getDefaultLimit(), tint));
        return wrappedArrow;
    }

    @Override
    protected String getStartAction() {
        return "ConnectToWiFiFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        View contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.connect_to_wifi_layout, container, false);

        retryButton = contentView.findViewById(ViewIds.retry_button);
        settingsButton = contentView.findViewById(ViewIds.settings_button);
        disconnectedLayout = contentView.findViewById(ViewIds.disconnected_layout);
        connectingLayout = contentView.findViewById(ViewIds.connecting_layout);
        wifiSettingsLayout = contentView.findViewById(ViewIds.wifi_settings_layout);
        progressBar = contentView.findViewById(ViewIds.wifi_settings_progress);
        statusText = contentView.findViewById(ViewIds.wifi_settings_text);

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        garrabexSdk = ApplicationSingleton.getInstance();
        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.viewModel = ViewModelProviders.of(this).get(DeviceSetupViewModel.class);
    }

    @Override
    public boolean isToggled() {
        // Returns false while loading, and on the multi-error screen returns
        // returnedFromBackground. On other screens it shows the disconnect dialog unless a picker
        // selection is pending, and it still returns false.
        if (loading) return false;
        if (viewModel.isMultiErrorScreen()) {
            return returnedFromBackground;
        } else if (!pendingWifiSelection) {
            showDisconnectDialog();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears a pick still in progress if the fragment is destroyed during polling.
        clearPendingSelection();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping both timers and dismissing the dialogs here keeps timer callbacks and dialogs
        // from touching views after they are released.
        cancelPollTimer();
        cancelRetryTimer();
        dismissDialogs();
    }
}
