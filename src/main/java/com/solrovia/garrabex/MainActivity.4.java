package com.solrovia.garrabex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.autodelaycalibration.AutoDelayCalibrationFragment;
import com.solrovia.garrabex.autodelaycalibration.AutoDelayCalibrationProgressFragment;
import com.solrovia.garrabex.intro.IntroActivity;
import com.solrovia.garrabex.linein.ui.LineInActivity;
import com.solrovia.garrabex.preset.playback.StartPresetPlaybackNotificationService;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.AlleRenSetup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexDevice;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ReportField;
import com.solrovia.garrabex.sdk.controller.Zone;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.speaker.ModularAppCompatActivity;
import com.solrovia.garrabex.speaker.ModuleFragment;
import com.solrovia.garrabex.speaker.SpeakerDeviceList;
import com.solrovia.garrabex.speaker.ZoneModuleStore;
import com.solrovia.garrabex.speaker.ZonePanel;
import com.solrovia.garrabex.speaker.ZoneVolumePanel;
import com.solrovia.garrabex.update.UpdateExpansionDownloaderActivity;

import eightbitlab.com.blurview.BlurView;
import selrifen.SelriFenData;
import selrifen.PresetListener;
import app.alleren.setup.ConfirmAlleRenSetupFragment;
import app.alleren.setup.AlleRenDisbandFailureFragment;
import app.alleren.setup.AlleRenDisbandSuccessFragment;
import app.alleren.setup.LeftSurroundSetupFragment;
import app.alleren.setup.ReceiverSetupFragment;
import app.alleren.setup.RightSurroundSetupFragment;
import app.alleren.setup.SelectSubwooferFragment;
import app.alleren.setup.SelectSurroundSubwooferFragment;
import app.alleren.setup.SubwooferSetupFragment;
import hometheaterconfig.AlleRenOption;
import hometheaterconfig.AlleRenStep;
import hometheaterresult.AlleRenResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.permissions.PermissionChecker;
import app.permissions.StartupPermissionFragment;
import app.preset2.Preset;
import app.preset.ui2.RecentPresetFragment;
import app.preset.ui2.RepeatModeDialogFragment;
import app.preset.ui2.SingleSpeakerSettingsFragment;
import app.preset.ui2.SpeakerSettingsFragment;
import app.preset.ui2.VolumeOverrideDialogFragment;
import app.rating.RatingPrompt;
import settings.DspDelayFragment;
import settings.SettingsFragment;
import app.devicesetup2.EulaFragment;
import startup.LoadingFragment;
import startup.MusicInstructionFragment;
import startup.NagFragment;
import app.speaker.stereo.ConfirmStereoSetupFragment;
import app.speaker.stereo.SelectSubwooferLayoutFragment;
import app.speaker.stereo.StereoDeviceNotRestoredFragment;
import app.tidal.state.ControllerState;
import text.TextUtil;
import app.zone.control.ZoneMenuEntry;
import zonesetup.ZoneSetupRequest;

