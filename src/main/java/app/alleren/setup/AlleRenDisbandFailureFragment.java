/*
 * Shows the failure screen of a disband attempt by reusing the success screen and overriding its
 * title, description, footer text, icon and badge. The badge image depends on a SpeakerLayout read
 * from the fragment arguments in onAttach, and the badge id is 0 when that layout is absent.
 * Pressing the footer button broadcasts a local intent that sends the flow back to the home
 * theater intro step.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.DrawableRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui3.SoundbarUtils;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

/**
 * Failure step during disband process
 */

public class AlleRenDisbandFailureFragment extends AlleRenDisbandSuccessFragment {
    /**
     * Returned as the start action, so this screen is identified by its class name.
     */
    private static String fragmentTag = "AlleRenDisbandFailureFragment";
    private SpeakerLayout setup;
    private LocalBroadcastManager broadcaster;

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.disbandFailureTitle);
    }

    @Override
    protected String getStartAction() {
        return fragmentTag;
    }

    @Override
    protected String getFooterButtonText() {
        return getString(StringResourceIds.disbandFailureButton);
    }

    @Override
    @DrawableRes
    protected int getBadgeResId() {
        // With no setup from the arguments the badge id is 0, and no layout-specific image is
        // looked up.
        if (setup != null) {
            return SoundbarUtils.getSetupResIdForLayout(setup);
        } else {
            return 0;
        }
    }

    @Override
    protected String getDescriptionText() {
        return getString(StringResourceIds.disbandFailureMessage);
    }

    @Override
    int getIconResId() {
        return R.drawable.disbandFailureIcon;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken in onAttach so that onFooterButtonClick, which runs only after attachment, has a
        // broadcaster to use.
        broadcaster = LocalBroadcastManager.getInstance(context);

        // The setup is read in onAttach. setup stays null when "AlleRenSetup" is missing or
        // null.
        if (getArguments() != null && getArguments().getSerializable("AlleRenSetup") != null) {
            setup = (SpeakerLayout) getArguments().getSerializable("AlleRenSetup");
        }
    }

    @Override
    void onFooterButtonClick() {
        // Carries no extras, since the intro step needs no setup.
        Intent mIntent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro");
        broadcaster.sendBroadcast(mIntent);
    }
}
