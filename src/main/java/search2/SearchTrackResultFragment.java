package search2;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;

/**
 * All Tidal tracks matching the query in the arguments.
 */
public class SearchTrackResultFragment extends TracksSearchFragment {

    private String searchQuery;

    @Override protected String getStartAction() { return "com.solrovia.garrabex.tidal.search_tracks_fail"; }
    @Override protected String getResultAction() { return "com.solrovia.garrabex.tidal.search_tracks_success"; }
    @Override protected String getDataKey() { return "TidalSearchTrackResultFragment"; }
    @Override protected CharSequence getSubtitle() { return searchQuery; }
    @Override protected String getContainerId() { return searchQuery; }
    @Override protected PlayerContentType getContentType() { return PlayerContentType.SEARCH; }
    @Override protected int getListMenuResourceId() { return ResourceIdsSetTwo.trackMenu; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            searchQuery = args.getString("com.solrovia.garrabex.tidal.extra.search_query");
        }
    }

    @Override
    public TrackResultSet fetchTracks(TidalApi tidalApi, int offset, int limit, Object parameter) throws TidalException {
        return tidalApi.searchTracks(searchQuery, offset, limit);
    }
}
