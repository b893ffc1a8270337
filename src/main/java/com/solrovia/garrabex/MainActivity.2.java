package com.solrovia.garrabex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.LocalBroadcaster;
import app.update.state.UpdateProgress;
import selrifen.SelriFenData;
import selrifen.PresetListener;
import app.alleren.setup.AlleRenConnectingFragment;
import app.alleren.setup.AlleRenSettingUpFragment;
import app.alleren.setup.AlleRenSetupDialogFragment;
import app.alleren.setup.AlleRenSetupDisbandFragment;
import app.alleren.setup.AlleRenSetupFragment;
import app.alleren.setup.AlleRenSetupSuccessFragment;
import app.alleren.setup.AlleRenTroubleshootingFragment;
import app.alleren.setup.AlleRenTryAgainFragment;
import app.alleren.setup.SourceSetupFragment;
import app.alleren.setup2.AlleRenSetupDisbandViewModel;
import app.setup3.SetupOptions;
import app.setup3.SetupState;
import app.servicesettings.ServiceSettingsFragment;
import app.devicesetup2.PhilipsTvSetupFragment;
import app.preset2.Preset;
import app.preset2.PresetRepository;
import settings.LearnMoreFragment;
import settings.LicensesFragment;
import settings.TroubleshootingFragment;
import app.speaker.stereo.StereoTryAgainFragment;
import app.tidal.state.ControllerState;
import app.setup.OneRearSetupFragment;
import app.setup.OneRearSetupProgressFragment;
import app.setup.RearChannelDistanceFragment;
import app.setup.RearChannelSetupFragment;
import app.setup.RearChannelSpeakerSelectionFragment;
import app.setup.RearSetupTypeFragment;
import app.setup.SingleRearSetupFragment;
import app.setup.SurroundSetupChoiceFragment;
import surroundsetup.RenvoRoRearSetupFragment;
import surroundsetup.SwitchLeftRightSpeakerFragment;
import surroundsetup.TwoRearSetupProgressFragment;
import app.renvoro.SetupType;
import app.renvoro.SpeakerType;
import app.renvoro.RenvoRoRenameFragment;
import app.update.ui.SoftwareUpdateFragment;
import app.update.ui.UpdateGarraBexDeviceSoftwareFragment;
import garrabex.setup.WifiSetupController;

import com.solrovia.garrabex.alexa.ui.AlexaActivity;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexDevice;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.sdk.update.UpdateStatus;
import com.solrovia.garrabex.settings.ui.DTSVideoActivity;
import com.solrovia.garrabex.setup.SetupMultipleDevicesDetectedActivity;
import com.solrovia.garrabex.setup.SetupOneDeviceDetectedActivity;
import com.solrovia.garrabex.setup.ui.SetupInstructionsActivity;
import com.solrovia.garrabex.speaker.ModularAppCompatActivity;
import com.solrovia.garrabex.speaker.ModuleFragment;
import com.solrovia.garrabex.speaker.SpeakerDeviceList;
import com.solrovia.garrabex.speaker.ZonePanel;
import com.solrovia.garrabex.speaker.ZoneVolumePanel;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen activity. Most show methods replace the current fragment under a fixed tag, and the
 * back stack checks compare entry names with those same tags.
 */
public class MainActivity extends ModularAppCompatActivity implements ZonePanel.PanelCallback, ZoneVolumePanel.PanelCallback, SpeakerDeviceList.SheetListener, ZoneEventListener {

    private GarraBexController deviceController;
    private FragmentManager fragmentManager;
    private ApplicationSingleton appPreferences;
    private ZonePanel loadingController;
    private LocalBroadcaster localBroadcastManager;
    /**
     * Holds the delayed search worker started by startSearchThreadIfIdle, and is used to keep a
     * second one from starting.
     */
    private Thread worker;
    private UpdateManager updateManager;
    private WifiSetupController sessionManager;

