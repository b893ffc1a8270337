package dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.solrovia.garrabex.StringResourceIds;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the app's plain alert dialogs. The dialogs are returned unshown, so the caller keeps the
 * reference (to dismiss it or to save its state) and shows it.
 */
public final class AlertDialogs {

    private AlertDialogs() {
    }

    /**
     * A dialog with a title, a message and two buttons, each with its own listener.
     */
    public static AlertDialog createTwoButtonDialog(Activity activity, CharSequence title, CharSequence message,
                                                    CharSequence positiveText, DialogInterface.OnClickListener positiveListener,
                                                    CharSequence negativeText, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .create();
    }

    /**
     * A dialog showing a formatted message (from Html.fromHtml) with one button that closes it.
     */
    public static AlertDialog createHtmlDialog(Activity activity, CharSequence message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * The rename-confirmed dialog: the rename info text with one OK button.
     */
    public static AlertDialog createConfirmDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(StringResourceIds.rename_info_title)
                .setMessage(StringResourceIds.rename_info_message)
                .setPositiveButton(android.R.string.ok, okListener)
                .create();
    }

    /**
     * Rename failed: Retry (positive) and Exit (negative); cancelling the dialog goes to the
     * dismiss listener.
     */
    public static AlertDialog createRenameFailedDialog(Activity activity, DialogInterface.OnClickListener retryListener,
                                                       DialogInterface.OnClickListener exitListener,
                                                       final DialogInterface.OnClickListener dismissListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(StringResourceIds.renameFailedTitle)
                .setMessage(StringResourceIds.renameFailedMessage)
                .setPositiveButton(StringResourceIds.renameFailedRetryButton, retryListener)
                .setNegativeButton(StringResourceIds.renameFailedCancelButton, exitListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                })
                .create();
    }

    /**
     * "Leave setup?": confirming finishes the activity, cancelling closes the dialog.
     */
    public static AlertDialog createDisconnectDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(StringResourceIds.disconnect_dialog_title)
                .setMessage(StringResourceIds.disconnect_dialog_message)
                .setPositiveButton(StringResourceIds.disconnect_dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(StringResourceIds.disconnect_dialog_cancel, null)
                .create();
    }

    /**
     * The Wi-Fi password is shorter than WPA allows: the WPA hint with one OK button.
     */
    public static AlertDialog createMinPasswordDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(StringResourceIds.invalidPasswordTitle)
                .setMessage(StringResourceIds.wpaPasswordHint)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
