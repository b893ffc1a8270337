/*
 * Setup screen showing the setup title and icon; its footer button broadcasts the intro action
 * through a local broadcast manager obtained in onAttach.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

public class AlleRenSetupFragment extends AlleRenDisbandSuccessFragment {

    private androidx.localbroadcastmanager.content.LocalBroadcastManager mNavigator;

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.setupTitle);
    }

    @Override
    int getIconResId() {
        return ResourceIds.setupIcon;
    }

    @Override
    void onFooterButtonClick() {
        mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mNavigator = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond the base class's onCreate.
        super.onCreate(savedInstanceState);
    }
}
