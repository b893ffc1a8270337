/*
 * Shows the screen for when no device was found during setup. It renders a message naming the
 * pending network's SSID in a theme color, and offers retry, help and exit. Retry compares the
 * SSID reported by WifiSetupController with the pending network's SSID and broadcasts one of two
 * actions through the LocalBroadcastManager taken on attach, so the host picks the next screen.
 * Exit, and the confirm button of the exit dialog, both clear the pending network in the view
 * model, finish the activity and open SetupInstructionsActivity. The exit dialog's showing state
 * is saved and restored across recreation, and the dialog is dismissed when the view is destroyed.
 */
package app.multidevice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.setup.ui.SetupInstructionsActivity;
import garrabex.setup.WifiSetupController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Toggleable is answered by showing the exit confirmation, and isToggled reports false every time.
 */
public class DevicesNotFoundFragment extends BaseFragment implements Toggleable {

    private DeviceSetupViewModel viewModel;
    private LocalBroadcastManager broadcastManager;
    private TextView messageView;
    /**
     * Kept so its showing state can be saved and so onDestroyView can dismiss it; null until the
     * dialog is first shown and again after the view is destroyed.
     */
    private androidx.appcompat.app.AlertDialog disconnectDialog;

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Must be set before any button is tapped, because checkDeviceAndNavigate sends its
        // broadcasts through it.
        broadcastManager = getLastTaskReason();
    }

    @Override
    protected View createContentView2(Context context, ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(ResourceIdsSetOne.fragmentDevicesNotFound, parent, false);

        // The owner passed here is this fragment, so the view model instance is tied to this
        // fragment rather than shared through the activity.
        viewModel = ViewModelProviders.of(this).get(DeviceSetupViewModel.class);
        messageView = rootView.findViewById( ViewIds.messageText );

        final Button retryButton = rootView.findViewById( ViewIds.retryButton );
        retryButton.setOnClickListener(v -> onRetryClick(v));

        final Button helpButton = rootView.findViewById( ViewIds.helpButton );
        helpButton.setOnClickListener(v -> onHelpClick(v));

        final Button exitButton = rootView.findViewById( ViewIds.exitButton );
        exitButton.setOnClickListener(v -> onExitClick(v));

        return rootView;
    }

    @Override
    protected String getStartAction() {
        return "DevicesNotFoundFragment";
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.devicesNotFoundTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.devicesNotFoundTheme;
    }

    @Override
    protected Drawable getThemeResId(){
        Drawable d = androidx.core.content.ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.actionBarIcon);
        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        Drawable wrapped = androidx.core.graphics.drawable.DrawableCompat.wrap(d.mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(d, androidx.core.content.ContextCompat.getColor(getDefaultLimit(), StringIds.iconTint));
        return wrapped;
    }

    /**
     * The key must match the one read in onViewStateRestored so the exit dialog survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(disconnectDialog != null) {
            // The key is written only when a dialog exists; if none was created the key is absent
            // and the restore reads false.
            outState.putBoolean("disconnect_dialog", disconnectDialog.isShowing());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after createContentView2, so viewModel and messageView are already set; a null
        // pending network leaves the layout's own text in place.
        showDeviceNotFoundMessage(viewModel.getPendingNetwork());
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed with the view so it does not outlive the screen it was shown
        // over, and the field is nulled so a later save writes no key.
        if(disconnectDialog != null) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null) {
            // The dialog is shown again only if it was showing when state was saved; a missing key
            // defaults to false.
            if(savedInstanceState.getBoolean("disconnect_dialog", false)) {
                showDisconnectDialog();
            }
        }
    }

    private void showDeviceNotFoundMessage(WifiConfig config) {
        if(config != null) {
            int resourceId = viewModel.getThemeColorResId(getActivity().getTheme());
            // The SSID is HTML-escaped before it goes inside the font tag, so characters such as <
            // or & in a network name show as text. The color is the resolved int written in
            // decimal, e.g. 0xFF2196F3 is written as -14575885.
            String deviceSsidColor = "<font color=\"" + androidx.core.content.ContextCompat.getColor(getDefaultLimit(), resourceId) + "\">" + Html.escapeHtml(config.getSsid()) + "</font>";
            String content = getResources().getString(StringResourceIds.devicesNotFoundMessage, deviceSsidColor );

            messageView.setText(Html.fromHtml(content));
        }
    }

    private void onRetryClick(View view) {
        checkDeviceAndNavigate();
    }

    private void onHelpClick(View view) {
        openSupportPage();
    }

    private void onExitClick(View view) {
        exitSetup();
    }

    private void showDisconnectDialog() {
        // Skipped when the fragment has no activity, in which case disconnectDialog keeps its
        // previous value.
        if(getActivity() != null) {
            disconnectDialog = AlertDialogs.createTwoButtonDialog(getActivity(), getString(StringResourceIds.exitSetupTitle),
                    getString(StringResourceIds.exitSetupMessage),
                    getString(StringResourceIds.exitSetupConfirm),
                    (i, v) -> onDisconnectConfirm(i, v),
                    getString(StringResourceIds.exitSetupCancel),
                    (i, v) -> onDisconnectCancel(i, v));

            disconnectDialog.show();
        }
    }

    /**
     * Clears the network through the view model, marks setup as no longer in progress, then closes
     * getActivity() and opens the instructions screen.
     */
    private void onDisconnectConfirm(final DialogInterface dialog, final int whichButton) {
        viewModel.removeNetwork(null);
        viewModel.addNetwork(null);
        WifiSetupController.getInstance().setWifiEnabled(false);
        // The fragment is still attached right after finish(), so getActivity() on the next line
        // can still start the instructions screen.
        getActivity().finish();
        ActivityTransitions.startActivity(getActivity(), SetupInstructionsActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION);
    }

    private void onDisconnectCancel(final DialogInterface dialog, final int whichButton) {
        disconnectDialog.dismiss();
    }

    @Override
    public boolean isToggled() {
        showDisconnectDialog();
        return false;
    }

    public void checkDeviceAndNavigate() {
        String wifiSsid = WifiSetupController.getInstance().getSsid();
        // Double quotes are stripped because the SSID may come back quoted, e.g. "HomeNet" becomes
        // HomeNet.
        String updatedWifiSsid = wifiSsid == null ? null : wifiSsid.replaceAll("\"", "");
        // Any missing value, either no pending network or no current SSID, counts as a mismatch
        // and sends the unable_to_connect_fragment action; only a case-insensitive match, e.g.
        // homenet against HomeNet, sends the searching_fragment action.
        if ( viewModel.getPendingNetwork() == null ||
                updatedWifiSsid == null ||
                !updatedWifiSsid.equalsIgnoreCase(viewModel.getPendingNetwork().getSsid()) ) {
            broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.unable_to_connect_fragment"));
        } else {
            broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.searching_fragment"));
        }
    }

    public void openSupportPage() {
        Uri uri = Uri.parse("https://www.vendor.example/support/trouble_shooting_3.html");
        // The page is opened through ApplicationSingleton.openUri with this fragment's context.
        ApplicationSingleton.openUri(getContext(), uri);
    }

    public void exitSetup() {
        // These are the same steps as onDisconnectConfirm, except that Wi-Fi is not turned off
        // through WifiSetupController.
        viewModel.removeNetwork(null);
        viewModel.addNetwork(null);
        getActivity().finish();
        ActivityTransitions.startActivity(getActivity(), SetupInstructionsActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION);
    }
}
