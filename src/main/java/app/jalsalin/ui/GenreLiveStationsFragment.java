/*
 * Lists live stations for one genre, using the genre id and name read from its arguments in
 * onCreate.
 */
package app.jalsalin.ui;

import android.os.Bundle;

import app.jalsalin.search2.LiveStationListFragment;

import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.LiveStationDataSet;

/**
 * Fragment to display live stations in Jalsalin application for a GenreId.
 *
 */
public class GenreLiveStationsFragment extends LiveStationListFragment {

    private int genreId;
    private String genreName;

    @Override
    public LiveStationDataSet loadLiveStations(int startIndex, int limit) throws JalsaLinException {
        // Paging arguments are ignored. Stations are looked up by genre id, with a null city id.
        return jalsaLinManager.loadLiveStations(getThemedContext(),null, genreId);
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.genre_contents_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.genre_contents_success";
    }

    @Override
    protected CharSequence getSubtitle() {
        // An empty subtitle is shown when no genre name was supplied.
        return genreName != null ? genreName :"";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing genre id loads with
            // genre 0.
            genreId = getArguments().getInt("com.solrovia.garrabex.jalsalin.extra.genre_id");
            genreName = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.genre_name");
        }
    }
}