    /**
     * Returns true once every listed update has reached a final state.
     */
    private boolean hasPendingUpdates() {
        boolean pendingUpdates = false;
        List<UpdateStatus> list = updateManager.getUpdateList();
        for (int i = 0; i < list.size(); i++) {
            UpdateStatus item = list.get(i);
            UpdateProgress progress = item.getUpdateState();
            // Only these five states count as final. Any other state marks the list as pending and
            // ends the scan early. An empty list leaves the flag false, so the method returns
            // true.
            if (progress != UpdateProgress.COMPLETE
                    && progress != UpdateProgress.FAILURE
                    && progress != UpdateProgress.UPDATE_FAILED_TO_INITIALIZE
                    && progress != UpdateProgress.DEVICE_UNAVAILABLE
                    && progress != UpdateProgress.TIMEOUT) {
                pendingUpdates = true;
                break;
            }
        }
        // The result is inverted. It is true when no pending entry was found, which matches the
        // method comment rather than the method name.
        return !pendingUpdates;
    }

    private void showAlleRenDisbandError(SpeakerLayout speakerLayout, SetupOptions.DisbandingError errorType, AlleRenSetupDisbandViewModel alleRenSetupDisbandViewModel) {
        Fragment newFragment = new AlleRenSetupDisbandFragment();

        Bundle newBundle = new Bundle();
        newBundle.putSerializable("alleRenSetupDisbandingErrorEnum", errorType);
        newBundle.putSerializable("alleRenSetupGarraBexRearMasterDevice ", speakerLayout);
        newBundle.putSerializable("alleRenSetupDisbandViewModel", alleRenSetupDisbandViewModel);
        newFragment.setArguments(newBundle);

        replaceFragment(newFragment, "AlleRenRestartRequiredFragmentTag", false);
    }

    private void showRenvoRoRearSetup(boolean creatingStereoPair, int rearReceiverCount) {
        replaceFragment(OneRearSetupFragment.newInstance(creatingStereoPair, rearReceiverCount), "RenvoRoRearSetupFragment", false);
    }

    /**
     * Forwards to the instance method. The other static access methods in this class follow the
     * same pattern.
     */
    static void accessHandleStartupResult(MainActivity activity, boolean firstFlag, boolean secondFlag) {
        activity.handleStartupResult(firstFlag, secondFlag);
    }

    static void accessRefreshMainScreen(MainActivity activity) {
        activity.refreshMainScreen();
    }

    private static boolean isFirstIntroRun(ApplicationSingleton appPreferences) {
        boolean firstIntroRun = appPreferences.isIntroPending();
        // The pending flag is read before the write, so this call's result does not depend on the
        // stored value.
        if (firstIntroRun) {
            // The value is stored only on a run that finds the intro pending.
            appPreferences.putIntPref("com.solrovia.garrabex.previous_intro_version_code_key", 7);
        }
        return firstIntroRun;
    }

    private void showHardwarePresets() {
        popFragmentIfTag("preset.ui.SelriFenFragment");
    }

    private void showAlleRenSelectSoundbar() {
        SourceSetupFragment myFragment = new SourceSetupFragment();
        replaceFragment(myFragment, "AlleRenSelectSoundbarFragmentTag", false);
    }

    private void showRenvoRoReceiverSetup() {
        replaceFragment(new SingleRearSetupFragment(), "RenvoRoReceiverSetupFragment", false);
    }

    static void accessHandleSearchReset(MainActivity activity) {
        activity.handleSearchReset();
    }

    static void accessHandleSystemStateChanged(MainActivity activity) {
        activity.handleSystemStateChanged();
    }

    /**
     * Returns true when the user intro has not been finished yet, or when it is forced.
     */
    private static boolean shouldShowUserIntro(SharedPreferences sp, boolean forceIntro) {
        // The forced flag wins over a finished intro. A missing preference counts as not finished.
        return !sp.getBoolean("userIntroFinished", false) || forceIntro;
    }

    private void popDownloadPhilipsChinaFragment() {
        int numFragments = fragmentManager.getBackStackEntryCount();
        // Only the top entry is inspected, and only when there are at least two entries, so a lone
        // entry with this name is never popped.
        if(numFragments > 1) {
            FragmentManager.BackStackEntry lastFragment = fragmentManager.getBackStackEntryAt(numFragments-1);
            if (lastFragment.getName().equals("DownloadPhilipsChinaAppFragment")) {
                fragmentManager.popBackStack();
            }
        }
        // Runs any queued pops synchronously, so the back stack is settled when the method
        // returns. This runs even when nothing was popped.
        fragmentManager.executePendingTransactions();
    }

