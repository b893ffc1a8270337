/*
 * Lists past search terms and hands a tapped term to the parent fragment. The list machinery
 * creates a LoadHistoryTask, which reads the stored entries through the shared BralavioController
 * into a SearchHistory and broadcasts it on the result action. getResultCount then keeps that
 * object in the history field, which is saved to and restored from the state Bundle and fed to
 * toItemList for display. The controller is fetched in onAttach, so loading depends on the
 * fragment being attached first. A refresh menu item asks the controller to refresh and then
 * reloads the list.
 */
package bralavio.search;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.StringReceiver;
import app.ui.StringSelectListener;
import app.ui.MediumPriorityAsyncTask;

import app.bralavio.BralavioController;

import searchhistory.SearchHistoryEntry;

import telretia.ErrorCode;

/**
 * Shows the most recent searches (at most 10). Selecting one hands it to the parent
 * search fragment.
 */
public class SearchHistoryFragment extends MediaListFragment implements StringSelectListener {

    /**
     * Serves both as the default load limit and as the size cap given to the SearchHistory built
     * in loadHistory.
     */
    private final int maxHistorySize = 10;

    private BralavioController historyManager;
    /**
     * Null until a load result arrives or saved state is restored; while it is null,
     * onStringSelected adds nothing.
     */
    private SearchHistory history;

    private class LoadHistoryTask extends MediumPriorityAsyncTask {

        /**
         * Written during the background load and read in deliverResult; it stays null if loading
         * threw SQLException.
         */
        private SearchHistory results;

        @Override
        protected void onPostExecute(Object errorCode) {
            this.deliverResult((ErrorCode) errorCode);
        }

        protected ErrorCode loadHistoryInBackground(Void... params) {
            ErrorCode errorCode = ErrorCode.SUCCESS;
            try {
                // Only SQLException is caught and mapped to UNKNOWN_ERROR; any other exception
                // leaves the background call.
                results = SearchHistoryFragment.this.loadHistory();
            } catch (SQLException err) {
                errorCode = ErrorCode.UNKNOWN_ERROR;
            }
            return errorCode;
        }

        protected void deliverResult(ErrorCode result) {
            super.onPostExecute(result);
            if (result == ErrorCode.SUCCESS) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(getResultAction());
                // The whole SearchHistory goes in as one Serializable extra, and NoMoreData set to
                // true marks it as the complete list.
                resultIntent.putExtra("ResultSet", results);
                resultIntent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(resultIntent);
            } else {
                Intent failureIntent = new Intent();
                failureIntent.setAction(getStartAction());
                // On failure the error code is sent on the start action string instead, under the
                // error_code extra.
                failureIntent.putExtra("com.solrovia.garrabex.bralavio.extras.error_code", result);
                getLocalBroadcastManager().sendBroadcast(failureIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadHistoryInBackground((Void[]) params);
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The empty-list layout is inflated without a parent and labelled with the search title
        // string.
        TextView view = (TextView) inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        view.setText(com.solrovia.garrabex.StringResourceIds.searchTitle);
        return view;
    }

    @Override
    protected Drawable getBackgroundDrawable() {
        return null;
    }

    @Override
    protected CharSequence getSubtitle() {
        return "";
    }

    /**
     * Hands the selected search back to the parent fragment.
     */
    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int i, long l, ListItemConfig item) {
        // The row title is the search term itself, because toItemList sets each entry's title to
        // the raw string.
        openSearch((String) item.getTitle());
    }

    private void openSearch(String item) {
        Fragment parent = getParentFragment();
        // The parent must implement StringReceiver; hosting this fragment anywhere else makes a
        // tap throw IllegalStateException.
        if (parent instanceof StringReceiver) {
            ((StringReceiver) parent).onStringReceived(item);
        } else {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" + "a Fragment implementing ISearchProvider");
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        // limit and offset are not used: each task loads the full stored history in one pass.
        return new LoadHistoryTask();
    }

    @Override
    protected Object getSavedResultSet() {
        return history;
    }

    @Override
    protected int getDefaultLimit() {
        return maxHistorySize;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.searchTheme;
    }

    @Override
    public void onStringSelected(String selectedString) {
        // Only the in-memory history changes here; nothing writes the term to the controller's
        // store or rebuilds the shown rows.
        if (history != null)
            history.addEntry(selectedString);
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == com.solrovia.garrabex.ViewIds.ignoredItem) {
            return true;
        } else if (id == com.solrovia.garrabex.ViewIds.refreshItem) {
            // The controller refreshes first, so that the reload that follows reads its refreshed
            // state.
            historyManager.refresh();
            reloadListView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected List toItemList(Object dataSet) {
        ArrayList<ListItemConfig> displayItems = new ArrayList<>();
        if (dataSet instanceof SearchHistory) {
            SearchHistory history = (SearchHistory) dataSet;

            // The upper-cased header row is added only when at least one entry exists, so an empty
            // history yields an empty item list.
            if (history.getEntries().size() > 0) {
                ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                header.setCheckable(false);
                header.setTitle(getResources().getString(com.solrovia.garrabex.StringResourceIds.searchHistoryHeader).toUpperCase(Locale.getDefault()));
                displayItems.add(header);
            }

            // Rows follow the stored order. The cast needs every entry to be a String, which holds
            // for lists built by loadHistory.
            for (String entry : (ArrayList<String>) history.getEntries()) {
                ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                item.setTitle(entry);
                item.setPayload(entry);
                displayItems.add(item);
            }
        }
        return displayItems;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;

    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.bralavio.search_history_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.bralavio.search_history_load_success";
    }

    @Override
    protected String getDataKey() {
        return "SearchHistoryFragment";
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        intent.setAction("com.solrovia.garrabex.bralavio.load_failure_intent_action");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        // As a side effect, a SearchHistory result is stored in the history field, which
        // getSavedResultSet and saveResultSet later return; any other payload counts as zero
        // results and leaves history unchanged.
        if (resultIntent.getSerializableExtra("ResultSet") instanceof SearchHistory) {
            history = (SearchHistory) resultIntent.getSerializableExtra("ResultSet");
            return history.getEntries().size();
        }

        return 0;
    }

    @Override
    protected void restoreResultSet(Bundle argument, String key) {
        this.history = (SearchHistory) argument.getSerializable(key);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        historyManager = BralavioController.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle argument, String key) {
        argument.putSerializable(key, this.history);
    }

    public SearchHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIdsSetTwo.searchHistoryMenu, menu);
    }

    private SearchHistory loadHistory() {
        ArrayList<String> historyEntries = new ArrayList<>();

        // Called for its effect on the controller, with the application context, before
        // getListItems is read; its return value is ignored.
        historyManager.getListStoreFor((getThemedContext().getApplicationContext()));
        List<SearchHistoryEntry> entries = historyManager.getListItems();

        SearchHistory history = new SearchHistory(maxHistorySize);

        // A null list from the controller leaves the new history empty instead of failing.
        if (entries != null) {
            for (SearchHistoryEntry entry : entries) {
                historyEntries.add(entry.getSearchTerm());
            }
            history.setEntries(historyEntries);
        }

        return history;
    }

}
