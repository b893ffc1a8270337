/*
 * Hosts every Alexa, connected-speaker and IFTTT screen as a fragment in one container and
 * switches between them only when a local broadcast arrives, so fragments and this activity change
 * screens by sending intents rather than calling methods. Broadcasts that arrive while the
 * activity is paused are queued and re-sent in onResume. A device sign-in runs as a chain: a
 * setup-device broadcast starts RequestMetadataTask, its metadata feeds a Login with Amazon
 * request, the listener hands the returned code to AuthorizeProductTask, and
 * onAuthorizationSuccess broadcasts the next screen. The fields authorizingDevice, deviceIndex and
 * localeCode carry state from loginWithAmazon to the listener, and setupDeviceList is sorted at
 * launch, handed to several fragments and scanned to pick the next device still to register.
 */
package com.solrovia.garrabex.alexa.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.alexa.connectedspeaker.AlexaConnectedSpeakerSplashFragment;
import app.alexa.connectedspeaker.AlexaConnectedSpeakerTestFragment;
import app.alexa.connectedspeaker.AlexaConnectedSpeakerTipsFragment;
import app.alexa.connectedspeaker.AlexaSkillEnabledAltFragment;
import app.alexa.connectedspeaker.AlexaSkillEnabledFragment;
import app.alexa.connectedspeaker.AlexaSkillSettingsFragment;
import app.alexa.connectedspeaker.AlexaSpeakerSetupFragment;
import app.alexa.connectedspeaker.AlexaStereoSettingsFragment;

import alexa.AlexaFragment;
import alexa.AlexaOtherAppRequiredFragment;
import alexa.AlexaSoundsFragment;
import alexa.AlexaSplashScreenFragment;
import alexa.AlexaThingsToTryFragment;

import ifttt.ui.IftttCustomUrlFragment;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.setup.SetupSuccessActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.DismissibleToggle;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;

public class AlexaActivity extends GarraBexAppCompatActivityWithOptions {

    /**
     * Raw list of Intents that intentReceiver caught while resumed was false, kept in arrival
     * order; onResume re-sends each one through localBroadcastManager and then clears the list.
     */
    private final ArrayList pendingIntents = new ArrayList();
    /**
     * Set in onResume and cleared in onPause; the receiver checks it so that no fragment
     * transaction is committed while paused, where committing after the state is saved would
     * throw.
     */
    private boolean resumed;
    private FragmentManager fragmentManager;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver intentReceiver;
    private ProgressDialog progressDialog;

    /**
     * Filled from the launch extras and sorted in place before any fragment sees it; it is passed
     * into the language, multi-sign-in and splash fragment arguments, scanned by
     * isAlexaSetupCompleteForAllDevices and selectAlexaNotSetupDevice, and set to null by the
     * clean-up broadcast.
     */
    private ArrayList<DeviceGroup> setupDeviceList;
    /**
     * Locale of the sign-in in flight, set by loginWithAmazon and read and reset by the listener's
     * onSuccess; the parameters of the same name in several methods and tasks shadow it.
     */
    private String localeCode;
    /**
     * RequestContext created once in onCreate; every AuthorizeRequest is built against it and the
     * listener registered on it receives the results.
     */
    private RequestContext amazonAuthManager;

    /**
     * Device whose Amazon sign-in is in flight; null means none is pending, and onSuccess treats a
     * null here as an authorization error.
     */
    private DeviceGroup authorizingDevice;
    /**
     * Member index inside a stereo pair for the pending sign-in, or -1 for the whole group; reset
     * to -1 by onSuccess.
     */
    private int deviceIndex;

    /**
     * The four execute arguments must stay in this order (device, code, client id, redirect URI),
     * because AuthorizeProductTask.doInBackground reads them by position and returns false unless
     * exactly four are given.
     */
    private void startProductAuthorization(DeviceGroup device, int deviceIndex, String authorizationCode, String clientId, String redirectUri, boolean enteredFromGarraBexSetup, String localeCode) {
        new AuthorizeProductTask(enteredFromGarraBexSetup, deviceIndex, localeCode).execute(device, authorizationCode, clientId, redirectUri);
    }

