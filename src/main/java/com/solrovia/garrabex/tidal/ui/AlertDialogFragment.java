/*
 * Shows an alert dialog whose title, message and button labels come from the fragment's arguments.
 * When the positive button is pressed, it sends one local broadcast chosen by the alert task. The
 * calls run in order: onAttach gets the broadcast manager, onCreate reads the arguments into
 * fields, and onCreateDialog builds the dialog from those fields. Both buttons dismiss the dialog
 * and clear the stored reference to it.
 */
package com.solrovia.garrabex.tidal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.ConnectionListener;
import com.solrovia.garrabex.DialogHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A class which creates an {@link AlertDialog} that closes when the user presses one of its buttons.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Enum for tasks that are broadcast when the positive button is pressed.
     */
    public enum AlertTask{
        LOGOUT,                  // Logout of the current user session.
        INSUFFICIENT_PRIVILEGES, // The user does not have privileges to perform that action.
        INVALID_SUBSCRIPTION,    // The user has an invalid/inactive subscription.
        INVALID_SESSION,         // The current user session is invalid.
        GENERAL_ERROR,           // A general error occurred.
    }

    /**
     * These are filled from the arguments bundle in onCreate. Any that stays null leaves that part
     * out of the built dialog.
     */
    private String title, message, positiveButtonText, negativeButtonText;
    /**
     * This picks which broadcast the positive button sends. When it is null, no positive button is
     * added at all.
     */
    private AlertTask task;
    /**
     * This holds the last dialog built by onCreateDialog. It is set back to null when either
     * button is clicked.
     */
    private AlertDialog alertDialog;
    /**
     * This is set in onAttach, which the fragment lifecycle runs before onCreate and
     * onCreateDialog, so the click listeners can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder comes from the shared helper and uses the app-wide dialog theme rather than
        // a theme set here.
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialog(getActivity(), ConnectionListener.dialogTheme);

        if(title != null) {
            alertDialogBuilder.setTitle(title);
        }
        if(message != null) {
            alertDialogBuilder.setMessage(message);
        }
        // The positive button needs both a label and a task. A label with no task shows no
        // positive button.
        if(positiveButtonText != null && task != null) {
            alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each task maps to exactly one local broadcast action. Whatever receives that
                    // action decides what happens next.
                    switch(task){
                        case LOGOUT:
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.tidal.log_out");
                            localBroadcastManager.sendBroadcast(intent);
                            break;
                        case INSUFFICIENT_PRIVILEGES:
                            Intent pop_now_playing = new Intent();
                            pop_now_playing.setAction("com.solrovia.garrabex.tidal.pop_now_playing_and_queue_fragment");
                            localBroadcastManager.sendBroadcast(pop_now_playing);
                            break;
                        case INVALID_SUBSCRIPTION:
                            Intent intent_navigate_to_subscription_screen = new Intent();
                            intent_navigate_to_subscription_screen.setAction("com.solrovia.garrabex.tidal.navigate_back_to_subscription_screen");
                            localBroadcastManager.sendBroadcast(intent_navigate_to_subscription_screen);
                            break;
                        case INVALID_SESSION:
                            Intent intent_navigate_to_login_screen = new Intent();
                            intent_navigate_to_login_screen.setAction("com.solrovia.garrabex.tidal.navigate_back_to_login_screen");
                            localBroadcastManager.sendBroadcast(intent_navigate_to_login_screen);
                            break;
                        case GENERAL_ERROR:
                            // The action is passed to the Intent constructor here instead of
                            // through setAction, which gives the same result.
                            Intent intent_navigate_back_to_main_menu = new Intent("com.solrovia.garrabex.tidal.navigate_back_to_main_menu");
                            localBroadcastManager.sendBroadcast(intent_navigate_back_to_main_menu);
                            break;
                        default:
                            break;
                    }
                    // The dialog is dismissed after the broadcast is sent, whatever the task,
                    // including the default case where nothing is sent.
                    dialog.dismiss();
                    alertDialog = null;
                }
            });
        }
        // The negative button does not depend on the task and only closes the dialog.
        if(negativeButtonText != null){
            alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog = null;
                    dialog.dismiss();
                }
            });
        }

        alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, every field stays null, so the dialog has no title, message or
        // buttons.
        if(getArguments() == null){
            //Nothing to do
        }else{
            title = getArguments().getString("alert_dialog_title");
            message = getArguments().getString("alert_dialog_message");
            positiveButtonText = getArguments().getString("alert_dialog_positive_button_text");
            negativeButtonText = getArguments().getString("alert_dialog_negative_button_text");
            // A missing key or a value of another type leaves the task null (or fails the cast),
            // so the positive button is dropped.
            task = (AlertTask) getArguments().getSerializable("alert_dialog_taskenum");
        }
    }
}
