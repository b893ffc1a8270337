package com.solrovia.garrabex;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.dlna.ui.DLNASingleton;
import com.solrovia.garrabex.sdk.controller.ControllerEventListener;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexDevice;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.setup.SetupSuccessActivity;
import com.solrovia.garrabex.speaker.ModularAppCompatActivity;
import com.solrovia.garrabex.speaker.RecentSceneLoadingDialog;
import com.solrovia.garrabex.speaker.SpeakerDeviceList;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.ZoneModuleStore;
import com.solrovia.garrabex.speaker.ZonePanel;
import com.solrovia.garrabex.speaker.ZoneVolumePanel;
import com.solrovia.garrabex.spotify.ui.SpotifyActivity;
import com.solrovia.garrabex.renvoro.delete.AbstractRearChannelDeleteFragment;
import com.solrovia.garrabex.renvoro.delete.RearChannelOneRearDeleteFragment;
import com.solrovia.garrabex.renvoro.delete.RearChannelTwoDeleteProgressFragment;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.List;

import selrifen.SelriFenData;

import app.alleren.setup.AlleRenDisbandFragment;
import app.alleren.setup.AlleRenDisbandSpeakerListFragment;
import app.alleren.setup.AlleRenIntroFragment;
import app.alleren.setup.AlleRenListFragment;
import alleren.AlleRenPairingFailureFragment;
import app.alleren.setup.AlleRenVolumeTrimFragment;
import app.alleren.setup2.AlleRenSetupDisbandViewModel;
import app.alleren.setup2.SpeakerSelectionViewModel;

import app.localmedia.LocalMediaRepository;

import migration.PresetMigrationFragment;
import migration.PresetMigrator;

import app.permissions.PermissionChecker;

import app.preset2.Preset;
import app.preset.ui.SelriFenFragment;
import app.preset.ui.SelriFenSelectFragment;
import app.preset.ui.SelriFenSettingsFragment;
import app.preset.ui.SelriFenStereoSelectFragment;

import rename.RenameDialogFragment;

import app.ui.RuntimePermissionsHelper;

import app.devicesetup2.SearchSetupFragment;

import app.setup.DistanceSetupFragment;

import app.speaker.stereo.StereoNameFragment;
import app.speaker.stereo.StereoPairModeThreeSetupFragment;
import app.speaker.stereo.StereoSelectDeviceFragment;
import app.speaker.stereo.StereoSetupFragment;
import app.speaker.stereo.StereoSoftApFailureFragment;
import app.tidal.state.ControllerState;

import app.renvoro.RearChannelListFragment;
import app.renvoro.SpeakerHelper;
import app.speaker.RearChannelDistanceBase;
import app.speaker.RearChannelEditIntroFragment;
import app.speaker.RearChannelLevelBase;
import app.speaker.RearChannelOneRearEditDistanceListFragment;
import app.speaker.RearChannelOneRearEditLevelListFragment;
import app.speaker.RearChannelTwoRearEditDistanceListFragment;
import app.speaker.RearChannelTwoRearEditLevelListFragment;

import app.update.state.UpdateAvailability;

import garrabex.welcome.WelcomeFragment;

import garrabex.setup.WifiSetupController;

