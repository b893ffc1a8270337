/*
 * Setup intro screen shown with a dialog theme, with an options menu whose exit item opens a
 * confirm dialog. onCreate turns on the menu and reopens the dialog if the saved state says it was
 * showing, and onSaveInstanceState stores dialogShowing under DIALOG_SHOWING_KEY. Confirming exit
 * broadcasts the intro action, while cancelling only dismisses the dialog.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import app.ui3.SoundbarUtils;
import app.ui.Toggleable;

/**
 * Setup screen with a dialog theme and an exit menu item. Its footer button sends the setting-up
 * action, the same one ConfirmAlleRenSetupFragment sends.
 */
public class AlleRenSetupDialogFragment extends AlleRenDisbandSuccessFragment implements Toggleable {

    /**
     * Set to true when the dialog opens and false only by its two buttons; it is saved across
     * recreation so the dialog can be reopened.
     */
    private boolean dialogShowing = false;
    /**
     * An instance field rather than a constant; it is the key used in the saved bundle.
     */
    private String DIALOG_SHOWING_KEY = "IsDialogShowing";
    private androidx.localbroadcastmanager.content.LocalBroadcastManager mNavigator;

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.setupTitle);
    }

    @Override
    protected String getFooterButtonText() {
        return getString(StringResourceIds.dialogFooterButtonText);
    }

    @Override
    protected String getDescriptionText() {
        return getString(StringResourceIds.dialogDescription);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.dialogTheme;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    int getIconResId() {
        return ResourceIds.setupIcon;
    }

    @Override
    void onFooterButtonClick() {
        mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_setting_up"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mNavigator = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The false default means a bundle without the key does not open the dialog.
        if(savedInstanceState != null && savedInstanceState.getBoolean(DIALOG_SHOWING_KEY, false)) {
            showExitDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DIALOG_SHOWING_KEY, dialogShowing);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIdsSetTwo.dialogMenu, menu);
        // super runs after the inflation, so anything it adds goes onto the same menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The exit item is handled here and reported as consumed; every other item goes to super.
        if (item.getItemId() == ViewIds.exitMenuItem) {
            showExitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showExitDialog() {
        // The flag is set before the dialog shows, so a state save during the dialog records it as
        // open.
        dialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.exitDialogTitle, getString(StringResourceIds.exitDialogMessage), StringResourceIds.exitConfirmLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogShowing = false;
                dialogInterface.dismiss();
                // After dismissing the dialog, navigation returns to the intro screen.
                mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro"));
            }
        }, StringResourceIds.exitCancelLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogShowing = false;
                dialogInterface.dismiss();
            }
        });
    }
}
