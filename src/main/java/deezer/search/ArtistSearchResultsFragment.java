/*
 * Shows Deezer artist search results for a query taken from the fragment arguments in onCreate.
 * The base artists fragment calls fetchArtists, which forwards that query and the offset to
 * DeezerServiceFacade.searchArtists. The remaining overrides give the empty-list text, the
 * broadcast action names and the key used for saved state.
 */
package deezer.search;

import android.os.Bundle;

import app.deezer.browse.AbstractDeezerArtistsFragment;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;

public class ArtistSearchResultsFragment extends AbstractDeezerArtistsFragment {

    private String searchQuery;

    @Override
    protected ArtistDataSet fetchArtists(int offset) {
        return DeezerServiceFacade.getInstance().searchArtists(searchQuery, offset);
    }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.no_artist_results;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.search_artists_load_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.search_artists_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerSearchArtistResultsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no arguments were set, searchQuery stays null.
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.garrabex.deezer.extra.search_query");
        }
    }
}
