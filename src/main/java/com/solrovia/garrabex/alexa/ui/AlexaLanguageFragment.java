package com.solrovia.garrabex.alexa.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import app.ui.BaseFragment;

import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Locale picker shown before Alexa sign-in. It routes to single-device setup, multi sign-in, or
 * the partner-app-required screen.
 */
public class AlexaLanguageFragment extends BaseFragment {
    /**
     * Device being configured for Amazon Alexa.  This may be NULL if alexa setup is
     * entered from the device setup sequence.
     */
    private DeviceGroup device;

    /**
     * Index of the device being configured for Amazon Alexa, used for stereo paired devices.
     * This will be -1 if no index was passed.
     */
    private int deviceIndex;

    /**
     * This flag is set when the fragment is entered from the device setup sequence.
     */
    private boolean enteredFromGarraBexSetup;

    /**
     * When setup is entered from the device setup sequence there may be more than one device
     * that needs to be configured for Amazon Alexa, this list contains those devices.
     * This will be NULL if not being entered from the device setup sequence.
     */
    private ArrayList setupDeviceList;

    /**
     * This drop down menu is used by user to select a Amazon Service locale/country.
     */
    private Spinner languageSpinner;

    /**
     * The {@link LocalBroadcastManager} that services sending plain intents.
     */
    private LocalBroadcastManager navigator;

    @Override
    protected CharSequence getActionBarTitle() {
        // Get the resources from the context.
        Resources resources = getDefaultLimit().getResources();

        // Initialize the title string from the resources object above.
        String alexaSetupTitle = resources.getString(StringResourceIds.alexaLanguageTitle);

        // Return the Action Bar title.
        return alexaSetupTitle;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alexaTheme;
    }

    @Override
    protected String getStartAction() {
        return "AlexaLanguageFragment";
    }

    @Override
    protected boolean getOffset2() { return true; }

    @Override
    protected View createContentView2(Context context, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(ResourceIdsSetOne.alexaLanguageLayout, parent, false);

        // Initialize the spinner and its default selection.
        languageSpinner = (Spinner) rootView.findViewById(ViewIds.languageSpinner);

        // Initialize the sign-in button.
        Button signInButton = (Button) rootView.findViewById(ViewIds.signInButton);
        signInButton.setOnClickListener( (View v) -> { onSignInClicked(v); });

        // Create an adapter with the locale names array and it's default layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getDefaultLimit(), android.R.layout.simple_spinner_item, AlexaLocales.localeNames);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

        // Set this new adapter to the spinner, with default item selected.
        languageSpinner.setAdapter(adapter);
        // Position 0 is English (United States), the first entry added in AlexaLocales.
        languageSpinner.setSelection(0);

        // Change the sign-in button text if the device list size is more than one.
        if (setupDeviceList != null && setupDeviceList.size() > 1) {
            CharSequence newText = getString(StringResourceIds.multiDeviceSignInText);

            signInButton.setText(newText);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Get the local broadcast manager that will be used to send implicit intents for various destinations.
        navigator = LocalBroadcastManager.getInstance(context);

        // Initialize device to be null for safety.
        device = null;

        // Get the fragment's arguments and check them.
        Bundle arguments = getArguments();

        // Save the main variables of this fragment for later use.
        device = (DeviceGroup) arguments.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
        // -1 is the "no index" default. signIn tests it before using the per-speaker brand.
        deviceIndex = arguments.getInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
        enteredFromGarraBexSetup = arguments.getBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
        // This list is only expected when the screen is entered from device setup. Otherwise it is
        // null.
        setupDeviceList = (ArrayList) arguments.getSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list");

        // Make sure we have a valid device, if we are coming from device setup
        // then its ok if device is null.
        if (device == null && !enteredFromGarraBexSetup) {
            // Toast to the user that something has gone wrong and send them back to the App Main Menu.
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.missingArgumentsError, Toast.LENGTH_SHORT).show();
            launchMainMenu();
        }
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
     * Handler for SignInButton click
     * Calls {@link #signIn()} to sign in with Amazon.
     *
     * @param view The view that was clicked.
     */
    private void onSignInClicked(View view) {
        signIn();
    }

    private void popToAlexaFragment() {
        Intent popBackStackWithIntent = new Intent();
        popBackStackWithIntent.setAction("com.solrovia.garrabex.alexa.ui.pop_to_specified_tag");
        // The extra names the back-stack tag to return to, here "AlexaFragment".
        popBackStackWithIntent.putExtra("com.solrovia.garrabex.alexa.ui.pop_tag_arg", "AlexaFragment");
        navigator.sendBroadcast(popBackStackWithIntent);
    }

    /**
     * This method launches the Amazon Alexa setup flow for one device.
     *
     * @param device Device that is having Alexa setup.
     * @param index Index of the device being configured for Amazon Alexa.
     * @param localeString Locale code the device is being configured with.
     */
    private void launchSetupDevice(DeviceGroup device, int index, String localeString) {
        // Create intent with the setup device action.
        Intent setupDeviceIntent = new Intent();
        // These three extra keys are the same ones read back from arguments in onAttach of this
        // fragment and of AlexaMultiSignInFragment. Keep them in sync.
        setupDeviceIntent.setAction("com.solrovia.garrabex.alexa.ui.intent_action_setup_device");

        // Add device that is having configured to extras on the above intent.
        setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);

        // Add index of the device being configured on the above intent.
        setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", index);

        // Add locale string name this device is being configured with on the above intent.
        setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.locale_string_arg", localeString);

        navigator.sendBroadcast(setupDeviceIntent);
    }

    /**
     * This method launches the Amazon Alexa multi sign-in flow.
     *
     * @param device First device that is having Alexa setup.
     * @param index Starting index of the device being configured for Amazon Alexa.
     * @param localeString Locale code the devices are being configured with.
     */
    private void launchMultiSignIn(DeviceGroup device, int index, String localeString) {
        // Create intent with action for the multi sign-in fragment.
        Intent setupDeviceIntent = new Intent();
        // Carries the same extras as launchSetupDevice; only the action differs.
        setupDeviceIntent.setAction("com.solrovia.garrabex.alexa.ui.alexa_multi_sign_in_fragment");

        // Add device that is having configured to extras on the above intent.
        setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);

        // Add index of the device being configured on the above intent.
        setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", index);

        // Add locale string name this device is being configured with on the above intent.
        setupDeviceIntent.putExtra("com.solrovia.garrabex.alexa.locale_string_arg", localeString);

        navigator.sendBroadcast(setupDeviceIntent);
    }

