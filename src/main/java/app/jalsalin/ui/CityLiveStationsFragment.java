/*
 * Lists live stations for one city, using the city id, city name and state name from its
 * arguments. These are the keys BrowseByLocationFragment puts into its city broadcast.
 */
package app.jalsalin.ui;

import android.os.Bundle;

import app.jalsalin.search2.LiveStationListFragment;

import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.LiveStationDataSet;

public class CityLiveStationsFragment extends LiveStationListFragment {

    private String cityId;
    private String cityName;
    private String stateName;

    @Override
    public LiveStationDataSet loadLiveStations(int startIndex, int limit) throws JalsaLinException {
        // Paging arguments are ignored. Stations are looked up by city id, with -1 passed as the
        // genre.
        return jalsaLinManager.loadLiveStations(getThemedContext(),cityId, -1);
    }

    @Override
    protected String getStartAction() {
        // Uses the same failure and success action names as GenreLiveStationsFragment.
        return "com.solrovia.garrabex.jalsalin.genre_contents_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.genre_contents_success";
    }

    @Override
    protected CharSequence getSubtitle() {
        // For example, a city "Springfield" in state "Ohio" gives "Springfield, Ohio". If either
        // name is missing the subtitle is empty.
        return cityName != null && stateName != null ? cityName+", "+stateName : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields stay null without arguments, which leaves the subtitle empty and passes a
        // null city id to the station lookup.
        if(getArguments() != null) {
            cityId = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.city_id");
            cityName = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.city_name");
            stateName = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.state_name");
        }
    }
}
