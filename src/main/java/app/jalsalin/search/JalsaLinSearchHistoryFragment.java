/*
 * Shows the names of locally stored search records as a list with a header, and hands a tapped
 * name to the parent fragment as a search term. Loading runs off the main thread:
 * createBackgroundTask returns a SearchHistoryLoadTask, which builds a SearchHistory from
 * jalsaLinController's records and broadcasts it locally under getResultAction, or an error code
 * under getStartAction. getResultCount takes the SearchHistory back out of that intent and keeps
 * it in the searchHistory field, which toItemList turns into rows and which saveResultSet and
 * restoreResultSet carry across recreation. jalsaLinController is only set in onViewCreated, so
 * loading and clearing need the view to exist first.
 */
package app.jalsalin.search;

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
import com.solrovia.garrabex.sdk.jalsalin.ChannelRole;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.StringReceiver;
import app.ui.StringSelectListener;
import app.ui.MediumPriorityAsyncTask;

/**
 * Must be a child of a fragment implementing StringReceiver, because performSearch throws
 * otherwise.
 */
public class JalsaLinSearchHistoryFragment extends MediaListFragment implements StringSelectListener {

    /**
     * Null until onViewCreated runs; buildSearchHistory and the clear-history action both
     * dereference it.
     */
    private JalsaLinManager jalsaLinController;
    /**
     * Null until getResultCount or restoreResultSet fills it; onStringSelected does nothing while
     * it is null.
     */
    private SearchHistory searchHistory;

    /**
     * The search itself is left to the parent fragment; a missing parent or one that is not a
     * StringReceiver is treated as a programming error.
     */
    private void performSearch(String term) {
        Fragment parentFragment = this.getParentFragment();
        if (!(parentFragment instanceof StringReceiver)) {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" + "a Fragment implementing ISearchProvider");
        }

        StringReceiver stringReceiver = (StringReceiver) parentFragment;
        stringReceiver.onStringReceived(term);
    }

    /**
     * Static entry point that lets the inner load task build a history from the fragment's
     * manager.
     */
    static SearchHistory getSearchHistory(JalsaLinSearchHistoryFragment screen) {
        return screen.buildSearchHistory();
    }

    /**
     * Copies each record's name in the order getRecords returns them. An empty record list gives
     * an empty history, which toItemList turns into no rows at all.
     */
    private SearchHistory buildSearchHistory() {
        List<ChannelRole> savedCities = jalsaLinController.getRecords();
        ArrayList<String> items = new ArrayList<>();
        for (ChannelRole channelRole : savedCities) {
            items.add(channelRole.getName());
        }
        SearchHistory searchHistory = new SearchHistory();
        searchHistory.items = items;
        return searchHistory;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated without a parent, so the returned view is only attached wherever the caller
        // places it.
        TextView emptyView = (TextView) inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        emptyView.setText(StringResourceIds.noSearchHistory);
        return emptyView;
    }

