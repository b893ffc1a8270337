/*
 * Shows the success screen of a disband setup flow by supplying the shared success-screen base
 * class with its title, description, icon and badge. The badge comes from a SpeakerLayout passed
 * in the fragment arguments. The footer button sends a local broadcast that moves the flow on to
 * the home theater intro step. onAttach must run before the footer is clicked, because it creates
 * the broadcast manager that the click handler uses.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.Intent;

import app.ui3.SoundbarUtils;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

/**
 * Displays the success disband set up screen.
 */
public class AlleRenDisbandSuccessScreenFragment extends AlleRenDisbandSuccessFragment {
    /**
     * Returned as the start action, so this screen identifies itself by this tag.
     */
    private static String FRAGMENT_TAG = "AlleRenDisbandSuccessFragment";
    private SpeakerLayout alleRenSetup;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    @Override
    protected String getStartAction() {
        return FRAGMENT_TAG;
    }

    @Override
    protected int getBadgeResId() {
        // The badge image is looked up from the speaker layout read in onAttach.
        return alleRenSetup != null ? SoundbarUtils.getSetupResIdForLayout(alleRenSetup) : 0;
    }

    @Override
    protected String getDescriptionText() {
        return getString(StringResourceIds.disband_success_description);
    }
    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.disband_success_title);
    }

    @Override
    void onFooterButtonClick() {
        // Local broadcasts reach only receivers registered in this app's process, which then
        // perform the navigation.
        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro"));
    }

    @Override
    int getIconResId() {
        return ResourceIds.disband_success_icon;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ctx);
        // alleRenSetup stays null when the key is missing. Only getBadgeResId depends on it,
        // and it returns 0 in that case.
        if (getArguments() != null && getArguments().getSerializable("AlleRenSetup") != null) {
            alleRenSetup = (SpeakerLayout) getArguments().getSerializable("AlleRenSetup");
        }
    }
}
