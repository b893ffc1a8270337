/*
 * Setup success screen with its own title, description and success icon; the footer button
 * broadcasts the intro action.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

public class AlleRenSetupSuccessFragment extends AlleRenDisbandSuccessFragment {

    private androidx.localbroadcastmanager.content.LocalBroadcastManager mNavigator;
    /**
     * Static and not final; getStartAction returns it.
     */
    private static String TAG = "AlleRenSetupSuccessFragmentWithFooterButton";

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.setupSuccessTitle);
    }

    @Override
    protected String getStartAction() {
        return TAG;
    }

    @Override
    void onFooterButtonClick() {
        mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The manager is fetched on attach, before the view and its footer button exist, so the
        // click handler always finds it set.
        this.mNavigator = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected String getDescriptionText() {
        return getString(StringResourceIds.successDescription);
    }

    @Override
    int getIconResId() {
        return ResourceIds.success;
    }
}
