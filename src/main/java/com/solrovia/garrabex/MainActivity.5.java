package com.solrovia.garrabex;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import alexa2.AlexaSetupUtils;
import blur.RenderBlurAlgorithm;
import cache.CacheManager;
import alleren.EditDistanceToSpeakerFragment;
import app.alleren.setup.EditAlleRenSetupFragment;
import pairing.StereoSetup;
import app.preset2.Preset;
import app.preset.ui2.PresetPlaybackFragment;
import app.preset.ui2.RecentPresetFragment;
import app.speaker.stereo.StereoChooseNameFragment;
import app.speaker.stereo.StereoEditFragment;
import stereo.StereoMicrophoneMutedFragment;
import stereo.SubwooferPairingFragment;
import rhapsody.metadata.BackPressAware;
import app.ui.RuntimePermissionsHelper;
import com.solrovia.garrabex.dlna.ui.DLNASingleton;
import com.solrovia.garrabex.preset.ui.PresetSettingsActivity;
import com.solrovia.garrabex.sdk.controller.ErrorType;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexDevice;
import com.solrovia.garrabex.sdk.controller.GarraBexSession;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.ModularAppCompatActivity;
import com.solrovia.garrabex.speaker.ModuleFragment;
import com.solrovia.garrabex.speaker.RecentSceneLoadingDialog;
import com.solrovia.garrabex.speaker.SpeakerActions;
import com.solrovia.garrabex.speaker.SpeakerDeviceList;
import com.solrovia.garrabex.speaker.SpeakerUtils;
import com.solrovia.garrabex.speaker.WifiActivity;
import com.solrovia.garrabex.speaker.ZoneModuleStore;
import com.solrovia.garrabex.speaker.ZonePanel;
import com.solrovia.garrabex.speaker.ZoneVolumePanel;

import eightbitlab.com.blurview.BlurView;
import java.util.List;

/**
 * The main activity that hosts the app's fragments and its zone, volume and speaker panels.
 */
