/*
 * Shows Deezer track search results through TrackListFragment. The query from the fragment
 * arguments serves both as the container id and as the parameter of the track request. The
 * overrides mark the list as a search for the player and the library, give it a fixed title and an
 * empty subtitle, and name its broadcast actions and saved-state key.
 */
package deezer.search;

import android.os.Bundle;

import app.deezer.browse.TrackListFragment;
import app.deezer.browse.TrackParameter;
import app.deezer.menu.LibraryItemType;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;

public class TrackSearchResultsFragment extends TrackListFragment {

    private String searchQuery;

    @Override
    protected TrackListType getTracksType() {
        return TrackListType.TYPE_SEARCH_TRACK;
    }

    @Override
    protected int getEmptyMessageRes() {
        return StringResourceIds.no_track_results;
    }

    @Override
    protected int getMenuResId() {
        return -1;
    }

    @Override
    protected String getContainerId() {
        return searchQuery;
    }

    @Override
    protected String getContainerTitle() {
        return "Searched Tracks";
    }

    @Override
    protected String getContainerSubtitle() {
        return "";
    }

    @Override
    protected PlayerContentType getSource() {
        return PlayerContentType.SEARCH;
    }

    @Override
    protected LibraryItemType getProvider() {
        return LibraryItemType.SEARCH;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.search_tracks_load_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.search_tracks_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerSearchTrackResultsFragment";
    }

    @Override
    protected Object createParameter() {
        // Keeps whatever the base parameter sets and adds the query; the cast requires the base to
        // return a TrackParameter.
        TrackParameter trackParameter = (TrackParameter) super.createParameter();
        trackParameter.setParameter(searchQuery);
        return trackParameter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the query stays null, so both the container id and the request
        // parameter are null.
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.garrabex.deezer.extra.search_query");
        }
    }
}
