/*
 * A Rhapsody browse fragment for radio stations that only fills in the parent's hooks: a default
 * limit of 20, its data key and contents action strings, and the radio subtitle read from the
 * themed context.
 */
package rhapsody;

import app.rhapsody.browse.RhapsodyBrowseFragment;

import com.solrovia.garrabex.StringResourceIds;

public class RhapsodyStationsFragment extends RhapsodyBrowseFragment {

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyRadioFragment";
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.garrabex.rhapsody.browse_stations_fragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getThemedContext().getString(StringResourceIds.rhapsody_radio);
    }


}
