package app.dialog;

import androidx.appcompat.app.AlertDialog;

/**
 * Wraps a dialog so that it can be dismissed.
 */
public class DialogWrapper {
    /**
     * The wrapped dialog, fixed at construction; dismiss forwards to it.
     */
    private final AlertDialog dialog;

    public DialogWrapper(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
