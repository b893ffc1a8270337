package app.dialog;

import androidx.appcompat.app.AlertDialog;

/**
 * Wraps a dialog so that it can be dismissed.
 */
public class DialogWrapper {
    /**
     * The wrapped dialog, fixed at construction; dismiss forwards to it.
     */
    private final a_2 dialog;

    public DialogWrapper(a_2 dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
