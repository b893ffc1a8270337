/*
 * Second in-app setup slide with the setup action bar title, fixed texts and three base-class
 * flags set to true. Each resume records the setup-instruction step in the shared
 * WifiSetupController, and continue sends the slide-two local broadcast through the manager
 * captured in onAttach.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

import garrabex.setup.WifiSetupController;

/**
 * SlideTwoFragment is the second slide in the in-app setup instructions.
 */
public class SlideTwoFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;

    /*===== LIFECYCLE METHODS ======*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, so coming back to this slide from a later step resets the shared
        // step to this one.
        WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.SETUP_INSTRUCTION);
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    /*===== BASE DEFINITIONS =====*/

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.actionBarTitleSetup);
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return true;
    }

    @Override
    protected boolean getDataKey() {
        return true;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected int getIconRes() {
        return ResourceIds.iconSlideTwo;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleWifiSetup;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.primaryButtonNext;
    }

    @Override
    protected int getIllustrationRes() {
        return 0;
    }

    @Override
    protected void onContinuePressed() {

        // Announces the slide-two press; the shared step is not changed here.
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_two"));
    }
}
