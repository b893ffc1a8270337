/*
 * Fourth in-app setup slide with a fixed icon, title and button text. Pressing continue sends a
 * local broadcast whose action names slide four, through the manager obtained in onAttach.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * SlideFourFragment is the fourth slide in the in-app setup instructions.
 */
public class SlideFourFragment extends AbsSetupInstructionsFragment {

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
        return ResourceIds.iconSlideFour;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleSlideFour;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.primaryButtonSlideFour;
    }

    @Override
    protected int getIllustrationRes() {
        return 0;
    }

    @Override
    protected void onContinuePressed() {

        // The press only emits the slide-four action; this fragment does not pick the next screen
        // itself.
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_four"));
    }
}
