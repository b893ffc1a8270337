package rhapsody.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.search.history.SearchHistoryStore;
import app.ui.SearchableFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment to display search results.
 */
public class SearchFragment extends SearchableFragment implements SearchPageListener {

    /**
     * States that this fragment can be in.
     */
    private enum SearchState {
        /**
         * These labels also appear as literal strings in findFragmentByTag calls and in onResume.
         * Any rename must change those too.
         */
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }


    }

    //region SearchableFragment methods
    @Override
    protected String getStateTag() {
        return "RhapsodySearchFragment";
    }

    @Override
    protected List getStates2() {
        List<String> states = new ArrayList<>();

        // EnumSet iterates in declaration order, so the list is initializing, history, then
        // predictive search.
        EnumSet<SearchState> stateSet = EnumSet.allOf(SearchState.class);
        for (SearchState searchState : stateSet) {
            states.add(searchState.getLabel());
        }

        return states;
    }

    @Override
    protected Map getBackNavigationMap2() {
        // Back goes from predictive search to history, then to initializing. Initializing has no
        // entry.
        Map<String, String> map = new HashMap<>();
        map.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_HISTORY.getLabel());
        map.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        return map;
    }

    @Override
    protected String getInitialState2() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.search_fragment_theme;
    }

    @Override
    protected void onQuerySubmitted() {
        // Clear focus of the search view
        clearSearchFocusDelayed();
    }

    /**
     * The predictive page is pushed only if it is not already shown. The history update uses the
     * tab index that the predictive pager last wrote to the singleton.
     */
    @Override
    protected void onQueryApplied(String query) {
        // Check if predictive search was started
        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
            // Transition from current history page
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveResultsFragment(query));
        }

        // Apply query to predictive search page
        setQueryText(query, false);

        // Add entered query to history along with the currently active index
        RhapsodySingleton.getInstance().queueSearchUpdate(query, RhapsodySingleton.getInstance().getRequestIndex(), RhapsodyService.getInstance().getSession());
    }

    @Override
    protected void onQueryChanged(String query) {
        // The first change pushes the predictive page, carrying the query in its arguments. Later
        // changes update that page. An empty or null query goes back to history instead.
        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
            // Transition into predictive search fragment
            if (!TextUtils.isEmpty(query)) {
                forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveResultsFragment(query));
            }
        } else {
            Fragment fragment = findFragmentByTag("PredictiveSearchResultFragment");

            if (fragment != null) {
                if (!TextUtils.isEmpty(query)) {
                    // Update predictive query
                    ((PredictiveSearchResultsFragment) fragment).setQuery(query);
                } else {
                    // Pop predictive search result fragment
                    backNavigate();
                }
            }
        }
    }
    //endregion


    //region SearchHistoryFragment methods
    /**
     * Clear all displayed content of one of the children.
     */
    private void clearSearch() {
        // The query text is reset only while the predictive page is showing. The history tabs are
        // refreshed whenever that fragment exists.
        if (getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
            // Clear query
            setQueryText("", false);
        }

        // Clear results of the search history fragment
        Fragment fragment;
        fragment = findFragmentByTag("SearchHistoryFragment");

        if (fragment != null) {
            ((SearchHistoryFragment) fragment).clearAllResults();
        }
    }

    /**
     * Create a {@link SearchHistoryFragment} to use.
     *
     * @return {@link SearchHistoryFragment} to use
     */
    private SearchHistoryFragment createHistoryFragment() {
        new StringBuilder().append("getSearchHistoryFragment this [").append(this).append("]");
        // Make a new fragment to show this selection.
        SearchHistoryFragment searchHistoryFragment;
        searchHistoryFragment = new SearchHistoryFragment();

        return searchHistoryFragment;
    }
    //endregion

    /**
     * Create a {@link PredictiveSearchResultsFragment} to use.
     *
     * @param query Current search query that should be used to create the predictive results fragment
     * @return {@link PredictiveSearchResultsFragment} to use
     */
    private PredictiveSearchResultsFragment createPredictiveResultsFragment(String query) {
        new StringBuilder().append("getPredictiveSearchResultsFragment this [").append(this).append("]");
        // Make a new fragment to show this selection.
        PredictiveSearchResultsFragment predictiveSearchResultsFragment = new PredictiveSearchResultsFragment();

        // Save bundle
        Bundle bundle = new Bundle();
        // This becomes the initial query of the predictive track tab.
        bundle.putString("com.solrovia.garrabex.rhapsody.extra.search_query", query);

        // Retrieve currently active tab
        Fragment fragment = findFragmentByTag("SearchHistoryFragment");
        if (fragment != null) {
            // The predictive pager opens on the tab the history pager shows. If the history
            // fragment is missing, the key is absent and getInt returns 0, the artists tab.
            bundle.putInt("com.solrovia.garrabex.rhapsody.extra.search_tab_index", ((SearchHistoryFragment) fragment).getCurrentItem());
        }

        // Set arguments
        predictiveSearchResultsFragment.setArguments(bundle);

        return predictiveSearchResultsFragment;
    }

    //region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate this [").append(this).append("]");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide keyboard when coming back from predictive search page
        if (getCurrentState().equals("PredictiveSearchResultFragment")) {
            clearSearchFocus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // History is pushed only from the initial state. After recreation the current state has
        // moved on, so it is not pushed again.
        super.onViewCreated(view, savedInstanceState);

        // Initialize to first tab
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            // Show initial fragment
            forwardNavigateToState(SearchState.STATE_HISTORY.getLabel(), createHistoryFragment());
        }
    }
    //endregion


    //region Overflow Menu methods
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.search_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.menu_search_item) {
            // No action needed here
            return true;
        } else if (id == ViewIds.menu_clear_item) {
            // Clear search history
            SearchHistoryStore rhapsodyClient = RhapsodySingleton.getInstance().getOrCreateSearchClient(getAttachedContext());
            // History is cleared through the search client before the displayed content is reset.
            rhapsodyClient.deleteForUser(RhapsodyService.getInstance().getSession());

            // Clear content
            clearSearch();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    //endregion


    @Override
    public void onPageChanged(int position) {
        // Notify all child fragments of tab change
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        // SearchHistoryFragment implements SearchPageListener, so its saved tab follows tab
        // changes made in the predictive pager.
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof SearchPageListener) {
                ((SearchPageListener) fragment).onPageChanged(position);
            }
        }
    }
}
