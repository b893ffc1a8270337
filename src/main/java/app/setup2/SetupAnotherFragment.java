/*
 * Final screen offering to set up another device. The primary button and the action button each
 * send their own local broadcast, and the screen supplies a fixed title, icon and button texts
 * plus two base-class flags. The manager for those broadcasts is obtained in onAttach, so both
 * presses depend on the fragment having been attached.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * View offering the user to set up another device.
 */
public class SetupAnotherFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;

    /*===== LIFECYCLE METHODS =====*/

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onResume() {

        // Adds nothing to the base onResume.
        super.onResume();
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    /*===== BASE DEFINITION METHODS =====*/

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.actionBarTitleSetup);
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
    protected int getIconRes() {
        return ResourceIds.iconSetupAnother;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleSetupAnother;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.primaryButtonSetupAnother;
    }

    @Override
    protected int getIllustrationRes() {
        return 0;
    }

    @Override
    protected int getActionButtonRes() {
        return StringResourceIds.actionButtonSetupAnother;
    }

    @Override
    protected void onActionPressed() {

        // An action-button press is reported as the secondary-button event.
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.setup_another_secondary_button"));
    }

    @Override
    protected void onContinuePressed() {

        // A primary-button press is reported as its own event, separate from the action button's.
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.caprica.view.setup_another_primary_button"));
    }
}
