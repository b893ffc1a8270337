/*
 * Shows the recently entered search queries as a list and hands a tapped query to the parent
 * fragment. A background task reads the stored entries for the current user, wraps them in a
 * VeltabexSearchHistory and broadcasts that object. getResultCount then keeps the object as the
 * model, and toItemList turns it into a header plus one text row per entry. saveResultSet and
 * restoreResultSet carry the model across state changes. Queries chosen elsewhere are appended to
 * it through onStringSelected. The whole history is loaded in one pass, so each result broadcast
 * marks that no more data follows.
 */
package app.veltabex.search;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.AutoComplete;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.StringReceiver;
import app.ui.StringSelectListener;
import app.ui.MediumPriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This {@link MediaListFragment} displays the recently entered search queries. Hosting fragment <strong>MUST</strong>
 * implement {@link StringReceiver}
 */
public class SearchHistoryFragment extends MediaListFragment implements StringSelectListener {

    // the model
    private VeltabexSearchHistory resultSet;

    /**
     * Passes the chosen query to the fragment returned by getParentFragment(). That parent must implement
     * StringReceiver, otherwise an IllegalStateException is thrown, so this fragment only works
     * when nested inside such a parent.
     */
    private void submitQuery(String queryText) {
        Fragment parent = getParentFragment();
        if (parent instanceof StringReceiver) {
            ((StringReceiver) parent).onStringReceived(queryText);
        }
        else {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" +
                            "a Fragment implementing ISearchProvider");
        }
    }

    private VeltabexSearchHistory readHistory() {
        // The raw list is copied into a typed list, and a null result leaves this list empty, so
        // the returned history is never null and has zero items instead.
        ArrayList<AutoComplete> resultList = new ArrayList<>();
        // Entries are read through getAlbumTracks, keyed by the current user id. Each entry must
        // be an AutoComplete, because the raw list is added without a check and toItemList
        // iterates it as AutoComplete.
        List entries = VeltabexManager.getInstance().getAlbumTracks(
                VeltabexManager.getInstance().getUserId());
        // The 10 passed here is the same value that getDefaultLimit returns.
        VeltabexSearchHistory history = new VeltabexSearchHistory(10);
        if (null != entries) {
            resultList.addAll(entries);
        }
        history.setRecentItems(resultList);
        return history;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        // The root of the inflated layout must be a TextView, because it is cast directly.
        TextView txtView = (TextView) view;
        txtView.setText(StringResourceIds.search_history);
        return view;
    }

    @Override
    public void onStringSelected(String queryText) { // fill in model
        // Before the first load completes, resultSet is null and the selected query is not
        // recorded.
        if (null != resultSet) {
            resultSet.addRecentQuery(queryText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The no-op item is consumed without doing anything.
        if (item.getItemId() == ViewIds.menu_item_noop) {
            return true;
        } else if (item.getItemId() == ViewIds.menu_clear_search_history) {
            // For the clear item, setSessionToken is called with the user id and then the list is
            // reloaded. The item counts as handled in both this branch and the no-op branch.
            VeltabexManager veltabexManager = VeltabexManager.getInstance();
            veltabexManager.setSessionToken(veltabexManager.getUserId());
            reloadListView();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    //----------------------------------------
    //  MediaListFragment Impl
    //----------------------------------------

    @Override
    protected List toItemList(Object resultSet) {
        List<ListItemConfig> items = new ArrayList<>();
        // Any object other than a VeltabexSearchHistory produces an empty list.
        if (resultSet instanceof VeltabexSearchHistory) {
            VeltabexSearchHistory history = (VeltabexSearchHistory) resultSet;
            // The header is added only when there are entries. For example, three entries give
            // four items: the header followed by three text rows.
            if (history.getRecentItems().size() > 0) {
                ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                header.setCheckable(false);
                // The header text is uppercased using the device's default locale.
                header.setTitle(getResources().getString(StringResourceIds.search_history_header).toUpperCase(Locale.getDefault()));
                items.add(header);
            }
            List<AutoComplete> historyList = history.getRecentItems();
            for (AutoComplete entry : historyList) {
                ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                item.setTitle(entry.getLabel());
                items.add(item);
            }
        }

        return items;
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
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // The title is the entry label that toItemList set, and the cast assumes it is a String.
        String queryText = (String) item.getTitle();
        submitQuery(queryText);
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // The offset and limit are ignored, because the task always loads the whole history.
        return new SearchHistoryTask();
    }

    @Override
    protected Object getSavedResultSet() {
        return resultSet;
    }

    @Override
    protected int getDefaultLimit() {
        return 10;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.veltabex_theme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.search_history_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.search_history_success";
    }

    @Override
    protected String getDataKey() {
        return "SearchHistoryFragment";
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Shows a short toast with the load-failed string and changes no other state.
        Toast.makeText(getThemedContext(), getString(StringResourceIds.search_history_load_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        // Stores the broadcast history as the model, so later selections, saving and
        // getSavedResultSet all use it. If the extra is missing, the size call throws.
        VeltabexSearchHistory resultSet = (VeltabexSearchHistory) resultIntent.getSerializableExtra("ResultSet");
        this.resultSet = resultSet;
        return resultSet.getRecentItems().size();
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String key) {
        // Restored from the same key that saveResultSet writes under.
        resultSet = (VeltabexSearchHistory) savedState.getSerializable(key);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // resultSet may still be null if no load has completed yet.
        outState.putSerializable(key, resultSet);
    }

    //------------------------------------------
    //  Fragment Lifecycle
    //------------------------------------------

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Without this call onCreateOptionsMenu is not invoked, and the clear-history item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.search_history_menu, menu);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.search_history);
    }

    //----------------------------------------
    //  Async Helpers
    //----------------------------------------

    private class SearchHistoryTask extends MediumPriorityAsyncTask {
        /**
         * Filled by loadHistory on the worker thread and read afterwards by publishResult.
         */
        private VeltabexSearchHistory history;

        @Override
        protected void onPostExecute(Object errorObj) {
            // The error object must be a VeltabexErrorCode. Any other type causes a
            // ClassCastException here.
            publishResult((VeltabexErrorCode) errorObj);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadHistory((Void[]) params);
        }

        protected VeltabexErrorCode loadHistory(Void... params) {
            VeltabexErrorCode error = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;

            try {
                // Only SQLException is caught here. Any other exception propagates out of
                // doInBackground.
                history = readHistory();
            } catch(SQLException sqlEx) {
                error = VeltabexErrorCode.GARRABEX_VELTABEX_DATABASE_OPEARATION_FAILED;
            }

            return error;
        }

        protected void publishResult(VeltabexErrorCode errorCode) {
            // history stays null only when readHistory threw, and in that case the error code is
            // already the database failure, so both conditions fail together.
            if (errorCode == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS && history != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(getResultAction());
                resultIntent.putExtra("ResultSet", history);
                // Always true, because readHistory returns the full stored list at once.
                resultIntent.putExtra("NoMoreData", true);


                getLocalBroadcastManager().sendBroadcast(resultIntent);
            } else {
                Intent failIntent = new Intent();
                failIntent.setAction(getStartAction());
                // The failure broadcast carries only the error code, under this extra key.
                failIntent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", errorCode);


                getLocalBroadcastManager().sendBroadcast(failIntent);
            }
        }
    }
}
