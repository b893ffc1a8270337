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
 * Dialog for a Rhapsody error, with the code read from the arguments in p3.
 */
public class RhapsodyErrorDialogFragment extends androidx.fragment.app.c_2 {
    private RhapsodyErrorEnum errorCode;

    public RhapsodyErrorDialogFragment() {
    }

    @Override
    public Dialog Z4(Bundle savedInstanceState) {
        androidx.appcompat.app.a_2.a_3 builder = DialogHelper.createDialogBuilder(this.c2());
        // The switch needs errorCode to be non-null, so p3 must have read it from the arguments
        // first.
        switch (this.errorCode) {
            case GARRABEX_NAPSTER_REQ_ERROR_UNAUTH: {
                builder.t(StringResourceIds.unauthTitle);
                builder.i(StringResourceIds.unauthMessage);
                builder.q(17039370, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout runs on a separate thread. The dialog is dismissed without
                        // waiting for it.
                        new Thread(new Runnable() {
                            public void run() {
                                RhapsodyService.getInstance().logout();
                            }
                        }).start();
                        U4();
                    }
                });
                builder.k(StringResourceIds.cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            }
            case GARRABEX_NAPSTER_GENERIC_ERROR: {
                builder.t(StringResourceIds.networkErrorTitle);
                builder.i(StringResourceIds.networkErrorMessage);
                builder.q(17039370, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent broadcast = new Intent("com.solrovia.garrabex.rhapsody.network_failure");
                        // Confirming broadcasts network_failure through the app-context local
                        // broadcast manager.
                        t0.a_2.b(c2().getApplicationContext()).d(broadcast);
                    }
                });
                builder.k(StringResourceIds.cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            }
            // Other codes get a dialog with no title, message or buttons set here.
            default:
                break;
        }
        builder.p(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes these two key codes, so they never reach the dialog's
                // default handling.
                return keyCode == 84 || keyCode == 4;
            }
        });
        return builder.a();
    }

    @Override
    public void p3(Bundle savedInstanceState) {
        super.p3(savedInstanceState);
        if (this.h2() != null) {
            this.errorCode = (RhapsodyErrorEnum) this.h2().getSerializable("com.solrovia.garrabex.rhapsody.extra.error_code_enum");
        }

    }
}
