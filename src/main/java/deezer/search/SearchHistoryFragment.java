/*
 * Shows the stored search history as a list under a header and hands a tapped term to the parent
 * fragment as a new search. The base list fragment starts a HistoryTask, which loads the terms
 * from DeezerServiceFacade.getSearchHistory off the main thread. The task then broadcasts either
 * the resulting SearchHistory or an error code. getResultCount takes the history from the success
 * broadcast, and toItemList turns it into rows.
 */
package deezer.search;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerSearchTerm;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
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

public class SearchHistoryFragment extends MediaListFragment implements StringSelectListener {

    /**
     * The history from the latest success broadcast or from restored state. It is null before
     * either, in which case onStringSelected does nothing.
     */
    private SearchHistory history;

    /**
     * Wraps the stored terms in a SearchHistory capped at 10, the same number as getDefaultLimit.
     * A null result from the facade gives an empty history. Runs on the task's background thread.
     */
    private SearchHistory loadHistory() {

        ArrayList entries = new ArrayList();
        List<DeezerSearchTerm> dbHistory = DeezerServiceFacade.getInstance().getSearchHistory();

        SearchHistory results = new SearchHistory(10);

        if (dbHistory != null) {
            entries.addAll(dbHistory);
        }
        results.setEntries(entries);
        return results;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        ((TextView) view).setText(StringResourceIds.no_search_history);
        return view;
    }

    @Override
    public void onStringSelected(String s) {
        // Adds the term to the in-memory history only; nothing here writes it back to the facade.
        if (history != null) {
            history.addEntry(s);
        }

    }

    /**
     * The parent must implement StringReceiver; with any other parent, a tap throws
     * IllegalStateException.
     */
    private void notifySearch(String query) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof StringReceiver) {
            ((StringReceiver) parentFragment).onStringReceived(query);
        } else {
            throw new IllegalStateException(
                    "SearchHistoryFragment should be hosted as a child ofa Fragment implementing ISearchProvider");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;

        // The history menu action calls DeezerServiceFacade.logout and then reloads the list, so
        // the rows show whatever the facade returns afterwards.
        if (item.getItemId() == ViewIds.search_history_action) {
            DeezerServiceFacade.getInstance().logout();
            reloadListView();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    protected List toItemList(Object resultSet) {

        List<ListItemConfig> list = new ArrayList<>();

        if (resultSet instanceof SearchHistory) {

            SearchHistory history = (SearchHistory) resultSet;

            // The header is added only when there are entries, so an empty history yields no rows
            // at all.
            if (history.getEntries().size() > 0) {
                ListItemConfig itemHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                itemHeader.setCheckable(false);
                itemHeader.setTitle(getResources().getString(StringResourceIds.search_history_header).toUpperCase(Locale.getDefault()));
                list.add(itemHeader);
            }

            // Each non-null term becomes a text row titled with the term, and onListItemClick
            // reads that title back as the query.
            for (DeezerSearchTerm term : (ArrayList<DeezerSearchTerm>) history.getEntries()) {
                if (term != null) {
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    item.setTitle(term.getSearchTerm());
                    list.add(item);
                }
            }
        }

        return list;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig config) {
        // The row title is the search term, so it is sent unchanged as the query.
        String query = (String) config.getTitle();
        notifySearch(query);
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int pageIndex, int pageSize) {
        return new HistoryTask();
    }

    @Override
    protected Object getSavedResultSet() {
        return history;
    }

    @Override
    protected int getDefaultLimit() {
        return 10;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer_theme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.search.search_history_load_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.search.search_history_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerSearchHistoryFragment";
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.search_history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        Toast.makeText(getThemedContext(), getString(StringResourceIds.load_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent) {
        int result = 0;

        // A broadcast without a SearchHistory gives a count of 0 and leaves the current history in
        // place.
        if (intent.getSerializableExtra("ResultSet") instanceof SearchHistory) {
            history = (SearchHistory) intent.getSerializableExtra("ResultSet");
            result = history.getEntries().size();
        }

        return result;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataKey) {
        // Restores whatever was saved under the key, which is null if nothing had loaded before
        // saving.
        history = (SearchHistory) savedInstanceState.getSerializable(dataKey);
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {
        outState.putSerializable(dataKey, history);
    }

    /**
     * Loads the history in the background and reports back on the main thread. doInBackground
     * calls readHistory, and onPostExecute hands the code to publishResult.
     */
    private class HistoryTask extends MediumPriorityAsyncTask {

        /**
         * The task's own copy. The fragment's history field is set only when the success broadcast
         * reaches getResultCount.
         */
        private SearchHistory history;

        @Override
        protected void onPostExecute(Object resultObject) {
            DeezerErrorCode errorCode = (DeezerErrorCode) resultObject;
            publishResult(errorCode);
        }

        protected DeezerErrorCode readHistory(Void... params) {

            DeezerErrorCode result = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;

            try {
                history = loadHistory();
            } catch (SQLException dbError) {
                // A database error is reported as GARRABEX_DEEZER_QUERY_INVALID_ERROR. Other
                // exceptions are not caught here.
                result = DeezerErrorCode.GARRABEX_DEEZER_QUERY_INVALID_ERROR;
            }

            return result;
        }

        protected void publishResult(DeezerErrorCode errorCode) {
            super.onPostExecute(errorCode);
            // Success needs both the success code and a loaded history. Otherwise the failure
            // action is broadcast with the code, for example QUERY_INVALID after a database error.
            if (errorCode == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS &&
                    history != null) {

                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", history);
                // NoMoreData is true because the whole history comes in one load.
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", errorCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return readHistory((Void[]) params);
        }
    }
}