public class MainActivity extends ModularAppCompatActivity implements ZonePanel.PanelCallback, ZoneVolumePanel.PanelCallback,
        SpeakerDeviceList.Listener, ControllerEventListener {

    private UpdateManager mUpdateManager;

    // intent extras
    private static final String EXTRA_LAUNCHED_FROM_DRIVER = "android.intent.action.EXTRA_GARRABEX_LAUNCHED_FROM_DRIVER";
    private static final String EXTRA_LAUNCHED_FROM_ALEXA = "android.intent.action.EXTRA_GARRABEX_LAUNCHED_FOR_ALEXA_SETUP";

    private WifiSetupController mSessionManager;

    // controller classes/vars
    private ApplicationSingleton mApplicationSingleton;
    private GarraBexController mControllerSdk;
    private FragmentManager mFragmentManager;

    // broadcast related vars
    private BroadcastReceiver mBroadcastReceiver;
    private boolean mbBroadcastActive;
    private t0.a_2 mLocalBroadcastManager;

    private boolean mbDialogShown;

    private boolean mbGarraBexClicked = true;
    private boolean mbActivityStarted = true;
    private boolean mbExpansionDone;

    private androidx.appcompat.app.a_2 mActionBar;

    private androidx.appcompat.app.a_2 mExtraDialog;

    private String mAppErrorMessage;
    private Bundle mTransitionIntentExtra;
    private boolean mbActivityResultResumed;
    private boolean mbActivityRunning;
    private ZonePanel mFragmentLoading;
    public ZoneVolumePanel mZoneVolumeFragment;
    public SpeakerDeviceList mSpeakerDeviceList;
    private BlurView mBlurView;
    public SpeakerDialogs mDialogHelper;
    private SpeakerSelectionViewModel mAlleRenSetupViewModel;

    private RecentSceneLoadingDialog mLoadingDialog;

    // Startup State Vars
    private boolean mbSetupOfflineDevice = false;
    private boolean mbEventBusConnected = false;
    private RuntimePermissionsHelper mRuntimePermissionHelper;
    private boolean mDeviceSetupProcessStarted = false;
    private Thread mMonitorThread;
    private boolean mbWaitForAppUpdate = false;
    private PermissionChecker mEventBusHelper;
    private ArrayList mScanningFlashArray = new ArrayList<>();

    private void showSearchFragment() {
        replaceFragment(new SearchSetupFragment(), "startup.SearchFragment", false);
    }

    private void showEditVolumeTrimFragment(Bundle extras) {
        Fragment fragment = new AlleRenVolumeTrimFragment();
        fragment.z4(extras);
        replaceFragment(fragment, "EditVolumeTrimFragment", false);
    }

    private void showStereoNameFragment(GarraBexDevice device, GarraBexDevice leftChannelDevice,
                                        GarraBexDevice rightChannelDevice, GarraBexDevice modeThreeDevice, String parentTag) {
        Fragment fragment = new StereoNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra", leftChannelDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra", rightChannelDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra", modeThreeDevice);
        bundle.putString("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra", parentTag);
        fragment.z4(bundle);
        replaceFragment(fragment, "StereoNameFragment", false);
    }

    private void checkSetupState() {
        // When GarraBex is disabled, the driver-launch handling is skipped and nothing else is done.
        if (!ApplicationSingleton.isGarraBexDisabled()) {
            handleDriverLaunch();
        }
    }

    /**
     * Replaces the current fragment, adding the transaction to the back stack under the given tag.
     * The slide animation is used unless skipAnimation is set.
     */
    private void replaceFragment(Fragment fragment, String tag, boolean skipAnimation) {
        FragmentTransaction transaction = this.mFragmentManager.m();
        // The slide transition is attached only when skipAnimation is false. Callers passing true
        // show the fragment without it.
        if (!skipAnimation) {
            ActivityTransitions.TransitionType enterTransition = ActivityTransitions.TransitionType.SLIDE_RIGHT;
            ActivityTransitions.TransitionType exitTransition = ActivityTransitions.TransitionType.SLIDE_LEFT;
            ActivityTransitions.setFragmentTransition(transaction, enterTransition, exitTransition);
        }

        transaction.r(ViewIds.FRAGMENT_CONTAINER, fragment, tag);
        // The back-stack entry gets the same name as the fragment tag. popBackStackTo and the
        // top-entry name check in popToWelcomeFragment depend on these names matching.
        transaction.addToBackStack(tag);
        transaction.v(0);
        transaction.h();
    }

    private void showStereoFragment(ControllerState garraBexStereoSetup) {
        Fragment fragment = new StereoPairModeThreeSetupFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", garraBexStereoSetup);
        fragment.z4(bundle);
        // Stereo pairing screens pass true and are shown without the slide transition.
        this.replaceFragment(fragment, "StereoPairModeThreeSetupFragment", true);
    }

    private void launchSpotifyActivity(boolean launchGroups) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", launchGroups);
        ActivityTransitions.startActivityWithExtras(this, SpotifyActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
    }

    private void showSelriFenFragment(Preset preset, boolean sendMode) {
        Fragment fragment = new SelriFenFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        bundle.putBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", sendMode);
        fragment.z4(bundle);
        this.replaceFragment(fragment, "preset.ui.SelriFenFragment", false);
    }

    private void showSetupFragment(GarraBexDevice device, int stereoSetupTextResId, int stereoSetupImageResId, ControllerState stereoSetup) {
        Fragment fragment = new StereoSelectDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_text_for_device_intent_extra", stereoSetupTextResId);
        bundle.putInt("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_image_for_device_intent_extra", stereoSetupImageResId);
        // The device and stereo setup entries are optional. When null, their keys are absent from
        // the arguments, while both resource ids are always present.
        if(device != null) {
            bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
        }

        if(stereoSetup != null) {
            bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
        }

        fragment.z4(bundle);
        String tag = "StereoSelectDeviceFragment";
        this.replaceFragment(fragment, tag, false);
    }

    private void popToWelcomeFragment() {
        int backStackCount = this.mFragmentManager.getBackStackEntryCount();
        String welcomeTag = "startup.WelcomeFragment";
        // With an empty back stack nothing happens. If the welcome fragment is already on top, it
        // is not pushed a second time.
        if(backStackCount >= 1 && !this.mFragmentManager.getBackStackEntryAt(backStackCount - 1).getName().equals(welcomeTag)) {
            // Recent scenes are stopped before leaving for the welcome screen.
            this.onRecentScenesStop();
            // The welcome fragment is pushed on top of the existing stack; no entries are popped.
            this.replaceFragment(new WelcomeFragment(), welcomeTag, true);
        }
    }

    private void showSelriFenSelectFragment(GarraBexDevice device, Preset selriFenToReplaceWith, String fragmentTagToReturnTo, int deviceIndex, boolean shouldSetHardwarePresets, ArrayList selriFenDataList) {
        Fragment fragment = new SelriFenSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", selriFenToReplaceWith);
        bundle.putString("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", fragmentTagToReturnTo);
        bundle.putInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", deviceIndex);
        bundle.putBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", shouldSetHardwarePresets);
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_list", selriFenDataList);
        fragment.z4(bundle);
        this.replaceFragment(fragment, "preset.ui.SelriFenSelectFragment", false);
    }

    private void showDeviceSetupFragment() {
        this.replaceFragment(new StereoSetupFragment(), "StereoSetupFragment", false);
    }

    private void releaseAllResources() {
        // Each component is null-checked because this can run from cleanupIfKilled before
        // initialization has set every field.
        if(this.mApplicationSingleton != null) {
            this.mApplicationSingleton.reset();
        }

        if(mPlayerSdk != null) {
            mPlayerSdk.reset();
        }

        if(this.mControllerSdk != null) {
            this.mControllerSdk.release();
        }

        if(this.mSessionManager != null) {
            this.mSessionManager.resetAll();
        }

        if(this.mUpdateManager != null) {
            this.mUpdateManager.start();
        }

        // Zone module state and the pending transition extras are cleared so that a later start
        // begins without them.
        ZoneModuleStore.getInstance().clearAll();
        this.mTransitionIntentExtra = null;
    }

    private void showSelriFenSettingFragment(GarraBexDevice device, SelriFenData selectedSelriFenForEdit, String fragmentTagToReturnTo, int deviceIndex) {
        Fragment fragment = new SelriFenSettingsFragment();
        // Recent scenes are stopped before the preset settings screen opens.
        this.onRecentScenesStop();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", selectedSelriFenForEdit);
        bundle.putString("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", fragmentTagToReturnTo);
        bundle.putInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", deviceIndex);
        fragment.z4(bundle);
        this.replaceFragment(fragment, "preset.ui.SelriFenSettingFragment", false);
    }

    private void showStereoSoftApFailureFragment(ControllerState garraBexStereoSetupInfo, boolean masterDevicePairingFailed) {
        Fragment fragment = new StereoSoftApFailureFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", garraBexStereoSetupInfo);
        bundle.putBoolean("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", masterDevicePairingFailed);
        fragment.z4(bundle);
        this.replaceFragment(fragment, "StereoSoftApFailureFragment", true);
    }

    private void showSelriFenStereoSelectFragment(GarraBexDevice device, Preset selriFenToReplaceWith, String fragmentTagToReturnTo, int deviceColorIndex, boolean shouldSetHardwarePresets) {
        Fragment fragment = new SelriFenStereoSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", selriFenToReplaceWith);
        bundle.putString("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", fragmentTagToReturnTo);
        bundle.putInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_color_index", deviceColorIndex);
        bundle.putBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", shouldSetHardwarePresets);
        fragment.z4(bundle);
        this.replaceFragment(fragment, "preset.ui.SelriFenStereoSelectFragment", false);
    }

    private void showRenvoRoCheckLeftSpeaker(Intent intent, GarraBexDevice device) {
        this.replaceFragment(DistanceSetupFragment.newInstance(intent, device), "RenvoRoCheckLeftSpeakerFragment", false);
    }

    private void initializeApp() {
        // The singleton is initialised with the application context before any other singleton
        // call below, so it does not hold this activity.
        this.mApplicationSingleton.init(this.getApplicationContext());
        this.mApplicationSingleton.setMenuFlag(false);

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences mSharedPreferences = this.getSharedPreferences("com.solrovia.garrabex.applicationpreferences", 0);
        boolean bInitialSetup = this.mApplicationSingleton.consumeInitialFlag();

        // Debuggable builds get debug logging, all other builds release logging
        PackageManager mPackageManager = this.getPackageManager();
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(this.getPackageName(), 0);
            // Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE. The &= also writes the masked value
            // back into applicationInfo.flags, so after this test that local copy keeps only the
            // debuggable bit.
            if ((applicationInfo.flags &= 2) != 0) {
                DebugLogger.setDebugLogging(true);
                DebugLogger.setVerboseLogging(true);
            } else {
                DebugLogger.setReleaseLogging(true, true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package's own info cannot be looked up, release logging is used, so some
            // logging mode is always set before startup continues.
            DebugLogger.setReleaseLogging(true, true);
        }

        this.mbExpansionDone = false;
        boolean bStartedFromDriver = false;
        boolean bTransitionToAlexaSetup = false;
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            bStartedFromDriver = extras.getBoolean(EXTRA_LAUNCHED_FROM_DRIVER, false);
            bTransitionToAlexaSetup = extras.getBoolean(EXTRA_LAUNCHED_FROM_ALEXA, false);
            String alexaLog = "MainActivity - bTransitionToAlexaSetup - " + bTransitionToAlexaSetup;
            if(bTransitionToAlexaSetup) {
                // The Alexa extra is removed once read, so later reads of this intent see false
                // and do not route to Alexa setup again.
                this.getIntent().removeExtra(EXTRA_LAUNCHED_FROM_ALEXA);
            }
        }

        // All remaining startup work is gated on bInitialSetup. When it is false, only logging
        // setup and extras handling run.
        if(bInitialSetup) {
            // A false return ends startup here, before the clean-shutdown check and routing.
            if(!this.finishAndSaveMediaState()) {
                return;
            }
            // Normal startup
            String manufacturerLog = "CHECK: android.os.Build.MANUFACTURER: " + Build.MANUFACTURER + ", android.os.Build.MODEL:" + Build.MODEL;
            String partnerLog = "CHECK: GarraBexServiceConstants.PARTNER: " + BrandConstants.brand;
            String amazonLog = "CHECK: mControllerSdk.thisIsAnAmazonDevice(): " + this.mControllerSdk.thisIsAnAmazonDevice();
            boolean bShutDownCleanly = mSharedPreferences.getBoolean("appWasShutdownCleanly", true);
            // A missing key reads as true, so a first launch counts as a clean shutdown. Only an
            // explicit false means the previous run ended uncleanly.
            if (!bShutDownCleanly) {
                // The flag is reset to true before onExitApplication, so the next launch takes the
                // normal startup path. apply() updates the in-memory preferences at once and
                // writes to disk in the background.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("appWasShutdownCleanly", true);
                editor.apply();
                this.onExitApplication();
            } else {
                // When the preference is unset, searching for devices that are not yet set up on
                // startup defaults to on.
                boolean bSearchOnStartup = mSharedPreferences.getBoolean("SearchForNotSetupDevicesOnStartup", true);
                this.mApplicationSingleton.setSearchOnStartup(bSearchOnStartup);
                // Every clean startup resets the selected zone to ZONE_0 and clears the
                // service-zone map, so no zone state carries over from the previous run.
                this.mApplicationSingleton.setZone(ZoneId.ZONE_0);
                this.mApplicationSingleton.clearServiceZoneMap();
                LocalMediaRepository.getInstance().initialize(this.getApplicationContext());

                // This is not an alternative to the routing below. The driver, Alexa or splash
                // routing still runs after the migration fragment is pushed.
                if (PresetMigrator.needsMigration(this.getApplication())) {
                    Fragment migrationFragment = new PresetMigrationFragment();
                    this.replaceFragment(migrationFragment, "com.solrovia.garrabex.preset.preset_migration_fragment", true);
                }

                // Launch sources are checked in a fixed order. If both extras are set, the driver
                // launch wins and the Alexa flag is ignored. With neither set, the splash screen
                // is shown.
                if (bStartedFromDriver) {
                    this.mbDialogShown = true;
                    this.checkSetupState();
                } else if(bTransitionToAlexaSetup) {
                    this.checkDeviceListOnStart();
                } else {
                    this.transitionToSplashScreen();
                }
                // The DLNA search starts on every clean startup, whichever launch branch was
                // taken.
                DLNASingleton.getInstance().startSearch();
            }
        }
    }

    /**
     * This function will show the AlleRenDisbandFragment
     * @param extras The arguments for the fragment
     */
    private void showAlleRenDisbandFragment(Bundle extras) {
        Fragment fragment = new AlleRenDisbandFragment();
        fragment.z4(extras);
        replaceFragment(fragment, "AlleRenDisbandFragmentTag", false);
    }

    private void showRenvoRoDeleteProgress(SpeakerLayout layout, boolean POP_BACKSTACK) {

        AbstractRearChannelDeleteFragment fragment=null;

        switch (layout.getSetupType()) {
            case SINGLE_REAR_SETUP:
                fragment= RearChannelOneRearDeleteFragment.newInstance(layout, POP_BACKSTACK);
                break;
            // The two-rear layout and the single-receiver two-rear layout share the same delete
            // fragment.
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                fragment=RearChannelTwoDeleteProgressFragment.newInstance(layout, POP_BACKSTACK);
                break;
            default:
                fragment=null;
                break;
        }

        replaceFragment(fragment, "RenvoRoDeleteProgressFragment", false);
    }

    private void cleanupIfKilled() {
        // Cleanup runs only when the activity is finishing and the app was not already fully shut
        // down.
        if(!isAppCompletelyKilled() && this.isFinishing()) {
            StringBuilder message = new StringBuilder();
            message.append("MainActivity - we were killed without calling completelyKillTheApp(), so manually cleaning!!! ");
            message.append("[");
            message.append(this);
            message.append("]");
            CloseConstants.CloseOption closeOption = CloseConstants.defaultCloseOption;
            // Resources are released only for CLOSE_ON_MAIN_MENU or CLOSE_ALL. Any other close
            // option leaves them in place.
            if(closeOption != CloseConstants.CloseOption.CLOSE_ON_MAIN_MENU) {
                CloseConstants.CloseOption closeAll = CloseConstants.CloseOption.CLOSE_ALL;
                if(closeOption == closeAll) {
                    this.releaseAllResources();
                }

            } else {
                this.releaseAllResources();
            }
        }
    }

    /**
     * Shows the AlleRenDisbandSpeakerListFragment to allow disbanding
     * @param alleRenSetupDisbandViewModel The model for home theater setup disband information
     */
    private void showAlleRenDisbandSpeakerList(AlleRenSetupDisbandViewModel alleRenSetupDisbandViewModel) {
        Fragment fragment = new AlleRenDisbandSpeakerListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("alleRenSetupDisbandViewModel", alleRenSetupDisbandViewModel);
        fragment.z4(bundle);
        this.replaceFragment(fragment, "AlleRenDisbandSpeakerListFragmentTag", false);
    }

    private void showRenvoRoEditDistance(SpeakerLayout layout) {
        RearChannelDistanceBase fragment=null;
        switch (layout.getSetupType()) {
            case SINGLE_REAR_SETUP:
                fragment=RearChannelOneRearEditDistanceListFragment.newInstance(layout);
                break;
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                fragment=RearChannelTwoRearEditDistanceListFragment.newInstance(layout);
                break;
            default:
                fragment=null;
                break;
        }
        // Setup types other than the three handled ones throw instead of replacing the fragment.
        if(fragment==null) {
            throw new IllegalStateException("Invalid Setup Type");
        }
        else {
            replaceFragment(fragment, "RenvoRoEditDistanceFragment", false);
        }
    }

    private void routeStartupScreen() {
        // Checks run in priority order: app update, then speaker software update, then known
        // devices. Only the first match acts.
        if(UpdateManager.getInstance().getUpdateSession(null) != UpdateAvailability.NO_UPDATE) {
            // An app update is available
            this.showStartupSequence();
            this.showUpdateAvailableFragment();
        }
        else if(SpeakerHelper.isSoftwareUpdating()) {
            this.showStartupSequence();
            this.showUpdateAvailableFragment();
        }
        else if(ApplicationSingleton.getInstance().getDeviceList().size() > 0) {
            // This avoids stacking a second SetupSuccessActivity when it is already in front.
            if(!this.isActivityOnTop(SetupSuccessActivity.class)) {
                this.showStartupSequence();
                ActivityTransitions.startActivity(this, SetupSuccessActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
            }
        }
        else {
            this.showStartupSequence();

            // This runs only when nothing is playing or paused, no app update is awaited, and the
            // current fragment is one of these two startup screens.
            if(!this.hasPlayingOrPausedSource() && !this.mbWaitForAppUpdate) {
                String currentFragmentName = this.getCurrentFragmentName();
                if(currentFragmentName.equals("ModuleFragment") || currentFragmentName.equals("startup.LoadingFragment")) {
                    this.mFragmentLoading.x();
                }
            }

            List newDevices = this.mControllerSdk.getNewDevices();
            // A null or empty list is skipped. Setting the update-required flag before showing the
            // dialog means the rename dialog is offered at most once while that flag stays true.
            if(newDevices != null && newDevices.size() > 0 && !this.mApplicationSingleton.isUpdateRequired()) {
                this.mApplicationSingleton.setUpdateRequired(true);
                ArrayList availableDevices = this.mApplicationSingleton.filterAvailableDevices(newDevices);

                // The dialog appears only if filtering leaves at least one device.
                if(availableDevices.size() > 0) {
                    new RenameDialogFragment().showDevicesDialog(this, availableDevices);
                }
            }
        }
    }

    private void showAlleRenFragment() {
        // If home theaters exist, the list is shown; otherwise the intro is shown. An instance
        // already in the manager is reused by popping back to it.
        if(this.mControllerSdk.getHomeTheaters().size() > 0) {
            if(this.mFragmentManager.findFragmentByTag("AlleRenListFragmentTag") != null) {
                this.popBackStackTo("AlleRenListFragmentTag");
            }
            else {
                // Popping to Settings first places the new list fragment directly above Settings
                // rather than above whatever was on top.
                this.popBackStackTo("SettingsFragment");
                this.showAlleRenListFragment();
            }
        }
        else if(this.mFragmentManager.findFragmentByTag("AlleRenIntroFragmentTag") != null) {
            this.popBackStackTo("AlleRenIntroFragmentTag");
        }
        else {
            // This is the same pattern as the list: pop to Settings, then push the intro so it
            // sits right above Settings.
            this.popBackStackTo("SettingsFragment");
            this.replaceFragment(new AlleRenIntroFragment(), "AlleRenIntroFragmentTag", false);
        }
    }

    private void showRenvoRoEditIntro(SpeakerLayout layout) {
        Fragment fragment= RearChannelEditIntroFragment.newInstance(layout);
        replaceFragment(fragment, "RenvoRoEditIntroFragment", false);
    }

    private void showAlleRenListFragment() {
        replaceFragment(new AlleRenListFragment(), "AlleRenListFragmentTag", false);
    }

    private void showRenvoRoEditLevel(SpeakerLayout layout) {
        RearChannelLevelBase fragment=null;
        switch (layout.getSetupType()) {
            case SINGLE_REAR_SETUP:
                fragment= RearChannelOneRearEditLevelListFragment.newInstance(layout);
                break;
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                fragment=RearChannelTwoRearEditLevelListFragment.newInstance(layout);
                break;
            default:
                fragment=null;
                break;
        }
        // Unknown setup types throw here, as they do in the distance editor.
        if(fragment==null) {
            throw new IllegalStateException("Invalid Setup Type");
        }
        else {
            replaceFragment(fragment, "RenvoRoEditLevelFragment", false);
        }
    }

    private void showDishMusicInstruction() {
        this.popFragmentIfTag("startup.DishMusicInstructionFragment");
    }

    private void showAlleRenPairingFailure(Bundle extras) {
        Fragment fragment = new AlleRenPairingFailureFragment();
        fragment.z4(extras);
        replaceFragment(fragment, "AlleRenParingFailureFragment", false);
    }

    private void showRenvoRoList(boolean disbandSetup) {
        replaceFragment(RearChannelListFragment.newInstance(disbandSetup), "RenvoRoListFragment", false);
    }
}
