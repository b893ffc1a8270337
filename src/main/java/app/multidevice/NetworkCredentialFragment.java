/*
 * Lets the user choose the home network a device should join, either one picked from a scanned
 * list or an "other" network typed in by name, security type and password, and then start the
 * connection. The current mode lives in the shared WifiSetupController as a SavedWifiState;
 * refreshUi copies it into savedNetworkState and uses it to decide which inputs are shown and
 * whether the connect button is enabled. The list and security-type screens are opened by local
 * broadcasts, and before each one the typed values are written into a view model network so they
 * come back when refreshUi runs again in onResume. A connect tap checks location services, then
 * the location permission, and only then validates the password and hands the network to the
 * controller in savePasswordAndFinish and finishNetworkSetup. Three text watchers keep the connect
 * button in step with the inputs while the user types.
 */
package app.multidevice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.sdk.controller.WifiSecurity;

import dialogs.AlertDialogs;

import app.devicesetup.DeviceSetupViewModel;
import app.ui.ActionCallbacks;
import app.ui.BaseFragment;
import app.ui.RuntimePermissionsHelper;
import app.ui.Toggleable;

import garrabex.setup.CountdownCallback;
import garrabex.setup.CountdownUtils;
import garrabex.setup.TextWatcherCallback;
import garrabex.setup.TextWatcherUtils;
import garrabex.setup.WifiSetupController;
import garrabex.setup.WifiSetupController.SavedWifiState;
import garrabex.setup.WifiSetupController.SetupStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that provides a UI for the user to authenticate to the home network that they have selected.
 */
public class NetworkCredentialFragment extends BaseFragment implements Toggleable, ActionCallbacks {

    /**
     * Returned from getStartAction and built into FRAGMENT_TAG, which is passed to the location
     * permission helper.
     */
    private static final String FRAGMENT_NAME = "NetworkCredentialFragment";
    private static final String FRAGMENT_TAG = "com.solrovia.garrabex.setup.caprica.view." + FRAGMENT_NAME;

    /**
     * Bundle keys under which onSaveInstanceState records whether each dialog was showing at the
     * time.
     */
    private static final String DIALOG_DISCONNECT = "disconnect_dialog";
    private static final String DIALOG_GPS = "gps_dialog";
    private static final String MINIMUM_PASSWORD_LENGTH_DIALOG = "isMinPasswordDialog";

    /**
     * Request code for the app details settings screen; it is started through the activity, so the
     * activity receives the result, not this fragment.
     */
    private static final int APP_SETTINGS_REQUEST_CODE = 1001;

    /**
     * Process-wide controller that holds the SavedWifiState across screens; refreshUi reads it and
     * every save path writes it before navigating or finishing.
     */
    private WifiSetupController deviceController;

    /**
     * Used to send the broadcasts that open the network list and security type screens.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    /**
     * Whether the password field may still be focused automatically. Cleared after the first check.
     */
    private boolean autoFocusPending = true;

    private DeviceSetupViewModel viewModel;

    /**
     * Cache of scanned networks, kept current by onNetworksUpdated and filled by onNetworksLoaded;
     * while it is empty, openNetworkList starts a scan before opening the list.
     */
    private List networkList = new ArrayList<WifiConfig>();

    /**
     * One-shot observer used by openNetworkList; removed once the networks are loaded.
     */
    private final Observer<List> networksLoadedObserver = this::onNetworksLoaded;

    /**
     * {@link TextInputLayout} within which the user can indicate which network they would like to connect to.
     */
    private TextInputLayout savedNetworkLayout;

    /**
     * {@link TextInputEditText} within which the user can indicate which network they wish to connect to.
     */
    private TextInputEditText networkNameInput;

    /**
     * {@link TextInputLayout} that holds information about the password of the network that the user has chosen.
     */
    private TextInputLayout passwordLayout;

    /**
     * {@link TextInputEditText} within which the user can enter the password info for a network.
     */
    private TextInputEditText passwordInput;

    /**
     * Layouts and inputs for a manually entered network; refreshUi shows them only in the two
     * _FOR_OTHER states.
     */
    private TextInputLayout otherNetworkNameLayout;

    private TextInputLayout otherSecurityLayout;

    private TextInputLayout otherPasswordLayout;

    private TextInputEditText otherNetworkNameInput;

    private TextInputEditText securityTypeInput;

    private TextInputEditText otherPasswordInput;

    /**
     * Shown while openNetworkList waits for a scan and hidden again in onNetworksLoaded.
     */
    private FrameLayout progressContainer;

    /**
     * {@link InputMethodManager} used to show or hide the soft input keyboard.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Dialog shown when the user tries to leave this screen.
     */
    private androidx.appcompat.app.AlertDialog disconnectDialog;

    /**
     * Replaced by a new dialog on every showMinPasswordDialog call, so it always refers to the
     * most recent one.
     */
    private androidx.appcompat.app.AlertDialog minPasswordDialog;

    /**
     * Dialog used to show the user that we will be launching the phone's location settings.
     */
    private androidx.appcompat.app.AlertDialog gpsDialog;

    /**
     * Button that the user can interact with to confirm the password for the selected network.
     */
    private Button connectButton;

    /**
     * Made visible by refreshUi only in the two _FOR_OTHER states; its click handler runs
     * useOtherNetwork.
     */
    private Button otherNetworkButton;

    /**
     * The two icons are toggled together in refreshUi, so exactly one of them is visible after
     * each refresh.
     */
    private android.widget.ImageView savedNetworkIcon;

    private android.widget.ImageView otherNetworkIcon;

    /**
     * Local copy of the controller state; it stays null until refreshUi first copies it, and
     * several paths set it directly before writing it back to the controller.
     */
    private SavedWifiState savedNetworkState = null;

    /**
     * Set by onUnbindActions and reset whenever the view is created; while it is true, a connect
     * tap opens the app settings screen instead of asking for the permission again.
     */
    private boolean permissionPermanentlyDenied = false;

    /**
     * Built in createContentView2 with this fragment as both host and ActionCallbacks, so its
     * outcome arrives through onDataChanged, onBindActions and onUnbindActions.
     */
    private RuntimePermissionsHelper locationPermissionHelper;

