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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solrovia.garrabex.dlna.ui.DLNASingleton;
import app.dlna.adapter.DlnaMediaSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.sdk.update.UpdateServerService;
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
import startup.WelcomeFragment;
import garrabex.setup.WifiSetupController;
import android.net.Uri;
import android.widget.Toast;
import app.update.state.UpdateEnum;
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
import app.setup3.SetupOptions;
import app.setup3.SetupState;
import app.servicesettings.ServiceSettingsFragment;
import startup.PhilipsTvSetupFragment;
import app.preset2.PresetRepository;
import settings.LearnMoreFragment;
import settings.LicensesFragment;
import settings.TroubleshootingFragment;
import app.speaker.stereo.StereoTryAgainFragment;
import app.setup.OneRearSetupFragment;
import app.setup.OneRearSetupProgressFragment;
import app.setup.RearChannelDistanceFragment;
import app.setup.RearChannelSetupFragment;
import app.setup.RearChannelSpeakerSelectionFragment;
import app.setup.RearSetupTypeFragment;
import app.setup.SingleRearSetupFragment;
import app.setup.SurroundSetupChoiceFragment;
import app.setup.RenvoRoSetupFragment;
import app.setup.CheckLeftSpeakerFragment;
import surroundsetup.TwoRearSetupProgressFragment;
import app.renvoro.SetupType;
import app.renvoro.SpeakerType;
import app.renvoro.RenvoRoRenameFragment;
import app.update.ui.UpdateGarraBexDeviceSoftwareFragment;
import com.solrovia.garrabex.alexa.ui.AlexaActivity;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.update.UpdateStatus;
import com.solrovia.garrabex.settings.ui.DTSVideoActivity;
import com.solrovia.garrabex.setup.SetupMultipleDevicesDetectedActivity;
import com.solrovia.garrabex.setup.SetupOneDeviceDetectedActivity;
import com.solrovia.garrabex.setup.ui.SetupInstructionsActivity;
import com.solrovia.garrabex.speaker.ModuleFragment;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.ErrorType;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.speaker.SourceBrowserActivity;
import com.solrovia.garrabex.speaker.ZoneModuleFragment;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import philips.china.CompanionAppDownloadFragment;
import philips.china.DownloadDialogFragment;
import app.group.ui.GroupNameFragment;
import app.group.ui.GroupsFragment;
import app.group.ui.GarraBexGroupSelectDeviceFragment;
import app.ui.ActionCallbacks;
import app.preset.ui2.PresetGridFragment;
import app.preset.ui2.PresetPlaybackFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import rename.RenameAlexaFragment;
import app.rename.RenameFragment;
import rename.RenameDeviceFragment;
import rename.RenameSelectDeviceFragment;
import rename.RenameDeviceListFragment;
import settings.AboutFragment;
import settings.AdvancedSettingsFragment;
import settings.PowerSleepModeFragment;
import android.provider.Settings;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.solrovia.garrabex.autodelaycalibration.AutoDelayCalibrationFragment;
import com.solrovia.garrabex.autodelaycalibration.AutoDelayCalibrationProgressFragment;
import com.solrovia.garrabex.intro.IntroActivity;
import com.solrovia.garrabex.linein.ui.LineInActivity;
import com.solrovia.garrabex.preset.playback.StartPresetPlaybackNotificationService;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ReportField;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.update.UpdateExpansionDownloaderActivity;
import app.alleren.setup.ConfirmAlleRenSetupFragment;
import app.alleren.setup.AlleRenDisbandFailureFragment;
import app.alleren.setup.AlleRenDisbandSuccessScreenFragment;
import app.alleren.setup.AlleRenSetupIntroFragment;
import app.alleren.setup.LeftSurroundSetupFragment;
import app.alleren.setup.ReceiverSetupFragment;
import app.alleren.setup.RightSurroundSetupFragment;
import app.alleren.setup.SelectSubwooferFragment;
import app.alleren.setup.SelectSurroundSubwooferFragment;
import app.alleren.setup.SubwooferSetupFragment;
import java.util.HashMap;
import java.util.Map;
import app.permissions.StartupPermissionFragment;
import app.preset.ui2.RecentPresetFragment;
import app.preset.ui2.RepeatModeDialogFragment;
import app.preset.ui2.SingleSpeakerSettingsFragment;
import app.preset.ui2.SpeakerSettingsFragment;
import app.preset.ui2.VolumeOverrideDialogFragment;
import app.rating.RatingPrompt;
import settings.DspDelayFragment;
import settings.SettingsFragment;
import startup.EulaFragment;
import startup.LoadingFragment;
import startup.MusicInstructionFragment;
import startup.NagFragment;
import app.speaker.stereo.ConfirmStereoSetupFragment;
import app.speaker.stereo.SelectSubwooferLayoutFragment;
import app.speaker.stereo.StereoDeviceNotRestoredFragment;
import android.text.TextUtils;
import app.zone.control.ZoneMenuEntry;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import alexa2.AlexaSetupUtils;
import blur.BoxBlur;
import cache.CacheManager;

import app.alleren.setup.EditAlleRenSetupFragment;
import app.speaker.stereo.StereoChooseNameFragment;
import app.speaker.stereo.StereoEditFragment;
import app.speaker.stereo.StereoMutedMicrophoneFragment;
import rhapsody.metadata.BackPressAware;
import com.solrovia.garrabex.preset.ui.PresetSettingsActivity;
import com.solrovia.garrabex.speaker.SpeakerUtils;
import com.solrovia.garrabex.speaker.WifiActivity;
import android.content.IntentFilter;
import androidx.appcompat.app.ActionBar;
import com.solrovia.garrabex.pandora.ui.nowplaying.PandoraNowPlayingActivity;
import com.solrovia.garrabex.sdk.controller.SessionType;
import java.io.Serializable;
import java.util.Locale;
import android.view.MenuItem;
import androidx.core.content.ContextCompat;
import com.solrovia.garrabex.speaker.PanelCallbackStubs;
import app.listitems.Zone;

/**
 * Implements the callbacks of the start panel, the volume panel and the speaker sheet, so their
 * open and close events land here. It also implements ZoneEventListener, so onResume can register
 * the activity with the device controller; onPause and onDestroy remove it again, so onZoneEvent
 * only runs between a resume and the next pause.
 */
