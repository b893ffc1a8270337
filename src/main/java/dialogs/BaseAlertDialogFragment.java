package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * An alert dialog described by its subclass: a title or message, and below it a heading,
 * subheading and body (each shown with the visibility the subclass gives), optional progress bar,
 * check box and input field, and one or two buttons. The dialog uses the theme getLayoutId()
 * names.
 */
public abstract class BaseAlertDialogFragment extends DialogFragment {

    protected String headingText;
    protected String subheadingText;
    protected String bodyText;
    protected LocalBroadcastManager broadcastManager;

    protected abstract boolean retainsOnConfigurationChange();

    protected abstract boolean showsIcon();

    protected abstract boolean hasExtraLine();

    protected abstract int getSecondaryButtonTextId();

    protected abstract String getTitleText();

    protected abstract String getMessageText();

    protected abstract String getBodyText();

    protected abstract int getSubheadingVisibility();

    protected abstract String getSubheadingText();

    protected abstract int getBodyVisibility();

    protected abstract String getHeadingText();

    protected abstract int getHeadingVisibility();

    /** The dialog's theme. */
    protected abstract int getLayoutId();

    protected abstract boolean showsProgressBar();

    protected abstract boolean showsCheckBox();

    protected abstract void onSecondaryButtonClicked();

    protected abstract int getPrimaryButtonTextId();

    protected abstract void onPrimaryButtonClicked();

    protected abstract boolean showsSecondaryButton();

    protected abstract void onDialogDismissed();

    protected abstract boolean showsInputField();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        setRetainInstance(retainsOnConfigurationChange());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), getLayoutId());
        builder.setTitle(getTitleText());
        builder.setMessage(getMessageText());
        if (showsIcon()) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        }
        builder.setView(createContentView(builder.getContext()));
        builder.setPositiveButton(getPrimaryButtonTextId(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPrimaryButtonClicked();
            }
        });
        if (showsSecondaryButton()) {
            builder.setNegativeButton(getSecondaryButtonTextId(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onSecondaryButtonClicked();
                }
            });
        }
        return builder.create();
    }

    private View createContentView(Context context) {
        LinearLayout content = createTextLines(context, new String[]{getHeadingText(), getSubheadingText(), getBodyText()},
                new int[]{getHeadingVisibility(), getSubheadingVisibility(), getBodyVisibility()});
        if (hasExtraLine()) {
            content.addView(new TextView(context));
        }
        if (showsProgressBar()) {
            content.addView(new ProgressBar(context));
        }
        if (showsCheckBox()) {
            content.addView(new CheckBox(context));
        }
        if (showsInputField()) {
            content.addView(new EditText(context));
        }
        return content;
    }

    /**
     * A vertical layout of text lines, each shown with its own visibility. PlaybackSource's dialogs
     * use it too.
     */
    static LinearLayout createTextLines(Context context, String[] texts, int[] visibilities) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < texts.length; i++) {
            TextView view = new TextView(context);
            view.setText(texts[i]);
            view.setVisibility(visibilities[i]);
            content.addView(view);
        }
        return content;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogDismissed();
    }
}
