/*
 * Handles the two setup choices on a surround screen. A click checks the Play-Fi devices and
 * either broadcasts the start of the chosen setup or shows a dialog explaining why it can't start.
 * Subclasses provide the setup type and speaker limit for each choice, plus the receiver flag. The
 * open dialog, its type, device and setup type are kept in fields. onSaveInstanceState stores them
 * and onViewStateRestored shows the same dialog again after re-creation, while onDestroyView
 * dismisses it.
 */
package app.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.renvoro.SetupType;
import app.renvoro.SpeakerHelper.DialogType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.List;

/**
 * Base screen offering two rear speaker setup choices. A subclass supplies the setup type
 * and the speaker limit of each choice, and whether a rear receiver is used.
 */
abstract class SurroundSetupFragment extends ActionBarSeparatorFragment {
    /*
     * State
     */
    private AlertDialog dialog;
    private DeviceGroup dialogDevice;
    private DialogType dialogType;
    /**
     * Set by showDialogForType, apart from the setup type passed to startSetup, so it names the
     * setup of the dialog currently tracked.
     */
    private SetupType setupType;

    /*
     * Data
     */
    private final GarraBexController controller = GarraBexController.getInstance();

    /**
     * Method overriding parent to start the setup of the first choice.
     *
     * @param view
     *            the view that corresponds to the panel.
     */
    @Override
    protected final void onPrimaryClick(View view) {
        // The first choice uses the dual rear type and limit and passes a rear device count of 2;
        // the second choice passes 1.
        startSetup(getDualRearSetupType(), getDualRearSpeakerLimit(), hasRearReceiver(), 2);
    }

    @Override
    protected final void onSecondaryClick(View v) {
        startSetup(getSingleRearSetupType(), getSingleRearSpeakerLimit(), hasRearReceiver(), 1);

    }

    protected abstract SetupType getDualRearSetupType();

    protected abstract SetupType getSingleRearSetupType();

    protected abstract boolean hasRearReceiver();

    protected abstract int getDualRearSpeakerLimit();

    protected abstract int getSingleRearSpeakerLimit();

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the dialog from outliving the view it was shown over. Clearing the
        // field also means onSaveInstanceState writes no dialog state afterwards.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dialog state is written only while a dialog object is held. "ActiveDialog" records
        // whether it is showing, and onViewStateRestored rebuilds the dialog only when that flag is true.
        if (dialog != null) {
            outState.putBoolean("ActiveDialog", dialog.isShowing());
            outState.putSerializable("DialogDevice", dialogDevice);
            outState.putSerializable("DialogType", dialogType);
            outState.putSerializable("SetupType", setupType);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Rebuilds the dialog from its saved type, device and setup type; showDialogForType stores
        // the setup type again and showDialog stores the other two.
        if (savedInstanceState != null && savedInstanceState.getBoolean("ActiveDialog", false)) {
            dialogType = (DialogType) savedInstanceState.getSerializable("DialogType");
            dialogDevice = (DeviceGroup) savedInstanceState.getSerializable("DialogDevice");
            setupType = (SetupType) savedInstanceState.getSerializable("SetupType");
            showDialogForType(dialogType, dialogDevice, setupType);
        }
    }

    /*
     * Surround Sound Setup
     */

    /**
     * Method to begin the setup. The setup only starts once a device supporting the rear
     * channel (or needing an update) is found and the speakers found exceed the limit;
     * otherwise a dialog explains why it can't start.
     *
     * @param setupType the setup to start
     * @param speakerCountLimit speaker count that must be exceeded
     */
    private void startSetup(final SetupType setupType, final int speakerCountLimit, final boolean hasRearReceiver,
            final int rearDeviceCount) {
        ApplicationSingleton instance = ApplicationSingleton.getInstance();
        // Both checks below read this same list of Play-Fi devices.
        final List<DeviceGroup> eligibleDevices = controller.getDevices(InputSource.PLAY_FI);

        // Look for a device that supports the rear channel or needs an update
        boolean masterFound = false;
        // A device qualifies if it supports the rear channel or needs an MCU update by the check
        // called with true; one qualifying device is enough.
        for (DeviceGroup device : eligibleDevices) {
            if (!device.supportsFeature(InputSource.REAR_CHANNEL)
                    && !instance.needsMcuUpdateWithCheck(device, true)) {
                continue;
            }
            masterFound = true;
            break;
        }

        // With no qualifying device, the chosen setup type only selects the dialog message.
        if (!masterFound) {
            showDialogForType(DialogType.NO_MASTER_SPEAKER_FOUND_DIALOG, null, setupType);
            return;
        }

        // Counts speakers per device. A layout with a single rear or single receiver two rear
        // setup adds 2, and a two rear setup adds 3. Otherwise a stereo pair adds 2, a single
        // device adds 1, and any other setup or mode adds 0. For example, one stereo pair plus one
        // single device gives 3.
        int speakerCount = 0;
        for (DeviceGroup deviceGroup : eligibleDevices) {
            if (deviceGroup instanceof SpeakerLayout) {
                SpeakerLayout layout = (SpeakerLayout) deviceGroup;
                switch (layout.getRearSetup()) {
                    case SINGLE_RECEIVER_TWO_REAR_SETUP:
                    case SINGLE_REAR_SETUP:
                        speakerCount += 2;
                        break;
                    case TWO_REAR_SETUP:
                        speakerCount += 3;
                        break;
                }
            } else {
                switch (deviceGroup.getMode()) {
                    case STEREO_PAIRED_DEVICES:
                        speakerCount += 2;
                        break;
                    case SINGLE_DEVICE:
                        speakerCount += 1;
                        break;
                }
            }
        }

        // Reaching the limit is not enough: with a limit of 1, a lone single device counts 1 and
        // is refused.
        if (speakerCount <= speakerCountLimit) {
            // Show dialog that more speakers are needed for this setup
            DialogType dialogType;
            switch (setupType) {
                case SETUP_TYPE_TWO_REAR:
                    // For the two rear setup the message depends on how many devices were found.
                    // Three or more devices give no dialog, and the method still returns without
                    // starting setup.
                    switch (eligibleDevices.size()) {
                        case 1:
                            dialogType = DialogType.ADDITIONAL_SPEAKER_TWO_REAR_NEEDED_DIALOG;
                            break;
                        case 2:
                            dialogType = DialogType.ADDITIONAL_SPEAKERS_TWO_REAR_NEEDED_DIALOG;
                            break;
                        default:
                            dialogType = null;
                    }
                    break;
                case SETUP_TYPE_ONE_REAR:
                    dialogType = DialogType.ADDITIONAL_SPEAKER_SINGLE_REAR_NEEDED_DIALOG;
                    break;
                default:
                    dialogType = null;
            }
            if (dialogType != null) {
                showDialogForType(dialogType, null, setupType);
            }
            return;
        }

        Intent intent = new Intent();
        // The one rear action carries the receiver flag and rear device count under the keys
        // OneRearSetupFragment reads from its arguments; the two rear action carries no extras.
        switch (setupType) {
            case SETUP_TYPE_TWO_REAR:
                intent.setAction("com.solrovia.garrabex.surround_sound.two_rear_setup_fragment");
                break;
            case SETUP_TYPE_ONE_REAR:
                intent.setAction("com.solrovia.garrabex.surround_sound.one_rear_setup_fragment");
                intent.putExtra("RearReceiverDevice", hasRearReceiver);
                intent.putExtra("RearDeviceCount", rearDeviceCount);
                break;
        }

        getBroadcastManager().sendBroadcast(intent);
    }