    private void showAlleRenSettingUp() {
        replaceFragment(new AlleRenSettingUpFragment(), "AlleRenSettingUpFragmentTag", false);
    }

    private void showRenvoRoRename(SpeakerLayout speakerLayout) {
        replaceFragment(RenvoRoRenameFragment.newInstance(speakerLayout), "RenvoRoRenameFragment", false);
    }

    static void accessHandleDeviceListChanged(MainActivity activity) {
        activity.handleDeviceListChanged();
    }

    static void accessHandleFirstDeviceDetected(MainActivity activity) {
        activity.handleFirstDeviceDetected();
    }

    /**
     * Unless a GarraBex device is present or updates are running, starts a worker that waits five
     * seconds and, if still no devices are known, brings up the search screen.
     */
    private void startSearchThreadIfIdle() {
        // The worker is considered only when there is neither a GarraBex device nor any update.
        // Either one alone prevents the search.
        boolean hasSession = sessionManager.hasGarraBexDevice();
        boolean hasUpdates = updateManager.hasUpdates();
        if(!hasSession && !hasUpdates) {
            // At most one search worker runs at a time. A new one is created only when none exists
            // or the previous one has finished.
            if (worker == null || worker.isAlive() == false) {
                // A null device list and an empty one are treated the same here and inside the
                // worker.
                if (deviceController.getDevices() == null || deviceController.getDevices().isEmpty()) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Waits 5000 ms, five seconds, before re-checking. The device list
                                // is read again afterwards because devices may have been found
                                // during the wait.
                                Thread.sleep(5000);
                                if (deviceController.getDevices() == null || deviceController.getDevices().isEmpty()) {
                                    String tag = getCurrentFragmentTag(MainActivity.this);
                                    if (tag.equals("startup.SearchFragment") == false) {
                                        // Reconnects only when the connector reports state 3. This
                                        // happens on the worker thread, before any UI work is
                                        // posted.
                                        if (getServiceConnector(MainActivity.this).getState() == 3) {
                                            getServiceConnector(MainActivity.this).reconnect();
                                        }
                                        // Nothing is posted once the activity is finishing or
                                        // destroyed, so the search check never runs against a dead
                                        // activity.
                                        if (!isFinishing() && !isDestroyed()) {
                                            // The intent list and the search screen are touched on
                                            // the main thread, not on the worker.
                                            runOnUiThread(() -> {
                                                checkSearchIntent();
                                            });
                                        }
                                    }
                                }
                                // Runs after every completed wait, whether or not the search was
                                // triggered. It is skipped only when the sleep is interrupted.
                                setRefreshThread(MainActivity.this, null);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        private void checkSearchIntent() {
                            // Before setup completes, a search intent is queued instead of shown,
                            // and only once. After setup completes, the search screen is shown
                            // directly.
                            if (!isSetupComplete(MainActivity.this)) {
                                ArrayList<Intent> intents = getDeviceList(MainActivity.this);
                                boolean found = false;
                                for (Intent intent : intents) {
                                    // Entries with a null intent or a null action are skipped.
                                    // Matching is by action string only.
                                    if (intent != null && intent.getAction() != null && intent.getAction().equals("com.solrovia.garrabex.speaker.ui.startup.search_fragment")) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    getDeviceList(MainActivity.this).add(new Intent("com.solrovia.garrabex.speaker.ui.startup.search_fragment"));
                                }
                            } else {
                                showSearchScreen(MainActivity.this);
                            }
                        }
                    });
                    worker.start();
                }
            }
        }
    }

    private void showPhilipsTVSetup() {
        popFragmentIfTag("PhilipsTVSetupFragment");
    }

    private void showAlleRenSetupFailure(SetupState setupFailureState) {
        Fragment fragment = new AlleRenSetupFragment();
        Bundle args = new Bundle();
        args.putSerializable("alleRenSetup", setupFailureState);
        fragment.setArguments(args);

        replaceFragment(fragment, "AlleRenSetupFailureFragmentTag", false);
    }

    private void showRenvoRoFragment(DeviceGroup deviceGroup, SpeakerType speakerType, SpeakerType rearSpeakerType, SetupType setupType,
                                              String sourceName, boolean creatingStereoPair, String tag) {
        replaceFragment(RearChannelDistanceFragment.newInstance(deviceGroup, speakerType, rearSpeakerType, setupType, sourceName,
                creatingStereoPair), tag, false);
    }

    static void accessHandleControllerChanged(MainActivity activity) {
        activity.handleControllerChanged();
    }

    static void accessHandleSessionsDisabled(MainActivity activity) {
        activity.handleSessionsDisabled();
    }

    private void showEulaFragment() {
        popFragmentIfTag("startup.EULAFragment");
    }

    private void popPresetMigrationFragment() {
        int numFragments = fragmentManager.getBackStackEntryCount();
        // As with the other pop helpers, a single remaining entry is never removed.
        if(numFragments > 1) {
            FragmentManager.BackStackEntry lastFragment = fragmentManager.getBackStackEntryAt(numFragments-1);
            if (lastFragment.getName().equals("com.solrovia.garrabex.preset.preset_migration_fragment")) {
                fragmentManager.popBackStack();
            }
            // Checked after the possible pop, but only when the stack held more than one entry.
            // The loading panel expands only over the module screen when no source is playing or
            // paused.
            if(getCurrentFragmentName().equals("ModuleFragment") && hasPlayingOrPausedSource() == false) {
                loadingController.expand();
            }
        }
    }

    private void showAlleRenSoftApFailure() {
        Fragment fragment = new AlleRenSetupDialogFragment();
        replaceFragment(fragment, "AlleRenSoftAPFailureFragment", false);
    }

    private void showRenvoRoSelectSpeaker(SpeakerType defaultRenvoRoSeparateRearsSpeakerType, SetupType setupType, DeviceGroup deviceGroupSide, DeviceGroup deviceGroupLeft,
                                                DeviceGroup deviceGroupRight, DeviceGroup deviceGroup5_1, boolean creatingStereoPair, String renvoRoSourceName, int rearReceiverCount) {
        RearChannelSpeakerSelectionFragment fragment = null;
        // Only one-rear and two-rear setups are handled. Any other type leaves the fragment null
        // and throws below. A null setupType throws NullPointerException at the switch itself.
        switch (setupType) {
            case SETUP_TYPE_ONE_REAR:
                // The one-rear variant uses the 5.1 group, the stereo-pair flag and the receiver
                // count. The left and right groups are ignored.
                fragment = RearChannelSpeakerSelectionFragment.newInstanceWithRearReceiver(defaultRenvoRoSeparateRearsSpeakerType, setupType, deviceGroupSide, deviceGroup5_1,
                        creatingStereoPair, renvoRoSourceName, rearReceiverCount);
                break;
            case SETUP_TYPE_TWO_REAR:
                // The two-rear variant uses the left and right groups. The 5.1 group, the
                // stereo-pair flag and the receiver count are ignored.
                fragment = RearChannelSpeakerSelectionFragment.newInstanceNoRearReceiver(defaultRenvoRoSeparateRearsSpeakerType, setupType, deviceGroupSide, deviceGroupLeft,
                        deviceGroupRight, renvoRoSourceName);
                break;
        }
        if (fragment == null) {
            throw new IllegalStateException("Invalid Setup Type [" + setupType + "]");
        }

        replaceFragment(fragment, "RenvoRoSelectSpeakerFragment", false);
    }

    static void accessHandleSelriFenResult(MainActivity activity, long requestId, GarraBexDevice device, SelriFenData selriFenData, PresetListener presetListener) {
        activity.handleSelriFenResult(requestId, device, selriFenData, presetListener);
    }

    static void accessHandleStereoStateChanged(MainActivity activity, ControllerState state) {
        activity.handleStereoStateChanged(state);
    }

    private void showLoadingFragment() {
        popFragmentIfTag("startup.LoadingFragment");
    }

    private void showStartupSequence() {
        showWelcomeFragment();
        showStartupPermissionFragment();
        showPhilipsTVSetup();
        showDishMusicInstruction();
        showEulaFragment();
    }

    private void showAlleRenSetupSuccess(SetupState setupState) {
        Fragment fragment = new AlleRenSetupSuccessFragment();
        Bundle args = new Bundle();
        args.putSerializable("alleRenSetup", setupState);
        fragment.setArguments(args);

        replaceFragment(fragment, "AlleRenSetupSuccessFragmentTag", false);
    }

    private void showRenvoRoSetup() {
        replaceFragment(new SurroundSetupChoiceFragment(), "RenvoRoSetupFragment", false);
    }

    static void accessHandlePresetAdded(MainActivity activity, Preset preset) {
        activity.handlePresetAdded(preset);
    }

    static void accessHandleDeviceDetected(MainActivity activity, Bundle extras) {
        activity.handleDeviceDetected(extras);
    }

    private void showStartupSearchFragment() {
        popFragmentIfTag("startup.SearchFragment");
    }

    private void showStartupPermissionFragment() {
        popFragmentIfTag("com.solrovia.garrabex.startup.StartupPermissionFragment");
    }

    private void showAlleRenTroubleshootingSearching(Bundle args) {
        Fragment fragment = new AlleRenConnectingFragment();
        fragment.setArguments(args);

        replaceFragment(fragment, "AlleRenTroubleshootingSearchingFragment", false);
    }

    private void showRenvoRoSetupProgress(SetupType setupType, DeviceGroup deviceGroupSide, DeviceGroup deviceGroupLeft, DeviceGroup deviceGroupRight,
            DeviceGroup deviceGroup5_1, String renvoRoDTSLeftLevel, String renvoRoDTSRightLevel, String renvoRoChannelLSDSDTSLevel,
            String renvoRoChannel51SDDTSLevel, boolean creatingStereoPair, int rearReceiverCount) {
        RearChannelSetupFragment fragment = null;
        // Same rule as speaker selection: only one-rear and two-rear reach replaceFragment, and
        // anything else throws.
        switch (setupType) {
            case SETUP_TYPE_ONE_REAR:
                // One rear takes the left level and the 5.1 SD level. The right and LSDS levels
                // are unused on this path.
                fragment = OneRearSetupProgressFragment.newInstance(deviceGroupSide, deviceGroup5_1, renvoRoDTSLeftLevel, renvoRoChannel51SDDTSLevel, creatingStereoPair, rearReceiverCount);
                break;
            case SETUP_TYPE_TWO_REAR:
                // Two rear takes the left, right and LSDS levels. The 5.1 group, the 5.1 SD level,
                // the stereo-pair flag and the receiver count are unused.
                fragment = TwoRearSetupProgressFragment.newInstance(deviceGroupSide, deviceGroupLeft, deviceGroupRight, renvoRoDTSLeftLevel, renvoRoDTSRightLevel,
                        renvoRoChannelLSDSDTSLevel);
                break;
        }
        if (fragment == null) {
            throw new IllegalStateException("Invalid Setup Type [" + setupType + "]");
        }
        replaceFragment(fragment, "RenvoRoSetupProgressFragment", false);
    }

    static void accessHandlePresetSaved(MainActivity activity, Preset preset, SelriFenData selriFenData, PresetListener presetListener) {
        activity.handlePresetSaved(preset, selriFenData, presetListener);
    }

    static void accessHandlePlayerStateChanged(MainActivity activity) {
        activity.handlePlayerStateChanged();
    }

    private void showWelcomeFragment() {
        popFragmentIfTag("startup.WelcomeFragment");
    }

    private void popBackStackTo(String fragmentTag) {
        int numFragments = fragmentManager.getBackStackEntryCount();
        // Flag 0 pops everything above the named entry and leaves that entry on top. If the name
        // is not on the stack, nothing is popped. With one entry or none, no pop is requested at
        // all.
        if (numFragments > 1) {
            fragmentManager.popBackStack(fragmentTag, 0);
        }
    }

    private void showAlleRenTroubleshooting(Bundle args) {
        Fragment fragment = new AlleRenTroubleshootingFragment();
        fragment.setArguments(args);

        replaceFragment(fragment, "AlleRenTroubleshootingFragment", false);
    }

    private void showRenvoRoSpeakerSetup() {
        replaceFragment(new RearSetupTypeFragment(), "RenvoRoSpeakerSetupFragment", false);
    }

    static void accessHandlePresetUpdated(MainActivity activity, Preset preset, SelriFenData selriFenData, PresetListener presetListener) {
        activity.handlePresetUpdated(preset, selriFenData, presetListener);
    }

    static void accessShowStereoChooseName(MainActivity activity, DeviceGroup garraBexGroup, DeviceGroup garraBexRearChannelDevice, DeviceGroup oldGarraBexGroup, DeviceGroup oldGarraBexRearChannelDevice, ControllerState garraBexStereoSetup, String rearChannelDeviceName) {
        activity.showStereoChooseName(garraBexGroup, garraBexRearChannelDevice, oldGarraBexGroup, oldGarraBexRearChannelDevice, garraBexStereoSetup, rearChannelDeviceName);
    }

    private void sendCloseActivityIntent(String extra) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.action.close_activity");
        // The extra is optional. With a null argument the broadcast carries only the action.
        if (extra != null) {
            intent.putExtra("com.solrovia.garrabex.extra.close_activity", extra);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void startSetupFlow() {
        // Setup starts only with a network connection and no pending controller operations.
        // Otherwise the user gets the unavailable toast or the network dialog.
        if ((deviceController.isNetworkConnected())) {
            if (deviceController.getPendingOperationCount() != 0) {
                Toast.makeText(getApplicationContext(), StringResourceIds.setupUnavailableMessage, Toast.LENGTH_SHORT).show();
            } else {
                // The setup step is set on the shared controller before the instructions activity
                // is started.
                WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.FRESH_SETUP_PROCESS_INITIATE);
                ActivityTransitions.startActivity(this, SetupInstructionsActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
            }
        } else {
            showNetworkUnavailableDialog();
        }
    }

    private void showAlleRenTryAgain() {
        replaceFragment(new AlleRenTryAgainFragment(), "AlleRenTryAgainFragment", false);
    }

    private void showRenvoRoSwitchLeftRightSpeaker() {
        replaceFragment(new SwitchLeftRightSpeakerFragment(), "RenvoRoSwitchLeftRightSpeakerFragment", false);
    }

    static void accessHandleSetupStateChanged(MainActivity activity) {
        activity.handleSetupStateChanged();
    }

    static void accessShowDeviceGroupSetup(MainActivity activity, DeviceGroup deviceGroup) {
        activity.showDeviceGroupSetup(deviceGroup);
    }

    private void proceedToAlexaActivity(boolean enteredFromSetup, ArrayList deviceList) {
        // Same gate as the setup flow. The network is checked first, then pending operations, and
        // only then is the Alexa screen opened.
        if (!deviceController.isNetworkConnected()) {
            showNetworkUnavailableDialog();
        } else if (deviceController.getPendingOperationCount() != 0) {
            Toast.makeText(getApplicationContext(), StringResourceIds.setupUnavailableMessage, Toast.LENGTH_SHORT).show();
        } else {
            new StringBuilder().append("MainActivity - proceedToAlexaActivity() - enteredFromSetup: ").append(enteredFromSetup);
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", enteredFromSetup);
            bundle.putSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list", deviceList);
            ActivityTransitions.startActivityWithExtras(this, AlexaActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
        }
    }

    private void showLearnMoreFragment() {
        replaceFragment(new LearnMoreFragment(), "LearnMoreFragment", false);
    }

    private void showRenvoRoRearSpeakerSetup() {
        replaceFragment(new RenvoRoRearSetupFragment(), "RenvoRoRearSetupFragment", false);
    }

    static void accessHandleSearchStateChanged(MainActivity activity) {
        activity.handleSearchStateChanged();
    }

    static void accessStartAlleRenSetup(MainActivity activity, DeviceGroup garraBexGroup, DeviceGroup garraBexRearChannelDevice) {
        activity.startAlleRenSetup(garraBexGroup, garraBexRearChannelDevice);
    }

    /**
     * Removes stored presets whose music service is no longer shown in the menu.
     */
    private void copyDeviceListInBackground() {
        // Runs on a new thread each call, so repository reads and deletes stay off the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PresetRepository repository = new PresetRepository(getApplication());
                List<Preset> presetList = repository.getAllPresets();
                // A null preset list deletes nothing.
                if (presetList != null) {
                    for (Preset preset : presetList) {
                        String source = preset.getAudioContentSourceDescription();
                        ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getServiceForSource(MediaSource.fromDisplayName(source));
                        // Presets whose source maps to no service type are kept. Only presets for
                        // a known service that is hidden from the menu are deleted.
                        if (serviceType != null && ApplicationSingleton.getInstance().isServiceShownInMenu(serviceType) == false) {
                            repository.deletePreset(preset);
                        }
                    }
                }
            }
        }).start();
    }

    private void openDtsVideo() {
        ActivityTransitions.startActivity(this, DTSVideoActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
    }

    private void showLicensesFragment() {
        replaceFragment(new LicensesFragment(), "LicensesFragment", false);
    }

    private void showTroubleshootingFragment() {
        replaceFragment(new TroubleshootingFragment(), "TroubleshootingFragment", false);
    }

    static void accessHandleAlleRenGroupChanged(MainActivity activity, DeviceGroup deviceGroup) {
        activity.handleAlleRenGroupChanged(deviceGroup);
    }

    static void accessShowStereoNameFragment(MainActivity activity, DeviceGroup garraBexGroup, DeviceGroup garraBexRearDevice, DeviceGroup oldGarraBexGroup, DeviceGroup oldGarraBexRearDevice, String rearDeviceName) {
        activity.showStereoNameFragment(garraBexGroup, garraBexRearDevice, oldGarraBexGroup, oldGarraBexRearDevice, rearDeviceName);
    }

    private void openSupportPage() {
        String supportUrl = "http://www.vendor.example/support/trouble_shooting.html";
        Uri url = Uri.parse(supportUrl);
        ApplicationSingleton.openUri(this, url);
    }

    private void showModuleFragment() {
        replaceFragment(new ModuleFragment(), "ModuleFragment", false);
    }

    private void showStereoTryAgain(ControllerState stereoSetup, boolean masterDevicePairingFailed) {
        Fragment fragment = new StereoTryAgainFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
        args.putBoolean("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", masterDevicePairingFailed);
        fragment.setArguments(args);

        replaceFragment(fragment, "StereoTryAgainFragment", true);
    }

    static ApplicationSingleton getAppPreferences(MainActivity activity) {
        return activity.appPreferences;
    }

    static void accessHandleDevicesRefreshed(MainActivity activity) {
        activity.handleDevicesRefreshed();
    }

    static void accessShowStereoFragment(MainActivity activity, ControllerState garraBexStereoState) {
        activity.showStereoFragment(garraBexStereoState);
    }

    private void startMultipleDevicesSetup() {
        // Only connectivity is checked here. Pending controller operations do not block the
        // multiple-devices flow.
        if (!deviceController.isNetworkConnected()) {
            showNetworkUnavailableDialog();
        }
        else {
            ActivityTransitions.startActivity(this, SetupMultipleDevicesDetectedActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
        }
    }

    private void showMusicServiceFragment() {
        replaceFragment(new ServiceSettingsFragment(), "MusicServiceFragment", false);
    }

    /**
     * Shows the update available screen unless it is already on top of the back stack.
     */
    private void showUpdateAvailableFragment() {
        int numFragments = fragmentManager.getBackStackEntryCount();
        // The early return is possible only with at least two entries. A single entry is replaced
        // even if it is already the update screen.
        if(numFragments > 1) {
            // The back stack name checked here is the same tag passed to replaceFragment below, so
            // the two strings must stay equal.
            if (fragmentManager.getBackStackEntryAt(numFragments - 1).getName().equals("UpdateAvailableFragment")) {
                return;
            }
        }
        // Overlays are dismissed before the update screen replaces the current fragment.
        dismissOverlays();
        SoftwareUpdateFragment myFragment = new SoftwareUpdateFragment();

        replaceFragment(myFragment, "UpdateAvailableFragment", false);
    }

    static GarraBexController getDeviceController(MainActivity activity) {
        return activity.deviceController;
    }

    static void accessHandleStereoSetupFinished(MainActivity activity, ControllerState state) {
        activity.handleStereoSetupFinished(state);
    }

    static void accessShowSetupFragment(MainActivity activity, DeviceGroup deviceGroup, int rearSetupType, int rearReceiversCount, ControllerState stereoController) {
        activity.showSetupFragment(deviceGroup, rearSetupType, rearReceiversCount, stereoController);
    }

    /**
     * Returns true for the Dish brand when the app was last opened more than 30 days ago,
     * and stores the current time as the last opening.
     */
    private boolean shouldDisplayDishInstructions() {
        boolean dish = false;
        if(BrandConstants.brand == Brand.DISH) {
            long currentTime = System.currentTimeMillis();
            // Whole days since the last recorded opening, truncated by integer division by
            // 86400000 ms per day. For example, 31.9 days gives 31, which is over 30; 30.9 days
            // gives 30, which is not. A missing preference reads as 0, so the first run counts
            // days since the epoch and always passes the test.
            long days = (currentTime - appPreferences.getAppPreferenceLong("com.solrovia.garrabex.preference.LAST_TIME_DISH_APP_OPENED", 0L))
                    / 86400000L;
            if (days > 30L) {
                dish = true;
            }
            new StringBuilder().append("displayDishMusicInstructions - differenceDays: ").append(days).append(", > 30? ")
                    .append(dish);
            // The timestamp is overwritten on every call for this brand, whether or not the
            // instructions are due. Another display then needs a gap of more than 30 days between
            // two calls, not 30 days since the last display.
            appPreferences.putLongPref("com.solrovia.garrabex.preference.LAST_TIME_DISH_APP_OPENED", currentTime);
        }

        return dish;
    }

    private void openPrivacyPolicy() {
        String privacyPolicy = "https://www.product.example/privacy/policy.html";
        Uri url = Uri.parse(privacyPolicy);
        ApplicationSingleton.openUri(this, url);
    }

    private void showPhilipsTVSetupFragment() {
        replaceFragment(new PhilipsTvSetupFragment(), "PhilipsTVSetupFragment", true);
    }

    private void showUpdateGarraBexDeviceSoftware() {
        // Overlays are dismissed first, as for the update available screen.
        dismissOverlays();
        UpdateGarraBexDeviceSoftwareFragment myFragment = new UpdateGarraBexDeviceSoftwareFragment();

        replaceFragment(myFragment, "UpdateGarraBexDeviceSoftwareFragment", false);
    }

    static FragmentManager getMainFragmentManager(MainActivity activity) {
        return activity.fragmentManager;
    }

    static void accessHandleStartupFinished(MainActivity activity) {
        activity.handleStartupFinished();
    }

    static void accessStartDeviceSetup(MainActivity activity) {
        activity.startDeviceSetup();
    }

    /**
     * Returns true for the Philips brand when the app was last opened more than 30 days ago,
     * and stores the current time as the last opening.
     */
    private boolean shouldDisplayPhilipsTVSetup() {
        boolean philips = false;
        if(BrandConstants.brand == Brand.PHILIPS) {
            long currentTime = System.currentTimeMillis();
            // Same whole-day arithmetic as the Dish check. A stored value of 0 makes the first run
            // return true, and 30.9 days truncates to 30 and returns false.
            long days = (currentTime - appPreferences.getAppPreferenceLong("com.solrovia.garrabex.preference.LAST_TIME_PHILIPS_APP_OPENED", 0L))
                    / 86400000L;
            if (days > 30L) {
                philips = true;
            }
            new StringBuilder().append("displayPhilipsTVSetup - differenceDays: ").append(days).append(", > 30? ")
                    .append(philips);
            // Written on every call for this brand, so each call restarts the 30-day gap even when
            // nothing is shown.
            appPreferences.putLongPref("com.solrovia.garrabex.preference.LAST_TIME_PHILIPS_APP_OPENED", currentTime);
        }

        return philips;
    }

    private void showDeviceSetupFragment() {
        // Only connectivity is checked before opening the single-device setup screen.
        if (!deviceController.isNetworkConnected()) {
            showNetworkUnavailableDialog();
        }
        else {
            ActivityTransitions.startActivity(this, SetupOneDeviceDetectedActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
        }
    }
}
