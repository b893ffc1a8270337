/*
 * Lists catalog playlists that match a search query passed in the fragment arguments, reusing the
 * paging and display of its playlist list base class. onCreate reads the query. loadPage sends it
 * with each page's offset and limit. The subtitle shows the query in quotes.
 */
package app.veltabex.search;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import app.veltabex.ui.VeltabexPlaylistListFragment;

public class SearchPlaylistsFragment extends VeltabexPlaylistListFragment {

    /**
     * Null when the arguments are missing or lack the query key. It is not written to saved state,
     * because onCreate reads it again from the arguments.
     */
    private String query;

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.ui.search.playlist_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.ui.search.playlist_success";
    }

    @Override
    protected String getDataKey() {
        return "SearchPlaylistsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            query = getArguments().getString("com.solrovia.garrabex.veltabex.extra.search_query");
        }
    }

    @Override
    protected int getContextMenuId() {
        return ResourceIdsSetTwo.search_playlists_context_menu;
    }

    @Override
    protected PlaylistDataSet loadPage(int offset, int limit) throws VeltabexException {
        // Every page request repeats the same query, using the offset and limit supplied by the
        // base class.
        return veltabexManager.getPlaylists(query, offset, limit);
    }

    @Override
    protected CharSequence getSubtitle() {
        // For example, a query of jazz gives the subtitle "jazz", with the quote marks.
        return "\"" + query + "\"";
    }

}
