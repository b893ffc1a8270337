/*
 * Shows the stations of one market: onCreate copies the market id and name from the fragment
 * arguments into fields, loadStations requests a page filtered to that single market with no genre
 * filter, and getSubtitle shows the stored name. The rest fixes the home-up and action bar flags,
 * the action strings and the saved-data key.
 */
package app.evbedex.fetch2;

import android.os.Bundle;

import com.solrovia.garrabex.evbedex.ui.widgets.AbsStationsFragment;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

import app.evbedex.fetch.StationLoader;

/**
 * Displays a list of stations for a specific location
 */
public class LocationStationsFragment extends AbsStationsFragment implements StationLoader {
    /**
     * Sole market filter for loads; Bundle.getInt leaves it 0 when the key is missing, and it also
     * stays 0 when there are no arguments.
     */
    private int mMarketId;
    private String mMarketName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mMarketId = getArguments().getInt("com.solrovia.garrabex.evbedex.extra.market_id");
            mMarketName = getArguments().getString("com.solrovia.garrabex.evbedex.extra.market_name");
        }
    }

    @Override
    public StationDataSet loadStations(EvbeDexService evbeDexService, int offset, int limit, Object filterOptions) throws EvbeDexException {
        // The one market id goes in the market slot with no genre filter.
        return evbeDexService.getStations(offset, limit, new int[]{ mMarketId }, null);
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
        return "com.solrovia.garrabex.evbedex.ui.stations.LocationStationsFragment.stations_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.stations.LocationStationsFragment.stations_success";
    }

    @Override
    protected String getDataKey() {
        return "LocationStationsFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        // Null when the arguments held no market name.
        return mMarketName;
    }
}
