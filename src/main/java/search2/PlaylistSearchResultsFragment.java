/*
 * Shows playlist search results for a query passed in the fragment arguments. onCreate copies the
 * query into searchQuery, which then serves both as the subtitle and as the search term in
 * fetchPlaylists. fetchPlaylists pages through results by handing its position and nextLimit to
 * session.searchPlaylists rather than to tidalManager.
 */
package search2;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalException;

import tidal.browse.PlaylistListFragment;

public class PlaylistSearchResultsFragment extends PlaylistListFragment {

    /**
     * Set only in onCreate, so it stays null until then, and also when no arguments were supplied.
     */
    private String searchQuery;

    @Override protected String getStartAction() { return "com.solrovia.garrabex.tidal.search_playlists_fail"; }
    @Override protected String getResultAction() { return "com.solrovia.garrabex.tidal.search_playlists_success"; }
    @Override protected String getDataKey() { return "TidalSearchPlaylistsResultFragment"; }
    @Override protected CharSequence getSubtitle() { return searchQuery; }
    @Override protected boolean shouldShowHomeUp() { return true; }
    @Override protected boolean shouldUseActionBar() { return true; }

    /**
     * Initialization method for all initial setup of that does not require component initialization.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the fragment still opens, but searchQuery stays null and is passed on
        // as null.
        if ( args != null )
            searchQuery = args.getString("com.solrovia.garrabex.tidal.extra.search_query");
    }


    @Override protected PlaylistResultSet fetchPlaylists(int position, int nextLimit) throws TidalException {
        // For example, position 10 with nextLimit 10 asks for the second page of ten playlists.
        return session.searchPlaylists(searchQuery, position, nextLimit);
    }
}