    private void showDialog(final DialogType dialogType, int titleResource, CharSequence body, int positiveLabelResource,
            final DialogInterface.OnClickListener positiveListener, int negativeLabelResource,
            final DialogInterface.OnClickListener negativeListener, final DeviceGroup logDevice) {
        // Create the dialog
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(titleResource);
        builder.setMessage(body);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                final boolean retVal;
                // Consumes only the first press of the search key, so that press goes no further;
                // repeats and other keys are left to default handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    retVal = true;
                } else {
                    retVal = false;
                }
                return retVal;
            }
        });

        // -1 means no button of that kind; showDialogForType passes -1 for the negative one.
        if (positiveLabelResource != -1) {
            builder.setPositiveButton(positiveLabelResource, positiveListener);
        }
        if (negativeLabelResource != -1) {
            builder.setNegativeButton(negativeLabelResource, negativeListener);
        }

        // The old dialog is dismissed before the field is replaced, so only one dialog is held and
        // saved at a time.
        if (dialog != null) {
            dialog.dismiss();
        }

        // These two fields, together with setupType set by the caller, are what
        // onSaveInstanceState writes out.
        dialogDevice = logDevice;
        this.dialogType = dialogType;
        dialog = builder.create();
        dialog.show();
    }

    private void showDialogForType(DialogType dialogType, DeviceGroup device, SetupType setupType) {
        // -1 marks a dialog type with no title, and in that case nothing is shown.
        int titleResId = -1;
        int positiveButtonResId = -1;
        String body = null;

        this.setupType = setupType;
        switch (dialogType) {
            case NO_MASTER_SPEAKER_FOUND_DIALOG:
                titleResId = StringResourceIds.noMasterSpeakerTitle;
                positiveButtonResId = StringResourceIds.dialogPositiveButton;
                // Any setup type other than the two listed leaves the body null.
                switch (setupType) {
                    case SETUP_TYPE_TWO_REAR:
                        body = getString(StringResourceIds.noMasterSpeakerTwoRearMessage);
                        break;
                    case SETUP_TYPE_ONE_REAR:
                        body = getString(StringResourceIds.noMasterSpeakerOneRearMessage);
                        break;
                }
                break;
            case ADDITIONAL_SPEAKERS_TWO_REAR_NEEDED_DIALOG:
                titleResId = StringResourceIds.additionalSpeakerNeededTitle;
                positiveButtonResId = StringResourceIds.dialogPositiveButton;
                body = getString(StringResourceIds.additionalSpeakersTwoRearMessage);
                break;
            case ADDITIONAL_SPEAKER_TWO_REAR_NEEDED_DIALOG:
                titleResId = StringResourceIds.additionalSpeakerNeededTitle;
                positiveButtonResId = StringResourceIds.dialogPositiveButton;
                body = getString(StringResourceIds.additionalSpeakerTwoRearMessage);
                break;
            case ADDITIONAL_SPEAKER_SINGLE_REAR_NEEDED_DIALOG:
                titleResId = StringResourceIds.additionalSpeakerNeededTitle;
                positiveButtonResId = StringResourceIds.dialogPositiveButton;
                body = getString(StringResourceIds.additionalSpeakerSingleRearMessage);
                break;
        }

        if (titleResId != -1) {
            // Passes no positive listener, so the button only closes the dialog.
            showDialog(dialogType, titleResId, body, positiveButtonResId, null, -1, null, device);
        }
    }
}
