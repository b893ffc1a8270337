/*
 * Search-history tab for past track searches; it differs from the other two history tabs only in
 * search type, broadcast actions and data key.
 */
package rhapsody.search;

/**
 * Fragment for display of search history tracks.
 */
public class SearchTracksHistoryFragment extends RhapsodySearchHistoryFragment {
    @Override
    protected int getSearchType() {
        // Type 2 equals the Tracks tab's position in both the history and predictive pagers.
        return 2;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.tracks_search_history_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.tracks_search_history_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodySearchTracksHistoryFragment";
    }
}
