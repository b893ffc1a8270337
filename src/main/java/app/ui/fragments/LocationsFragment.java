/*
 * Configures the inherited location-list fragment through its hooks: it uses the action bar with
 * an up button, supplies the start and result action strings and the data key, and takes its
 * subtitle from a string resource.
 */
package app.ui.fragments;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.evbedex.ui.widgets.AbsLocationFragment;

/**
 * Fragment which displays radio.com locations.
 */

public class LocationsFragment extends AbsLocationFragment {

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.evbedex.ui.genres.LocationsFragment.locations_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.genres.LocationsFragment.locations_success";
    }

    @Override
    protected String getDataKey() {
        return "LocationsFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        // getString needs the fragment to be attached to a context when this is called.
        return getString(StringResourceIds.subtitleRes);
    }
}
