/*
 * Shows the stations of one genre: onCreate copies the genre id and name from the fragment
 * arguments into fields, loadStations then requests a page filtered to that genre alone, and
 * getSubtitle shows the stored name. Loads read mGenreId, so onCreate must run first for the
 * filter to be right.
 */
package app.evbedex.fetch2;

import android.os.Bundle;

import com.solrovia.garrabex.evbedex.ui.widgets.AbsStationsFragment;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

import app.evbedex.fetch.StationLoader;

/**
 * Displays a list of stations for a specific genre
 */
public class GenreStationsFragment extends AbsStationsFragment implements StationLoader {
    /**
     * Sole genre filter for loads; it stays 0 when there are no arguments, and Bundle.getInt also
     * gives 0 when the key is absent.
     */
    private int mGenreId;
    private String mGenreName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mGenreId = getArguments().getInt("com.solrovia.garrabex.evbedex.extra.genre_id");
            mGenreName = getArguments().getString("com.solrovia.garrabex.evbedex.extra.genre_name");
        }
    }

    @Override
    public StationDataSet loadStations(EvbeDexService evbeDexService, int offset, int limit, Object filterOptions) throws EvbeDexException {
        // The one genre id goes in the genre slot with no market filter.
        return evbeDexService.getStations(offset, limit, null, new int[]{ mGenreId });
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
        return "com.solrovia.garrabex.evbedex.ui.stations.GenreStationsFragment.stations_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.stations.GenreStationsFragment.stations_success";
    }

    @Override
    protected String getDataKey() {
        return "GenreStationFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        // Null when the arguments held no genre name.
        return mGenreName;
    }
}
