/*
 * Runs the Deezer search screen as a small state machine whose states are the SearchState labels,
 * each shown by a child fragment. A new view starts on the search history. Typing in the query box
 * moves to autocomplete results, and applying a query or tapping a suggestion moves to the full
 * results pager through performSearch. getBackNavigationMap2 sends autocomplete and final results
 * back to history, and history back to initializing.
 */
package deezer.search;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.ui.SearchableFragment;
import util.StringUtils;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends SearchableFragment {

    @Override
    public void onResume() {
        super.onResume();

        // When the screen resumes on the final results, the search box is left without focus.
        if (getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            clearSearchFocus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Start with the search history when nothing has been shown yet
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            forwardNavigateToState(SearchState.STATE_HISTORY.getLabel(), createHistoryFragment());
        }
    }

    private AutoCompleteSearchResultsFragment createAutoCompleteFragment(final String query) {
        new StringBuilder().append("getAutoCompleteSearchResultsFragment this [").append(this).append("]");
        AutoCompleteSearchResultsFragment fragment = new AutoCompleteSearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.deezer.extra.search_query", query);
        fragment.setArguments(args);
        return fragment;
    }

    private FinalSearchResultsFragment createFinalResultsFragment(final String query) {
        new StringBuilder().append("getFinalSearchResultsFragment this [").append(this).append("]");
        // Focus is cleared with a delay as soon as a final results fragment is built, so opening
        // the final results always drops the search focus.
        clearSearchFocusDelayed();
        FinalSearchResultsFragment fragment = new FinalSearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.deezer.extra.search_query", query);
        fragment.setArguments(args);
        return fragment;
    }

    private SearchHistoryFragment createHistoryFragment() {
        new StringBuilder().append("getSearchHistoryFragment this [").append(this).append("]");
        return new SearchHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate this [").append(this).append("]");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected String getInitialState2() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected String getStateTag() {
        return "DeezerSearchFragment";
    }

    @Override
    protected List getStates2() {
        List<String> states = new ArrayList<>();

        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            if (state != null) {
                states.add(state.getLabel());
            }
        }

        return states;
    }

    @Override
    protected Map getBackNavigationMap2() {
        Map<String, String> backNavigationMap = new HashMap<>();
        // Back from final results or autocomplete goes to history, and back from history goes to
        // initializing, which has no entry of its own.
        backNavigationMap.put(SearchState.STATE_FINAL_RESULTS.getLabel(), SearchState.STATE_HISTORY.getLabel());
        backNavigationMap.put(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel(), SearchState.STATE_HISTORY.getLabel());
        backNavigationMap.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());

        return backNavigationMap;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer_theme;
    }

    @Override
    protected String getQueryHint() {
        return getString(StringResourceIds.search_hint);
    }

    @Override
    protected void onQueryApplied(String query) {
        // An applied query is searched with a null filter.
        performSearch(query, null);
    }

    @Override
    protected void onQueryChanged(String query) {
        // Whitespace-only text such as "  " is cleared and replaced by the history. An empty
        // string instead takes the else branch below.
        if (StringUtils.isNotEmpty(query) && query.trim().length() == 0) { // The query is blank, so we return to the history fragment

            setQueryText("", false);
            forwardNavigateToState(SearchState.STATE_HISTORY.getLabel(), createHistoryFragment());

        } else { // new text is input, so perform a search
            String currentState = getCurrentState();

            // If we are on the final results, leave them first
            if (currentState.equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
                // Leaving the final results goes back to history, as the back map sets out. The
                // state is then read again so that the checks below see it.
                backNavigate();
                currentState = getCurrentState();
            }

            // If we are not on the autocomplete results, launch a new autocomplete search
            if (!currentState.equals(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel())) {

                // Load the new Fragment into the container; an empty query stays on history
                if (StringUtils.isNotEmpty(query)) {
                    // Example: on history, typing "ab" opens autocomplete for "ab". Typing "abc"
                    // next takes the update branch instead of opening a second fragment.
                    forwardNavigateToState(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel(), createAutoCompleteFragment(query));
                }
            } else { // Already on the autocomplete results, so just update the search query

                // Looked up by the autocomplete state label; if no fragment is found, nothing
                // happens.
                Fragment fragment = findFragmentByTag(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel());

                // If this is null, there is something wrong.
                if (fragment != null) {

                    // If there is a query, update the autocomplete search
                    if (StringUtils.isNotEmpty(query)) {
                        ((AutoCompleteSearchResultsFragment) fragment).updateSearchQuery(query);
                    } else { // no text, go back to history
                        // Deleting all text while on autocomplete returns to history.
                        backNavigate();
                    }
                }
            }
        }
    }

    @Override
    protected void onQuerySubmitted() {
        clearSearchFocusDelayed();
    }

    /**
     * Public so that AutoCompleteSearchResultsFragment can start a full search for a tapped track.
     * Fills the query box and passes the query and filter to DeezerServiceFacade.setCredentials.
     * Then opens a final results fragment for the query, unless the final results are already
     * showing, in which case no new fragment is made.
     */
    public void performSearch(final String query, final String filter) {
        setQueryText(query, false);

        DeezerServiceFacade.getInstance().setCredentials(query, filter);

        String currentState = getCurrentState();

        if (!currentState.equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            forwardNavigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(query));
        }
    }

    private enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_AUTOCOMPLETE_SEARCH("AutoCompleteSearchResultFragment"),
        STATE_FINAL_RESULTS("FullSearchResultsFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
