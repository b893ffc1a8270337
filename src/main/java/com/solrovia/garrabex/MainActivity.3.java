package com.solrovia.garrabex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.ErrorType;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexDevice;
import com.solrovia.garrabex.sdk.controller.GarraBexGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexZone;
import com.solrovia.garrabex.sdk.controller.PlaybackSession;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.AudioContentSource;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.ModularAppCompatActivity;
import com.solrovia.garrabex.speaker.SourceBrowserActivity;
import com.solrovia.garrabex.speaker.SpeakerDeviceList;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.ZoneModuleFragment;
import com.solrovia.garrabex.speaker.ZonePanel;
import com.solrovia.garrabex.speaker.ZoneVolumePanel;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import deviceconfig.ConfigOption;
import devicesetup.SetupOption;
import download.ChinaAppDownloadFragment;
import app.permissions.PermissionChecker;
import eventdata.EventData;
import app.group.ui.GroupNameFragment;
import app.group.ui.GroupsFragment;
import app.group.ui.GarraBexGroupSelectDeviceFragment;
import app.ui.ActionCallbacks;
import app.ui.RuntimePermissionsHelper;
import app.preset.ui2.PresetGridFragment;
import app.preset.ui2.PresetPlaybackFragment;
import preset.SavePresetDialogFragment;
import rename.RenameAlexaFragment;
import rename.RenameChooseNameFragment;
import rename.RenameCustomNameFragment;
import rename.RenameSelectDeviceFragment;
import settings.AboutFragment;
import settings.AdvancedSettingsFragment;
import settings.PowerSleepModeFragment;
import garrabex.setup.WifiSetupController;
import speakerlist.SpeakerSelection;
import surroundsetup.RenvoRoRearSetupFragment;
import renvoro.SurroundConfig;
import renvoro.SurroundDeviceType;
import app.update.state.UpdateAvailability;

public class MainActivity extends ModularAppCompatActivity implements ZonePanel.PanelCallback, ZoneVolumePanel.PanelCallback, SpeakerDeviceList.SheetListener, ZoneEventListener {

    private GarraBexController deviceController;
    private WifiSetupController sessionManager;
    private UpdateManager updateManager;

    private PermissionChecker appEventBus;

    private FragmentManager fragmentManager;

    private LocalBroadcastManager localBroadcastManager;

    private Thread worker;

    private RuntimePermissionsHelper pendingNavigator;

    private AlertDialog actionBar;

    private ZonePanel loadingController;

    /**
     * The getDeviceList accessor returns this same instance, so changes made by its callers are
     * seen here.
     */
    private ArrayList deviceList = new ArrayList<>();

    // Presenters
    public ZoneVolumePanel zoneVolumePanel;
    public SpeakerDeviceList speakerController;
    public SpeakerDialogs dialogHelper;

    // Strings
    private String appErrorMessage;

    // Preferences
    private ApplicationSingleton appPreferences;

    // Boolean Flags
    private boolean setupComplete;
    private boolean isSetupRunning = false;
    private boolean pendingNavigation;
    private boolean pauseDuringCallEnabled = false;
    private boolean dialogShown;
    private boolean isWaitingForUpdate = false;

    /**
     * The same argument keys serve both the dialog fragment's arguments and the local broadcast
     * extras, so readers of either use one set of names.
     */
    static class ErrorDialogType {
        final static String ERROR_DIALOG_FRAGMENT_BROADCAST = "com.solrovia.garrabex.speaker.garrabex_error_dialog_fragment";
        final static String GARRABEX_ERROR_CODE_ARG = "com.solrovia.garrabex.extra.garrabex_error_enum";
        final static String GARRABEX_ZONE_LAST_ACTIVE_ARG = "com.solrovia.garrabex.extra.garrabex_zone_enum";
    }

