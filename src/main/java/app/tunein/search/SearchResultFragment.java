/*
 * Shows search results for a query in a browse list. The query comes from the fragment arguments
 * or from setSearchText. Loading is started through the view model rather than a background task.
 * Results arrive through the view model's search LiveData: an observer registered when the content
 * view is created turns each posted result set into a broadcast. toItemList flattens a result set
 * into rows: a text or header row per item, then its children, then a "more" row where the item
 * offers a more link.
 */
package app.tunein.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import app.tunein.TuneInSection;

import browse.ui.AbsBrowseFragment;

import com.solrovia.garrabex.OneShotValue;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tunein.models.Child;
import com.solrovia.garrabex.sdk.tunein.models.Item;
import com.solrovia.garrabex.sdk.tunein.models.Pivots;
import com.solrovia.garrabex.sdk.tunein.models.SearchDataSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import util.StringUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class SearchResultFragment extends AbsBrowseFragment {
    public static final Companion companion = new Companion(null);
    /**
     * Never null: it starts empty, and onCreate turns a missing argument into the empty string.
     */
    private String searchQuery = "";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    protected String getDataKey() {
        // Uses the class's simple name, "SearchResultFragment", as the data key.
        String simpleName = SearchResultFragment.class.getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName, "getSimpleName(...)");
        return simpleName;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tunein.search_load_success_intent_action";
    }

    @Override
    protected int getResultCount(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        return 0;
    }

    @Override
    protected Object getSavedResultSet() {
        // The saved result set is whatever the view model's search LiveData currently holds, or
        // null when nothing has been posted.
        return getSearchDataSet();
    }

    @Override
    protected TuneInSection getContentType() {
        return null;
    }

    @Override
    protected String getSectionUrl() {
        return null;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tunein.search_load_failed_intent_action";
    }

    @Override
    protected boolean isTopLevel() {
        return false;
    }

    protected int getTitleResId() {
        return -1;
    }

    @Override
    protected void onSectionSelected(String section) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            // Only the search-query extra is read, and when the arguments exist but lack it, the
            // query becomes empty.
            String string = requireArguments().getString("com.solrovia.garrabex.tunein.extras.search_query");
            this.searchQuery = string != null ? string : "";
        }
    }

    /**
     * AbsBrowseFragment (Kotlin) declares this hook with AdapterView<?>, which javac does not take
     * as implementing MediaListFragment's raw-typed one; this passes the click on unchanged.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        super.onListItemClick(parent, view, position, id, item);
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int start, int count) {
        // No task is created: the search is started through the view model, and its results come
        // back through the LiveData observed in observeSearchResults. The start and count
        // arguments go unused.
        getViewModel().searchStations(this.searchQuery, true);
        return null;
    }

    private final SearchDataSet getSearchDataSet() {
        OneShotValue value = (OneShotValue) getViewModel().getSearchData().getValue();
        // Null until the LiveData has been given a value.
        if (value != null) {
            return (SearchDataSet) value.getValue();
        }
        return null;
    }

    @Override
    protected void onListScrollStateChanged(AbsListView absListView, int i) {
        Object systemService = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder iBinder = null;
        // A service of any other type is treated as absent, so the keyboard is left alone.
        if (!(systemService instanceof InputMethodManager)) {
            systemService = null;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) systemService;
        // State 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL, so the keyboard is hidden as soon as
        // the user starts dragging the list while it accepts text. With no list, the window token
        // stays null.
        if (i == 1 && inputMethodManager != null && inputMethodManager.isAcceptingText()) {
            if (absListView != null) {
                iBinder = absListView.getWindowToken();
            }
            inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
        }
    }

    public final void setSearchText(String newText) {
        Intrinsics.checkNotNullParameter(newText, "newText");
        // Queries of one character or none are ignored, the same threshold TuneInSearchFragment
        // uses: "a" does nothing, while "ab" cancels the running load, stores the query and
        // reloads the list.
        if (newText.length() > 1) {
            cancelBackgroundTask();
            this.searchQuery = newText;
            reloadListView();
        }
    }

    private final void observeSearchResults() {
        LiveData searchResults = getViewModel().getSearchData();
        // Observing with the view's lifecycle owner ties the observer to the view, so LiveData
        // drops it when the view is destroyed. A new one is registered each time createContentView
        // runs.
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        // Clears the list and broadcasts each newly delivered result set
        final class SearchResultsObserver extends Lambda implements Function1 {
            SearchResultsObserver() {
                super(1);
            }

            public final void onResult(OneShotValue oneShotValue) {
                // A null wrapper and a null consumed value are both skipped.
                if (oneShotValue != null) {
                    SearchDataSet searchDataSet = (SearchDataSet) oneShotValue.consume();
                    if (searchDataSet != null) {
                        SearchResultFragment fragment = SearchResultFragment.this;
                        fragment.setItems2(new ArrayList<>());
                        // The rows are emptied before the new set is announced, and the broadcast
                        // uses the action returned by getResultAction.
                        Intent intent = new Intent(fragment.getResultAction());
                        intent.putExtra("ResultSet", searchDataSet);
                        // The whole result set arrives in one broadcast, so it is flagged as
                        // having no more data.
                        intent.putExtra("NoMoreData", true);
                        fragment.getLocalBroadcastManager().sendBroadcast(intent);
                    }
                }
            }

            @Override
            public Object invoke(Object obj) {
                onResult((OneShotValue) obj);
                // Unit is the result Kotlin's Function1 expects from a function with no value.
                return Unit.INSTANCE;
            }
        }
        searchResults.observe(viewLifecycleOwner, new ObserverWrapper(new SearchResultsObserver()));
    }

    @Override
    protected View createContentView(Context context, ViewGroup viewGroup, Bundle bundle) {
        observeSearchResults();
        return super.createContentView(context, viewGroup, bundle);
    }

    @Override
    protected List<Object> toItemList(Object obj) {
        ListItemConfig listItemConfig;
        Intrinsics.checkNotNullParameter(obj, "dataSet");
        // Row dividers are switched off each time a result set is turned into rows.
        getListView().setDivider(null);
        ArrayList arrayList = new ArrayList();
        if (obj instanceof SearchDataSet) {
            SearchDataSet searchDataSet = (SearchDataSet) obj;
            // This is true exactly when the items array is empty, so an empty set yields no rows.
            if ((!(searchDataSet.getItems().length == 0)) ^ true) {
                return arrayList;
            }
            // A lone "Prompt" item with no children is a message, not a result: its title becomes
            // the empty-list text, loading is cancelled and no rows are returned.
            if (searchDataSet.getItems().length == 1 && Intrinsics.areEqual(searchDataSet.getItems()[0].getType(), "Prompt") && searchDataSet.getItems()[0].getChildCount() < 1) {
                setEmptyMessage(searchDataSet.getItems()[0].getTitle());
                cancelBackgroundTask();
                resetEmptyView();
                return new ArrayList();
            }
            for (Item item : searchDataSet.getItems()) {
                String title = item.getTitle();
                // "Prompt" items become plain text rows, and every other item becomes an
                // underlined header row that can't be checked.
                if (Intrinsics.areEqual(item.getType(), "Prompt")) {
                    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                } else {
                    listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                    listItemConfig.setCheckable(false);
                }
                // An empty or missing title leaves the row's title unset.
                if (StringUtils.isNotEmpty(title)) {
                    listItemConfig.setTitle(title);
                }
                arrayList.add(listItemConfig);
                if (item.getChildCount() > 0) {
                    Pivots pivots = item.getPivots();
                    int i = 0;
                    for (Child child : item.getChilds()) {
                        // i counts the children seen so far. With five children and a non-blank
                        // more URL, children 0 to 2 are added and 3 and 4 are skipped; without a
                        // usable link, all five are added.
                        int nextIndex = i + 1;
                        // With a "more" link, only the first three children are listed
                        if (i <= 2 || pivots == null || pivots.getMore() == null || pivots.getMore().getUrl() == null || StringsKt.isBlank(pivots.getMore().getUrl())) {
                            addChildListToItemInfo(child, arrayList, false);
                            i = nextIndex;
                        } else {
                            i = nextIndex;
                        }
                    }
                    // The more row uses the same link test and also needs getChildCount above
                    // three. Its hint is the more label followed by the item title, and its
                    // payload is the item itself.
                    if (item.getChildCount() > 3 && pivots != null && pivots.getMore() != null && pivots.getMore().getUrl() != null && !StringsKt.isBlank(pivots.getMore().getUrl())) {
                        ListItemConfig moreItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
                        moreItem.setTitle(getString(StringResourceIds.moreLabel));
                        moreItem.setHint(getString(StringResourceIds.moreLabel) + " " + title);
                        moreItem.setIconRes(ResourceIds.moreIcon);
                        moreItem.setPayload(item);
                        arrayList.add(moreItem);
                    }
                }
            }
            return arrayList;
        }
        // Any other data set type is a programming error and throws.
        throw new IllegalStateException("getListDataSet invoked with a type other than SearchDataSet".toString());
    }
}
