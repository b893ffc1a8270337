/*
 * Runs a media search screen that swaps child fragments keyed by state tags. It starts in an
 * initial state, moves forward to a history list once its view exists, and moves to a results
 * fragment when a non-empty query is typed or applied. The overrides give SearchableFragment the
 * state tags, the initial state and the back map. The query callbacks move between states with
 * forwardNavigateToState and backNavigate. Applied queries are also recorded in the shared
 * MediaBrowser search history.
 */
package app.search2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dialog2.MediaBrowser;
import app.ui.SearchableFragment;
import util.StringUtils;

public class MediaSearchFragment extends SearchableFragment {
    /**
     * Each constant's toString returns its fragment tag. Those tag strings, not the enum names,
     * are what state checks compare and what findFragmentByTag looks up.
     */
    public static enum SearchFragmentState {
        INITIAL_STATE("media_browser_initial_fragment_tag"), HISTORY_STATE("media_browser_history_fragment_tag"), SEARCH_STATE(
                "media_browser_search_fragment_tag");

        private final String tag;

        private SearchFragmentState(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return tag;
        }
    }

    @Override
    public void onAttach(Context activity) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(activity);
    }

    @Override
    protected String getStateTag() {
        return MediaSearchFragment.class.getSimpleName();
    }

    @Override
    protected List getStates2() {
        List states = new ArrayList();
        // EnumSet.allOf iterates in declaration order, so the list is the initial, history and
        // search tags in that order.
        EnumSet<SearchFragmentState> searchFragmentStates = EnumSet.allOf(SearchFragmentState.class);
        for (SearchFragmentState state : searchFragmentStates) {
            states.add(state.toString());
        }
        return states;
    }

    @Override
    protected Map getBackNavigationMap2() {
        Map stateNavigationMap = new HashMap();
        // Only the search state has a back target, which leads from results to the initial tag; no
        // other state has an entry.
        stateNavigationMap.put(SearchFragmentState.SEARCH_STATE.toString(), SearchFragmentState.INITIAL_STATE.toString());
        return stateNavigationMap;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The history fragment is pushed only from the initial state. If the current state is
        // already history or search, nothing new is added.
        if (getCurrentState().equals(SearchFragmentState.INITIAL_STATE.toString())) {
            forwardNavigateToState(SearchFragmentState.HISTORY_STATE.toString(), createHistoryFragment());
        }
    }

    @Override
    protected void onQuerySubmitted() {
        clearSearchFocusDelayed();
    }

    @Override
    protected void onQueryChanged(String query) {
        // In the history state, typing "a" pushes a results fragment for "a". Once in the search
        // state, typing "ab" hands "ab" to the existing results fragment, and clearing the text to
        // "" goes back. With no results fragment found, nothing happens.
        if (!getCurrentState().equals(SearchFragmentState.SEARCH_STATE.toString()) && StringUtils.isNotEmpty(query)) {
            forwardNavigateToState(SearchFragmentState.SEARCH_STATE.toString(), createSearchFragment(query));
        } else {
            Fragment fragment = findFragmentByTag(SearchFragmentState.SEARCH_STATE.toString());
            if (fragment != null) {
                if (StringUtils.isEmpty(query)) {
                    backNavigate();
                } else {
                    ((SearchResultFragment) fragment).onQuerySubmit(query);
                }
            }
        }
    }

    public void showFinalSearchResults(String query) {
        new StringBuilder().append("showFinalSearchResults this [").append(this).append("]");
        clearSearchFocusDelayed();
        // Results are pushed only when not already showing, so repeated applies reuse the same
        // results fragment.
        if (!getCurrentState().equals(SearchFragmentState.SEARCH_STATE.toString())) {
            forwardNavigateToState(SearchFragmentState.SEARCH_STATE.toString(), createSearchFragment(query));
        }
        MediaBrowser.getInstance().updateSearchHistory(query);
        setQueryText(query, false);
    }

    @Override
    protected void onQueryApplied(String query) {
        showFinalSearchResults(query);
    }

    private SearchResultFragment createSearchFragment(String query) {
        SearchResultFragment searchFragment = new SearchResultFragment();
        Bundle args = new Bundle();
        // The query reaches the new fragment through its arguments bundle under this key.
        args.putString("com.solrovia.garrabex.mediabrowser_extra_search_query", query);
        searchFragment.setArguments(args);
        return searchFragment;
    }

    private SearchHistoryFragment createHistoryFragment() {
        return new SearchHistoryFragment();
    }

    @Override
    protected String getInitialState2() {
        return SearchFragmentState.INITIAL_STATE.toString();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.mediaSearchTheme;
    }

}
