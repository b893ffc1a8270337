/*
 * Builds an information dialog through the shared dialog builder helper, with a fixed title, a
 * localized message and a single OK button.
 */
package app.rhapsody.favorites;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;

public class InfoDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedState)
    {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        
    	builder.setTitle(StringResourceIds.infoDialogTitle);
    	builder.setMessage(getString(StringResourceIds.infoDialogMessage));
        // A null listener still closes the dialog when OK is tapped, because AlertDialog buttons
        // dismiss it by default.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
				// Returning true consumes the search and back keys, so neither one closes the
				// dialog; every other key falls through to the default handling.
				return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        return builder.create();
    }
}
