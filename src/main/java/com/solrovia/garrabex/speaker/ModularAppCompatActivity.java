/*
 * Base player activity that owns the app's connection and update alert dialogs, builds each one on
 * demand and brings them back after the activity is recreated. Each show method dismisses any
 * earlier copy of its dialog, builds a fresh one through DialogHelper and stores it in a field;
 * the enable-Wi-Fi dialog is the exception and is built once and reused. onSaveInstanceState
 * writes whether each dialog is showing, plus the update flags and the power-transition name, and
 * onRestoreInstanceState reads them back and reopens one dialog; onPostCreate does the same from
 * intent extras through handleRestoredExtras. onDestroy dismisses every stored dialog. The empty
 * protected hooks are for subclasses to override; this class itself calls onZoneChanged,
 * onZoneResumed and openModule.
 */
package com.solrovia.garrabex.speaker;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.GarraBexPlayerAppCompatActivity;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import util.StringUtils;

/**
 * A Play-Fi Player base activity used for maintaining Dialogs and their state.
 */
@SuppressLint("Registered")
public class ModularAppCompatActivity extends GarraBexPlayerAppCompatActivity {

    /**
     * Saved in onSaveInstanceState and read back in onRestoreInstanceState, so a reopened power
     * transition dialog shows the same name without looking the zone up again.
     */
    private String primaryNameForPowerTransition;  // Name of the primary device shown in the power transition dialog
    /**
     * Set by refreshUpdateType or restored from saved state; showStopUpdateDialog reads it to pick
     * its title, message and button.
     */
    private boolean mandatoryUpdate;  // True for a mandatory or recovery update
    private boolean obsoleteUpdate;  // True when the current update type is no longer supported

    /**
     * Each dialog field holds the instance last shown, or null. The show methods and onDestroy
     * dismiss and clear it, and onSaveInstanceState reports whether it is showing.
     */
    private AlertDialog wifiLostDialog;
    private AlertDialog pendingDialog;
    private AlertDialog primaryRemoteClosedDialog;
    private AlertDialog powerTransitionDialog;
    private AlertDialog primaryTakenBluetoothDialog;
    private AlertDialog externalInputDialog;
    private AlertDialog stopUpdateDialog;
    private AlertDialog enableWifiDialog;

    /**
     * Only closes the debug log file; no dialog or controller state is touched.
     */
    public void clearSessionState() {
        DebugLogger.closeLogFile();
    }

    protected void onControllerAttached() { }

    /**
     * Despite the parameter name, onPostCreate passes the launch intent's extras here. Each flag
     * found true is removed from the activity's intent, so a later onPostCreate that reads
     * getIntent() again does not replay it. At most one dialog is then shown, chosen in a fixed
     * priority order.
     */
    protected void handleRestoredExtras(Bundle savedInstanceState) {
        boolean bWifiLost = savedInstanceState.getBoolean("theConnectionWasLost", false);
        if(bWifiLost) {
            getIntent().removeExtra("theConnectionWasLost");
        }

        boolean bPowerOff = savedInstanceState.getBoolean("thePrimaryDevicePowerTransition", false);
        if(bPowerOff) {
            getIntent().removeExtra("thePrimaryDevicePowerTransition");
        }

        //Check if the intent asks this activity to display the remote closed dialog
        boolean bDisconnected = savedInstanceState.getBoolean("thePrimaryDeviceWasRemoteClosed", false);
        if (bDisconnected) {
            getIntent().removeExtra("thePrimaryDeviceWasRemoteClosed");
        }

        //Check if the intent asks this activity to display taken over by bluetooth
        boolean bTakenBluetooth = savedInstanceState.getBoolean("thePrimaryWasTakenByOurBluetooth", false);
        if (bTakenBluetooth) {
            getIntent().removeExtra("thePrimaryWasTakenByOurBluetooth");
        }

        //Check if the intent asks this activity to display taken by external input
        boolean bTakenByInput = savedInstanceState.getBoolean("thePrimaryDeviceWasTakenByExternalInput", false);
        if (bTakenByInput) {
            getIntent().removeExtra("thePrimaryDeviceWasTakenByExternalInput");
        }

        // Recreate previous dialog state if needed
        if(bWifiLost) {
            // Wi-Fi lost wins over the others. For example, extras with both the connection-lost
            // flag and the external-input flag true show only the Wi-Fi lost dialog.
            showWifiLostDialogForPrimary();
        } else if (bDisconnected) {
            showPrimaryRemoteClosedDialog();
        } else if (bTakenBluetooth) {
            showBluetoothTakeoverForPrimary();
        } else if(bPowerOff) {
            // false means the primary name is looked up fresh from the active zone's device group
            // instead of taken from saved state.
            showPowerTransition(false);
        } else if (bTakenByInput) {
            showExternalInputDialog();
        }
    }

