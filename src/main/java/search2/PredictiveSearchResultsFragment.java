package search2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.tidal.ui.widgets.AbsMultiSectionFragment;

import app.ui.StringSelectListener;

public class PredictiveSearchResultsFragment extends SearchResultsFragment implements StringSelectListener {
    /**
     * At most one search is queued at a time; null means none is waiting.
     */
    private Runnable pendingSearch;
    private Handler handler;

    private void cancelPendingSearch() {
        if ( pendingSearch != null ) {
            handler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
    }
    /**
     * This is a debounce: a search runs 500 ms after it is queued. Callers cancel first, so every
     * query change restarts the delay.
     */
    private void schedulePendingSearch() {
        if( pendingSearch == null) {
            pendingSearch = new Runnable() {
                public void run() {
                    if (getView() != null) {
                        // The current result set is cleared before reloading, so the list is not
                        // rebuilt from the previous query's results.
                        setCurrentResultSet(null);
                        reloadListView();
                    }
                }
            };
            handler.postDelayed(pendingSearch, 500);
        }
    }

    @Override public void onStringSelected(String item ) {
        startPostponedEnterTransition();
    }

    @Override protected String getContainerId() { return searchQuery; }
    @Override protected String getContainerName() { return "Searched Tracks"; }
    @Override protected AbsMultiSectionFragment.ContentType getContentType() { return AbsMultiSectionFragment.ContentType.TYPE_PREDICTIVE; }
    @Override protected PlayerContentType getContentSource() { return PlayerContentType.SEARCH; }
    @Override protected String getStartAction() { return "com.solrovia.garrabex.tidal.predictive_search_result_fail"; }
    @Override protected String getResultAction() { return "com.solrovia.garrabex.tidal.predictive_search_result_success"; }
    @Override protected String getDataKey() { return "TidalPredictiveSearchResultFragment"; }

    /**
     * Notification received from parent for search query updates
     * @param query
     */
    public void updateQuery( String query ) {
        // Empty queries are ignored. The parent navigates back instead of calling this with one.
        if (query.length() > 0 ) {
            startPostponedEnterTransition();

            // Cancel before storing the new query, or the old timer would stay queued and block
            // scheduling.
            cancelPendingSearch();
            searchQuery = query;
            schedulePendingSearch();
        }
    }

    /**
     * Initialization method for all initial setup of that does not require component initialization.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler exists only from here on, so updateQuery must not run before onCreate.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroyView() {
        // The queued search is removed before super.onDestroyView so it cannot fire afterwards.
        cancelPendingSearch();

        super.onDestroyView();
    }

}