    /**
     * Set while the user is sent to the app settings screen to grant the location permission.
     */
    private boolean waitingForLocationSettings;

    /**
     * On API 28 and later it asks LocationManager directly; older versions read the LOCATION_MODE
     * secure setting, where a missing value defaults to off and so counts as disabled.
     */
    private static Boolean isLocationEnabled() {

        Context context = ApplicationSingleton.getInstance().getAppContext();
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();

        } else {

            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;

    }

    /**
     * Checks run in a fixed order: location services first, then the permission, then the password
     * in connectToNetwork. With location off only the GPS dialog appears and nothing is retried,
     * so the user has to tap connect again after enabling it.
     */
    private void checkLocationAndConnect() {
        if (isLocationEnabled()) {

            if (permissionPermanentlyDenied) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                //Check if the activity is still attached so that we don't encounter a NPE
                Activity activity = getActivity();
                if (activity != null) {
                    // The flag is set before leaving so that onStart can retry the permission
                    // check once the user comes back from settings.
                    waitingForLocationSettings = true;
                    Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                    intent.setData(uri);
                    activity.startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
                }
            } else {
                //Connect once the location permissions are granted
                if (locationPermissionHelper.requestIfNeeded()) {
                    connectToNetwork();
                }
            }

        } else {

            showGpsDialog();

        }
    }

    /**
     * Runs at most once per fragment instance: the flag is cleared whenever the outer conditions
     * hold, even if no focus is posted. Focus is posted only when a current network exists but no
     * selected one, and the 100 ms delay lets the view finish layout first.
     */
    private void maybeAutoFocusPassword() {
        if (autoFocusPending && getActivity() != null && savedNetworkState == null && passwordInput.getVisibility() == View.VISIBLE) {
            if (viewModel.getSelectedNetwork() == null && viewModel.getCurrentNetwork() != null) {
                passwordInput.postDelayed(this::focusPasswordAndShowKeyboard, 100L);
            }
            autoFocusPending = false;
        }
    }

    /**
     * Picks the most specific state available: a selected network wins over the current one, and
     * with neither the empty state is used. The state is written to the controller first because
     * refreshUi reads it back from there.
     */
    private void useOtherNetwork() {
        if (viewModel.getSelectedNetwork() != null) {
            savedNetworkState = SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED;
        } else if (viewModel.getCurrentNetwork() != null) {
            savedNetworkState = SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED;
        } else {
            savedNetworkState = SavedWifiState.DO_NOT_HAVE_WIFI_SAVED;
        }
        deviceController.setSavedWifiState(savedNetworkState);
        refreshUi();
    }

    /**
     * Masks both password fields when the flag is true, unmasks them otherwise, and updates their end icons.
     */
    private void setPasswordVisible(boolean isVisible) {
        // A new PasswordTransformationMethod is set on each call; togglePasswordVisibility checks
        // the mask with instanceof, so any instance counts as masked.
        if(isVisible) {
            passwordLayout.setEndIconDrawable(ResourceIds.visibility_off);
            passwordInput.setTransformationMethod(new PasswordTransformationMethod());
            otherPasswordLayout.setEndIconDrawable(ResourceIds.visibility_off);
            otherPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            passwordLayout.setEndIconDrawable(ResourceIds.visibility);
            passwordInput.setTransformationMethod(null);
            otherPasswordLayout.setEndIconDrawable(ResourceIds.visibility);
            otherPasswordInput.setTransformationMethod(null);
        }
    }

    /**
     * Maps the state to the view model network it refers to, for example
     * HAVE_LAST_CONNECTED_WIFI_SAVED gives getCurrentNetwork(), and both _FOR_OTHER states give
     * the pending network.
     */
    private WifiConfig getSelectedNetwork() {
        WifiConfig selectedNetwork;

        switch(savedNetworkState) {
            case HAVE_LAST_CORRECT_PASSWORD_SAVED:
                selectedNetwork = viewModel.getSelectedNetwork();
                break;
            case HAVE_LAST_CONNECTED_WIFI_SAVED:
                //If the user already connected to this network before, prefill with that information.
                selectedNetwork = viewModel.getCurrentNetwork();
                break;
            case HAVE_LAST_SELECTED_WIFI_SAVED:
            case DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER:
            case HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER:
                selectedNetwork = viewModel.getPendingNetwork();
                break;
            // DO_NOT_HAVE_WIFI_SAVED lands here and gives null, which makes connectToNetwork do
            // nothing.
            default:
                selectedNetwork = null;
        }
        return selectedNetwork;

    }

    //Shows the network list, scanning for networks first if none are known yet.
    private void openNetworkList() {
        passwordInput.clearFocus();

        // A non-empty cache skips the scan and opens the list at once with the networks already
        // known.
        if (!networkList.isEmpty()) {
            saveSelectedNetworkAndShowList();
        } else {
            progressContainer.setVisibility(View.VISIBLE);

            // The scan is started before observing; networksLoadedObserver removes itself on its
            // first delivery, so this path opens the list only once per call.
            viewModel.startScan();
            viewModel.getAvailableDevices().observe(getViewLifecycleOwner(), networksLoadedObserver);
        }


    }

    /**
     * In the two _FOR_OTHER states the typed name and password are written into a network config
     * and handed to viewModel.removeNetwork, and the state becomes
     * HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER, so refreshUi shows the pending network's values
     * when this screen returns.
     */
    private void saveOtherNetworkAndContinue() {
        if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER
                || savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER)
        {

            WifiConfig wifiToSet;
            if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER) {
                // Without any earlier other-network data, a fresh config with an empty name is
                // used, and it is then filled below.
                wifiToSet = new WifiConfig("");
            } else {
                wifiToSet = viewModel.getPendingNetwork();
            }

            Editable otherNameEditable = otherNetworkNameInput.getText();

            // Trimmed text is stored, and empty input is stored as an empty string, so a name such
            // as " Home " is saved as "Home".
            if (otherNameEditable != null && !TextUtils.isEmpty(otherNameEditable)) {
                String otherName = otherNameEditable.toString().trim();
                wifiToSet.setSsid(otherName);
            } else {
                wifiToSet.setSsid("");
            }

            Editable passwordEditable = otherPasswordInput.getText();
            if (passwordEditable != null && !TextUtils.isEmpty(passwordEditable)) {
                wifiToSet.setPassphrase(passwordEditable.toString().trim());
            } else {
                wifiToSet.setPassphrase("");
            }

            // The state is written only to the controller here; the local copy is refreshed from
            // it by refreshUi once the screen resumes.
            deviceController.setSavedWifiState(SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER);
            viewModel.removeNetwork(wifiToSet);

        }
        // The keyboard is hidden and the security type screen opened in every state, even when
        // nothing was saved above.
        inputMethodManager.hideSoftInputFromWindow(securityTypeInput.getWindowToken(), 0);
        //Start the security type fragment so that the user can determine the network type authentication method that it uses.
        Intent intent = new Intent("com.solrovia.garrabex.setup.caprica.view.network_security_type_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is not changed here: a masked field sends false to both setAutoConnect and
     * setErrorState, an unmasked one sends true, and setPasswordVisible, which does change the
     * field, is driven by the error live data observed in createContentView2.
     */
    private void togglePasswordVisibility(TextInputEditText textInputEditText) {

        if (textInputEditText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            // password field hidden
            viewModel.setAutoConnect(false);
            viewModel.setErrorState(false);
        } else {
            // password field visible
            viewModel.setAutoConnect(true);
            viewModel.setErrorState(true);
        }

    }

    private void focusPasswordAndShowKeyboard() {
        passwordInput.requestFocus();
        // SHOW_FORCED opens the keyboard even though the focus was not set by a user touch.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The observer is removed first so that later scan updates go only to onNetworksUpdated. A
     * null list keeps the old cache and does not open the list, though the spinner is still
     * hidden.
     */
    private void onNetworksLoaded(List list) {
        viewModel.getAvailableDevices().removeObserver(networksLoadedObserver);
        viewModel.cancelScan();
        progressContainer.setVisibility(View.GONE);

        // Rebinds the name field so that later taps go through openNetworkList again.
        networkNameInput.setOnClickListener(this::onNetworkNameClick);

        if (list != null) {
            networkList.clear();
            networkList.addAll(list);
            saveSelectedNetworkAndShowList();
        }
    }

    private void onNetworkNameClick(View v) {

        openNetworkList();

    }

    /**
     * Permanent observer registered in createContentView2 that keeps networkList current; a null
     * delivery leaves the cache as it was.
     */
    private void onNetworksUpdated(List list) {
        if (list != null) {
            networkList.clear();
            networkList.addAll(list);
        }
    }

    /**
     * Only opens the system location screen; nothing is retried when the user returns.
     */
    private void onOpenLocationSettings(DialogInterface dialogInterface, int i) {

        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);

    }

    private void onDismissGpsDialog(DialogInterface dialogInterface, int i) {

        if (gpsDialog != null && gpsDialog.isShowing()) {

            gpsDialog.dismiss();

        }

    }

    /*
    Stores the entered password on the selected network, then opens the network list.
     */
    private void saveSelectedNetworkAndShowList() {

        // In the four list-based states the typed password is copied into the network that state
        // refers to, the config goes to removeNetwork, and the state becomes
        // HAVE_LAST_SELECTED_WIFI_SAVED. For example, in HAVE_LAST_CONNECTED_WIFI_SAVED with "abc
        // " typed, the current network's passphrase becomes "abc".
        if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED ||
                savedNetworkState == SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED ||
                savedNetworkState == SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED ||
                savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_WIFI_SAVED)
        {

            WifiConfig wifiToSet;
            if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED) {
                // No network saved yet, start from an empty one.
                wifiToSet = new WifiConfig("");
            } else if (savedNetworkState == SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED) {
                wifiToSet = viewModel.getSelectedNetwork();
            } else if (savedNetworkState == SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED) {
                wifiToSet = viewModel.getCurrentNetwork();
            } else {
                wifiToSet = viewModel.getPendingNetwork();
            }

            Editable passwordEditable = passwordInput.getText();

            // A null config is skipped here, and an empty password field clears the stored
            // passphrase to an empty string.
            if (wifiToSet != null && passwordEditable != null && !TextUtils.isEmpty(passwordEditable)) {
                wifiToSet.setPassphrase(passwordEditable.toString().trim());
            } else if (wifiToSet != null) {
                wifiToSet.setPassphrase("");
            }

            deviceController.setSavedWifiState(SavedWifiState.HAVE_LAST_SELECTED_WIFI_SAVED);
            viewModel.removeNetwork(wifiToSet);
        }

        // The keyboard is hidden and the list opened in every state, including the _FOR_OTHER
        // ones, which save nothing above.
        inputMethodManager.hideSoftInputFromWindow(networkNameInput.getWindowToken(), 0);
        //Start the network list fragment to see what networks are available to connect to.
        Intent intent = new Intent("com.solrovia.garrabex.setup.caprica.view.network_select_from_list_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The four list-based states read passwordInput and both _FOR_OTHER states read
     * otherPasswordInput. NONE and WEP networks accept any password, empty included; every other
     * security type must pass isValidWifiPassword. For example, a five-character password on a WPA
     * network fails that check and, being under 8 characters, shows the minimum length dialog.
     */
    private void connectToNetwork() {
        WifiConfig selectedNetwork = getSelectedNetwork();
        if (selectedNetwork != null) {
            //Get the editable of the password
            TextInputEditText passwordInputField;
            if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED ||
                    savedNetworkState == SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED ||
                    savedNetworkState == SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED ||
                    savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_WIFI_SAVED)
            {
                // If the users network was selected from a list
                passwordInputField = passwordInput;
            } else {
                // If the users network was selected by user input
                passwordInputField = otherPasswordInput;
            }
            Editable passwordEditable = passwordInputField.getText();
            if (passwordEditable != null) {
                if (!TextUtils.isEmpty(passwordEditable.toString())) {
                    // Unlike the validated branch below, this one leaves the keyboard open when
                    // finishing.
                    if (selectedNetwork.getSecurity() == WifiSecurity.NONE || selectedNetwork.getSecurity() == WifiSecurity.WEP) {
                        // No minimum password length for these two security types.
                        savePasswordAndFinish(selectedNetwork, passwordEditable);
                    } else if (ApplicationSingleton.getInstance().isValidWifiPassword(selectedNetwork.getSecurity().getValue(), passwordEditable.toString())) {
                        inputMethodManager.hideSoftInputFromWindow(passwordInputField.getWindowToken(), 0);
                        savePasswordAndFinish(selectedNetwork, passwordEditable);
                    } else if (passwordEditable.length() < 8) {
                        showMinPasswordDialog();
                    }
                } else {
                    // No password entered: only NONE and WEP networks may continue.
                    if (selectedNetwork.getSecurity() == WifiSecurity.NONE || selectedNetwork.getSecurity() == WifiSecurity.WEP) {
                        savePasswordAndFinish(selectedNetwork, passwordEditable);
                    } else {
                        showMinPasswordDialog();
                    }
                }
            } else {
                // A null Editable is handled like a missing password, whatever the security type.
                showMinPasswordDialog();
            }
        }

    }

    /**
     * Clears the controller's scan results, turns searching on and resets the connection before
     * the current network is added to the view model. The final broadcast goes through the object
     * returned by getLastTaskReason().
     */
    private void finishNetworkSetup() {

        deviceController.clearScanResults();
        deviceController.setSearching(true);
        deviceController.resetConnection();
        viewModel.addNetwork(viewModel.getCurrentNetwork());
        getLastTaskReason().sendBroadcast(new Intent("unregister.network.update.callback.connecting_fragment"));

    }

    private void savePasswordAndFinish(WifiConfig wifiConfig, Editable passwordEditable) {
        // The passphrase is stored untrimmed here, unlike the save paths above, so "pass word "
        // keeps its trailing space.
        wifiConfig.setPassphrase(passwordEditable.toString());

        viewModel.removeNetwork(wifiConfig);

        // The state is set both locally and in the controller so the two stay equal after
        // finishing.
        savedNetworkState = SavedWifiState.HAVE_LAST_SELECTED_WIFI_SAVED;
        deviceController.setSavedWifiState(savedNetworkState);
        finishNetworkSetup();
    }

    /**
     * A new dialog is built for every call; nothing is shown while the fragment is detached.
     */
    private void showDisconnectDialog() {
        if (getActivity() != null) {
            disconnectDialog = AlertDialogs.createDisconnectDialog(getActivity());
            disconnectDialog.show();
        }
    }

    /**
     * Builds a new two-button dialog each time: the first button opens location settings and the
     * second dismisses it.
     */
    private void showGpsDialog() {

        gpsDialog = AlertDialogs.createTwoButtonDialog(getActivity(), getString(StringResourceIds.location_dialog_title), getString(StringResourceIds.location_dialog_message), getString(StringResourceIds.location_dialog_settings), this::onOpenLocationSettings, getString(StringResourceIds.cancel), this::onDismissGpsDialog);

        gpsDialog.show();
    }

    /**
     * Protected, unlike the other dialog helpers, and skipped while no activity is attached.
     */
    protected void showMinPasswordDialog() {
        if (getActivity() != null) {
            minPasswordDialog = AlertDialogs.createMinPasswordDialog(getActivity());
            minPasswordDialog.show();
        }
    }

    /**
     * Every tap on connect goes through the location and permission checks before any password
     * validation.
     */
    private void onConnectClick(View v) {

        checkLocationAndConnect();

    }

    /**
     * Eye icon handlers for the two password fields, set as end icon listeners in refreshUi.
     */
    private void onPasswordIconClick(View v) {

        togglePasswordVisibility(passwordInput);

    }

    private void onOtherNetworkClick(View v) {

        useOtherNetwork();

    }

    private void onOtherPasswordIconClick(View v) {

        togglePasswordVisibility(otherPasswordInput);

    }

    /**
     * Name-field taps in both the empty and saved states lead to openNetworkList.
     */
    private void onSavedNetworkClick(View v) {
        openNetworkList();
    }

    /**
     * Runs the same save-and-open path as the security field listeners set by the other-network
     * text watcher.
     */
    private void onSecurityTypeClick(View v) {
        saveOtherNetworkAndContinue();
    }

    private void onNetworkNameSelect(View view) {
        openNetworkList();
    }

    @Override
    public void onBindActions() {

        // Clearing the flag means a pending onStart timer does nothing when it finishes.
        waitingForLocationSettings = false;

    }

    @Override
    public void onUnbindActions() {

        // Every call marks the permission as permanently denied, so the next connect tap opens the
        // app settings screen instead of asking again.
        permissionPermanentlyDenied = true;

        // The toast is shown only when the user had just been sent to settings, and the flag is
        // cleared in both cases.
        if (waitingForLocationSettings) {

            showToastMessage();

        }

        waitingForLocationSettings = false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is forwarded to the helper after the base class handles it, since the helper
        // decides what follows.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Notify locationPermissionHelper about permission result
        locationPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void showToastMessage() {

        // Uses getContext(), so this only shows while the fragment is attached.
        Toast.makeText(getContext(), StringResourceIds.location_permission_denied, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onStart() {
        super.onStart();

        // The setup step is written on every start, before any retry work.
        WifiSetupController.getInstance().setSetupStep(SetupStep.CONNECTED_TO_GARRABEX_DEVICE);

        // After a return from app settings, a one-second countdown (1000 ms total, 1000 ms
        // interval) runs before the permission is checked again.
        if (waitingForLocationSettings) {
            deviceController.createCountdownTimer(1000L, 1000L, new CountdownCallback() {

                @Override
                public void onFinish() {
                    // Checked again because onDataChanged or the bind callbacks may have cleared
                    // the flag while the timer ran.
                    if (waitingForLocationSettings) {
                        if (locationPermissionHelper.requestIfNeeded()) {
                            connectToNetwork();
                        }
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks are only passed on to CountdownUtils; the work happens in onFinish.
                    CountdownUtils.tick(this, millisUntilFinished);
                }
            })
                    .start();
        }

    }

    /**
     * Fixed answers to hooks declared by BaseFragment.
     */
    @Override
    protected boolean getLocalBroadcastManager() {
        return true;
    }

    @Override
    protected boolean getDataKey() {
        return true;
    }

    /**
     * Style resource this fragment reports to BaseFragment.
     */
    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.setup_style;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each flag is written only once its dialog has been built; an unbuilt dialog writes no
        // key, which reads back as false.
        if (disconnectDialog != null) {
            outState.putBoolean(DIALOG_DISCONNECT, disconnectDialog.isShowing());
        }

        if (minPasswordDialog != null) {
            outState.putBoolean(MINIMUM_PASSWORD_LENGTH_DIALOG, minPasswordDialog.isShowing());
        }

        if (gpsDialog != null) {
            outState.putBoolean(DIALOG_GPS, gpsDialog.isShowing());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up any state written to the controller while the list
        // or security screens were open.
        refreshUi();
    }

    /**
     * Starts by hiding everything optional, then shows what the state needs; the order matters
     * because each later step only turns views on or off relative to these defaults.
     */
    public void refreshUi() {
        resetBackgroundTaskState();

        // The controller is the source of truth; the local field is overwritten on every refresh.
        savedNetworkState = deviceController.getSavedWifiState();

        savedNetworkLayout.setVisibility(View.VISIBLE);
        otherNetworkNameLayout.setVisibility(View.GONE);
        otherSecurityLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        otherPasswordLayout.setVisibility(View.GONE);
        otherNetworkButton.setVisibility(View.GONE);
        savedNetworkIcon.setVisibility(View.VISIBLE);
        otherNetworkIcon.setVisibility(View.GONE);

        // The "Other" network mode shows the manual name and security inputs instead of the saved network.
        if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER
                || savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER) {
            savedNetworkLayout.setVisibility(View.GONE);
            otherNetworkNameLayout.setVisibility(View.VISIBLE);
            otherSecurityLayout.setVisibility(View.VISIBLE);
            otherNetworkButton.setVisibility(View.VISIBLE);
            savedNetworkIcon.setVisibility(View.GONE);
            otherNetworkIcon.setVisibility(View.VISIBLE);
        }

        // The drop-down arrows get no click listener of their own, while both eye icons toggle
        // through togglePasswordVisibility.
        savedNetworkLayout.setEndIconVisible(true);
        savedNetworkLayout.setEndIconOnClickListener(null);
        savedNetworkLayout.setEndIconDrawable(ResourceIds.arrow_drop);
        otherSecurityLayout.setEndIconVisible(true);
        otherSecurityLayout.setEndIconOnClickListener(null);
        otherSecurityLayout.setEndIconDrawable(ResourceIds.arrow_drop);
        passwordLayout.setEndIconVisible(true);
        passwordLayout.setEndIconOnClickListener(this::onPasswordIconClick);
        passwordLayout.setEndIconDrawable(ResourceIds.visibility);
        otherPasswordLayout.setEndIconVisible(true);
        otherPasswordLayout.setEndIconOnClickListener(this::onOtherPasswordIconClick);
        otherPasswordLayout.setEndIconDrawable(ResourceIds.visibility);

        // In the other-network states the name field's check icon stays hidden until a name is
        // known, as in the pending-network case below.
        if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER
                || savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER) {
            otherNetworkNameLayout.setEndIconVisible(false);
            otherNetworkNameLayout.setEndIconOnClickListener(null);
            otherNetworkNameLayout.setEndIconDrawable(ResourceIds.check);
        }

        // Null is only displayed as the empty state; savedNetworkState itself stays null.
        SavedWifiState state = savedNetworkState != null ? savedNetworkState : SavedWifiState.DO_NOT_HAVE_WIFI_SAVED;
        switch (state) {
            // Empty state: both fields are cleared, a name tap opens the list and connect stays
            // disabled until a network is chosen.
            case DO_NOT_HAVE_WIFI_SAVED:
                networkNameInput.setText("");
                networkNameInput.setOnClickListener(this::onNetworkNameSelect);
                passwordInput.setText("");
                connectButton.setEnabled(false);
                break;
            case HAVE_LAST_CORRECT_PASSWORD_SAVED:
                showSavedNetwork(viewModel.getSelectedNetwork());
                break;
            case HAVE_LAST_CONNECTED_WIFI_SAVED:
                showSavedNetwork(viewModel.getCurrentNetwork());
                break;
            case HAVE_LAST_SELECTED_WIFI_SAVED:
                showSavedNetwork(viewModel.getPendingNetwork());
                break;
            // Fresh other-network entry: all fields are cleared and the security field has no tap
            // listener until the name watcher adds one.
            case DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER:
                otherNetworkNameInput.setText("");
                securityTypeInput.setText("");
                securityTypeInput.setOnClickListener(null);
                otherPasswordInput.setText("");
                connectButton.setEnabled(false);
                break;
            case HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER: {
                WifiConfig wifiConfig = viewModel.getPendingNetwork();
                if (wifiConfig != null) {
                    otherNetworkNameInput.setText(wifiConfig.getSsid());
                    if (wifiConfig.getSsid() != null && !wifiConfig.getSsid().isEmpty()) {
                        otherNetworkNameLayout.setEndIconVisible(true);
                        otherNetworkNameLayout.setEndIconDrawable(ResourceIds.check);
                    }

                    // NONE is shown with only its first letter in upper case, so a value such as
                    // "NONE" becomes "None"; other values are shown unchanged.
                    if (wifiConfig.getSecurity() != null) {
                        // NONE is shown capitalized, other security types as they are.
                        String securityText = wifiConfig.getSecurity() == WifiSecurity.NONE
                                ? String.valueOf(wifiConfig.getSecurity().getValue().charAt(0)).toUpperCase()
                                + wifiConfig.getSecurity().getValue().substring(1).toLowerCase()
                                : wifiConfig.getSecurity().getValue();
                        securityTypeInput.setText(securityText);
                    } else {
                        securityTypeInput.setText("");
                    }
                    securityTypeInput.setOnClickListener(this::onSecurityTypeClick);

                    otherPasswordInput.setText(wifiConfig.getPassphrase());

                    // The password layout keeps the GONE set above unless both name and security
                    // are known; it is then shown for every type but NONE.
                    if (wifiConfig.getSsid() != null && !wifiConfig.getSsid().isEmpty()
                            && wifiConfig.getSecurity() != null) {
                        otherPasswordLayout.setVisibility(
                                wifiConfig.getSecurity() != WifiSecurity.NONE ? View.VISIBLE : View.GONE);
                    }

                    // An empty passphrase still counts for NONE and WEP, so name "Home", security
                    // WEP and passphrase "" enables connect, while the same with WPA does not.
                    boolean hasSsid = !wifiConfig.getSsid().isEmpty();
                    boolean hasSecurity = wifiConfig.getSecurity() != null;
                    boolean hasPass = !wifiConfig.getPassphrase().isEmpty();
                    if (!hasPass && hasSecurity
                            && (wifiConfig.getSecurity() == WifiSecurity.NONE
                            || wifiConfig.getSecurity() == WifiSecurity.WEP)) {
                        hasPass = true;
                    }
                    connectButton.setEnabled(hasSsid && hasSecurity && hasPass);
                }
                break;
            }
            default:
                break;
        }

        // The title, the masking taken from the view model and the cleared scan results are
        // applied after the state branch, in every state.
        updateActionBarTitle();
        setPasswordVisible(viewModel.isPasswordHidden());
        deviceController.clearScanResults();
    }

    /**
     * The input manager and view model are set only when getActivity() is non-null here. createContentView2
     * uses the view model without a check.
     */
    @Override
    public void onAttach(Context context) {
        // The controller and broadcast manager are set on every attach; the keyboard manager and
        // view model wait until an activity is present.
        super.onAttach(context);
        deviceController = WifiSetupController.getInstance();
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);

        if (getActivity() != null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The view model is scoped to the activity, so this fragment shares network selections
            // with the list and security screens of the same activity.
            viewModel = ViewModelProviders.of(getActivity()).get(DeviceSetupViewModel.class);
        }
    }

    private void restoreDialogState(Bundle savedInstanceState) {
        // Only the GPS and disconnect dialogs are rebuilt from the saved flags.
        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean(DIALOG_GPS, false)) {
                showGpsDialog();
            }

            if (savedInstanceState.getBoolean(DIALOG_DISCONNECT, false)) {
                showDisconnectDialog();
            }
        }
    }


    /**
     * Uses the same state-to-title mapping as updateActionBarTitle, resolved through
     * getDefaultLimit().
     */
    @Override
    protected CharSequence getActionBarTitle() {

        int titleId;

        if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER ||
                savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER)
        {

            titleId = StringResourceIds.other_network_title;

        } else {

            titleId = StringResourceIds.network_credentials_title;

        }

        return getDefaultLimit().getResources().getString(titleId);
    }

    @Override
    protected Drawable getThemeResId() {

        // The drawable is mutated before wrapping so the tint does not spread to other users of
        // the same drawable resource.
        Drawable drawable = ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.navigation_icon);

        Drawable wrappedDrawable = DrawableCompat.wrap(drawable.mutate());

        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getDefaultLimit(), StringIds.icon_tint));

        return wrappedDrawable;
    }

    /**
     * Name handed to the base class as the start action.
     */
    @Override
    protected String getStartAction() {
        return FRAGMENT_NAME;
    }

    /**
     * Another fixed answer to a BaseFragment hook.
     */
    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Dialogs are restored after the view state, so they open above the restored screen.
        restoreDialogState(savedInstanceState);


    }

    /**
     * Inflates and binds every view, then sets up the permission helper, the observers and three
     * text watchers. The connect button starts disabled and is enabled only by refreshUi or the
     * watchers.
     */
    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(ResourceIdsSetOne.fragment_network_credential, container, false);

        savedNetworkLayout = view.findViewById(ViewIds.network_name_layout);
        networkNameInput = view.findViewById(ViewIds.network_name_input);

        passwordLayout = view.findViewById(ViewIds.password_layout);
        passwordInput = view.findViewById(ViewIds.password_input);

        otherNetworkNameLayout = view.findViewById(ViewIds.other_network_name_layout);
        otherNetworkNameInput = view.findViewById(ViewIds.other_network_name_input);

        otherSecurityLayout = view.findViewById(ViewIds.security_type_layout);
        securityTypeInput = view.findViewById(ViewIds.security_type_input);

        otherPasswordLayout = view.findViewById(ViewIds.other_password_layout);
        otherPasswordInput = view.findViewById(ViewIds.other_password_input);

        progressContainer = view.findViewById(ViewIds.progress_container);
        connectButton = view.findViewById(ViewIds.connect_button);

        otherNetworkButton = view.findViewById(ViewIds.other_network_button);

        savedNetworkIcon = view.findViewById(ViewIds.saved_network_icon);
        otherNetworkIcon = view.findViewById(ViewIds.other_network_icon);

        connectButton.setEnabled(false);

        // A new view starts with a fresh permission attempt, whatever the previous view had
        // recorded.
        permissionPermanentlyDenied = false;
        // Both coarse and fine location are requested together through one helper.
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        locationPermissionHelper = new RuntimePermissionsHelper(this, PERMISSIONS, this, true, FRAGMENT_TAG);

        // Kept for the view's lifetime, unlike the one-shot observer used in openNetworkList.
        viewModel.getAvailableDevices().observe(getViewLifecycleOwner(), this::onNetworksUpdated);

        // Other-network name watcher: it switches the clear icon, writes the trimmed name into the
        // pending network and decides whether connect can be enabled.
        otherNetworkNameInput.addTextChangedListener(viewModel.createTextWatcher(new TextWatcherCallback() {

            private void clearOtherNetworkName(View v) {
                otherNetworkNameInput.setText("");
            }

            private void onSecurityTypeInputClick(View view) {
                saveOtherNetworkAndContinue();
            }

            private void onSecurityTypeInputTap(View view) {
                saveOtherNetworkAndContinue();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence) {

                // Whitespace-only text counts as empty, so "   " hides the clear icon.
                boolean hasText = charSequence.toString().trim().length() > 0;
                if (hasText) {
                    otherNetworkNameLayout.setEndIconDrawable(ResourceIds.clear);
                    otherNetworkNameLayout.setEndIconOnClickListener((view) -> {
                        clearOtherNetworkName(view);
                    });
                    otherNetworkNameLayout.setEndIconVisible(true);
                } else {
                    otherNetworkNameLayout.setEndIconOnClickListener(null);
                    otherNetworkNameLayout.setEndIconVisible(false);
                }

                // With a pending network in an other-network state, the trimmed name is written
                // into it and handed to removeNetwork, and a security field tap is allowed only
                // while the name has text.
                WifiConfig wifiConfig = viewModel.getPendingNetwork();
                if (wifiConfig != null) {
                    if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER
                            || savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER)
                    {
                        wifiConfig.setSsid(charSequence.toString().trim());

                        viewModel.removeNetwork(wifiConfig);

                        boolean validInputs;
                        if (hasText) {
                            securityTypeInput.setOnClickListener((view) -> {
                                onSecurityTypeInputClick(view);
                            });
                            validInputs = true;
                        } else {
                            securityTypeInput.setOnClickListener(null);
                            validInputs = false;
                        }
                        WifiSecurity security = wifiConfig.getSecurity();
                        boolean hasSecurity = security != null;

                        boolean otherPassInputEmpty;
                        Editable otherPassInputEditable = otherPasswordInput.getText();
                        if (otherPassInputEditable == null || otherPassInputEditable.toString().trim().isEmpty()) {
                            otherPassInputEmpty = true;
                        } else {
                            otherPassInputEmpty = false;
                        }

                        boolean validPass;
                        // A missing password blocks connect only when a security type is known and
                        // it is neither NONE nor WEP.
                        if (hasSecurity && otherPassInputEmpty
                                && (security != WifiSecurity.NONE && security != WifiSecurity.WEP)) {
                            validPass = false;
                        } else {
                            validPass = true;
                        }
                        // For example, name "Home", security WPA and an empty password leave
                        // connect disabled, while the same with NONE enables it.
                        connectButton.setEnabled(
                                validInputs && hasSecurity && validPass
                        );
                    }
                } else {
                    // Without a pending network no security type is known, so connect stays
                    // disabled whatever was typed.
                    if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER
                            || savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER)
                    {
                        WifiConfig wifiToSet;
                        if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER) {
                            wifiToSet = null;
                        } else {
                            wifiToSet = new WifiConfig(charSequence.toString().trim());
                        }

                        viewModel.removeNetwork(wifiToSet);

                        if (hasText) {
                            securityTypeInput.setOnClickListener((view) -> {
                                onSecurityTypeInputTap(view);
                            });
                        } else {
                            securityTypeInput.setOnClickListener(null);
                        }

                        connectButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The after and during callbacks are passed to TextWatcherUtils; the checks above
                // run in beforeTextChanged.
                TextWatcherUtils.notifyAfterTextChanged(this, editable);
            }

            @Override
            public void onTextChanged(CharSequence charSequence) {
                TextWatcherUtils.notifyTextChanged(this, charSequence);
            }

        }));

        // List-mode password watcher: it updates the other-name check icon and, in the four
        // list-based states, re-evaluates the connect button.
        passwordInput.addTextChangedListener(viewModel.createTextWatcher(new TextWatcherCallback() {

            @Override
            public void beforeTextChanged(CharSequence charSequence) {

                // Shows a fixed check icon on a non-empty other-network name, replacing the clear
                // icon that the name watcher may have set.
                Editable otherNetworkNamebleditble = otherNetworkNameInput.getText();
                if (otherNetworkNamebleditble != null && otherNetworkNameInput.getText().toString().length() > 0) {
                    otherNetworkNameLayout.setEndIconDrawable(ResourceIds.check);
                    otherNetworkNameLayout.setEndIconOnClickListener(null);
                    otherNetworkNameLayout.setEndIconVisible(true);
                }

                boolean passwordInputEmpty = charSequence.toString().trim().isEmpty();

                WifiConfig wifiConfig = viewModel.getPendingNetwork();
                if (wifiConfig != null) {
                    // In the list-based states with a pending network, the pending network's
                    // security is used for the decision.
                    if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED
                            || savedNetworkState == SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED
                            || savedNetworkState == SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED
                            || savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_WIFI_SAVED) {
                        boolean hasNetworkName = !TextUtils.isEmpty(networkNameInput.getText());

                        WifiSecurity security = wifiConfig.getSecurity();
                        boolean hasSecurity = security != null;

                        boolean validPass;
                        if (hasSecurity && passwordInputEmpty
                                && (security != WifiSecurity.NONE && security != WifiSecurity.WEP)) {
                            validPass = false;
                        } else {
                            validPass = true;
                        }
                        connectButton.setEnabled(
                                hasNetworkName && hasSecurity && validPass
                        );
                    }
                } else {
                    // Without a pending network, the empty and last-selected states keep connect
                    // disabled, while the two saved states fall back to the selected or current
                    // network.
                    if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED
                            || savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_WIFI_SAVED) {
                        connectButton.setEnabled(false);
                    } else if (savedNetworkState == SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED ||
                            savedNetworkState == SavedWifiState.HAVE_LAST_CONNECTED_WIFI_SAVED) {

                        WifiConfig fallbackWifi = savedNetworkState == SavedWifiState.HAVE_LAST_CORRECT_PASSWORD_SAVED ?
                                viewModel.getSelectedNetwork() : viewModel.getCurrentNetwork();

                        boolean hasNetworkName = !TextUtils.isEmpty(networkNameInput.getText());

                        WifiSecurity security = fallbackWifi.getSecurity();
                        boolean hasSecurity = security != null;

                        boolean validPass;
                        if (hasSecurity && passwordInputEmpty
                                && (security != WifiSecurity.NONE && security != WifiSecurity.WEP)) {
                            validPass = false;
                        } else {
                            validPass = true;
                        }
                        connectButton.setEnabled(
                                hasNetworkName && hasSecurity && validPass
                        );
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                TextWatcherUtils.notifyAfterTextChanged(this, editable);
            }

            @Override
            public void onTextChanged(CharSequence charSequence) {
                TextWatcherUtils.notifyTextChanged(this, charSequence);
            }

        }));

        // Other-mode password watcher: it follows the same rules as the list watcher, but against
        // otherNetworkNameInput and only in the two _FOR_OTHER states.
        otherPasswordInput.addTextChangedListener(viewModel.createTextWatcher(new TextWatcherCallback() {

            @Override
            public void beforeTextChanged(CharSequence charSequence) {

                Editable otherNetworkNameEditable = otherNetworkNameInput.getText();
                if (otherNetworkNameEditable != null && otherNetworkNameInput.getText().toString().length() > 0) {
                    otherNetworkNameLayout.setEndIconDrawable(ResourceIds.check);
                    otherNetworkNameLayout.setEndIconOnClickListener(null);
                    otherNetworkNameLayout.setEndIconVisible(true);
                }

                // An int flag where 1 means the trimmed text is empty and 0 means it has text.
                int otherPassInputEmpty;
                if (charSequence.toString().trim().length() == 0) {
                    otherPassInputEmpty = 1;
                } else {
                    otherPassInputEmpty = 0;
                }

                WifiConfig wifiConfig = viewModel.getPendingNetwork();
                if (wifiConfig != null) {
                    // Both _FOR_OTHER branches apply the same rule: a known security type, a
                    // non-empty name, and a password unless the type is NONE or WEP.
                    if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER) {
                        boolean otherNameInputHasText = !TextUtils.isEmpty(otherNetworkNameInput.getText());

                        WifiSecurity security = wifiConfig.getSecurity();
                        boolean hasSecurity = security != null;

                        boolean validPass;
                        if (hasSecurity && otherPassInputEmpty != 0
                                && (security != WifiSecurity.NONE && security != WifiSecurity.WEP)) {
                            validPass = false;
                        } else {
                            validPass = true;
                        }
                        connectButton.setEnabled(
                                otherNameInputHasText && hasSecurity && validPass
                        );
                    } else if (savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER) {
                        boolean otherNameInputHasText = !TextUtils.isEmpty(otherNetworkNameInput.getText());

                        WifiSecurity security = wifiConfig.getSecurity();
                        boolean hasSecurity = security != null;

                        boolean validPass;
                        if (hasSecurity && otherPassInputEmpty != 0
                                && (security != WifiSecurity.NONE && security != WifiSecurity.WEP)) {
                            validPass = false;
                        } else {
                            validPass = true;
                        }
                        connectButton.setEnabled(
                                otherNameInputHasText && hasSecurity && validPass
                        );
                    }
                } else {
                    // Without a pending network no security type is known, so connect stays
                    // disabled in both other-network states.
                    if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER) {
                        connectButton.setEnabled(false);
                    } else if (savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER) {
                        connectButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                TextWatcherUtils.notifyAfterTextChanged(this, editable);
            }

            @Override
            public void onTextChanged(CharSequence charSequence) {
                TextWatcherUtils.notifyTextChanged(this, charSequence);
            }

        }));

        // Called once the watchers are attached, before refreshUi runs in onResume.
        maybeAutoFocusPassword();

        // The view model's error live data drives the masking of both password fields for as long
        // as the view lives.
        viewModel.getErrorLiveData().observe(getViewLifecycleOwner(), this::setPasswordVisible);
        otherNetworkButton.setOnClickListener(this::onOtherNetworkClick);
        connectButton.setOnClickListener(this::onConnectClick);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // viewModel is checked first because onAttach leaves it unset when no activity is present.
        if (viewModel!= null && viewModel.getErrorLiveData() != null)
            viewModel.getErrorLiveData().removeObserver(this::setPasswordVisible);
    }

    @Override
    public boolean isToggled() {
        // Showing the disconnect dialog is the only effect; the result is always false.
        showDisconnectDialog();
        return false;
    }


    @Override
    public void onDataChanged() {

        // The flag is cleared first so that a running onStart timer does not connect a second
        // time.
        waitingForLocationSettings = false;
        connectToNetwork();

    }

    private void updateActionBarTitle() {
        if (getContext() != null) {
            // The context is cast to AppCompatActivity, so this relies on the fragment being
            // hosted by one.
            ActionBar actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
            if (actionBar != null) {
                if (savedNetworkState == SavedWifiState.DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER
                        || savedNetworkState == SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER) {
                    actionBar.setTitle(StringResourceIds.other_network_title);
                } else {
                    actionBar.setTitle(StringResourceIds.network_credentials_title);
                }
            }
        }
    }

    /**
     * Fills the list-mode fields from the given network and applies the same enable rule as the
     * pending-network case in refreshUi; a null network leaves the fields and button unchanged.
     */
    private void showSavedNetwork(WifiConfig wifiConfig) {
        if (wifiConfig != null) {

            networkNameInput.setText(wifiConfig.getSsid());
            // A later tap on the name reopens the list through openNetworkList.
            networkNameInput.setOnClickListener((view) -> {
                onSavedNetworkClick(view);
            });

            passwordInput.setText(wifiConfig.getPassphrase());

            if (wifiConfig.getSsid() != null && !wifiConfig.getSsid().isEmpty()
                    && wifiConfig.getSecurity() != null) {
                // The password layout is shown only when name and security are known, and is
                // hidden for NONE.
                passwordLayout.setVisibility(
                        wifiConfig.getSecurity() != WifiSecurity.NONE ? View.VISIBLE : View.GONE);
            }

            // An empty password is only acceptable for NONE and WEP networks.
            boolean hasSsid = !wifiConfig.getSsid().isEmpty();
            boolean hasSecurity = wifiConfig.getSecurity() != null;
            boolean hasPass = !wifiConfig.getPassphrase().isEmpty();
            if (!hasPass && hasSecurity
                    && (wifiConfig.getSecurity() == WifiSecurity.NONE
                    || wifiConfig.getSecurity() == WifiSecurity.WEP)) {
                hasPass = true;
            }
            connectButton.setEnabled(hasSsid && hasSecurity && hasPass);
        }
    }

}
