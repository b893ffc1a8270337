package bralavio.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.SearchableFragment;

import app.bralavio.BralavioController;

import util.StringUtils;

/**
 * Search screen that switches between the initializing, history and predictive search states.
 */
public class SearchFragment extends SearchableFragment {

    /**
     * Each label is the state's string name, used by getStates2, the back navigation map and
     * findFragmentByTag. Labels must stay unique, and renaming one changes the fragment tag looked
     * up in onQueryChanged.
     */
    private enum SearchState {
        /*
         * Initial state before a search has been performed.
         */
        STATE_INITIALIZING("BralavioSearchInitializingFragment"),
        /*
         * State where the history of searches is presented to the user so that they may select
         * a previous search to perform.
         */
        STATE_HISTORY("SearchHistoryFragment"),
        /*
         * State in which the results for the current query are shown.
         */
        STATE_PREDICTIVE_SEARCH("BralavioPredictiveSearchResultFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Still initializing: show the search history first.
        if (SearchState.STATE_INITIALIZING.toString().equals(getCurrentState())) {
            forwardNavigateToState(SearchState.STATE_HISTORY.toString(), createSearchHistoryFragment());
        }
    }

    /*
     * From the predictive search state, navigating back shows the search history;
     * from the history, it goes back to the initializing state.
     */
    @Override
    protected Map getBackNavigationMap2() {
        Map<String, String> map = new HashMap<>();
        map.put(SearchState.STATE_PREDICTIVE_SEARCH.toString(), SearchState.STATE_HISTORY.toString());
        map.put(SearchState.STATE_HISTORY.toString(), SearchState.STATE_INITIALIZING.toString());
        return map;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.searchTheme;
    }

    @Override
    protected String getInitialState2() {
        return SearchState.STATE_INITIALIZING.toString();
    }

    @Override
    protected String getStateTag() {
        return "SearchFragment";
    }

    @Override
    protected List getStates2() {
        List<String> stateNames = new ArrayList<>();
        // EnumSet.allOf iterates in declaration order, so the list is INITIALIZING, HISTORY,
        // PREDICTIVE_SEARCH.
        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            stateNames.add(state.toString());
        }
        return stateNames;
    }

    @Override
    public void onQueryApplied(final String query) {
        showFinalSearchResults(query);
    }

    @Override
    protected void onQueryChanged(final String query) {
        /*
         * Open the results screen if it isn't shown yet; otherwise update it with the new query,
         * or navigate back when the query was cleared.
         */
        if (!SearchState.STATE_PREDICTIVE_SEARCH.toString().equals(getCurrentState()) && StringUtils.isNotBlank(query)) {
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.toString(), createSearchResultsFragment(query));
        } else {
            // Reached when already on the results, or when the query is blank. If no results
            // fragment is found, the change is ignored.
            Fragment predictiveSearchFragment = findFragmentByTag(SearchState.STATE_PREDICTIVE_SEARCH.toString());
            if (predictiveSearchFragment != null) {
                // A whitespace-only query isn't empty, so it goes to submitSearch instead of
                // navigating back.
                if (TextUtils.isEmpty(query)) {
                    backNavigate();
                } else {
                    ((SearchResultFragment) predictiveSearchFragment).submitSearch(query);
                }
            }
        }
    }

    @Override
    protected void onQuerySubmitted() {
        clearSearchFocusDelayed();
    }

    public SearchHistoryFragment createSearchHistoryFragment() {
        return new SearchHistoryFragment();
    }

    /**
     * The query travels under the same extras key that SearchResultFragment reads back in onCreate.
     */
    public SearchResultFragment createSearchResultsFragment(String query) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle arguments = new Bundle();
        arguments.putString("com.solrovia.garrabex.bralavio.extras.search_query", query);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void showFinalSearchResults(final String query) {
        clearSearchFocusDelayed();

        // The results fragment is only added if it isn't shown already.
        if (!SearchState.STATE_PREDICTIVE_SEARCH.toString().equals(getCurrentState())) {
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.toString(), createSearchResultsFragment(query));
        }

        // This runs on every final search, even when the results fragment was already shown.
        BralavioController.getInstance().loadInBackground(query);

        setQueryText(query, false);
    }

}
