package search2;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.tidal.ui.widgets.TidalSearchResults;

/**
 * Final Tidal search results: artist, album, track and playlist sections for the query in the
 * arguments; each section header opens the full result list of its kind.
 */
public class SearchResultsFragment extends MultiSectionSearchFragment {

    protected String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            searchQuery = args.getString("com.solrovia.garrabex.tidal.extra.search_query");
        }
    }

    @Override
    public TidalSearchResults createWidget(TidalApi tidalApi, int offset, int limit, Object parameter) throws TidalException {
        TidalSearchResults results = new TidalSearchResults();
        results.setArtists(tidalApi.searchArtists(searchQuery, offset, limit));
        results.setAlbums(tidalApi.searchAlbums(searchQuery, offset, limit));
        results.setTracks(tidalApi.searchTracks(searchQuery, offset, limit));
        results.setPlaylists(tidalApi.searchPlaylists(searchQuery, offset, limit));
        return results;
    }

    private Intent buildSearchIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.solrovia.garrabex.tidal.extra.search_query", searchQuery);
        return intent;
    }

    @Override protected Intent buildArtistSectionIntent() { return buildSearchIntent("com.solrovia.garrabex.tidal.search_artists_fragment"); }
    @Override protected Intent buildAlbumIntent() { return buildSearchIntent("com.solrovia.garrabex.tidal.search_albums_fragment"); }
    @Override protected Intent buildTrackSectionIntent() { return buildSearchIntent("com.solrovia.garrabex.tidal.search_tracks_fragment"); }
    @Override protected Intent buildPlaylistSectionIntent() { return buildSearchIntent("com.solrovia.garrabex.tidal.search_playlists_fragment"); }
    @Override protected Intent buildEpSinglesIntent() { return null; }
    @Override protected Intent buildAppearsOnIntent() { return null; }

    @Override protected String getContainerId() { return searchQuery; }
    @Override protected String getContainerName() { return searchQuery; }
    @Override protected AbsMultiSectionFragment.ContentType getContentType() { return AbsMultiSectionFragment.ContentType.TYPE_SEARCH; }
    @Override protected PlayerContentType getContentSource() { return PlayerContentType.SEARCH; }
    @Override protected String getStartAction() { return "com.solrovia.garrabex.tidal.search_result_fail"; }
    @Override protected String getResultAction() { return "com.solrovia.garrabex.tidal.search_result_success"; }
    @Override protected String getDataKey() { return "TidalSearchResultFragment"; }
    @Override protected int getMenuResourceId() { return -1; }
}