    // Error Dialog Constants
    public static final String ERROR_DIALOG_PREFIX = "com.solrovia.garrabex.error_dialog";
    /**
     * showErrorDialog switches on these string values, so each must stay unique under the shared
     * prefix.
     */
    public static final String ERROR_DIALOG_SERVICE_DEACTIVATED_PLAYBACK = ERROR_DIALOG_PREFIX + "_internet_connection_lost";
    public static final String ERROR_DIALOG_SERVICE_IN_USE_BY_OTHER_ZONE = ERROR_DIALOG_PREFIX + "_service_in_use_by_other_zone";
    public static final String ERROR_DIALOG_HARDWARE_PRESET_SUPPORTED_DEVICE_NOT_FOUND
            = ERROR_DIALOG_PREFIX + "_hardware_preset_supported_device_not_found";

    private static final String ERROR_DIALOG_WIFI_LOST_VALUE
            = ERROR_DIALOG_PREFIX + "_wifi_lost";

    //**************************************** Error Dialog Methods ***********************************************//

    private void showGarraBexErrorDialog(ErrorType errorType, ZoneId zoneId) {
        ErrorDialogFragment garrabexErrorDialog = new ErrorDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ErrorDialogType.GARRABEX_ERROR_CODE_ARG, errorType);
        bundle.putSerializable(ErrorDialogType.GARRABEX_ZONE_LAST_ACTIVE_ARG, zoneId);
        garrabexErrorDialog.setArguments(bundle);
        // The dialog is non-cancelable, so it closes only through its own controls.
        garrabexErrorDialog.setCancelable(false);
        // The fragment is shown under a fixed tag, so it can be found again through the fragment
        // manager by that name.
        garrabexErrorDialog.show(fragmentManager, "GarraBexErrorDialogFragment");
    }

    private void initHomePresenter() {
        View view = findViewById(ViewIds.zone_volume_panel);
        (zoneVolumePanel = new ZoneVolumePanel(this, view, this)).initialize();
    }

    // Accessors used by inner classes and other parts of this class
    static LocalBroadcastManager getBroadcastManager(MainActivity activity) {
        return activity.localBroadcastManager;
    }

    static void callShowSpeakerSelection(MainActivity activity, SpeakerSelection selection, ArrayList list) {
        activity.showSpeakerSelection(selection, list);
    }

    static void callApplySpeakerSelection(MainActivity activity, SpeakerSelection selection, boolean flag) {
        activity.applySpeakerSelection(selection, flag);
    }

    private boolean shouldShowWelcomeScreen() {
        // This defaults to true, so the welcome screen shows until the preference is explicitly
        // written false.
        return appPreferences.getBooleanPref("showWelcomeScreenPreference", true);
    }

    private void openTermsOfUse() {
        ApplicationSingleton.openUri(this, Uri.parse("https://app.example/toc/terms.html"));
    }

    private void showGroupRenameFragment(GarraBexGroup group) {
        Fragment garraBexGroupNameFragment = new GroupNameFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.garrabex_group_rename_serializable_arg", group);
        garraBexGroupNameFragment.setArguments(bundle);
        replaceFragment(garraBexGroupNameFragment, "GarraBexGroupNameFragment", false);
    }

    private void showChinaAppDownloadFragment() {
        replaceFragment(new ChinaAppDownloadFragment(), "DownloadPhilipsChinaAppFragment", false);
    }

    static ArrayList getDeviceList(MainActivity activity) {
        return activity.deviceList;
    }

    static void callOnZoneChanged(MainActivity activity, GarraBexZone zone) {
        activity.onZoneChanged(zone);
    }

    static void callHandleDeviceIntent(MainActivity activity, Intent intent, GarraBexDevice device) {
        activity.handleDeviceIntent(intent, device);
    }

    private void onModuleFragmentRequested() {
        // Checking Wi-Fi first means the device-count and update checks run only while connected.
        if (!deviceController.isWifiConnected()) {
            showEnableWifiDialog();
        } else if (deviceController.getDevices() == null || deviceController.getDevices().size() < 1) {
            Toast.makeText(getApplicationContext(), StringResourceIds.no_devices_found, Toast.LENGTH_SHORT).show();
        } else {
            // If there's an update available, show the Update Available Fragment, otherwise, let
            // the user know that there are no available updates.
            if (updateManager.getUpdateSession(null) != UpdateAvailability.NO_UPDATE) {
                // The pop must happen before the new fragment replaces the top, or the update
                // screen would land above whatever was showing.
                popBackStackTo("ModuleFragment");
                showUpdateAvailableFragment();
            } else {
                Toast.makeText(getApplicationContext(), StringResourceIds.no_update_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showGroupSelectDeviceFragment(String groupName, GarraBexGroup groupForRegistration) {
        Fragment garrabexGroupsSelectDeviceFragment = new GarraBexGroupSelectDeviceFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg", groupName);
        bundle.putSerializable("com.solrovia.garrabex.speaker.garrabex_group_edit_serializable_arg", groupForRegistration);
        garrabexGroupsSelectDeviceFragment.setArguments(bundle);
        replaceFragment(garrabexGroupsSelectDeviceFragment, "GarraBexGroupSelectDeviceFragment", false);
    }

    private void showErrorDialog(final String errorMessageFlag) {
        // Only one error dialog is kept. Any earlier one is dismissed before the new one is built
        // and stored in the same field.
        if (actionBar != null) {
            actionBar.dismiss();
            actionBar = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog is non-cancelable, so Back would normally do nothing. This listener
                // makes Back dismiss it and swallows the search key.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        // This records the most recent flag even when it matches none of the cases below.
        appErrorMessage = errorMessageFlag;

        // The cases compare against the constant string values, so every error flag constant must
        // keep a distinct value. A flag matching no case still creates and shows a dialog with
        // only the shared settings above, such as non-cancelable and the key listener.
        switch (errorMessageFlag) {
            case ERROR_DIALOG_HARDWARE_PRESET_SUPPORTED_DEVICE_NOT_FOUND: {
                builder.setTitle(StringResourceIds.preset_device_not_found_title);
                builder.setMessage(StringResourceIds.preset_device_not_found_message);
                // This replaces the key listener set above, because the builder keeps only one.
                // Here every key is consumed, search included. Back also dismisses the dialog and
                // runs the same handler as the OK button.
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
                        MainActivity.handlePresetDeviceNotFound(MainActivity.this);
                    }
                });
                break;
            }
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
        actionBar = builder.create();
        actionBar.show();
    }

    static PermissionChecker getAppEventBus(MainActivity activity) {
        return activity.appEventBus;
    }

    static void callUpdateZone(MainActivity activity, GarraBexZone zone) {
        activity.updateZone(zone);
    }

    static void callRefreshZone(MainActivity activity, GarraBexZone zone, boolean flag) {
        activity.refreshZone(zone, flag);
    }

    private String getCurrentFragmentName() {
        int entryCount = fragmentManager.getBackStackEntryCount();
        // The back stack must hold at least one entry before this is called; with zero entries the
        // index becomes -1.
        return fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
    }

    private void handleFragmentResult(String fragmentTag, Intent intent) {
        // Results for a fragment that is no longer attached under this tag are dropped silently.
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            return;
        }
        // Only RenvoRoRearSetupFragment consumes a result here; any other tag is ignored.
        // Missing extras reach updateRearSetup as null.
        if (fragmentTag.equals("RenvoRoRearSetupFragment")) {
            GarraBexDevice device = (GarraBexDevice) intent.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg");
            String distance = intent.getStringExtra("com.solrovia.garrabex.surround_sound.distance_string_arg");
            SurroundDeviceType deviceType = (SurroundDeviceType) intent.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg");
            ((RenvoRoRearSetupFragment) fragment).updateRearSetup(deviceType, device, distance);
        }
    }

    private void showGarraBexGroupsFragment() {
        replaceFragment(new GroupsFragment(), "GarraBexGroupsFragment", false);
    }

    private boolean showNagScreenIfNeeded() {
        boolean nagShowing = false;
        // This defaults to false when the preference has never been written.
        boolean nagScreenDisplayed = appPreferences.getBooleanPref("com.solrovia.garrabex.preference.NAG_SCREEN_DISPLAY_COMPLETE", false);
        Brand brand = BrandConstants.brand;
        // The nag screen appears only for the DEFINITIVE and POLK_OMNI brands, and only while the
        // completion preference is false; it defaults to false when never written. This method
        // does not set that preference, so it stays true-returning until something else records
        // completion.
        if (brand != null && (brand == Brand.DEFINITIVE || brand == Brand.POLK_OMNI) && !nagScreenDisplayed) {
            showNagFragment();
            nagShowing = true;
        }
        return nagShowing;
    }

    static ZonePanel getLoadingController(MainActivity activity) {
        return activity.loadingController;
    }

    static void callApplyArguments(MainActivity activity, Bundle bundle) {
        activity.applyArguments(bundle);
    }

    static void callShowZone(MainActivity activity, GarraBexZone zone) {
        activity.showZone(zone);
    }

    private void goToHomeScreen() {
        // On Amazon devices the task is moved to the back. On all others a HOME intent is launched
        // with FLAG_ACTIVITY_NEW_TASK. Either way the activity is not finished.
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

    static void callRestoreArguments(MainActivity activity, Bundle bundle) {
        activity.restoreArguments(bundle);
    }

    static void callSelectZone(MainActivity activity, GarraBexZone zone) {
        activity.selectZone(zone);
    }

    // Waits for the first device discovery, then stops listening
    private void registerZoneListener() {
        // This one-shot listener removes itself on the first FOUND_DEVICES or NETWORK_HAS_CHANGED
        // event that sees a non-empty device list. Later events reach it only if they were already
        // queued.
        deviceController.addZoneEventListener(new ZoneEventListener() {
            boolean devicesFound = false;

            @Override
            public void onZoneEvent(ControllerEvent controllerEvent, String from, ZoneId zoneId) {
                switch (controllerEvent) {
                    case FOUND_DEVICES:
                    case NETWORK_HAS_CHANGED:
                        List devices = getDeviceManager(MainActivity.this).getDevices();
                        // The devicesFound flag keeps a second event from repeating the work if it
                        // arrives before removal takes effect. A null or empty device list leaves
                        // the listener registered so it can try again.
                        if (!devicesFound && devices != null && devices.size() > 0) {
                            devicesFound = true;
                            getDeviceManager(MainActivity.this).removeZoneEventListener(this);
                            // If setup is not yet complete, the activity only records that a zone
                            // change is pending and skips the surround check. Anything acting on
                            // that flag must run after setup finishes.
                            if (!isSetupComplete(MainActivity.this)) {
                                setZoneChangePending(MainActivity.this, true);
                                return;
                            }
                            // Surround sound setup starts only when the stored device list is
                            // empty, so a size of zero triggers it.
                            if (getAppPreferences(MainActivity.this).getDeviceList().size() <= 0) {
                                callRenvoRoSetup(MainActivity.this);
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

    static void callOpenWithArguments(MainActivity activity, Bundle bundle) {
        activity.openWithArguments(bundle);
    }

    static void callOpenZone(MainActivity activity, GarraBexZone zone) {
        activity.openZone(zone);
    }

    /**
     * This replaces the stored worker reference without touching any thread that was stored
     * earlier.
     */
    static void setRefreshThread(MainActivity activity, Thread worker) {
        activity.worker = worker;
    }

    static void callShowDeviceSetupWithList(MainActivity activity, GarraBexDevice device, SetupOption option, String label, int value,
            boolean flag, ArrayList list) {
        activity.showDeviceSetupWithList(device, option, label, value, flag, list);
    }

    static void callSetPanelsEnabled(MainActivity activity, boolean enabled) {
        activity.setPanelsEnabled(enabled);
    }

    private void requestReadPhoneStatePermission(Bundle savedInstanceState) {
        final ActionCallbacks callbacks = new ActionCallbacks() {
            @Override
            public void onBindActions() {
                // Both the bind and unbind paths turn pause-during-call off. Only onDataChanged
                // turns it on.
                audioController.setPauseDuringCall(false);
            }

            @Override
            public void onUnbindActions() {
                audioController.setPauseDuringCall(false);
                // Each onUnbindActions call raises the stored denied count by one, starting from 0
                // when the key is absent. For example, a third call stores 3.
                int deniedCount = ApplicationSingleton.getInstance()
                        .getAppPreferenceInt("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", 0);
                ApplicationSingleton.getInstance()
                        .putIntPref("com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", deniedCount + 1);
            }

            @Override
            public void onDataChanged() {
                // Pause-during-call is enabled before the broadcast, so receivers see the new
                // setting. The granted callback on the audio controller runs last.
                audioController.setPauseDuringCall(true);

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.action.pause_during_call_permission");
                MainActivity.getBroadcastManager(MainActivity.this).sendBroadcast(intent);

                audioController.onReadPhoneStateGranted();
            }
        };

        String[] perms = new String[]{
                "android.permission.READ_PHONE_STATE"
        };

        pendingNavigator = new RuntimePermissionsHelper(this, perms, callbacks, true,
                "com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state");
        // Restoring saved state after recreation keeps the helper's pending request state from
        // being lost across configuration changes.
        if (savedInstanceState != null) {
            pendingNavigator.restoreState(savedInstanceState);
        }
    }

    private void setPauseDuringCall(boolean pauseDuringCallEnabled, boolean forceRequest) {
        this.pauseDuringCallEnabled = pauseDuringCallEnabled;
        // The enabled flag, force-request flag and message are all taken from the same arguments.
        // The helper's message therefore always matches the stored pauseDuringCallEnabled value.
        pendingNavigator.setEnabled(pauseDuringCallEnabled);
        pendingNavigator.setForceRequest(forceRequest);
        pendingNavigator.setMessage(pauseDuringCallEnabled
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

    static void callShowDeviceConfig(MainActivity activity, GarraBexDevice device, ConfigOption option, String label, int value) {
        activity.showDeviceConfig(device, option, label, value);
    }

    static void callShowPanelState(MainActivity activity, boolean flag, int value) {
        activity.showPanelState(flag, value);
    }

    private boolean finishAndSaveMediaState() {
        // This always returns true. Cleanup runs before the singleton re-initializes with the
        // current controllers, passing false as the final argument.
        onCleanupComplete();
        appPreferences.initializeAfterSetup(deviceController, audioController, updateManager, sessionManager, this, false);
        return true;
    }

    private void handleSearchReset() {
        replaceFragment(new AboutFragment(), "AboutFragment", false);
    }

    private void showRenameChooseNameFragment(GarraBexDevice device, String returnFragmentTag) {
        Fragment chooseNameFragment = new RenameChooseNameFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", device);
        bundle.putString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", returnFragmentTag);
        chooseNameFragment.setArguments(bundle);
        replaceFragment(chooseNameFragment, "RenameChooseNameFragment", false);
    }

    static void setZoneChangePending(MainActivity activity, boolean pending) {
        activity.pendingNavigation = pending;
    }

    static void callShowDeviceSetup(MainActivity activity, GarraBexDevice device, SetupOption option, String label, int value,
            boolean flag) {
        activity.showDeviceSetup(device, option, label, value, flag);
    }

    static void callRefreshMainScreen(MainActivity activity) {
        activity.refreshMainScreen();
    }

    private boolean isActivityOnTop(Class cls) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single top task is examined. On Android API 21 and later, getRunningTasks
        // returns just the caller's own tasks, so this can report true only for this app's
        // activities.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo != null && !taskInfo.isEmpty()) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;

            // A null top activity or a different class name yields false.
            if (componentInfo != null && componentInfo.getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    private void initSpeakerPresenter() {
        View view = findViewById(ViewIds.speaker_device_list);
        (speakerController = new SpeakerDeviceList(this, view, this)).initialize();
    }

    private void showRenameCustomNameFragment(GarraBexDevice device, String returnFragmentTag) {
        Fragment renameDeviceFragment = new RenameCustomNameFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", device);
        bundle.putString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", returnFragmentTag);
        renameDeviceFragment.setArguments(bundle);
        replaceFragment(renameDeviceFragment, "RenameCustomNameFragment", false);
    }

    private void showSavePresetDialog(AudioContentSource audioContentSource, String albumArtUrl, int serviceIconRes,
            String title, String subText) {
        SavePresetDialogFragment savePresetDialog = new SavePresetDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("audio_content_source_enum", audioContentSource);
        bundle.putString("album_art_url_string", albumArtUrl);
        bundle.putInt("service_icon_drawable_res", serviceIconRes);
        bundle.putString("title_text_string", title);
        bundle.putString("sub_text_string", subText);
        savePresetDialog.setArguments(bundle);
        savePresetDialog.show(fragmentManager, "speaker.SavePresetDialogFragment");
    }

    /**
     * This flag is set only from outside the activity through this accessor.
     */
    static void setSetupRunning(MainActivity activity, boolean setupRunning) {
        activity.isSetupRunning = setupRunning;
    }

    static void callLaunchWithArguments(MainActivity activity, Bundle bundle) {
        activity.launchWithArguments(bundle);
    }

    static void callCloseZone(MainActivity activity, GarraBexZone zone) {
        activity.closeZone(zone);
    }

    private void handleUpdateState() {
        replaceFragment(new AdvancedSettingsFragment(), "AdvancedSettingsFragment", false);
    }

    private void showRenameSelectDeviceFragment() {
        replaceFragment(new RenameSelectDeviceFragment(), "RenameSelectDeviceFragment", false);
    }

    private void showStreamFromUnavailableWarning() {
        Bundle bundle = new Bundle();
        bundle.putString("LineInDialogType", "StreamFromUnavailableWarningDialog");
        // The blur layer is added after the dialog is shown and is removed only in onDismissed.
        // The add and remove broadcasts must stay paired, or the blur remains on screen.
        dialogHelper.showSpeakerOptionsFragment(getSupportFragmentManager(), bundle, new ZoneModuleFragment.Listener() {
            @Override
            public void onDismissed() {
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

    static void callHandleEventData(MainActivity activity, EventData eventData) {
        activity.handleEventData(eventData);
    }

    static void callShowSurroundSetup(MainActivity activity, GarraBexDevice device, SurroundDeviceType deviceType,
            SurroundDeviceType secondDeviceType, SurroundConfig config, String label, boolean flag, String extra) {
        activity.showSurroundSetup(device, deviceType, secondDeviceType, config, label, flag, extra);
    }

    private void handleRefresh() {
        replaceFragment(new PresetPlaybackFragment(), "preset.ui.PresetFragment", false);
    }

    private void openSourceBrowser(Intent intent) {
        Bundle fragmentBundle = new Bundle();
        // The intent must carry extras, since they are copied straight into the bundle handed to
        // the source browser.
        fragmentBundle.putAll(intent.getExtras());

        ActivityTransitions.startActivityWithExtras(this, SourceBrowserActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, fragmentBundle);
    }

    static void callResetState(MainActivity activity) {
        activity.resetState();
    }

    static void callInitializeScreens(MainActivity activity) {
        activity.initializeScreens();
    }

    static void callShowRenvoRoSetup(MainActivity activity, SurroundDeviceType deviceType, SurroundConfig config,
            GarraBexDevice device1, GarraBexDevice device2, GarraBexDevice device3, GarraBexDevice device4,
            boolean flag, String label, int value) {
        activity.showRenvoRoSetup(deviceType, config, device1, device2, device3, device4, flag, label, value);
    }

    // True when any zone is playing or paused
    private boolean isAnyZonePlaying() {
        TreeMap map = new TreeMap<>();
        AtomicReference reference = new AtomicReference<>();
        AtomicReference reference1 = new AtomicReference<>();
        AtomicReference reference2 = new AtomicReference<>();
        AtomicReference reference3 = new AtomicReference<>();
        // Only the list written into the first reference is read. The map and the other three
        // references are filled by the call and then discarded.
        deviceController.collectZoneState(map, reference, reference2, reference1, reference3);
        List list = (List) reference.get();
        if (list != null) {
            // This returns true at the first session that is PLAYING or PAUSED. A null or empty
            // list, or sessions in any other state, give false.
            for (PlaybackSession session : (List<PlaybackSession>) list) {
                if (session.getPlayState() != PlaybackSession.PlayState.PLAYING
                        && session.getPlayState() != PlaybackSession.PlayState.PAUSED) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
}
