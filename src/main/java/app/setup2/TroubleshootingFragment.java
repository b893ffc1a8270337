/*
 * Troubleshooting slide with a title, an animation and two buttons. The action button opens a
 * support web page in an external viewer. Continue sets the shared setup step to the in-app
 * instruction step and then sends the slide-eight local broadcast.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.StringResourceIds;

import garrabex.setup.WifiSetupController;

/**
 * TroubleshootingFragment shows common troubleshooting steps for setup.
 */
public class TroubleshootingFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;

    /*===== BASE DEFINITION METHODS =====*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    @Override
    protected boolean hasAnimation() {
        return true;
    }

    @Override
    protected int getIconRes() {
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleTroubleshooting;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.primaryButtonTroubleshoot;
    }

    @Override
    protected int getIllustrationRes() {
        return 0;
    }

    @Override
    protected int getActionButtonRes() {
        return StringResourceIds.actionButtonTroubleshoot;
    }

    @Override
    protected void onActionPressed() {

        // Launch URL into a browser window
        final Intent launchTroubleShooting = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/support/trouble_shooting_8.html"));
        // ACTION_VIEW lets the system choose an app that can show the web page, which takes the
        // user out of the setup screens.
        startActivity(launchTroubleShooting);
    }

    @Override
    protected void onContinuePressed() {

        // The step is set before the broadcast. LocalBroadcastManager.sendBroadcast queues
        // delivery to the main thread, so receivers already see the in-app instruction step.
        WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.IN_APP_SETUP_INSTRUCTION);
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_eight"));
    }
}
