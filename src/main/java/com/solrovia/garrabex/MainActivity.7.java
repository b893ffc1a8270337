package com.solrovia.garrabex;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import com.solrovia.garrabex.LocalBroadcaster;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.speaker.ModularAppCompatActivity;
import com.solrovia.garrabex.speaker.PanelCallbackStubs;
import com.solrovia.garrabex.speaker.SpeakerDeviceList;
import com.solrovia.garrabex.speaker.ZonePanel;
import com.solrovia.garrabex.speaker.ZoneModuleStore;
import com.solrovia.garrabex.speaker.ZoneVolumePanel;
import java.util.ArrayList;
import app.listitems.Zone;
import app.rating.RatingPrompt;
import app.ui.RuntimePermissionsHelper;

/**
 * Main screen that hosts the start panel, the zone volume panel and the speaker list, and reacts
 * to controller zone events while it is in the foreground.
 */
public class MainActivity extends ModularAppCompatActivity implements ZonePanel.PanelCallback, ZoneVolumePanel.PanelCallback, SpeakerDeviceList.SheetListener, ZoneEventListener {
    // General variables
    private boolean isSetupRunning = false;
    private boolean controllerListening = false;
    private BroadcastReceiver broadcastReceiver;
    private ArrayList<Intent> deviceList = new ArrayList<>();
    private String appErrorMessage;
    private AlertDialog actionBar;
    private AlertDialog extraDialog;
    private boolean pendingNavigation;
    private Bundle recreateExtrasCache;
    private boolean isStarted;
    private boolean hasActivityResult;

    // App fragments
    private ZonePanel loadingController;
    public ZoneVolumePanel zoneVolumePanel;
    public SpeakerDeviceList speakerController;
    private FragmentManager fragmentManager;

    // Local broadcast manager
    private LocalBroadcaster localBroadcastManager;

    // Application preferences singleton
    private ApplicationSingleton appPreferences;

    // Device controller
    private GarraBexController deviceController;
    private RuntimePermissionsHelper pendingNavigator;

    @Override
    public void onDestroy() {
        // The parent is destroyed first, even when the early return below skips all teardown.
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
            zoneVolumePanel.destroy();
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
            // Module indices 0 through 3 are closed; appPreferences is not null-checked here, so
            // it must be set by now.
            appPreferences.closeModule(appPreferences.getModule(i));
        }

        // Unregister zone listener
        deviceController.removeZoneEventListener(this);

