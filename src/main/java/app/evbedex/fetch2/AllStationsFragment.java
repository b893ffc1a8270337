/*
 * Fills the shared station-list screen with every station: loadStations requests one page at the
 * given offset and limit with no market or genre filter. The other overrides fix the home-up and
 * action bar flags, the start and result action strings, the saved-data key and a subtitle taken
 * from a string resource.
 */
package app.evbedex.fetch2;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.evbedex.ui.widgets.AbsStationsFragment;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

import app.evbedex.fetch.StationLoader;

/**
 * Displays a list of all radio.com stations
 */
public class AllStationsFragment extends AbsStationsFragment implements StationLoader {
    /**
     * Offset and limit are passed on unchanged, so each page's size and position come from the
     * caller.
     */
    @Override
    public StationDataSet loadStations(EvbeDexService evbeDexService, int offset, int limit, Object filterOptions) throws EvbeDexException {
        // Market and genre are both null, and filterOptions is not used.
        return evbeDexService.getStations(offset, limit, null, null);
    }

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
        return "com.solrovia.garrabex.evbedex.ui.stations.AllStationsFragment.stations_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.stations.AllStationsFragment.stations_success";
    }

    @Override
    protected String getDataKey() {
        return "AllStationsFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.all_stations_title);
    }
}
