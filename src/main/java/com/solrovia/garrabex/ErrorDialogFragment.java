package com.solrovia.garrabex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.sdk.controller.ErrorType;

/**
 * A {@link DialogFragment} subclass that handles the display and interaction of specific errors
 * to present to the user without interrupting the app flow (i.e. very specific, non-fatal errors).
 */
public class ErrorDialogFragment extends DialogFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /*
         * Retrieve the arguments passed to this Fragment:
         * an ErrorType indicating the error to describe to the user.
         */
        Bundle arguments = getArguments();
        // Without arguments, the default dialog is built instead.
        if (arguments != null) {

            // The key must match the one the caller used when putting the ErrorType in. A null
            // ErrorType makes the switch below throw NullPointerException.
            ErrorType errorType = (ErrorType) arguments.getSerializable("com.solrovia.garrabex.extra.garrabex_error_enum");
            // With a null listener, the button has no extra action of its own.
            DialogInterface.OnClickListener onClickListener = null;

            AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(getActivity());
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                    if (keyCode == KeyEvent.KEYCODE_SEARCH){
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();   // dismiss dialog when exiting dialog view
                        return true;
                    }
                    return false;   /* allow other keys to continue to propagate on if unused */
                }
            });

            // An ErrorType without a case here builds the dialog with only the key listener
            // applied.
            switch (errorType) {

                case NO_INTERNET_CONNECTION:
                    /*
                     * Notifies the user that no internet connection is available.
                     */
                    alertDialogBuilder.setIcon(AppResIds.errorDialogResource);
                    alertDialogBuilder.setTitle(StringResourceIds.noInternetTitle);
                    alertDialogBuilder.setMessage(StringResourceIds.noInternetMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
                    break;
                case GARRABEX_PLAYBACK_ERROR:
                    /*
                     * Notifies the user that a playback error has occurred.
                     */
                    alertDialogBuilder.setIcon(AppResIds.errorDialogResource);
                    alertDialogBuilder.setTitle(StringResourceIds.playbackErrorTitle);
                    alertDialogBuilder.setMessage(StringResourceIds.playbackErrorMessage);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
                    break;
            }

            return alertDialogBuilder.create();
        }

        /* Without arguments, display the default dialog */
        return super.onCreateDialog(savedInstanceState);
    }
}