    protected void onConnectionStateChanged() { }

    /**
     * Opens the module with the given tag. Subclasses decide which module to launch.
     */
    protected void openModule(String moduleName) { }


    protected void onDeviceUpdated(DeviceGroup deviceGroup) { }

    protected void onZoneResumed(ZoneId zone) { }

    protected void onZoneChanged(ZoneId zone) { }

    protected void onPlayerStateChanged() { }

    protected void onDeviceDisconnected() { }

    protected void onDeviceRemoved(DeviceGroup deviceGroup) { }

    protected void onLinkedDeviceTakenOver(String masterDeviceName) {
        new StringBuilder().append("handleLinkedDeviceWasTakenOver(").append(masterDeviceName).append(")");
    }

    public void onPairingChanged() { }

    public void onTransitionCleared() { }

    public void onSessionStateChanged() { }

    protected void onPlayerReset() { }

    protected void onSessionEnded() { }

    /**
     * This method gets the current update type and sets boolean variables indicating
     * if an update is mandatory or obsolete.
     */
    protected void refreshUpdateType() {
        UpdateAvailability updateType = UpdateManager.getInstance().getUpdateSession(null);
        // Example: RECOVERY_UPDATE gives mandatoryUpdate true and obsoleteUpdate false, and
        // NO_LONGER_SUPPORTED gives the reverse. Any other value, including UPDATE, clears both
        // flags.
        mandatoryUpdate = ((updateType == UpdateAvailability.MANDATORY_UPDATE) || (updateType == UpdateAvailability.RECOVERY_UPDATE));
        obsoleteUpdate = ((updateType == UpdateAvailability.NO_LONGER_SUPPORTED) || (updateType == UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY));
        new StringBuilder().append("setCurrentUpdateType() - updateType: ").append(updateType).append(", mbMandatoryUpdate: ")
                .append(mandatoryUpdate).append(", mbObsoleteUpdate: ").append(obsoleteUpdate);
    }