    /**
     * Does nothing when no dialog exists; nulling the field makes the next showProgressDialog
     * build a new dialog instead of reusing a dismissed one.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * If the application singleton's device list is not empty, opens SetupSuccessActivity with the
     * launch flag and finishes after the transition; otherwise starts the main activity with
     * ResetToMainMenu set to the given flag, so bIsFWUpgradeRequired only matters on that second
     * path.
     */
    private void goToMainMenu2(boolean bIsFWUpgradeRequired) {
        int manualDeviceSetupSize = ApplicationSingleton.getInstance().getDeviceList().size();
        if (manualDeviceSetupSize > 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.garrabex.setup.launch_setup_success", true);
            ActivityTransitions.startActivityWithExtras(this, SetupSuccessActivity.class,
                    ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
            finishAfterTransition();
        } else {
            Bundle extras = new Bundle();
            extras.putBoolean("com.solrovia.garrabex.ResetToMainMenu", bIsFWUpgradeRequired);
            startMainActivity(ActivityTransitions.TransitionType.SLIDE_LEFT, extras);
            if (!isFinishing())
                finishWithReason("goToMainMenu()");
        }
    }

    @Override
    protected boolean isNowPlayingRoot() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // With two or more entries the top one is popped; with one or none the user leaves the
        // activity, so the first fragment shown is never popped and the container is never left
        // empty.
        final int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 1) {
            // showFragment uses the same string as fragment tag and back stack entry name, which
            // is what lets the entry name find the top fragment by tag here.
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackCount - 1);
            String entryName = backStackEntry.getName();
            Fragment backStackFragment = fragmentManager.findFragmentByTag(entryName);
            boolean allowBack = true;
            // A Toggleable fragment can veto the back press: the entry is popped only while its
            // isToggled returns true, otherwise the press is dropped.
            if (backStackFragment instanceof Toggleable) {
                Toggleable toggleableFragment = (Toggleable) backStackFragment;
                allowBack = toggleableFragment.isToggled();
            }

