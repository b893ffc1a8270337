/*
 * Shows a non-cancelable error dialog for an ErrorCode and an optional Error read from the
 * arguments. On OK, it sends a local broadcast chosen by the code. When an Error with a code other
 * than -1 is present, its own message is used for the timeout and invalid-authentication cases.
 * Otherwise only a timeout gets a fixed message, and other codes show the generic error title with
 * no message. The back and search keys are consumed, so the OK button is the way out.
 */
package app.brivalor.fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.models.Error;

/**
 * DialogFragment class to display error messages from BrivaLor.
 */

public class ErrorDialogFragment extends DialogFragment {

    private ErrorCode errorCode;
    private LocalBroadcastManager broadcastManager;
    private Error error;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        alertDialogBuilder.setCancelable(false);

        // These are defaults for codes no switch case matches: the generic error title, no message
        // and an OK button.
        int positiveString = android.R.string.ok;
        String title = getResources().getString(StringResourceIds.errorTitle);
        String message = null;
        // -1 marks "no Error given". An Error whose own code is -1 is treated the same way and its
        // message is ignored.
        int code = -1;

        if(error != null) {
            code = error.getCode();
        }

        if (code != -1) {
            String errorMessage = error.getMessage();

            // errorCode must be in the arguments, since a switch on a null enum throws
            // NullPointerException.
            switch (errorCode) {

                case CONNECTION_TIMEOUT:
                    title = getResources().getString(StringResourceIds.connectionTimeoutTitle);
                    message = errorMessage;
                    positiveString = android.R.string.ok;
                    break;

                case GARRABEX_BRIVALOR_INVALID_AUTHENTICATION:
                    title = getResources().getString(StringResourceIds.errorTitle);
                    message = errorMessage;
                    positiveString = android.R.string.ok;
                    break;

            }
        } else {

            // Without a usable Error, only a timeout gets text, taken from string resources. An
            // invalid-authentication code falls through to the generic title with no message.
            switch (errorCode) {

                case CONNECTION_TIMEOUT:
                    title = getResources().getString(StringResourceIds.connectionTimeoutTitle);
                    message = getResources().getString(StringResourceIds.connectionTimeoutMessage);
                    positiveString = android.R.string.ok;
                    break;
            }
        }

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(positiveString,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String action = null;

                        // Invalid authentication leads to launching a fragment, and a timeout
                        // leads back to the main menu. Other codes leave action null, so neither
                        // the broadcast nor the explicit dismiss() happens.
                        switch (errorCode) {

                            case GARRABEX_BRIVALOR_INVALID_AUTHENTICATION:
                                action = "com.solrovia.garrabex.brivalor.launch_fragment";
                                break;

                            case CONNECTION_TIMEOUT:
                                action = "com.solrovia.garrabex.brivalor.navigate_back_to_main_menu";
                                break;

                        }

                        if (action != null) {
                            Intent intent = new Intent(action);
                            broadcastManager.sendBroadcast(intent);
                            dismiss();
                        }
                    }
                });

        // Swallow the search and back keys so the dialog stays open
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning true consumes the key event, so the back and search keys never reach
                // the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        return alertDialogBuilder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            errorCode = (ErrorCode) getArguments().getSerializable("com.solrovia.garrabex.brivalor.extra.error_code");
            error = (Error) getArguments().getSerializable("com.solrovia.garrabex.brivalor.error");
        }

        // The broadcast manager is taken from the activity during onCreate, so it is ready before
        // the OK button can be clicked.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }
}
