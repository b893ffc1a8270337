/*
 * Veltabex search screen run as a state machine of child fragments, where each state's label is
 * also the tag of the fragment shown for it. Once the view is created, the screen moves from
 * initializing to search history. Typing more than one non-blank character opens auto-complete
 * results, and applying a query runs performSearch and opens final results. getBackNavigationMap2
 * tells the base class which state each one goes back to. The screen also hides the action bar
 * image and changes the search text cursor through reflection.
 */
package app.veltabex.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.SearchableFragment;

/**
 * Fragment for Veltabex search.
 *
 */
public class VeltabexSearchFragment extends SearchableFragment
{
    /**
     * The labels are the state names and fragment tags given to the base class, so they must stay
     * distinct and must match the keys and values of the back navigation map.
     */
    private enum SearchState
    {
        STATE_INITIALIZING("SearchInitializingFragment"),

        STATE_HISTORY("SearchHistoryFragment"),

        STATE_AUTOCOMPLETE_SEARCH("AutoCompleteSearchResultFragment"),

        STATE_FINAL_RESULTS("SearchResultsFragment");

        private final String label;

        private SearchState(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return label;
        }
    }

    @Override
    protected String getStateTag()
    {
        return "SearchFragment";
    }

    @Override
    protected List getStates2()
    {
        List<String> states = new ArrayList<>();
        // EnumSet.allOf iterates in declaration order, so the list is initializing, history,
        // auto-complete, final results.
        for (SearchState state : EnumSet.allOf(SearchState.class))
        {
            states.add(state.getLabel());
        }
        return states;
    }

    @Override
    protected String getInitialState2()
    {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected String getQueryHint()
    {
        return getString(StringResourceIds.veltabexSearchHint);
    }

    @Override
    protected void onQueryApplied(String query)
    {
        // Applying a query skips auto-complete and goes straight to final results.
        performSearch(query);
    }

    @Override
    protected void onQueryChanged(String queryText)
    {
        // Example: from history, typing "ab" (two characters after trimming) opens auto-complete
        // for "ab". Typing "abc" then only updates that fragment, and shortening to "a" goes back
        // to history through the back map.
        String state = getCurrentState();

        // Leave the final results before showing auto-complete results
        if (state.equals(SearchState.STATE_FINAL_RESULTS.getLabel()))
        {
            backNavigate();
            // Read again because backNavigate moves final results back to history, and the checks
            // below need the new state.
            state = getCurrentState();
        }

        // A query of one non-blank character or fewer never opens auto-complete. The check below
        // uses the same threshold to leave it.
        if (!state.equals(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel()) && queryText.trim().length() > 1)
        {
            forwardNavigateToState(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel(), createAutoCompleteFragment(queryText));
        }
        else
        {
            // Looked up by tag. The cast holds because this tag's fragment is only ever built by
            // createAutoCompleteFragment here.
            Fragment autoCompleteFragment = findFragmentByTag(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel());

            if (autoCompleteFragment != null)
            {
                if (TextUtils.isEmpty(queryText) || queryText.trim().length() <= 1)
                {
                    backNavigate();
                }
                else
                {
                    ((VeltabexAutoCompleteResultsFragment) autoCompleteFragment).setSearchQuery(queryText);
                }
            }
        }
    }

    @Override
    protected void onQuerySubmitted()
    {
        clearSearchFocusDelayed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity)
        {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

            // Assumes the activity layout has this image view; it is hidden for the search screen.
            ImageView icon = (ImageView) appCompatActivity.findViewById(ViewIds.actionBarImage);
            icon.setVisibility(View.GONE);

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if(null != actionBar)
            {
                View searchView = actionBar.getCustomView().findViewById(ViewIds.actionBarSearchView);
                // Inner text field of the AppCompat SearchView, found by its androidx id.
                AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
                try
                {
                    // Sets TextView's private mCursorDrawableRes field to 0 by reflection. If the
                    // field is missing or can't be accessed, the exception is printed and view
                    // setup continues with the default cursor.
                    Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    mCursorDrawableRes.set(searchTextView, 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        String state = getCurrentState();
        // Only a fresh screen in the initializing state moves to history; a fragment recreated in
        // another state stays in that state.
        if (state.equals(SearchState.STATE_INITIALIZING.getLabel()))
        {
            forwardNavigateToState(SearchState.STATE_HISTORY.getLabel(), createSearchHistoryFragment());
        }

    }

    @Override
    protected int getThemeResId()
    {
        return ResourceIdsSetSeven.searchTheme;
    }

    @Override
    protected Map getBackNavigationMap2()
    {
        // Example: back from final results or from auto-complete lands on history, and back from
        // history goes to initializing. Initializing has no entry.
        Map<String, String> backNavigationMap = new HashMap<>();
        backNavigationMap.put(SearchState.STATE_FINAL_RESULTS.getLabel(), SearchState.STATE_HISTORY.getLabel());
        backNavigationMap.put(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel(), SearchState.STATE_HISTORY.getLabel());
        backNavigationMap.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        return backNavigationMap;
    }

    /**
     * Performs a search with the query provided.  This will insert the search term into the search bar,
     * record it as a recent search and transition to the {@link SearchState#STATE_FINAL_RESULTS}.
     *
     * @param queryText The String query to search.
     */
    public void performSearch(String queryText)
    {
        setQueryText(queryText, false);

        VeltabexManager.getInstance().setCredentials(queryText, VeltabexManager.getInstance().getUserId());

        String state = getCurrentState();
        // If final results are already showing, only the query text is updated and no second
        // results fragment is created.
        if (!state.equals(SearchState.STATE_FINAL_RESULTS.getLabel()))
        {
            forwardNavigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(queryText));
        }
    }

    private SearchHistoryFragment createSearchHistoryFragment()
    {
        String prefix = "getSearchHistoryFragment this [";
        new StringBuilder().append(prefix).append(this).append("]");
        return new SearchHistoryFragment();
    }

    private Fragment createFinalResultsFragment(String query)
    {
        String prefix = "getFinalSearchResultsFragment this [";
        new StringBuilder().append(prefix).append(this).append("]");
        // Runs for every final results fragment that is built, so the search field loses focus
        // whenever results open.
        clearSearchFocusDelayed();

        Fragment fragment = new VeltabexSearchResultFragment();
        Bundle args = new Bundle();
        // Uses the same extra key that VeltabexAutoCompleteResultsFragment reads.
        args.putString("com.solrovia.garrabex.veltabex.extra.search_query", query);
        fragment.setArguments(args);
        return fragment;
    }

    private Fragment createAutoCompleteFragment(String q)
    {
        String prefix = "getAutoCompleteSearchResultsFragment this [";
        new StringBuilder().append(prefix).append(this).append("]");

        Fragment fragment = new VeltabexAutoCompleteResultsFragment();
        Bundle args = new Bundle();
        // This key must match the one read in VeltabexAutoCompleteResultsFragment.onCreate.
        args.putString("com.solrovia.garrabex.veltabex.extra.search_query", q);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On returning to final results, focus is cleared from the search field again.
        String currentState = getCurrentState();
        if (currentState.equals(SearchState.STATE_FINAL_RESULTS.getLabel()))
        {
            clearSearchFocus();
        }
    }
}