            if (allowBack) {
                if (backStackFragment instanceof DismissibleToggle) {
                    // Hide up button on root level fragment
                    final DismissibleToggle dismissibleFragment = (DismissibleToggle) backStackFragment;
                    // The custom action bar view is hidden only when canDismiss is true, but the
                    // entry is popped either way and the options menu is rebuilt for the fragment
                    // now on top.
                    if (dismissibleFragment.canDismiss()) {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayShowCustomEnabled(false);
                        }
                    }

                    fragmentManager.popBackStackImmediate();
                    supportInvalidateOptionsMenu();
                } else {
                    // Every entry name currently falls to default and just pops; a case added here
                    // gives one screen its own back behaviour.
                    switch(entryName) {
                        default:
                            fragmentManager.popBackStackImmediate();
                            break;
                    }
                }
            }
        } else {
            goToMainMenu2(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.activity_alexa);
        setupToolbar();

        // Both managers are captured before any fragment is opened, because showFragment and the
        // receiver depend on them.
        fragmentManager = getSupportFragmentManager();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean enteredFromGarraBexSetup = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            enteredFromGarraBexSetup = extras.getBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
            // The unchecked cast yields null when the extra is absent, and then sorting is skipped
            // and the list stays null for every later fragment and check.
            setupDeviceList = (ArrayList) extras.getSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list");

            if (setupDeviceList != null) {
                sortSetupDevices(setupDeviceList);
            }
        }

        // Only a fresh start opens a first screen; on recreation the FragmentManager restores the
        // saved back stack, so opening one here would stack a duplicate.
        if (savedInstanceState == null && !enteredFromGarraBexSetup) {
            openAlexaHome();
        } else if (savedInstanceState == null && enteredFromGarraBexSetup) {
            // Coming from setup, the splash screen opens with no device and index -1; a device is
            // chosen later by the screens it leads to.
            openAlexaSplashScreen(null, -1, true);
        }

        // The filter lists the same twenty-one actions the receiver's switch handles; a new action
        // must be added in both places or it is never delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.alexa_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.alexa_language_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.alexa_multi_sign_in_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.alexa_other_app_required_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.alexa_settings_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.alexa_sounds_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.alexa_splash_screen_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.alexa_things_to_try_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_setup_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_disabled_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_enabled_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_settings_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_splash_screen_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_test_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_tip_fragment");
        intentFilter.addAction("com.solrovia.garrabex.ifttt.ui.ifttt_custom_base_url_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_stereo_setting_fragment");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.app_main_menu");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.intent_action_setup_device");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.pop_to_specified_tag");
        intentFilter.addAction("com.solrovia.garrabex.alexa.ui.clean_up_and_launch_alexa_fragment");
        intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A paused activity keeps the whole Intent so the replay in onResume carries the
                // same extras.
                if (!resumed) {
                    pendingIntents.add(intent);
                    return;
                }

                switch (intent.getAction()) {
                    case "com.solrovia.garrabex.alexa.ui.alexa_fragment": {
                        openAlexaHome();
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.alexa_language_fragment": {
                        // Missing extras give a null device and index -1; unlike most device
                        // screens, the language screen opens without a null check on the device.
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        int deviceIndex = intent.getIntExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
                        boolean enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
                        openAlexaLanguage(device, deviceIndex, enteredFromGarraBexSetup);
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.alexa_multi_sign_in_fragment": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        int deviceIndex = intent.getIntExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
                        String localeString = intent.getStringExtra("com.solrovia.garrabex.alexa.locale_string_arg");
                        // Both the device and the locale are required; otherwise the failure is
                        // logged as a Throwable and the current screen stays.
                        if (device != null && localeString != null) {
                            openAlexaMultiSignIn(device, deviceIndex, localeString);
                        } else {
                            DebugLogger.logException(new Throwable("device or locale was null on LAUNCH_ALEXA_MULTI_SIGN_IN_FRAGMENT_INTENT_ACTION"));
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.alexa_other_app_required_fragment": {
                        Brand partner = (Brand) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.partner_serializable_arg");
                        openAlexaOtherAppRequired(partner);
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.alexa_splash_screen_fragment": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        int deviceIndex = intent.getIntExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
                        boolean enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
                        // A null device is logged rather than opening a splash screen without one.
                        if (device != null) {
                            openAlexaSplashScreen(device, deviceIndex, enteredFromGarraBexSetup);
                        } else {
                            DebugLogger.logException(new Throwable("device was null on LAUNCH_ALEXA_SPLASH_SCREEN_FRAGMENT_INTENT_ACTION"));
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.alexa_settings_fragment": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        int deviceIndex = intent.getIntExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
                        if (device != null) {
                            openAlexaSettings(device, deviceIndex);
                        } else {
                            DebugLogger.logException(new Throwable("device was null on LAUNCH_ALEXA_SETTINGS_FRAGMENT_INTENT_ACTION"));
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.alexa_sounds_fragment": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        int deviceIndex = intent.getIntExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
                        if (device != null) {
                            openAlexaSounds(device, deviceIndex);
                        } else {
                            DebugLogger.logException(new Throwable("device was null on LAUNCH_ALEXA_SOUNDS_FRAGMENT_INTENT_ACTION"));
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.alexa_things_to_try_fragment": {
                        // Both flags default to false when the sender omits them.
                        boolean enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
                        boolean completedAlexaSetup = intent.getBooleanExtra("com.solrovia.garrabex.alexa.ui.completed_alexa_setup", false);
                        openAlexaThingsToTry(enteredFromGarraBexSetup, completedAlexaSetup);
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_setup_fragment": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        String token = intent.getStringExtra("com.solrovia.garrabex.alexa.extra.token_string_arg");
                        String baseUrlOption = intent.getStringExtra("com.solrovia.garrabex.alexa.extra.base_url_option_string_arg");
                        String urlOption = intent.getStringExtra("com.solrovia.garrabex.alexa.extra.url_option_string_arg");

                        // Device, token and urlOption are required, while baseUrlOption may be
                        // null and is passed on as is.
                        if (device != null && token != null && urlOption != null) {
                            openConnectedSpeakerSetup(device, token, baseUrlOption, urlOption);
                        } else {
                            DebugLogger.logException(new Throwable("device/email was null on LAUNCH_ALEXA_CONNECTED_SPEAKER_SETUP_FRAGMENT_INTENT_ACTION"));
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_stereo_setting_fragment": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        // The colour index defaults to 0 when the extra is missing.
                        int initialColorIndex = intent.getIntExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_color_index_arg", 0);
                        if (device != null) {
                            openConnectedSpeakerStereoSetting(device, initialColorIndex);
                        } else {
                            DebugLogger.logException(new Throwable("device was null on LAUNCH_ALEXA_CONNECTED_SPEAKER_STEREO_SETTING_FRAGMENT_INTENT_ACTION"));
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_enabled_fragment": {
                        openConnectedSpeakerSkillEnabled();
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_disabled_fragment": {
                        openConnectedSpeakerSkillDisabled();
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_settings_fragment": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        // The device is passed without a null check, so the skill settings screen
                        // can receive null.
                        openConnectedSpeakerSkillSettings(device);
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_splash_screen_fragment": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        if (device != null) {
                            openConnectedSpeakerSplashScreen(device);
                        } else {
                            DebugLogger.logException(new Throwable("device was null on LAUNCH_ALEXA_CONNECTED_SPEAKER_SPLASH_SCREEN_FRAGMENT_INTENT_ACTION"));
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_tip_fragment": {
                        openConnectedSpeakerTip();
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_test_fragment": {
                        openConnectedSpeakerTest();
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.app_main_menu": {
                        // Uses its own extra key for the firmware-upgrade flag, defaulting to
                        // false.
                        boolean bIsFWUpgradeRequired = intent.getBooleanExtra("com.solrovia.garrabex.alexa.ui.extra.app_main_menu", false);
                        goToMainMenu2(bIsFWUpgradeRequired);
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.intent_action_setup_device": {
                        DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
                        int deviceIndex = intent.getIntExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
                        String localeString = intent.getStringExtra("com.solrovia.garrabex.alexa.locale_string_arg");
                        // Starts the sign-in chain; a null locale is still accepted here, but
                        // later onSuccess finds localeCode null and shows the authorization error
                        // toast instead of authorizing.
                        if (device != null) {
                            requestAlexaProductMetadata(device, deviceIndex, localeString);
                        } else {
                            DebugLogger.logException(new Throwable("device was null on INTENT_ACTION_SETUP_DEVICE"));
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.alexa.ui.pop_to_specified_tag": {
                        String tag = intent.getStringExtra("com.solrovia.garrabex.alexa.ui.pop_tag_arg");
                        // Pops down to the named entry and keeps it on top; a null tag pops just
                        // the top entry.
                        popBackStackToTag(tag);
                        break;
                    }
                    case "com.solrovia.garrabex.ifttt.ui.ifttt_custom_base_url_fragment": {
                        String baseUrlOption = intent.getStringExtra("com.solrovia.garrabex.alexa.extra.base_url_option_string_arg");
                        openIftttCustomBaseUrl(baseUrlOption);
                        break;
                    }
                    // Dropping the setup list makes later completeness checks pass with no
                    // devices, then every back stack entry is popped so home opens on an empty
                    // stack.
                    case "com.solrovia.garrabex.alexa.ui.clean_up_and_launch_alexa_fragment": {
                        setupDeviceList = null;
                        popBackStackTopFragment();
                        openAlexaHome();
                        break;
                    }
                }
            }
        };

        // The receiver is unregistered in onDestroy, so broadcasts sent after that are not
        // handled.
        localBroadcastManager.registerReceiver(intentReceiver, intentFilter);
        // The listener keeps enteredFromGarraBexSetup from the launch extras. Routing after
        // authorization follows that value, not the entered_from_garrabex_setup extra of later
        // broadcasts.
        amazonAuthManager = RequestContext.create(this);
        // The listener keeps enteredFromGarraBexSetup from the launch extras. Routing after
        // authorization follows that value, not the entered_from_garrabex_setup extra of later
        // broadcasts.
        amazonAuthManager.registerListener(new AuthorizeListenerImpl(enteredFromGarraBexSetup));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate assigned the manager.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(intentReceiver);
        }

        // Dismiss ProgressDialog
        dismissProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume the receiver queues every broadcast instead of
        // changing fragments.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards onResume to the RequestContext, which the Login with Amazon SDK needs so a
        // sign-in finished outside the app can reach the registered listener.
        amazonAuthManager.onResume();
        // resumed is set before the replay, so the re-sent broadcasts are handled rather than
        // queued again; delivery is posted by LocalBroadcastManager, so clearing the list
        // afterwards does not drop them.
        resumed = true;
        Iterator iter = pendingIntents.iterator();
        while (iter.hasNext()) {
            Intent i = (Intent) iter.next();
            localBroadcastManager.sendBroadcast(i);
        }
        pendingIntents.clear();
    }

    /**
     * Returns true when the list is null or empty or when no device reports itself unregistered; a
     * device whose query throws ControllerException is skipped, so it counts as registered.
     * Example: [A registered, B not] returns false at B.
     */
    private boolean isAlexaSetupCompleteForAllDevices(int deviceIndex) {
        if (setupDeviceList != null) {
            for (DeviceGroup device : setupDeviceList) {
                try {
                    boolean amazonAlexaRegistered;
                    // The per-member query is used only for a stereo pair with a valid index:
                    // index 1 on a two-member pair asks member 1, while index -1, a non-pair
                    // group, or index 2 on that pair asks the whole group.
                    if (deviceIndex != -1 && device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES &&
                            device.getDevices().size() > deviceIndex) {
                        amazonAlexaRegistered = zoneManager.isAlexaRegisteredAt(device, deviceIndex);
                    } else {
                        amazonAlexaRegistered = zoneManager.isAlexaRegistered(device);
                    }

                    if (!amazonAlexaRegistered) {
                        return false;
                    }
                } catch (DeviceGroup.ControllerException ignored) {
                }
            }
        }

        return true;
    }

    /**
     * Uses the same registration test as isAlexaSetupCompleteForAllDevices and returns the first
     * unregistered device in the sorted order, skipping devices whose query throws; returns null
     * when none qualifies.
     */
    private DeviceGroup selectAlexaNotSetupDevice(int deviceIndex) {
        if (setupDeviceList != null) {
            for (DeviceGroup device : setupDeviceList) {
                try {
                    boolean amazonAlexaRegistered;
                    if (deviceIndex != -1 && device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES &&
                            device.getDevices().size() > deviceIndex) {
                        amazonAlexaRegistered = zoneManager.isAlexaRegisteredAt(device, deviceIndex);
                    } else {
                        amazonAlexaRegistered = zoneManager.isAlexaRegistered(device);
                    }

                    if (!amazonAlexaRegistered) {
                        return device;
                    }
                } catch (DeviceGroup.ControllerException ignored) {
                }
            }
        }

        return null;
    }

    private static void sortSetupDevices(ArrayList<DeviceGroup> deviceList) {
        // Devices with no resolved partner sort before those with one, and all other pairs compare
        // equal; Collections.sort is stable, so [X partner, Y none, Z partner] becomes [Y, X, Z]
        // with X still before Z.
        Collections.sort(deviceList, new Comparator<DeviceGroup>() {
            @Override
            public int compare(DeviceGroup d1, DeviceGroup d2) {
                Brand p1 = AlexaPartnerResolver.resolvePartner(d1);
                Brand p2 = AlexaPartnerResolver.resolvePartner(d2);

                if (p1 == null && p2 != null) {
                    return -1;
                } else if (p1 != null && p2 == null) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    private void showAuthorizationErrorToast() {
        // Uses the application context, so the toast can still be shown while the activity is
        // finishing.
        Toast.makeText(getApplicationContext(), StringResourceIds.alexa_authorization_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called on Amazon authorization success.
     */
    private void onAuthorizationSuccess(boolean enteredFromGarraBexSetup, int deviceIndex, String localeCode) {
        // Reached after AuthorizeProductTask succeeds; the device list is checked with the same
        // index that was just authorized.
        Toast.makeText(getApplicationContext(), StringResourceIds.alexa_authorization_success, Toast.LENGTH_SHORT).show();
        boolean alexaSetupComplete = isAlexaSetupCompleteForAllDevices(deviceIndex);

        // Only a setup-launched flow with devices still unregistered continues to another sign-in;
        // every other case ends on things to try with the completed flag.
        if (enteredFromGarraBexSetup && !alexaSetupComplete) {
            DeviceGroup notSetupDevice = selectAlexaNotSetupDevice(deviceIndex);

            // If the second scan finds no unregistered device, the flow still ends on things to
            // try with both flags true.
            if (notSetupDevice == null) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_things_to_try_fragment");
                intent.putExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", true);
                intent.putExtra("com.solrovia.garrabex.alexa.ui.completed_alexa_setup", true);
                localBroadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // The next device gets multi sign-in with the same index and locale as the device
                // just authorized, sent as a broadcast so it passes through the receiver and its
                // pause queue.
                intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_multi_sign_in_fragment");
                intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", notSetupDevice);
                intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
                intent.putExtra("com.solrovia.garrabex.alexa.locale_string_arg", localeCode);
                localBroadcastManager.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_things_to_try_fragment");
            intent.putExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", enteredFromGarraBexSetup);
            intent.putExtra("com.solrovia.garrabex.alexa.ui.completed_alexa_setup", true);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void showSetupErrorToast() {
        // Shown when metadata has the right shape but one of its three fields is empty, unlike the
        // authorization error shown for missing or wrongly sized metadata.
        Toast.makeText(getApplicationContext(), StringResourceIds.alexa_setup_error, Toast.LENGTH_SHORT).show();
    }

    private void popBackStackTopFragment() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, not just the top one; the
        // count check skips the call on an empty stack.
        if (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void popBackStackToTag(String tag) {
        // Flags 0 keeps the named entry on top, the topmost entry with that name is the one used,
        // and an unknown tag pops nothing; with one entry or fewer nothing is popped.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStackImmediate(tag, 0);
    }

    private void requestAlexaProductMetadata(final DeviceGroup device, final int deviceIndex, final String localeCode) {
        // The task takes no inputs through execute; the device, index and locale travel in its
        // fields.
        new RequestMetadataTask(device, deviceIndex, localeCode).execute(new Void[0]);
    }

    private void loginWithAmazon(DeviceGroup device, int deviceIndex, String productId, String deviceSerialNumber, String codeChallenge, String localeCode) {
        // This is referenced in the listener's callback to continue authorizing after initial user sign-in
        authorizingDevice = device;
        // A second sign-in started before the first completes overwrites all three fields, so the
        // listener then authorizes only the newer device.
        this.deviceIndex = deviceIndex;
        this.localeCode = localeCode;

        // The alexa:all scope data becomes {"productID": id, "productInstanceAttributes":
        // {"deviceSerialNumber": serial}}, using the two values from the device metadata.
        JSONObject productInstanceAttributes = new JSONObject();
        JSONObject scopeData = new JSONObject();

        try {
            productInstanceAttributes.put("deviceSerialNumber", deviceSerialNumber);
            scopeData.put("productInstanceAttributes", productInstanceAttributes);
            scopeData.put("productID", productId);

            // An authorization-code grant with the device's code challenge and method S256 is
            // requested, so the returned code is sent on to the device rather than exchanged here.
            AuthorizeRequest authRequest = new AuthorizeRequest.Builder(amazonAuthManager)
                    .addScope(ScopeFactory.scopeNamed("alexa:all", scopeData))
                    .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                    .withProofKeyParameters(codeChallenge, "S256")
                    .build();

            // authorize returns at once; the result arrives later through AuthorizeListenerImpl
            // registered in onCreate.
            AuthorizationManager.authorize(authRequest);
        } catch (JSONException e) {
        }
    }

    // *********************************************************************************************
    // region ALEXA FRAGMENTS
    // *********************************************************************************************

    private void openAlexaHome() {
        // Each call adds a new back stack entry, so opening home twice leaves two AlexaFragment
        // entries.
        showFragment(new AlexaFragment(), "AlexaFragment");
    }

    private void openAlexaLanguage(final DeviceGroup device, final int deviceIndex, final boolean enteredFromGarraBexSetup) {
        Fragment fragment = new AlexaLanguageFragment();

        // The bundle reuses the broadcast's extra keys, and the sorted setup list travels with it,
        // null when the activity was not started from setup.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        bundle.putInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
        bundle.putBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", enteredFromGarraBexSetup);
        bundle.putSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list", setupDeviceList);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaLanguageFragment");
    }

    private void openAlexaMultiSignIn(final DeviceGroup device, final int deviceIndex, final String localeCode) {
        Fragment fragment = new AlexaMultiSignInFragment();

        // The locale chosen earlier is forwarded so this screen's next sign-in uses the same one.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        bundle.putInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
        bundle.putString("com.solrovia.garrabex.alexa.locale_string_arg", localeCode);
        bundle.putSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list", setupDeviceList);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaMultiSignInFragment");
    }

    private void openAlexaOtherAppRequired(final Brand partner) {
        Fragment fragment = new AlexaOtherAppRequiredFragment();

        Bundle bundle = new Bundle();
        // The partner may be null because the receiver does not check it.
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.partner_serializable_arg", partner);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaOtherAppRequiredFragment");
    }

    /**
     * This method sets up any arguments that need to be sent to the fragment. Then, it's passed to
     * {@link #showFragment}.
     *
     * @param device     The {@link DeviceGroup} to setup.
     * @param deviceIndex The index of the {@code device} to configure
     */
    private void openAlexaSettings(final DeviceGroup device, final int deviceIndex) {
        Fragment fragment = new AlexaSettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        bundle.putInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaSettingsFragment");
    }

    /**
     * This method sets up any arguments that need to be sent to the fragment. Then, it's passed to
     * {@link #showFragment}.
     *
     * @param device     The {@link DeviceGroup} to setup.
     * @param deviceIndex The index of the {@code device} to configure
     */
    private void openAlexaSounds(final DeviceGroup device, final int deviceIndex) {
        Fragment fragment = new AlexaSoundsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        bundle.putInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaSoundsFragment");
    }

    private void openAlexaSplashScreen(final DeviceGroup device, final int deviceIndex, final boolean enteredFromGarraBexSetup) {
        Fragment fragment = new AlexaSplashScreenFragment();

        Bundle bundle = new Bundle();
        // Called from onCreate with a null device and index -1 when launched from setup; the setup
        // list is included so the fragment gets the sorted devices.
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        bundle.putInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
        bundle.putBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", enteredFromGarraBexSetup);
        bundle.putSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list", setupDeviceList);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaSplashScreenFragment");
    }

    private void openAlexaThingsToTry(final boolean enteredFromGarraBexSetup, final boolean completedAlexaSetup) {
        Fragment fragment = new AlexaThingsToTryFragment();

        Bundle bundle = new Bundle();
        // Both flags pass through unchanged from the receiver or from onAuthorizationSuccess.
        bundle.putBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", enteredFromGarraBexSetup);
        bundle.putBoolean("com.solrovia.garrabex.alexa.ui.completed_alexa_setup", completedAlexaSetup);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaThingsToTryFragment");
    }

    // endregion

    // *********************************************************************************************
    // region ALEXA CONNECTED SPEAKER FRAGMENTS
    // *********************************************************************************************

    /**
     * This method sets up any arguments that need to be sent to the fragment. Then, it's passed to
     * {@link #showFragment}.
     *
     * @param device The {@link DeviceGroup} to setup.
     */
    private void openConnectedSpeakerSetup(final DeviceGroup device, String token, String baseUrlOption, String urlOption) {
        Fragment fragment = new AlexaSpeakerSetupFragment();

        Bundle bundle = new Bundle();
        // baseUrlOption can be null here, since the receiver only requires the device, token and
        // urlOption.
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        bundle.putString("com.solrovia.garrabex.alexa.extra.token_string_arg", token);
        bundle.putString("com.solrovia.garrabex.alexa.extra.url_option_string_arg", urlOption);
        bundle.putString("com.solrovia.garrabex.alexa.extra.base_url_option_string_arg", baseUrlOption);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaConnectedSpeakerSetupFragment");
    }

    private void openConnectedSpeakerSkillEnabled() {
        // The enabled, alternate and settings skill screens all share this tag, so popping to it
        // returns to whichever of them was opened most recently.
        showFragment(new AlexaSkillEnabledFragment(), "AbsAlexaConnectedSpeakerSkillFragment");
    }

    private void openConnectedSpeakerSkillDisabled() {
        // Shows the same tag as the enabled screen, so back navigation and tag pops treat the two
        // alike.
        showFragment(new AlexaSkillEnabledAltFragment(), "AbsAlexaConnectedSpeakerSkillFragment");
    }

    /**
     * This method sets up any arguments that need to be sent to the fragment. Then, it's passed to
     * {@link #showFragment}.
     *
     * @param device The {@link DeviceGroup} to setup.
     */
    private void openConnectedSpeakerSkillSettings(final DeviceGroup device) {
        Fragment fragment = new AlexaSkillSettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        fragment.setArguments(bundle);

        showFragment(fragment, "AbsAlexaConnectedSpeakerSkillFragment");
    }

    private void openConnectedSpeakerSplashScreen(final DeviceGroup device) {
        Fragment fragment = new AlexaConnectedSpeakerSplashFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaConnectedSpeakerSplashScreenFragment");
    }

    private void openConnectedSpeakerStereoSetting(DeviceGroup device, int initialColorIndex) {
        Fragment fragment = new AlexaStereoSettingsFragment();

        Bundle bundle = new Bundle();
        // The colour index defaults to 0 upstream when the broadcast omits it.
        bundle.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        bundle.putInt("com.solrovia.garrabex.alexa.extra.garrabex_device_color_index_arg", initialColorIndex);
        fragment.setArguments(bundle);

        showFragment(fragment, "AlexaConnectedSpeakerStereoSettingFragment");
    }

    private void openConnectedSpeakerTip() {
        showFragment(new AlexaConnectedSpeakerTipsFragment(), "AlexaConnectedSpeakerTipFragment");
    }

    private void openConnectedSpeakerTest() {
        showFragment(new AlexaConnectedSpeakerTestFragment(), "AlexaConnectedSpeakerTestFragment");
    }

    // endregion

    // *********************************************************************************************
    // region IFTTT FRAGMENTS
    // *********************************************************************************************

    /**
     * This method sets up any arguments that need to be sent to the fragment. Then, it's passed to
     * {@link #showFragment}.
     *
     * @param baseUrlOption The base URL option passed to the fragment.
     */
    private void openIftttCustomBaseUrl(final String baseUrlOption) {
        // The base URL option may be null when the broadcast omits it.
        Fragment fragment = new IftttCustomUrlFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.garrabex.alexa.extra.base_url_option_string_arg", baseUrlOption);
        fragment.setArguments(bundle);

        showFragment(fragment, "IFTTTCustomBaseUrlFragment");
    }

    // endregion

    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction,
                ActivityTransitions.TransitionType.SLIDE_RIGHT,
                ActivityTransitions.TransitionType.SLIDE_LEFT);
        // Replace removes the current fragment from the container, but the back stack entry lets a
        // pop restore it.
        transaction.replace(ViewIds.fragment_container, fragment, tag);
        // The tag is also the entry name, which onBackPressed and popBackStackToTag rely on to
        // find and pop entries.
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous; the resumed gate in the receiver keeps broadcast-driven commits
        // from running after the state is saved.
        transaction.commit();
    }

    private void showProgressDialog() {
        // An existing dialog is reused and shown again, so overlapping tasks share one dialog and
        // the first dismissal closes it for both.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(StringResourceIds.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so back cannot close it while a task runs; only
            // dismissProgressDialog removes it.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Swallow the first press of the search key
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        progressDialog.show();
    }

    /**
     * Registered once per activity in onCreate; it keeps the setup flag from launch and reads the
     * pending-sign-in fields of the outer activity.
     */
    private class AuthorizeListenerImpl extends AuthorizeListener {
        private final boolean enteredFromGarraBexSetup;

        private AuthorizeListenerImpl(boolean enteredFromGarraBexSetup) {
            this.enteredFromGarraBexSetup = enteredFromGarraBexSetup;
        }

        @Override
        public void onError(final AuthError ae) {
            // The toast is posted to the main looper's Handler so it is shown on the UI thread
            // whatever thread delivers the callback.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAuthorizationErrorToast();
                }
            });
        }

        @Override
        public void onCancel(AuthCancellation ac) {
            // Nothing to do when sign-in is cancelled
        }

        @Override
        public void onSuccess(AuthorizeResult ar) {
            String authorizationCode = ar.getAuthorizationCode();
            String redirectURI = ar.getRedirectURI();
            String clientId = ar.getClientId();

            // Any missing piece, including a locale left null by the setup-device broadcast, ends
            // in the error toast instead of starting the device authorization.
            if (authorizingDevice == null || authorizationCode == null || clientId == null ||
                    redirectURI == null || localeCode == null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAuthorizationErrorToast();
                    }
                });
            } else {
                startProductAuthorization(authorizingDevice, deviceIndex, authorizationCode, clientId, redirectURI, enteredFromGarraBexSetup, localeCode);
            }

            // Reset the device and localeCode
            authorizingDevice = null;
            // The reset runs on both paths, so a later onSuccess with no new loginWithAmazon finds
            // authorizingDevice null and shows the error toast.
            deviceIndex = -1;
            localeCode = null;
        }
    }

    /**
     * Reads sign-in metadata from the device off the UI thread, then hands it to loginWithAmazon
     * or shows an error toast.
     */
    private class RequestMetadataTask extends MediumPriorityAsyncTask {
        private final DeviceGroup device;
        private final int deviceIndex;
        private final String localeCode;

        private RequestMetadataTask(DeviceGroup mDevice, int deviceIndex, String localeCode) {
            this.device = mDevice;
            this.deviceIndex = deviceIndex;
            this.localeCode = localeCode;
        }

        @Override
        protected void onPreExecute2() {
            // runOnUiThread runs the dialog call at once when already on the UI thread and posts
            // it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }

        protected String[] fetchProductMetadata(Void... params) {
            String[] productMetadata = null;
            try {
                // A stereo pair with a valid member index asks that member for its service info;
                // every other case asks the group for product metadata.
                if (deviceIndex != -1 && device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES &&
                        device.getDevices().size() > deviceIndex) {
                    productMetadata = zoneManager.getAlexaServiceInfoAt(device, deviceIndex);
                } else {
                    productMetadata = zoneManager.getAlexaProductMetadata(device);
                }
            } catch (DeviceGroup.ControllerException ignored) {}

            return productMetadata;
        }

        protected void onMetadataLoaded(String[] productMetadata) {
            // A finishing activity skips all UI work and leaves the dialog for onDestroy to
            // dismiss.
            if (isFinishing())
                return;

            dismissProgressDialog();

            // The metadata must hold exactly three entries in the order product id, serial number,
            // code challenge; a two-entry array gives the authorization error, while ["p", "",
            // "c"] passes this check and fails the emptiness check below.
            if (productMetadata == null || productMetadata.length != 3) {
                showAuthorizationErrorToast();
            } else {
                // Get product and device details from metadata info
                String productId = productMetadata[0];
                String deviceSerialNumber = productMetadata[1];
                String codeChallenge = productMetadata[2];

                if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(deviceSerialNumber) ||
                        TextUtils.isEmpty(codeChallenge)) {
                    showSetupErrorToast();
                } else {
                    loginWithAmazon(device, deviceIndex, productId, deviceSerialNumber, codeChallenge, localeCode);
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // The raw task types pass the result as Object, so it is cast back to the String[]
            // that fetchProductMetadata returned.
            onMetadataLoaded((String[]) o);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The execute arguments come in as the empty Void array from
            // requestAlexaProductMetadata.
            return fetchProductMetadata((Void[]) objects);
        }
    }

    /**
     * Sends the Amazon authorization code to the device, waits for the device to register, and
     * reports success back to the activity.
     */
    private class AuthorizeProductTask extends MediumPriorityAsyncTask {
        final boolean enteredFromGarraBexSetup;
        private final int deviceIndex;
        private final String localeCode;

        private AuthorizeProductTask(boolean enteredFromGarraBexSetup, int deviceIndex, String localeCode) {
            this.enteredFromGarraBexSetup = enteredFromGarraBexSetup;
            this.deviceIndex = deviceIndex;
            this.localeCode = localeCode;
        }

        @Override
        protected void onPreExecute2() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            // Anything other than exactly four arguments returns false without contacting the
            // device.
            if (params != null && params.length == 4) {
                DeviceGroup device = (DeviceGroup) params[0];
                String authorizationCode = (String) params[1];
                String clientId = (String) params[2];
                String redirectURI = (String) params[3];

                if (device != null) {
                    try {
                        // The locale is set first and its ControllerException is ignored, so
                        // authorization still runs when the locale call fails.
                        if (deviceIndex != -1 && device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES &&
                                device.getDevices().size() > deviceIndex) {
                            zoneManager.setStereoPairAlexaLocale(device, deviceIndex, localeCode);
                        } else {
                            zoneManager.setGroupAlexaLocale(device, localeCode);
                        }
                    } catch (DeviceGroup.ControllerException ignored){}

                    // All three strings must be non-empty; otherwise the task returns false
                    // without authorizing.
                    if (!TextUtils.isEmpty(authorizationCode) && !TextUtils.isEmpty(redirectURI) &&
                            !TextUtils.isEmpty(clientId)) {
                        try {
                            if (deviceIndex != -1 && device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES &&
                                    device.getDevices().size() > deviceIndex) {
                                success = zoneManager.authorizeAlexaProduct(device, deviceIndex,
                                        authorizationCode, clientId, redirectURI);
                            } else {
                                // Passes -1 so the whole group is authorized rather than one
                                // member.
                                success = zoneManager.authorizeAlexaProduct(device, -1, authorizationCode, clientId, redirectURI);
                            }
                        } catch (DeviceGroup.ControllerException ignored){}

                        // success reflects only the authorize call; polling below only delays the
                        // result and does not change it, even when registration never shows.
                        if (success) {
                            // Poll until the device reports that Alexa is registered
                            final int maxTimeouts = 40;
                            // i runs from 0 to 40 inclusive, giving up to 41 checks with a
                            // one-second sleep after each failed one, about 41 seconds at most.
                            for (int i = 0; i <= maxTimeouts; i++) {
                                boolean amazonAlexaRegistered = false;
                                try {
                                    if (deviceIndex != -1 && device.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES &&
                                            device.getDevices().size() > deviceIndex) {
                                        amazonAlexaRegistered = zoneManager.isAlexaRegisteredAt(device, deviceIndex);
                                    } else {
                                        amazonAlexaRegistered = zoneManager.isAlexaRegistered(device);
                                    }
                                } catch (DeviceGroup.ControllerException ignored){}

                                if (amazonAlexaRegistered) {
                                    break;
                                }

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // An interrupted sleep is printed and the loop continues with
                                    // the next check.
                                    e.printStackTrace();
                                }
                            }

                            try {
                                // A further fixed three-second wait runs after polling, whether or
                                // not registration was seen.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return success;
        }

        protected void onAuthorizeComplete(Boolean success) {
            // A finishing activity gets no toast or navigation; onDestroy dismisses the dialog.
            if (isFinishing())
                return;

            dismissProgressDialog();

            if (success) {
                // The flag, index and locale are the ones captured when the listener started this
                // task.
                onAuthorizationSuccess(enteredFromGarraBexSetup, deviceIndex, localeCode);
            } else {
                showAuthorizationErrorToast();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Boolean from doInBackground arrives as Object and is cast back before routing.
            onAuthorizeComplete((Boolean) o);
        }
    }
}
