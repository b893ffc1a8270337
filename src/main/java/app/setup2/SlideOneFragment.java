/*
 * First in-app setup slide. Besides continue, the brand selected in BrandConstants decides whether
 * a secondary button and an action button appear, and both call openSetupPrompt with different
 * flags. Continue sends the slide-one local broadcast through the manager captured in onAttach.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

import com.solrovia.garrabex.sdk.controller.Brand;

/**
 * SlideOneFragment is the first slide in the in-app setup instructions.
 * Depending on the brand it also offers extra setup options.
 */
public class SlideOneFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;

    /*===== LIFECYCLE METHODS =====*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the action bar on each resume, passing true as the last argument where the
        // other slides pass false.
        updateActionBar(false, getActivity(), false, true);
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    /*===== BASE DEFINITIONS =====*/

    @Override
    protected boolean hasAnimation() {
        return false;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.actionBarTitleSlideOne);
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
        return ResourceIds.iconSlideOne;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleSlideOne;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.primaryButtonSlideOne;
    }

    @Override
    protected int getSecondaryButtonRes() {
        // Only two brands get a secondary button, and every other brand gets -1 in place of a
        // string id.
        if (BrandConstants.brand == Brand.DISH || BrandConstants.brand == Brand.DTS) {
            return StringResourceIds.secondaryButtonDishDts;
        }

        return -1;
    }

    @Override
    protected int getIllustrationRes() {
        return 0;
    }

    @Override
    protected int getActionButtonRes() {
        // A different pair of brands gets the action button. One brand is in both checks and so
        // gets both buttons.
        if (BrandConstants.brand == Brand.PHILIPS || BrandConstants.brand == Brand.DTS) {
            return StringResourceIds.actionButtonPhilipsDts;
        }

        return -1;
    }

    @Override
    protected void onActionPressed() {

        // The action button passes false to openSetupPrompt and the secondary button passes true;
        // that flag is the only difference between the two paths.
        openSetupPrompt(false);
    }

    @Override
    protected void onSecondaryPressed() {

        openSetupPrompt(true);
    }

    @Override
    protected void onContinuePressed() {

        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_one"));
    }
}
