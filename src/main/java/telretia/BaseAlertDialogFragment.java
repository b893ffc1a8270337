package telretia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the Bralavio alert dialogs. Title, message and button texts come from the arguments
 * ("alert_dialog_title", "alert_dialog_message", "alert_dialog_positive_button_text",
 * "alert_dialog_negative_button_text"); subclasses decide the layout, the buttons and what they do.
 */
public abstract class BaseAlertDialogFragment extends DialogFragment {
    protected String title;
    protected String message;
    protected String description;
    protected String positiveButtonText;
    protected String negativeButtonText;
    protected LocalBroadcastManager broadcastManager;

    protected abstract int getLayoutResId();
    protected abstract String getMessageText();
    protected abstract int getExtraViewVisibility();
    protected abstract String getTitleText();
    protected abstract int getIconResId();
    protected abstract void onNegativeButtonClicked();
    protected abstract boolean isDescriptionDialog();
    protected abstract boolean hasNegativeButton();
    protected abstract boolean hasPositiveButton();
    protected abstract int getNeutralButtonTextResId();
    protected abstract void onNeutralButtonClicked();
    protected abstract void onPositiveButtonClicked();
    protected abstract void onDialogCancelled();
    protected abstract int getInputMaxLength();
    protected abstract boolean hasNeutralButton();
    protected abstract boolean hasCheckBox();
    protected abstract boolean hasInputField();
    protected abstract boolean isDismissible();
    protected abstract String getDescription();
    protected abstract String getHeaderText();
    protected abstract String getDescriptionText();
    protected abstract int getContentViewResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("alert_dialog_title");
            message = args.getString("alert_dialog_message");
            positiveButtonText = args.getString("alert_dialog_positive_button_text");
            negativeButtonText = args.getString("alert_dialog_negative_button_text");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (isDescriptionDialog()) {
            builder.setTitle(getHeaderText());
            builder.setMessage(getDescriptionText());
        } else {
            builder.setTitle(getTitleText());
            builder.setMessage(getMessageText());
        }
        builder.setView(getLayoutResId());
        if (getIconResId() != 0) {
            builder.setIcon(getIconResId());
        }
        if (hasPositiveButton()) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveButtonClicked();
                }
            });
        }
        if (hasNegativeButton()) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNegativeButtonClicked();
                }
            });
        }
        if (hasNeutralButton()) {
            builder.setNeutralButton(getNeutralButtonTextResId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNeutralButtonClicked();
                }
            });
        }
        setCancelable(isDismissible());
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onDialogCancelled();
    }
}