public class MainActivity extends ModularAppCompatActivity implements ZonePanel.PanelCallback, ZoneVolumePanel.PanelCallback,
        SpeakerDeviceList.SheetListener, ZoneEventListener {
    /**
     * The controller used to query devices and zones.
     */
    private GarraBexController deviceController;

    /**
     * The update manager.
     */
    private UpdateManager updateManager;

    /**
     * Application-wide state.
     */
    private ApplicationSingleton appPreferences;

    /**
     * The object responsible for handling fragments in this activity.
     */
    private FragmentManager fragmentManager;

    /**
     * Used to send local broadcasts to fragments that are listening.
     */
    private t0.a_2 localBroadcastManager;


    /**
     * Set when the activity was launched from the driver; cleared when leaving the settings screen.
     */
    private boolean dialogShown;

    /**
     * Set when an activity returns the result code 5001.
     */
    private boolean hasActivityResult;

    /**
     * The zone panel.
     */
    private ZonePanel loadingController;

    /**
     * The zone volume panel.
     */
    public ZoneVolumePanel zoneVolumePanel;

    /**
     * The speaker device list panel.
     */
    public SpeakerDeviceList speakerController;

    /**
     * Blur layer shown behind the panels.
     */
    private BlurView blurView;

    /**
     * Dialog used when recents and scenes are loading.
     */
    private RecentSceneLoadingDialog loadingDialog;

    private RuntimePermissionsHelper pendingNavigator;

    /**
     * Indicates if user interaction is allowed
     */
    private boolean interactionAllowed = true;

    /**
     * Indicates if navigation is allowed
     */
    private boolean isFirstResume = true;

    /**
     * Set once the wifi activity has been opened.
     */
    private boolean isSetupRunning = false;

    private boolean controllerListening = false;

    private boolean isNavigating = false;

    /**
     * The left, right and mode3 devices and the stereo setup may be null, as when opening an
     * already paired stereo device from settings. Null values are stored under their keys as they
     * are.
     */
    private void showStereoChooseNameFragment(GarraBexDevice device, GarraBexDevice leftDevice, GarraBexDevice rightDevice,
                                              GarraBexDevice mode3Device, StereoSetup stereoSetup, String returnTag) {
        Fragment fragment = new StereoChooseNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra", leftDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra", rightDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra", mode3Device);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", stereoSetup);
        bundle.putString("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra", returnTag);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "StereoChooseNameFragment", false);
    }

    /**
     * Every extra of the given intent is forwarded to preset settings, which slides in from the
     * right.
     */
    private void openPresetSettings(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putAll(intent.getExtras());
        ActivityTransitions.startActivityWithExtras(this, PresetSettingsActivity.class,
                ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
    }

    private void showEditDistanceToSpeakerFragment(Bundle bundle) {
        Fragment fragment = new EditDistanceToSpeakerFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment, "EditDistanceToSpeakerFragment", false);
    }

    private void showStereoEditFragment(GarraBexDevice device) {
        Fragment fragment = new StereoEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "StereoEditFragment", false);
    }

    /**
     * Open the settings of the given device, or, without a device, of the devices in the active zone.
     */
    private void openSpeakerSettings(GarraBexDevice device) {
        // The zone panel is hidden first on every path, even when nothing else opens.
        loadingController.hide();
        if (device != null) {
            openDeviceSettings(device, null);
        } else {
            // A null device list does nothing, an empty one shows a toast and several open the
            // device list. A single stereo-paired device goes to the naming screen returning to
            // ModuleFragment; any other single device opens its settings.
            List list = deviceController.getDevices(appPreferences.getActiveZone());
            if (list != null) {
                if (list.size() > 0) {
                    if (list.size() == 1) {
                        GarraBexDevice onlyDevice = (GarraBexDevice) list.get(0);
                        if (onlyDevice != null) {
                            if (onlyDevice.getType() == GarraBexDevice.Type.STEREO_PAIRED_DEVICES) {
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

    private void showStereoMicrophoneMutedFragment(GarraBexDevice leftDevice, GarraBexDevice rightDevice) {
        Fragment fragment = new StereoMicrophoneMutedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra", leftDevice);
        bundle.putSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra", rightDevice);
        fragment.setArguments(bundle);
        replaceFragment(fragment, "StereoMicrophoneMutedFragment", false);
    }

    @Override
    protected boolean isControllerSearchBlocked() {
        // Controller search stays blocked while the singleton holds any blocking action.
        boolean blocked = appPreferences.containsControllerSearchBlockingActions();
        new StringBuilder().append("Switch - containsControllerSearchBlockingActions: ").append(blocked);
        return blocked;
    }

    /**
     * Handle the extras the activity was started with, removing each handled one from the intent.
     */
    @Override
    protected void checkExtras(Bundle bundle) {
        // Every recognised extra is removed from the activity's intent once read, so the same
        // intent does not trigger its action again. All of them are cleared even though at most
        // one is acted on below.
        super.checkExtras(bundle);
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
        // -666 marks an absent result value, so any other int, including 0, counts as present.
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
        // Only one action runs per call, in this priority order: lost connection, error message,
        // exit, update available, start update, reset to main menu, activity result, driver
        // launch, Alexa.
        if (internetConnectionLost) {
            onInternetConnectionLost();
        } else if (showErrorMessage) {
            // Reports the controller's last error for the currently active zone.
            ZoneId zone = appPreferences.getActiveZone();
            onControllerError(deviceController.getLastError(zone), zone);
        } else if (exitApplication) {
            exitApplication();
        } else if (updateAvailable) {
            showUpdateAvailable();
        } else if (startUpdate) {
            startUpdate();
        } else if (resetToMainMenu) {
            resetToFragment("ModuleFragment");
        } else if (activityResult != -666) {
            // 679 and 681 both run setup-result handling and 680 exits. Any other value is
            // ignored, but the extra has still been removed.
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
            // Must be set before handleLaunchFromDriver so onBackPressed can return to the driver
            // when leaving settings.
            dialogShown = true;
            handleLaunchFromDriver();
        } else if (launchAlexa) {
            AlexaSetupUtils.launchAlexaActivity(this);
        }
    }

    @Override
    public void onDeviceListClosed() {
        hideBlurLayer();
    }

    /**
     * The singleton is null-checked before release. DLNA is stopped on a new thread so the caller
     * does not wait for it. The base exit runs last, after all stores and caches are cleared.
     */
    @Override
    public void exitApplication() {
        ApplicationSingleton singleton = appPreferences;
        if (singleton != null) {
            singleton.release();
        }
        ZoneModuleStore.getInstance().clear();
        CacheManager.getInstance().clear();
        UpdateManager.getInstance().shutdown();
        new Thread(() -> DLNASingleton.getInstance().stop(true)).start();
        super.exitApplication();
    }

    @Override
    protected void onActiveZoneChanged(ZoneId zone) {
        super.onActiveZoneChanged(zone);
        // The zone is converted with ZoneMapper before being stored as the active zone.
        appPreferences.updateActiveZone(this, ZoneMapper.toControllerZone(zone));
    }

    @Override
    public void onSettingsRequested() {
        SpeakerActions.openSettings(this);
    }

    @Override
    public void onApplicationClosing() {
        sendCloseActivityIntent(null);
        goToHomeScreen();
        super.onApplicationClosing();
    }

    /**
     * Same close and home steps as onApplicationClosing, but the app is marked minimized and moved
     * to the background instead of closed.
     */
    public void minimizeApplication() {
        sendCloseActivityIntent(null);
        goToHomeScreen();
        appPreferences.setMinimized(true);
        moveToBackground();
    }

    @Override
    protected void onGarraBexStateChanged(ZoneId zone) {
        new StringBuilder().append("onGarraBexStateChanged - ").append(zone);
        super.onGarraBexStateChanged(zone);
        // Nothing happens unless ModuleFragment is attached. A null zone skips the module update
        // but the wifi check still runs.
        ModuleFragment fragment = (ModuleFragment) fragmentManager.findFragmentByTag("ModuleFragment");
        if (fragment != null) {
            if (zone != null) {
                new StringBuilder().append("onGarraBexStateChanged - ").append(zone)
                        .append(", calling updateModuleState(zoneEnum)");
                fragment.updateModuleState(zone);
            }
            if (!deviceController.isWifiConnected()) {
                // openWifiActivity ignores repeat calls, so repeated state changes while wifi is
                // down open it once.
                openWifiActivity(true);
            }
        }
    }

    /**
     * Ask the listening fragments to pop back to the fragment with the given tag.
     */
    @Override
    protected void resetToFragment(String tag) {
        new StringBuilder().append("resetToFragment - ").append(tag);
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        // The tag travels in the pop_tag_arg extra; this method does not pop anything itself.
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", tag);
        localBroadcastManager.d(intent);
    }

    /**
     * Show the zone panel unless it is blocked or one of the four zones is active.
     */
    void showZonePanelIfIdle() {
        // Any zone among indexes 0 to 3 counts as busy if the module store has an active session
        // for it or the controller reports it active. One busy zone keeps the panel hidden.
        if (isZonePanelBlocked()) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            ZoneId zone = appPreferences.getZone(i);
            if (ZoneModuleStore.getInstance().hasActiveSession(ZoneModuleStore.getZoneKey(zone))
                    || deviceController.isZoneActive(zone)) {
                return;
            }
        }
        loadingController.show();
    }

    /**
     * Show the blur layer over the activity content.
     */
    public void showBlurLayer() {
        // The blur view is looked up and set up again on every call, blurring the content view
        // with radius 10. The decor background is used as the frame clear drawable.
        View decorView = getWindow().getDecorView();
        ViewGroup group = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable background = decorView.getBackground();
        (blurView = (BlurView) findViewById(R.id.blur_view)).setupWith(group).setFrameClearDrawable(background)
                .setBlurAlgorithm(new RenderBlurAlgorithm(this)).setBlurRadius(10.0F).c(false).e(false);
        blurView.setVisibility(View.VISIBLE);
        // The 350 ms fade matches hideBlurLayer, which hides the view only after its own fade
        // ends.
        blurView.animate().alpha(1.0F).setDuration(350L);
    }

    /**
     * Pop the back stack if its top entry has the given name.
     */
    void popFragmentIfOnTop(String tag) {
        // The bottom entry is never popped: with one entry or none nothing happens.
        int count = fragmentManager.getBackStackEntryCount();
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
    protected final void onFinishReason(String reason) {
        new StringBuilder().append("MainActivity - onFinish() Reason [").append(reason).append("] this [").append(this)
                .append("]");
    }

    @Override
    public void onSheetOpened() {
        SpeakerUtils.handleRequest(this);
    }

    @Override
    public void onSheetClosed() {
        Intent zoneVolumePanelCollapsedIntent = new Intent();
        zoneVolumePanelCollapsedIntent.setAction("com.solrovia.garrabex.extra.zone_volume_panel_collapsed");
        localBroadcastManager.d(zoneVolumePanelCollapsedIntent);

        hideBlurLayer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            // Both volume keys are always consumed, so they never reach the default volume
            // handling. Repeated ACTION_DOWN events from a held key do nothing, so one press moves
            // the volume one step. Requires ModuleFragment to be attached.
            case KeyEvent.KEYCODE_VOLUME_UP:
                // adjust the volume of the module fragment's active session once the key is released
                if (action == KeyEvent.ACTION_UP) {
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
        // Outside touches reach the panels only while the blur layer is visible. The speaker list
        // is asked only if the volume panel did not handle the touch. A handled touch is not
        // dispatched further.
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
            // Does nothing unless the layer is visible, so it is harmless to call after the panels
            // are already closed.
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
        extrasIntent.setAction("com.solrovia.garrabex.add_blur_layer");
        localBroadcastManager.d(extrasIntent);

        loadingDialog = RecentSceneLoadingDialog.newInstance();
        loadingDialog.setPreset(bundle);
        loadingDialog.setZone(zoneId);
        loadingDialog.setPrimaryDeviceId(deviceId);
        // Not cancelable, so it stays until dismissLoadingDialog is called with the matching
        // player id.
        loadingDialog.setCancelable(false);
        // dismissLoadingDialog finds the dialog through this tag; both places must use the same
        // string.
        loadingDialog.show(getSupportFragmentManager(), "com.solrovia.garrabex.recent_and_scenes_loading_dialog_fragment");
    }

    @Override
    protected void onControllerStarted() {
        super.onControllerStarted();
    }

    /**
     * Close the speaker list and the volume panel if they show the given zone.
     */
    public void closePanelsForZone(ZoneId zone) {
        // The two panels are checked independently; each closes only if it currently shows this
        // zone.
        if (speakerController.getSelectedZone() == zone) {
            speakerController.close();
        }
        if (zoneVolumePanel.getZone() == zone) {
            zoneVolumePanel.collapse();
        }
    }

    /**
     * Dismiss the loading dialog from the current view in this activity.
     *
     * @param playerId id of the garrabex device whose dialog we want to dismiss
     * @param panelOpen True to leave the start panel open, false to close it.
     */
    public void dismissLoadingDialog(String playerId, boolean panelOpen) {
        // Looked up by tag instead of trusting the field, so a dialog re-added by the fragment
        // manager is found too.
        loadingDialog = (RecentSceneLoadingDialog) getSupportFragmentManager().findFragmentByTag("com.solrovia.garrabex.recent_and_scenes_loading_dialog_fragment");

        // Only the dialog started for this player is closed; a call for another player leaves it
        // and the blur in place.
        if (loadingDialog == null || !loadingDialog.getPrimaryDeviceId().equals(playerId)) {
            //this is the wrong dialog
            return;
        }

        // remove blur layer
        Intent extrasIntent = new Intent("com.solrovia.garrabex.remove_blur_layer");
        localBroadcastManager.d(extrasIntent);

        extrasIntent = new Intent("com.solrovia.garrabex.update_focus_module");
        localBroadcastManager.d(extrasIntent);

        // The start panel is closed before loading is marked done and the dialog dismissed.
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
        localBroadcastManager.d(refreshIntent);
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
        // With any active session the panel shows the given zone; with none it shows all zones,
        // and the last argument changes from true to false.
        if (ZoneModuleStore.getInstance().getActiveSessionCount() != 0) {
            zoneVolumePanel.showForZone(zone, ZoneVolumePanel.Mode.ZONE, true);
        } else {
            zoneVolumePanel.showForZone(zone, ZoneVolumePanel.Mode.ALL, false);
        }
    }

    public void showSessionVolumePanel(List list, GarraBexSession session, boolean z) {
        showBlurLayer();
        zoneVolumePanel.showForSessions(list, session, ZoneVolumePanel.Mode.SESSION_ZONE, z);
    }

    public void showAllVolumePanel(List list, GarraBexSession session, boolean z) {
        showBlurLayer();
        zoneVolumePanel.showForSessions(list, session, ZoneVolumePanel.Mode.ALL, z);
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
        // Backed by isFirstResume, which only setNavigationAllowed writes here. It starts true, so
        // navigation starts unblocked.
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
        // Nothing in this class clears the flag, so the wifi activity opens at most once per
        // instance of this activity.
        if (!isSetupRunning) {
            isSetupRunning = true;
            Bundle args = new Bundle();
            if (!openAninated) {
                // The isFromStartup extra is set only for the unanimated startup path.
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
    public void onControllerError(ErrorType errorType, ZoneId zone) {
        // The base handling runs before the error dialog broadcast.
        super.onControllerError(errorType, zone);

        broadcastErrorDialog(errorType, zone);
    }

    /**
     * Function that displays a dialog when the phone is disconnected from the internet
     */
    @Override
    public void onInternetConnectionLost() {
        // The dialog is requested before the base class handles the lost connection.
        showErrorDialog("com.solrovia.garrabex.error_dialog_internet_connection_lost");

        super.onInternetConnectionLost();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 5001 wins over any request code, and such results are not forwarded to
        // fragments.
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
                        if (playbackFragment.isAwaitingActivityResult()) {
                            playbackFragment.onActivityResult(requestCode, resultCode, data);
                        }
                        continue;
                    }
                    if (fragment instanceof RecentPresetFragment) {
                        RecentPresetFragment recentFragment = (RecentPresetFragment) fragment;
                        if (recentFragment.isAwaitingActivityResult()) {
                            recentFragment.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                }
            }
        }
        // The base class sees every result, whether or not it was forwarded above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The top back-stack entry's name doubles as the fragment's tag, so every screen pushed
        // here must use the same string for both. With an empty back stack the index below is -1.
        int count = fragmentManager.getBackStackEntryCount();
        String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        int speakerListState = speakerController.getPanelState();
        // while any panel is in state 3 the panels are closed instead of navigating back
        if (speakerListState != 3 && zoneVolumePanel.getSheetState() != 3 && loadingController.getState() != 3) {
            // With more than one entry the top screen is handled by name. A BackPressAware
            // fragment whose canGoBack() is false swallows the press entirely.
            if (count > 1) {
                if (!(fragment instanceof BackPressAware) || ((BackPressAware) fragment).canGoBack()) {
                    switch (name) {
                        case "SettingsFragment":
                            // dialogShown is only set when the activity was launched from the
                            // driver, so leaving settings returns there just once. The flag is
                            // cleared whether or not it was set.
                            if (dialogShown) {
                                ApplicationSingleton.getInstance().returnToDriver(this);
                            }
                            dialogShown = false;
                            fragmentManager.popBackStack();
                            break;
                        case "UpdateGarraBexDeviceSoftwareFragment":
                            // An unfinished update asks for confirmation instead of popping; once
                            // complete, the entry is popped like any other.
                            if (!isUpdateComplete()) {
                                confirmExitUpdate();
                                break;
                            }
                            fragmentManager.popBackStack();
                            break;
                        case "UpdateAvailableFragment":
                        case "AlleRenDisbandSpeakerListFragmentTag":
                            confirmExitUpdate();
                            break;
                        // First-run screens are never popped back to each other; back sends the
                        // whole task to the background.
                        case "startup.EULAFragment":
                        case "startup.WelcomeFragment":
                        case "startup.WifiFragment":
                        case "startup_found_devices":
                        case "startup.SearchFragment":
                        case "startup.NagFragment":
                            moveTaskToBack(true);
                            break;
                        case "SelectSubwooferLayoutFragment": {
                            fragmentManager.popBackStack();
                            // count still holds the size from before the pop, so count - 2 is the
                            // entry that becomes the new top. The subwoofer pairing screen below
                            // is told its layout screen has closed.
                            String previousName = fragmentManager.getBackStackEntryAt(count - 2).getName();
                            Fragment previousFragment = fragmentManager.findFragmentByTag(previousName);
                            if (previousFragment instanceof SubwooferPairingFragment) {
                                ((SubwooferPairingFragment) previousFragment).onSubwooferLayoutClosed();
                            }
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
                // With a single entry, back minimizes the app unless that entry is a first-run
                // screen.
                minimizeApplication();
            } else {
                // First-run screens leave with no transition animation.
                overridePendingTransition(0, 0);
                moveTaskToBack(true);
            }
            return;
        }
        // Reached only when at least one panel is in state 3. All three panels are closed and no
        // navigation happens.
        speakerController.close();
        zoneVolumePanel.collapse();
        loadingController.hide();
    }
}
