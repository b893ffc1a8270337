/*
 * Hosts the station search screen as a small state machine of child fragments. Each SearchState
 * label serves as a state tag, and the base class moves between them with forwardNavigateToState
 * and backNavigate, starting from the initializing state that onViewCreated replaces with the
 * empty view. Typing moves to predictive search with an AutoCompleteSearchResultFragment, or feeds
 * new text to the one already shown; applying a query moves to final results. In a PandoraActivity
 * it recolors the action bar and status bar and zeros the toolbar's content inset, which onStop
 * puts back.
 */
package app.pandora.search;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.pandora.ui.PandoraActivity;
import app.ui.SearchableFragment;
import app.ui.Toggleable;
import util.StringUtils;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PandoraSearchFragment extends SearchableFragment implements Toggleable {

    /**
     * onQueryChanged finds the autocomplete child by a tag string equal to the
     * STATE_PREDICTIVE_SEARCH label, so the two strings have to stay equal.
     */
    private enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_EMPTY_VIEW("CreateStationEmptyViewFragment"),
        STATE_PREDICTIVE_SEARCH("AutoCompleteSearchResultFragment"),
        STATE_FINAL_RESULTS("SearchResultFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The toolbar inset is saved in onViewCreated before it is zeroed and restored in onStop; it
     * stays 0 until the first save.
     */
    private int originalContentInset = 0;

    private AutoCompleteSearchResultFragment createAutocompleteFragment(String query) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("getAutocompleteSearchResultsFragment this [");
        stringBuilder.append(this);
        stringBuilder.append("]");

        AutoCompleteSearchResultFragment acsrf = new AutoCompleteSearchResultFragment();
        // Child fragments read add_variety and station_token from their arguments. Starting from
        // getArguments() carries over whatever of those it holds, and only the query is set here.
        Bundle autocompleteFragmentArguments = getArguments() != null ? getArguments() : new Bundle();
        autocompleteFragmentArguments.putString("com.solrovia.garrabex.pandora.extra.search_query", query);
        acsrf.setArguments(autocompleteFragmentArguments);
        return acsrf;
    }

    private SearchResultFragment createFinalResultsFragment(String query) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("getFinalSearchResultsFragment this [");
        stringBuilder.append(this);
        stringBuilder.append("]");

        // A null query still builds the fragment but leaves the search focus in place.
        if (query != null) {
            clearSearchFocusDelayed();
        }

        SearchResultFragment srf = new SearchResultFragment();
        // Same argument handling as the autocomplete child: the query is put into the host's own
        // arguments bundle when one exists, so that bundle also holds the latest query.
        Bundle autocompleteFragmentArguments = getArguments() != null ? getArguments() : new Bundle();
        autocompleteFragmentArguments.putString("com.solrovia.garrabex.pandora.extra.search_query", query);
        srf.setArguments(autocompleteFragmentArguments);
        return srf;
    }

    private SearchEmptyViewFragment createEmptyViewFragment() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("getSearchEmptyViewFragment this [");
        stringBuilder.append(this);
        stringBuilder.append("]");
        return new SearchEmptyViewFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isVisible()) {
            clearSearchFocus();
        }
    }

    @Override
    public void onStop() {
        Activity activity = getActivity();
        if (activity instanceof PandoraActivity) {
            Toolbar toolbar = (Toolbar) activity.findViewById(ViewIds.toolbar);
            // Restores the saved inset under the same PandoraActivity condition under which
            // onViewCreated zeroed it.
            toolbar.setContentInsetStartWithNavigation(originalContentInset);
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view replaces the initializing state only when the state is still
        // initializing; for any other current state the existing child stays.
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            forwardNavigateToState(SearchState.STATE_EMPTY_VIEW.getLabel(), createEmptyViewFragment());
        }
        Activity activity = getActivity();
        if (activity instanceof PandoraActivity) {
            PandoraActivity pandoraActivity = (PandoraActivity) activity;
            ActionBar actionBar = pandoraActivity.getSupportActionBar();
            if (actionBar != null) {

                // One colour is applied to both the status bar and the action bar background, so
                // they match.
                int actionBarColour = ContextCompat.getColor(requireContext().getApplicationContext(), StringIds.searchBarColor);

                requireActivity().getWindow().setStatusBarColor(actionBarColour);
                actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColour));
                View actionBarView = actionBar.getCustomView();
                // When a custom action bar view exists, its search_view is stretched to full
                // width: the layout params are changed and then applied back with setLayoutParams.
                if (actionBarView != null) {
                    SearchView searchView = (SearchView) actionBarView.findViewById(ViewIds.search_view);
                    ViewGroup.LayoutParams params = searchView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    searchView.setLayoutParams(params);
                    searchView.requestLayout();
                }
            }

            Toolbar toolbar = (Toolbar) pandoraActivity.findViewById(ViewIds.toolbar);
            // The original inset must be read before it is set to 0. onStop puts this value back.
            originalContentInset = toolbar.getContentInsetStartWithNavigation();
            toolbar.setContentInsetStartWithNavigation(0);
        }
    }

    @Override
    protected String getStateTag() {
        return "PandoraCreateStationFragment";
    }

    @Override
    protected String getInitialState2() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected List<String> getStates2() {
        // create state tags from enums
        List<String> stateTags = new ArrayList<>();
        // EnumSet.allOf iterates in declaration order, so the tags come out as initializing,
        // empty, predictive, final.
        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            stateTags.add(state.getLabel());
        }
        return stateTags;
    }

    @Override
    protected Map<String, String> getBackNavigationMap2() {
        // both result states go back to the empty view, the empty view to initializing
        Map<String, String> backNavigationMap = new HashMap();
        backNavigationMap.put(SearchState.STATE_FINAL_RESULTS.getLabel(), SearchState.STATE_EMPTY_VIEW.getLabel());
        backNavigationMap.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_EMPTY_VIEW.getLabel());
        backNavigationMap.put(SearchState.STATE_EMPTY_VIEW.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        return backNavigationMap;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.searchTheme;
    }

    @Override
    protected String getQueryHint() {
        return getString(StringResourceIds.searchQueryHint);
    }

    @Override
    public void onQueryApplied(String query) {
        // When the screen is already in final results, nothing new is navigated to, and the
        // existing child keeps the query it was built with.
        setQueryText(query, false);
        if (!getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            forwardNavigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(query));
        }
    }

    @Override
    protected void onQueryChanged(String query) {
        // From final results the flow first steps back, to the empty view per the back map, so
        // that the next check can move forward to predictive search.
        if (getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            backNavigate();
        }
        String state = getCurrentState();
        // Example: typing "ro" on the empty view creates an autocomplete child with "ro". Typing
        // "roc" next finds that child and calls updateQuery. Clearing the text navigates back to
        // the empty view.
        if (!state.equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createAutocompleteFragment(query));
        } else {
            Fragment fragment = findFragmentByTag("AutoCompleteSearchResultFragment");
            // If no child is found under that tag, the change is dropped.
            if (fragment != null) {
                if (StringUtils.isNotEmpty(query)) {
                    ((AutoCompleteSearchResultFragment) fragment).updateQuery(query);
                } else {
                    backNavigate();
                }
            }
        }
    }

    @Override
    protected void onQuerySubmitted() {
        clearSearchFocusDelayed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // PandoraApi is initialized only while the menu is visible.
        if (isMenuVisible()) {
            PandoraApi.getInstance().initialize();
        }
    }
}
