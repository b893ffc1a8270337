/*
 * Third manual-setup slide whose icon, title and illustration depend on a device name built from
 * the platform's maker and model fields. A device whose name contains one specific maker's name
 * gets its own icon and title and no illustration, and every other device gets the generic ones.
 * Continue is announced by a local broadcast through the manager captured in onAttach.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * ManualSlideThreeFragment is the third slide in the manual setup instructions.
 * Its content depends on the maker of the device.
 */
public class ManualSlideThreeFragment extends AbsSetupInstructionsFragment {

    private LocalBroadcastManager navigator;

    /*===== PRIVATE METHODS =====*/

    private String capitalizeFirst(final String str) {
        // Null or empty input gives an empty string rather than an exception.
        if (str == null || str.length() == 0) {
            return "";
        }

        final char first = str.charAt(0);
        // Only the first character changes. Input "acme" gives "Acme", and a string that already
        // starts in uppercase is returned unchanged.
        return Character.isUpperCase(first) ?
                str : Character.toUpperCase(first) + str.substring(1);
    }

    /*===== BASE DEFINITION METHODS =====*/

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            updateActionBar(false, getActivity(), false, false);
        }
    }

    @Override
    protected boolean showsSupportLinks() {
        return false;
    }

    public String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        // Avoids repeating the maker when the model already begins with it, ignoring case. Maker
        // "acme" with model "Acme X1" gives "Acme X1", while model "X1" gives "Acme X1" by
        // prefixing the capitalized maker.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        navigator = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected int getIconRes() {
        String manufacturer = getDeviceName();

        if (manufacturer != null) {
            // The match is case-sensitive against the built name, whose first letter
            // capitalizeFirst has already made uppercase.
            if (manufacturer.contains("Samsung")) {
                return ResourceIds.iconManualSlideThreeSamsung;
            }
        }

        return ResourceIds.iconManualSlideThree;
    }

    @Override
    protected int getTitleRes() {
        String manufacturer = getDeviceName();

        if (manufacturer != null) {
            if (manufacturer.contains("Samsung")) {
                return StringResourceIds.titleSamsung;
            }
        }

        return StringResourceIds.titleGeneric;
    }

    @Override
    protected int getPrimaryButtonRes() {
        return StringResourceIds.primaryButtonManual;
    }

    @Override
    protected int getIllustrationRes() {
        String manufacturer = getDeviceName();

        if (manufacturer != null) {
            if (manufacturer.contains("Samsung")) {
                return 0;
            }
        }

        return ResourceIds.illustrationManualSlideThree;
    }

    @Override
    protected void onContinuePressed() {
        navigator.sendBroadcast(new Intent("com.solrovia.garrabex.setup.ui.manual_setup_instructions_slide_three"));
    }
}
