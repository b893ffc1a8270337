/*
 * Check slide that routes the user by the current location grants. Its continue button sends the
 * slide-six local broadcast when both permissions are granted and the slide-five broadcast
 * otherwise. The icon, title and button texts are fixed.
 */
package app.setup2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * PermissionCheckFragment checks whether the location permissions were granted
 * and routes the user to slide 6 if they were, or back to slide 5 otherwise.
 */
public class PermissionCheckFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;

    /*===== LIFECYCLE METHODS =====*/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Captured here because onContinuePressed sends every route through it.
        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    /*===== BASE DEFINITIONS =====*/

    @Override
    protected int getIconRes() {
        return ResourceIds.iconPermissionCheck;
    }

    @Override
    protected int getTitleRes() {
        return StringResourceIds.titleLocationAllowed;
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
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            // Both fine and coarse location must be granted, and a single missing grant sends the
            // user back to slide five.
            if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_six"));
            } else {

                navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_five"));
            }
        } else {

            // Without an activity the grants cannot be checked, so the user is routed back to
            // slide five as if they were missing.
            navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.in_app_setup_instructions_slide_five"));
        }

    }
}
