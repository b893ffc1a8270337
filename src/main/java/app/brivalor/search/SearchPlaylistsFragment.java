/*
 * Shows playlist results for a search query passed in the fragment arguments, together with any
 * playlist set already loaded and passed in those arguments. A load with a limit of zero returns
 * that preloaded set unchanged, while any other load runs a playlist-scoped search through the
 * inherited brivalorManager for the requested page. The query also serves as the subtitle.
 */
package app.brivalor.search;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;

import app.brivalor.lists.BrivalorPlaylistFragment;

/**
 * Displays BRIVALOR search playlist results.
 *
 */
public class SearchPlaylistsFragment extends BrivalorPlaylistFragment {

    private String searchQuery;
    private PlaylistDataSet playlistDataSet;



    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.search_playlist_failed";
    }



    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.search_playlist_success";
    }



    @Override
    protected String getDataKey() {
        return "SearchPlaylistsFragment";
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Without arguments both the query and the preloaded set stay null.
        if(b != null) {
            searchQuery = b.getString("com.solrovia.garrabex.brivalor.extra.search_query");
            playlistDataSet = (PlaylistDataSet)b.getSerializable("ResultSet");
        }
    }



    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.searchResultsText;
    }



    @Override
    protected PlaylistDataSet loadPlaylists(int offset, int limit) throws BrivaLorException {
        if(limit == 0) {
            // There is no extra query to be performed - return results already loaded.
            return playlistDataSet;
        }
        // Narrows the search to playlists by passing that scope's enum ordinal as the only scope
        // id; only the playlist part of the search result is returned.
        int[] scopeIds = {BrivaLorConstants.SearchScope.PLAYLIST.ordinal()};
        return brivalorManager.search(searchQuery, scopeIds, offset, limit).getPlaylistDataSet();
    }



    @Override
    protected BrivaLorConstants.PlaylistType getPlaylistTracksType() {
        return BrivaLorConstants.PlaylistType.SEARCHED_PLAYLISTS;
    }


    @Override
    protected CharSequence getSubtitle() {
        return searchQuery;
    }
}
