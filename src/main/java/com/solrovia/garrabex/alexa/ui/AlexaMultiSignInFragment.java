package com.solrovia.garrabex.alexa.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.ui.BaseFragment;
import app.ui.Toggleable;

import alexa.loader.AlexaSetupSkipAsyncTaskLoader;

import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.ArrayList;

import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shown when several devices from device setup need Alexa. Continue runs setup for the current
 * device; Skip skips Alexa setup for the whole device list.
 */
public class AlexaMultiSignInFragment extends BaseFragment implements Toggleable {
    /**
     * Loader id of the skip Alexa setup loader.
     */
    public final static int ALEXA_SETUP_SKIP_LOADER_ID = 2032;

    /**
     * Device being configured for Amazon Alexa.
     */
    private DeviceGroup device;

    /**
     * Index of the device being configured for Amazon Alexa, used for stereo paired devices.
     * This will be -1 if no index was passed.
     */
    private int deviceIndex;

    /**
     * The IETF language tag representing the locale of the user.
     */
    private String localeCode;

    /**
     * When setup is entered from the device setup sequence there may be more than one device
     * that needs to be configured for Amazon Alexa, this list contains those devices.
     */
    private ArrayList setupDeviceList;

    /**
     * The {@link LocalBroadcastManager} that services sending plain intents.
     */
    private LocalBroadcastManager navigator;

