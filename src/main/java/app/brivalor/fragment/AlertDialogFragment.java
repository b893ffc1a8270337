/*
 * Builds an alert dialog from argument strings and an AlertAction, and turns its positive button
 * into a local broadcast chosen by that action. onAttach obtains the LocalBroadcastManager, and
 * onCreate copies the title, message, button texts, alert id, action and station from the
 * arguments. onCreateDialog reads only those fields, so it relies on both having run first. Each
 * action maps to a separate broadcast, except UNAVAILABLE_TRACKS, which only dismisses. The
 * created dialog is kept in a field and cleared when either button is clicked.
 */
package app.brivalor.fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;

public class AlertDialogFragment extends DialogFragment {

    /**
     * The caller picks the action through the arguments, and it decides both cancelability and
     * what the positive button broadcasts.
     */
    public enum AlertAction {

        REMOVE_FAVORITE,
        GENERAL_ERROR,
        SIGN_OUT,
        UNAVAILABLE_TRACKS
    }

    private AlertAction alertAction;
    private String message;
    private Object station;
    private String title;
    private LocalBroadcastManager broadcastManager;
    private String alertId;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * Holds the dialog built in onCreateDialog. It is set back to null by either button's click
     * handler.
     */
    private AlertDialog dialog;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialog(getActivity(), StyleIds.dialogTheme);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }

        if (message != null) {
            alertDialogBuilder.setMessage(message);
        }

        // Only the remove-favorite dialog can be cancelled
        alertDialogBuilder.setCancelable(alertAction == AlertAction.REMOVE_FAVORITE);

        // The positive button is added only when an action is present too, because a switch on a
        // null enum value would throw NullPointerException inside the click handler.
        if (positiveButtonText != null && alertAction != null) {
            alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (alertAction) {

                        case REMOVE_FAVORITE:

                            // The follow state for alertId is read at click time and sent as the
                            // status extra, so receivers learn whether the item was followed
                            // before removal.
                            final boolean isFollowedBefore = BrivalorManager.getInstance().isFollowing(alertId);

                            Intent removeIntent = new Intent("com.solrovia.garrabex.brivalor.remove_favorite");
                            removeIntent.putExtra("com.solrovia.garrabex.brivalor.extras.status", isFollowedBefore);
                            broadcastManager.sendBroadcast(removeIntent);

                            break;

                        case GENERAL_ERROR:

                            // The dialog itself does no navigation; whoever listens for this
                            // broadcast performs the return to the main menu.
                            Intent intent = new Intent("com.solrovia.garrabex.brivalor.navigate_back_to_main_menu");
                            broadcastManager.sendBroadcast(intent);
                            break;

                        case SIGN_OUT:

                            // This reuses the intent variable declared in the previous case,
                            // because all cases of a switch share one scope. Here it is only
                            // assigned.
                            intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.brivalor.sign_out");
                            broadcastManager.sendBroadcast(intent);
                            break;
                        case UNAVAILABLE_TRACKS:
                            // No action needed; the dialog is dismissed below.
                            break;
                    }

                    // Every action, including UNAVAILABLE_TRACKS, ends in dismissal after its
                    // broadcast has been sent.
                    dialogInterface.dismiss();
                    dialog = null;
                }
            });
        }

        // The negative button is added only when text is given. It never broadcasts and only
        // dismisses.
        if (negativeButtonText != null) {
            alertDialogBuilder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    dialog = null;
                    dialogInterface.dismiss();
                }
            });
        }

        dialog = alertDialogBuilder.create();

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context ties the broadcast manager to the process rather than the
        // attaching activity.
        broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            alertId = getArguments().getString("com.solrovia.garrabex.brivalor.alert_dialog_Id");
            title = getArguments().getString("com.solrovia.garrabex.brivalor.alert_dialog_title");
            message = getArguments().getString("com.solrovia.garrabex.brivalor.alert_dialog_message");
            positiveButtonText= getArguments().getString("com.solrovia.garrabex.brivalor.alert_dialog_positive_button_text");
            negativeButtonText = getArguments().getString("com.solrovia.garrabex.brivalor.alert_dialog_negative_button_text");
            // A missing action leaves alertAction null, which makes the dialog non-cancelable and
            // omits the positive button.
            alertAction = (AlertAction) getArguments().getSerializable("com.solrovia.garrabex.brivalor.alert_dialog_taskenum");
            station = getArguments().getSerializable("com.solrovia.garrabex.brivalor.station_object");
        }
    }
}
