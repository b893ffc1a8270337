/*
 * Gives list fragments one tracked AlertDialog at a time for speaker-setup prompts. showDialogFor
 * maps a DialogType and a device to a title, message, buttons and click listeners, then hands them
 * to showDialog, which dismisses any previous dialog before showing the new one. The MCU update
 * case builds its dialog through the device manager instead. Button listeners either chain into
 * further dialogs or call the protected hooks that subclasses override. The shown type and device
 * are saved with instance state so restoreResultSet can rebuild the same dialog, and onDestroyView
 * dismisses it.
 */
package app.renvoro;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.renvoro.SpeakerHelper.DialogType;
import app.ui.BaseStaticListFragment;
import app.update.state.UpdateAvailability;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class SpeakerDialogFragment extends BaseStaticListFragment {

    /**
     * Shared instances from getInstance, fetched once per fragment; deviceManager runs the update
     * checks and builds the MCU dialog, and updateManager reports update sessions.
     */
    protected final ApplicationSingleton deviceManager = ApplicationSingleton.getInstance();
    protected final UpdateManager updateManager = UpdateManager.getInstance();

    /**
     * The one dialog this fragment owns; null before the first dialog, after onDestroyView, or
     * when the MCU dialog factory returned null.
     */
    private AlertDialog activeDialog;
    /**
     * Type and device of the last dialog shown, stored by saveResultSet so restoreResultSet can
     * rebuild the dialog and its click listeners from these two values alone.
     */
    private DeviceGroup shownDialogDevice;
    private DialogType shownDialogType;

    /**
     * This method shows a dialog, but before it does, it will dismiss any existing one.
     */
    private void showDialog(DialogType dialogType, CharSequence title, CharSequence message, int positiveButton, DialogInterface.OnClickListener positiveButtonClick, int negativeButton,
                            DialogInterface.OnClickListener negativeButtonClick, DeviceGroup device) {

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(true);

        // Returning true consumes the first press of the search key so the dialog stays; repeated
        // presses and every other key return false and get default handling, so back still cancels
        // it because the dialog is cancelable.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                //Do not dismiss if user presses search key
                if (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // -1 means no button; a button whose listener is null still closes the dialog when
        // pressed.
        if (positiveButton != -1)  {
            dialogBuilder.setPositiveButton(positiveButton, positiveButtonClick);
        }

        if (negativeButton != -1) {
            dialogBuilder.setNegativeButton(negativeButton, negativeButtonClick);
        }

        // The old dialog is dismissed before the field is overwritten, so it cannot stay on screen
        // with no reference left to close it.
        if(activeDialog != null) {
            activeDialog.dismiss();
        }

        // Type and device are recorded together with the dialog so a later save describes what is
        // actually showing.
        shownDialogDevice = device;
        shownDialogType = dialogType;
        activeDialog = dialogBuilder.create();
        activeDialog.show();

    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String extraData) {
        // Only a dialog that was still showing at save time is rebuilt, and showDialogFor
        // recreates its listeners from the saved type and device.
        if (savedInstanceState.getBoolean("ActiveDialog", false)) {
            shownDialogType = (DialogType) savedInstanceState.getSerializable("DialogType");
            shownDialogDevice = (DeviceGroup) savedInstanceState.getSerializable("DialogDevice");
            showDialogFor(shownDialogType, shownDialogDevice);
        }
    }

    @Override
    protected void saveResultSet(Bundle saveData, String extraData) {
        // Nothing is written when no dialog was created or after onDestroyView cleared it. A dismissed dialog
        // saves false and is not reopened.
        if (activeDialog != null) {
            saveData.putBoolean("ActiveDialog", activeDialog.isShowing());
            // These keys are read back by restoreResultSet under the same names, so renaming one
            // side breaks restore.
            saveData.putSerializable("DialogDevice", shownDialogDevice);
            saveData.putSerializable("DialogType", shownDialogType);
        }
    }

    /**
     * Called when the user confirms deleting the setup and no update is needed first.
     */
    protected void onDeleteDialogAction(DeviceGroup device) {
    }

    /**
     * Hook for subclasses, called when the OK button of the MASTER_CONNECTED_24 warning is
     * pressed; does nothing by default.
     */
    protected void onWarningDialogAction(DeviceGroup device) {
    }

    /**
     * Hook called when the MCU update dialog's button listener fires and no mandatory update is
     * needed; does nothing by default.
     */
    protected void onUpdateDialogDismissed(DeviceGroup device) {
    }

    /**
     * Types without a case here, such as NO_MASTER_SPEAKER_FOUND_DIALOG or LEAVE_SETUP_DIALOG,
     * leave title null, so nothing is shown for them.
     */
    protected final void showDialogFor(DialogType dialogType, final DeviceGroup device) {
        CharSequence title = null;
        CharSequence message = null;
        int positiveButton = -1;
        int negativeButton = -1;
        DialogInterface.OnClickListener positiveButtonClick = null;
        DialogInterface.OnClickListener negativeButtonClick = null;

        switch (dialogType) {
            // Single OK button with no listener, so pressing it only closes the dialog; the device
            // is not used.
            case DELETE_SURROUND_SETUP_FOR_UPDATE: {
                title = getString(StringResourceIds.deleteSurroundSetupTitle);
                message = getString(StringResourceIds.deleteSurroundSetupMessage);
                positiveButton = StringResourceIds.okButton;
                break;
            }
            case DELETE_SETUP_DIALOG: {
                title = getString(StringResourceIds.deleteSetupTitle);
                // The message is the delete label, a space, the device's selected name and a
                // question mark.
                message = getString(StringResourceIds.deleteLabel) + " " + device.getSelectedName() + "?";
                positiveButton = StringResourceIds.deleteLabel;
                negativeButton = StringResourceIds.cancelButton;

                positiveButtonClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Order matters: a mandatory update blocks deletion first, then a pending
                        // MCU update, and only with neither does the subclass hook run. Each
                        // follow-up dialog goes through showDialogFor, which replaces this one.
                        if ( ApplicationSingleton.needsMandatoryUpdate(device) ) {
                            showDialogFor(DialogType.MANDATORY_CAPRICA_UPDATE_DIALOG, device);
                            return;
                        }

                        if (deviceManager.needsMcuUpdateWithCheck(device, true)) {
                            showDialogFor(DialogType.MCU_UPDATE_DIALOG, device);
                            return;
                        }

                        onDeleteDialogAction(device);
                    }
                };

                break;
            }
            // The device manager builds this dialog itself, so this case shows it directly and
            // leaves title null, which skips showDialog at the end.
            case MCU_UPDATE_DIALOG: {
                // Dismissed first for the same reason as in showDialog: the field is about to be
                // overwritten.
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }

                FragmentActivity context = getActivity();
                activeDialog = deviceManager.createMcuUpdateDialog(context, device, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the update dialog's button is pressed, a still-required mandatory
                        // update takes over; otherwise the subclass is told the update dialog
                        // closed.
                        if (ApplicationSingleton.needsMandatoryUpdate(device)) {
                            showDialogFor(DialogType.MANDATORY_CAPRICA_UPDATE_DIALOG, device);
                        } else {
                            onUpdateDialogDismissed(device);
                        }
                    }
                }, StringResourceIds.mcuUpdateTitle, StringResourceIds.mcuUpdateMessage, StringResourceIds.mcuUpdateButton);

                // The factory may return null; then no dialog is shown, activeDialog stays null,
                // and the previously recorded type and device are left as they were.
                if(activeDialog != null) {
                    shownDialogDevice = device;
                    shownDialogType = dialogType;
                    activeDialog.show();
                }

                break;
            }
            case MASTER_CONNECTED_24_WARNING_DIALOG: {
                // The title resource is a format string whose placeholder takes the device's
                // selected name.
                title = String.format(getString(StringResourceIds.masterConnected24Title), device.getSelectedName());
                message = getString(StringResourceIds.masterConnected24Message);
                positiveButton = StringResourceIds.okButton;
                negativeButton = StringResourceIds.troubleshootButton;

                // The negative slot holds the troubleshoot button, which opens a support page;
                // requireContext throws if the fragment is no longer attached.
                negativeButtonClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationSingleton.openUri(requireContext(), Uri.parse("https://support.example/trouble_shooting_6.html"));
                    }
                };

                positiveButtonClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onWarningDialogAction(device);
                    }
                };

                break;
            }
            case MANDATORY_CAPRICA_UPDATE_DIALOG: {
                title = getString(StringResourceIds.mandatoryUpdateTitle);
                message = getString(StringResourceIds.mandatoryUpdateMessage);
                positiveButton = StringResourceIds.okButton;
                negativeButton = StringResourceIds.updateButton;
                // OK only closes the dialog; the negative slot carries the Update button.
                positiveButtonClick = null;
                negativeButtonClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UpdateAvailability updateAvailability = updateManager.getUpdateSession(device);
                        LocalBroadcastManager localBroadcastManager = getLocalBroadcastManager();

                        // A device that is no longer supported, or an update already running,
                        // sends the broadcast for the update-available screen and stops there.
                        if ( UpdateAvailability.NO_LONGER_SUPPORTED == updateAvailability
                                || UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY == updateAvailability
                                || updateManager.isUpdateRunning() ) {

                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_available_fragment");
                            localBroadcastManager.sendBroadcast(intent);
                            return;
                        }

                        // Any other availability except NO_UPDATE sends the broadcast for the
                        // software-update screen; with NO_UPDATE the button only closes the
                        // dialog.
                        if ( UpdateAvailability.NO_UPDATE !=  updateAvailability ) {
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }

                };

                break;
            }
            // Both Android TV notices show a single OK button with no listener.
            case ANDROID_TV_MULTI_CHANNEL_NOT_SELECT_AS_FRONT_DIALOG: {
                title = getString(StringResourceIds.tvNotFrontTitle);
                message = getString(StringResourceIds.tvNotFrontMessage);
                positiveButton = StringResourceIds.okButton;
                positiveButtonClick = null;
                negativeButtonClick = null;

                break;
            }
            case ANDROID_TV_MULTI_CHANNEL_NOT_EDIT_DIALOG: {
                title = getString(StringResourceIds.tvNotEditTitle);
                message = getString(StringResourceIds.tvNotEditMessage);
                positiveButton = StringResourceIds.okButton;
                positiveButtonClick = null;
                negativeButtonClick = null;

                break;

            }
        }

        // title stays null for the MCU case and for types with no case, so showDialog runs only
        // for the text dialogs built above.
        if (title != null) {
            showDialog(dialogType, title, message, positiveButton, positiveButtonClick, negativeButton, negativeButtonClick, device);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view, and clearing the field means a
        // later saveResultSet writes nothing, so nothing is reopened.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

}
