/*
 * Hosts the search screen as a small state machine of three states, each named by a fragment
 * label: initializing, history and predictive search. When the activity is created, the screen
 * moves from initializing to the history list. A query of two or more characters moves it forward
 * to a SearchResultFragment, and later text changes are passed to that fragment. Cutting the text
 * to one character or less navigates back. The back map sends predictive search to history and
 * history to initializing.
 */
package app.tunein.search;

import android.os.BaseBundle;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.tunein.TuneInManager;
import app.ui.SearchableFragment;
import util.StringUtils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TuneInSearchFragment extends SearchableFragment {
    public static final Companion companion = new Companion(null);

    public enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("SearchResultFragment");
        
        private static final EnumEntries<SearchState> entries = EnumEntriesKt.enumEntries(values());
        private final String label;

        private SearchState(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    private final SearchResultFragment createPredictiveSearchFragment(String searchQuery) {
        StringBuilder sb = new StringBuilder();
        sb.append("getPredictiveSearchResultsFragment this [");
        sb.append(this);
        sb.append("]");
        SearchResultFragment searchResultFragment = new SearchResultFragment();
        Bundle bundle = new Bundle();
        // The query goes under the same extra key that SearchResultFragment.onCreate reads.
        bundle.putString("com.solrovia.garrabex.tunein.extras.search_query", searchQuery);
        searchResultFragment.setArguments(bundle);
        return searchResultFragment;
    }

    private final SearchHistoryFragment createSearchHistoryFragment() {
        StringBuilder sb = new StringBuilder();
        sb.append("getSearchHistoryFragment this [");
        sb.append(this);
        sb.append("]");
        return new SearchHistoryFragment();
    }

    @Override
    protected Map<String, String> getBackNavigationMap2() {
        HashMap hashMap = new HashMap();
        hashMap.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_HISTORY.getLabel());
        hashMap.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        return hashMap;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tuneInSearchTheme;
    }

    @Override
    protected String getInitialState2() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected String getStateTag() {
        return "TuneInSearchFragment";
    }

    @Override
    protected List<String> getStates2() {
        ArrayList arrayList = new ArrayList();
        // Labels come out in declaration order, since EnumSet iterates by ordinal: initializing,
        // history, then predictive search.
        Iterator it = EnumSet.allOf(SearchState.class).iterator();
        while (it.hasNext()) {
            arrayList.add(((SearchState) it.next()).getLabel());
        }
        return arrayList;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Only a screen still in the initializing state is moved to history; any other current
        // state is left as is.
        if (Intrinsics.areEqual(getCurrentState(), SearchState.STATE_INITIALIZING.getLabel())) {
            forwardNavigateToState(SearchState.STATE_HISTORY.getLabel(), createSearchHistoryFragment());
        }
        BaseBundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("com.solrovia.garrabex.tunein.extras.search_query")) {
            String string = requireArguments().getString("com.solrovia.garrabex.tunein.extras.search_query");
            // This throws if the key is present but maps to null.
            Intrinsics.checkNotNull(string);
            onQueryApplied(string);
        }
    }

    @Override
    protected void onQueryApplied(String searchQuery) {
        Intrinsics.checkNotNullParameter(searchQuery, "searchQuery");
        // Queries shorter than two characters are ignored. Navigation to results happens only when
        // the screen isn't already there, but the query is saved and the text set in either case.
        if (searchQuery.length() > 1) {
            setQueryText(searchQuery, false);
            if (!Intrinsics.areEqual(getCurrentState(), SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
                forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveSearchFragment(searchQuery));
            }
            TuneInManager.Companion.getInstance().saveSearch(searchQuery);
            setQueryText(searchQuery, false);
        }
    }

    @Override
    protected void onQuerySubmitted() {
        clearSearchFocusDelayed();
    }

    @Override
    protected void onQueryChanged(String newText) {
        Fragment findFragmentByTag;
        Intrinsics.checkNotNullParameter(newText, "newText");
        // Example: typing "ab" from history navigates to results with "ab". Typing "abc" there
        // hands it to the existing fragment through setSearchText, and deleting back to "a"
        // navigates back.
        if (!Intrinsics.areEqual(getCurrentState(), SearchState.STATE_PREDICTIVE_SEARCH.getLabel()) && newText.length() > 1) {
            forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveSearchFragment(newText));
        } else if ((findFragmentByTag = findFragmentByTag("SearchResultFragment")) != null) {
            if (!StringUtils.hasText(newText) || newText.length() <= 1) {
                backNavigate();
            } else {
                ((SearchResultFragment) findFragmentByTag).setSearchText(newText);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
