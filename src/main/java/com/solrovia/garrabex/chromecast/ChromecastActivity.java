/*
 * Runs a multi-screen cast setup flow inside one activity. onCreate reads entry flags and a device
 * list from the launching intent and picks the first screen; later screens are reached through
 * local broadcasts, whose extras are copied into the next fragment's arguments under the same key
 * strings. Every screen goes through addFragment, which replaces the container and pushes a
 * back-stack entry named by the fragment tag, so onBackPressed and popBackStackTo can find screens
 * by that name. Broadcasts that arrive while the activity is not resumed are held in
 * pendingIntents and re-sent from onResume.
 */
package com.solrovia.garrabex.chromecast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.chromecast.data.CastState;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import alexa2.AlexaSetupUtils;

import app.chromecast.ui.ActivateFragment;
import app.chromecast.ui.ChromecastCheckingFragment;
import app.chromecast.ui.ChromecastHelpImproveFragment;
import app.chromecast.ui.ChromecastPleaseWaitFragment;
import app.chromecast.ui.ChromecastSetupFailFragment;
import app.chromecast.ui.ChromecastSpeakerListFragment;
import app.chromecast.ui.ChromecastTermsOfServiceFragment;
import app.chromecast.ui.ChromecastUpdatedFragment;
import app.chromecast.ui.NoDeviceFragment;
import app.chromecast.ui.SetupCompletedFragment;
import app.ui.DismissibleToggle;
import app.ui.Toggleable;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls UI of the Chromecast workflow.
 */
public class ChromecastActivity extends GarraBexAppCompatActivityWithOptions {

    /**
     * Passes the arguments to a fragment and shows it.
     *
     * @param fragment the fragment
     * @param tag the fragment tag
     * @param state the cast state
     * @param isGarraBexSetup true if entered from the GarraBex setup
     * @param list an optional list
     * @param sendingDataToGoogle true if sending data to Google is enabled
     * @param updatedToNewCastDevice true if entered from a software update
     */
    private void showFragmentWithList(final Fragment fragment, final String tag, final CastState state, final boolean isGarraBexSetup, final ArrayList list, final boolean sendingDataToGoogle, final boolean updatedToNewCastDevice) {
        // Carries every flag the please-wait and setup-fail screens read, including the
        // data-sharing flag. A null state or list is left out of the bundle, so a fragment reading
        // that key gets null either way.
        final Bundle bundle = new Bundle();
        if (state != null) {
            bundle.putParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", state);
        }
        bundle.putBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", isGarraBexSetup);
        if (list != null) {
            bundle.putSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", list);
        }
        bundle.putBoolean("com.solrovia.garrabex.chromecast.enable_sending_data_to_google", sendingDataToGoogle);
        bundle.putBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update", updatedToNewCastDevice);
        fragment.setArguments(bundle);
        addFragment(fragment, tag);
    }

