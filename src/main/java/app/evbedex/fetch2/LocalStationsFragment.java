/*
 * Shows stations near the device: loadStations looks up the markets for the current geolocation
 * and requests a page limited to those markets. The other overrides fix the home-up and action bar
 * flags, the action strings, the saved-data key and a subtitle from a string resource.
 */
package app.evbedex.fetch2;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.evbedex.ui.widgets.AbsStationsFragment;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

import app.evbedex.fetch.StationLoader;

/**
 * Displays a list of stations nearby the user
 */
public class LocalStationsFragment extends AbsStationsFragment implements StationLoader {
    @Override
    public StationDataSet loadStations(EvbeDexService evbeDexService, int offset, int limit, Object filterOptions) throws EvbeDexException {
        // The market lookup runs again for every page, so each page is filtered by whatever
        // markets the service returns at that moment, with no genre filter; an exception from
        // either call leaves this method.
        return evbeDexService.getStations(offset, limit, evbeDexService.getMarketsByGeoLocation().getMarketIDs(), null);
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
        return "com.solrovia.garrabex.evbedex.ui.stations.LocalStationsFragment.stations_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.stations.LocalStationsFragment.stations_success";
    }

    @Override
    protected String getDataKey() {
        return "LocalStationsFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.local_stations_title);
    }
}
