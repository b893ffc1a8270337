/*
 * Shows tracks that match a search query taken from the fragment arguments, built on a shared
 * track list base class set to search mode. The query is read in onCreate, and provideTracks sends
 * it with each page's offset and limit. The other overrides set the context menu, the action bar
 * and up button, and the broadcast actions and data key for results.
 */
package app.veltabex.search;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsTracksFragment;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

public class SearchTracksFragment extends AbsTracksFragment {

    /**
     * Read from the arguments in onCreate, and stays null if the arguments or the key are absent.
     */
    private String query;

    @Override
    protected int getContextMenuId() {
        return ResourceIdsSetTwo.search_tracks_context_menu;
    }

    @Override
    protected TrackListMode getTrackListMode() {
        return TrackListMode.SEARCH;
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.NO_CONTENT;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public TrackDataSet provideTracks(VeltabexManager veltabexManager, int offset, int limit,
            Object params) throws VeltabexException {
        // The params argument is ignored, so the query field is the only search input.
        return veltabexManager.getTracks(query, offset, limit);
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.ui.search.tracks_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.ui.search.tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "SearchTracksFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // This uses the same extra key that the other search fragments read their query from.
            query = getArguments().getString("com.solrovia.garrabex.veltabex.extra.search_query");
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        // For example, a query of blues gives the subtitle "blues", with the quote marks.
        return "\"" + query + "\"";
    }
}