public class MainActivity extends ModularAppCompatActivity implements ZonePanel.PanelCallback, ZoneVolumePanel.PanelCallback,
        SpeakerDeviceList.SheetListener, ZoneEventListener {

    // intent extras
    private static final String EXTRA_LAUNCHED_FROM_DRIVER = "android.intent.action.EXTRA_GARRABEX_LAUNCHED_FROM_DRIVER";
    /**
     * Second launch flag; when set, initializeApp sends startup through checkDeviceListOnStart
     * instead of the splash route.
     */
    private static final String EXTRA_LAUNCHED_FROM_ALEXA = "android.intent.action.EXTRA_GARRABEX_LAUNCHED_FOR_ALEXA_SETUP";

    private boolean mbExpansionDone;

    /**
     * Cleared to null by releaseAllResources together with the other per-session state.
     */
    private Bundle mTransitionIntentExtra;

    /**
     * The tag startup.SearchFragment is one that onBackPressed treats as a startup screen (back
     * moves the task to the background). The search worker checks it so it does not push a second
     * copy, and handleSearchComplete pops it. Unlike most startup screens, this one is pushed with
     * the slide animation.
     */
    private void showSearchFragment() {
        replaceFragment(new SearchSetupFragment(), "startup.SearchFragment", false);
    }

    /**
     * The broadcast's whole extras bundle becomes the fragment's arguments unchanged, so the
     * fragment reads the same keys the sender put in the intent; a null bundle leaves the fragment
     * without arguments.
     */
    private void showEditVolumeTrimFragment(Bundle extras) {
        Fragment fragment = new AlleRenVolumeTrimFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "EditVolumeTrimFragment", false);
    }

    /**
     * Each device goes into its own serializable key, and any of them may be null; the stereo
     * rename broadcast passes only the device and nulls for the other three. parentTag tells the
     * naming screen which back-stack entry to return to, so it must match a tag used with
     * replaceFragment, such as ModuleFragment or SettingsFragment.
     */
    private void showStereoNameFragment(DeviceGroup device, DeviceGroup leftChannelDevice,
                                        DeviceGroup rightChannelDevice, DeviceGroup modeThreeDevice, String parentTag) {
        Fragment fragment = new StereoNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra", leftChannelDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra", rightChannelDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra", modeThreeDevice);
        bundle.putString("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra", parentTag);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "StereoNameFragment", false);
    }

    private void checkSetupState() {
        // When GarraBex is disabled, the driver-launch handling is skipped and nothing else is done.
        if (!ApplicationSingleton.isGarraBexDisabled()) {
            // Reached for a driver launch, from both initializeApp and handleRestoredExtras, after
            // dialogShown is set. The settings screen therefore ends up on top, and the
            // SettingsFragment case in onBackPressed calls returnToDriver when the user leaves it.
            showSettings();
        }
    }

    /**
     * Replaces the current fragment, adding the transaction to the back stack under the given tag.
     * The slide animation is used unless skipAnimation is set.
     */
    private void replaceFragment(Fragment fragment, String tag, boolean skipAnimation) {
        // Needs fragmentManager, which onCreate assigns after the views are built;
        // showInitialFragment and initializeApp, the earliest callers, both run after that
        // assignment.
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        if (!skipAnimation) {
            ActivityTransitions.TransitionType enterTransition = ActivityTransitions.TransitionType.SLIDE_RIGHT;
            ActivityTransitions.TransitionType exitTransition = ActivityTransitions.TransitionType.SLIDE_LEFT;
            // The slide pair applies to this one transaction only. Screens that pass
            // skipAnimation, such as the loading, migration, permission, stereo failure and stereo
            // confirm screens, appear without it.
            ActivityTransitions.setFragmentTransition(transaction, enterTransition, exitTransition);
        }

        // The same string is both the fragment tag and, on the next line, the back-stack entry
        // name. findFragmentByTag uses the first; getCurrentFragmentName, popBackStackTo and
        // onBackPressed use the second. Both must stay identical for a screen to be found either
        // way.
        transaction.replace(ViewIds.FRAGMENT_CONTAINER, fragment, tag);
        transaction.addToBackStack(tag);
        // TRANSIT_NONE keeps the framework's own transition from playing on top of the custom
        // slide set above.
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, so getBackStackEntryCount does not yet count the new entry when
        // this returns; code that must see the result at once calls executePendingTransactions, as
        // the download-screen pop does. Committing after onSaveInstanceState throws
        // IllegalStateException, which is why showAppUpdateDialog checks isStateSaved first.
        transaction.commit();
    }

    private void showStereoFragment(ControllerState garraBexStereoSetup) {
        // Reached from the mode-three setup broadcast. The stereo setup state travels to the
        // fragment as one serializable argument, and the screen appears without animation.
        Fragment fragment = new StereoPairModeThreeSetupFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", garraBexStereoSetup);
        fragment.setArguments(bundle);
        this.replaceFragment(fragment, "StereoPairModeThreeSetupFragment", true);
    }

    private void launchSpotifyActivity(boolean launchGroups) {
        // Starts a separate activity instead of a fragment, so this screen never appears on this
        // activity's back stack; the boolean from the broadcast is passed through unchanged.
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", launchGroups);
        ActivityTransitions.startActivityWithExtras(this, SpotifyActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
    }

    private void showSelriFenFragment(Preset preset, boolean sendMode) {
        // sendMode comes from the hardware preset broadcast. The select and stereo select screens
        // store it under the same key, so all three read it the same way.
        Fragment fragment = new SelriFenFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        bundle.putBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", sendMode);
        fragment.setArguments(bundle);
        this.replaceFragment(fragment, "preset.ui.SelriFenFragment", false);
    }

    /**
     * The two ints are resource ids for the illustration text and image; the receiver passes 0
     * when the broadcast lacks them. The device and the stereo setup state are only added when
     * non-null, so the fragment sees an absent key rather than a stored null.
     */
    private void showSetupFragment(DeviceGroup device, int stereoSetupTextResId, int stereoSetupImageResId, ControllerState stereoSetup) {
        Fragment fragment = new StereoSelectDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_text_for_device_intent_extra", stereoSetupTextResId);
        bundle.putInt("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_image_for_device_intent_extra", stereoSetupImageResId);
        if(device != null) {
            bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
        }

        if(stereoSetup != null) {
            bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
        }

        fragment.setArguments(bundle);
        String tag = "StereoSelectDeviceFragment";
        this.replaceFragment(fragment, tag, false);
    }

    private void popToWelcomeFragment() {
        // Needs at least one entry; with an empty back stack nothing happens.
        int backStackCount = this.fragmentManager.getBackStackEntryCount();
        String welcomeTag = "startup.WelcomeFragment";
        // A new welcome screen is pushed only when something else is on top, so repeated calls
        // while it is already on top do not stack copies. The sheet is collapsed first so it does
        // not cover the new screen.
        if(backStackCount >= 1 && !this.fragmentManager.getBackStackEntryAt(backStackCount - 1).getName().equals(welcomeTag)) {
            this.onRecentScenesStop();
            this.replaceFragment(new WelcomeFragment(), welcomeTag, true);
        }
    }

    private void showSelriFenSelectFragment(DeviceGroup device, Preset selriFenToReplaceWith, String fragmentTagToReturnTo, int deviceIndex, boolean shouldSetHardwarePresets, ArrayList selriFenDataList) {
        Fragment fragment = new SelriFenSelectFragment();
        // deviceIndex is -1 when the broadcast carries no index. The hardware preset data list is
        // passed as one raw serializable ArrayList, which may be null.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", selriFenToReplaceWith);
        bundle.putString("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", fragmentTagToReturnTo);
        bundle.putInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", deviceIndex);
        bundle.putBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", shouldSetHardwarePresets);
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_list", selriFenDataList);
        fragment.setArguments(bundle);
        this.replaceFragment(fragment, "preset.ui.SelriFenSelectFragment", false);
    }

    /**
     * Each reference is null-checked, so a partly set up activity can still run this. The
     * preferences are reset, the player reset, the device controller suspended, the setup state
     * cleared and the update manager started; then the zone modules and the stored transition
     * extras are dropped.
     */
    private void releaseAllResources() {
        if(this.appPreferences != null) {
            this.appPreferences.reset();
        }

        if(audioController != null) {
            audioController.reset();
        }

        if(this.deviceController != null) {
            this.deviceController.suspendController();
        }

        if(this.sessionManager != null) {
            this.sessionManager.resetAll();
        }

        if(this.updateManager != null) {
            this.updateManager.start();
        }

        // The zone module store comes from getInstance, so clearing it here empties it for every
        // later user in the process too.
        ZoneModuleStore.getInstance().clearAll();
        this.mTransitionIntentExtra = null;
    }

    private void showSelriFenSettingFragment(DeviceGroup device, SelriFenData selectedSelriFenForEdit, String fragmentTagToReturnTo, int deviceIndex) {
        Fragment fragment = new SelriFenSettingsFragment();
        // The sheet is collapsed before the settings screen is pushed, so it does not stay open
        // over the editor.
        this.onRecentScenesStop();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", selectedSelriFenForEdit);
        bundle.putString("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", fragmentTagToReturnTo);
        bundle.putInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", deviceIndex);
        fragment.setArguments(bundle);
        this.replaceFragment(fragment, "preset.ui.SelriFenSettingFragment", false);
    }

    /**
     * The failure screen receives the stereo setup state and, under its own key, whether pairing
     * failed on the master device.
     */
    private void showStereoSoftApFailureFragment(ControllerState garraBexStereoSetupInfo, boolean masterDevicePairingFailed) {
        Fragment fragment = new StereoSoftApFailureFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", garraBexStereoSetupInfo);
        bundle.putBoolean("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", masterDevicePairingFailed);
        fragment.setArguments(bundle);
        // Pushed without animation, like the other stereo failure and confirm screens.
        this.replaceFragment(fragment, "StereoSoftApFailureFragment", true);
    }

    private void showSelriFenStereoSelectFragment(DeviceGroup device, Preset selriFenToReplaceWith, String fragmentTagToReturnTo, int deviceColorIndex, boolean shouldSetHardwarePresets) {
        // Uses the same keys as the select screen except the colour index, which the receiver
        // defaults to 0 rather than -1 when it is missing.
        Fragment fragment = new SelriFenStereoSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
        bundle.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", selriFenToReplaceWith);
        bundle.putString("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", fragmentTagToReturnTo);
        bundle.putInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_color_index", deviceColorIndex);
        bundle.putBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", shouldSetHardwarePresets);
        fragment.setArguments(bundle);
        this.replaceFragment(fragment, "preset.ui.SelriFenStereoSelectFragment", false);
    }

    private void showRenvoRoCheckLeftSpeaker(Intent intent, DeviceGroup device) {
        // The tag RenvoRoCheckLeftSpeakerFragment differs from the class created here, so lookups
        // of this screen must use the tag.
        this.replaceFragment(DistanceSetupFragment.newInstance(intent, device), "RenvoRoCheckLeftSpeakerFragment", false);
    }

    private void initializeApp() {
        // Runs once from onCreate, after the permission helper exists. The preferences are
        // initialised with the application context, and the menu flag is cleared before anything
        // else reads them.
        this.appPreferences.init(this.getApplicationContext());
        this.appPreferences.setMenuFlag(false);

        SharedPreferences mSharedPreferences = this.getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE);
        // consumeInitialFlag decides whether the full startup below runs at all. When it reports
        // false, this method only sets up logging and reads the launch flags.
        boolean bInitialSetup = this.appPreferences.consumeInitialFlag();

        // Debuggable builds get debug logging, all other builds release logging
        PackageManager mPackageManager = this.getPackageManager();
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(this.getPackageName(), 0);
            // The value 2 in ApplicationInfo.flags is FLAG_DEBUGGABLE. Debuggable builds turn on
            // debug logging; every other build, and a failed package lookup below, get the release
            // settings.
            if ((applicationInfo.flags &= 2) != 0) {
                DebugLogger.setEnabled(true);
            } else {
                DebugLogger.applyEnableState(true, true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DebugLogger.applyEnableState(true, true);
        }

        // Reset on every run of this method, before the launch flags are read.
        this.mbExpansionDone = false;
        boolean bStartedFromDriver = false;
        boolean bTransitionToAlexaSetup = false;
        // Both flags default to false, so a plain launcher start with no extras takes the splash
        // route below.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            bStartedFromDriver = extras.getBoolean(EXTRA_LAUNCHED_FROM_DRIVER, false);
            bTransitionToAlexaSetup = extras.getBoolean(EXTRA_LAUNCHED_FROM_ALEXA, false);
            String alexaLog = "MainActivity - bTransitionToAlexaSetup - " + bTransitionToAlexaSetup;
            if(bTransitionToAlexaSetup) {
                // The flag is removed from the activity's intent right after it is read, so
                // re-reading the same intent later, for example after recreation, cannot trigger
                // this route twice.
                this.getIntent().removeExtra(EXTRA_LAUNCHED_FROM_ALEXA);
            }
        }

        if(bInitialSetup) {
            // As shown, finishAndSaveMediaState always returns true after handing the controllers
            // to initializeAfterSetup, so startup always continues past this check.
            if(!this.finishAndSaveMediaState()) {
                return;
            }
            // Normal startup
            String manufacturerLog = "CHECK: android.os.Build.MANUFACTURER: " + Build.MANUFACTURER + ", android.os.Build.MODEL:" + Build.MODEL;
            String partnerLog = "CHECK: GarraBexServiceConstants.PARTNER: " + BrandConstants.brand;
            String amazonLog = "CHECK: deviceController.isAmazonDevice(): " + this.deviceController.isAmazonDevice();
            // The flag defaults to true, so a first install with nothing stored passes. A stored
            // false is set back to true before exiting, so the next launch starts normally instead
            // of exiting again.
            boolean bShutDownCleanly = mSharedPreferences.getBoolean("appWasShutdownCleanly", true);
            if (!bShutDownCleanly) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("appWasShutdownCleanly", true);
                editor.apply();
                this.exitApplication();
            } else {
                // The search preference defaults to true. The active zone is reset to ZONE_0 and
                // the service-to-zone map cleared, so each initial run starts with no zone
                // assignments.
                boolean bSearchOnStartup = mSharedPreferences.getBoolean("SearchForNotSetupDevicesOnStartup", true);
                this.appPreferences.setSearchOnStartup(bSearchOnStartup);
                this.appPreferences.setZone(ZoneId.ZONE_0);
                this.appPreferences.clearServiceZoneMap();
                LocalMediaRepository.getInstance().initialize(this.getApplicationContext());

                // The migration screen is pushed before the startup route below and without
                // animation. popPresetMigrationFragment removes it when the migration broadcast
                // arrives and then may reopen the start panel.
                if (PresetMigrator.needsMigration(this.getApplication())) {
                    Fragment migrationFragment = new PresetMigrationFragment();
                    this.replaceFragment(migrationFragment, "com.solrovia.garrabex.preset.preset_migration_fragment", true);
                }

                // Exactly one of the three routes runs. The driver launch wins over the second
                // flag, and the splash route, which starts the EULA and onboarding chain, is the
                // default.
                if (bStartedFromDriver) {
                    this.dialogShown = true;
                    this.checkSetupState();
                } else if(bTransitionToAlexaSetup) {
                    this.checkDeviceListOnStart();
                } else {
                    this.transitionToSplashScreen();
                }
                // The media source sign-in and the network search start after the route is chosen,
                // whichever route it was, so every initial run starts both.
                new DlnaMediaSource().ensureSignedIn(this.getApplicationContext(), null, null);
                DLNASingleton.getInstance().startSearch();
                // So do the phone's web server, from which the updater serves the speakers their
                // update files, and the app version check; a newer app is offered for download.
                startService(new Intent(this, UpdateServerService.class));
                // The callback result is cast to Boolean and only true leads to a dialog. onError
                // is empty, so a failed check leaves startup unchanged.
                new PhilipsSdk(this, "8.7.1.1491").startChecks(new IPhilipsCallback() {
                    @Override
                    public void onError(Exception error) {
                    }

                    @Override
                    public void onSuccess(Object updateAvailable) {
                        if ((Boolean) updateAvailable) {
                            // The dialog works with fragments, so it is posted to the UI thread in
                            // case the callback arrives on another thread. showAppUpdateDialog
                            // then guards against a saved state and against a duplicate dialog.
                            runOnUiThread(() -> showAppUpdateDialog());
                        }
                    }
                });
            }
        }
    }

    /**
     * This function will show the AlleRenDisbandFragment
     * @param extras The arguments for the fragment
     */
    private void showAlleRenDisbandFragment(Bundle extras) {
        Fragment fragment = new AlleRenDisbandFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "AlleRenDisbandFragmentTag", false);
    }

    private void showRenvoRoDeleteProgress(SpeakerLayout layout, boolean POP_BACKSTACK) {

        AbstractRearChannelDeleteFragment fragment=null;

        // Single-rear layouts get the one-rear delete screen; two-rear and
        // single-receiver-two-rear layouts share the two-rear progress screen. POP_BACKSTACK comes
        // from the UpdateEntry extra of the delete broadcast and is passed to the factory
        // unchanged.
        switch (layout.getSetupType()) {
            case SINGLE_REAR_SETUP:
                fragment= RearChannelOneRearDeleteFragment.newInstance(layout, POP_BACKSTACK);
                break;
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
        // Acts only when the activity is finishing without having gone through the normal exit,
        // where isExiting would be true. A configuration change does not finish the activity, so
        // resources survive a rotation.
        if(!isAppCompletelyKilled() && this.isFinishing()) {
            StringBuilder message = new StringBuilder();
            message.append("MainActivity - we were killed without calling completelyKillTheApp(), so manually cleaning!!! ");
            message.append("[");
            message.append(this);
            message.append("]");
            CloseConstants.CloseOption closeOption = CloseConstants.defaultCloseOption;
            // Resources are released for CLOSE_ON_MAIN_MENU and for CLOSE_ALL; any other close
            // option keeps them. For example, with CLOSE_ALL the outer test passes because it is
            // not CLOSE_ON_MAIN_MENU, the inner test matches, and releaseAllResources runs.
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
        fragment.setArguments(bundle);
        this.replaceFragment(fragment, "AlleRenDisbandSpeakerListFragmentTag", false);
    }

    private void showRenvoRoEditDistance(SpeakerLayout layout) {
        RearChannelDistanceBase fragment=null;
        // Single-rear layouts get the one-rear list, both two-rear kinds share the two-rear list,
        // and any other type throws below. The receiver only calls this for non-null layouts that
        // have a main device and pass isSurroundSetup.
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
        if(fragment==null) {
            throw new IllegalStateException("Invalid Setup Type");
        }
        else {
            replaceFragment(fragment, "RenvoRoEditDistanceFragment", false);
        }
    }

    private void routeStartupScreen() {
        // Checked in priority order, and only the first matching branch runs. An app update
        // session other than NO_UPDATE, or a running speaker software update, leads to the update
        // screen after the startup screen on top has been popped.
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
            if(!this.isActivityOnTop(SetupSuccessActivity.class)) {
                this.showStartupSequence();
                ActivityTransitions.startActivity(this, SetupSuccessActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
            }
        }
        else {
            this.showStartupSequence();

            // The start panel expands only when nothing is playing, no update is awaited, and the
            // module or loading screen is current, so it never opens over another screen.
            if(!this.isAnyZonePlaying() && !this.isWaitingForUpdate) {
                String currentFragmentName = this.getCurrentFragmentName();
                if(currentFragmentName.equals("ModuleFragment") || currentFragmentName.equals("startup.LoadingFragment")) {
                    this.loadingController.expandPanel();
                }
            }

            List newDevices = this.deviceController.getAvailableDevices();
            // Newly found devices are offered once. setUpdateRequired(true) is stored before
            // filtering, so later calls skip this block while the flag stays set, even when the
            // filtered list is empty and no dialog appears.
            if(newDevices != null && newDevices.size() > 0 && !this.appPreferences.isUpdateRequired()) {
                this.appPreferences.setUpdateRequired(true);
                ArrayList availableDevices = this.appPreferences.filterAvailableDevices(newDevices);

                if(availableDevices.size() > 0) {
                    new RenameDialogFragment().showDevicesDialog(this, availableDevices);
                }
            }
        }
    }

    private void showAlleRenFragment() {
        // With at least one setup the list screen is shown, otherwise the intro. In both cases an
        // existing copy on the back stack is reused by popping back to it. A new copy is pushed
        // only after popping back to SettingsFragment, so it sits directly above settings.
        if(this.deviceController.getAlleRenSetups().size() > 0) {
            if(this.fragmentManager.findFragmentByTag("AlleRenListFragmentTag") != null) {
                this.popBackStackTo("AlleRenListFragmentTag");
            }
            else {
                this.popBackStackTo("SettingsFragment");
                this.showAlleRenListFragment();
            }
        }
        else if(this.fragmentManager.findFragmentByTag("AlleRenIntroFragmentTag") != null) {
            this.popBackStackTo("AlleRenIntroFragmentTag");
        }
        else {
            this.popBackStackTo("SettingsFragment");
            this.replaceFragment(new AlleRenSetupIntroFragment(), "AlleRenIntroFragmentTag", false);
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
        // Uses the same type mapping and exception as showRenvoRoEditDistance, with the level list
        // screens in place of the distance ones.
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
        if(fragment==null) {
            throw new IllegalStateException("Invalid Setup Type");
        }
        else {
            replaceFragment(fragment, "RenvoRoEditLevelFragment", false);
        }
    }

    private void showDishMusicInstruction() {
        // Despite its name, this only removes the music instruction screen when it is the top
        // entry; showStartupSequence uses it to clear that step.
        this.popFragmentIfOnTop("startup.DishMusicInstructionFragment");
    }

    private void showAlleRenPairingFailure(Bundle extras) {
        // The pairing failure screen is the intro fragment class under its own tag, with the
        // broadcast's extras as its arguments.
        Fragment fragment = new AlleRenIntroFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "AlleRenParingFailureFragment", false);
    }

    private void showRenvoRoList(boolean disbandSetup) {
        // disbandSetup comes from the UpdateEntry extra of the list broadcast.
        replaceFragment(RearChannelListFragment.newInstance(disbandSetup), "RenvoRoListFragment", false);
    }


    /**
     * Device controller singleton, assigned first thing in onCreate. getController,
     * getDeviceManager, getServiceConnector and getDeviceController all return this same
     * reference.
     */
    private GarraBexController deviceController;
    private PlayerFacade audioController;
    private FragmentManager fragmentManager;
    private ApplicationSingleton appPreferences;
    /**
     * Holds the ZonePanel created in initMainView: the start panel that collapsePanel,
     * expandPanel, getPanelState and refreshPanel act on.
     */
    private ZonePanel loadingController;
    /** The source browser request waiting for the start panel to be hidden. */
    private Intent pendingSourceBrowser;
    /**
     * Search worker from startSearchThreadIfIdle. While it is non-null and alive a wait is in
     * progress; the worker sets it back to null when it ends normally.
     */
    private Thread worker;
    private UpdateManager updateManager;
    /**
     * Setup controller singleton; releaseAllResources resets it through resetAll.
     */
    private WifiSetupController sessionManager;

    /**
     * Returns true once every listed update has reached a final state.
     */
    private boolean hasPendingUpdates() {
        boolean pendingUpdates = false;
        List<UpdateStatus> list = updateManager.getUpdateList();
        for (int i = 0; i < list.size(); i++) {
            UpdateStatus item = list.get(i);
            UpdateEnum progress = item.getUpdateState();
            // An update counts as pending unless it is COMPLETE, FAILURE,
            // UPDATE_FAILED_TO_INITIALIZE, DEVICE_UNAVAILABLE or TIMEOUT. A list [COMPLETE,
            // TIMEOUT] returns true; one still-running entry stops the loop and the method returns
            // false; an empty list returns true.
            if (progress != UpdateEnum.COMPLETE
                    && progress != UpdateEnum.FAILURE
                    && progress != UpdateEnum.UPDATE_FAILED_TO_INITIALIZE
                    && progress != UpdateEnum.DEVICE_UNAVAILABLE
                    && progress != UpdateEnum.TIMEOUT) {
                pendingUpdates = true;
                break;
            }
        }
        return !pendingUpdates;
    }

    private void showAlleRenDisbandError(SpeakerLayout speakerLayout, SetupOptions.DisbandingError errorType, AlleRenSetupDisbandViewModel alleRenSetupDisbandViewModel) {
        // The rear layout is stored under a key ending in a space. The restart-required case in
        // the receiver reads the same spaced key, so the two must change together.
        Fragment newFragment = new AlleRenSetupDisbandFragment();

        Bundle newBundle = new Bundle();
        newBundle.putSerializable("alleRenSetupDisbandingErrorEnum", errorType);
        newBundle.putSerializable("alleRenSetupGarraBexRearMasterDevice ", speakerLayout);
        newBundle.putSerializable("alleRenSetupDisbandViewModel", alleRenSetupDisbandViewModel);
        newFragment.setArguments(newBundle);

        replaceFragment(newFragment, "AlleRenRestartRequiredFragmentTag", false);
    }

    private void showRenvoRoRearSetup(boolean creatingStereoPair, int rearReceiverCount) {
        // Same tag as showRenvoRoRearSpeakerSetup, but built with the factory, which carries the
        // stereo-pair flag and the receiver count from the one-rear broadcast.
        replaceFragment(OneRearSetupFragment.newInstance(creatingStereoPair, rearReceiverCount), "RenvoRoRearSetupFragment", false);
    }

    private static boolean isFirstIntroRun(ApplicationSingleton appPreferences) {
        // Has a side effect: whenever the intro is pending, the stored previous intro version code
        // is overwritten with 7 before true is returned. The caller passes the result to
        // shouldShowUserIntro as the force flag.
        boolean firstIntroRun = appPreferences.isIntroPending();
        if (firstIntroRun) {
            appPreferences.putIntPref("com.solrovia.garrabex.previous_intro_version_code_key", 7);
        }
        return firstIntroRun;
    }

    private void showHardwarePresets() {
        // Pops the preset screen if it is on top. The device-not-found dialog uses this, so
        // confirming or backing out of that dialog leaves the preset screen.
        popFragmentIfOnTop("preset.ui.SelriFenFragment");
    }

    private void showAlleRenSelectSoundbar() {
        SourceSetupFragment myFragment = new SourceSetupFragment();
        replaceFragment(myFragment, "AlleRenSelectSoundbarFragmentTag", false);
    }

    private void showRenvoRoReceiverSetup() {
        replaceFragment(new SingleRearSetupFragment(), "RenvoRoReceiverSetupFragment", false);
    }

    /**
     * Static bridge into a private method; handleSearchReset shows the about screen.
     */
    static void accessHandleSearchReset(MainActivity activity) {
        activity.handleSearchReset();
    }

    /**
     * Returns true when the user intro has not been finished yet, or when it is forced.
     */
    private static boolean shouldShowUserIntro(SharedPreferences sp, boolean forceIntro) {
        // A fresh install has no userIntroFinished key, so the default false makes this true. Once
        // the intro stores true, only forceIntro can bring the intro back.
        return !sp.getBoolean("userIntroFinished", false) || forceIntro;
    }

    private void popDownloadPhilipsChinaFragment() {
        // Needs more than one entry, so the bottom screen is never popped here.
        int numFragments = fragmentManager.getBackStackEntryCount();
        if(numFragments > 1) {
            FragmentManager.BackStackEntry lastFragment = fragmentManager.getBackStackEntryAt(numFragments-1);
            if (lastFragment.getName().equals("DownloadPhilipsChinaAppFragment")) {
                fragmentManager.popBackStack();
            }
        }
        // Runs even when nothing was popped, forcing every queued transaction to finish now so
        // that the receiver's following steps see the real top entry.
        fragmentManager.executePendingTransactions();
    }

    private void showAlleRenSettingUp() {
        replaceFragment(new AlleRenSettingUpFragment(), "AlleRenSettingUpFragmentTag", false);
    }

    private void showRenvoRoRename(SpeakerLayout speakerLayout) {
        replaceFragment(RenvoRoRenameFragment.newInstance(speakerLayout), "RenvoRoRenameFragment", false);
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
        // Both conditions must be clear before any worker is considered.
        if(!hasSession && !hasUpdates) {
            // At most one worker runs at a time; a new one is made only when none exists or the
            // previous one has ended.
            if (worker == null || worker.isAlive() == false) {
                // Devices are checked now and again after the wait, so a worker is created only
                // while the list is null or empty.
                if (deviceController.getDevices() == null || deviceController.getDevices().isEmpty()) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Waits 5000 ms on the worker thread, never the UI thread, giving
                                // discovery time to report devices before the search screen is
                                // offered.
                                Thread.sleep(5000);
                                // Re-checked after the wait; devices found during those five
                                // seconds end the worker without showing anything.
                                if (deviceController.getDevices() == null || deviceController.getDevices().isEmpty()) {
                                    String tag = getCurrentFragmentTag(MainActivity.this);
                                    // getCurrentFragmentTag reads the back stack from this worker
                                    // thread. When the search screen is already on top, nothing
                                    // further happens.
                                    if (tag.equals("startup.SearchFragment") == false) {
                                        // Restarts the controller's discovery only when it is
                                        // suspended. This happens on the worker thread, before any
                                        // UI work is posted.
                                        if (getServiceConnector(MainActivity.this).isControllerSuspended()) {
                                            getServiceConnector(MainActivity.this).restartController();
                                        }
                                        // Nothing is posted once the activity is finishing or
                                        // destroyed, so the UI step never runs against a dead
                                        // activity.
                                        if (!isFinishing() && !isDestroyed()) {
                                            runOnUiThread(() -> {
                                                checkSearchIntent();
                                            });
                                        }
                                    }
                                }
                                // Clearing the reference lets the next zone event start a fresh
                                // worker. This line is skipped when the sleep is interrupted,
                                // because control jumps to the catch block.
                                setRefreshThread(MainActivity.this, null);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        private void checkSearchIntent() {
                            // Before the first onResume the search request is queued in the
                            // pending intents instead of shown. The loop skips adding it when the
                            // same action is already queued, so several workers leave one copy.
                            // onResume later replays it, and the receiver's search case shows the
                            // screen.
                            if (!isSetupComplete(MainActivity.this)) {
                                ArrayList<Intent> intents = getDeviceList(MainActivity.this);
                                boolean found = false;
                                for (Intent intent : intents) {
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
        // Pops the TV setup step if it is on top; part of showStartupSequence.
        popFragmentIfOnTop("PhilipsTVSetupFragment");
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
        // The tag comes from the distance broadcast, so this one fragment class can sit on the
        // back stack under different names. Arguments are positional: sourceName receives the
        // broadcast's distance string, creatingStereoPair its proceed-to-preview flag, and
        // rearSpeakerType its display type.
        replaceFragment(RearChannelDistanceFragment.newInstance(deviceGroup, speakerType, rearSpeakerType, setupType, sourceName,
                creatingStereoPair), tag, false);
    }

    private void popPresetMigrationFragment() {
        int numFragments = fragmentManager.getBackStackEntryCount();
        // Acts only with more than one entry. The top is popped when it is the migration screen;
        // then the start panel expands if the module screen is current and nothing is playing.
        // Because the pop is asynchronous, getCurrentFragmentName still returns the entry that was
        // on top before it.
        if(numFragments > 1) {
            FragmentManager.BackStackEntry lastFragment = fragmentManager.getBackStackEntryAt(numFragments-1);
            if (lastFragment.getName().equals("com.solrovia.garrabex.preset.preset_migration_fragment")) {
                fragmentManager.popBackStack();
            }
            if(getCurrentFragmentName().equals("ModuleFragment") && isAnyZonePlaying() == false) {
                loadingController.expandPanel();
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
        // SETUP_TYPE_ONE_REAR uses the factory with a rear receiver, passing the side device, the
        // 5.1 device and the receiver count. SETUP_TYPE_TWO_REAR uses the factory without one,
        // passing side, left and right. Any other value leaves the fragment null and throws below;
        // a null setupType makes the switch itself throw NullPointerException.
        switch (setupType) {
            case SETUP_TYPE_ONE_REAR:
                fragment = RearChannelSpeakerSelectionFragment.newInstanceWithRearReceiver(defaultRenvoRoSeparateRearsSpeakerType, setupType, deviceGroupSide, deviceGroup5_1,
                        creatingStereoPair, renvoRoSourceName, rearReceiverCount);
                break;
            case SETUP_TYPE_TWO_REAR:
                fragment = RearChannelSpeakerSelectionFragment.newInstanceNoRearReceiver(defaultRenvoRoSeparateRearsSpeakerType, setupType, deviceGroupSide, deviceGroupLeft,
                        deviceGroupRight, renvoRoSourceName);
                break;
        }
        if (fragment == null) {
            throw new IllegalStateException("Invalid Setup Type [" + setupType + "]");
        }

        replaceFragment(fragment, "RenvoRoSelectSpeakerFragment", false);
    }

    private void showStartupSequence() {
        // Each call pops only when its own tag is on top. popBackStack is asynchronous, so the
        // later calls still see the same top entry, and one run removes at most the one startup
        // screen that was on top when it began.
        showWelcomeFragment();
        showStartupPermissionFragment();
        showPhilipsTVSetup();
        showDishMusicInstruction();
        popFragmentIfOnTop("startup.EULAFragment");
    }

    private void showAlleRenSetupSuccess(SetupState setupState) {
        Fragment fragment = new AlleRenSetupSuccessFragment();
        Bundle args = new Bundle();
        args.putSerializable("alleRenSetup", setupState);
        fragment.setArguments(args);

        replaceFragment(fragment, "AlleRenSetupSuccessFragmentTag", false);
    }

    private void showRenvoRoSetup() {
        // The tag differs from the class name; lookups of this screen must use
        // RenvoRoSetupFragment.
        replaceFragment(new SurroundSetupChoiceFragment(), "RenvoRoSetupFragment", false);
    }

    private void showStartupSearchFragment() {
        popFragmentIfOnTop("startup.SearchFragment");
    }

    private void showStartupPermissionFragment() {
        // The permission step's tag uses the full package prefix, unlike the other startup tags,
        // so the startup. prefix test in onStartupFragmentComplete never matches it.
        popFragmentIfOnTop("com.solrovia.garrabex.startup.StartupPermissionFragment");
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
        // One rear uses the side and 5.1 devices with the left level and the 5.1 level; two rear
        // uses side, left and right with three levels. The receiver fills the slots in order: the
        // front device arrives as the side device and the rear device as the 5.1 device, and the
        // front, left, right and rear distances arrive as renvoRoDTSLeftLevel,
        // renvoRoDTSRightLevel, renvoRoChannelLSDSDTSLevel and renvoRoChannel51SDDTSLevel.
        switch (setupType) {
            case SETUP_TYPE_ONE_REAR:
                fragment = OneRearSetupProgressFragment.newInstance(deviceGroupSide, deviceGroup5_1, renvoRoDTSLeftLevel, renvoRoChannel51SDDTSLevel, creatingStereoPair, rearReceiverCount);
                break;
            case SETUP_TYPE_TWO_REAR:
                fragment = TwoRearSetupProgressFragment.newInstance(deviceGroupSide, deviceGroupLeft, deviceGroupRight, renvoRoDTSLeftLevel, renvoRoDTSRightLevel,
                        renvoRoChannelLSDSDTSLevel);
                break;
        }
        if (fragment == null) {
            throw new IllegalStateException("Invalid Setup Type [" + setupType + "]");
        }
        replaceFragment(fragment, "RenvoRoSetupProgressFragment", false);
    }

    private void showWelcomeFragment() {
        popFragmentIfOnTop("startup.WelcomeFragment");
    }

    private void popBackStackTo(String fragmentTag) {
        int numFragments = fragmentManager.getBackStackEntryCount();
        // With one or no entries nothing is popped, so the bottom screen always stays. Flag 0 pops
        // everything above the named entry but keeps that entry, and a name not on the stack pops
        // nothing. Example: stack [startup.LoadingFragment, ModuleFragment, SettingsFragment,
        // AlleRenListFragmentTag] with tag SettingsFragment leaves the first three.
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

    private void sendCloseActivityIntent(String extra) {
        // Sent through the local broadcast manager, so only receivers registered with it in this
        // process get it. The extra is added only when non-null; onBeforeExit and
        // minimizeApplication both pass null.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.action.close_activity");
        if (extra != null) {
            intent.putExtra("com.solrovia.garrabex.extra.close_activity", extra);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    public void openAddSpeaker() {
        // Wi-Fi is checked first. With Wi-Fi connected, a non-zero getPendingCount shows a toast
        // instead of starting setup. Otherwise the setup step is reset to the fresh-setup start
        // before the instructions activity opens.
        if ((deviceController.isWifiConnected())) {
            if (deviceController.getPendingCount() != 0) {
                Toast.makeText(getApplicationContext(), StringResourceIds.setupUnavailableMessage, Toast.LENGTH_SHORT).show();
            } else {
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
        replaceFragment(new CheckLeftSpeakerFragment(), "RenvoRoSwitchLeftRightSpeakerFragment", false);
    }

    private void proceedToAlexaActivity(boolean enteredFromSetup, ArrayList deviceList) {
        // Same two gates as openAddSpeaker, in the same order: no Wi-Fi shows the network dialog,
        // a non-zero pending count shows the toast, and only after both pass does the next
        // activity start with the two extras.
        if (!deviceController.isWifiConnected()) {
            showNetworkUnavailableDialog();
        } else if (deviceController.getPendingCount() != 0) {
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
        replaceFragment(new OneRearSetupFragment(), "RenvoRoRearSetupFragment", false);
    }

    /**
     * Removes stored presets whose music service is no longer shown in the menu.
     */
    private void copyDeviceListInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new plain thread so repository reads and deletes stay off the UI
                // thread; nothing reports back when it ends.
                PresetRepository repository = new PresetRepository(getApplication());
                List<Preset> presetList = repository.getAllPresets();
                if (presetList != null) {
                    for (Preset preset : presetList) {
                        String source = preset.getAudioContentSourceDescription();
                        // A preset whose source maps to no service type is kept. Only presets
                        // whose mapped service is no longer shown in the menu are deleted; a
                        // source mapping to null always stays.
                        ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getServiceForSource(MediaSource.fromDisplayName(source));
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

    static void accessShowStereoNameFragment(MainActivity activity, DeviceGroup garraBexGroup, DeviceGroup garraBexRearDevice, DeviceGroup oldGarraBexGroup, DeviceGroup oldGarraBexRearDevice, String rearDeviceName) {
        // Arguments are forwarded in order: the first goes to the device slot, and the next four
        // fill the left, right, mode-three and return-tag slots of showStereoNameFragment.
        activity.showStereoNameFragment(garraBexGroup, garraBexRearDevice, oldGarraBexGroup, oldGarraBexRearDevice, rearDeviceName);
    }

    private void openSupportPage() {
        // The page opens through ApplicationSingleton.openUri, like the other external pages in
        // this class.
        String supportUrl = "http://www.vendor.example/support/trouble_shooting.html";
        Uri url = Uri.parse(supportUrl);
        ApplicationSingleton.openUri(this, url);
    }

    private void showModuleFragment() {
        replaceFragment(new ModuleFragment(), "ModuleFragment", false);
    }

    /**
     * Opens the named module screen: pops back to it when it is on the back stack, else shows the
     * module list.
     */
    @Override
    protected void openModule(String moduleName) {
        // Any name that is not on the stack, other than ModuleFragment, is ignored.
        if (fragmentManager.findFragmentByTag(moduleName) != null) {
            popBackStackTo(moduleName);
        } else if ("ModuleFragment".equals(moduleName)) {
            showModuleFragment();
        }
    }

    private void showStereoTryAgain(ControllerState stereoSetup, boolean masterDevicePairingFailed) {
        Fragment fragment = new StereoTryAgainFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
        args.putBoolean("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", masterDevicePairingFailed);
        fragment.setArguments(args);

        replaceFragment(fragment, "StereoTryAgainFragment", true);
    }

    /**
     * Static accessors like this let the anonymous receiver, listeners and worker reach private
     * state through the activity they are given.
     */
    static ApplicationSingleton getAppPreferences(MainActivity activity) {
        return activity.appPreferences;
    }

    static void accessShowStereoFragment(MainActivity activity, ControllerState garraBexStereoState) {
        activity.showStereoFragment(garraBexStereoState);
    }

    private void startMultipleDevicesSetup() {
        // Only the Wi-Fi gate applies here, unlike openAddSpeaker, which also checks the pending
        // count.
        if (!deviceController.isWifiConnected()) {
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
        if(numFragments > 1) {
            // The duplicate check only runs with more than one entry; with a single entry the
            // screen is always pushed.
            if (fragmentManager.getBackStackEntryAt(numFragments - 1).getName().equals("UpdateAvailableFragment")) {
                return;
            }
        }
        // The three overlay panels are closed first so they do not cover the update screen.
        dismissPanels();
        UpdateGarraBexDeviceSoftwareFragment myFragment = new UpdateGarraBexDeviceSoftwareFragment();

        replaceFragment(myFragment, "UpdateAvailableFragment", false);
    }

    static GarraBexController getDeviceController(MainActivity activity) {
        return activity.deviceController;
    }

    static void accessShowSetupFragment(MainActivity activity, DeviceGroup deviceGroup, int rearSetupType, int rearReceiversCount, ControllerState stereoController) {
        // Forwarded by position: rearSetupType lands in the illustration text slot and
        // rearReceiversCount in the illustration image slot of showSetupFragment.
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
            // Counts whole days since the stored time, truncated by integer division. Example: 40
            // days ago gives 3456000000 / 86400000 = 40, which is above 30, so the result is true;
            // 30.9 days gives 30, which is not above 30, so false. With no stored value the
            // default 0 measures from the epoch, so a first open returns true.
            long days = (currentTime - appPreferences.getAppPreferenceLong("com.solrovia.garrabex.preference.LAST_TIME_DISH_APP_OPENED", 0L))
                    / 86400000L;
            if (days > 30L) {
                dish = true;
            }
            new StringBuilder().append("displayDishMusicInstructions - differenceDays: ").append(days).append(", > 30? ")
                    .append(dish);
            // The current time is stored on every call, whatever the result, so another call
            // within 30 days returns false; calling this merely to test also restarts the period.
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
        dismissPanels();
        UpdateGarraBexDeviceSoftwareFragment myFragment = new UpdateGarraBexDeviceSoftwareFragment();

        replaceFragment(myFragment, "UpdateGarraBexDeviceSoftwareFragment", false);
    }

    static FragmentManager getMainFragmentManager(MainActivity activity) {
        return activity.fragmentManager;
    }

    /**
     * Returns true for the Philips brand when the app was last opened more than 30 days ago,
     * and stores the current time as the last opening.
     */
    private boolean shouldDisplayPhilipsTVSetup() {
        boolean philips = false;
        // Same 30-day rule as the instruction check above, with its own stored timestamp, so the
        // two prompts are timed independently.
        if(BrandConstants.brand == Brand.PHILIPS) {
            long currentTime = System.currentTimeMillis();
            long days = (currentTime - appPreferences.getAppPreferenceLong("com.solrovia.garrabex.preference.LAST_TIME_PHILIPS_APP_OPENED", 0L))
                    / 86400000L;
            if (days > 30L) {
                philips = true;
            }
            new StringBuilder().append("displayPhilipsTVSetup - differenceDays: ").append(days).append(", > 30? ")
                    .append(philips);
            appPreferences.putLongPref("com.solrovia.garrabex.preference.LAST_TIME_PHILIPS_APP_OPENED", currentTime);
        }

        return philips;
    }

    private void showDeviceSetupFragment() {
        if (!deviceController.isWifiConnected()) {
            showNetworkUnavailableDialog();
        }
        else {
            ActivityTransitions.startActivity(this, SetupOneDeviceDetectedActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT);
        }
    }

    /**
     * Permission checker singleton; the startup chain and the permission broadcast ask it whether
     * the startup permission screen is still needed.
     */
    private PermissionChecker appEventBus;

    /**
     * Assigned in preInitialize before super.onCreate, and again in onCreate just before the
     * receiver is registered.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Permission helper for the phone state request. It is built in
     * requestReadPhoneStatePermission, restored from and saved into the instance state, and fed
     * every permission result.
     */
    private RuntimePermissionsHelper pendingNavigator;

    /**
     * Holds the AlertDialog built by showErrorDialog(String). It is dismissed before a new dialog
     * replaces it and in onDestroy, and whether it is showing is saved with the instance state.
     */
    private AlertDialog actionBar;

    // Presenters
    public ZoneVolumePanel zoneVolumePanel;
    public SpeakerDeviceList speakerController;
    /**
     * Created from the application context in onCreate, before the brought-to-front check; it
     * shows the stream-from warning sheet.
     */
    public SpeakerDialogs dialogHelper;

    // Strings
    private String appErrorMessage;

    // Boolean Flags
    private boolean setupComplete;
    /**
     * Stops openWifiActivity from starting the Wi-Fi screen twice. It is set when that screen
     * starts and cleared in every onResume.
     */
    private boolean isSetupRunning = false;
    /**
     * True from onResume to onPause, and onZoneEvent ignores events while it is false.
     * setZoneChangePending and setSettingsLaunchPending also write this same field.
     */
    private boolean pendingNavigation;
    private boolean pauseDuringCallEnabled = false;
    /**
     * Set for a driver launch. When the user backs out of settings with it set, returnToDriver is
     * called and the flag is cleared.
     */
    private boolean dialogShown;
    /**
     * Read from the launch intent in onCreate before initializeApp. While true, the splash route
     * skips the startup chain and routeStartupScreen does not expand the start panel.
     */
    private boolean isWaitingForUpdate = false;

    /**
     * Action and extra keys shared by broadcastErrorDialog, which sends them, and the receiver
     * case that reads them back to show the error dialog fragment.
     */
    static class ErrorDialogType {
        final static String ERROR_DIALOG_FRAGMENT_BROADCAST = "com.solrovia.garrabex.speaker.garrabex_error_dialog_fragment";
        final static String GARRABEX_ERROR_CODE_ARG = "com.solrovia.garrabex.extra.garrabex_error_enum";
        final static String GARRABEX_ZONE_LAST_ACTIVE_ARG = "com.solrovia.garrabex.extra.garrabex_zone_enum";
    }

    // Error Dialog Constants
    public static final String ERROR_DIALOG_PREFIX = "com.solrovia.garrabex.error_dialog";
    /**
     * showErrorDialog(String) switches on these values. handleInternetConnectionLost passes a
     * literal equal to this constant, so it lands in the same case.
     */
    public static final String ERROR_DIALOG_SERVICE_DEACTIVATED_PLAYBACK = ERROR_DIALOG_PREFIX + "_internet_connection_lost";
    public static final String ERROR_DIALOG_SERVICE_IN_USE_BY_OTHER_ZONE = ERROR_DIALOG_PREFIX + "_service_in_use_by_other_zone";
    public static final String ERROR_DIALOG_HARDWARE_PRESET_SUPPORTED_DEVICE_NOT_FOUND
            = ERROR_DIALOG_PREFIX + "_hardware_preset_supported_device_not_found";

    /**
     * Used by showNetworkUnavailableDialog for the Wi-Fi lost dialog.
     */
    private static final String ERROR_DIALOG_WIFI_LOST_VALUE
            = ERROR_DIALOG_PREFIX + "_wifi_lost";

    //**************************************** Error Dialog Methods ***********************************************//

    private void showGarraBexErrorDialog(ErrorType errorType, ZoneId zoneId) {
        // A non-cancelable dialog fragment shown through the fragment manager; the error type and
        // zone travel as serializable arguments.
        ErrorDialogFragment garrabexErrorDialog = new ErrorDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ErrorDialogType.GARRABEX_ERROR_CODE_ARG, errorType);
        bundle.putSerializable(ErrorDialogType.GARRABEX_ZONE_LAST_ACTIVE_ARG, zoneId);
        garrabexErrorDialog.setArguments(bundle);
        garrabexErrorDialog.setCancelable(false);
        garrabexErrorDialog.show(fragmentManager, "GarraBexErrorDialogFragment");
    }

    private void initHomePresenter() {
        // Also called from onRestoreInstanceState when the volume panel is still null.
        View view = findViewById(ViewIds.zone_volume_panel);
        (zoneVolumePanel = new ZoneVolumePanel(this, view, this)).setupViews();
    }

    // Accessors used by inner classes and other parts of this class
    static LocalBroadcastManager getBroadcastManager(MainActivity activity) {
        return activity.localBroadcastManager;
    }

    private boolean shouldShowWelcomeScreen() {
        // Defaults to true, so the welcome screen is offered until the preference is stored as
        // false.
        return appPreferences.getBooleanPref("showWelcomeScreenPreference", true);
    }

    private void openTermsOfUse() {
        ApplicationSingleton.openUri(this, Uri.parse("https://app.example/toc/terms.html"));
    }

    private void showGroupRenameFragment(SpeakerGroup group) {
        Fragment garraBexGroupNameFragment = new GroupNameFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.garrabex_group_rename_serializable_arg", group);
        garraBexGroupNameFragment.setArguments(bundle);
        replaceFragment(garraBexGroupNameFragment, "GarraBexGroupNameFragment", false);
    }

    private void showChinaAppDownloadFragment() {
        // Pushed by the update dialog's positive button; the download-complete case in the
        // receiver pops it again.
        replaceFragment(new CompanionAppDownloadFragment(), "DownloadPhilipsChinaAppFragment", false);
    }

    /**
     * Asks whether to download the newer app; yes opens the download screen.
     */
    private void showAppUpdateDialog() {
        // Showing a dialog fragment after the state is saved throws, so the request is dropped in
        // that case. The tag check stops a second result from stacking a second dialog.
        if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag("PhilipsChinaDialog") != null) {
            return;
        }
        Bundle args = new Bundle();
        // The dialog type is passed as the enum's ordinal, so the dialog has to decode it with the
        // same enum order.
        args.putInt("PHILIPS_DIALOG_TYPE", DownloadDialogFragment.DialogType.UPDATE_AVAILABLE.ordinal());
        // The first listener opens the download screen; the second only dismisses.
        DownloadDialogFragment dialog = new DownloadDialogFragment((d, which) -> showChinaAppDownloadFragment(), (d, which) -> d.dismiss());
        dialog.setArguments(args);
        dialog.show(fragmentManager, "PhilipsChinaDialog");
    }

    static ArrayList getDeviceList(MainActivity activity) {
        // Despite its name, this returns the pending intent queue, the same list getPendingIntents
        // returns.
        return activity.deviceList;
    }

    private void onModuleFragmentRequested() {
        // Serves the update-system action, checking Wi-Fi first, then for at least one device,
        // then the update session. Only when an update is available is the stack popped back to
        // ModuleFragment and the update screen shown; otherwise a toast says none is available.
        if (!deviceController.isWifiConnected()) {
            showEnableWifiDialog();
        } else if (deviceController.getDevices() == null || deviceController.getDevices().size() < 1) {
            Toast.makeText(getApplicationContext(), StringResourceIds.no_devices_found, Toast.LENGTH_SHORT).show();
        } else {
            // If there's an update available, show the Update Available Fragment, otherwise, let
            // the user know that there are no available updates.
            if (updateManager.getUpdateSession(null) != UpdateAvailability.NO_UPDATE) {
                popBackStackTo("ModuleFragment");
                showUpdateAvailableFragment();
            } else {
                Toast.makeText(getApplicationContext(), StringResourceIds.no_update_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showGroupSelectDeviceFragment(String groupName, SpeakerGroup groupForRegistration) {
        Fragment garrabexGroupsSelectDeviceFragment = new GarraBexGroupSelectDeviceFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg", groupName);
        bundle.putSerializable("com.solrovia.garrabex.speaker.garrabex_group_edit_serializable_arg", groupForRegistration);
        garrabexGroupsSelectDeviceFragment.setArguments(bundle);
        replaceFragment(garrabexGroupsSelectDeviceFragment, "GarraBexGroupSelectDeviceFragment", false);
    }

    private void showErrorDialog(final String errorMessageFlag) {
        // Only one error dialog is kept: the previous one is dismissed and dropped before the next
        // is built.
        if (actionBar != null) {
            actionBar.dismiss();
            actionBar = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setCancelable(false);
        // Default key handling: the search key is swallowed, back dismisses, and other keys are
        // left to normal handling. The preset case below replaces this listener.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Stored so that onSaveInstanceState can save it and onRestoreInstanceState can rebuild
        // the same dialog.
        appErrorMessage = errorMessageFlag;

        switch (errorMessageFlag) {
            case ERROR_DIALOG_HARDWARE_PRESET_SUPPORTED_DEVICE_NOT_FOUND: {
                builder.setTitle(StringResourceIds.preset_device_not_found_title);
                builder.setMessage(StringResourceIds.preset_device_not_found_message);
                // Replaces the default listener. Back dismisses and also pops the preset screen,
                // and every key is consumed because onKey always returns true.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            MainActivity.handlePresetDeviceNotFound(MainActivity.this);
                        }

                        return true;
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK leads to the same pop as back, so both ways out leave the preset
                        // screen.
                        MainActivity.handlePresetDeviceNotFound(MainActivity.this);
                    }
                });
                break;
            }
            // This case puts its break after the closing brace; the effect is the same as in the
            // other cases.
            case ERROR_DIALOG_WIFI_LOST_VALUE: {
                builder.setIcon(ResourceIds.ic_error);
                builder.setTitle(StringResourceIds.wifi_lost_title);
                builder.setMessage(StringResourceIds.wifi_lost_message);
                builder.setPositiveButton(android.R.string.ok, null);
            }
            break;
            case ERROR_DIALOG_SERVICE_DEACTIVATED_PLAYBACK: {
                builder.setIcon(ResourceIds.ic_error);
                builder.setTitle(StringResourceIds.internet_connection_lost_title);
                builder.setMessage(StringResourceIds.internet_connection_lost_message);
                builder.setPositiveButton(android.R.string.ok, null);
                break;
            }
            case ERROR_DIALOG_SERVICE_IN_USE_BY_OTHER_ZONE: {
                builder.setIcon(ResourceIds.ic_error);
                builder.setTitle(StringResourceIds.service_in_use_title);
                builder.setMessage(StringResourceIds.service_in_use_message);
                builder.setPositiveButton(android.R.string.ok, null);
                break;
            }
        }
        // A flag that matches no case still builds and shows a dialog, with no title, message or
        // button, only the default key listener.
        actionBar = builder.create();
        actionBar.show();
    }

    static PermissionChecker getAppEventBus(MainActivity activity) {
        return activity.appEventBus;
    }

    private String getCurrentFragmentName() {
        // Needs at least one back-stack entry; with none, getBackStackEntryAt(-1) throws. Callers
        // rely on the loading screen pushed by showInitialFragment keeping the stack non-empty.
        int entryCount = fragmentManager.getBackStackEntryCount();
        return fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
    }

    private void handleFragmentResult(String fragmentTag, Intent intent) {
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        // Returns when no fragment carries the tag, so a result meant for a screen that is no
        // longer present is dropped.
        if (fragment == null) {
            return;
        }
        // Only RenvoRoRearSetupFragment consumes a result here; any other tag is ignored.
        // Missing extras reach updateRearSetup as null.
        if (fragmentTag.equals("RenvoRoRearSetupFragment")) {
            DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg");
            String distance = intent.getStringExtra("com.solrovia.garrabex.surround_sound.distance_string_arg");
            SpeakerType deviceType = (SpeakerType) intent.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg");
            ((RenvoRoSetupFragment) fragment).selectSpeaker(deviceType, device, distance);
        }
    }

    private void showGarraBexGroupsFragment() {
        replaceFragment(new GroupsFragment(), "GarraBexGroupsFragment", false);
    }

    private boolean showNagScreenIfNeeded() {
        boolean nagShowing = false;
        // Applies to the two brands listed, and only while the completion preference, which
        // defaults to false, is not set. Returning true tells the caller to stop and wait for the
        // nag-complete broadcast.
        boolean nagScreenDisplayed = appPreferences.getBooleanPref("com.solrovia.garrabex.preference.NAG_SCREEN_DISPLAY_COMPLETE", false);
        Brand brand = BrandConstants.brand;
        if (brand != null && (brand == Brand.DEFINITIVE || brand == Brand.POLK_OMNI) && !nagScreenDisplayed) {
            showNagFragment();
            nagShowing = true;
        }
        return nagShowing;
    }

    static ZonePanel getLoadingController(MainActivity activity) {
        return activity.loadingController;
    }

    private void goToHomeScreen() {
        // When the controller's device check reports true, the task is moved back. Every other
        // device gets a home intent with FLAG_ACTIVITY_NEW_TASK, which leaves this task as it is.
        if (deviceController.isAmazonDevice()) {
            int sdkVersion = Build.VERSION.SDK_INT;
            new StringBuilder().append("MainActivity - goToHomeScreen - Amazon Device - SDK_INT: ").append(sdkVersion);
            moveTaskToBack(true);
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    private void onCleanupComplete() {}

    private void showPresetFragment() {
        replaceFragment(new PresetGridFragment(), "GarraBexPresetFragment", false);
    }

    private void broadcastErrorDialog(ErrorType errorType, ZoneId zoneId) {
        // This sends the same error type and zone extras as showGarraBexErrorDialog, but as a local
        // broadcast inside this process and not as a shown dialog.
        Intent intent = new Intent();
        intent.setAction(ErrorDialogType.ERROR_DIALOG_FRAGMENT_BROADCAST);
        intent.putExtra(ErrorDialogType.GARRABEX_ERROR_CODE_ARG, errorType);
        intent.putExtra(ErrorDialogType.GARRABEX_ZONE_LAST_ACTIVE_ARG, zoneId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static boolean isSetupComplete(MainActivity activity) {
        return activity.setupComplete;
    }

    // Waits for the first device discovery, then stops listening
    private void registerZoneListener() {
        deviceController.addConnectionListener(new ZoneEventListener() {
            // Kept on the listener so that a second event arriving before the removal below cannot
            // run the startup step again.
            boolean devicesFound = false;

            @Override
            public void onZoneEvent(ControllerEvent controllerEvent, String from, ZoneId zoneId) {
                switch (controllerEvent) {
                    case FOUND_DEVICES:
                    case NETWORK_HAS_CHANGED:
                        // Both found-devices and network-changed events trigger the check; all
                        // other events are ignored.
                        List devices = getDeviceManager(MainActivity.this).getDevices();
                        if (!devicesFound && devices != null && devices.size() > 0) {
                            devicesFound = true;
                            getDeviceManager(MainActivity.this).removeStateListener(this);
                            // If setup is not yet complete, the activity only records that a zone
                            // change is pending and skips the startup step. Anything acting on
                            // that flag must run after setup finishes.
                            if (!isSetupComplete(MainActivity.this)) {
                                setZoneChangePending(MainActivity.this, true);
                                return;
                            }
                            // Startup goes on from the device list step only when no device was
                            // just set up, so a size of zero triggers it.
                            if (getAppPreferences(MainActivity.this).getDeviceList().size() <= 0) {
                                // Re-enters the chain with every flag set except the device list
                                // one, so transitionToStartupStep goes straight to its last branch
                                // and, now that devices exist there, to finishStartup.
                                continueStartup(MainActivity.this, true, true, true, true, false, true, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showPowerSleepModeFragment() {
        replaceFragment(new PowerSleepModeFragment(), "PowerSleepModeFragment", false);
    }

    static boolean isWaitingForUpdate(MainActivity activity) {
        return activity.isWaitingForUpdate;
    }

    static void setRefreshThread(MainActivity activity, Thread worker) {
        activity.worker = worker;
    }

    private void requestReadPhoneStatePermission(Bundle savedInstanceState) {
        final ActionCallbacks callbacks = new ActionCallbacks() {
            @Override
            public void onBindActions() {
                // Bind callback: pause during calls starts out off.
                audioController.setPauseDuringCallEnabled(false);
            }

            @Override
            public void onUnbindActions() {
                // The denial path: pause during calls stays off, and the stored denied count rises
                // by one, for example from 2 to 3.
                audioController.setPauseDuringCallEnabled(false);
                int deniedCount = ApplicationSingleton.getInstance()
                        .getAppPreferenceInt("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", 0);
                ApplicationSingleton.getInstance()
                        .putIntPref("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", deniedCount + 1);
            }

            @Override
            public void onDataChanged() {
                // The grant path: pause during calls is turned on, other screens are told through
                // a local broadcast, and the player is told that the permission arrived.
                audioController.setPauseDuringCallEnabled(true);

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.action.pause_during_call_permission");
                MainActivity.getBroadcastManager(MainActivity.this).sendBroadcast(intent);

                audioController.onReadPhoneStateGranted();
            }
        };

        String[] perms = new String[]{
                "android.permission.READ_PHONE_STATE"
        };

        // Built once per onCreate with the key under which it keeps its state. On recreation the
        // saved state is restored, so a request already in progress is not lost.
        pendingNavigator = new RuntimePermissionsHelper(this, perms, callbacks, true,
                "com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state");
        if (savedInstanceState != null) {
            pendingNavigator.restoreState(savedInstanceState);
        }
    }

    private void setPauseDuringCall(boolean pauseDuringCallEnabled, boolean forceRequest) {
        // Reached from the read-phone-state broadcast. pendingNavigator exists by then because
        // onCreate builds it before the receiver is registered.
        this.pauseDuringCallEnabled = pauseDuringCallEnabled;
        // The enabled flag, force-request flag and message are all taken from the same arguments.
        // The helper's message therefore always matches the stored pauseDuringCallEnabled value.
        // A forced request skips the rationale and goes straight to the system prompt.
        pendingNavigator.setNewDialog(pauseDuringCallEnabled);
        pendingNavigator.setRationaleDisabled(forceRequest);
        pendingNavigator.checkPermissions(pauseDuringCallEnabled
                ? StringResourceIds.pause_during_call_enabled_message
                : StringResourceIds.pause_during_call_disabled_message);
    }

    private void showRenameAlexaFragment(String returnFragmentTag) {
        Fragment renameAlexaFragment = new RenameAlexaFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", returnFragmentTag);
        renameAlexaFragment.setArguments(bundle);
        replaceFragment(renameAlexaFragment, "RenameAlexaFragment", false);
    }

    static void setDialogShown(MainActivity activity, boolean dialogShown) {
        activity.dialogShown = dialogShown;
    }

    private boolean finishAndSaveMediaState() {
        // onCleanupComplete does nothing. The preferences then receive the device controller, the
        // player, the update manager, the setup controller and this activity, with false as the
        // last argument.
        onCleanupComplete();
        appPreferences.initializeAfterSetup(deviceController, audioController, updateManager, sessionManager, this, false);
        return true;
    }

    private void handleSearchReset() {
        // Despite the name, this pushes the about screen; showAbout and accessHandleSearchReset
        // both reach it.
        replaceFragment(new AboutFragment(), "AboutFragment", false);
    }

    private void showRenameChooseNameFragment(DeviceGroup device, String returnFragmentTag) {
        Fragment chooseNameFragment = new RenameFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", device);
        bundle.putString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", returnFragmentTag);
        chooseNameFragment.setArguments(bundle);
        replaceFragment(chooseNameFragment, "RenameChooseNameFragment", false);
    }

    static void setZoneChangePending(MainActivity activity, boolean pending) {
        // Writes pendingNavigation, the same field onResume sets and onPause clears, so a value
        // set here is replaced at the next lifecycle step.
        activity.pendingNavigation = pending;
    }

    private boolean isActivityOnTop(Class cls) {
        // getRunningTasks is deprecated and, from API 21 on, lists only the caller's own tasks.
        // That is enough here, because only this app's SetupSuccessActivity is compared by class
        // name with the top activity.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo != null && !taskInfo.isEmpty()) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;

            if (componentInfo != null && componentInfo.getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    private void initSpeakerPresenter() {
        // Creates the speaker sheet over its view; dispatchTouchEvent and onBackPressed use it
        // afterwards, so it must exist before any touch or back press.
        View view = findViewById(ViewIds.speaker_device_list);
        (speakerController = new SpeakerDeviceList(this, view, this)).initViews();
    }

    private void showRenameCustomNameFragment(DeviceGroup device, String returnFragmentTag) {
        Fragment renameDeviceFragment = new RenameDeviceFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", device);
        bundle.putString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", returnFragmentTag);
        renameDeviceFragment.setArguments(bundle);
        replaceFragment(renameDeviceFragment, "RenameCustomNameFragment", false);
    }

    private void showSavePresetDialog(MediaSource audioContentSource, String albumArtUrl, int serviceIconRes,
            String title, String subText) {
        AlbumArtDialogFragment savePresetDialog = new AlbumArtDialogFragment();

        Bundle bundle = new Bundle();
        // These keys match the ones the saved-preset broadcast carries, so the receiver passes its
        // values straight through.
        bundle.putSerializable("audio_content_source_enum", audioContentSource);
        bundle.putString("album_art_url_string", albumArtUrl);
        bundle.putInt("service_icon_drawable_res", serviceIconRes);
        bundle.putString("title_text_string", title);
        bundle.putString("sub_text_string", subText);
        savePresetDialog.setArguments(bundle);
        savePresetDialog.show(fragmentManager, "speaker.SavePresetDialogFragment");
    }

    static void setSetupRunning(MainActivity activity, boolean setupRunning) {
        activity.isSetupRunning = setupRunning;
    }

    private void handleUpdateState() {
        // Pushes the advanced settings screen; showAdvancedSettings and the phone state check in
        // onResume both reach it.
        replaceFragment(new AdvancedSettingsFragment(), "AdvancedSettingsFragment", false);
    }

    private void showRenameSelectDeviceFragment() {
        replaceFragment(new RenameSelectDeviceFragment(), "RenameSelectDeviceFragment", false);
    }

    private void showStreamFromUnavailableWarning() {
        Bundle bundle = new Bundle();
        bundle.putString("LineInDialogType", "StreamFromUnavailableWarningDialog");
        // The blur layer is added after the dialog is shown and is removed only in onEvent.
        // The add and remove broadcasts must stay paired, or the blur remains on screen.
        dialogHelper.showSpeakerOptionsFragment(getSupportFragmentManager(), bundle, new ZoneModuleFragment.Listener() {
            @Override
            public void onEvent() {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.remove_blur_layer");
                MainActivity.getBroadcastManager(MainActivity.this).sendBroadcast(intent);
            }
        }, null);

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.add_blur_layer");
        localBroadcastManager.sendBroadcast(intent);
    }

    static void setWaitingForUpdate(MainActivity activity, boolean waitingForUpdate) {
        activity.isWaitingForUpdate = waitingForUpdate;
    }

    private void handleRefresh() {
        // Pushes the preset playback screen under the tag preset.ui.PresetFragment; the
        // preset-fragment broadcast reaches it through showPresetFragment.
        replaceFragment(new PresetPlaybackFragment(), "preset.ui.PresetFragment", false);
    }

    private void openSourceBrowser(Intent intent) {
        Bundle fragmentBundle = new Bundle();
        // Every extra of the broadcast is copied, so the source browser sees the same keys the
        // sender set.
        fragmentBundle.putAll(intent.getExtras());

        ActivityTransitions.startActivityWithExtras(this, SourceBrowserActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, fragmentBundle);
    }

    // True when any zone is playing or paused
    private boolean isAnyZonePlaying() {
        TreeMap map = new TreeMap<>();
        AtomicReference sessionList = new AtomicReference<>();
        AtomicReference goneList = new AtomicReference<>();
        AtomicReference changedList = new AtomicReference<>();
        AtomicReference unchangedList = new AtomicReference<>();
        // Only the session list is read. The map and the other three references are filled by the
        // call and then discarded.
        deviceController.collectDeviceInfo(map, sessionList, changedList, goneList, unchangedList);
        // Only PLAYING and PAUSED count. For a list [STOPPED, PAUSED], the first entry is skipped
        // and the second returns true; a null or empty list returns false.
        List list = (List) sessionList.get();
        if (list != null) {
            for (PlaybackState session : (List<PlaybackState>) list) {
                if (session.getPlaybackStatus() != PlaybackState.PlaybackStatus.PLAYING
                        && session.getPlaybackStatus() != PlaybackState.PlaybackStatus.PAUSED) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    // Indicator so we know whether we have transitioned to expansion file download.
    private boolean expansionTransitioned;

    /**
     * Found and configured again on every showBlurLayer call, and null until the first one; the
     * touch and hide paths check for null.
     */
    private BlurView blurView;

    // Decides whether the startup permission screen still has to be shown.

    // Set once the EULA, intro, nag and wifi steps are done.
    private boolean startupChecksPassed = false;

    private void showRepeatModeDialog(long presetId, RepeatMode fragmentRepeatMode, SelriFenData selriFenData, PresetListener presetListener) {
        // Shown as a dialog instead of being pushed, so it is not on the back stack; the preset
        // id, mode, preset data and listener travel as arguments.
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

    private void transitionToStartupStep(boolean userHasAgreedToEULA, boolean userHasFinishedUserIntro, boolean nagsCompleted, boolean wifiReviewed, boolean endUserDeviceListLoaded, boolean additionalSetupReviewed, boolean permissionsReviewed) {

        // Recomputed on every call from the first four flags only; onZoneSelectionDone reads it to
        // decide whether startup can finish.
        startupChecksPassed = userHasAgreedToEULA && userHasFinishedUserIntro && nagsCompleted && wifiReviewed;

        // Branches run in this order: EULA, intro, nags, permissions, Wi-Fi, additional setup,
        // device list. A step that shows a screen stops here, and that screen's completion
        // broadcast calls continueStartup with more flags set; a step with nothing to show
        // recurses with its flag set. Example: nag complete sends
        // (true,true,true,false,false,false,false); the permission step finds nothing to show and
        // recurses with permissionsReviewed true, so the Wi-Fi step runs next.
        if (!userHasAgreedToEULA) {

            // Check the global preferences file to determine whether the user has
            // acknowledged the End-User License Agreement.
            // Field is defaulted to "false" so launch the EULA fragment if the field returns false.
            boolean storedEulaAgreement = appPreferences.getBooleanPref("userAlreadyAgreedToEULA_0", false);

            if (!storedEulaAgreement) {

                // Transition the user to the EULA fragment.
                showEulaFragment();

            } else {
                // EULA already stored: the chain moves on to the intro step without showing
                // anything.
                transitionToStartupStep(true, false, false, false, false, false, false);
            }


        } else if (!userHasFinishedUserIntro) {

            // Send the user to the intro screens when they still have to be shown.
            SharedPreferences preferences = getSharedPreferences("com.solrovia.garrabex.applicationpreferences", MODE_PRIVATE);
            // isFirstIntroRun also writes the intro version code, so this line changes stored
            // state whenever the intro is pending.
            boolean shouldShowUserIntro = MainActivity.shouldShowUserIntro(preferences, MainActivity.isFirstIntroRun(appPreferences));
            if (shouldShowUserIntro) {
                // Start Intro activity
                appPreferences.putBooleanPref("userIntroFinished", false);
                // The intro runs as its own activity without animation. A result value of 679 or
                // 681, read in handleRestoredExtras, later calls handleSetupResult, which resumes
                // the chain at the nag step.
                ActivityTransitions.startActivity(MainActivity.this, IntroActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION);

            } else {
                transitionToStartupStep(true, true, false, false, false, false, false);
            }

        } else if (!nagsCompleted) {

            // Both checks run before either result is used, and each stores the current time, so
            // both 30-day periods restart on this visit even when only the first screen is shown.
            boolean shouldShowMusicInstructions = shouldDisplayDishInstructions();
            boolean shouldShowTvSetup = shouldDisplayPhilipsTVSetup();
            if (shouldShowMusicInstructions) {

                showMusicInstructions();

            } else if (shouldShowTvSetup){
                showPhilipsTVSetupFragment();
            } else {

                // When a nag screen is shown, the chain waits for its completion broadcast;
                // otherwise it moves on to the permission step.
                if (!showNagScreenIfNeeded()) {
                    transitionToStartupStep(true, true, true, false, false, false, false);
                }
            }

        } else if(!permissionsReviewed){


            // The permission screen's completion broadcast calls continueStartup with
            // permissionsReviewed true, which takes the chain to the Wi-Fi step.
            if(appEventBus.shouldShowStartupPermissions()){

                showStartupPermission();

            } else {

                // Only permissionsReviewed is added, so the next call lands in the Wi-Fi branch.
                transitionToStartupStep(true, true, true, false, false, false, true);

            }


        } else if (!wifiReviewed) {

            // Without Wi-Fi, the Wi-Fi screen opens without animation and the chain waits for its
            // completion broadcast; with Wi-Fi, the chain moves on.
            if(!appPreferences.isWifiConnected()){

                openWifiActivity(false);

            } else {
                transitionToStartupStep(true, true, true, true, false, false, true);

            }

        } else if (!additionalSetupReviewed) {

            // The welcome screen is pushed at most once per back stack. Its completion broadcast
            // either resumes the chain at the device list step or starts adding a speaker,
            // depending on its extra.
            if (shouldShowAdditionalSetup()) {
                showAdditionalSetup();
            } else {
                try {
                    transitionToStartupStep(true, true, true, true, false, true, true);
                } catch (Throwable th) {
                    throw th;
                }
            }

        } else if (!endUserDeviceListLoaded) {

            List devices = deviceController.getDeviceList();
            // With devices known, startup finishes now. Otherwise the panel is collapsed, the
            // loading screen is shown, and registerZoneListener resumes the chain when the first
            // devices appear.
            if (devices != null && (devices.size() != 0)) {

                // Zones are set up. Finish startup.
                finishStartup();

            } else {

                loadingController.collapsePanel();
                showLoadingFragment();
                registerZoneListener();
            }

            // The default of true means this runs on the first pass through here; the false
            // written next limits the preset cleanup to a single run.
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

    // Applies the top system inset as top padding of the view.
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        // Example: a 24 px top inset sets the top padding to 24 and keeps the other three
        // paddings. The insets are returned unconsumed, so child views still receive them.
        Insets topInsets = insets.getSystemWindowInsets();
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

    private void finishStartup() {

        // prepareMainScreen pushes the module screen only if none exists. The search screen then
        // goes on top, and routeStartupScreen decides what follows.
        prepareMainScreen();

        showSearchFragment();

        routeStartupScreen();
    }

    static void callOpenSpeakerSettings(MainActivity activity, Preset preset, boolean isCreation) {
        activity.openSpeakerSettings(preset, isCreation);
    }

    /**
     * Nothing is shown while GarraBex is disabled.
     */
    private void checkDeviceListOnStart() {

        if (!ApplicationSingleton.isGarraBexDisabled()) {
            proceedToAlexaActivity(false, null);
        }
    }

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

    private void handlePlaybackResult(PlaybackError errorCode, ZoneId zoneId, boolean isGroup, String presetName, final Preset preset) {
        // Stop the preset playback notification foreground service
        stopService(new Intent(this, StartPresetPlaybackNotificationService.class));

        if (errorCode == PlaybackError.NO_ERROR) {

            // retrieve the modular fragment
            final ModuleFragment moduleFragment = (ModuleFragment) fragmentManager.findFragmentByTag("ModuleFragment");

            // Group playback removes the zone's module and clears the pending preset request, but
            // only when both the module screen and the zone are present, and the dialog is
            // dismissed inside that guard. Single playback adds the active zone modules and needs
            // the module screen to exist.
            if (isGroup) {
                if ((moduleFragment != null) && (zoneId != null)) {
                    moduleFragment.removeModule(ZoneModuleStore.zoneModuleKey(zoneId));
                    moduleFragment.clearPresetRequest();
                    // presetName holds the primary speaker id that the receiver passes in this
                    // slot, which is what dismissLoadingDialog compares with the dialog's device
                    // id.
                    dismissLoadingDialog(presetName, false);
                }
            } else {
                moduleFragment.addActiveZoneModules();
                dismissLoadingDialog(presetName, false);

                RatingPrompt.maybeShowRatingPrompt(this);
            }

            // Analytics are reported only for successful playback.
            reportPlaybackSource(isGroup, preset);
        }

        // On failure a toast appears. When the module screen exists, the zone's module audio is
        // stopped and the module removed before a retry is requested with the same id.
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

    private void showEulaFragment() {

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
            DeviceGroup primaryDevice, ArrayList zoneIdList, boolean bProceedToNowPlayingScreen,
            DeviceGroup primaryDevice2linein) {
        activity.launchMusicServiceActivity(selectedAdapterItem, primaryDevice, zoneIdList, bProceedToNowPlayingScreen,
                primaryDevice2linein);
    }

    private void openSpeakerSettings(Preset preset, boolean isCreation) {
        this.showSelriFenFragment(preset, isCreation);
    }

    private void showAutoDelayCalibrationProgress(DeviceGroup primaryDevice) {
        Fragment fragment = AutoDelayCalibrationProgressFragment.newInstance(primaryDevice);
        String tag = "AutoDelayCalibrationProgressFragment";
        replaceFragment(fragment, tag, false);
    }

    private void showSelectSurroundSubwooferLayout(Bundle controllerState) {
        Fragment fragment = new SelectSurroundSubwooferFragment();
        if ((controllerState != null)) {
            fragment.setArguments(controllerState);
        }
        replaceFragment(fragment, "SelectSurroundSubwooferLayoutFragment", false);
    }

    private void reportPlaybackSource(boolean isGroup, Preset preset) {
        GarraBexController deviceController = GarraBexController.getInstance();
        Map<String, String> payload   = new HashMap<String, String>();
        // The event name joins the preset's prefix and the PLAY label with an underscore. Only
        // presets of type 0 add the SLING field, as "1" for a group and "0" otherwise; other types
        // log an empty payload.
        String eventName              = PresetAnalytics.getEventPrefix(preset) + '_' + AnalyticsEvent.PLAY.getLabel();

        if (preset.getPresetType() == 0) {
            payload.put(ReportField.SLING.getLabel(), String.valueOf((isGroup ? 1 : 0)));
        }

        deviceController.logAnalyticsEvent(eventName, payload);
    }

    static void callOpenVendorWebsite(MainActivity activity, Brand brand) {
        activity.openVendorWebsite(brand);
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

    private void transitionToSplashScreen() {

        // Startup goes on when the app uses no expansion file, when the file is reported
        // delivered, or when the downloader has already been launched once; otherwise the
        // downloader starts first.
        boolean bIsUsingExpansionFile = getResources().getBoolean(MiscIds.usesExpansionFile);
        boolean bExpansionFileDelivered = appPreferences.isLocalFlagSet();

        new StringBuilder()
                .append("MainActivity - transitionToSplashScreenActivity - mbTransitionedToExpansionFileDownload:")
                .append(expansionTransitioned).append(", bIsUsingExpansionFile: ").append(bIsUsingExpansionFile)
                .append(", bExpansionFileDelivered: ").append(bExpansionFileDelivered);

        if (!bIsUsingExpansionFile || bExpansionFileDelivered || expansionTransitioned) {
            // When isMarshmallowDevice reports true, the write-settings ask count is tracked.
            // While the permission is missing and asking is allowed, the count rises by one up to
            // 10: 9 becomes 10, and on the next visit 10 is not below 10, so it stays. Once the
            // permission is held, the count resets to 0.
            if (ApplicationSingleton.isMarshmallowDevice()) {

                boolean canWrite = Settings.System.canWrite(getApplicationContext());
                int numberOfTimesWeHaveAsked = appPreferences.getAppPreferenceInt("com.solrovia.garrabex.preference.ASK_WRITE_SETTINGS_COUNT", 0);
                boolean askUsersForWriteSettingsPermission = appPreferences.shouldAskWriteSettingsPermission();

                new StringBuilder().append("MainActivity - canWrite: ").append(canWrite)
                        .append(", numberOfTimesWeHaveAsked: ").append(numberOfTimesWeHaveAsked)
                        .append(", askUsersForWriteSettingsPermission: ").append(askUsersForWriteSettingsPermission);

                if (!canWrite && askUsersForWriteSettingsPermission && numberOfTimesWeHaveAsked < 10) {
                    appPreferences.putIntPref("com.solrovia.garrabex.preference.ASK_WRITE_SETTINGS_COUNT", ++numberOfTimesWeHaveAsked);
                } else if (canWrite) {
                    appPreferences.putIntPref("com.solrovia.garrabex.preference.ASK_WRITE_SETTINGS_COUNT", 0);
                }
            }

            // Skipped entirely while an update is awaited; onCreate starts the update path through
            // startLinkTimerOrUpdate instead.
            if(!isWaitingForUpdate) {

                // Check the global preferences file to determine whether the user has
                // acknowledged the End-User License Agreement.
                // Field is defaulted to "false" so launch the EULA fragment if the field returns false.
                boolean userHasAgreedToEULA = appPreferences.getBooleanPref("userAlreadyAgreedToEULA_0", false);

                // Both branches enter the chain: with the EULA agreed it starts at the intro step,
                // otherwise at the EULA step, which reads the same preference again.
                if (!userHasAgreedToEULA) {

                    transitionToStartupStep(false, false, false, false, false, false, false);

                } else {
                    transitionToStartupStep(true, false, false, false, false, false, false);
                }
            }
        } else {
            // The expansion file is still missing: download it first.
            expansionTransitioned = true;
            // The flag is set before launching, so the next call goes on even if the file is still
            // not reported delivered. Request code 0 reaches onActivityResult, which passes it
            // only to super unless the result code is 5001.
            startActivityForResult(new Intent(this, UpdateExpansionDownloaderActivity.class), 0);
        }
    }

    static void callHandleIntent(MainActivity activity, String fragmentTag, Intent intent) {
        activity.handleFragmentResult(fragmentTag, intent);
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

            // The start panel is built here, before onCreate assigns fragmentManager, so its tabs
            // use getSupportFragmentManager directly.
            loadingController = new ZonePanel(MainActivity.this, container, MainActivity.this);

            // The top system inset becomes the panel root's top padding, so the panel content
            // starts below the system bar.
            ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> applyTopInset(v, insets));
            loadingController.setupTabs(getSupportFragmentManager());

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

    private void continueAfterEula() {
        // If the user has already agreed to the EULA then route the user.
        if(appPreferences.getBooleanPref("userAlreadyAgreedToEULA_0", false)){

            // With the EULA agreed, onZoneSelectionDone finishes startup when the first four
            // checks passed in the last chain call, or otherwise re-enters the chain at the intro
            // step. Without agreement, only the sheet is collapsed.
            onZoneSelectionDone();

        } else {

            onRecentScenesStop();
        }
    }

    /**
     * Dispatch to an activity using action defined by the service. If no concrete
     * class is declared, simple use action to do operation.
     */
    private void launchMusicServiceActivity(ZoneMenuEntry selectedAdapterItem, DeviceGroup primaryDevice, ArrayList zoneIdList, boolean bProceedToNowPlayingScreen, DeviceGroup primaryDevice2linein) {

        Class serviceRootActivityClass = selectedAdapterItem.getTargetClass();
        String action = selectedAdapterItem.getTag();

        // A target activity class wins over the tag, and the line-in device is added only for the
        // STREAM_FROM service type. Without a class the tag is opened as a URI; with neither,
        // nothing happens.
        if (serviceRootActivityClass != null) {
            new StringBuilder().append("launchMusicServiceActivity").append(" - Remote Takeover").append(" - ").append("serviceRootActivityClass: ").append(serviceRootActivityClass).append(", ").append("primaryDevice: ").append(primaryDevice).append(", ").append("deviceList: ").append(zoneIdList);
            Bundle extras = new Bundle();
            extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device", primaryDevice);
            extras.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list", zoneIdList);
            extras.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", bProceedToNowPlayingScreen);
            extras.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", false);
            if (selectedAdapterItem.getServiceType() == ApplicationSingleton.MusicServiceType.STREAM_FROM) {
                extras.putSerializable("com.solrovia.garrabex.linein.ui.primary_device_extra", primaryDevice2linein);
            }
            ActivityTransitions.startActivityWithExtras(MainActivity.this, serviceRootActivityClass, ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
        } else if (!TextUtils.isEmpty(action)) {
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

    private void showNagFragment(){

        Fragment nagFragment = new NagFragment();

        String fragmentTag = "startup.NagFragment";
        replaceFragment(nagFragment, fragmentTag, false);
    }

    private void showAlleRenDisbandFailure(SpeakerLayout alleRenSetup) {
        Fragment disbandAlleRenFragment = new AlleRenDisbandFailureFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("AlleRenSetup", alleRenSetup);
        disbandAlleRenFragment.setArguments(fragmentArguments);
        String disbandAlleRenFragmentTag = "AlleRenDisbandFailureFragmentTag";
        this.replaceFragment(disbandAlleRenFragment, disbandAlleRenFragmentTag, false);
    }

    private void resetSystemUiVisibility() {
        // Zero clears every system UI visibility flag, so bars hidden by an earlier screen come
        // back.
        this.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    private void openVendorWebsite(Brand brand) {
        String url;
        // Only the two brands listed have a page; any other brand leaves url null and nothing
        // opens.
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

    private void showAlleRenDisbandSuccess(SpeakerLayout alleRenSetup) {
        Fragment disbandAlleRenFragment = new AlleRenDisbandSuccessScreenFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putSerializable("AlleRenSetup", alleRenSetup);
        disbandAlleRenFragment.setArguments(fragmentArguments);
        String disbandAlleRenFragmentTag = "AlleRenDisbandSuccessFragmentTag";
        this.replaceFragment(disbandAlleRenFragment, disbandAlleRenFragmentTag, false);
    }

    /**
     * Set when an activity returns the result code 5001.
     */
    private boolean hasActivityResult;

    /**
     * Dialog used when recents and scenes are loading.
     */
    private RecentSceneLoadingDialog loadingDialog;

    /**
     * Indicates if user interaction is allowed
     */
    private boolean interactionAllowed = true;

    /**
     * Indicates if navigation is allowed
     */
    private boolean isFirstResume = true;

    /**
     * True while this activity is registered as a zone listener, from onResume to onPause;
     * onZoneEvent needs both this and pendingNavigation.
     */
    private boolean controllerListening = false;

    private boolean isNavigating = false;

    private void showStereoChooseNameFragment(DeviceGroup device, DeviceGroup leftDevice, DeviceGroup rightDevice,
                                              DeviceGroup mode3Device, ControllerState stereoSetup, String returnTag) {
        Fragment fragment = new StereoChooseNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra", leftDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra", rightDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra", mode3Device);
        // Unlike the stereo name screen, this one also carries the stereo setup state.
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
        bundle.putString("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra", returnTag);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "StereoChooseNameFragment", false);
    }

    private void openPresetSettings(Intent intent) {
        Bundle bundle = new Bundle();
        // All extras of the broadcast are copied into the settings activity's extras.
        bundle.putAll(intent.getExtras());
        ActivityTransitions.startActivityWithExtras(this, PresetSettingsActivity.class,
                ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
    }

    private void showEditDistanceToSpeakerFragment(Bundle bundle) {
        // Uses the distance fragment from the alleren setup package, which shares its simple name
        // with the imported surround one, hence the full name.
        Fragment fragment = new app.alleren.setup.RearChannelDistanceFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "EditDistanceToSpeakerFragment", false);
    }

    private void showStereoEditFragment(DeviceGroup device) {
        Fragment fragment = new StereoEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "StereoEditFragment", false);
    }

    /**
     * Open the settings of the given device, or, without a device, of the devices in the active zone.
     */
    private void openSpeakerSettings(DeviceGroup device) {
        // The start panel is collapsed first, whichever path follows.
        loadingController.collapsePanel();
        if (device != null) {
            openDeviceSettings(device, null);
        } else {
            List list = deviceController.getDevices(appPreferences.getActiveZone());
            if (list != null) {
                if (list.size() > 0) {
                    // With exactly one device, a stereo pair goes to stereo naming with
                    // ModuleFragment as the return tag, and any other device goes to renaming with
                    // SettingsFragment. Several devices open the device list sheet, an empty list
                    // shows a toast, and a null list does nothing.
                    if (list.size() == 1) {
                        DeviceGroup onlyDevice = (DeviceGroup) list.get(0);
                        if (onlyDevice != null) {
                            if (onlyDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                                showStereoChooseNameFragment(onlyDevice, null, null, null, null, "ModuleFragment");
                            } else {
                                openDeviceSettings(onlyDevice, "SettingsFragment");
                            }
                        }
                    } else {
                        openDeviceList();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_devices_in_zone, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showEditAlleRenSetupFragment(Bundle bundle) {
        Fragment fragment = new EditAlleRenSetupFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "EditAlleRenSetupFragment", false);
    }

    private void showStereoMicrophoneMutedFragment(DeviceGroup leftDevice, DeviceGroup rightDevice) {
        Fragment fragment = new StereoMutedMicrophoneFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra", leftDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra", rightDevice);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "StereoMicrophoneMutedFragment", false);
    }

    @Override
    protected boolean isReconnectSuppressed() {
        // True while the preferences hold actions that block a controller search.
        boolean blocked = appPreferences.containsControllerSearchBlockingActions();
        new StringBuilder().append("Switch - containsControllerSearchBlockingActions: ").append(blocked);
        return blocked;
    }

    /**
     * Handle the extras the activity was started with, removing each handled one from the intent.
     */
    @Override
    protected void handleRestoredExtras(Bundle bundle) {
        super.handleRestoredExtras(bundle);
        // Every flag is read and removed from the intent first, so each one is consumed even when
        // a higher-priority flag wins below.
        boolean internetConnectionLost = bundle.getBoolean("com.solrovia.garrabex.ShowInternetConnectionLost", false);
        if (internetConnectionLost) {
            getIntent().removeExtra("com.solrovia.garrabex.ShowInternetConnectionLost");
        }
        boolean showErrorMessage = bundle.getBoolean("com.solrovia.garrabex.ShowErrorMessage", false);
        if (showErrorMessage) {
            getIntent().removeExtra("com.solrovia.garrabex.ShowErrorMessage");
        }
        boolean exitApplication = bundle.getBoolean("com.solrovia.garrabex.ExitApplication");
        if (exitApplication) {
            getIntent().removeExtra("com.solrovia.garrabex.ExitApplication");
        }
        boolean updateAvailable = bundle.getBoolean("com.solrovia.garrabex.UpdateAvailable");
        if (updateAvailable) {
            getIntent().removeExtra("com.solrovia.garrabex.UpdateAvailable");
        }
        boolean startUpdate = bundle.getBoolean("com.solrovia.garrabex.StartUpdate");
        if (startUpdate) {
            getIntent().removeExtra("com.solrovia.garrabex.StartUpdate");
        }
        boolean resetToMainMenu = bundle.getBoolean("com.solrovia.garrabex.ResetToMainMenu");
        if (resetToMainMenu) {
            getIntent().removeExtra("com.solrovia.garrabex.ResetToMainMenu");
        }
        // -666 is the default that marks the value as absent, so only a stored result value enters
        // the switch below.
        int activityResult = bundle.getInt("com.solrovia.garrabex.ActivityResultValue", -666);
        if (activityResult != -666) {
            new StringBuilder().append("checkExtras - GarraBexApplicationConstants.ACTIVITY_RESULT_VALUE_STRING - ")
                    .append(activityResult);
            getIntent().removeExtra("com.solrovia.garrabex.ActivityResultValue");
        }
        boolean launchedFromDriver = bundle.getBoolean("android.intent.action.EXTRA_GARRABEX_LAUNCHED_FROM_DRIVER", false);
        if (launchedFromDriver) {
            getIntent().removeExtra("android.intent.action.EXTRA_GARRABEX_LAUNCHED_FROM_DRIVER");
        }
        boolean launchAlexa = bundle.getBoolean("com.solrovia.garrabex.chromecast.intent_extra_launch_alexa_acitivity_post_chromecast",
                false);
        if (launchAlexa) {
            getIntent().removeExtra("com.solrovia.garrabex.chromecast.intent_extra_launch_alexa_acitivity_post_chromecast");
        }
        // Only the first matching action runs, in this order. Example: a bundle with both
        // ShowErrorMessage and ExitApplication set shows the error dialog and does not exit,
        // although both extras were removed above.
        if (internetConnectionLost) {
            handleInternetConnectionLost();
        } else if (showErrorMessage) {
            ZoneId zone = appPreferences.getActiveZone();
            // The error type comes from the controller's state for the active zone.
            showErrorDialog(deviceController.getDeviceState(zone), zone);
        } else if (exitApplication) {
            exitApplication();
        } else if (updateAvailable) {
            showUpdateAvailableFragment();
        } else if (startUpdate) {
            showUpdateGarraBexDeviceSoftware();
        } else if (resetToMainMenu) {
            resetToFragment("ModuleFragment");
        } else if (activityResult != -666) {
            // 679 and 681 both resume startup at the nag step through handleSetupResult, and 680
            // exits; any other value is ignored.
            switch (activityResult) {
                case 679:
                    handleSetupResult();
                    break;
                case 680:
                    exitApplication();
                    break;
                case 681:
                    handleSetupResult();
                    break;
                default:
                    break;
            }
        } else if (launchedFromDriver) {
            dialogShown = true;
            checkSetupState();
        } else if (launchAlexa) {
            AlexaSetupUtils.startAlexaSetup(this);
        }
    }

    public void onDeviceListClosed() {
        hideBlurLayer();
    }

    @Override
    public void exitApplication() {
        // Release order: preferences, zone modules, caches, pending updates, then the media source
        // cleanup on a background thread so it does not hold up the exit; super.exitApplication
        // runs last.
        ApplicationSingleton singleton = appPreferences;
        if (singleton != null) {
            singleton.release();
        }
        ZoneModuleStore.getInstance().clearAll();
        CacheManager.getInstance().clear();
        UpdateManager.getInstance().cancel();
        new Thread(() -> DLNASingleton.getInstance().cleanUp(true)).start();
        super.exitApplication();
    }

    @Override
    protected void onZoneChanged(ZoneId zone) {
        super.onZoneChanged(zone);
        // The zone is stored as the active zone.
        appPreferences.setZone(zone);
    }

    public void onSettingsRequested() {
        showSettings();
    }

    @Override
    public void onBeforeExit() {
        // Other activities are told to close and the home screen is brought up before the base
        // class exits.
        sendCloseActivityIntent(null);
        goToHomeScreen();
        super.onBeforeExit();
    }

    /**
     * Same close and home steps as onBeforeExit, but the app is marked minimized and moved
     * to the background instead of closed.
     */
    public void minimizeApplication() {
        sendCloseActivityIntent(null);
        goToHomeScreen();
        // Unlike onBeforeExit, this never calls the base exit; the app is only marked minimized
        // and the task moved back.
        appPreferences.setMinimized(true);
        moveTaskToBack(true);
    }

    @Override
    protected void onZoneResumed(ZoneId zone) {
        new StringBuilder().append("onZoneResumed - ").append(zone);
        super.onZoneResumed(zone);
        // Acts only when the module screen is present: the resumed zone's module is refreshed, and
        // the Wi-Fi screen opens animated if Wi-Fi is gone.
        ModuleFragment fragment = (ModuleFragment) fragmentManager.findFragmentByTag("ModuleFragment");
        if (fragment != null) {
            if (zone != null) {
                new StringBuilder().append("onZoneResumed - ").append(zone)
                        .append(", calling updateZoneModuleState(zoneEnum)");
                fragment.updateZoneModuleState(zone);
            }
            if (!deviceController.isWifiConnected()) {
                openWifiActivity(true);
            }
        }
    }

    /**
     * Ask the listening fragments to pop back to the fragment with the given tag.
     */
    protected void resetToFragment(String tag) {
        new StringBuilder().append("resetToFragment - ").append(tag);
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", tag);
        // This activity's own receiver handles this action too; it pops to the tag and passes the
        // same intent to handleFragmentResult.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Show the zone panel unless it is blocked or one of the four zones is active.
     */
    void showZonePanelIfIdle() {
        if (isInteractionBlocked()) {
            return;
        }
        // Checks four zone slots; the panel stays closed as soon as one of them has a module or is
        // active, and it expands only when all four are idle.
        for (int i = 0; i < 4; i++) {
            ZoneId zone = appPreferences.getZone(i);
            if (ZoneModuleStore.getInstance().containsModule(ZoneModuleStore.zoneModuleKey(zone))
                    || deviceController.isZoneActive(zone)) {
                return;
            }
        }
        loadingController.expandPanel();
    }

    /**
     * Show the blur layer over the activity content.
     */
    public void showBlurLayer() {
        View decorView = getWindow().getDecorView();
        ViewGroup group = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable background = decorView.getBackground();
        (blurView = (BlurView) findViewById(R.id.blur_view)).setupWith(group).setFrameClearDrawable(background)
                .setBlurAlgorithm(new BoxBlur(this)).setBlurRadius(10.0F).setBlurAutoUpdate(false).setHasFixedTransformationMatrix(false);
        blurView.setVisibility(View.VISIBLE);
        // Fades in over 350 ms from whatever alpha the last hide left, which is 0 after a
        // completed hide.
        blurView.animate().alpha(1.0F).setDuration(350L);
    }

    /**
     * Pop the back stack if its top entry has the given name.
     */
    void popFragmentIfOnTop(String tag) {
        int count = fragmentManager.getBackStackEntryCount();
        // More than one entry is required, so the bottom screen is never popped by name.
        if (count > 1 && fragmentManager.getBackStackEntryAt(count - 1).getName().equals(tag)) {
            fragmentManager.popBackStack();
        }
    }

    public void onRecentScenesStart() {
        loadingController.hideBadge();
    }

    public void onRecentScenesStop() {
        loadingController.collapseSheet();
    }

    public void expandZonePanel() {
        loadingController.expandSheet();
    }

    @Override
    protected final void logFinish(String reason) {
        new StringBuilder().append("MainActivity - onFinish() Reason [").append(reason).append("] this [").append(this)
                .append("]");
    }

    @Override
    public void onSheetOpened() {
        SpeakerUtils.handleRequest(this);
    }

    @Override
    public void onSheetClosed() {
        // Listeners are told the volume panel collapsed, then the blur layer goes.
        Intent zoneVolumePanelCollapsedIntent = new Intent();
        zoneVolumePanelCollapsedIntent.setAction("com.solrovia.garrabex.extra.zone_volume_panel_collapsed");
        localBroadcastManager.sendBroadcast(zoneVolumePanelCollapsedIntent);

        hideBlurLayer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // adjust the volume of the module fragment's active session once the key is released
                if (action == KeyEvent.ACTION_UP) {
                    // Needs the module screen, since the cast of findFragmentByTag assumes it
                    // exists. Both key down and key up are consumed, but only key up adjusts, so
                    // one press gives one volume step.
                    onVolumeUp(((ModuleFragment) fragmentManager.findFragmentByTag("ModuleFragment")).getActiveSession());
                }
                // handled
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    onVolumeDown(((ModuleFragment) fragmentManager.findFragmentByTag("ModuleFragment")).getActiveSession());
                }
                // handled
                return true;
            default: return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the blur is visible, touches go first to the volume panel and the speaker sheet.
        // If either handles one, false is returned and the views below never see it.
        if (blurView != null && blurView.getVisibility() == View.VISIBLE) {
            if (zoneVolumePanel.handleOutsideTouch(ev) || speakerController.onTouchOutside(ev)) {
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hide the blur layer transition.
     */
    public void hideBlurLayer() {
        if (blurView != null && blurView.getVisibility() == View.VISIBLE) {
            // The view becomes GONE only when the fade ends, so during the fade dispatchTouchEvent
            // still sees it as VISIBLE.
            blurView.animate().alpha(0f).setDuration(350L).withEndAction(() -> hideBlurView());
        }
    }

    /**
     * Show the loading dialog over all the other fragments.
     *
     * @param bundle the preset being loaded
     */
    public void showLoadingDialog(Preset bundle, ZoneId zoneId, String deviceId) {
        // add blur layer
        Intent extrasIntent = new Intent();
        // The blur is requested by broadcast rather than directly, and this activity's receiver
        // then shows it; before setupComplete the request waits in the pending queue.
        extrasIntent.setAction("com.solrovia.garrabex.add_blur_layer");
        localBroadcastManager.sendBroadcast(extrasIntent);

        // The new dialog is kept in loadingDialog and shown under a fixed tag, which
        // dismissLoadingDialog uses to find it again.
        loadingDialog = RecentSceneLoadingDialog.newInstance();
        loadingDialog.setPreset(bundle);
        loadingDialog.setZone(zoneId);
        loadingDialog.setPrimaryDeviceId(deviceId);
        loadingDialog.setCancelable(false);
        loadingDialog.show(getSupportFragmentManager(), "com.solrovia.garrabex.recent_and_scenes_loading_dialog_fragment");
    }

    @Override
    protected void onControllerAttached() {
        super.onControllerAttached();
    }

    /**
     * Close the speaker list and the volume panel if they show the given zone.
     */
    public void dismissZonePanels(ZoneId zone) {
        // Each panel closes only if it shows this zone; the other one stays open.
        if (speakerController.getCurrentZone() == zone) {
            speakerController.hideSheet();
        }
        if (zoneVolumePanel.getZone() == zone) {
            zoneVolumePanel.hide();
        }
    }

    /**
     * Dismiss the loading dialog from the current view in this activity.
     *
     * @param playerId id of the garrabex device whose dialog we want to dismiss
     * @param panelOpen True to leave the start panel open, false to close it.
     */
    public void dismissLoadingDialog(String playerId, boolean panelOpen) {
        // The dialog is looked up by tag rather than through the field, so one restored after
        // recreation is found too. A dialog for a different device id stays open.
        loadingDialog = (RecentSceneLoadingDialog) getSupportFragmentManager().findFragmentByTag("com.solrovia.garrabex.recent_and_scenes_loading_dialog_fragment");

        if (loadingDialog == null || !loadingDialog.getPrimaryDeviceId().equals(playerId)) {
            //this is the wrong dialog
            return;
        }

        // remove blur layer
        Intent extrasIntent = new Intent("com.solrovia.garrabex.remove_blur_layer");
        localBroadcastManager.sendBroadcast(extrasIntent);

        // Order: blur removal and the module focus update are broadcast, the start panel is closed
        // unless panelOpen, then the dialog is marked done and dismissed.
        extrasIntent = new Intent("com.solrovia.garrabex.update_focus_module");
        localBroadcastManager.sendBroadcast(extrasIntent);

        if (!panelOpen) {
            loadingDialog.closeStartPanel();
        }

        loadingDialog.markLoadingDone();
        loadingDialog.dismiss();
    }

    /**
     * Broadcast request to refresh the open speaker list.
     */
    public void broadcastRefreshSpeakerList() {
        Intent refreshIntent = new Intent();
        refreshIntent.setAction("com.solrovia.garrabex.speaker.refresh_speaker_list");
        localBroadcastManager.sendBroadcast(refreshIntent);
    }

    /**
     * Set this activity's allow interaction state.
     *
     * @param allowInteraction The boolean value to determine if user interaction is allowed or not
     */
    public void setInteractionAllowed(boolean allowInteraction) {
        interactionAllowed = allowInteraction;
    }

    /**
     * Show the volume panel for the given zone over the blur layer.
     */
    public void showZoneVolumePanel(ZoneId zone) {
        showBlurLayer();
        // With zone modules present the panel shows only this zone; with none it shows all zones.
        if (ZoneModuleStore.getInstance().getModuleCount() != 0) {
            zoneVolumePanel.showZoneWithVolume(zone, ZoneVolumePanel.ZoneScope.ZONE, true);
        } else {
            zoneVolumePanel.showZoneWithVolume(zone, ZoneVolumePanel.ZoneScope.ALL, false);
        }
    }

    public void showSessionVolumePanel(List list, PlaybackState session, boolean z) {
        showBlurLayer();
        zoneVolumePanel.showSessionZones(list, session, ZoneVolumePanel.ZoneScope.SESSION_ZONE, z);
    }

    public void showAllVolumePanel(List list, PlaybackState session, boolean z) {
        showBlurLayer();
        zoneVolumePanel.showSessionZones(list, session, ZoneVolumePanel.ZoneScope.ALL, z);
    }

    /**
     * Determine if user interaction is blocked after updating through {@link #setInteractionAllowed(boolean)}
     *
     * @return True if user interaction is blocked, false otherwise
     */
    public boolean isInteractionBlocked() {
        return !interactionAllowed;
    }

    /**
     * Determine if navigation is blocked after updating through {@link #setNavigationAllowed(boolean)}
     *
     * @return True if navigation is blocked, false otherwise
     */
    public boolean isNavigationBlocked() {
        // Reads isFirstResume, which setNavigationAllowed writes.
        return !isFirstResume;
    }

    /**
     * Set whether navigation is allowed.
     *
     * @param allowNavigation False to block navigation, otherwise true.
     */
    public void setNavigationAllowed(boolean allowNavigation) {
        isFirstResume = allowNavigation;
    }

    /**
     * Open the wifi activity if it has not been opened already.
     *
     * @param openAninated true if the wifi activity should be opened from the right of the screen, false if the activity
     *                     should be opened immediately with no animation.
     */
    public void openWifiActivity(boolean openAninated) {
        // The guard makes the Wi-Fi screen open at most once until onResume clears isSetupRunning.
        if (!isSetupRunning) {
            isSetupRunning = true;
            Bundle args = new Bundle();
            // Only the unanimated startup path marks the screen as opened from startup.
            if (!openAninated) {
                args.putBoolean("isFromStartup", true);
            }

            ActivityTransitions.TransitionType transition;
            if (openAninated) {
                transition = ActivityTransitions.TransitionType.SLIDE_RIGHT;
            } else {
                transition = ActivityTransitions.TransitionType.NO_ANIMATION;
            }

            ActivityTransitions.startActivityWithExtras(this, WifiActivity.class, transition, args);
        }
    }

    @Override
    public void showErrorDialog(ErrorType errorType, ZoneId zone) {
        // The base class shows its dialog, and the broadcast then reaches this activity's receiver
        // too, which shows the error dialog fragment for the same type and zone.
        super.showErrorDialog(errorType, zone);

        broadcastErrorDialog(errorType, zone);
    }

    /**
     * Function that displays a dialog when the phone is disconnected from the internet
     */
    @Override
    public void handleInternetConnectionLost() {
        // The literal equals ERROR_DIALOG_SERVICE_DEACTIVATED_PLAYBACK, so the internet-lost case
        // of showErrorDialog(String) is used.
        showErrorDialog("com.solrovia.garrabex.error_dialog_internet_connection_lost");

        super.handleInternetConnectionLost();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 5001 wins over any request code. It is only recorded here, and onResume acts
        // on it through routeStartupScreen.
        if (resultCode == 5001) {
            hasActivityResult = true;
        } else if (requestCode == 100) {
            int count = fragmentManager.getBackStackEntryCount();
            String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (name != null && name.equals("UpdateGarraBexDeviceSoftwareFragment")) {
                fragmentManager.findFragmentByTag("UpdateGarraBexDeviceSoftwareFragment").onActivityResult(requestCode, resultCode, data);
            } else if (name != null && name.equals("ModuleFragment")) {
                // forward the result to the fragments waiting for it
                for (Fragment fragment : (List<Fragment>) fragmentManager.getFragments()) {
                    if (fragment instanceof PresetPlaybackFragment) {
                        PresetPlaybackFragment playbackFragment = (PresetPlaybackFragment) fragment;
                        if (playbackFragment.isPlaybackSelected()) {
                            playbackFragment.onActivityResult(requestCode, resultCode, data);
                        }
                        continue;
                    }
                    if (fragment instanceof RecentPresetFragment) {
                        RecentPresetFragment recentFragment = (RecentPresetFragment) fragment;
                        if (recentFragment.isSpeakerLimitReached()) {
                            recentFragment.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        int count = fragmentManager.getBackStackEntryCount();
        // Needs at least one entry. The top entry's name picks the behavior, and its fragment can
        // veto through BackPressAware.
        String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        int speakerListState = speakerController.getSheetState();
        // while any panel is expanded the panels are closed instead of navigating back
        if (speakerListState != BottomSheetBehavior.STATE_EXPANDED && zoneVolumePanel.getSheetState() != BottomSheetBehavior.STATE_EXPANDED && loadingController.getPanelState() != BottomSheetBehavior.STATE_EXPANDED) {
            if (count > 1) {
                // A BackPressAware fragment that answers false keeps its screen, and nothing else
                // happens.
                if (!(fragment instanceof BackPressAware) || ((BackPressAware) fragment).canGoBack()) {
                    switch (name) {
                        case "SettingsFragment":
                            if (dialogShown) {
                                ApplicationSingleton.getInstance().returnToDriver(this);
                            }
                            dialogShown = false;
                            fragmentManager.popBackStack();
                            break;
                        case "UpdateGarraBexDeviceSoftwareFragment":
                            // hasPendingUpdates returns true only when every update is in a final
                            // state, so only then is the screen popped; while one is still
                            // running, the stop dialog appears instead.
                            if (!hasPendingUpdates()) {
                                showStopUpdateDialog();
                                break;
                            }
                            fragmentManager.popBackStack();
                            break;
                        // Back on these screens never pops directly; the stop dialog decides.
                        case "UpdateAvailableFragment":
                        case "AlleRenDisbandSpeakerListFragmentTag":
                            showStopUpdateDialog();
                            break;
                        case "startup.EULAFragment":
                        case "startup.WelcomeFragment":
                        case "startup.WifiFragment":
                        case "startup_found_devices":
                        case "startup.SearchFragment":
                        case "startup.NagFragment":
                            // Startup screens never pop on back; the task moves to the background
                            // and the screen stays.
                            moveTaskToBack(true);
                            break;
                        case "SelectSubwooferLayoutFragment": {
                            // The stereo screen below keeps no state the layout screen changes,
                            // so popping is all this needs.
                            fragmentManager.popBackStack();
                            break;
                        }
                        default:
                            fragmentManager.popBackStack();
                            break;
                    }
                }
            } else if (!name.equals("startup.EULAFragment") && !name.equals("startup.WifiFragment")
                    && !name.equals("startup.SearchFragment") && !name.equals("startup_found_devices")
                    && !name.equals("startup.NagFragment") && !name.equals("startup.WelcomeFragment")) {
                // With one entry left, any screen outside the startup set minimizes the app, while
                // a startup screen moves the task back without animation.
                minimizeApplication();
            } else {
                overridePendingTransition(0, 0);
                moveTaskToBack(true);
            }
            return;
        }
        speakerController.hideSheet();
        zoneVolumePanel.hide();
        loadingController.collapsePanel();
    }
    private BroadcastReceiver broadcastReceiver;
    private boolean pendingDeviceSetup;
    private SpeakerSelectionViewModel alleRenController;
    private boolean navigationAllowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The singletons are fetched before the brought-to-front check, so they are set even on
        // the early-return path.
        deviceController = GarraBexController.getInstance();
        audioController = PlayerFacade.getInstance();
        sessionManager = WifiSetupController.getInstance();
        updateManager = UpdateManager.getInstance();
        appPreferences = ApplicationSingleton.getInstance();
        alleRenController = (SpeakerSelectionViewModel) new androidx.lifecycle.ViewModelProvider(this).get(SpeakerSelectionViewModel.class);
        dialogHelper = new SpeakerDialogs(getApplicationContext());
        // When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, only super.onCreate runs: no
        // layout, receiver or startup. onDestroy checks the same flag and skips its teardown, so
        // the two paths stay matched.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            super.onCreate(savedInstanceState);
            logInfo("onCreate - FLAG_ACTIVITY_BROUGHT_TO_FRONT isn't set");
            return;
        }

        // The broadcast manager is assigned before super.onCreate, so anything inside it that
        // sends a local broadcast already has the manager.
        preInitialize();
        super.onCreate(savedInstanceState);
        setContentView(Layouts.mainActivityLayout);
        setupToolbar();
        resetSystemUiVisibility();

        // The panels are built in this order. The start panel must exist before initializeApp
        // runs, because that step may collapse or expand it.
        initMainView();
        initHomePresenter();
        initSpeakerPresenter();

        fragmentManager = getSupportFragmentManager();

        // Read before initializeApp so the splash route can see it.
        isWaitingForUpdate = getIntent().getBooleanExtra("PHILIPS_UPDATE_AVAILABLE_KEY", false);
        appEventBus = PermissionChecker.getInstance();

        // Only a fresh start pushes the loading screen and counts an app opening; on recreation
        // the fragment manager restores the back stack instead.
        if (savedInstanceState == null) {
            showInitialFragment();
            // Increment the number of times the user has opened the app since installation for app ratings prompt
            RatingPrompt.incrementCounter("com.solrovia.garrabex.app_opened_since_installation_key");
            RatingPrompt.incrementCounter("com.solrovia.garrabex.app_opened_since_caprica_update_key");
        }

        // Built before initializeApp and before the receiver is registered, so a read-phone-state
        // broadcast always finds the helper.
        requestReadPhoneStatePermission(savedInstanceState);

        initializeApp();

        // Every action the receiver handles must also be added here, because an action missing
        // from the filter is never delivered.
        final IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.solrovia.garrabex.speaker.module_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.music_service_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.startup.search_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_source_browser");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_start_panel");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_zone_volume_panel");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.list_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.rename_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.speaker_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.receiver_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.two_rear_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.one_rear_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.select_speaker_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.select_distance_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.check_left_speaker_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.switch_left_right_speaker_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.setup_progress_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.edit_intro_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.edit_level_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.edit_distance_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.delete_fragment");
        ifilter.addAction("com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_fragment");
        ifilter.addAction("com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_progress_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.update.update_available_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.garrabex_groups_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.garrabex_group_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.recent_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.preset_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.preset_settings_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_select_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_stereo_select_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_setting_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_repeat_mode_dialog_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_single_speaker_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_speakers_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_volume_override_dialog_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.migration.preset_migration_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.preset_playback_notification_service_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.spotify_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.line_in_setup_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.line_in_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.line_in_edit_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.rename_activity");
        ifilter.addAction("com.solrovia.garrabex.preset.hardware_preset_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.stereo_setup_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.settings_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.partner_service");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_now_playing");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        ifilter.addAction("com.solrovia.garrabex.speaker.show_saved_preset_dialog");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.is_preset_list_empty_intent_action");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.is_recent_list_empty_intent_action");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.delete_last_item_action");
        ifilter.addAction("com.solrovia.garrabex.speaker.finish_current_fragment");
        ifilter.addAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        ifilter.addAction("com.solrovia.garrabex.update_action_bar_separator_color");
        ifilter.addAction("com.solrovia.garrabex.speaker.main.action.request_read_phone_state");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.primary_device_power_off");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.primary_device_source_switch");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.primary_device_taken_over");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.primary_device_remote_closed");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.communication_lost");
        ifilter.addAction("com.solrovia.garrabex.settings.settings_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.about_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.troubleshooting_fragment");
        ifilter.addAction("com.solrovia.garrabex.setting.learn_more_fragment");
        ifilter.addAction("com.solrovia.garrabex.setting.dts_video_dialog_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.licenses_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.power_sleep_mode_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.advanced_settings_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.dsp_delay_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.amazon_alexa");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.garrabex_preset_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.add_device_activity");
        ifilter.addAction("com.solrovia.garrabex.settings.update_system");
        ifilter.addAction("com.solrovia.garrabex.settings.privacy_policy");
        ifilter.addAction("com.solrovia.garrabex.settings.terms_and_conditions");
        ifilter.addAction("com.solrovia.garrabex.settings.faq");
        ifilter.addAction("com.solrovia.garrabex.settings.exit_application");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_edit_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_select_device_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_microphone_muted_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_select_subwoofer_layout_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_mode_three_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_confirm_speaker_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_try_again_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_device_not_restored_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.pop_stereo_edit_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_soft_ap_failure_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.rename_alexa_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.rename_choose_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.rename_custom_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.rename_select_device_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.stereo_device_rename_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.eula_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.nag_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.search_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.search_fragment_add_device");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.wifi_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.welcome_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.dish_music_instruction_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.startup.dish_music_instruction_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.garrabex_error_dialog_fragment");
        ifilter.addAction("com.solrovia.garrabex.add_blur_layer");
        ifilter.addAction("com.solrovia.garrabex.remove_blur_layer");
        ifilter.addAction("com.solrovia.garrabex.on_preset_select_close_start_panel");
        ifilter.addAction("com.solrovia.garrabex.close_start_panel");
        ifilter.addAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_show");
        ifilter.addAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_dismiss");
        ifilter.addAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_showing_start_panel");
        ifilter.addAction("com.solrovia.garrabex.show_footer_divider");
        ifilter.addAction("com.solrovia.garrabex.hide_footer_divider");
        ifilter.addAction("com.solrovia.garrabex.stream_from_unavailable");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.switch_to_default_or_clm_audio_mode");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_intro");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_soundbar");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_left_surround");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_right_surround");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setting_up");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_failure");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_success");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_list");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setup_success");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setup_failure");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater_distance");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater_volume_trim");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.select_subwoofer_layout_mode_six");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.select_surround_subwoofer_layout");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.select_receiver_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_soundbar");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_left_surround");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_right_surround");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setting_up");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_failure");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_success");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_list");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setup_success");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setup_failure");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater_distance");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater_volume_trim");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_try_again_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_paring_failure_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_softap_failure_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_searching_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_speaker_list_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_restart_required_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.pop_home_theater_restart_required_fragment");
        ifilter.addAction("com.solrovia.garrabex.startup.startup_permission_fragment");
        ifilter.addAction("com.solrovia.garrabex.startup.permission.action_complete");
        ifilter.addAction("com.solrovia.garrabex.setup.launch_success");
        ifilter.addAction("PHILIPS_DOWNLOAD_COMPLETE");
        ifilter.addAction("open_start_panel_if_needed");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_start_panel_on_module_fragment");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent data) {
                // Until the first onResume sets setupComplete, every broadcast is queued
                // unhandled; onResume sends the queued ones again once the activity can show
                // screens.
                if (!MainActivity.isSetupComplete(MainActivity.this)) {
                    // Intents arriving before setup completes are queued
                    MainActivity.getPendingIntents(MainActivity.this).add(data);
                }
                else {
                    switch (data.getAction()) {
                        case "com.solrovia.garrabex.close_start_panel":
                        case "com.solrovia.garrabex.on_preset_select_close_start_panel": {
                            // Both close actions refresh the speaker list and collapse the start
                            // panel.
                            Intent refreshIntent = new Intent();
                            refreshIntent.setAction("com.solrovia.garrabex.speaker.refresh_speaker_list");
                            MainActivity.getBroadcastManager(MainActivity.this).sendBroadcast(refreshIntent);
                            MainActivity.getZonePanel(MainActivity.this).collapsePanel();
                            break;
                        }
                        case "com.solrovia.garrabex.settings.settings_fragment":
                            MainActivity.showSettingsFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.stream_from_unavailable":
                            MainActivity.handleStreamUnavailable(MainActivity.this);
                            break;
                        // The edit screen opens only for a non-null layout that has a main device
                        // and is a rear-channel setup. Otherwise the broadcast is dropped without
                        // feedback.
                        case "com.solrovia.garrabex.surround_sound.edit_intro_fragment": {
                            SpeakerLayout surroundSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg");
                            if (surroundSetup != null && surroundSetup.countMainDevices() > 0 && surroundSetup.isSurroundSetup()) {
                                MainActivity.handleSurroundEditIntro(MainActivity.this, surroundSetup);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_disband_success": {
                            SpeakerLayout disbandedAlleRenSetup = (SpeakerLayout) data.getSerializableExtra("AlleRenSetup");
                            MainActivity.onAlleRenDisbandSuccess(MainActivity.this, disbandedAlleRenSetup);
                            break;
                        }
                        case "com.solrovia.garrabex.recent_and_scenes_loading_dialog_showing_start_panel": {
                            String sceneStartedPlayingDeviceId = data.getStringExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id");
                            dismissLoadingDialog(sceneStartedPlayingDeviceId, true);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_disband_speaker_list_fragment": {
                            // Before the disband list is pushed, the start panel is collapsed and
                            // the stack is popped back to the module screen, so the list sits
                            // directly above it.
                            if (MainActivity.getZonePanel(MainActivity.this).getPanelState() == BottomSheetBehavior.STATE_EXPANDED) {
                                MainActivity.getZonePanel(MainActivity.this).collapsePanel();
                            }
                            if (MainActivity.getActivityFragmentManager(MainActivity.this).getBackStackEntryCount() > 1) {
                                MainActivity.popToTag(MainActivity.this, "ModuleFragment");
                            }
                            // A missing view model is passed on as null.
                            AlleRenSetupDisbandViewModel scanningViewModel = data.getSerializableExtra("alleRenSetupDisbandViewModel") != null
                                    ? (AlleRenSetupDisbandViewModel) data.getSerializableExtra("alleRenSetupDisbandViewModel") : null;
                            MainActivity.handleDisbandList(MainActivity.this, scanningViewModel);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.launch_start_panel":
                            // The start panel opens only if no zone is busy; the speaker list is
                            // then asked to refresh.
                            MainActivity.launchStartPanel(MainActivity.this);
                            broadcastRefreshSpeakerList();
                            break;
                        case "com.solrovia.garrabex.preset.preset_playback_notification_service_complete": {
                            PlaybackError playbackError = (PlaybackError) data.getSerializableExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_error_enum");
                            ZoneId playbackZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_zone");
                            // Needs non-null extras here; the sling flag defaults to false.
                            boolean sling = data.getExtras()
                                    .getBoolean("com.solrovia.garrabex.preset.preset_playback_notification_service_sling", false);
                            Preset playbackPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_preset_data");
                            String.format(Locale.getDefault(), "mPresetPlaybackReceiver received %s on %s",
                                    playbackError, playbackZone);
                            String primarySpeakerId = data.getStringExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id");
                            // The sling flag becomes isGroup, and the primary speaker id fills the
                            // presetName slot.
                            MainActivity.onPresetPlaybackComplete(MainActivity.this, playbackError, playbackZone, sling,
                                    primarySpeakerId, playbackPreset);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.launch_music_service_activity": {
                            ZoneMenuEntry entry = (ZoneMenuEntry) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity");
                            final DeviceGroup deviceWrapperLaunchMusicService = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
                            final DeviceGroup lineInDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.linein.ui.primary_device_extra");
                            ArrayList deviceListLaunchMusicService = (ArrayList) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
                            boolean popNowPlaying = data.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
                            // Without a menu entry nothing is launched.
                            if (entry != null) {
                                MainActivity.callLaunchMusicService(MainActivity.this, entry, deviceWrapperLaunchMusicService,
                                        deviceListLaunchMusicService, popNowPlaying, lineInDevice);
                            }
                            break;
                        }
                        // This uses the same validity gate as the other surround edit actions:
                        // non-null layout, a main device present, and a rear-channel setup.
                        case "com.solrovia.garrabex.surround_sound.edit_distance_fragment": {
                            SpeakerLayout editDistanceSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg");
                            if (editDistanceSetup != null && editDistanceSetup.countMainDevices() > 0 && editDistanceSetup.isSurroundSetup()) {
                                MainActivity.handleSurroundEditDistance(MainActivity.this, editDistanceSetup);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment": {
                            String groupNameFromIntent = data.getStringExtra("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg");
                            SpeakerGroup groupFromIntent = (SpeakerGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.garrabex_group_edit_serializable_arg");
                            MainActivity.showGarraBexGroupSelectDevice(MainActivity.this, groupNameFromIntent, groupFromIntent);
                            break;
                        }
                        case "com.solrovia.garrabex.settings.update_system":
                            MainActivity.showUpdateSystem(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.setting.learn_more_fragment":
                            MainActivity.handleLearnMore(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.migration.preset_migration_fragment":
                            MainActivity.showPresetMigration(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_list":
                            MainActivity.handleAlleRenList(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_start_panel_on_module_fragment":
                            // Skipped while the settings screen is on top.
                            if (!MainActivity.getCurrentFragmentTag(MainActivity.this).equals("SettingsFragment")) {
                                openStartPanelIfNeeded();
                            }
                            break;
                        case "com.solrovia.garrabex.settings.privacy_policy":
                            MainActivity.showPrivacyPolicy(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.startup.permission.action_complete":
                            // Permission step done: the chain resumes with EULA, intro, nags and
                            // permissions set, which leads to the Wi-Fi step.
                            MainActivity.continueStartup(MainActivity.this, true, true, true, false, false, false, true);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_select_device_fragment": {
                            final DeviceGroup editDevices = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                            final ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            // Both illustration ids default to 0 when absent.
                            MainActivity.showStereoSelectDevice(MainActivity.this, editDevices,
                                    data.getIntExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_text_for_device_intent_extra", 0),
                                    data.getIntExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_image_for_device_intent_extra", 0),
                                    controllerState);
                            break;
                        }
                        case "open_start_panel_if_needed":
                            openStartPanelIfNeeded();
                            break;
                        case "com.solrovia.garrabex.settings.add_device_activity":
                            MainActivity.callShowSetupRoutine(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.surround_sound.list_fragment": {
                            // The UpdateEntry extra is used here as the disband flag for the list
                            // screen.
                            boolean findAlleren = data.getBooleanExtra("UpdateEntry", false);
                            MainActivity.handleSurroundList(MainActivity.this, findAlleren);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_intro":
                            MainActivity.handleAlleRenIntro(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.surround_sound.setup_progress_fragment": {
                            DeviceGroup setupFrontDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.front_device_serializable_arg");
                            DeviceGroup setupLeftDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.left_device_serializable_arg");
                            DeviceGroup setupRightDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.right_device_serializable_arg");
                            DeviceGroup setupRearDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.rear_device_serializable_arg");
                            String setupFrontDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.front_distance_string_arg");
                            String setupLeftDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.left_distance_string_arg");
                            String setupRightDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.right_distance_string_arg");
                            String setupRearDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.rear_distance_string_arg");
                            SetupType setupType = (SetupType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg");
                            // rearDeviceConnected goes into creatingStereoPair, and
                            // rearDeviceCount into rearReceiverCount, of the progress screen.
                            boolean rearDeviceConnected = data.getBooleanExtra("RearReceiverDevice", false);
                            int rearDeviceCount = data.getIntExtra("RearDeviceCount", 0);
                            MainActivity.handleSurroundProgress(MainActivity.this, setupType, setupFrontDevice, setupLeftDevice,
                                    setupRightDevice, setupRearDevice, setupFrontDistance, setupLeftDistance,
                                    setupRightDistance, setupRearDistance, rearDeviceConnected, rearDeviceCount);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_edit_fragment": {
                            final DeviceGroup stereoEditDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                            if (stereoEditDevice != null) {
                                MainActivity.showStereoEdit(MainActivity.this, stereoEditDevice);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_restart_required_fragment": {
                            SpeakerLayout rearSpeaker = (SpeakerLayout) data.getSerializableExtra("alleRenSetupGarraBexRearMasterDevice ");
                            SetupOptions.DisbandingError disbandingError = (SetupOptions.DisbandingError) data.getSerializableExtra("alleRenSetupDisbandingErrorEnum");
                            AlleRenSetupDisbandViewModel disbandViewModel = (AlleRenSetupDisbandViewModel) data.getSerializableExtra("alleRenSetupDisbandViewModel");
                            MainActivity.handleRestartRequired(MainActivity.this, rearSpeaker, disbandingError, disbandViewModel);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.welcome_fragment_complete":
                            // The welcome screen is popped first; its extra then chooses between
                            // starting a speaker setup and resuming the chain at the device list
                            // step.
                            onStartupFragmentComplete();
                            if (data.getBooleanExtra("com.solrovia.garrabex.speaker.startup.welcome_fragment_complete.extra", false)) {
                                MainActivity.callShowSetupRoutine(MainActivity.this);
                            } else {
                                MainActivity.continueStartup(MainActivity.this, true, true, true, true, false, true, true);
                            }
                            break;
                        case "com.solrovia.garrabex.surround_sound.one_rear_setup_fragment": {
                            boolean rearDeviceConnectedBoolean = data.getBooleanExtra("RearReceiverDevice", false);
                            int oneRearDeviceCount = data.getIntExtra("RearDeviceCount", 0);
                            MainActivity.showSurroundOneRearSetup(MainActivity.this, rearDeviceConnectedBoolean, oneRearDeviceCount);
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.garrabex_preset_fragment":
                            MainActivity.showGarraBexPreset(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_settings_speakers_fragment": {
                            Preset presetData = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            SelriFenData hwpData = (SelriFenData) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            PresetListener savePresetCallback = (PresetListener) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            MainActivity.showSelriFenSpeakers(MainActivity.this, presetData, hwpData, savePresetCallback);
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_setting_fragment": {
                            final DeviceGroup editDeviceWrapper = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
                            final SelriFenData editSelriFenData = (SelriFenData) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            final String returnFragment = data.getStringExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag");
                            final int positionInPresetList = data.getIntExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", -1);
                            // Without a device the broadcast is dropped; the list position
                            // defaults to -1.
                            if (editDeviceWrapper != null) {
                                MainActivity.handleSelriFenSetting(MainActivity.this, editDeviceWrapper, editSelriFenData,
                                        returnFragment, positionInPresetList);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_mode_three_setup_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            MainActivity.showStereoModeThreeSetup(MainActivity.this, controllerState);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_try_again_fragment": {
                            final ControllerState controllerSetup = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            final boolean isMaster = data.getBooleanExtra("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", false);
                            MainActivity.handleStereoTryAgain(MainActivity.this, controllerSetup, isMaster);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.spotify_activity": {
                            boolean isSpotify = data.getBooleanExtra("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", false);
                            MainActivity.handleSpotifyGroups(MainActivity.this, isSpotify);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.stereo_setup_activity":
                            MainActivity.showStereoSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_disband_failure": {
                            SpeakerLayout disbandFailureAlleRenSetup = (SpeakerLayout) data.getSerializableExtra("AlleRenSetup");
                            MainActivity.onAlleRenDisbandFailure(MainActivity.this, disbandFailureAlleRenSetup);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.select_receiver_fragment":
                            MainActivity.showSelectReceiver(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.delete_last_item_action":
                            onDeleteLastPresetItem();
                            break;
                        case "com.solrovia.garrabex.alleren.action.select_surround_subwoofer_layout":
                            MainActivity.showSurroundSubwooferLayout(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_confirm_setup":
                            MainActivity.showAlleRenConfirmSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.setting.dts_video_dialog_fragment":
                            MainActivity.showDtsVideoDialog(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.settings.power_sleep_mode_fragment":
                            MainActivity.showPowerSleepMode(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.is_recent_list_empty_intent_action": {
                            boolean isEmptyList = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_boolean_is_empty", false);
                            setRecentListEmpty(isEmptyList);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.primary_device_remote_closed": {
                            ZoneId remoteClosedZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.primary_device_taken_over");
                            MainActivity.getController(MainActivity.this).clearZone(remoteClosedZone);
                            onPrimaryDeviceRemoteClosed();
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.primary_device_source_switch": {
                            ZoneId sourceSwitchZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.primary_device_source_switch");
                            MainActivity.getController(MainActivity.this).clearZone(sourceSwitchZone);
                            onPrimaryDeviceSourceSwitch();
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.preset_fragment":
                            MainActivity.showPresetFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_select_left_surround":
                            MainActivity.showAlleRenSelectLeftSurround(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.rename.rename_choose_name_fragment": {
                            final DeviceGroup chooserRenameDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
                            String chooserReturnFragment = data.getStringExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra");
                            if (chooserRenameDevice != null) {
                                MainActivity.showRenameChooseName(MainActivity.this, chooserRenameDevice, chooserReturnFragment);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.primary_device_power_off": {
                            ZoneId powerOffZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.primary_device_power_off");
                            onPrimaryDevicePowerOff(false, powerOffZone);
                            break;
                        }
                        case "com.solrovia.garrabex.settings.exit_application":
                            exitApplication();
                            break;
                        case "com.solrovia.garrabex.preset.hardware_preset_activity": {
                            final Preset preset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            final boolean hasStereoPreset = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);
                            // launch_hardware_presets defaults to true, so a broadcast without it
                            // opens the preset screen; false shows the device-not-found dialog
                            // instead.
                            if (data.getBooleanExtra("com.solrovia.garrabex.speaker.action.launch_hardware_presets", true)) {
                                MainActivity.handlePresetSelect(MainActivity.this, preset, hasStereoPreset);
                            } else {
                                MainActivity.showNotSupportedDialog(MainActivity.this,
                                        "com.solrovia.garrabex.error_dialog_hardware_preset_supported_device_not_found");
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.settings.advanced_settings_fragment":
                            MainActivity.showAdvancedSettings(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.surround_sound.setup_fragment":
                            MainActivity.handleSurroundSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_setup_success": {
                            SetupState alleRenInfo = (SetupState) data.getSerializableExtra("alleRenSetup");
                            MainActivity.handleAlleRenSetupSuccess(MainActivity.this, alleRenInfo);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.wifi_fragment_complete":
                            MainActivity.setDialogShown(MainActivity.this, false);
                            // dialogShown is cleared first. The chain resumes only when no
                            // settings screen is on the stack; with one present, it is not
                            // resumed.
                            if (MainActivity.getActivityFragmentManager(MainActivity.this).findFragmentByTag("SettingsFragment") == null) {
                                MainActivity.continueStartup(MainActivity.this, true, true, true, true, false, false, true);
                            }
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_microphone_muted_fragment": {
                            final DeviceGroup leftSpeaker = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra");
                            final DeviceGroup rightSpeaker = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra");
                            MainActivity.showStereoMicrophoneMuted(MainActivity.this, leftSpeaker, rightSpeaker);
                            break;
                        }
                        case "com.solrovia.garrabex.settings.troubleshooting_fragment":
                            MainActivity.showTroubleshooting(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.settings.terms_and_conditions":
                            MainActivity.showTermsAndConditions(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_confirm_speaker_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            MainActivity.showStereoConfirmSpeaker(MainActivity.this, controllerState);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.startup.dish_music_instruction_fragment":
                            // When asked, the screen on top is popped before the instruction
                            // screen is pushed, so the two do not stack.
                            if (data.getBooleanExtra("com.solrovia.garrabex.speaker.extra.close_current_fragment", false)) {
                                MainActivity.getActivityFragmentManager(MainActivity.this).popBackStack();
                            }
                            MainActivity.showMusicInstruction(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.hide_footer_divider":
                            MainActivity.getZonePanel(MainActivity.this).setFooterDividerVisible(false);
                            break;
                        case "com.solrovia.garrabex.settings.amazon_alexa": {
                            boolean entered = data.getBooleanExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
                            final ArrayList<DeviceGroup> devices = new ArrayList<>();
                            Serializable serializable = data.getSerializableExtra("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list");
                            // Only DeviceGroup entries of an ArrayList extra are copied, so other
                            // entries, or an extra of another type, give a shorter or empty list.
                            if (serializable instanceof ArrayList) {
                                for (int i = 0; i < ((List) serializable).size(); i++) {
                                    final Object obj = ((List) serializable).get(i);
                                    if (obj instanceof DeviceGroup) {
                                        devices.add((DeviceGroup) obj);
                                    }
                                }
                            }
                            MainActivity.showAmazonAlexa(MainActivity.this, entered, devices);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.dish_music_instruction_complete":
                        case "com.solrovia.garrabex.speaker.startup.nag_fragment_complete":
                            // Both completion actions record that the promotional screen was seen
                            // and resume the chain at the permission step, with
                            // permissionsReviewed still false.
                            MainActivity.getPreferences(MainActivity.this)
                                    .putBooleanPref("com.solrovia.garrabex.preference.PROMOTIONAL_UI_FOR_DISH_OR_PHILIPS", true);
                            MainActivity.continueStartup(MainActivity.this, true, true, true, false, false, false, false);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_name_fragment": {
                            DeviceGroup editDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                            final DeviceGroup stereoChildLeft = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra");
                            final DeviceGroup stereoChildRight = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra");
                            final DeviceGroup backupMainDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra");
                            String doneFrag = data.getStringExtra("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra");
                            MainActivity.showStereoName(MainActivity.this, editDevice, stereoChildLeft, stereoChildRight,
                                    backupMainDevice, doneFrag);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment": {
                            DeviceGroup editDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                            final DeviceGroup leftChild = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra");
                            final DeviceGroup rightChild = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra");
                            final DeviceGroup backupDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra");
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            String doneFrag = data.getStringExtra("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra");
                            MainActivity.showStereoChooseName(MainActivity.this, editDevice, leftChild, rightChild, backupDevice,
                                    controllerState, doneFrag);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.search_fragment_complete":
                            // The search screen is popped first; the extra then chooses between
                            // adding a speaker and popping back to the module screen.
                            MainActivity.handleSearchComplete(MainActivity.this);
                            if (data.getBooleanExtra("com.solrovia.garrabex.speaker.startup.search_fragment_complete.extra", false)) {
                                MainActivity.showSearchAddDevice(MainActivity.this);
                            } else {
                                MainActivity.showSearchResults(MainActivity.this);
                            }
                            break;
                        case "com.solrovia.garrabex.alleren.action.edit_home_theater": {
                            Bundle extras = data.getExtras();
                            MainActivity.handleEditAlleRen(MainActivity.this, extras);
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.recent_fragment":
                            MainActivity.showRecentFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_setting_up":
                            MainActivity.handleSettingUp(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.surround_sound.rename_fragment": {
                            SpeakerLayout renameSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.rename_serializable_arg");
                            if (renameSetup != null && renameSetup.countMainDevices() > 0 && renameSetup.isSurroundSetup()) {
                                MainActivity.handleSurroundRename(MainActivity.this, renameSetup);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.check_left_speaker_fragment": {
                            // The launch intent travels as a Parcelable extra and is handed to the
                            // distance fragment's factory.
                            Intent distanceIntent = (Intent) data.getParcelableExtra("com.solrovia.garrabex.surround_sound.distance_launch_intent_arg");
                            DeviceGroup setupDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg");
                            MainActivity.handleCheckLeftSpeaker(MainActivity.this, distanceIntent, setupDevice);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.select_speaker_setup_fragment": {
                            SpeakerType speakerType = (SpeakerType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg");
                            SetupType setupType = (SetupType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg");
                            DeviceGroup setupFrontDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.front_device_serializable_arg");
                            DeviceGroup setupLeftDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.left_device_serializable_arg");
                            DeviceGroup setupRightDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.right_device_serializable_arg");
                            DeviceGroup setupRearDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.rear_device_serializable_arg");
                            String setupDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.distance_string_arg");
                            boolean rearDeviceConnected = data.getBooleanExtra("RearReceiverDevice", false);
                            int rearDeviceCount = data.getIntExtra("RearDeviceCount", 0);
                            MainActivity.handleSelectSpeakerSetup(MainActivity.this, speakerType, setupType, setupFrontDevice,
                                    setupLeftDevice, setupRightDevice, setupRearDevice, rearDeviceConnected, setupDistance,
                                    rearDeviceCount);
                            break;
                        }
                        case "com.solrovia.garrabex.settings.about_fragment":
                            MainActivity.showAbout(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_music_service_activity_now_playing": {
                            final MediaSource musicServiceType = (MediaSource) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_now_playing");
                            SessionType garrabexSession = (SessionType) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
                            // Every service except PANDORA_MEDIA goes through launchNowPlaying,
                            // while PANDORA_MEDIA opens its own activity directly. With no service
                            // the session extra is used, and with neither nothing opens.
                            if (musicServiceType != null && musicServiceType != MediaSource.PANDORA_MEDIA) {
                                MainActivity.getPreferences(MainActivity.this).launchNowPlaying(MainActivity.this, musicServiceType);
                            } else if (musicServiceType == MediaSource.PANDORA_MEDIA) {
                                ActivityTransitions.startActivityWithExtras(MainActivity.this, PandoraNowPlayingActivity.class,
                                        ActivityTransitions.TransitionType.SLIDE_RIGHT, null);
                            } else if (garrabexSession != null) {
                                MainActivity.getPreferences(MainActivity.this).launchNowPlayingSession(MainActivity.this, garrabexSession);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_progress_fragment": {
                            DeviceGroup calibrationDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.autodelaycalibration.device_serializable_arg");
                            MainActivity.showAutoDelayCalibrationProgress(MainActivity.this, calibrationDevice);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.eula_fragment_complete":
                            onStartupFragmentComplete();
                            // EULA done: the chain resumes at the intro step with every later flag
                            // false.
                            MainActivity.continueStartup(MainActivity.this, true, false, false, false, false, false, false);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_fragment":
                            MainActivity.handleTroubleshooting(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_select_right_surround":
                            MainActivity.showAlleRenSelectRightSurround(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.main.action.request_read_phone_state": {
                            boolean requestPhoneStatePermissionDialogData = data.getBooleanExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_data", false);
                            boolean requestPhoneStatePermissionDialogRationale = data.getBooleanExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_skip_rationale", false);
                            MainActivity.requestReadPhoneState(MainActivity.this, requestPhoneStatePermissionDialogData,
                                    requestPhoneStatePermissionDialogRationale);
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.preset_settings_fragment":
                            MainActivity.showPresetSettings(MainActivity.this, data);
                            break;
                        case "com.solrovia.garrabex.add_blur_layer":
                            showBlurLayer();
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_setup_failure": {
                            SetupState failedSetupAlleRen = (SetupState) data.getSerializableExtra("alleRenSetup");
                            MainActivity.handleAlleRenSetupFailure(MainActivity.this, failedSetupAlleRen);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.speaker_setup_fragment":
                            MainActivity.handleSpeakerSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.finish_current_fragment":
                            // Treated as a real back press, so the panel, BackPressAware and
                            // per-screen rules all apply.
                            onBackPressed();
                            break;
                        case "com.solrovia.garrabex.settings.faq":
                            MainActivity.showFaq(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.rename.stereo_device_rename_fragment": {
                            final DeviceGroup stereoRenameDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
                            String stereoRenameReturnFragment = data.getStringExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra");
                            if (stereoRenameDevice != null) {
                                MainActivity.showStereoName(MainActivity.this, stereoRenameDevice, null, null, null, stereoRenameReturnFragment);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.switch_left_right_speaker_fragment":
                            MainActivity.handleSwitchLeftRight(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.pop_stereo_edit_fragment":
                            MainActivity.popToTag(MainActivity.this, "StereoSetupFragment");
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_select_subwoofer_layout_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            MainActivity.showStereoSubwooferLayout(MainActivity.this, controllerState);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.pop_home_theater_restart_required_fragment": {
                            AlleRenSetupDisbandViewModel viewModel = (AlleRenSetupDisbandViewModel) data.getSerializableExtra("alleRenSetupDisbandViewModel");
                            Fragment fragment = MainActivity.getActivityFragmentManager(MainActivity.this)
                                    .findFragmentByTag("AlleRenDisbandSpeakerListFragmentTag");
                            // Acts only when the disband list is still on the stack: the list gets
                            // the new view model, and the stack pops back to it.
                            if (fragment != null) {
                                ((AlleRenDisbandSpeakerListFragment) fragment).setDisbandViewModel(viewModel);
                                MainActivity.popToTag(MainActivity.this, "AlleRenDisbandSpeakerListFragmentTag");
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_settings_volume_override_dialog_fragment": {
                            Preset selectedPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            SelriFenData volumePresetData = (SelriFenData) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            PresetListener savePresetCallback = (PresetListener) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            MainActivity.showSelriFenVolumeOverride(MainActivity.this, selectedPreset, volumePresetData,
                                    savePresetCallback);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.launch_music_service_activity_login": {
                            Bundle extras = data.getExtras();
                            // Reads from getExtras(), which must be non-null for this action.
                            MediaSource musicInputCompleteMediaSource = (MediaSource) extras.getSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login");
                            if (musicInputCompleteMediaSource != null) {
                                MainActivity.getPreferences(MainActivity.this)
                                        .launchMusicServiceLogin(MainActivity.this, musicInputCompleteMediaSource,
                                        ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.is_preset_list_empty_intent_action": {
                            boolean emptyList = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_boolean_is_empty", false);
                            setPresetListEmpty(emptyList);
                            break;
                        }
                        case "com.solrovia.garrabex.spotify.pop_to_specified_tag": {
                            String tagArg = data.getStringExtra("com.solrovia.garrabex.spotify.pop_tag_arg");
                            // The pop is scheduled first; then the intent is checked for a result
                            // that a screen on the stack consumes.
                            MainActivity.popToTag(MainActivity.this, tagArg);
                            MainActivity.callHandleIntent(MainActivity.this, tagArg, data);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_try_again_fragment":
                            MainActivity.handleTryAgain(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_select_soundbar":
                            MainActivity.handleSelectSoundbar(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.update_action_bar_separator_color": {
                            boolean separatorVisible = data.getBooleanExtra("com.solrovia.garrabex.update_action_bar_separator_arg", false);
                            setHeaderHighlighted(separatorVisible);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.garrabex_groups_fragment":
                            MainActivity.showGarraBexGroups(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.music_service_fragment":
                            MainActivity.showMusicServiceFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.settings.dsp_delay_fragment":
                            MainActivity.handleDspDelay(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_settings_single_speaker_fragment": {
                            Preset singleSpeakerPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            MainActivity.showSelriFenSingleSpeaker(MainActivity.this, singleSpeakerPreset);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.rename.rename_alexa_fragment": {
                            final String returnFragmentAlexa = data.getStringExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra");
                            MainActivity.showRenameAlexa(MainActivity.this, returnFragmentAlexa);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.primary_device_taken_over": {
                            ZoneId takenOverZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.primary_device_taken_over");
                            MainActivity.getController(MainActivity.this).clearZone(takenOverZone);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.select_distance_setup_fragment": {
                            DeviceGroup setupDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg");
                            String distance = data.getStringExtra("com.solrovia.garrabex.surround_sound.distance_string_arg");
                            SpeakerType speakerType = (SpeakerType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg");
                            SpeakerType speakerTypeToDisplay = (SpeakerType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.display_device_type_serializable_arg");
                            SetupType setupType = (SetupType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg");
                            boolean proceedToSetupPreview = data.getBooleanExtra("RearProceedToSetupPreview", false);
                            String mainFragmentTag = data.getStringExtra("com.solrovia.garrabex.surround_sound.distance_fragment_tag_string_arg");
                            MainActivity.handleSelectDistanceSetup(MainActivity.this, setupDevice, speakerType, speakerTypeToDisplay,
                                    setupType, distance, proceedToSetupPreview, mainFragmentTag);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.line_in_activity":
                        case "com.solrovia.garrabex.speaker.line_in_setup_activity":
                            MainActivity.handleLineIn(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.speaker.action.switch_to_default_or_clm_audio_mode":
                            // The null check guards against a start panel that has not been built.
                            if (MainActivity.getZonePanel(MainActivity.this) != null) {
                                MainActivity.getZonePanel(MainActivity.this).switchToDefaultOrClmAudioMode();
                            }
                            break;
                        case "com.solrovia.garrabex.speaker.module_fragment":
                            MainActivity.showModuleFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.rename.rename_custom_name_fragment": {
                            final DeviceGroup customRenameDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
                            String customReturnFragment = data.getStringExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra");
                            if (customRenameDevice != null) {
                                MainActivity.showRenameCustomName(MainActivity.this, customRenameDevice, customReturnFragment);
                            }
                            break;
                        }
                        case "PHILIPS_DOWNLOAD_COMPLETE":
                            MainActivity.onUpdateDownloadComplete(MainActivity.this);
                            // The download screen is popped. The chain resumes only while setup is
                            // running and after the first resume, starting from the stored EULA
                            // answer; the pending setup flag is then cleared.
                            if (MainActivity.isSetupRunning(MainActivity.this) && MainActivity.isSetupComplete(MainActivity.this)) {
                                boolean userAgreedToEula = MainActivity.getPreferences(MainActivity.this).getBooleanPref("userAlreadyAgreedToEULA_0", false);
                                MainActivity.continueStartup(MainActivity.this, userAgreedToEula, false, false, false, false, false, false);
                            }
                            MainActivity.setPendingDeviceSetup(MainActivity.this, false);
                            break;
                        case "com.solrovia.garrabex.remove_blur_layer":
                            hideBlurLayer();
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_source_browser":
                            // The source browser opens once the panel reports itself hidden (state 5), in onPanelCollapsed
                            pendingSourceBrowser = data;
                            MainActivity.getZonePanel(MainActivity.this).collapsePanel();
                            // Called directly as well, so a panel that is already hidden launches
                            // the browser at once.
                            onPanelCollapsed();
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_device_not_restored_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            ArrayList notRestoredDevices = (ArrayList) data.getExtras()
                                    .getSerializable("com.solrovia.garrabex.speaker.ui.stereo.devices_list_not_restored_intent_extra");
                            MainActivity.showStereoDeviceNotRestored(MainActivity.this, controllerState, notRestoredDevices);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.receiver_setup_fragment":
                            MainActivity.handleReceiverSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer":
                            MainActivity.showAlleRenSelectSubwoofer(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.settings.licenses_fragment":
                            MainActivity.showLicenses(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.edit_home_theater_volume_trim": {
                            Bundle extras = data.getExtras();
                            MainActivity.handleVolumeTrim(MainActivity.this, extras);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_soft_ap_failure_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            boolean isMaster = data.getBooleanExtra("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", false);
                            MainActivity.showStereoSoftApFailure(MainActivity.this, controllerState, isMaster);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_disband": {
                            Bundle extras = data.getExtras();
                            MainActivity.handleDisband(MainActivity.this, extras);
                            break;
                        }
                        case "com.solrovia.garrabex.startup.startup_permission_fragment":
                            // When startup permissions are still needed, the pending queue is
                            // emptied; otherwise the module screen is pushed. Either way the start
                            // panel may then open.
                            if (MainActivity.getPermissionChecker(MainActivity.this).shouldShowStartupPermissions()) {
                                MainActivity.getPendingIntents(MainActivity.this).clear();
                            } else {
                                MainActivity.showModuleFragment(MainActivity.this);
                            }
                            MainActivity.launchStartPanel(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_zone_volume_panel": {
                            final ZoneId volumePanelZoneId = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone");
                            final ZoneVolumePanel.ZoneScope volumePanelSpeakerFilterType = (ZoneVolumePanel.ZoneScope) data.getSerializableExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_enum");
                            // The blur is shown before the panel opens.
                            showBlurLayer();
                            final boolean isSingleSpeakerMode = data.getBooleanExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_visibility", false);
                            if (volumePanelZoneId != null) {
                                // With a zone, ZONE scope or the single-speaker flag makes the
                                // last argument true. Without a zone, the device list and session
                                // from the broadcast pick the single-session or all-zones panel.
                                zoneVolumePanel.showZoneWithVolume(volumePanelZoneId, volumePanelSpeakerFilterType,
                                        isSingleSpeakerMode || volumePanelSpeakerFilterType == ZoneVolumePanel.ZoneScope.ZONE);
                            } else {
                                List volumePanelDeviceList = (List) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices");
                                final PlaybackState nowPlayingControllerSession = (PlaybackState) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
                                if (isSingleSpeakerMode) {
                                    showSessionVolumePanel(volumePanelDeviceList, nowPlayingControllerSession, true);
                                } else {
                                    showAllVolumePanel(volumePanelDeviceList, nowPlayingControllerSession, true);
                                }
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.rename.rename_select_device_fragment":
                            MainActivity.showRenameSelectDevice(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment":
                            MainActivity.showStereoSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_paring_failure_fragment":
                            MainActivity.handlePairingFailure(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel": {
                            final ZoneId addRemovePanelZoneId = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone");
                            showBlurLayer();
                            if (addRemovePanelZoneId != null) {
                                List addPanelLinkingDevices = (List) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_linking_progress_devices");
                                List addPanelUnlinkingDevices = (List) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices");
                                final DeviceGroup addPanelSwitchPrimaryDeviceWrapper = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_clm_switch_device");
                                if (addPanelSwitchPrimaryDeviceWrapper != null) {
                                    speakerController.setPendingDevice(addPanelSwitchPrimaryDeviceWrapper);
                                }
                                List zoneDevicesWrappers = MainActivity.getController(MainActivity.this).getZoneDevices(addRemovePanelZoneId);// can be null

                                if (zoneDevicesWrappers != null) {
                                    // Devices already in the zone are removed from both progress
                                    // lists, so only devices still changing reach the sheet, and
                                    // the lists are cleared afterwards. Example: linking [A, B]
                                    // with zone [A] leaves only B as a pending link.
                                    for (DeviceGroup deviceWrapper : (List<DeviceGroup>) zoneDevicesWrappers) {
                                        if (addPanelLinkingDevices != null)
                                            addPanelLinkingDevices.remove(deviceWrapper);
                                        if (addPanelUnlinkingDevices != null)
                                            addPanelUnlinkingDevices.remove(deviceWrapper);

                                    }
                                }
                                if (addPanelLinkingDevices != null && addPanelLinkingDevices.size() > 0) {
                                    speakerController.addPendingLinks(addPanelLinkingDevices);
                                    addPanelLinkingDevices.clear();
                                }
                                if (addPanelUnlinkingDevices != null && addPanelUnlinkingDevices.size() > 0) {
                                    speakerController.addConnectedDevices(addPanelUnlinkingDevices);
                                    addPanelUnlinkingDevices.clear();
                                }
                                speakerController.onZoneChanged(addRemovePanelZoneId);
                            } else {
                                List addRemovePanelDeviceList = (List) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices");
                                final DeviceGroup addRemovePanelDeviceZone = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone");
                                final PlaybackState addRemovePlaybackState = (PlaybackState) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
                                // hasSingleSpeaker needs a session whose primary device supports
                                // the first single-speaker mode; a null session gives false.
                                boolean hasSingleSpeaker = addRemovePlaybackState != null && addRemovePlaybackState.getPrimaryDevice().isFirstSingleSpeakerSupported();
                                final DeviceGroup addRemovePanelSwitchPrimaryDeviceWrapper = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_clm_switch_device");
                                List addRemovePanelLinkingDevices = (List) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_linking_progress_devices");
                                List addRemovePanelUnlinkingDevices = (List) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices");

                                if (addRemovePanelSwitchPrimaryDeviceWrapper != null) {
                                    speakerController.setPendingDevice(addRemovePanelSwitchPrimaryDeviceWrapper);
                                }

                                if (addRemovePlaybackState != null) {
                                    // The same pruning as the zone branch, using the session's
                                    // devices instead.
                                    for (DeviceGroup device : (List<DeviceGroup>) addRemovePlaybackState.getDevices()) {
                                        if (addRemovePanelLinkingDevices != null)
                                            addRemovePanelLinkingDevices.remove(device);
                                        if (addRemovePanelUnlinkingDevices != null)
                                            addRemovePanelUnlinkingDevices.remove(device);
                                    }
                                }
                                if (addRemovePanelLinkingDevices != null && addRemovePanelLinkingDevices.size() > 0) {
                                    speakerController.addPendingLinks(addRemovePanelLinkingDevices);
                                    addRemovePanelLinkingDevices.clear();
                                }
                                if (addRemovePanelUnlinkingDevices != null && addRemovePanelUnlinkingDevices.size() > 0) {
                                    speakerController.addConnectedDevices(addRemovePanelUnlinkingDevices);
                                    addRemovePanelUnlinkingDevices.clear();
                                }

                                speakerController.showForSession(addRemovePlaybackState, addRemovePanelDeviceList, addRemovePanelDeviceZone, hasSingleSpeaker);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.settings_activity":
                            // The flag written is pendingNavigation, which stays false until the
                            // next onResume.
                            MainActivity.setSettingsLaunchPending(MainActivity.this, false);
                            MainActivity.getZonePanel(MainActivity.this).collapsePanel();
                            MainActivity.launchSettings(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.startup.search_fragment_add_device":
                            MainActivity.handleSearchComplete(MainActivity.this);
                            MainActivity.callShowSetupRoutine(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment":
                            if (MainActivity.getZonePanel(MainActivity.this).getPanelState() == BottomSheetBehavior.STATE_EXPANDED) {
                                MainActivity.getZonePanel(MainActivity.this).collapsePanel();
                            }
                            MainActivity.getActivityFragmentManager(MainActivity.this).getBackStackEntryCount();
                            MainActivity.handleUpdateGarrabex(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.garrabex_error_dialog_fragment": {
                            ErrorType garraBexError = (ErrorType) data.getSerializableExtra("com.solrovia.garrabex.extra.garrabex_error_enum");
                            ZoneId errorZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.extra.garrabex_zone_enum");
                            MainActivity.showGarraBexErrorDialog(MainActivity.this, garraBexError, errorZone);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.startup.search_fragment":
                            MainActivity.showSearchFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_searching_fragment":
                            MainActivity.handleTroubleshootingSearch(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.recent_and_scenes_loading_dialog_show": {
                            ZoneId zoneId = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone");
                            Preset preset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset");
                            String sceneDeviceId = data.getStringExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id");
                            showLoadingDialog(preset, zoneId, sceneDeviceId);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.garrabex_group_name_fragment": {
                            SpeakerGroup renameGroup = (SpeakerGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.garrabex_group_rename_serializable_arg");
                            MainActivity.showGarraBexGroupName(MainActivity.this, renameGroup);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.two_rear_setup_fragment":
                            MainActivity.handleTwoRearSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_settings_repeat_mode_dialog_fragment": {
                            long presetIdentifier = data.getLongExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra", 0L);
                            final RepeatMode mode = (RepeatMode) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra");
                            SelriFenData repeatPresetData = (SelriFenData) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            PresetListener repeatPresetCallback = (PresetListener) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            MainActivity.showSelriFenRepeatMode(MainActivity.this, presetIdentifier, mode, repeatPresetData,
                                    repeatPresetCallback);
                            break;
                        }
                        case "com.solrovia.garrabex.show_footer_divider":
                            MainActivity.getZonePanel(MainActivity.this).setFooterDividerVisible(true);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_softap_failure_fragment":
                            MainActivity.handleSoftApFailure(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_fragment":
                            MainActivity.showAutoDelayCalibration(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_stereo_select_fragment": {
                            final DeviceGroup stereoSelectDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
                            final Preset currentPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            final String selriFenStereoSelectReturnFragment = data.getStringExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag");
                            int position = data.getIntExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_color_index", 0);
                            final boolean sendMode = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);

                            if (stereoSelectDevice != null) {
                                MainActivity.handlePresetStereoSelect(MainActivity.this, stereoSelectDevice, currentPreset,
                                        selriFenStereoSelectReturnFragment, position, sendMode);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.delete_fragment": {
                            SpeakerLayout deleteSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg");
                            boolean home_theater = data.getBooleanExtra("UpdateEntry", false);
                            if (deleteSetup != null && deleteSetup.countMainDevices() > 0 && deleteSetup.isSurroundSetup()) {
                                MainActivity.handleSurroundDelete(MainActivity.this, deleteSetup, home_theater);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.communication_lost": {
                            ZoneId lostZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.communication_lost");
                            onCommunicationLost(lostZone);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.rename_activity": {
                            // Without a device (settings, the rename dialog) the speaker is picked
                            // first.
                            DeviceGroup renameDevice = data.getExtras() != null
                                    ? (DeviceGroup) data.getExtras().getSerializable("DeviceToSetup") : null;
                            if (renameDevice == null) {
                                // The device list screen is pushed under the select-device tag, so
                                // it is found by the same tag as the screen from
                                // showRenameSelectDeviceFragment.
                                replaceFragment(new RenameDeviceListFragment(), "RenameSelectDeviceFragment", false);
                                break;
                            }
                            MainActivity.launchRename(MainActivity.this, renameDevice);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.edit_home_theater_distance": {
                            Bundle extras = data.getExtras();
                            MainActivity.handleEditDistance(MainActivity.this, extras);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.edit_level_fragment": {
                            SpeakerLayout editLevelSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg");
                            if (editLevelSetup != null && editLevelSetup.countMainDevices() > 0 && editLevelSetup.isSurroundSetup()) {
                                MainActivity.handleSurroundEditLevel(MainActivity.this, editLevelSetup);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_select_fragment": {
                            final DeviceGroup selectDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
                            final Preset selectPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            final String selectReturnFragment = data.getStringExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag");
                            final int selectDeviceIndex = data.getIntExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", -1);
                            final boolean selectSendMode = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);
                            ArrayList selriFenDataList = (ArrayList) data.getExtras()
                                    .getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_list");
                            if (selectDevice != null) {
                                MainActivity.showSelriFenSelect(MainActivity.this, selectDevice, selectPreset, selectReturnFragment,
                                        selectDeviceIndex, selectSendMode, selriFenDataList);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.recent_and_scenes_loading_dialog_dismiss": {
                            String sceneFinishedPlayingdeviceId = data.getStringExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id");
                            dismissLoadingDialog(sceneFinishedPlayingdeviceId, false);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.select_subwoofer_layout_mode_six":
                            MainActivity.handleSubwooferModeSix(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.show_saved_preset_dialog": {
                            MediaSource musicSource = (MediaSource) data.getSerializableExtra("audio_content_source_enum");
                            String albumUri = data.getStringExtra("album_art_url_string");
                            int id = data.getIntExtra("service_icon_drawable_res", 0);
                            String title = data.getStringExtra("title_text_string");
                            String subtitle = data.getStringExtra("sub_text_string");
                            MainActivity.showSavedPresetDialog(MainActivity.this, musicSource, albumUri, id, title, subtitle);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.partner_service": {
                            Brand partnerService = (Brand) data.getSerializableExtra("com.solrovia.garrabex.speaker.partner_service_extra");
                            if (partnerService != null) {
                                MainActivity.launchPartnerService(MainActivity.this, partnerService);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.line_in_edit_activity": {
                            PlaybackState lineInSession = (PlaybackState) data.getSerializableExtra("com.solrovia.garrabex.linein.ui.session_extra");
                            MainActivity.launchLineInEdit(MainActivity.this, lineInSession);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.update.update_available_fragment":
                            MainActivity.handleUpdateAvailable(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.setup.launch_success":
                            MainActivity.showModuleFragment(MainActivity.this);
                            // The module screen is pushed even if one already exists. The refresh
                            // check runs before that push takes effect, so it sees the previous
                            // top.
                            if (MainActivity.getCurrentFragmentTag(MainActivity.this).equals("ModuleFragment")) {
                                MainActivity.getZonePanel(MainActivity.this).refreshPanel();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // Registered with the local manager only, so only in-process local broadcasts arrive;
        // onDestroy unregisters it.
        localBroadcastManager.registerReceiver(broadcastReceiver, ifilter);

        // Applies the stored push setting, enabled by default, once per onCreate.
        boolean pushEnable = appPreferences.getBooleanPref("com.solrovia.garrabex.preference.push_notification_preference", true);
        appPreferences.setPushNotificationsEnabled(pushEnable, false);

        // While an update is awaited, the search worker may start, the update screen is pushed,
        // and the start panel collapses.
        if (isWaitingForUpdate) {
            startLinkTimerOrUpdate();
            loadingController.collapsePanel();
        }
    }
    /**
     * The pending intent queue: filled by the receiver before setupComplete and by the search
     * worker, then replayed and cleared in onResume.
     */
    private ArrayList<Intent> deviceList = new ArrayList<>();
    private AlertDialog extraDialog;
    /**
     * Extras from onNewIntent, handled and cleared in the next onResume.
     */
    private Bundle recreateExtrasCache;
    /**
     * Saved under startup_found_devices and restored from it.
     */
    private boolean isStarted;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nothing to tear down when the activity was only brought to the front
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            return;
        }

        // Unregister the main activity broadcast receiver
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }

        // Release the zone volume panel if it exists
        if (zoneVolumePanel != null) {
            zoneVolumePanel.release();
        }

        // Dismiss the action bar dialog if it is showing
        if (actionBar != null) {
            actionBar.dismiss();
            actionBar = null;
        }

        // Dismiss the extra dialog if it is showing
        if (extraDialog != null) {
            extraDialog.dismiss();
            extraDialog = null;
        }

        // Close out speaker controller
        if (speakerController != null) {
            speakerController.release();
        }

        // Close all modules
        for (int i = 0; i < 4; i++) {
            // Asks the preferences to close the module in each of the four slots.
            appPreferences.closeModule(appPreferences.getModule(i));
        }

        // Unregister zone listener
        deviceController.removeStateListener(this);

        // Runs last, after listeners and dialogs are gone, and acts only when finishing without a
        // normal exit.
        cleanupIfKilled();
    }

    /**
     * This function is called right before the activity stops. The data in the {@link Bundle} stateInstanceData will be available to use later when the activity is restored.
     *
     * @param stateInstanceData a {@link Bundle} with information about the instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle stateInstanceData) {
        new StringBuilder().append("MainActivity - onSaveInstanceState() [").append(this).append("]");

        // Store if the action bar dialog is currently showing
        if (actionBar != null) {
            // Saved only when a dialog was built; restore reads false when the key is missing.
            stateInstanceData.putBoolean("com.solrovia.garrabex.alert_dialog_app_error", actionBar.isShowing());
            stateInstanceData.putString("com.solrovia.garrabex.alert_dialog_app_error_extra", appErrorMessage);
        }

        // Store if the application just started
        stateInstanceData.putBoolean("startup_found_devices", isStarted);

        // Store the code for what the start panel is currently doing
        stateInstanceData.putInt("com.solrovia.garrabex.start_panel_state", loadingController.getPanelState());

        // Save the current mode that the start panel is in
        stateInstanceData.putSerializable("com.solrovia.garrabex.start_panel_mode", ZoneModuleStore.getInstance().getListener());

        // Save the state of the zone volume panel's speaker list if it was being viewed
        if (zoneVolumePanel != null && zoneVolumePanel.getSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
            // On restore, only the presence of the scope is used, as a sign that the panel was
            // open.
            stateInstanceData.putSerializable("zone_volume_panel_speaker_list_state", zoneVolumePanel.getScope());
        }

        // Save the state of the runtime permission navigator
        if (pendingNavigator != null) {
            pendingNavigator.saveState(stateInstanceData);
        }

        // Call the parent to handle the rest
        super.onSaveInstanceState(stateInstanceData);
    }

    /**
     * Restores the state that was stored in {@link #onSaveInstanceState(Bundle)}.
     *
     * @param savedInstanceState a {@link Bundle} with information about the instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        new StringBuilder().append("MainActivity - onRestoreInstanceState() [").append(this).append("]");
        super.onRestoreInstanceState(savedInstanceState);

        // Recreate the app error dialogs if necessary
        boolean wasAppErrorDisplayed = savedInstanceState.getBoolean("com.solrovia.garrabex.alert_dialog_app_error");
        // Both the showing flag and the message must be present for the dialog to be rebuilt.
        appErrorMessage = savedInstanceState.getString("com.solrovia.garrabex.alert_dialog_app_error_extra");
        if (wasAppErrorDisplayed && appErrorMessage != null) {
            showErrorDialog(appErrorMessage);
        }

        // Restore the devices found startup variable
        isStarted = savedInstanceState.getBoolean("startup_found_devices", false);

        // Restore the start panel to its previous state
        int startPanelState = savedInstanceState.getInt("com.solrovia.garrabex.start_panel_state");
        // Only these state codes change the panel; any other saved code leaves it as it is.
        if (startPanelState == BottomSheetBehavior.STATE_HIDDEN || startPanelState == BottomSheetBehavior.STATE_COLLAPSED) {
            loadingController.collapsePanel();
        } else if (startPanelState == BottomSheetBehavior.STATE_EXPANDED) {
            // The panel is expanded again only while the module fragment is the current one.
            if (getCurrentFragmentName().equals("ModuleFragment")) {
                loadingController.expandPanel();
            }
        }

        // Restore the application to the mode the start panel was in
        Zone currentZone = (Zone) savedInstanceState.getSerializable("com.solrovia.garrabex.start_panel_mode");
        // Both the saved zone and the start panel are needed.
        if (currentZone != null && loadingController != null) {
            ZoneModuleStore.getInstance().setListener(currentZone);
            loadingController.refreshPanel();
        }

        // Restore the zone volume panel's state
        ZoneVolumePanel.ZoneScope restoredSpeakerListState = (ZoneVolumePanel.ZoneScope) savedInstanceState.getSerializable("zone_volume_panel_speaker_list_state");

        if (zoneVolumePanel == null) {
            initHomePresenter();
        }

        if (zoneVolumePanel != null) {
            if (restoredSpeakerListState != null) {
                // The volume panel reopens for the controller's selected zone, not for the saved
                // scope.
                showZoneSelection(deviceController.getSelectedZone());
            }
        }
    }

    /**
     * This method is called when a new intent is sent to this activity.
     *
     * @param intent the {@link Intent} that has been set to the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        new StringBuilder().append("MainActivity - onNewIntent() Intent [").append(intent).append("]");
        // getIntent still returns the original intent because setIntent is not called; the new
        // extras are kept in recreateExtrasCache and handled in onResume.
        ApplicationSingleton.processIntent(this, intent);
        if (intent.getBooleanExtra("theConnectionWasLost", false)) {
            openWifiActivity(true);
        }

        this.recreateExtrasCache = intent.getExtras();
    }

    /**
     * This function handles what happens when an option in the Action Bar is tapped.
     *
     * @param item The menu item that was tapped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button behaves exactly like back.
            case android.R.id.home:
                //The home button was clicked.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared together with the listener removal, so zone events arriving while paused are
        // ignored.
        this.pendingNavigation = false;

        //remove this listener.
        this.deviceController.removeStateListener(this);
        controllerListening = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (pendingNavigator != null) {
            pendingNavigator.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.pendingNavigation = true;
        // From the first resume on, the receiver acts on broadcasts instead of queueing them; the
        // ones queued so far are delivered below.
        this.setupComplete = true;

        // Deliver the intents that arrived while the activity was not resumed
        for (Intent intent : deviceList) {
            new StringBuilder().append("MainActivity - onResume() - Process pending intent [").append(intent).append("]");
            // LocalBroadcastManager.sendBroadcast queues delivery on the main thread, so these
            // intents are handled after onResume returns, in queue order. setupComplete is already
            // true, so the receiver acts on them instead of queueing them again.
            localBroadcastManager.sendBroadcast(intent);
        }
        // Safe to clear right after the loop, because the queued broadcasts already hold their
        // intents.
        deviceList.clear();
        isSetupRunning = false;

        // The listener is added on every resume and removed on every pause, so registration stays
        // matched.
        deviceController.addConnectionListener(this);
        controllerListening = true;

        // When a reset is requested, the whole stack is emptied and the startup screens are shown
        // again.
        if (appPreferences.needsReset()) {
            clearFragments();
            fragmentManager.popBackStack();
            showStartScreen();
        }

        if (recreateExtrasCache != null) {
            handleExtras(recreateExtrasCache);
            recreateExtrasCache = null;
        }

        if (hasActivityResult) {
            // The 5001 result recorded in onActivityResult routes startup once, and the flag is
            // then cleared.
            handlePendingResult();
            hasActivityResult = false;
        }

        if (RatingPrompt.shouldShow()) {
            RatingPrompt.show(this);
        }

        // Open the settings once the phone state permission is available, if this was requested
        boolean navigateToSettings = appPreferences.getBooleanPreference("com.solrovia.garrabex.navigate_to_settings.request_read_phone_state", false);
        // Below API 31 the permission counts as held; otherwise PERMISSION_GRANTED is required.
        boolean hasPhoneStatePermission = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED);
        if (navigateToSettings && hasPhoneStatePermission) {
            showAdvancedSettings(this);
            appPreferences.setBooleanPreference("com.solrovia.garrabex.navigate_to_settings.request_read_phone_state", false);
        }

        updateViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tab state is saved on every stop.
        loadingController.saveTabState();
    }

    @Override
    public void showWifiLostDialogForPrimary() {
        super.showWifiLostDialogForPrimary();
    }

    /**
     * @param highlighted true to use the highlighted header background color, false for the default one
     */
    public void setHeaderHighlighted(boolean highlighted) {
        View titleView = findViewById(IdResources.header);
        if (highlighted) {
            titleView.setBackgroundColor(ContextCompat.getColor(this, ColorResources.headerHighlighted));
        } else {
            titleView.setBackgroundColor(ContextCompat.getColor(this, ColorResources.headerDefault));
        }
    }

    /**
     * Update the start panel based on the currently selected zone.
     */
    public void refreshStartPanel() {
        loadingController.refreshPanel();
    }

    @Override
    public void onSheetExpanded() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.extra.zone_volume_panel_expanded");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPanelExpanded() {
        PanelCallbackStubs.onPanelExpandedStub(this);
    }

    @Override
    public void onSheetHidden() {
        // The blur shown with the volume panel goes with it.
        hideBlurLayer();
    }

    @Override
    public void onPanelShown() {
        PanelCallbackStubs.onPanelShownStub(this);
    }

    @Override
    public void onPanelCollapsed() {
        PanelCallbackStubs.onPanelCollapsedStub(this);
        // The browser opens only once the panel is hidden. The request is cleared before
        // launching, so a second callback cannot open it twice.
        if (pendingSourceBrowser != null && loadingController.getPanelState() == BottomSheetBehavior.STATE_HIDDEN) {
            Intent intent = pendingSourceBrowser;
            pendingSourceBrowser = null;
            launchSourceBrowser(this, intent);
        }
    }

    // Handle ControllerEvent's coming from the zone controller
    @Override
    public void onZoneEvent(ControllerEvent type, String extra, ZoneId guid) {
        // Events are ignored unless the activity is resumed and registered. Every accepted event,
        // of any type, ends by trying to start the search worker.
        if (pendingNavigation && controllerListening) {

            // Open the Wi-Fi screen if the network changed and is no longer usable
            if (type == ControllerEvent.NETWORK_HAS_CHANGED) {
                if (!deviceController.isWifiConnected()) {
                    openWifiActivity(true);
                }
            }

            // Check to see if the device is not paired with the controller
            if (type == ControllerEvent.STATE_UNPAIRED) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.speaker.update_start_panel_mode");
                localBroadcastManager.sendBroadcast(intent);
            }

            startSearchThreadIfIdle();
        }
    }

    // Accessors used by the broadcast receiver in onCreate. Each forwards to the private method
    // that shows what its action names.
    static void callLaunchMusicService(MainActivity activity, ZoneMenuEntry entry, DeviceGroup primaryDevice, ArrayList deviceList, boolean popNowPlaying, DeviceGroup lineInDevice) {
        activity.launchMusicServiceActivity(entry, primaryDevice, deviceList, popNowPlaying, lineInDevice);
    }

    static void callShowSetupRoutine(MainActivity activity) {
        // The setup routine is openAddSpeaker, with its Wi-Fi and pending-count checks.
        activity.openAddSpeaker();
    }

    static void continueStartup(MainActivity activity, boolean userHasAgreedToEULA, boolean userHasFinishedUserIntro, boolean nagsCompleted, boolean wifiReviewed, boolean endUserDeviceListLoaded, boolean additionalSetupReviewed, boolean permissionsReviewed) {
        // Single entry point into the startup chain for the receiver and listeners; the arguments
        // keep transitionToStartupStep's order.
        activity.transitionToStartupStep(userHasAgreedToEULA, userHasFinishedUserIntro, nagsCompleted, wifiReviewed, endUserDeviceListLoaded, additionalSetupReviewed, permissionsReviewed);
    }

    static FragmentManager getActivityFragmentManager(MainActivity activity) {
        return activity.fragmentManager;
    }

    static GarraBexController getController(MainActivity activity) {
        return activity.deviceController;
    }

    static String getCurrentFragmentTag(MainActivity activity) {
        // Reads the back stack, so it needs at least one entry.
        return activity.getCurrentFragmentName();
    }

    static ArrayList<Intent> getPendingIntents(MainActivity activity) {
        return activity.deviceList;
    }

    static PermissionChecker getPermissionChecker(MainActivity activity) {
        return activity.appEventBus;
    }

    static ZonePanel getZonePanel(MainActivity activity) {
        return activity.loadingController;
    }

    static ApplicationSingleton getPreferences(MainActivity activity) {
        return activity.appPreferences;
    }

    static boolean isSetupRunning(MainActivity activity) {
        return activity.isSetupRunning;
    }

    static void setPendingDeviceSetup(MainActivity activity, boolean pending) {
        activity.pendingDeviceSetup = pending;
    }

    static void setSettingsLaunchPending(MainActivity activity, boolean pending) {
        // Writes pendingNavigation, the same field as setZoneChangePending.
        activity.pendingNavigation = pending;
    }

    static void popToTag(MainActivity activity, String tag) {
        activity.popBackStackTo(tag);
    }

    static void launchStartPanel(MainActivity activity) {
        activity.showZonePanelIfIdle();
    }

    static void handleAlleRenIntro(MainActivity activity) {
        activity.showAlleRenFragment();
    }

    static void handleAlleRenList(MainActivity activity) {
        activity.showAlleRenListFragment();
    }

    static void handleAlleRenSetupFailure(MainActivity activity, SetupState setupState) {
        activity.showAlleRenSetupFailure(setupState);
    }

    static void handleAlleRenSetupSuccess(MainActivity activity, SetupState setupState) {
        activity.showAlleRenSetupSuccess(setupState);
    }

    static void handleCheckLeftSpeaker(MainActivity activity, Intent intent, DeviceGroup device) {
        activity.showRenvoRoCheckLeftSpeaker(intent, device);
    }

    static void handleDisband(MainActivity activity, Bundle extras) {
        activity.showAlleRenDisbandFragment(extras);
    }

    static void handleDisbandList(MainActivity activity, AlleRenSetupDisbandViewModel viewModel) {
        activity.showAlleRenDisbandSpeakerList(viewModel);
    }

    static void handleDspDelay(MainActivity activity) {
        activity.showDspDelay();
    }

    static void handleEditAlleRen(MainActivity activity, Bundle extras) {
        activity.showEditAlleRenSetupFragment(extras);
    }

    static void handleEditDistance(MainActivity activity, Bundle extras) {
        activity.showEditDistanceToSpeakerFragment(extras);
    }

    static void handleLearnMore(MainActivity activity) {
        activity.showLearnMoreFragment();
    }

    static void handleLineIn(MainActivity activity, Bundle extras) {
        activity.launchLineInActivity(extras);
    }

    static void handlePairingFailure(MainActivity activity, Bundle extras) {
        activity.showAlleRenPairingFailure(extras);
    }

    static void handlePresetDeviceNotFound(MainActivity activity) {
        activity.showHardwarePresets();
    }

    static void handlePresetSelect(MainActivity activity, Preset preset, boolean sendMode) {
        activity.showSelriFenFragment(preset, sendMode);
    }

    static void handlePresetStereoSelect(MainActivity activity, DeviceGroup device, Preset preset, String returnTag, int colorIndex, boolean sendMode) {
        activity.showSelriFenStereoSelectFragment(device, preset, returnTag, colorIndex, sendMode);
    }

    static void handleReceiverSetup(MainActivity activity) {
        activity.showRenvoRoReceiverSetup();
    }

    static void handleRestartRequired(MainActivity activity, SpeakerLayout speakerLayout, SetupOptions.DisbandingError errorType, AlleRenSetupDisbandViewModel viewModel) {
        activity.showAlleRenDisbandError(speakerLayout, errorType, viewModel);
    }

    static void handleSearchComplete(MainActivity activity) {
        // Pops the search screen only if it is on top.
        activity.popFragmentIfOnTop("startup.SearchFragment");
    }

    static void handleSelectDistanceSetup(MainActivity activity, DeviceGroup device, SpeakerType speakerType, SpeakerType displaySpeakerType, SetupType setupType, String distance, boolean proceedToSetupPreview, String tag) {
        activity.showRenvoRoFragment(device, speakerType, displaySpeakerType, setupType, distance, proceedToSetupPreview, tag);
    }

    static void handleSelectSoundbar(MainActivity activity) {
        activity.showAlleRenSelectSoundbar();
    }

    static void handleSelectSpeakerSetup(MainActivity activity, SpeakerType speakerType, SetupType setupType, DeviceGroup sideDevice, DeviceGroup leftDevice, DeviceGroup rightDevice, DeviceGroup device5_1, boolean creatingStereoPair, String sourceName, int rearReceiverCount) {
        activity.showRenvoRoSelectSpeaker(speakerType, setupType, sideDevice, leftDevice, rightDevice, device5_1, creatingStereoPair, sourceName, rearReceiverCount);
    }

    static void handleSelriFenSetting(MainActivity activity, DeviceGroup device, SelriFenData selriFenData, String returnTag, int deviceIndex) {
        activity.showSelriFenSettingFragment(device, selriFenData, returnTag, deviceIndex);
    }

    static void handleSettingUp(MainActivity activity) {
        activity.showAlleRenSettingUp();
    }

    static void handleSoftApFailure(MainActivity activity) {
        activity.showAlleRenSoftApFailure();
    }

    static void handleSpeakerSetup(MainActivity activity) {
        activity.showRenvoRoSpeakerSetup();
    }

    static void handleSpotifyGroups(MainActivity activity, boolean launchGroups) {
        activity.launchSpotifyActivity(launchGroups);
    }

    static void handleStereoTryAgain(MainActivity activity, ControllerState stereoSetup, boolean masterDevicePairingFailed) {
        activity.showStereoTryAgain(stereoSetup, masterDevicePairingFailed);
    }

    static void handleStreamUnavailable(MainActivity activity) {
        activity.showStreamFromUnavailableWarning();
    }

    static void handleSubwooferModeSix(MainActivity activity) {
        activity.showSelectSubwooferLayout();
    }

    static void handleSurroundDelete(MainActivity activity, SpeakerLayout layout, boolean popBackStack) {
        activity.showRenvoRoDeleteProgress(layout, popBackStack);
    }

    static void handleSurroundEditDistance(MainActivity activity, SpeakerLayout layout) {
        activity.showRenvoRoEditDistance(layout);
    }

    static void handleSurroundEditIntro(MainActivity activity, SpeakerLayout layout) {
        activity.showRenvoRoEditIntro(layout);
    }

    static void handleSurroundEditLevel(MainActivity activity, SpeakerLayout layout) {
        activity.showRenvoRoEditLevel(layout);
    }

    static void handleSurroundList(MainActivity activity, boolean disbandSetup) {
        activity.showRenvoRoList(disbandSetup);
    }

    static void handleSurroundProgress(MainActivity activity, SetupType setupType, DeviceGroup sideDevice, DeviceGroup leftDevice, DeviceGroup rightDevice, DeviceGroup device5_1, String leftLevel, String rightLevel, String lsdsLevel, String level5_1, boolean creatingStereoPair, int rearReceiverCount) {
        activity.showRenvoRoSetupProgress(setupType, sideDevice, leftDevice, rightDevice, device5_1, leftLevel, rightLevel, lsdsLevel, level5_1, creatingStereoPair, rearReceiverCount);
    }

    static void handleSurroundRename(MainActivity activity, SpeakerLayout layout) {
        activity.showRenvoRoRename(layout);
    }

    static void handleSurroundSetup(MainActivity activity) {
        activity.showRenvoRoSetup();
    }

    static void handleSwitchLeftRight(MainActivity activity) {
        activity.showRenvoRoSwitchLeftRightSpeaker();
    }

    static void handleTroubleshooting(MainActivity activity, Bundle extras) {
        activity.showAlleRenTroubleshooting(extras);
    }

    static void handleTroubleshootingSearch(MainActivity activity, Bundle extras) {
        activity.showAlleRenTroubleshootingSearching(extras);
    }

    static void handleTryAgain(MainActivity activity) {
        activity.showAlleRenTryAgain();
    }

    static void handleTwoRearSetup(MainActivity activity) {
        activity.showRenvoRoRearSpeakerSetup();
    }

    static void handleUpdateAvailable(MainActivity activity) {
        activity.showUpdateAvailableFragment();
    }

    static void handleUpdateGarrabex(MainActivity activity) {
        activity.showUpdateGarraBexDeviceSoftware();
    }

    static void handleVolumeTrim(MainActivity activity, Bundle extras) {
        activity.showEditVolumeTrimFragment(extras);
    }

    static void launchLineInEdit(MainActivity activity, PlaybackState session) {
        activity.launchLineIn(session);
    }

    static void launchPartnerService(MainActivity activity, Brand brand) {
        activity.openVendorWebsite(brand);
    }

    static void launchRename(MainActivity activity, DeviceGroup device) {
        // The rename screen returns to SettingsFragment.
        activity.showRenameChooseNameFragment(device, "SettingsFragment");
    }

    static void launchSettings(MainActivity activity) {
        activity.showSettings();
    }

    static void launchSourceBrowser(MainActivity activity, Intent intent) {
        activity.openSourceBrowser(intent);
    }

    static void onAlleRenDisbandFailure(MainActivity activity, SpeakerLayout layout) {
        activity.showAlleRenDisbandFailure(layout);
    }

    static void onAlleRenDisbandSuccess(MainActivity activity, SpeakerLayout layout) {
        activity.showAlleRenDisbandSuccess(layout);
    }

    static void onPresetPlaybackComplete(MainActivity activity, PlaybackError errorCode, ZoneId zoneId, boolean isGroup, String presetName, Preset preset) {
        activity.handlePlaybackResult(errorCode, zoneId, isGroup, presetName, preset);
    }

    static void onUpdateDownloadComplete(MainActivity activity) {
        activity.popDownloadPhilipsChinaFragment();
    }

    static void requestReadPhoneState(MainActivity activity, boolean pauseDuringCallEnabled, boolean forceRequest) {
        activity.setPauseDuringCall(pauseDuringCallEnabled, forceRequest);
    }

    static void showAbout(MainActivity activity) {
        // Shows the about screen.
        activity.handleSearchReset();
    }

    static void showAdvancedSettings(MainActivity activity) {
        // Shows the advanced settings screen.
        activity.handleUpdateState();
    }

    static void showAlleRenConfirmSetup(MainActivity activity) {
        activity.showConfirmAlleRenSetup();
    }

    static void showAlleRenSelectLeftSurround(MainActivity activity) {
        activity.showLeftSurroundSelect();
    }

    static void showAlleRenSelectRightSurround(MainActivity activity) {
        activity.showRightSurroundSelect();
    }

    static void showAlleRenSelectSubwoofer(MainActivity activity) {
        activity.showSubwooferSelect();
    }

    static void showAmazonAlexa(MainActivity activity, boolean enteredFromSetup, ArrayList<DeviceGroup> devices) {
        activity.proceedToAlexaActivity(enteredFromSetup, devices);
    }

    static void showDtsVideoDialog(MainActivity activity) {
        activity.openDtsVideo();
    }

    static void showFaq(MainActivity activity) {
        activity.openSupportPage();
    }

    static void showGarraBexGroupName(MainActivity activity, SpeakerGroup group) {
        activity.showGroupRenameFragment(group);
    }

    static void showGarraBexGroupSelectDevice(MainActivity activity, String groupName, SpeakerGroup group) {
        activity.showGroupSelectDeviceFragment(groupName, group);
    }

    static void showGarraBexGroups(MainActivity activity) {
        activity.showGarraBexGroupsFragment();
    }

    static void showGarraBexPreset(MainActivity activity) {
        activity.showPresetFragment();
    }

    static void showLicenses(MainActivity activity) {
        activity.showLicensesFragment();
    }

    static void showMusicInstruction(MainActivity activity) {
        activity.showMusicInstructions();
    }

    static void showNotSupportedDialog(MainActivity activity, String errorMessageFlag) {
        activity.showErrorDialog(errorMessageFlag);
    }

    static void showPowerSleepMode(MainActivity activity) {
        activity.showPowerSleepModeFragment();
    }

    static void showPresetMigration(MainActivity activity) {
        // Pops the migration screen rather than showing it.
        activity.popPresetMigrationFragment();
    }

    static void showPresetSettings(MainActivity activity, Intent intent) {
        activity.openPresetSettings(intent);
    }

    static void showPrivacyPolicy(MainActivity activity) {
        activity.openPrivacyPolicy();
    }

    static void showRenameAlexa(MainActivity activity, String returnTag) {
        activity.showRenameAlexaFragment(returnTag);
    }

    static void showRenameChooseName(MainActivity activity, DeviceGroup device, String returnTag) {
        activity.showRenameChooseNameFragment(device, returnTag);
    }

    static void showRenameCustomName(MainActivity activity, DeviceGroup device, String returnTag) {
        activity.showRenameCustomNameFragment(device, returnTag);
    }

    static void showRenameSelectDevice(MainActivity activity) {
        activity.showRenameSelectDeviceFragment();
    }

    static void showSavedPresetDialog(MainActivity activity, MediaSource source, String albumArtUrl, int serviceIconRes, String title, String subText) {
        activity.showSavePresetDialog(source, albumArtUrl, serviceIconRes, title, subText);
    }

    static void showSearchAddDevice(MainActivity activity) {
        activity.openAddSpeaker();
    }

    static void showSearchResults(MainActivity activity) {
        // Pops back to the module screen.
        activity.popBackStackTo("ModuleFragment");
    }

    static void showSelectReceiver(MainActivity activity) {
        activity.showReceiverSelect();
    }

    static void showSelriFenRepeatMode(MainActivity activity, long presetId, RepeatMode repeatMode, SelriFenData selriFenData, PresetListener presetListener) {
        activity.showRepeatModeDialog(presetId, repeatMode, selriFenData, presetListener);
    }

    static void showSelriFenSelect(MainActivity activity, DeviceGroup device, Preset preset, String returnTag, int deviceIndex, boolean sendMode, ArrayList selriFenDataList) {
        activity.showSelriFenSelectFragment(device, preset, returnTag, deviceIndex, sendMode, selriFenDataList);
    }

    static void showSelriFenSingleSpeaker(MainActivity activity, Preset preset) {
        activity.showSingleSpeakerSettings(preset);
    }

    static void showSelriFenSpeakers(MainActivity activity, Preset preset, SelriFenData selriFenData, PresetListener presetListener) {
        activity.showSpeakersSettings(preset, selriFenData, presetListener);
    }

    static void showSelriFenVolumeOverride(MainActivity activity, Preset preset, SelriFenData selriFenData, PresetListener presetListener) {
        activity.showVolumeOverrideDialog(preset, selriFenData, presetListener);
    }

    static void showSettingsFragment(MainActivity activity) {
        activity.showSettings();
    }

    static void showStereoChooseName(MainActivity activity, DeviceGroup device, DeviceGroup leftDevice, DeviceGroup rightDevice, DeviceGroup mode3Device, ControllerState stereoSetup, String returnTag) {
        activity.showStereoChooseNameFragment(device, leftDevice, rightDevice, mode3Device, stereoSetup, returnTag);
    }

    static void showStereoConfirmSpeaker(MainActivity activity, ControllerState stereoSetup) {
        activity.showConfirmStereoSetup(stereoSetup);
    }

    static void showStereoEdit(MainActivity activity, DeviceGroup device) {
        activity.showStereoEditFragment(device);
    }

    static void showStereoMicrophoneMuted(MainActivity activity, DeviceGroup leftDevice, DeviceGroup rightDevice) {
        activity.showStereoMicrophoneMutedFragment(leftDevice, rightDevice);
    }

    static void showStereoModeThreeSetup(MainActivity activity, ControllerState stereoSetup) {
        activity.showStereoFragment(stereoSetup);
    }

    static void showStereoName(MainActivity activity, DeviceGroup device, DeviceGroup leftDevice, DeviceGroup rightDevice, DeviceGroup mode3Device, String returnTag) {
        activity.showStereoNameFragment(device, leftDevice, rightDevice, mode3Device, returnTag);
    }

    static void showStereoSelectDevice(MainActivity activity, DeviceGroup device, int textResId, int imageResId, ControllerState stereoSetup) {
        activity.showSetupFragment(device, textResId, imageResId, stereoSetup);
    }

    static void showStereoSetup(MainActivity activity) {
        // Pushes the stereo setup screen directly, with no arguments; pop_stereo_edit_fragment
        // pops back to this tag.
        activity.replaceFragment(new StereoSetupFragment(), "StereoSetupFragment", false);
    }

    static void showStereoSoftApFailure(MainActivity activity, ControllerState stereoSetup, boolean masterDevicePairingFailed) {
        activity.showStereoSoftApFailureFragment(stereoSetup, masterDevicePairingFailed);
    }

    static void showSurroundOneRearSetup(MainActivity activity, boolean rearReceiverConnected, int rearReceiverCount) {
        activity.showRenvoRoRearSetup(rearReceiverConnected, rearReceiverCount);
    }

    static void showSurroundSubwooferLayout(MainActivity activity, Bundle extras) {
        activity.showSelectSurroundSubwooferLayout(extras);
    }

    static void showTermsAndConditions(MainActivity activity) {
        activity.openTermsOfUse();
    }

    static void showTroubleshooting(MainActivity activity) {
        activity.showTroubleshootingFragment();
    }

    static void showUpdateSystem(MainActivity activity) {
        // Runs the update check, not the module screen.
        activity.onModuleFragmentRequested();
    }

    static void showModuleFragment(MainActivity activity) {
        activity.showModuleFragment();
    }

    static void showAutoDelayCalibrationProgress(MainActivity activity, DeviceGroup device) {
        activity.showAutoDelayCalibrationProgress(device);
    }

    // Startup and screen steps the receiver and the startup state machine rely on.

    static GarraBexController getDeviceManager(MainActivity activity) {
        return activity.deviceController;
    }

    static GarraBexController getServiceConnector(MainActivity activity) {
        return activity.deviceController;
    }

    static void showSearchScreen(MainActivity activity) {
        activity.showSearchFragment();
    }

    static void showSearchFragment(MainActivity activity) {
        activity.showSearchFragment();
    }

    static void showGarraBexErrorDialog(MainActivity activity, ErrorType errorType, ZoneId zoneId) {
        activity.showGarraBexErrorDialog(errorType, zoneId);
    }

    static void showAutoDelayCalibration(MainActivity activity) {
        activity.showAutoDelayCalibration();
    }

    static void showPresetFragment(MainActivity activity) {
        // Pushes the preset playback screen.
        activity.handleRefresh();
    }

    static void showRecentFragment(MainActivity activity) {
        activity.showRecentFragment();
    }

    static void showMusicServiceFragment(MainActivity activity) {
        activity.showMusicServiceFragment();
    }

    static void showStereoSubwooferLayout(MainActivity activity, ControllerState controllerState) {
        activity.showStereoSubwooferLayout(controllerState);
    }

    static void showStereoDeviceNotRestored(MainActivity activity, ControllerState controllerState, ArrayList devices) {
        activity.showStereoDeviceNotRestored(controllerState, devices);
    }

    /**
     * The first fragment of a fresh start: the loading screen stays at the bottom of the back
     * stack, so the startup screens pushed above it can each be popped.
     */
    private void showInitialFragment() {
        showLoadingFragment();
    }

    /**
     * Pops the startup screen that has just finished, if it is on top.
     */
    private void onStartupFragmentComplete() {
        // Pops only when the top tag starts with startup.: for example, startup.EULAFragment is
        // popped, while the permission screen's full-package tag is not.
        if (fragmentManager.getBackStackEntryCount() > 1 && getCurrentFragmentName().startsWith("startup.")) {
            popFragmentIfOnTop(getCurrentFragmentName());
        }
    }

    /**
     * Intro finished (679) or setup finished (681): startup goes on after the EULA and intro steps.
     */
    private void handleSetupResult() {
        transitionToStartupStep(true, true, false, false, false, false, false);
    }

    private void handleExtras(Bundle extras) {
        handleRestoredExtras(extras);
    }

    /**
     * The main screen sits under the startup screens once startup is through.
     */
    private void prepareMainScreen() {
        // Checked by tag, so a module screen anywhere on the stack prevents a second one.
        if (fragmentManager.findFragmentByTag("ModuleFragment") == null) {
            showModuleFragment();
        }
    }

    /**
     * After the EULA the zones are routed to the main screen, or the startup steps go on.
     */
    private void onZoneSelectionDone() {
        // startupChecksPassed comes from the last transitionToStartupStep call.
        if (startupChecksPassed) {
            finishStartup();
        } else {
            transitionToStartupStep(true, false, false, false, false, false, false);
        }
    }

    private boolean shouldShowAdditionalSetup() {
        // The welcome screen is shown once per back stack; it is skipped when already present or
        // when its preference is false.
        return shouldShowWelcomeScreen() && fragmentManager.findFragmentByTag("startup.WelcomeFragment") == null;
    }

    private void showAdditionalSetup() {
        replaceFragment(new WelcomeFragment(), "startup.WelcomeFragment", true);
    }

    private void openStartPanelIfNeeded() {
        showZonePanelIfIdle();
    }

    private void showNetworkUnavailableDialog() {
        showErrorDialog(ERROR_DIALOG_WIFI_LOST_VALUE);
    }

    public void dismissPanels() {
        loadingController.collapsePanel();
        zoneVolumePanel.hide();
        speakerController.hideSheet();
    }

    private void clearFragments() {
        // A null name with POP_BACK_STACK_INCLUSIVE empties the whole stack immediately rather
        // than asynchronously.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showStartScreen() {
        // The loading screen goes back first, so the stack is not empty while the startup chain
        // runs.
        showInitialFragment();
        transitionToSplashScreen();
    }

    private void openDeviceList() {
        // Opens the speaker sheet for the active zone.
        speakerController.onZoneChanged(appPreferences.getActiveZone());
    }

    private void openDeviceSettings(DeviceGroup device, String returnFragmentTag) {
        // Stereo pairs get the stereo naming screen and all other devices the rename screen, both
        // with the same return tag.
        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            showStereoChooseNameFragment(device, null, null, null, null, returnFragmentTag);
        } else {
            showRenameChooseNameFragment(device, returnFragmentTag);
        }
    }

    private void showZoneSelection(ZoneId zone) {
        showZoneVolumePanel(zone);
    }

    private void onVolumeUp(PlaybackState session) {
        // Steps the volume of the active zone for the given session.
        deviceController.volumeUp(appPreferences.getActiveZone(), session);
    }

    private void onVolumeDown(PlaybackState session) {
        deviceController.volumeDown(appPreferences.getActiveZone(), session);
    }

    private void onPrimaryDevicePowerOff(boolean didRestore, ZoneId zone) {
        showPowerTransitionDialog2(didRestore, zone);
    }

    private void onPrimaryDeviceRemoteClosed() {
        showPrimaryRemoteClosedDialog();
    }

    private void onPrimaryDeviceSourceSwitch() {
        showExternalInputDialog();
    }

    private void onCommunicationLost(ZoneId zone) {
        showWifiLostDialog2(zone);
    }

    /**
     * Both start false and change only through broadcasts, so the badge stays until both lists
     * report empty.
     */
    private boolean presetListEmpty;
    private boolean recentListEmpty;

    private void setPresetListEmpty(boolean empty) {
        presetListEmpty = empty;
        updateViews();
    }

    private void setRecentListEmpty(boolean empty) {
        recentListEmpty = empty;
        updateViews();
    }

    private void onDeleteLastPresetItem() {
        setPresetListEmpty(true);
    }

    /**
     * The start panel's list/grid toggle is hidden while the preset and recent lists are empty.
     */
    private void updateViews() {
        // The badge is only hidden here, never shown again.
        if (loadingController != null && presetListEmpty && recentListEmpty) {
            loadingController.hideBadge();
        }
    }

    private void startLinkTimerOrUpdate() {
        // Used when the launch intent says an update is awaited: the search worker may start, and
        // the update screen is pushed.
        startSearchThreadIfIdle();
        showUpdateAvailableFragment();
    }

    private void handlePendingResult() {
        routeStartupScreen();
    }

    private boolean isAppCompletelyKilled() {
        // Counts as a normal exit when the base class reports isExiting.
        return isExiting();
    }

    private void logInfo(String message) {
        new StringBuilder().append("MainActivity - ").append(message);
    }

    private void preInitialize() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