    /**
     * Must run after a layout containing ViewIds.toolbar has been set as the content view.
     * Otherwise it throws IllegalArgumentException instead of leaving the activity without an
     * action bar.
     */
    protected final void setupToolbar() {
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            toolbar.setLogoDescription("exampleaudio");
            setSupportActionBar(toolbar);
        }
        else {
            throw new IllegalArgumentException("toolbar is not declared in this layout");
        }
    }


    /**
     * Unlike the other dialogs, this one is built only once. Later calls re-show the cached
     * instance until onDestroy clears it.
     */
    protected void showEnableWifiDialog() {
        if(enableWifiDialog == null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
            builder.setIcon(ResourceIds.wifiDialogIcon);
            builder.setTitle(StringResourceIds.enableWifiTitle);
            builder.setMessage(StringResourceIds.enableWifiMessage);
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Returning true consumes the first search key press so it cannot start a search
                // while the dialog is up; repeats and all other keys fall through to the default
                // handling.
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //Ignore search
                    if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                        return true;

                    //Do nothing
                    else
                        return false;
                }
            });
            builder.setPositiveButton(StringResourceIds.wifiSettingsButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the Wi-Fi settings screen by default; the zone manager can switch it
                    // to the broader wireless settings screen.
                    Intent enableWifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    //Use the wireless settings when the controller asks for them
                    if(zoneManager.useWirelessSettings()) {
                        enableWifi = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    }

                    startActivityForResult(enableWifi, 0);
                }
            });
            // Cancel has no listener, so it only dismisses. Because of setCancelable(false), this
            // button and the settings button are the only ways to close the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            enableWifiDialog = builder.create();
        }

        enableWifiDialog.show();
    }

    /**
     * Rebuilt on every call, and any earlier instance is dismissed first so two copies never
     * stack.
     */
    protected void showExternalInputDialog() {
        if(externalInputDialog != null) {
            externalInputDialog.dismiss();
            externalInputDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setTitle(StringResourceIds.externalInputTitle);
        builder.setMessage(StringResourceIds.externalInputMessage);
        // Cancelable, unlike the other connection dialogs, so the back key closes it without a
        // custom key handler.
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Ignore search
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;

                    //Do nothing
                else
                    return false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        externalInputDialog = builder.create();
        externalInputDialog.show();
    }

    /**
     * Shows the power transition dialog for the application's active zone. didRestore true keeps
     * the name already held in primaryNameForPowerTransition.
     */
    protected void showPowerTransition(boolean didRestore) {
        new StringBuilder().append("showPowerTransitionDialog(boolean), nameProvided: ").append(didRestore);
        showPowerTransitionDialog2(didRestore, ApplicationSingleton.getInstance().getActiveZone());
    }

    protected void showPowerTransitionDialog2(final boolean didRestore, final ZoneId zone) {
        new StringBuilder().append("showPowerTransitionDialog(boolean, GarraBexZoneEnum), nameProvided: ").append(didRestore)
                .append(", currentZone: ").append(zone);

        if(powerTransitionDialog != null) {
            powerTransitionDialog.dismiss();
            powerTransitionDialog = null;
        }

        GarraBexController controller = GarraBexController.getInstance();

        // On restore, the saved name is reused. Otherwise the default name resource is set first
        // and then replaced by the device group's name when the controller has a group for the
        // zone.
        if(!didRestore) {
            DeviceGroup deviceGroup = controller.getDeviceGroup(zone);
            primaryNameForPowerTransition = getString(StringResourceIds.defaultPrimaryName);
            if (deviceGroup != null) {
                primaryNameForPowerTransition = deviceGroup.getName();
            }
        }

        //Define the power transition dialog
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setTitle(StringResourceIds.connectionLostTitle);
        // The name is HTML-encoded before it goes into the markup, so a name like "A&B" becomes
        // "A&amp;B" and is shown literally rather than parsed. String.valueOf turns a null name
        // into "null".
        builder.setMessage(Html.fromHtml("<font color=\"" + ContextCompat.getColor(this, StringIds.primaryNameColor) + "\">" + TextUtils.htmlEncode(String.valueOf(primaryNameForPowerTransition)) + "</font> " + getResources().getText(StringResourceIds.powerTransitionMessage)));
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Ignore search
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;
                    //Allow back
                else if(keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }

                return false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The zone is captured from the call. If no fragment tagged ModuleFragment is
                // present, the button only closes the dialog.
                ModuleFragment moduleFragment = (ModuleFragment) getSupportFragmentManager().findFragmentByTag("ModuleFragment");
                if (moduleFragment != null)
                    moduleFragment.selectZone(ZoneModuleStore.zoneModuleKey(zone), true);
            }
        });
        powerTransitionDialog = builder.create();
        powerTransitionDialog.show();

        // These side effects run as soon as the dialog is shown, not when the user confirms it.
        // The zone is reset, the primary is reset too when no paired device remains, and
        // subclasses are told through onZoneChanged.
        controller.resetZone(zone);
        // Example: a count of 0 makes bPaired false, so resetPrimary runs; a count of 2 leaves the
        // primary alone.
        boolean bPaired = controller.getPairedDeviceCount() > 0;
        new StringBuilder().append("showPowerTransitionDialog - zone: ").append(zone).append(" bPairedStill? ").append(bPaired);
        if(!bPaired) {
            controller.resetPrimary();
        }
        onZoneChanged(zone);
    }

    protected void showBluetoothTakeoverForPrimary() {
        showBluetoothTakeoverDialog(ApplicationSingleton.getInstance().getActiveZone());
    }

    /**
     * Looks the device group up through zoneManager, not the controller singleton. Without a
     * group, a fixed fallback name is used in the message.
     */
    protected void showBluetoothTakeoverDialog(ZoneId zone) {
        if(primaryTakenBluetoothDialog != null) {
            primaryTakenBluetoothDialog.dismiss();
            primaryTakenBluetoothDialog = null;
        }

        DeviceGroup deviceGroup = this.zoneManager.getDeviceGroup(zone);
        String primaryDeviceName = "Play-Fi";
        if (deviceGroup != null) {
            primaryDeviceName = deviceGroup.getName();
        }

        //Define the bluetooth takeover dialog
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setIcon(ResourceIds.wifiDialogIcon);
        builder.setTitle(StringResourceIds.connectionLostTitle);
        // Built by plain text concatenation, not HTML, so the name is shown as is and needs no
        // encoding.
        builder.setMessage(primaryDeviceName + " " + getResources().getText(StringResourceIds.bluetoothTakeoverMessage));
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Ignore search
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;
                    //Allow back
                else if(keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }

                return false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        primaryTakenBluetoothDialog = builder.create();
        primaryTakenBluetoothDialog.show();
    }

    /**
     * Uses fixed title and message resources, so nothing here depends on the zone or the device.
     */
    protected void showPrimaryRemoteClosedDialog() {
        if(primaryRemoteClosedDialog != null) {
            primaryRemoteClosedDialog.dismiss();
            primaryRemoteClosedDialog = null;
        }

        //Define the remote closed dialog
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setIcon(ResourceIds.alertDialogIcon);
        builder.setTitle(StringResourceIds.remoteClosedTitle);
        builder.setMessage(StringResourceIds.remoteClosedMessage);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Ignore search
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;
                    //Allow back
                else if(keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }

                return false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        primaryRemoteClosedDialog = builder.create();
        primaryRemoteClosedDialog.show();
    }

    protected void resetPrimaryState() {
        zoneManager.resetPrimary();
    }

    /**
     * Has the same effect as closeModule, but subclasses can override it separately.
     */
    protected void returnToModuleFragment() {
        closeModule();
    }

    /**
     * Closes the module screens above the module list, leaving "ModuleFragment" on top.
     */
    protected void closeModule() {
        getSupportFragmentManager().popBackStack("ModuleFragment", 0);
    }

    /**
     * Reads mandatoryUpdate and obsoleteUpdate as last set by refreshUpdateType or restored state,
     * so call refreshUpdateType first when the update type may have changed.
     */
    protected void showStopUpdateDialog() {
        //Dismiss dialog if one is showing
        if(stopUpdateDialog != null) {
            stopUpdateDialog.dismiss();
            stopUpdateDialog = null;
        }

        new StringBuilder().append("mbMandatoryUpdate: ").append(mandatoryUpdate).append(", mbObsoleteUpdate: ").append(obsoleteUpdate);

        //Define the stop update dialog
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setIcon(ResourceIds.alertDialogIcon);

        //Mandatory update message
        if (mandatoryUpdate) {
            builder.setTitle(StringResourceIds.mandatoryUpdateTitle);
            builder.setMessage(StringResourceIds.mandatoryUpdateMessage);
        }
        //Reset the update message
        else {
            builder.setTitle(StringResourceIds.stopUpdateTitle);
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Ignore search
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // Example: an obsolete, non-mandatory update shows the stop-update title but the
        // close-module button, which pops back to ModuleFragment. A plain update shows the
        // open-module button, which calls openModule with that tag.
        builder.setNegativeButton((mandatoryUpdate || obsoleteUpdate ? StringResourceIds.closeModuleButton : StringResourceIds.openModuleButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mandatoryUpdate || obsoleteUpdate) {
                    closeModule();
                }
                else {
                    openModule("ModuleFragment");
                }
            }
        });
        // Cancel is wired as the positive button and only dismisses. setCancelable is left at the
        // builder's default of true, so the back key also closes the dialog.
        builder.setPositiveButton(android.R.string.cancel, null);
        AlertDialog stopUpdateAlert = builder.create();
        stopUpdateDialog = stopUpdateAlert;
        if(stopUpdateAlert != null) {
            stopUpdateAlert.show();
        }
    }

    public void showWifiLostDialogForPrimary() {
        showWifiLostDialog2(ApplicationSingleton.getInstance().getActiveZone());
    }

    /**
     * Only the redistribution zone gets a modal dialog. Any other zone gets a short toast and is
     * torn down at once: the superclass handles the lost connection, zoneManager drops the zone,
     * and onZoneChanged tells subclasses.
     */
    protected void showWifiLostDialog2(ZoneId zone) {
        new StringBuilder().append("showWifiLostDialog(GarraBexZoneEnum): ").append(zone);

        if(zone == ZoneId.REDISTRIBUTION_ZONE) {
            if (wifiLostDialog != null) {
                wifiLostDialog.dismiss();
                wifiLostDialog = null;
            }

            //Define the wifi lost dialog
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
            builder.setIcon(ResourceIds.wifiDialogIcon);
            builder.setTitle(StringResourceIds.connectionLostTitle);
            builder.setMessage(StringResourceIds.wifiLostMessage);
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //Ignore search
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                        return true;
                        //Allow back
                    else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }

                    return false;
                }
            });
            builder.setPositiveButton(android.R.string.ok, null);
            wifiLostDialog = builder.create();
            wifiLostDialog.show();
        }
        else {
            //Notify user that connection was lost
            Toast.makeText(getApplicationContext(), StringResourceIds.connectionLostTitle, Toast.LENGTH_SHORT).show();

            super.handleConnectionLost();

            zoneManager.removeZone(zone);
            onZoneChanged(zone);
        }
    }

    /**
     * Every stored dialog is dismissed and its field cleared, so no dialog outlives the activity's
     * window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(wifiLostDialog != null) {
            wifiLostDialog.dismiss();
            wifiLostDialog = null;
        }

        if(pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }

        if(primaryRemoteClosedDialog != null){
            primaryRemoteClosedDialog.dismiss();
            primaryRemoteClosedDialog = null;
        }

        if(powerTransitionDialog != null) {
            powerTransitionDialog.dismiss();
            powerTransitionDialog = null;
        }

        if(primaryTakenBluetoothDialog != null) {
            primaryTakenBluetoothDialog.dismiss();
            primaryTakenBluetoothDialog = null;
        }

        if(externalInputDialog != null) {
            externalInputDialog.dismiss();
            externalInputDialog = null;
        }

        if(stopUpdateDialog != null) {
            stopUpdateDialog.dismiss();
            stopUpdateDialog = null;
        }

        if(enableWifiDialog != null) {
            enableWifiDialog.dismiss();
            enableWifiDialog = null;
        }
    }

    /**
     * Runs after onCreate and onRestoreInstanceState, so a dialog requested by extras is shown
     * after any dialog reopened from saved state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //Show the dialogs requested by the intent extras
        Bundle extras = getIntent().getExtras();
        // When the intent has no extras, restoration is skipped entirely.
        if (extras != null) {
            handleRestoredExtras(extras);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing or empty saved name falls back to the default primary name resource.
        primaryNameForPowerTransition = savedInstanceState.getString("primary_name_for_power_transition");
        if (StringUtils.isEmpty(primaryNameForPowerTransition)) {
            primaryNameForPowerTransition = getString(StringResourceIds.defaultPrimaryName);
        }
        mandatoryUpdate = savedInstanceState.getBoolean("mandatory_update",false);
        obsoleteUpdate = savedInstanceState.getBoolean("obsolete_update",false);

        boolean wifiLostShowing = savedInstanceState.getBoolean("wifi_lost_dialog_showing",false);
        boolean powerShowing = savedInstanceState.getBoolean("power_transition_dialog_showing",false);
        boolean remoteClosedShowing = savedInstanceState.getBoolean("primary_remote_closed_showing",false);
        boolean takenBluetoothShowing = savedInstanceState.getBoolean("primary_taken_bluetooth_dialog_showing",false);
        boolean takenByInputShowing = savedInstanceState.getBoolean("external_input_dialog_showing",false);
        boolean stopUpdateDialogShowing = savedInstanceState.getBoolean("stop_update_dialog_showing",false);
        boolean enableWifiShowing = savedInstanceState.getBoolean("enable_wifi_dialog_showing",false);

        // At most one dialog is reopened, in this priority order. The power transition dialog is
        // reopened with didRestore true, so the name restored above is reused.
        if (wifiLostShowing) {
            showWifiLostDialogForPrimary();
        } else if (remoteClosedShowing) {
            showPrimaryRemoteClosedDialog();
        } else if (takenBluetoothShowing) {
            showBluetoothTakeoverForPrimary();
        } else if(powerShowing) {
            showPowerTransition(true);
        } else if (takenByInputShowing) {
            showExternalInputDialog();
        } else if (stopUpdateDialogShowing) {
            showStopUpdateDialog();
        } else if (enableWifiShowing) {
            showEnableWifiDialog();
        }
    }

    @Override
    protected void onResume() {
        // The connection state is read before super.onResume runs, and onZoneResumed gets the
        // current zone only when that reading was true.
        final boolean connected = zoneManager.isConnected();
        super.onResume();
        if (connected) {
            ZoneId zone = zoneManager.getCurrentZone();
            onZoneResumed(zone);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The name and the update flags are always saved. onRestoreInstanceState reads them back.
        outState.putString("primary_name_for_power_transition", primaryNameForPowerTransition);
        outState.putBoolean("mandatory_update", mandatoryUpdate);
        outState.putBoolean("obsolete_update", obsoleteUpdate);

        // A showing flag is written only when its dialog exists; a missing key reads back as false
        // on restore.
        if(wifiLostDialog != null) {
            outState.putBoolean("wifi_lost_dialog_showing", wifiLostDialog.isShowing());
        }

        if(primaryRemoteClosedDialog != null) {
            outState.putBoolean("primary_remote_closed_showing", primaryRemoteClosedDialog.isShowing());
        }

        if(primaryTakenBluetoothDialog != null) {
            outState.putBoolean("primary_taken_bluetooth_dialog_showing", primaryTakenBluetoothDialog.isShowing());
        }

        if(powerTransitionDialog != null) {
            outState.putBoolean("power_transition_dialog_showing", powerTransitionDialog.isShowing());
        }

        if(externalInputDialog != null) {
            outState.putBoolean("external_input_dialog_showing", externalInputDialog.isShowing());
        }

        if(stopUpdateDialog != null) {
            outState.putBoolean("stop_update_dialog_showing", stopUpdateDialog.isShowing());
        }

        if(enableWifiDialog != null) {
            outState.putBoolean("enable_wifi_dialog_showing", enableWifiDialog.isShowing());
        }
    }
}
