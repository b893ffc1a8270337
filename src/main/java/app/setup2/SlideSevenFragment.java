/*
 * Seventh in-app setup slide with a fixed icon, title and button text. Continue sends a local
 * broadcast whose action names slide seven, through the manager captured in onAttach.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * SlideSevenFragment is the seventh slide in the in-app setup instructions.
 */
public class SlideSevenFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;

    /*===== BASE DEFINITION METHODS =====*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Obtained at attach time because onContinuePressed sends through it.
        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    @Override
    protected int getIconRes() {
        return ResourceIds.iconSlideSeven;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleSlideSeven;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.primaryButtonSlideSeven;
    }

    @Override
    protected int getIllustrationRes() {
        return 0;
    }

    @Override
    protected void onContinuePressed() {

        // Only announces the slide-seven press; choosing the next screen is left to whoever
        // receives the broadcast.
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_seven"));
    }
}