    /**
     * The progress dialog displayed to the user while loading is occurring.
     */
    private ProgressDialog progressDialog;

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.alexaMultiSignInTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alexaTheme;
    }

    @Override
    protected String getStartAction() {
        return "AlexaMultiSignInFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() { return false; }

    @Override
    protected boolean getOffset2() { return true; }

    @Override
    protected View createContentView2(Context context, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(ResourceIdsSetOne.alexaMultiSignInLayout, parent, false);

        // Initialize the Sign-in button and set its listener.
        Button signInButton = (Button) rootView.findViewById(ViewIds.signInButton);
        signInButton.setOnClickListener((View v) -> {
            onContinueClicked(v);
        });

        // Put a start and end bold around the escaped unit name.
        String deviceName = "<b>" + TextUtils.htmlEncode(String.valueOf(device != null ? device.getSelectedName() : "")) + "</b>";

        // Initialize the main info text view so we can set a spanned version of the default. Set the text of this view.
        TextView mainInfoText = (TextView) rootView.findViewById(ViewIds.mainInfoText);

        // The layout's own text is the format pattern. Its first string placeholder receives the
        // bold device name.
        CharSequence defaultString = mainInfoText.getText();

        String formattedString = String.format(defaultString.toString(), deviceName);

        // Turns the <b> tags into a bold span for display.
        Spanned s = Html.fromHtml(formattedString);

        mainInfoText.setText(s);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        navigator = LocalBroadcastManager.getInstance(context);

        // Initialize device to be null for safety.
        device = null;

        Bundle arguments = getArguments();

        // If the arguments are missing, device, localeCode and the list stay null and the check
        // below catches it. deviceIndex then stays at the int default 0, not -1.
        if (arguments != null) {
            // Save the main variables of this fragment for later use.
            device = (DeviceGroup) arguments.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
            deviceIndex = arguments.getInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
            localeCode = arguments.getString("com.solrovia.garrabex.alexa.locale_string_arg", null);
            setupDeviceList = (ArrayList) arguments.getSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list");
        }

        // Make sure we have a valid device, locale and device list.
        if ((device == null) || (localeCode == null) || (setupDeviceList == null)) {
            // Toast to the user that something has gone wrong and send them back to the App Main Menu.
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.missingArgumentsError, Toast.LENGTH_SHORT).show();
            launchMainMenu();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The skip item in this menu is handled below by opening a confirmation dialog.
        inflater.inflate(ResourceIdsSetTwo.alexaSkipMenu, menu);
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action bar Skip button was clicked.
        if (item.getItemId() == ViewIds.skipItem) {
            showSkipDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Launches App Main Menu fragment.
     */
    private void launchMainMenu() {
        // Move to the App Main Menu fragment by broadcasting an intent w/ action being Main Menu fragment.
        Intent mainMenuIntent = new Intent();
        mainMenuIntent.setAction("com.solrovia.garrabex.alexa.ui.app_main_menu");
        navigator.sendBroadcast(mainMenuIntent);
    }

    /**
     * Handler for Continue click
     * Calls {@link #continueSetup()} to resume Alexa setup.
     *
     * @param view The view that was clicked.
     */
    private void onContinueClicked(View view) {
        continueSetup();
    }

    /**
     * Sends an intent to the partner app required screen if the device belongs to another partner,
     * otherwise sends an intent to launch device setup with the current device.
     */
    public void continueSetup() {
        Brand deviceBrand;

        // Same brand rule as the language screen. An index of -1, or one out of range, falls back
        // to the brand of the whole device.
        if(deviceIndex != -1 && device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() > deviceIndex) {
            deviceBrand = AlexaPartnerResolver.resolvePairedPartner(device, deviceIndex);
        } else {
            deviceBrand = AlexaPartnerResolver.resolvePartner(device);
        }

        // A non-null brand sends the user to the partner-app-required screen instead of setup.
        if(deviceBrand != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_other_app_required_fragment");
            intent.putExtra("com.solrovia.garrabex.alexa.extra.partner_serializable_arg", deviceBrand);
            navigator.sendBroadcast(intent);
        } else {
            // Uses the same action and extra keys as AlexaLanguageFragment.launchSetupDevice.
            Intent setupDeviceIntent = new Intent();
            setupDeviceIntent.setAction("com.solrovia.garrabex.alexa.ui.intent_action_setup_device");

            // Add device that is having configured to extras on the above intent.
            setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);

            // Add index of the device being configured on the above intent.
            setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);

            // Add locale string name this device is being configured with on the above intent.
            setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.locale_string_arg", localeCode);

            navigator.sendBroadcast(setupDeviceIntent);
        }
    }

    /**
     * "Skip Setup" was confirmed, send device list to Loader to start the skip process.
     * If there is no device list show the user the error and return to the Main Menu.
     */
    private void skipAlexaSetup2() {
        // Without a device list there is nothing to skip. The error is shown and the user returns
        // to the main menu.
        if (setupDeviceList != null) {
            // Start the skip loader.
            getLoaderManager().initLoader(ALEXA_SETUP_SKIP_LOADER_ID, null,
                    new LoaderManager.LoaderCallbacks<Integer>() {
                        @Override
                        public Loader<Integer> onCreateLoader(int id, Bundle args) {
                            // Show the progress dialog, this will be dismissed from onLoadFinished().
                            showProgressDialog();

                            // Create and return the loader that skips Alexa setup for the device list.
                            return new AlexaSetupSkipAsyncTaskLoader(getActivity(), setupDeviceList, deviceIndex);
                        }

                        @Override
                        public void onLoadFinished(Loader<Integer> loader, Integer errorCode) {
                            // Now that we have received our load completed callback we can hide our progress dialog.
                            dismissProgressDialog();

                            // Destroy the loader now that we no longer need it.
                            getLoaderManager().destroyLoader(ALEXA_SETUP_SKIP_LOADER_ID);

                            // Show a message depending on the result code.
                            if (errorCode == 0) {
                                showNoDevicesError();
                            } else {
                                showLoadErrorFromLoader(errorCode);
                            }

                            // Return to main menu.
                            launchMainMenu();
                        }

                        @Override
                        public void onLoaderReset(Loader<Integer> loader) {
                        }
                    }
            );
        } else {
            // Log the exception.
            DebugLogger.logException(new Throwable("skipAlexaSetup() - mDeviceListFromGarraBexSetup was NULL!"));

            // Display toast error to user.
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceListError, Toast.LENGTH_SHORT).show();

            // Return to main menu.
            launchMainMenu();
        }

        return;
    }

    /**
     * Shows the user that something has gone wrong with their request.
     *
     * @param errorCode - The error code to display to the user.
     */
    private void showErrorToast(int errorCode) {
        // Create a toast with the descriptive error code.
        String errorMsg = getString(StringResourceIds.skipErrorFormat, errorCode);
        Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();

        return;
    }

    /**
     * Shows the user the message for a zero result code.
     */
    private void showNoDevicesError() {
        Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.noDevicesError, Toast.LENGTH_SHORT).show();

        return;
    }

    /**
     * Shows a dialog to the user asking if they would like to skip Alexa setup.
     * Confirming starts the skip loader.
     */
    private void showSkipDialog() {
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(getActivity());

        alertDialogBuilder.setTitle(StringResourceIds.skipDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.skipDialogMessage);
        alertDialogBuilder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first search-key press is consumed. Repeats, with a count above 0, fall
                // through to default handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    // Consume the first press of the search key so it can't close the dialog.
                    return true;
                }

                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setNegativeButton(StringResourceIds.skipDialogCancelText, null);
        alertDialogBuilder.setPositiveButton(StringResourceIds.skipDialogConfirmText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The skip starts only on confirmation. Cancel just closes the dialog.
                        skipAlexaSetup2();
                    }
                }
        );

        alertDialogBuilder.show();

        return;
    }

    /**
     * Show the {@link ProgressDialog}.
     */
    private void showProgressDialog() {
        // The dialog is built lazily, once, and reused until dismissProgressDialog clears it.
        if (progressDialog == null) {
            FragmentActivity activity = getActivity();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close it while the loader runs. It is closed only
            // from onLoadFinished.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        // Consume the first press of the search key so it can't close the dialog.
                        return true;
                    }

                    return false;
                }
            });

            // Set the progress message.
            progressDialog.setMessage(getString(StringResourceIds.progressMessage));
        }

        progressDialog.show();

        return;
    }

    /**
     * Dismiss the {@link ProgressDialog}.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes the next show build a fresh dialog and turns a second
            // dismiss into a no-op.
            progressDialog = null;
        }

        return;
    }

    /**
     * This general method is used to display errors returned to a Loader's load finished callback.
     * The errorCode is displayed to the user in a Toast.
     *
     * @param errorCode - The error code to display to the user.
     */
    private void showLoadErrorFromLoader(int errorCode) {
        // Create a toast with the descriptive error code.
        showErrorToast(errorCode);

        return;
    }
}
