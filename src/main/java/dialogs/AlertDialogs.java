package dialogs;

import android.app.Activity;
import android.content.DialogInterface;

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
}
