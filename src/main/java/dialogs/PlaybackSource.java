package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * An alert dialog described by its subclass: a title and message, below them a title, subtitle and
 * description line (each shown with the visibility the subclass gives), an optional check box or
 * custom layout, and up to three buttons. Texts come from the arguments ("alert_dialog_title",
 * "alert_dialog_subtitle", "alert_dialog_message", "alert_dialog_positive_button_text",
 * "alert_dialog_negative_button_text"). setupButtons() runs once the dialog shows its buttons.
 */
public abstract class PlaybackSource extends DialogFragment {

    protected String mTitle = "";
    protected String mSubTitle = "";
    protected String mDescription = "";
    protected String mPositiveButtonText;
    protected String mNegativeButtonText;
    protected LocalBroadcastManager mBroadcastManager;
    protected AlertDialog mAlertDialog;

    protected abstract String getDialogTitle();

    protected abstract int getTitleVisibility();

    protected abstract String getTitleText();

    protected abstract int getSubtitleVisibility();

    protected abstract String getSubtitleText();

    protected abstract int getDescriptionVisibility();

    protected abstract String getDescriptionText();

    protected abstract String getMessage();

    protected abstract int getCustomLayoutResId();

    protected abstract boolean isListDialog();

    protected abstract boolean hasNegativeButton();

    protected abstract int getNeutralButtonTextResId();

    protected abstract boolean isDialogCancelable();

    protected abstract void onDialogCancelled();

    protected abstract int getIconResId();

    protected abstract boolean hasNeutralButton();

    protected abstract void initCustomViews();

    protected abstract boolean hasCheckbox();

    protected abstract boolean shouldShowIcon();

    protected abstract boolean hasPositiveButton();

    protected abstract void setupButtons();

    protected abstract void onDialogDismissed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString("alert_dialog_title", "");
            mSubTitle = args.getString("alert_dialog_subtitle", "");
            mDescription = args.getString("alert_dialog_message", "");
            mPositiveButtonText = args.getString("alert_dialog_positive_button_text");
            mNegativeButtonText = args.getString("alert_dialog_negative_button_text");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getDialogTitle());
        if (!isListDialog()) {
            builder.setMessage(getMessage());
        }
        if (shouldShowIcon()) {
            builder.setIcon(getIconResId());
        }
        if (getCustomLayoutResId() != 0) {
            builder.setView(getCustomLayoutResId());
        } else {
            builder.setView(createContentView(builder.getContext()));
        }
        if (hasPositiveButton()) {
            builder.setPositiveButton(mPositiveButtonText, null);
        }
        if (hasNegativeButton()) {
            builder.setNegativeButton(mNegativeButtonText, null);
        }
        if (hasNeutralButton()) {
            builder.setNeutralButton(getNeutralButtonTextResId(), null);
        }
        setCancelable(isDialogCancelable());
        mAlertDialog = builder.create();
        initCustomViews();
        return mAlertDialog;
    }

    private View createContentView(Context context) {
        LinearLayout content = BaseAlertDialogFragment.createTextLines(context, new String[]{getTitleText(), getSubtitleText(),
                getDescriptionText()}, new int[]{getTitleVisibility(), getSubtitleVisibility(), getDescriptionVisibility()});
        if (hasCheckbox()) {
            content.addView(new CheckBox(context));
        }
        return content;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (hasPositiveButton()) {
            setupButtons();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onDialogCancelled();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogDismissed();
    }
}
