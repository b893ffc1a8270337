/*
 * Third in-app setup slide with a fixed icon, title and the generic next-button text. Continue
 * sends a local broadcast whose action names slide three, through the manager captured in
 * onAttach.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * SlideThreeFragment is the third slide in the in-app setup instructions.
 */
public class SlideThreeFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;

    /*===== LIFECYCLE METHODS =====*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Obtained at attach time so the continue broadcast has a manager to send through.
        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    /*===== BASE DEFINITIONS =====*/

    @Override
    protected int getIconRes() {
        return ResourceIds.iconSlideThree;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleSlideThree;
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

        // Only announces the slide-three press; this fragment does not pick the next screen
        // itself.
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_three"));
    }
}