    @Override
    public void onStringSelected(String label) {
        // The change is made only to the in-memory list; nothing is written through
        // jalsaLinController.
        if (searchHistory != null) {
            searchHistory.addToHistory(label);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The search item is consumed without doing anything here.
        if (menuItemId == ViewIds.actionSearch) {

            return true;

        } else if (menuItemId == ViewIds.actionClearHistory) {

            // Local data is cleared first and the list is then reloaded, so the reload sees the
            // emptied records.
            jalsaLinController.clearLocalData();
            reloadListView();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Serializable so one object can travel as the "ResultSet" intent extra and in the saved-state
     * Bundle. The raw list holds name strings, most recent first.
     */
    private static class SearchHistory implements Serializable {
        ArrayList items = new ArrayList();

        /**
         * Moves a label to the front instead of duplicating it, because remove drops the first
         * equal entry. For [b, a], adding a gives [b] and then [a, b].
         */
        void addToHistory(String label) {
            items.remove(label);
            items.add(0, label);
        }
    }

    @Override
    protected List toItemList(Object obj) {
        List<ListItemConfig> listItemConfigs = new ArrayList<>();
        // Anything other than a SearchHistory yields an empty list.
        if (obj instanceof SearchHistory) {
            // Add header if needed
            SearchHistory searchHistory = (SearchHistory) obj;
            // The header row is added only when there is at least one name, so an empty history
            // produces no rows and the empty view can show.
            if (searchHistory.items.size() > 0) {
                ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                item.setCheckable(false);
                // The header text is upper-cased using the device's default locale.
                item.setTitle(getResources().getString(StringResourceIds.recentSearches).toUpperCase(Locale.getDefault()));
                listItemConfigs.add(item);
            }
            // build a list item config for every item in SearchHistory
            ArrayList items = searchHistory.items;
            if (items != null) {
                for (String cityName : (ArrayList<String>) items) {
                    // Null names are skipped, so the row count can be smaller than the list size.
                    if (cityName != null) {
                        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                        item.setTitle(cityName);
                        listItemConfigs.add(item);
                    }
                }
            }
        }
        return listItemConfigs;
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        jalsaLinController = JalsaLinManager.getInstance();
    }

    protected int getEmptyTextResId() {
        return StringResourceIds.searchHistoryEmptyText;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View convertView, int position, long id, ListItemConfig listItemConfig) {
        // Text rows get their title from the saved name in toItemList, so the title is the search
        // term.
        performSearch((String) listItemConfig.getTitle());
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int pagingSkip, int pagingLimit) {
        // The paging arguments are ignored, and the whole history is loaded in one task.
        return new SearchHistoryLoadTask();
    }

    @Override
    protected Object getSavedResultSet() {
        return searchHistory;
    }

    @Override
    protected int getDefaultLimit() {
        return 10;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.jalsaLinSearchHistory;
    }

    @Override
    protected String getStartAction() {
        // Action of the broadcast that deliverResult sends when loading fails.
        return "com.solrovia.garrabex.jalsalin.search_history_fail";
    }

    @Override
    protected String getResultAction() {
        // Action of the broadcast that deliverResult sends on success.
        return "com.solrovia.garrabex.jalsalin.search_history_success";
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinSearchHistoryFragment";
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Reads the SearchHistory that deliverResult stored under "ResultSet" and keeps it for
        // selections and saved state. The count is its number of names, header not included.
        searchHistory = (SearchHistory)intent.getSerializableExtra("ResultSet");
        return searchHistory.items.size();
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        searchHistory = (SearchHistory) bundle.getSerializable(key);
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        bundle.putSerializable(key, searchHistory);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the clear-history item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.searchHistoryMenu, menu);
    }

    @Override
    protected CharSequence getSubtitle() {
        return "";
    }

    private class SearchHistoryLoadTask extends MediumPriorityAsyncTask {

        /**
         * Written on the background thread by loadSearchHistory, then read in deliverResult after
         * onPostExecute.
         */
        private SearchHistory history;

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground's result is always the JalsaLinErrorCode from loadSearchHistory.
            deliverResult((JalsaLinErrorCode)o);
        }

        /**
         * Only SQLException becomes an error code; in that case history stays null.
         */
        protected JalsaLinErrorCode loadSearchHistory(Void... params) {
            JalsaLinErrorCode errorCode = JalsaLinErrorCode.SUCCESS;

            try {
                history = getSearchHistory(JalsaLinSearchHistoryFragment.this);
            } catch (SQLException e) {
                errorCode = JalsaLinErrorCode.GARRABEX_JALSALIN_DATABASE_OPEARATION_FAILED;
            }

            return errorCode;
        }

        protected void deliverResult(JalsaLinErrorCode errorCode) {
            Intent localIntent = new Intent();

            // Success needs both a SUCCESS code and a non-null history. NoMoreData is true because
            // the whole history is sent in one result.
            if (errorCode == JalsaLinErrorCode.SUCCESS && history != null) {
                localIntent.setAction(getResultAction());
                localIntent.putExtra("ResultSet", history);
                localIntent.putExtra("NoMoreData", true);
            } else {
                // The failure broadcast carries the error code enum instead of any data.
                localIntent.setAction(getStartAction());
                localIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.error_code_enum", errorCode);
            }

            getLocalBroadcastManager().sendBroadcast(localIntent);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Forwards the framework's Object array to the typed loader.
            return loadSearchHistory((Void[]) params);
        }
    }
}
