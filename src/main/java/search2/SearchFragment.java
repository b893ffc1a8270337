package search2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.tidal2.TidalManager;
import app.ui.SearchableFragment;

/**
 * This class implements a fragment that houses all UI components for Search functionality. It
 * also manages the state and navigation for these components The primary purpose of this fragment
 * is aggregation of multiple fragments.
 */
public class SearchFragment extends SearchableFragment {

    /**
     * States used for navigation/state management
     */
    private enum SearchState {

        /**
         * Labels serve as state keys. STATE_PREDICTIVE_SEARCH's label must equal the tag looked up
         * in onQueryChanged.
         */
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment"),
        STATE_FINAL_RESULTS("SearchResultFragment");


        final private String label;

        SearchState(String label) {
            this.label = label;
        }

        /**
         * Method to retrieve the string label (Used for state mapping)
         *
         * @return Label
         */
        public String getLabel() {
            return this.label;
        }
    }


    /* Private methods */
    private SearchResultsFragment createFinalResultsFragment(String searchQuery) {
        new StringBuilder().append("getFinalSearchResultsFragment this [").append(this).append("]");
        // Only the final-results path clears search focus; the predictive path keeps it.
        clearSearchFocusDelayed();

        SearchResultsFragment resultsFragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        // This key must match the one the result fragments read from their arguments.
        args.putString("com.solrovia.garrabex.tidal.extra.search_query", searchQuery); // pass in search query
        resultsFragment.setArguments(args);
        return resultsFragment;
    }


    private SearchResultsFragment createPredictiveSearchFragment(String searchQuery) {
        new StringBuilder().append("getPredictiveSearchResultsFragment this [").append(this).append("]");

        PredictiveSearchResultsFragment resultsFragment = new PredictiveSearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.tidal.extra.search_query", searchQuery); // pass in search query
        resultsFragment.setArguments(args);
        return resultsFragment;
    }

    private SearchHistoryFragment createHistoryFragment() {
        new StringBuilder().append("getSearchHistoryFragment this [").append(this).append("]");
        return new SearchHistoryFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clear the search focus when showing the final results again
        if (getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) clearSearchFocus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first time the view is created does the fragment move from the initial state to
        // history. Later recreations keep whatever state is current.
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            forwardNavigateToState(SearchState.STATE_HISTORY.getLabel(), createHistoryFragment());
        }

        FragmentActivity activity = getActivity();
        // This applies only under an AppCompatActivity. Its layout must contain toolbar_image or
        // setVisibility is called on null.
        if (activity instanceof AppCompatActivity) {
            ImageView v = ((AppCompatActivity) activity).findViewById(ViewIds.toolbar_image);
            v.setVisibility(View.GONE);
        }
    }


    /**
     * Defines the back navigation mapping from each state into the previous one. A back navigation
     * returns the user to the previous state in the stack of available states.
     *
     * @return Map of  <Key: String (FragmentState) - Value: String (FragmentState)
     */
    @Override
    protected Map getBackNavigationMap2() {
        // Back from either final or predictive results always lands on history, never on each
        // other. Back from history returns to the initial state.
        Map<String, String> stateMap = new HashMap<>();

        /// Populate the map. Note that this map has all states ( except the initial state )
        stateMap.put(SearchState.STATE_FINAL_RESULTS.getLabel(), SearchState.STATE_HISTORY.getLabel());
        stateMap.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_HISTORY.getLabel());
        stateMap.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());

        return stateMap;
    }

    /**
     * Provides the theme resource id for this fragment.
     *
     * @return Theme resource id
     */
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tidal_theme;
    }

    /**
     * Needs to be implemented by the fragment to provide the initial state
     *
     * @return The string label for the initial fragment state
     */
    @Override
    protected String getInitialState2() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    /**
     * Needs to be implemented by the fragment to provide a string label used for tagging this fragment
     * for unique identification purposes.
     *
     * @return Tag
     */
    @Override
    protected String getStateTag() {
        return "TidalSearchFragment";
    }

    /**
     * Needs to be implemented by the fragment to provide a list of state labels that represent all
     * available states for this fragment.
     *
     * @return List of string labels for every state
     */
    @Override
    protected List getStates2() {
        // The order follows enum declaration order, since EnumSet iterates in that order.
        List<String> stateList = new ArrayList<>();

        // Note: The list is assumed to have all the enum elements
        Iterator<SearchState> iter = EnumSet.allOf(SearchState.class).iterator();

        while (iter.hasNext()) stateList.add(iter.next().getLabel());

        return stateList;
    }

    @Override public void onQueryApplied(String query) {
        setQueryText(query, false);

        TidalManager tidal = TidalManager.getInstance();
        // Every applied query goes to syncUserCredentials with the current user id, even when
        // final results are already showing.
        tidal.syncUserCredentials(query, TidalApi.getInstance().getUserId());


        String state = getCurrentState();
        // A new results fragment is pushed only from other states. On final results nothing is
        // pushed and the existing fragment stays.
        if (!state.equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            forwardNavigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(query));
        }
    }

    @Override protected void onQueryChanged(String query) {
        // Leave the final results before showing predictive results
        String state = getCurrentState();
        if (state.equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            // Per the back map this lands on history, so the check below pushes a fresh predictive
            // fragment.
            backNavigate();

            state = getCurrentState();
        }

        if (!state.equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), (createPredictiveSearchFragment(query)));
        } else {
            // This tag equals STATE_PREDICTIVE_SEARCH's label.
            Fragment f = findFragmentByTag("PredictiveSearchResultFragment");
            if (f != null) {
                // An empty query leaves predictive results and returns to history.
                if (!TextUtils.isEmpty(query)) {
                    // notify receiver
                    PredictiveSearchResultsFragment psrf = (PredictiveSearchResultsFragment) f;
                    psrf.updateQuery(query);
                } else {
                    backNavigate();
                }
            }
        }

    }

    @Override protected void onQuerySubmitted() {
        // Focus is released with a delay, as on the final-results path.
        clearSearchFocusDelayed();
    }
}
