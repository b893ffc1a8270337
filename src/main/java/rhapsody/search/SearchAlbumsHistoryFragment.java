/*
 * Search-history tab for past album searches; it differs from the artists and tracks history tabs
 * only in search type, broadcast actions and data key.
 */
package rhapsody.search;

/**
 * Fragment for display of search history albums.
 */
public class SearchAlbumsHistoryFragment extends RhapsodySearchHistoryFragment {

    //region RhapsodySearchHistoryFragment methods
    @Override
    protected int getSearchType() {
        // Type 1 equals the Albums tab's position in both the history and predictive pagers.
        return 1;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.albums_search_history_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.albums_search_history_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodySearchAlbumsHistoryFragment";
    }
    //endregion
}