public class MainActivity extends ModularAppCompatActivity implements ZonePanel.PanelCallback,
        ZoneVolumePanel.VolumePanelCallback, SpeakerDeviceList.SheetListener, ZoneEventListener {

    // Controller used for device list requests and analytics events.
    private GarraBexController deviceController;

    // Application settings/preferences
    private ApplicationSingleton appPreferences;

    // FragmentManager to display the proper fragment.
    private FragmentManager fragmentManager;

    // Indicator so we know whether we have transitioned to expansion file download.
    private boolean expansionTransitioned;

    /**
     * This is created in initMainView and must exist before the device list step, which collapses
     * it.
     */
    private ZonePanel loadingController;

    private BlurView blurView;

    private Thread worker;

    // Decides whether the startup permission screen still has to be shown.
    private PermissionChecker permissionChecker;

    // Set once the EULA, intro, nag and wifi steps are done.
    private boolean startupChecksPassed = false;

    /**
     * When true, transitionToSplashScreen does not start the startup steps.
     */
    private boolean isWaitingForUpdate = false;

    /**
     * This is shown as a dialog on the activity's fragment manager instead of replacing the
     * current fragment. The extra keys must match the ones the dialog reads back.
     */
    private void showRepeatModeDialog(long presetId, RepeatMode fragmentRepeatMode, SelriFenData selriFenData, PresetListener presetListener) {
        Fragment fragment = new RepeatModeDialogFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putLong("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra", presetId);
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra", fragmentRepeatMode);
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", selriFenData);
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", presetListener);
        fragment.setArguments(fragmentArguments);
        ((RepeatModeDialogFragment) fragment).show(this.fragmentManager, "preset.ui.SettingsRepeatModeDialogFragment");
    }

    private void showLeftSurroundSelect() {
        Fragment alleRenSelectLeftSurroundFragment = new LeftSurroundSetupFragment();
        String alleRenSelectLeftSurroundFragmentTag = "AlleRenSelectLeftSurroundFragmentTag";
        replaceFragment(alleRenSelectLeftSurroundFragment, alleRenSelectLeftSurroundFragmentTag, false);
    }

    /**
     * These package-level static forwarders let other classes in this package call MainActivity's
     * private methods. Each one only delegates to the method of the same name on the given
     * activity.
     */
    static String callDescribeState(MainActivity activity) {
        return activity.describeState();
    }

    static void callShowAlleRenSetup(MainActivity activity) {
        activity.showAlleRenSetup();
    }

    static void callShowStereoSetup(MainActivity activity) {
        activity.showStereoSetup();
    }

    private void hideBlurView() {
        blurView.setVisibility(View.GONE);
    }

    private void showSingleSpeakerSettings(Preset preset) {
        Fragment fragment = new SingleSpeakerSettingsFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        fragment.setArguments(fragmentArguments);
        replaceFragment(fragment, "preset.ui.SettingsSingleSpeakerFragment", false);
    }

    private void showReceiverSelect() {
        Fragment receiverSetupFragment = new ReceiverSetupFragment();
        String receiverSetupFragmentTag = "AlleRenSelectReceiverFragment";
        replaceFragment(receiverSetupFragment, receiverSetupFragmentTag, false);
    }

    /**
     * This is the startup state machine. Each call finds the first step that is not done, in this
     * order: EULA, intro, nags, permissions, wifi, additional setup, device list. It then either
     * shows that step's screen or calls itself again with that step marked done. Callers pass true
     * only for steps that are already done. The branch order, not the parameter order, decides
     * which step comes next.
     */
    private void transitionToStartupStep(boolean userHasAgreedToEULA, boolean userHasFinishedUserIntro, boolean nagsCompleted, boolean wifiReviewed, boolean endUserDeviceListLoaded, boolean additionalSetupReviewed, boolean permissionsReviewed) {

        // This is recomputed on every call, including the recursive ones, so the innermost call
        // decides the final value. A later call with the flags false clears it again. Permissions,
        // additional setup and the device list do not count toward it.
        startupChecksPassed = userHasAgreedToEULA && userHasFinishedUserIntro && nagsCompleted && wifiReviewed;

        if (!userHasAgreedToEULA) {

            // Check the global preferences file to determine whether the user has
            // acknowledged the End-User License Agreement.
            // Field is defaulted to "false" so launch the EULA fragment if the field returns false.
            boolean userHasAgreedToEULA2 = appPreferences.getBooleanPref("userAlreadyAgreedToEULA_0", false);

            if (!userHasAgreedToEULA2) {

                // Transition the user to the EULA fragment.
                showEulaFragment();

            } else {
                // The EULA was already accepted on an earlier run, so this moves straight to the
                // intro check. It leaves every later flag false.
                transitionToStartupStep(true, false, false, false, false, false, false);
            }


        } else if (!userHasFinishedUserIntro) {

            // Send the user to the intro screens when they still have to be shown.
            SharedPreferences extras = getSharedPreferences("com.solrovia.garrabex.applicationpreferences", MODE_PRIVATE);
            boolean shouldShowUserIntro = MainActivity.shouldShowUserIntro(extras, MainActivity.isFirstIntroRun(appPreferences));
            if (shouldShowUserIntro) {
                // Start Intro activity
                appPreferences.putBooleanPref("userIntroFinished", false);
                ActivityTransitions.startActivity(MainActivity.this, IntroActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION);

            } else {
                transitionToStartupStep(true, true, false, false, false, false, false);
            }

        } else if (!nagsCompleted) {

            boolean shouldShowMusicInstructions = shouldDisplayMusicInstructions();
            boolean shouldShowTvSetup = shouldShowTvSetup();
            // Music instructions take priority over TV setup, and both take priority over the nag
            // screen. Only one of them is shown per call.
            if (shouldShowMusicInstructions) {

                showMusicInstructions();

            } else if (shouldShowTvSetup){
                showTvSetup();
            } else {

                // The next step is reached only when no nag screen was shown. The call passes
                // permissionsReviewed as false, so the permission check runs next.
                if (!showNagScreenIfNeeded()) {
                    transitionToStartupStep(true, true, true, false, false, false, false);
                }
            }

        } else if(!permissionsReviewed){


            if(permissionChecker.shouldShowStartupPermissions()){

                showStartupPermission();

            } else {

                // Permissions stay true from here on, so later steps never bring the permission
                // screen back.
                transitionToStartupStep(true, true, true, false, false, false, true);

            }


        } else if (!wifiReviewed) {

            // With no wifi connection, the chain stops here and the wifi screen is opened. Without
            // that, the device list step would run with no network.
            if(!appPreferences.isWifiConnected()){

                openWifiActivity(false);

            } else {
                transitionToStartupStep(true, true, true, true, false, false, true);

            }

        } else if (!additionalSetupReviewed) {

            if (shouldShowAdditionalSetup()) {
                showAdditionalSetup();
            } else {
                try {
                    // This marks additional setup done but leaves the wifi-reviewed and permission
                    // flags true, so the next call goes to the device list step.
                    transitionToStartupStep(true, true, true, true, false, true, true);
                } catch (Throwable th) {
                    throw th;
                }
            }

        } else if (!endUserDeviceListLoaded) {

            // A null list is handled the same as an empty one. Startup only finishes once at least
            // one device is known. Otherwise the loading screen is shown and a zone listener waits
            // for devices.
            List devices = deviceController.getDeviceList();
            if (devices != null && (devices.size() != 0)) {

                // Zones are set up. Finish startup.
                finishStartup();

            } else {

                // The panel is collapsed so it does not cover the loading fragment.
                loadingController.collapsePanel();
                showLoadingFragment();
                registerZoneListener();
            }

            // The default is true, so on the first pass the device list is copied once in the
            // background. The flag is then cleared so the copy is not repeated. This runs
            // whichever device list branch was taken.
            if (appPreferences.getBooleanPref("garrabex_recent_and_scenes_block_services_preference", true)) {

                // Preference no longer needed. Drop value.
                appPreferences.putBooleanPref("garrabex_recent_and_scenes_block_services_preference", false);

                copyDeviceListInBackground();
            }
        }
    }

    static void callShowMusicInstructions(MainActivity activity) {
        activity.showMusicInstructions();
    }

    static void callShowAlleRenFragment(MainActivity activity, Bundle bundle) {
        activity.showAlleRenFragment(bundle);
    }

    static void callStartSetupFlow(MainActivity activity, ZoneSetupRequest request, GarraBexDevice device1,
            GarraBexDevice device2, GarraBexDevice device3, GarraBexDevice device4, String value1, String value2,
            String value3, String value4, boolean flag, int number) {
        activity.startSetupFlow(request, device1, device2, device3, device4, value1, value2, value3, value4, flag, number);
    }

    // Applies the top system inset as top padding of the view.
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        // Only the top inset is applied. The left, right and bottom padding keep their current
        // values. The insets are returned unchanged, so child views still receive them.
        Insets topInsets = insets.getInsets(WindowInsetsCompat.Type.b());
        view.setPadding(
                view.getPaddingLeft(),
                topInsets.top,
                view.getPaddingRight(),
                view.getPaddingBottom()
        );
        return insets;
    }

    private void showSpeakersSettings(Preset preset, SelriFenData selriFenData, PresetListener presetListener) {
        Fragment fragment = new SpeakerSettingsFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", selriFenData);
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", presetListener);
        fragment.setArguments(fragmentArguments);
        replaceFragment(fragment, "preset.ui.SettingsSpeakersFragment", false);
    }

    private void showRightSurroundSelect() {
        Fragment alleRenSelectRightSurroundFragment = new RightSurroundSetupFragment();
        String alleRenSelectRightSurroundFragmentTag = "AlleRenSelectRightSurroundFragmentTag";
        replaceFragment(alleRenSelectRightSurroundFragment, alleRenSelectRightSurroundFragmentTag, false);
    }

    /**
     * The main screen is prepared before the search fragment is added, and routing happens last,
     * once both exist.
     */
    private void finishStartup() {

        prepareMainScreen();

        showSearchFragment();

        routeStartupScreen();
    }

    static void callOpenSpeakerSettings(MainActivity activity, Preset preset, boolean isCreation) {
        activity.openSpeakerSettings(preset, isCreation);
    }

    static void callShowAlleRenStep(MainActivity activity, AlleRenSetup alleRenSetup,
            AlleRenStep.Kind kind, AlleRenResult result) {
        activity.showAlleRenStep(alleRenSetup, kind, result);
    }

    static void callShowStereoSelectDevice(MainActivity activity) {
        activity.showStereoSelectDevice();
    }

    /**
     * Nothing is shown while GarraBex is disabled.
     */
    private void checkDeviceListOnStart() {

        if (!ApplicationSingleton.isGarraBexDisabled()) {
            showZoneScreen(false, null);
        }
    }

    /**
     * This is shown as a dialog like the repeat mode dialog, with the same preset and hardware
     * preset extras.
     */
    private void showVolumeOverrideDialog(Preset preset, SelriFenData selriFenData, PresetListener presetListener) {
        Fragment fragment = new VolumeOverrideDialogFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", selriFenData);
        fragmentArguments.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", presetListener);
        fragment.setArguments(fragmentArguments);
        ((VolumeOverrideDialogFragment) fragment).show(this.fragmentManager, "preset.ui.SettingsVolumeOverrideDialogFragment");
    }

    private void showSubwooferSelect() {
        Fragment alleRenSelectSubwooferFragment = new SubwooferSetupFragment();
        String alleRenSelectSubwooferFragmentTag = "AlleRenSelectSubwooferFragmentTag";
        replaceFragment(alleRenSelectSubwooferFragment, alleRenSelectSubwooferFragmentTag, false);
    }

    /**
     * The playback notification service is stopped for every result, whether playback succeeded or
     * failed.
     */
    private void handlePlaybackResult(PlaybackError errorCode, ZoneId zoneId, boolean isGroup, String presetName, final Preset preset) {
        // Stop the preset playback notification foreground service
        stopService(new Intent(this, StartPresetPlaybackNotificationService.class));

        if (errorCode == PlaybackError.NO_ERROR) {

            // retrieve the modular fragment
            final ModuleFragment moduleFragment = (ModuleFragment) fragmentManager.findFragmentByTag("ModuleFragment");

            // For a group, the zone's module is removed and the pending preset request is cleared.
            // This happens only when both the module fragment and the zone are present. Otherwise
            // the loading dialog stays open.
            if (isGroup) {
                if ((moduleFragment != null) && (zoneId != null)) {
                    moduleFragment.removeModule(ZoneModuleStore.zoneModuleKey(zoneId));
                    moduleFragment.clearPresetRequest();
                    dismissLoadingDialog(presetName, false);
                }
            } else {
                // This path uses moduleFragment without a null check, so a fragment tagged
                // "ModuleFragment" must already be attached when a non-group preset plays
                // successfully.
                moduleFragment.addActiveZoneModules();
                dismissLoadingDialog(presetName, false);

                RatingPrompt.maybeShowRatingPrompt(this);
            }

            // Analytics are reported only on success.
            reportPlaybackSource(isGroup, preset);
        }

        // On failure, the zone's audio is stopped before its module is removed. A retry is then
        // started for the preset name, even when zoneId is null.
        if (errorCode != PlaybackError.NO_ERROR) {

            Toast.makeText(getApplicationContext(), StringResourceIds.presetPlaybackError, Toast.LENGTH_SHORT).show();

            // retrieve the modular fragment
            final ModuleFragment moduleFragment = (ModuleFragment) fragmentManager.findFragmentByTag("ModuleFragment");

            if (moduleFragment != null) {

                if (zoneId != null) {
                    moduleFragment.stopModuleAudio(ZoneModuleStore.zoneModuleKey(zoneId));
                    moduleFragment.removeModule(ZoneModuleStore.zoneModuleKey(zoneId));
                }

                moduleFragment.retryPresetPlayback(presetName);
            }
        }
    }

    static void callLaunchLineIn(MainActivity activity, PlaybackState newSession) {
        activity.launchLineIn(newSession);
    }

    static void callShowAlleRenIntro(MainActivity activity) {
        activity.showAlleRenIntro();
    }

    static void callShowStereoSuccess(MainActivity activity) {
        activity.showStereoSuccess();
    }

    private void showMusicInstructions() {

        Fragment musicInstructionFragment = new MusicInstructionFragment();
        String musicInstructionFragmentTag = "startup.DishMusicInstructionFragment";

        replaceFragment(musicInstructionFragment, musicInstructionFragmentTag, true);
    }

    private void showRecentFragment() {
        Fragment recentFragment = new RecentPresetFragment();
        String recentFragmentTag = "preset.ui.RecentFragment";
        replaceFragment(recentFragment, recentFragmentTag, false);
    }

    private void showSelectSubwooferLayout() {
        Fragment selectLayoutFragment = new SelectSubwooferFragment();
        String selectLayoutFragmentTag = "SelectSubwooferLayoutFragment";

        replaceFragment(selectLayoutFragment, selectLayoutFragmentTag, false);
    }

    static void callLaunchLineInActivity(MainActivity activity, Bundle bundle) {
        activity.launchLineInActivity(bundle);
    }

    static void callShowAlleRenSelectDevices(MainActivity activity) {
        activity.showAlleRenSelectDevices();
    }

    static void callShowStereoFailure(MainActivity activity) {
        activity.showStereoFailure();
    }

    private void showEulaFragment() {

        // Recent scenes are stopped before the EULA is shown, so nothing runs behind the agreement
        // screen.
        onRecentScenesStop();

        Fragment eulaFragment = new EulaFragment();
        String eulaFragmentTag = "startup.EULAFragment";

        replaceFragment(eulaFragment, eulaFragmentTag, false);
    }

    private void showAutoDelayCalibration() {
        Fragment autoDelayCalibrationFragment = new AutoDelayCalibrationFragment();
        String autoDelayCalibrationFragmentTag = "AutoDelayCalibrationFragment";
        replaceFragment(autoDelayCalibrationFragment, autoDelayCalibrationFragmentTag, false);
    }

    private void showStereoSubwooferLayout(ControllerState controllerState) {
        Fragment fragment = new SelectSubwooferLayoutFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", controllerState);
        fragment.setArguments(fragmentArguments);
        replaceFragment(fragment, "SelectSubwooferLayoutFragment", false);
    }

    static void callLaunchMusicServiceActivity(MainActivity activity, ZoneMenuEntry selectedAdapterItem,
            GarraBexDevice primaryDevice, ArrayList zoneIdList, boolean bProceedToNowPlayingScreen,
            GarraBexDevice primaryDevice2linein) {
        activity.launchMusicServiceActivity(selectedAdapterItem, primaryDevice, zoneIdList, bProceedToNowPlayingScreen,
                primaryDevice2linein);
    }

    static void callShowAlleRenOption(MainActivity activity, AlleRenOption option) {
        activity.showAlleRenOption(option);
    }

    static void callShowStereoDisband(MainActivity activity) {
        activity.showStereoDisband();
    }

    private void openSpeakerSettings(Preset preset, boolean isCreation) {
        this.showSelriFenFragment(preset, isCreation);
    }

    private void showAutoDelayCalibrationProgress(GarraBexDevice primaryDevice) {
        Fragment fragment = AutoDelayCalibrationProgressFragment.newInstance(primaryDevice);
        String tag = "AutoDelayCalibrationProgressFragment";
        replaceFragment(fragment, tag, false);
    }

    private void showSelectSurroundSubwooferLayout(Bundle controllerState) {
        Fragment fragment = new SelectSurroundSubwooferFragment();
        // A null bundle leaves the fragment with no arguments at all.
        if ((controllerState != null)) {
            fragment.setArguments(controllerState);
        }
        replaceFragment(fragment, "SelectSurroundSubwooferLayoutFragment", false);
    }

    /**
     * The event name is the preset prefix, an underscore, then the PLAY label. For example, prefix
     * "A" and label "B" give "A_B". The preset must not be null, because its type is read here.
     */
    private void reportPlaybackSource(boolean isGroup, Preset preset) {
        GarraBexController deviceController = GarraBexController.getInstance();
        Map<String, String> payload   = new HashMap<String, String>();
        String eventName              = PresetAnalytics.getEventPrefix(preset) + '_' + ControllerEvent.PLAY.getLabel();

        // Only type 0 presets carry the group field: "1" for a group and "0" otherwise. Other
        // types send an empty payload.
        if (preset.getType() == 0) {
            payload.put(ReportField.SLING.getLabel(), String.valueOf((isGroup ? 1 : 0)));
        }

        deviceController.logEvent(eventName, payload);
    }

    static void callOpenVendorWebsite(MainActivity activity, Brand brand) {
        activity.openVendorWebsite(brand);
    }

    static void callShowAlleRenDisband(MainActivity activity) {
        activity.showAlleRenDisband();
    }

    static void callShowStereoResult(MainActivity activity, ControllerState controllerState, boolean flag) {
        activity.showStereoResult(controllerState, flag);
    }

    private void launchLineIn(PlaybackState newSession) {
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("com.solrovia.garrabex.linein.ui.session_extra", newSession);
        ActivityTransitions.startActivityWithExtras(this, LineInActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, fragmentArguments);
    }

    private void showConfirmAlleRenSetup() {
        Fragment confirmAlleRenFragment = new ConfirmAlleRenSetupFragment();
        String confirmAlleRenSetupFragmentTag = "ConfirmAlleRenSetupFragmentTag";
        replaceFragment(confirmAlleRenFragment, confirmAlleRenSetupFragmentTag, false);
    }

    private void showSettings() {
        Fragment settingsFragment = new SettingsFragment();
        String fragmentTag = "SettingsFragment";

        replaceFragment(settingsFragment, fragmentTag, false);
    }

    /**
     * This is the gate before startup. Startup goes ahead if the build does not use an expansion
     * file, if the file was delivered, or if the download screen was already opened once. The last
     * case stops a return from the downloader from opening it again.
     */
    private void transitionToSplashScreen() {

        boolean bIsUsingExpansionFile = getResources().getBoolean(MiscIds.usesExpansionFile);
        boolean bExpansionFileDelivered = appPreferences.isLocalFlagSet();

        new StringBuilder()
                .append("MainActivity - transitionToSplashScreenActivity - mbTransitionedToExpansionFileDownload:")
                .append(expansionTransitioned).append(", bIsUsingExpansionFile: ").append(bIsUsingExpansionFile)
                .append(", bExpansionFileDelivered: ").append(bExpansionFileDelivered);

        if (!bIsUsingExpansionFile || bExpansionFileDelivered || expansionTransitioned) {
            if (ApplicationSingleton.isMarshmallowDevice()) {

                boolean canWrite = Settings.System.canWrite(getApplicationContext());
                // This counts how many times the write-settings request has been recorded. It
                // stops rising at 10, and is reset to 0 once the permission is granted.
                int numberOfTimesWeHaveAsked = appPreferences.getAppPreferenceInt("com.solrovia.garrabex.preference.ASK_WRITE_SETTINGS_COUNT", 0);
                boolean askUsersForWriteSettingsPermission = appPreferences.shouldAskWriteSettingsPermission();

                new StringBuilder().append("MainActivity - canWrite: ").append(canWrite)
                        .append(", numberOfTimesWeHaveAsked: ").append(numberOfTimesWeHaveAsked)
                        .append(", askUsersForWriteSettingsPermission: ").append(askUsersForWriteSettingsPermission);

                // With the count at 9 the condition still holds and the count becomes 10. From
                // then on neither branch runs until the permission is granted.
                if (!canWrite && askUsersForWriteSettingsPermission && numberOfTimesWeHaveAsked < 10) {
                    appPreferences.putIntPref("com.solrovia.garrabex.preference.ASK_WRITE_SETTINGS_COUNT", ++numberOfTimesWeHaveAsked);
                } else if (canWrite) {
                    appPreferences.putIntPref("com.solrovia.garrabex.preference.ASK_WRITE_SETTINGS_COUNT", 0);
                }
            }

            // While an update is pending, no startup step is started. Startup resumes only through
            // a later call.
            if(!isWaitingForUpdate) {

                // Check the global preferences file to determine whether the user has
                // acknowledged the End-User License Agreement.
                // Field is defaulted to "false" so launch the EULA fragment if the field returns false.
                boolean userHasAgreedToEULA = appPreferences.getBooleanPref("userAlreadyAgreedToEULA_0", false);

                // Both calls start the state machine. Passing true when the EULA is stored as
                // accepted skips the EULA branch, which would otherwise read the same preference
                // again.
                if (!userHasAgreedToEULA) {

                    transitionToStartupStep(false, false, false, false, false, false, false);

                } else {
                    transitionToStartupStep(true, false, false, false, false, false, false);
                }
            }
        } else {
            // The expansion file is still missing: download it first.
            expansionTransitioned = true;
            // The flag is set before the downloader starts, so the next call passes the gate
            // above. The downloader is started with request code 0.
            startActivityForResult(new Intent(this, UpdateExpansionDownloaderActivity.class), 0);
        }
    }

    static void callHandleIntent(MainActivity activity, Intent intent) {
        activity.handleIntent(intent);
    }

    static void callApplyAlleRenOption(MainActivity activity, AlleRenOption option) {
        activity.applyAlleRenOption(option);
    }

    static void callShowStereoRestore(MainActivity activity) {
        activity.showStereoRestore();
    }

    /**
     * Starts LineInActivity with the SLIDE_RIGHT transition, passing the given extras.
     */
    private void launchLineInActivity(Bundle extraArguments) {

        // Activity transition animation
        ActivityTransitions.startActivityWithExtras(this, LineInActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, extraArguments);
    }

    private void showConfirmStereoSetup(ControllerState controllerState) {
        Fragment fragment = new ConfirmStereoSetupFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", controllerState);
        fragment.setArguments(fragmentArguments);
        replaceFragment(fragment, "ConfirmStereoSetupFragment", true);
    }

    private void initMainView(){

            View container = findViewById(ViewIds.zonePanelRoot);

            loadingController = new ZonePanel(MainActivity.this, container, MainActivity.this);

            // Top padding follows the system inset, so the zone panel sits below the status area.
            ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> applyTopInset(v, insets));
            loadingController.bind(W());

    }

    static void callShowDeviceSettings(MainActivity activity, GarraBexDevice device) {
        activity.showDeviceSettings(device);
    }

    static void callShowSurroundLayout(MainActivity activity, Bundle bundle) {
        activity.showSurroundLayout(bundle);
    }

    static void callShowStereoSwap(MainActivity activity) {
        activity.showStereoSwap();
    }

    private void showLoadingFragment() {
        Fragment loadingFragment = new LoadingFragment();
        String fragmentTag = "startup.LoadingFragment";
        replaceFragment(loadingFragment, fragmentTag, true);
    }

    private void showDspDelay() {
        Fragment dspDelayFragment = new DspDelayFragment();
        String fragmentTag = "DSPDelayFragment";
        replaceFragment(dspDelayFragment, fragmentTag, false);
    }

    /**
     * The preference is read again here rather than taken from the startup flags. Zone routing
     * continues only when the stored value is true.
     */
    private void continueAfterEula() {
        // If the user has already agreed to the EULA then route the user.
        if(appPreferences.getBooleanPref("userAlreadyAgreedToEULA_0", false)){

            onZoneSelectionDone();

        } else {

            // Recent scenes are stopped when the EULA is still not accepted, the same as when the
            // EULA screen is shown.
            onRecentScenesStop();
        }
    }

    static void callRefreshZones(MainActivity activity) {
        activity.refreshZones();
    }

    static void callShowSurroundSetup(MainActivity activity, Bundle bundle) {
        activity.showSurroundSetup(bundle);
    }

    static void callShowMessage(MainActivity activity, String message) {
        activity.showMessage(message);
    }

    /**
     * Dispatch to an activity using action defined by the service. If no concrete
     * class is declared, simple use action to do operation.
     */
    private void launchMusicServiceActivity(ZoneMenuEntry selectedAdapterItem, GarraBexDevice primaryDevice, ArrayList zoneIdList, boolean bProceedToNowPlayingScreen, GarraBexDevice primaryDevice2linein) {

        // A target class takes precedence over the tag. The tag is opened as a URI only when there
        // is no class and the tag is not empty. When neither is set, nothing happens.
        Class serviceRootActivityClass = selectedAdapterItem.getTargetClass();
        String action = selectedAdapterItem.getTag();

        if (serviceRootActivityClass != null) {
            new StringBuilder().append("launchMusicServiceActivity").append(" - Remote Takeover").append(" - ").append("serviceRootActivityClass: ").append(serviceRootActivityClass).append(", ").append("primaryDevice: ").append(primaryDevice).append(", ").append("deviceList: ").append(zoneIdList);
            Bundle extras = new Bundle();
            extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", primaryDevice);
            extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list", zoneIdList);
            extras.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", bProceedToNowPlayingScreen);
            // Launches from this path are always marked as not coming from a zone module.
            extras.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", false);
            // Only stream-from services get the line-in primary device. Other services do not
            // receive that extra.
            if (selectedAdapterItem.getServiceType() == ApplicationSingleton.MusicServiceType.STREAM_FROM) {
                extras.putSerializable("com.solrovia.garrabex.linein.ui.primary_device_extra", primaryDevice2linein);
            }
            ActivityTransitions.startActivityWithExtras(MainActivity.this, serviceRootActivityClass, ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
        } else if (TextUtil.isNotEmpty(action)) {
            ApplicationSingleton.openUri(this, Uri.parse(action));
        }
    }

    private void showStereoDeviceNotRestored(ControllerState persistentStateController, ArrayList zoneIdList) {
        Fragment fragment = new StereoDeviceNotRestoredFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", persistentStateController);
        fragmentArguments.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.devices_list_not_restored_intent_extra", zoneIdList);
        fragment.setArguments(fragmentArguments);
        replaceFragment(fragment, "StereoDeviceNotRestoredFragment", true);
    }

    private void showStartupPermission() {

        Fragment locationPermissionFragment = new StartupPermissionFragment();
        String fragmentTag = "com.solrovia.garrabex.startup.StartupPermissionFragment";

        replaceFragment(locationPermissionFragment, fragmentTag, true);
    }

    static void callRefreshModules(MainActivity activity) {
        activity.refreshModules();
    }

    static void callShowAlleRenSettings(MainActivity activity) {
        activity.showAlleRenSettings();
    }

    static void callHandlePlayerEvent(MainActivity activity, PlayerEvent event, String value1, int number,
            String value2, String value3) {
        activity.handlePlayerEvent(event, value1, number, value2, value3);
    }

    private void showNagFragment(){

        Fragment nagFragment = new NagFragment();

        String fragmentTag = "startup.NagFragment";
        replaceFragment(nagFragment, fragmentTag, false);
    }

    private void showAlleRenDisbandFailure(AlleRenSetup alleRenSetup) {
        Fragment disbandAlleRenFragment = new AlleRenDisbandFailureFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("AlleRenSetup", alleRenSetup);
        disbandAlleRenFragment.setArguments(fragmentArguments);
        String disbandAlleRenFragmentTag = "AlleRenDisbandFailureFragmentTag";
        this.replaceFragment(disbandAlleRenFragment, disbandAlleRenFragmentTag, false);
    }

    private void resetSystemUiVisibility() {
        // Passing 0 clears every system UI visibility flag on the decor view at once.
        this.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    static void callUpdateZoneState(MainActivity activity, boolean flag) {
        activity.updateZoneState(flag);
    }

    static void callShowAlleRenFailure(MainActivity activity) {
        activity.showAlleRenFailure();
    }

    static void callShowNowPlaying(MainActivity activity) {
        activity.showNowPlaying();
    }

    private void openVendorWebsite(Brand brand) {
        String url;
        // Only the two listed brands have a page. Any other brand opens nothing.
        switch (brand) {
            case POLK_OMNI:
                url = "http://www.brand-one.example/preferred";
                break;
            case DEFINITIVE:
                url = "http://www.brand-two.example/aficionado";
                break;
            default:
                url = null;
                break;
        }
        if (url != null) {
            ApplicationSingleton.openUri(this, Uri.parse(url));
        }
    }

    private void showAlleRenDisbandSuccess(AlleRenSetup alleRenSetup) {
        Fragment disbandAlleRenFragment = new AlleRenDisbandSuccessFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("AlleRenSetup", alleRenSetup);
        disbandAlleRenFragment.setArguments(fragmentArguments);
        String disbandAlleRenFragmentTag = "AlleRenDisbandSuccessFragmentTag";
        this.replaceFragment(disbandAlleRenFragment, disbandAlleRenFragmentTag, false);
    }

}
