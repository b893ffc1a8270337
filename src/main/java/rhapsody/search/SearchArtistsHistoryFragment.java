/*
 * Search-history tab for past artist searches; it differs from the albums and tracks history tabs
 * only in search type, broadcast actions and data key.
 */
package rhapsody.search;

/**
 * Fragment for display of search history artists.
 */
public class SearchArtistsHistoryFragment extends RhapsodySearchHistoryFragment {

    //region RhapsodySearchHistoryFragment methods
    @Override
    protected int getSearchType() {
        // Type 0 equals the Artists tab's position in both pagers, which is also the tab used when
        // no index was passed.
        return 0;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.artists_search_history_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.artists_search_history_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodySearchArtistsHistoryFragment";
    }
    //endregion


}