    /**
     * Starts Alexa setup with the selected Alexa locale.
     */
    public void signIn() {
        // Get the currently selected item's position from the locale dropdown menu.
        int spinnerPosition = languageSpinner.getSelectedItemPosition();

        // Get the name from the name list using the position as an index.
        String localeName = (String) AlexaLocales.localeNames.get(spinnerPosition);

        // Use the localeName as a key to our localeCodes map, get the value associated with this locale name.
        String localeCode = (String) AlexaLocales.localeCodes.get(localeName);

        // Three routes. From the main menu with a device, setup starts directly. From device setup
        // with one device, the partner check runs first. With several devices, the flow goes to
        // multi sign-in.
        if (!enteredFromGarraBexSetup) {
            if (device != null) {
                // We are having Alexa settings configured from App Main Menu, so launch the device setup fragment.
                launchSetupDevice(device, deviceIndex, localeCode);
            } else {
                // device was NULL something has gone wrong! Log exception, show a toast, and pop back.
                DebugLogger.logException(new Throwable("signInWithAmazon() - mDevice was NULL!"));

                Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceMissingError, Toast.LENGTH_SHORT).show();

                // Pop back to Alexa Fragment.
                popToAlexaFragment();
            }
        } else {
            // A null or empty list from device setup only shows a toast and stays on this screen.
            if (setupDeviceList != null && setupDeviceList.size() > 0) {
                if (setupDeviceList.size() == 1) {
                    // Setup coming from device setup, there is only one device
                    // to be configured for Amazon Alexa. Check that it does not require
                    // a partner app. If it is a stereo group then pass index along.
                    DeviceGroup onlyDevice = (DeviceGroup) setupDeviceList.get(0);
                    Brand deviceBrand;

                    // The per-speaker brand is used only when a valid index was passed for a
                    // stereo pair. Otherwise the brand of the whole device is checked.
                    if(deviceIndex != -1 && onlyDevice != null && onlyDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && onlyDevice.getAllNames().size() > deviceIndex) {
                        deviceBrand = AlexaPartnerResolver.resolvePairedPartner(onlyDevice, deviceIndex);
                    } else {
                        deviceBrand = AlexaPartnerResolver.resolvePartner(onlyDevice);
                    }

                    // A non-null brand means the device belongs to another partner. Setup is not
                    // started; the partner-app-required screen is shown instead.
                    if(deviceBrand != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_other_app_required_fragment");
                        intent.putExtra("com.solrovia.garrabex.alexa.extra.partner_serializable_arg", deviceBrand);
                        navigator.sendBroadcast(intent);
                    } else {
                        // There is only one device to be set up for Alexa.
                        launchSetupDevice(onlyDevice, deviceIndex, localeCode);
                    }
                } else { // > 1
                    // Alexa setup is coming from device setup and there are several
                    // devices that need to be configured for Amazon Alexa.
                    DeviceGroup firstDeviceToSetup = (DeviceGroup) setupDeviceList.get(0);
                    // Only the first device is passed on. Its partner check happens later, in
                    // AlexaMultiSignInFragment.continueSetup.
                    launchMultiSignIn(firstDeviceToSetup, deviceIndex, localeCode);
                }
            } else {
                // Inform user that something has gone wrong.
                Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceListError, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