        // Runs last, after modules are closed and the zone listener is removed.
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
            // The flag and message are written only when the dialog object exists; restore reopens
            // it only if the flag is true and the message is non-null.
            stateInstanceData.putBoolean("com.solrovia.garrabex.alert_dialog_app_error", actionBar.isShowing());
            stateInstanceData.putString("com.solrovia.garrabex.alert_dialog_app_error_extra", appErrorMessage);
        }

        // Store if the application just started
        stateInstanceData.putBoolean("startup_found_devices", isStarted);

        // Store the code for what the start panel is currently doing
        stateInstanceData.putInt("com.solrovia.garrabex.start_panel_state", loadingController.getState());

        // Save the current mode that the start panel is in
        stateInstanceData.putSerializable("com.solrovia.garrabex.start_panel_mode", ZoneModuleStore.getInstance().getMode());

        // Save the state of the zone volume panel's speaker list if it was being viewed
        if (zoneVolumePanel != null && zoneVolumePanel.getState() == 3) {
            stateInstanceData.putSerializable("zone_volume_panel_speaker_list_state", zoneVolumePanel.getSpeakerListState());
        }

        // Save the state of the runtime permission navigator
        if (pendingNavigator != null) {
            // The navigator writes its own keys into the same bundle before the parent saves its
            // state.
            pendingNavigator.onSaveInstanceState(stateInstanceData);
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
        appErrorMessage = savedInstanceState.getString("com.solrovia.garrabex.alert_dialog_app_error_extra");
        // A missing message means no dialog, even if the flag was saved as true.
        if (wasAppErrorDisplayed && appErrorMessage != null) {
            showErrorDialog(appErrorMessage);
        }

        // Restore the devices found startup variable
        isStarted = savedInstanceState.getBoolean("startup_found_devices", false);

        // Restore the start panel to its previous state
        int startPanelState = savedInstanceState.getInt("com.solrovia.garrabex.start_panel_state");
        // Only these state codes change the spinner; any other saved code leaves it as it is.
        if (startPanelState == 5 || startPanelState == 4) {
            loadingController.hideSpinner();
        } else if (startPanelState == 3) {
            // The spinner is shown again only while the module fragment is the current one.
            if (getCurrentFragmentName().equals("ModuleFragment")) {
                loadingController.showSpinner();
            }
        }

        // Restore the application to the mode the start panel was in
        Zone currentZone = (Zone) savedInstanceState.getSerializable("com.solrovia.garrabex.start_panel_mode");
        // With no saved mode, the store keeps its current mode and the panel is not updated.
        if (currentZone != null && loadingController != null) {
            ZoneModuleStore.getInstance().setMode(currentZone);
            loadingController.updateMode();
        }

        // Restore the zone volume panel's state
        ZoneVolumePanel.ZoneScope restoredSpeakerListState = (ZoneVolumePanel.ZoneScope) savedInstanceState.getSerializable("zone_volume_panel_speaker_list_state");

        // The panel may be missing after recreation, so it is built before the speaker list can be
        // restored.
        if (zoneVolumePanel == null) {
            initHomePresenter();
        }

        // Checked again because initialising may still leave the panel null.
        if (zoneVolumePanel != null) {
            if (restoredSpeakerListState != null) {
                // The saved scope only signals that the list was open; it is reopened for the
                // controller's currently selected zone.
                showZoneSelection(deviceController.getSelectedZoneId());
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
        ApplicationSingleton.processIntent(this, intent);
        // A lost connection opens the Wi-Fi screen at once; the other extras wait for onResume.
        if (intent.getBooleanExtra("theConnectionWasLost", false)) {
            openWifiActivity(true);
        }

        // Replaces any extras from an earlier intent that onResume has not handled yet.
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
            // The Up button behaves exactly like Back.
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
        // Zone events are ignored from here until the next onResume.
        this.pendingNavigation = false;

        //remove this listener.
        this.deviceController.removeZoneEventListener(this);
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
        // Set before the listener is added below, so events received after resuming are acted on.
        this.pendingNavigation = true;

        // Deliver the intents that arrived while the activity was not resumed
        for (Intent intent : deviceList) {
            new StringBuilder().append("MainActivity - onResume() - Process pending intent [").append(intent).append("]");
            localBroadcastManager.sendBroadcast(intent);
        }
        deviceList.clear();
        isSetupRunning = false;

        deviceController.addZoneEventListener(this);

        if (appPreferences.needsReset()) {
            // Fragments are cleared before the start screen is shown.
            clearFragments();
            fragmentManager.a1();
            showStartScreen();
        }

        if (recreateExtrasCache != null) {
            handleExtras(recreateExtrasCache);
            // Cleared so the same extras are not handled again on a later resume.
            recreateExtrasCache = null;
        }

        if (hasActivityResult) {
            handlePendingResult();
            // Reset so the pending result is handled only once.
            hasActivityResult = false;
        }

        if (RatingPrompt.shouldShow()) {
            RatingPrompt.show(this);
        }

        // Open the settings once the phone state permission is available, if this was requested
        boolean navigateToSettings = appPreferences.getBooleanPreference("com.solrovia.garrabex.navigate_to_settings.request_read_phone_state", false);
        // Below API 31 the permission counts as held; otherwise 0, PERMISSION_GRANTED, is
        // required.
        boolean hasPhoneStatePermission = !(Build.VERSION.SDK_INT >= 31 && checkSelfPermission("android.permission.READ_PHONE_STATE") != 0);
        if (navigateToSettings && hasPhoneStatePermission) {
            SettingsNavigation.setOpenPhoneStateSettings(true);
            // The request flag is cleared so settings open only once for it.
            appPreferences.setBooleanPreference("com.solrovia.garrabex.navigate_to_settings.request_read_phone_state", false);
        }

        // Runs last so the views reflect every change made above.
        updateViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        loadingController.onStop();
    }

    @Override
    public void showWifiLostDialogForPrimary() {
        super.showWifiLostDialogForPrimary();
    }

    /**
     * @param highlighted true to use the highlighted header background color, false for the default one
     */
    public void setHeaderHighlighted(boolean highlighted) {
        // The header view must exist in the current layout.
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
        loadingController.refresh();
    }

    @Override
    public void onSheetExpanded() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.extra.zone_volume_panel_expanded");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPanelExpanded() {
        PanelCallbackStubs.onPanelExpanded(this);
    }

    @Override
    public void onPanelCollapsed() {
        PanelCallbackStubs.onPanelCollapsed(this);
    }

    // Handle ControllerEvent's coming from the zone controller
    @Override
    public void onZoneEvent(ControllerEvent type, String extra, ZoneId guid) {
        // Events count only while resumed and while controllerListening is true; otherwise they
        // are dropped, including the search start below.
        if (pendingNavigation && controllerListening) {

            // Open the Wi-Fi screen if the network changed and is no longer usable
            if (type == ControllerEvent.NETWORK_HAS_CHANGED) {
                // A network change with Wi-Fi still connected needs no Wi-Fi screen.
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

            // Runs after every accepted event, whatever its type.
            startSearchThreadIfIdle();
        }
    }
}
