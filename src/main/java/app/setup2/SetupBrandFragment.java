/*
 * Setup page offering two paths. Its primary button broadcasts the action for the power-on screen,
 * and its secondary button broadcasts the action for the brand product list. It inflates the same
 * layout as the base class but attaches both click listeners before returning the view. Both
 * broadcasts go through the object returned by getLastTaskReason().
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

public class SetupBrandFragment extends SetupBaseFragment {

    @Override
    protected CharSequence getActionBarTitle() {
        return getDefaultLimit().getResources().getString(StringResourceIds.titleSetup);
    }

    @Override
    protected String getStartAction() {
        return "SetupBrandFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated through getLayoutResId, so this override and the base class agree on the
        // layout.
        final View view = inflater.inflate(getLayoutResId(), container, false);

        ((Button) view.findViewById(ViewIds.buttonPrimary)).setOnClickListener(this::onPowerOnClicked);
        ((Button) view.findViewById(ViewIds.buttonSecondary)).setOnClickListener(this::onBrandSelectClicked);

        return view;
    }

    @Override
    int getLayoutResId() {
        return ResourceIdsSetOne.layoutSetupBrand;
    }

    private void onPowerOnClicked(View view) {
        navigateToPowerOn();
    }

    private void onBrandSelectClicked(View view) {
        navigateToBrandSelect();
    }

    void navigateToPowerOn() {
        Intent intent = new Intent();
        // The same action string that SetupBrandSelectProductFragment sends for its standard
        // products.
        intent.setAction("com.solrovia.garrabex.setup.ui.setup_power_on_fragment");
        getLastTaskReason().sendBroadcast(intent);
    }

    void navigateToBrandSelect() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.setup.ui.setup_brand_select_product_fragment");
        getLastTaskReason().sendBroadcast(intent);
    }
}
