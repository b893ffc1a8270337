package app.brivalor.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.brivalor.BrivaLorSingleton;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui.SearchableFragment;
import org.apache.commons.lang3.StringUtils;

/**
 * BrivaLor search screen that switches between the search history and the predictive search results.
 */
public class BrivaLorSearchFragment extends SearchableFragment {

    /**
     * This is a collection of all the defined states for this class. The string value is used as the tag for the
     * child fragment associated with that state.
     */
    private enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment");

        /**
         * Each label is both the child fragment's tag and the string compared against
         * getCurrentState(), so changing one label changes both.
         */
        private final String label;

        SearchState(String s) {
            label = s;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onQueryApplied(String query) {
        showFinalSearchResults(query);
    }

    /**
     * Outside the predictive state, a query that passes the check opens predictive results. Inside
     * it, new text updates the existing fragment. An empty query navigates back, which the back
     * map sends to history.
     */
    @Override
    protected void onQueryChanged(String query) {
        // We aren't already in predictive search, and if user has typed a new character, we will
        // navigate to predictive search fragment
        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.toString())
                && StringUtils.isNotEmpty(query)) {
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.toString(), getPredictiveSearchResultsFragment(query));
        } else {
            Fragment psrFragment = findFragmentByTag(SearchState.STATE_PREDICTIVE_SEARCH.toString());

            if (psrFragment != null) {
                if (TextUtils.isEmpty(query)) {
                    backNavigate();
                } else {
                    ((PredictiveSearchResultsFragment) psrFragment).setQuery(query);
                }
            }
        }
    }

    @Override
    protected void onQuerySubmitted() {
        clearSearchFocusDelayed();
    }


    /**
     * Switches to the predictive search results for the given query if they are not shown yet.
     */
    private void showFinalSearchResults(String query) {
        new StringBuilder().append("showFinalSearchResults this [").append(this).append("]");
        clearSearchFocusDelayed();

        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.toString())) {
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.toString(), getPredictiveSearchResultsFragment(query));
        }

        // Records the query in the search history before the query text is set.
        BrivaLorSingleton.getInstance().addToCache(query);
        setQueryText(query, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a view created while still initializing moves on to history. A view created in any
        // other state is left where it is.
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.toString()))
            forwardNavigateToState(SearchState.STATE_HISTORY.toString(), getSearchHistoryFragment());
    }

    @Override
    protected List getStates2() {
        List list = new ArrayList<String>();
        Iterator<SearchState> iterator = EnumSet.allOf(SearchState.class).iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next().toString());
        }
        return list;
    }

    @Override
    protected String getInitialState2() {
        return SearchState.STATE_INITIALIZING.toString();
    }

    @Override
    protected Map getBackNavigationMap2() {
        // Back from predictive results goes to history, and back from history goes to
        // initializing.
        Map backNavigationMap = new HashMap<String, String>();
        backNavigationMap.put(SearchState.STATE_PREDICTIVE_SEARCH.toString(), SearchState.STATE_HISTORY.toString());
        backNavigationMap.put(SearchState.STATE_HISTORY.toString(), SearchState.STATE_INITIALIZING.toString());
        return backNavigationMap;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.x0;
    }

    @Override
    protected String getStateTag() {
        return "BrivaLorSearchFragment";
    }

    @Override
    protected String getQueryHint() {
        return getContext().getString(StringResourceIds.fa);
    }

    private PredictiveSearchResultsFragment getPredictiveSearchResultsFragment(String query) {
        new StringBuilder().append("getPredictiveSearchResultsFragment this [").append(this).append("]");
        PredictiveSearchResultsFragment psrFragment = new PredictiveSearchResultsFragment();
        Bundle bundle = new Bundle();
        // This is the same key PredictiveSearchResultsFragment reads in onCreate. That fragment
        // uses its arguments without a null check, so they must always be set here.
        bundle.putString("com.solrovia.garrabex.brivalor.extra.search_query", query);
        psrFragment.setArguments(bundle);
        return psrFragment;
    }

    private SearchHistoryFragment getSearchHistoryFragment() {
        new StringBuilder().append("getSearchHistoryFragment this [").append(this).append("]");
        return new SearchHistoryFragment();
    }
}
