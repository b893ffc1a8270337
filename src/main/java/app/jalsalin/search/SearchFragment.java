/*
 * Runs the search screen as a state machine whose states are the SearchState labels. It starts in
 * the initializing state. onViewCreated then moves forward to the history screen in search mode or
 * to a more-results screen otherwise, and the query callbacks push or refresh the predictive
 * results screen. getBackNavigationMap2 defines the back steps: more results to predictive,
 * predictive to history, and history to initializing. Queries applied in search mode are saved in
 * the background. The predictive fragment is found through a tag equal to its state label.
 */
package app.jalsalin.search;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;

import app.ui.SearchableFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that handle the integration of the search flow.
 */
public class SearchFragment extends SearchableFragment {

    private Fragment newHistoryFragment() {
        return new JalsaLinSearchHistoryFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String currentState = getCurrentState();
        // Runs only while the current state is the initializing one, so a view created again in
        // any other state does not push a second fragment.
        if (SearchState.STATE_INITIALIZING.getLabel().equals(currentState)) {
            // Determine if we are searching or starting to display more result
            // fragment.
            if (isSearchMode()) {
                forwardNavigateToState(SearchState.STATE_SEARCH_HISTORY.getLabel(), newHistoryFragment());
            } else {
                forwardNavigateToState(SearchState.STATE_MORE_RESULT.getLabel(), newMoreResultFragment());
            }

        }

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                View v = actionBar.getCustomView().findViewById(ViewIds.search_view);
                AutoCompleteTextView searchView = v.findViewById(androidx.appcompat.R.id.search_src_text);
                // Remove the search cursor view
                try {
                    // Reflection sets TextView's private mCursorDrawableRes field on the search
                    // text to 0. Any exception, such as the field not existing, is swallowed, so
                    // view creation carries on without the change.
                    Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
                    cursorField.setAccessible(true);
                    cursorField.set(searchView, 0);
                } catch (Exception e) {
                }
            }
        }
    }

    private enum SearchState {

        /**
         * The labels serve both as state names and, for the predictive state, as the fragment tag
         * that onQueryChanged looks up.
         */
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_MORE_RESULT("SearchMoreResultFragment"),
        STATE_SEARCH_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    protected Fragment newMoreResultFragment() {
        Fragment moreResult = new MoreSearchResultsFragment();
        Bundle args = new Bundle();
        // The more-results fragment always receives is_search true, whatever isSearchMode returns.
        args.putBoolean("com.solrovia.garrabex.jalsalin.extra.is_search", true);
        moreResult.setArguments(args);
        return moreResult;
    }

    private Fragment newPredictiveFragment(String query) {
        Fragment fragment = new PredictiveSearchResultFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.jalsalin.extra.search_query", query);
        // is_search follows isSearchMode, and it decides whether podcast and station top hits get
        // a header in the predictive fragment.
        args.putBoolean("com.solrovia.garrabex.jalsalin.extra.is_search", isSearchMode());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.search_theme;
    }

    @Override
    protected String getInitialState2() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected List getStates2() {
        List<String> states = new ArrayList<>();
        // EnumSet.allOf iterates in declaration order, so the list reads initializing, more
        // result, history, predictive.
        for (SearchState searchState : EnumSet.allOf(SearchState.class)) {
            states.add(searchState.getLabel());
        }
        return states;
    }

    @Override
    protected Map getBackNavigationMap2() {
        // The initializing state has no entry, so it has no back target here.
        final Map<String, String> map = new HashMap<>();
        map.put(SearchState.STATE_SEARCH_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        map.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_SEARCH_HISTORY.getLabel());
        map.put(SearchState.STATE_MORE_RESULT.getLabel(), SearchState.STATE_PREDICTIVE_SEARCH.getLabel());
        return map;
    }

    @Override
    protected String getStateTag() {
        return "JalsaLinSearchFragment";
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        return ApplicationSingleton.combineResources(getResources(),
                ApplicationSingleton.resolveThemeResourceId(getAttachedContext(), AttrIds2.navigation_icon_color),
                ResourceIds.search_navigation_icon);
    }

    protected boolean isSearchMode() {
        return true;
    }

    protected boolean isMoreResultState() {
        return SearchState.STATE_MORE_RESULT.getLabel().equals(getCurrentState());
    }

    @Override
    protected void onQueryApplied(String query) {
        // Show the predictive search results if we are not in that state
        if (!SearchState.STATE_PREDICTIVE_SEARCH.getLabel().equals(getCurrentState())) {
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), newPredictiveFragment(query));
        }

        if (isSearchMode()) {
            // Save the search
            JalsaLinManager.getInstance().saveInBackground(query);
        }

        setQueryText(query, false);
    }

    @Override
    protected void onQueryChanged(String query) {
        final String currentState = getCurrentState();
        // For example, "a " trims to length 1 and is not pushed, so it falls to the else branch.
        // There, a predictive fragment that already exists is closed, while "ab" would push or
        // refresh the predictive results.
        if (!SearchState.STATE_PREDICTIVE_SEARCH.getLabel().equals(currentState) && query.trim().length() > 1) {
            // Display predictive search results when the text is longer than one character
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), newPredictiveFragment(query));
        } else {
            // Update the search result
            Fragment searchSuggestion = findFragmentByTag("PredictiveSearchResultFragment");
            if (searchSuggestion != null) {
                if (!TextUtils.isEmpty(query) && query.trim().length() > 1) {
                    // The arguments are updated as well, so a fragment recreated later reads the
                    // new query in onCreate.
                    Bundle args = searchSuggestion.getArguments();
                    if (args != null) {
                        // The arguments are updated as well, so a fragment recreated later reads
                        // the new query in onCreate.
                        args.putString("com.solrovia.garrabex.jalsalin.extra.search_query", query);
                    }
                    ((PredictiveSearchResultFragment) searchSuggestion).setSearchQuery(query);
                } else {
                    // Hide the predictive search result by returning to the previous state
                    backNavigate();
                }
            }
        }
    }

    @Override
    protected void onQuerySubmitted() {
        clearSearchFocusDelayed();
    }
}
