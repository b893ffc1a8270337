/*
 * Shows artist search results for a query passed in the fragment arguments. onCreate copies the
 * query into searchQuery, which then serves both as the subtitle and as the search term in
 * fetchArtists. fetchArtists pages through results by handing its position and nextLimit straight
 * to tidalManager.searchArtists.
 */
package search2;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.tidal.ArtistResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalException;

import tidal.browse.ArtistListFragment;

public class ArtistSearchResultsFragment extends ArtistListFragment {

    /**
     * Set only in onCreate, so it stays null until then, and also when no arguments were supplied.
     */
    private String searchQuery;

    @Override protected String getStartAction() { return "com.solrovia.garrabex.tidal.search_artists_fail"; }
    @Override protected String getResultAction() { return "com.solrovia.garrabex.tidal.search_artists_success"; }
    @Override protected String getDataKey() { return "TidalSearchArtistsResultFragment"; }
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


    @Override protected ArtistResultSet fetchArtists(int position, int nextLimit) throws TidalException {
        // For example, position 0 with nextLimit 10 asks for the first ten artists.
        return tidalManager.searchArtists(searchQuery, position, nextLimit);
    }


}
