/*
 * Manual-setup option screen shown after the brand check. It supplies the base class with a fixed
 * action bar title, a fixed start-action name, its layout resource and a true getOffset2 flag.
 */
package app.setup2;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;

/**
 * Fragment offering the manual setup options after the brand check.
 */

public class BrandCheckManualFragment extends SetupBaseFragment {

    @Override
    protected CharSequence getActionBarTitle() {
        return getDefaultLimit().getResources().getString(StringResourceIds.actionBarTitleBrandCheck);
    }

    @Override
    protected String getStartAction() {
        return "SetupBrandCheckManualFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    int getLayoutResId() {
        return ResourceIdsSetOne.layoutBrandCheckManual;
    }
}