    private void showFragment(final Fragment fragment, final String fragmentTag, final CastState
            castState, final boolean enteredFromGarraBexSetup, final ArrayList garraBexDevicesToSetUp, final boolean updatedToNewCast) {
        // Uses the same keys as showFragmentWithList minus the sending-data flag. It serves the
        // help-improve, terms-of-service and updated screens; a fragment reading that flag here
        // gets Bundle's default.
        final Bundle fragmentBundle = new Bundle();
        if(castState != null) {
            fragmentBundle.putParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState);
        }
        if(garraBexDevicesToSetUp != null){
            fragmentBundle.putSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", garraBexDevicesToSetUp);
        }
        fragmentBundle.putBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", enteredFromGarraBexSetup);
        fragmentBundle.putBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update", updatedToNewCast);
        fragment.setArguments(fragmentBundle);
        addFragment(fragment, fragmentTag);
    }

    private void showFragmentWithFlags(final Fragment fragment, final String tag, final CastState state, final boolean isGarraBexSetup, final boolean updatedToNewCastDevice) {
        // Passes only the cast state and the two entry flags; the completed screen gets no device
        // list and no data-sharing flag.
        final Bundle bundle = new Bundle();
        if (state != null) {
            bundle.putParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", state);
        }
        bundle.putBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", isGarraBexSetup);
        bundle.putBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update", updatedToNewCastDevice);
        fragment.setArguments(bundle);
        addFragment(fragment, tag);
    }

    /**
     * Returns to the GarraBex main menu.
     *
     * @param resetToMainMenu reset to the main menu
     */
    private void goToMainMenu(final boolean resetToMainMenu) {
        // Callers pass true when the flow ends through the main-screen broadcast, and false when
        // the user backs out.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("com.solrovia.garrabex.ResetToMainMenu", resetToMainMenu);

        startMainActivity(ActivityTransitions.TransitionType.SLIDE_LEFT, bundle);
        // The isFinishing check keeps finishWithReason from running on an activity that is already
        // finishing.
        if (!isFinishing()) {
            finishWithReason("goToMainMenu()");
        }
    }

    /**
     * Pops the back stack to the given fragment tag.
     *
     * @param destinationTag The target fragment tag
     */
    private void popBackStackTo(final String destinationTag) {
        // Does nothing while getBackStackEntryCount() is 1 or less.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            // Flag 0 keeps the entry named destinationTag and pops only the entries above it.
            // Example: the stack [SpeakerList, TermsOfService, PleaseWait, SetupCompleted] becomes
            // [SpeakerList]. If no entry has that name, nothing is popped.
            fragmentManager.popBackStackImmediate(destinationTag, 0);
        }
    }

    private void showActivateFragment(final CastState castState) {
        // Unlike the other helpers, this one stores the cast state even when it is null and sets
        // no entry flags, so the activate screen sees only the state.
        final Fragment startFragment = new ActivateFragment();
        final Bundle fragmentBundle = new Bundle();
        fragmentBundle.putParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState);
        startFragment.setArguments(fragmentBundle);
        addFragment(startFragment, "ChromecastActivateFragment");
    }

    private void showCheckingFragment(final ArrayList list) {
        final Fragment startFragment = new ChromecastCheckingFragment();
        final Bundle fragmentBundle = new Bundle();
        // The checking screen reads its list under its own key, not the entered_from_garrabex_list
        // key that the other screens use.
        fragmentBundle.putSerializable("com.solrovia.garrabex.chromecast.entered_garrabex_list_supporting_new_cast", list);
        startFragment.setArguments(fragmentBundle);
        addFragment(startFragment, "ChromecastCheckingFragment");
    }

    /**
     * Each show wrapper fixes a fragment class and its tag. The tag becomes the back-stack entry
     * name that onBackPressed and popBackStackTo look up, so it must stay stable.
     */
    private void showHelpImproveFragment(CastState castState, boolean enteredFromGarraBexSetup, ArrayList garraBexDevices, boolean updatedToNewCast) {
        showFragment(
                new ChromecastHelpImproveFragment(),
                "ChromecastHelpImproveFragment",
                castState, enteredFromGarraBexSetup, garraBexDevices, updatedToNewCast
        );
    }

    private void showInitialFragment() {
        // Used when the activity is opened without setup or update context. In this class only
        // this method adds an entry tagged "ChromecastSpeakerListFragment", the one that
        // popBackStackTo returns to.
        final boolean haveGarraBexCastDevices = AlexaSetupUtils.hasCastDevices();
        if (haveGarraBexCastDevices) {
            addFragment(new ChromecastSpeakerListFragment(), "ChromecastSpeakerListFragment");
        } else {
            addFragment(new NoDeviceFragment(), "ChromecastNoDeviceFragment");
        }
    }

    private void showPleaseWaitFragment(CastState  castState, boolean enteredFromGarraBexSetup, ArrayList garraBexItems, boolean sendingDataToGoogle, boolean updatedToNewCastDevice) {
        showFragmentWithList(
                new ChromecastPleaseWaitFragment(),
                "ChromecastPleaseWaitFragment",
                castState, enteredFromGarraBexSetup, garraBexItems, sendingDataToGoogle, updatedToNewCastDevice
        );
    }

    private void showSetupCompletedFragment(CastState castState, boolean enteredFromGarraBexSetup, boolean updatedToNewCastDevice) {
        showFragmentWithFlags(
                new SetupCompletedFragment(),
                "ChromecastSetupCompletedFragment",
                castState, enteredFromGarraBexSetup, updatedToNewCastDevice
        );
    }

    private void showSetupFailFragment(CastState castState, boolean enteredFromGarraBexSetup, ArrayList garraBexItems, boolean sendingDataToGoogle, boolean updatedToNewCastDevice) {
        showFragmentWithList(
                new ChromecastSetupFailFragment(),
                "ChromecastSetupFailFragment",
                castState, enteredFromGarraBexSetup, garraBexItems, sendingDataToGoogle, updatedToNewCastDevice
        );
    }

    private void showTermsOfServiceFragment(CastState castState, boolean enteredFromGarraBexSetup, ArrayList garraBexDevices, boolean updatedToNewCast) {
        showFragment(
                new ChromecastTermsOfServiceFragment(),
                "ChromecastTermsOfServiceFragment",
                castState, enteredFromGarraBexSetup, garraBexDevices, updatedToNewCast
        );
    }

    private void showUpdatedFragment(CastState castState, boolean enteredFromGarraBexSetup, ArrayList garraBexDevices, boolean updatedToNewCast) {
        showFragment(
                new ChromecastUpdatedFragment(),
                "ChromecastUpdatedFragment",
                castState, enteredFromGarraBexSetup, garraBexDevices, updatedToNewCast
        );
    }

    /**
     * Replaces the current fragment and adds it to the back stack under the given tag.
     */
    private void addFragment(final Fragment fragment, final String tag) {
        // The tag is passed to both replace() and addToBackStack(). onBackPressed takes a back-stack entry name and
        // looks the fragment up by it, so one tag must serve both.
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The animations are set before replace() so that they apply to this transaction's
        // fragment change.
        ActivityTransitions.applyTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragmentContainer, fragment, tag);
        // Every screen adds one back-stack entry, so the count that onBackPressed reads equals the
        // number of screens shown since the start or since the last pop.
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit() runs the transaction later on the main thread, so the new fragment cannot yet
        // be found by tag when this returns. It also throws if called after the state is saved;
        // holding broadcasts while paused keeps commits out of that window.
        transaction.commit();
    }

    /**
     * Container for fragments.
     */
    private FragmentManager fragmentManager;

    /**
     * Local broadcast receiver
     */
    private BroadcastReceiver castReceiver;

    /**
     * Local Broadcast Manager
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cache of saved pending intents for later processing.
     */
    private final ArrayList pendingIntents = new ArrayList();

    /**
     * Are we currently resumed on the UI screen?
     */
    private boolean resumed;

    @Override
    protected boolean isNowPlayingRoot() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back pops within this activity only while more than one screen is stacked. With one
        // screen or none it leaves for the main menu.
        final int numberOfFragments = fragmentManager.getBackStackEntryCount();
        if (numberOfFragments > 1) {
            // Entry names equal fragment tags (see addFragment), so the top entry's name finds the
            // visible fragment.
            final String currentTag = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
            final Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
            boolean fragmentIsToggled;
            if (currentFragment instanceof Toggleable) {
                fragmentIsToggled = ((Toggleable) currentFragment).isToggled();
            } else {
                //if not toggleable, treat it as toggled
                fragmentIsToggled = true;
            }
            // A Toggleable fragment that reports not toggled swallows Back: nothing is popped and
            // the activity stays.
            if (fragmentIsToggled) {
                // When a DismissibleToggle can be dismissed, setDisplayShowCustomEnabled(false) is first called on the
                // action bar from getSupportActionBar(), if there is one. The pop and supportInvalidateOptionsMenu() follow either way.
                if (currentFragment instanceof DismissibleToggle) {
                    if (((DismissibleToggle) currentFragment).canDismiss()) {
                        final ActionBar ab = getSupportActionBar();
                        if (ab != null) {
                            ab.setDisplayShowCustomEnabled(false);
                        }
                    }
                    fragmentManager.popBackStackImmediate();
                    supportInvalidateOptionsMenu();
                } else {
                    // The switch has only a default branch, so every other fragment tag simply
                    // pops one entry.
                    switch(currentTag) {
                        default:{
                            fragmentManager.popBackStackImmediate();
                        }
                            break;
                    }
                }
            }

        } else {
            // No entries means no screen was ever added. An example is onCreate with setup or
            // update flags but no cast devices in the list.
            if (numberOfFragments == 0) {
                goToMainMenu(false);
                return;
            }
            // Exactly one entry is the first screen. Leaving it goes to the main menu rather than
            // popping to an empty container, unless a Toggleable fragment reports not toggled.
            final String currentTag = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
            final Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
            boolean fragmentIsToggled;
            if (currentFragment instanceof Toggleable) {
                fragmentIsToggled = ((Toggleable) currentFragment).isToggled();
            } else {
                //if not toggleable, treat it as toggled
                fragmentIsToggled = true;
            }
            if (fragmentIsToggled) {
                goToMainMenu(false);
            }

        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        (new StringBuilder()).append("@@@@@ onCreate() + ").append(bundle);
        super.onCreate(bundle);

        // The layout must contain the fragment container before any transaction that addFragment
        // queues is run.
        setContentView(ResourceIdsSetOne.chromecastActivity);
        setupToolbar();
        // Both managers are stored before the first screen is chosen, because addFragment and the
        // receiver use them.
        fragmentManager = getSupportFragmentManager();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean enteredFromUpdate = false;
        boolean anyDeviceRecentlyUpdatedToNewCast = false;
        // Holds only devices from the intent's list that pass isCastDevice. It stays empty when
        // the extra is missing.
        final ArrayList deviceListSupportNewCast = new ArrayList();
        Bundle extras = getIntent().getExtras();

        boolean enteredFromGarraBexSetup = false;
        if (extras != null) {
            enteredFromGarraBexSetup = extras.getBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
            enteredFromUpdate = extras.getBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
            anyDeviceRecentlyUpdatedToNewCast = extras.getBoolean("com.solrovia.garrabex.chromecast.any_device_supporting_new_cast", false);

            final List garraBexDevices = (ArrayList) extras.getSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list");
            if (garraBexDevices != null) {
                // Each element is cast to DeviceGroup, so a list holding any other type fails here
                // with ClassCastException.
                for (DeviceGroup dev : (List<DeviceGroup>) garraBexDevices) {
                    if (AlexaSetupUtils.isCastDevice(dev)) {
                        deviceListSupportNewCast.add(dev);
                    }
                }
            }
        }

        // A null bundle means a fresh start. On recreation the FragmentManager restores the back
        // stack itself, so adding the first screen again would duplicate it.
        if (bundle == null) {
            (new StringBuilder()).append("@@@@@ enteredFromGarraBexSetup = ").append(enteredFromGarraBexSetup);
            (new StringBuilder()).append("@@@@@ enteredFromCapricaUpdate = ").append(enteredFromUpdate);
            (new StringBuilder()).append("@@@@@ anyDeviceRecentlyUpdatedToNewCast = ").append(anyDeviceRecentlyUpdatedToNewCast);

            if (!enteredFromGarraBexSetup && !enteredFromUpdate) {
                //no "context", so just show it
                showInitialFragment();
            } else if (deviceListSupportNewCast.size() > 0)
            {
                // filterSupportedDevices narrows the cast devices further. The filtered list
                // decides the single-flag cases and goes only to the checking screen in the
                // setup-only case; the updated screen and the both-flags case get the unfiltered
                // list.
                final ArrayList deviceListSupportingNewCast = AlexaSetupUtils.filterSupportedDevices(deviceListSupportNewCast);
                (new StringBuilder()).append("deviceListSupportNewCast.size() = ").append(deviceListSupportingNewCast.size());
                // Example: with setup and update both true, anyDeviceRecentlyUpdatedToNewCast
                // false shows the checking screen with the unfiltered list, and true shows the
                // updated screen. This branch ignores the filtered size.
                if (enteredFromGarraBexSetup && enteredFromUpdate)
                {
                    if (anyDeviceRecentlyUpdatedToNewCast) {
                        showUpdatedFragment(null, enteredFromGarraBexSetup, deviceListSupportNewCast, enteredFromUpdate);
                    } else {
                        showCheckingFragment(deviceListSupportNewCast);
                    }
                } else if (enteredFromGarraBexSetup && deviceListSupportingNewCast.size() > 0) {
                    showCheckingFragment(deviceListSupportingNewCast);
                } else if (enteredFromUpdate && deviceListSupportingNewCast.size() > 0) {
                    showUpdatedFragment(null, enteredFromGarraBexSetup, deviceListSupportNewCast, enteredFromUpdate);
                } else {
                    // Reached when exactly one flag is set and filtering left nothing. The
                    // completed screen then gets a null state.
                    showSetupCompletedFragment(null, enteredFromGarraBexSetup, enteredFromUpdate);
                }
            }
        }

        // Nine actions, each handled by one case in the receiver below. Registration sits outside
        // the bundle check, so the receiver also listens after a recreation.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.chromecast.launch_chromecast_activate_action");
        intentFilter.addAction("com.solrovia.garrabex.chromecast.launch_chromecast_terms_of_service_action");
        intentFilter.addAction("com.solrovia.garrabex.chromecast.launch_chromecast_help_improve_action");
        intentFilter.addAction("com.solrovia.garrabex.chromecast.launch_chromecast_setup_completed_action");
        intentFilter.addAction("com.solrovia.garrabex.chromecast.skip_chromecast_setup_completed_action");
        intentFilter.addAction("com.solrovia.garrabex.chromecast.launch_chromecast_please_wait_action");
        intentFilter.addAction("com.solrovia.garrabex.chromecast.launch_chromecast_setup_fail_action");
        intentFilter.addAction("com.solrovia.garrabex.chromecast.launch_main_modular_screen_fragment");
        intentFilter.addAction("com.solrovia.garrabex.chromecast.launch_chromecast_updated_fragment");

        castReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Checked on every delivery, including re-sent pending intents. onPause clears the
                // flag, and onResume sets it before re-sending.
                if (!resumed) {
                    // keep the intent until the activity is resumed
                    pendingIntents.add(intent);
                    return;
                }
                // The locals start at null and false, so an extra missing from the intent reaches
                // the fragment as null or false.
                CastState castState = null;
                ArrayList garraBexDevices = null;

                boolean enteredFromGarraBexSetup = false;
                boolean sentDataToGoogle = false;
                boolean enteredFromCapricaUpdate = false;
                switch (intent.getAction()) {
                    case "com.solrovia.garrabex.chromecast.launch_main_modular_screen_fragment":
                        //flow back to GarraBex main screen
                        goToMainMenu(true);
                        break;

                    case "com.solrovia.garrabex.chromecast.launch_chromecast_activate_action": {
                        castState = intent.getParcelableExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
                        // Only the cast state is forwarded; the activate screen receives no entry
                        // flags and no list.
                        showActivateFragment(castState);
                    }
                    break;
                    case "com.solrovia.garrabex.chromecast.launch_chromecast_help_improve_action": {
                        castState = intent.getParcelableExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
                        enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
                        garraBexDevices = (ArrayList) intent.getSerializableExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list");
                        enteredFromCapricaUpdate = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
                        showHelpImproveFragment(castState, enteredFromGarraBexSetup, garraBexDevices, enteredFromCapricaUpdate);
                    }
                    break;
                    case "com.solrovia.garrabex.chromecast.launch_chromecast_terms_of_service_action":
                    {
                        castState = intent.getParcelableExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
                        enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
                        enteredFromCapricaUpdate = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
                        garraBexDevices = (ArrayList) intent.getSerializableExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list");
                        showTermsOfServiceFragment(castState, enteredFromGarraBexSetup, garraBexDevices, enteredFromCapricaUpdate);
                    } break;
                    case "com.solrovia.garrabex.chromecast.launch_chromecast_please_wait_action": {
                        //list may be null
                        castState = intent.getParcelableExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
                        enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
                        garraBexDevices = (ArrayList) intent.getSerializableExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list");
                        // Only the please-wait and setup-fail actions read the sending-data flag;
                        // every other case leaves it false.
                        sentDataToGoogle = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.enable_sending_data_to_google", false);
                        enteredFromCapricaUpdate = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
                        showPleaseWaitFragment(castState, enteredFromGarraBexSetup, garraBexDevices, sentDataToGoogle, enteredFromCapricaUpdate);
                    }
                    break;
                    case "com.solrovia.garrabex.chromecast.launch_chromecast_setup_fail_action": {
                        castState = intent.getParcelableExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
                        enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
                        garraBexDevices = (ArrayList) intent.getSerializableExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list");
                        sentDataToGoogle = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.enable_sending_data_to_google", false);
                        enteredFromCapricaUpdate = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
                        showSetupFailFragment(castState, enteredFromGarraBexSetup, garraBexDevices, sentDataToGoogle, enteredFromCapricaUpdate);
                    }
                    break;
                    case "com.solrovia.garrabex.chromecast.launch_chromecast_setup_completed_action": {
                        castState = intent.getParcelableExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
                        enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
                        enteredFromCapricaUpdate = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
                        // Any list extra on this action is not read.
                        showSetupCompletedFragment(castState, enteredFromGarraBexSetup, enteredFromCapricaUpdate);
                    }
                    break;
                    case "com.solrovia.garrabex.chromecast.launch_chromecast_updated_fragment": {
                        castState = intent.getParcelableExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
                        enteredFromGarraBexSetup = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
                        garraBexDevices = (ArrayList) intent.getSerializableExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list");
                        enteredFromCapricaUpdate = intent.getBooleanExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
                        showUpdatedFragment(castState, enteredFromGarraBexSetup, garraBexDevices, enteredFromCapricaUpdate);
                    }
                    break;
                    // In this class only showInitialFragment adds the speaker-list entry, so from
                    // a setup or update start popBackStackTo finds no such name and nothing is
                    // popped.
                    case "com.solrovia.garrabex.chromecast.skip_chromecast_setup_completed_action": {
                        // pop all screens back to the speaker list
                        popBackStackTo("ChromecastSpeakerListFragment");
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        // Registered with the local manager, so only broadcasts sent through LocalBroadcastManager
        // in this process reach it.
        localBroadcastManager.registerReceiver(castReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // localBroadcastManager is set in onCreate; the check skips unregistering when it was
        // never set. Intents still in pendingIntents are dropped along with the activity.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(castReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, the receiver queues intents instead of adding
        // fragments.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before re-sending so that re-delivered intents are handled rather than queued again.
        resumed = true;
        for (final Object pendingIntent : pendingIntents) {
            final Intent intent = (Intent) pendingIntent;
            (new StringBuilder()).append("onResume() - Process pending intent [").append(intent).append("]");
            // LocalBroadcastManager delivers on the main thread after this method returns, in the
            // order the intents were queued. If the activity pauses before delivery, they are
            // queued again.
            localBroadcastManager.sendBroadcast(intent);
        }
        // Cleared once after the loop. The list does not change during iteration, because resumed
        // is already true.
        pendingIntents.clear();
    }
}
