/*
 * Shows Deezer album search results for one query. onCreate reads the query from the fragment
 * arguments, and the base albums fragment calls fetchAlbums for each page, which passes that query
 * and the page index to DeezerServiceFacade.searchAlbums. The other overrides supply the menu
 * icon, the empty-list text, the broadcast action names and the saved-state key.
 */
package deezer.search;

import android.os.Bundle;

import app.deezer.browse.AbstractDeezerAlbumsFragment;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;

public class AlbumSearchResultsFragment extends AbstractDeezerAlbumsFragment {

    private String searchQuery;

    @Override
    protected AlbumDataSet fetchAlbums(int pageIndex) {
        return DeezerServiceFacade.getInstance().searchAlbums(searchQuery, pageIndex);
    }

    @Override
    protected int getTrailingIconRes() {
        return ResourceIdsSetTwo.album_results_menu;
    }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.no_album_results;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.search_albums_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.search_albums_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerSearchAlbumResultsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the query stays null and is passed to the search as null.
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.garrabex.deezer.extra.search_query");
        }
    }
}
