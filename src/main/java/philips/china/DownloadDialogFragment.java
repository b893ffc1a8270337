/*
 * Shows one of three alert variants for the app download, chosen in onCreate from an enum ordinal
 * stored in the arguments. onCreateDialog builds a non-cancelable dialog with that variant's text
 * and two buttons. Each button calls one of the listeners passed to the constructor.
 */
package philips.china;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

public class DownloadDialogFragment extends DialogFragment {
    /**
     * Both listeners are final and set only by the constructor; the no-argument constructor leaves
     * them null.
     */
    private final DialogInterface.OnClickListener positiveListener;
    private final DialogInterface.OnClickListener negativeListener;
    private DialogType dialogType;

    public DownloadDialogFragment() {
        this(null, null);
    }

    public DownloadDialogFragment(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a type, meaning no arguments or a stored -1, the plain DialogFragment dialog is
        // returned.
        if (dialogType == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), ResourceIdsSetSeven.alertDialogStyle);
        // Back presses and outside touches do not close the dialog, so it ends only through a
        // button.
        builder.setCancelable(false);

        switch (dialogType) {
            case UPDATE_AVAILABLE:
                builder.setTitle(getString(StringResourceIds.updateAvailableTitle));
                builder.setMessage(getString(StringResourceIds.updateAvailableMessage));
                break;
            case DOWNLOAD_FAILED:
                builder.setTitle(getString(StringResourceIds.downloadFailedTitle));
                builder.setMessage(getString(StringResourceIds.downloadFailedMessage));
                break;
            case CANCEL_DOWNLOAD:
                builder.setTitle(getString(StringResourceIds.cancelDownloadTitle));
                // The cancel variant shows only a title, with an empty message.
                builder.setMessage("");
                break;
            default:
                return super.onCreateDialog(savedInstanceState);
        }

        // All three variants get the same two button labels, each wired to its listener.
        builder.setPositiveButton(StringResourceIds.dialogPositiveButton, this.positiveListener);
        builder.setNegativeButton(StringResourceIds.dialogNegativeButton, this.negativeListener);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            // -1 marks a missing type; any other value indexes values(). For example, 2 selects
            // CANCEL_DOWNLOAD, and a value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            int typeIndex = args.getInt("PHILIPS_DIALOG_TYPE", -1);
            if (typeIndex != -1) {
                this.dialogType = DialogType.values()[typeIndex];
            }
        }
    }

    /**
     * Callers store ordinal(), so reordering these constants changes which dialog a stored value
     * selects.
     */
    public enum DialogType {
        UPDATE_AVAILABLE,
        DOWNLOAD_FAILED,
        CANCEL_DOWNLOAD
    }
}
