package com.solrovia.garrabex.veltabex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The {@link VeltabexAlertDialogFragment} class is used to show a {@link androidx.appcompat.app.AlertDialog} to the user for various
 * Veltabex related tasks that require user confirmation before an action can be performed. The {@link AlertTaskType} enum defines
 * the Veltabex tasks that this {@link DialogFragment} supports.
 */
public class VeltabexAlertDialogFragment extends DialogFragment
{
    /**
     * The {@link AlertTaskType} enum defines the Veltabex tasks that the {@link VeltabexAlertDialogFragment} can perform when the user
     * taps one of the {@link AlertDialog}'s buttons. Logging out of Veltabex, renewing a
     * Veltabex subscription and displaying generic error messages are supported.
     */
    public enum AlertTaskType
    {
        /**
         * Positive button: LOGOUT, RENEW_SUBSCRIPTION and GENERAL_ERROR each send a local
         * broadcast. Negative button: only RENEW_SUBSCRIPTION sends one. HI_RES_QUALITY only
         * dismisses.
         */
        LOGOUT, //logs the user out of veltabex.
        RENEW_SUBSCRIPTION, //renews the user's Veltabex subscription.
        HI_RES_QUALITY, //hi res quality selection.
        GENERAL_ERROR //generic error messages.
    }

    private String dialogTitle;
    private String dialogMessage;
    private String positiveButtonText;
    private String negativeButtonText;
    private AlertTaskType alertTask;

    /**
     * Set to null when either button is pressed.
     */
    private AlertDialog dialog;
    /**
     * Set in onAttach, which runs before onCreate and onCreateDialog, so both click listeners can
     * use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialog(getActivity(), ResourceIdsSetSeven.dialogStyle);

        if(dialogTitle != null)
            alertDialogBuilder.setTitle(dialogTitle);

        if(dialogMessage != null)
            alertDialogBuilder.setMessage(dialogMessage);

        // Without a task type the positive button is left out even when its text is set, because
        // its listener switches on alertTask.
        if(positiveButtonText != null && alertTask != null)
        {
            alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {  //positive button
                public void onClick(DialogInterface dialog, int which)
                {
                    // Any task without a case here, such as HI_RES_QUALITY, only dismisses the
                    // dialog.
                    switch(alertTask)
                    {
                        case RENEW_SUBSCRIPTION:
                            // Request renewal of the subscription.
                            Intent renewIntent = new Intent();
                            renewIntent.setAction("com.solrovia.garrabex.veltabex.renew_subscription");
                            localBroadcastManager.sendBroadcast(renewIntent);
                            break;

                        case LOGOUT:
                            // Request log out.
                            Intent logoutIntent = new Intent();
                            logoutIntent.setAction("com.solrovia.garrabex.veltabex.log_out");
                            localBroadcastManager.sendBroadcast(logoutIntent);
                            break;

                        case GENERAL_ERROR:
                            // After a general error has occurred, the user should be navigated back to the Veltabex main menu.
                            Intent navigateBackToMainMenuIntent = new Intent("com.solrovia.garrabex.veltabex.navigate_back_to_main_menu");
                            localBroadcastManager.sendBroadcast(navigateBackToMainMenuIntent);
                            break;

                        default:
                            //Do nothing except dismiss dialog for other alert task types.
                    }
                    dialog.dismiss();
                    VeltabexAlertDialogFragment.this.dialog = null;
                }
            } );
        }

        // The negative button needs only its text; with a null task it just dismisses.
        if(negativeButtonText != null)
        {
            alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {  //negative button

                public void onClick(DialogInterface dialog, int which)
                {
                    if(alertTask != null)
                    {
                        switch(alertTask)
                        {
                            // Declining logout sends no broadcast.
                            case LOGOUT:
                                // User chose not to log out.
                                break;

                            case RENEW_SUBSCRIPTION:
                                // User declined to renew the subscription.
                                Intent navigateToMainMenuIntent = new Intent("com.solrovia.garrabex.veltabex.renew_subscription_cancel");
                                localBroadcastManager.sendBroadcast(navigateToMainMenuIntent);
                                break;

                            default:
                                //Do nothing except dismiss dialog for other alert task types.
                        }
                    }
                    VeltabexAlertDialogFragment.this.dialog = null;
                    dialog.dismiss();

                }
            } );
        }

        dialog = alertDialogBuilder.create();

        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When getArguments() returns null every field stays null, leaving the dialog with no title, message
        // or buttons.
        if(getArguments() != null)
        {
            dialogTitle = getArguments().getString("alert_dialog_title");
            dialogMessage = getArguments().getString("alert_dialog_message");
            positiveButtonText = getArguments().getString("alert_dialog_positive_button_text");
            negativeButtonText = getArguments().getString("alert_dialog_negative_button_text");
            // A null value for any of these keys hides the matching part of the dialog.
            alertTask = (AlertTaskType) getArguments().getSerializable("alert_dialog_taskenum");
        }
    }

}
