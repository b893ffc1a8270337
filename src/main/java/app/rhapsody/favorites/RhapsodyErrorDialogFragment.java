/*
 * Builds an alert dialog whose title, message and buttons depend on the error code. An
 * unauthorised error offers a button that logs out on a background thread and then dismisses. A
 * generic error offers a button that sends a local network-failure broadcast. Any other code gets
 * a dialog with no title, message or buttons set here. Back and search key presses are consumed in
 * every case.
 */
package app.rhapsody.favorites;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;

/**
 * Dialog for a Rhapsody error, with the code read from the arguments in onCreate.
 */
public class RhapsodyErrorDialogFragment extends androidx.fragment.app.DialogFragment {
    private RhapsodyErrorEnum errorCode;

    public RhapsodyErrorDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this.getActivity());
        // The switch needs errorCode to be non-null, so onCreate must have read it from the arguments
        // first.
        switch (this.errorCode) {
            case GARRABEX_NAPSTER_REQ_ERROR_UNAUTH: {
                builder.setTitle(StringResourceIds.unauthTitle);
                builder.setMessage(StringResourceIds.unauthMessage);
                builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout runs off the calling thread, and dismiss happens right away
                        // without waiting for the logout to finish.
                        new Thread(new Runnable() {
                            public void run() {
                                RhapsodyService.getInstance().logout();
                            }
                        }).start();
                        dismiss();
                    }
                });
                builder.setNegativeButton(StringResourceIds.cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            }
            case GARRABEX_NAPSTER_GENERIC_ERROR: {
                builder.setTitle(StringResourceIds.networkErrorTitle);
                builder.setMessage(StringResourceIds.networkErrorMessage);
                builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the unauthorised case, this button does not call dismiss. It only
                        // sends the broadcast through LocalBroadcastManager, so only receivers in
                        // this app process get it.
                        Intent broadcast = new Intent("com.solrovia.garrabex.rhapsody.network_failure");
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(broadcast);
                    }
                });
                builder.setNegativeButton(StringResourceIds.cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            }
            default:
                break;
        }
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks the key as handled, so back and search never reach the
                // dialog's own handling. Every other key is passed on.
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments errorCode stays null; onCreateDialog relies on it being set here.
        if (this.getArguments() != null) {
            this.errorCode = (RhapsodyErrorEnum) this.getArguments().getSerializable("com.solrovia.garrabex.rhapsody.extra.error_code_enum");
        }

    }
}
