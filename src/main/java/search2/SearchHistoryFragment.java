package search2;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.search.history.SearchEntry;
import app.tidal2.TidalManager;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.StringReceiver;
import app.ui.StringSelectListener;
import app.ui.MediumPriorityAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that shows the stored search history.
 */
public class SearchHistoryFragment extends MediaListFragment implements StringSelectListener {

    /**
     * This caps the entries kept by addEntry and is also the default retrieval limit.
     */
    private static final int DEFAULT_ITEMS_LIMIT = 10;

    /**
     * Private reference to the result data for this fragment
     */
    private SearchHistory history;

    /**
     * Helper method to communicate to parent fragment if available
     *
     * @param query Search query
     */
    private void notifyParentSearch(String query) {
        // The host must be a parent fragment implementing StringReceiver. Otherwise clicking an
        // item throws IllegalStateException.
        Fragment parentFragment = getParentFragment();
        if ((parentFragment == null) || !(parentFragment instanceof StringReceiver)) {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" + "a Fragment implementing ISearchProvider");
        }
        StringReceiver psf = (StringReceiver) parentFragment;
        psf.onStringReceived(query);
    }

    /**
     * Accessor for the private buildHistory method (used by task)
     *
     * @param frag Reference to fragment
     * @return History as a Search object
     */
    static SearchHistory loadHistory(SearchHistoryFragment frag) {
        return frag.buildHistory();
    }

    /**
     * Method used to build the search history in background
     */
    private SearchHistory buildHistory() {

        // This is called from the background task through loadHistory. Database order is kept and
        // no cap is applied here; DEFAULT_ITEMS_LIMIT applies only in addEntry. A null list from
        // the database yields an empty history, not null.
        ArrayList<String> rawHistory = new ArrayList<>();

        // Retrieve history
        List<SearchEntry> dbHistory = TidalManager.getInstance()
                .getPlayerManager(getThemedContext().getApplicationContext())
                .getHistory(TidalApi.getInstance().getUserId());

        // Create a new history object and fill it
        SearchHistory history = new SearchHistory();

        // Assert the fetched list is not null
        if (dbHistory != null) {
            for (SearchEntry item : dbHistory) rawHistory.add(item.getQuery());
        }

        // Update the internal reference
        history.entries = rawHistory;

        return history;
    }

    @Override protected View getEmptyView2( LayoutInflater inflater ) {
        // It is inflated with no parent, so it is not attached here.
        TextView tv = (TextView) inflater.inflate( ResourceIdsSetOne.empty_list_text, null, false );
        tv.setText(StringResourceIds.no_search_history);

        return tv;
    }

    /**
     * Notification for predictive search input from keyboard
     *
     * @param item String
     */
    @Override public void onStringSelected(String item) {
        // This only changes the in-memory list; nothing is written to the database here. Before
        // the first load history is null and the query is dropped.
        if (history != null) history.addEntry(item);
    }

    /**
     * onOptionsItemSelected listener
     *
     * @param item Option Menu item
     * @return boolean
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The search item is consumed so it never reaches super.onOptionsItemSelected.
        if ( itemId == ViewIds.menu_search ) {
            // NO-OP
            return true;
        }

        if (itemId == ViewIds.menu_clear_history ) {
            // The current user's stored history is deleted first, so the reload reads an empty
            // history.
            TidalManager.getInstance()
                    .getPlayerManager(getThemedContext().getApplicationContext())
                    .deleteForUser(TidalApi.getInstance().getUserId());

            // Reload data
            reloadListView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method that needs to be implemented in order to convert the fragment data into a list of items
     * compatible with the underlying list
     *
     * @param data Data received
     * @return List
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List toItemList(Object data) {
        ArrayList<ListItemConfig> items = new ArrayList<>();

        // Null data gives an empty list.
        if (data != null) {
            SearchHistory sh = (SearchHistory) data;


            // The header appears only when there is at least one entry.
            if (sh.entries.size() > 0) {
                ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                header.setCheckable(false);

                // This is upper-cased with the default locale, so casing follows the device's
                // language rules.
                String headerTitle = getResources().getString(StringResourceIds.search_history_header).toUpperCase(Locale.getDefault());
                header.setTitle(headerTitle);
                items.add(header);
            }

            for (String item : sh.entries) {
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                config.setTitle(item);
                // The payload is the query string itself; onListItemClick casts it back to String.
                config.setPayload(item);
                items.add(config);
            }
        }

        return items;
    }

    @Override
    protected Drawable getNavigationIcon() {
        TypedValue typedValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(AttrIds2.navigationIcon, typedValue, true);
        int defaultIconResId = typedValue.resourceId;
        int navigationIconResId = ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconStyle);
        return ApplicationSingleton.combineResources(getResources(), navigationIconResId, defaultIconResId);
    }

    /**
     * This method must be implemented in order to provide more secondary layout id if required
     *
     * @return -1 Defaults to no layout inflation required.
     */
    @Override
    protected int getSecondaryLayoutId() {
        return -1; //NO-OP
    }

    @Override
    protected CharSequence getSubtitle() {
        return "";
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }


    /**
     * Called when a list item is clicked; passes the selected query to the parent fragment.
     *
     * @param a        parent adapter
     * @param v        view
     * @param position position
     * @param id       id
     * @param item     Actual configuration
     */
    @Override
    protected void onListItemClick(AdapterView a, View v, int position, long id, ListItemConfig item) {
        notifyParentSearch((String) item.getPayload());
    }

    /**
     * This method must be implemented in order to provide an instance of the task used for background
     * loading operations
     *
     * @param offset Offset for the retrieval task
     * @param limit  Items limit for the retrieval task
     * @return Instance of a task configured to return results
     */
    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // Offset and limit are ignored. The whole history loads in one pass and the reply sets
        // NoMoreData.
        return new LoadHistoryTask();
    }

    /**
     * This method must be implemented by the fragment to provide the reference to the result set
     * that is currently stored by the fragment
     *
     * @return Reference to the result object
     */
    @Override
    protected Object getSavedResultSet() {
        // This is null until a load result or saved state has been received.
        return history;
    }

    /**
     * This method must be implemented in order to provide the default retrieval limit
     * for a given list
     *
     * @return Default items limit
     */
    @Override
    protected int getDefaultLimit() {
        return DEFAULT_ITEMS_LIMIT;
    }

    /**
     * This method must be implemented in order to provide the fragment theme resource id.
     *
     * @return resource id that specifies the fragment theme
     */
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tidal_theme;
    }

    /**
     * Action broadcast when loading the history fails.
     *
     * @return Action
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.search_history_fail";
    }

    /**
     * Action broadcast when loading the history succeeds.
     *
     * @return Action
     */
    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.search_history_success";
    }

    /**
     * This method must be implemented by fragments in order to return the key used to identify result
     * transfer data
     *
     * @return String representation of data embedded on intent
     */
    @Override
    protected String getDataKey() {
        return "TidalSearchHistoryFragment";
    }

    /**
     * This method is used to create a dependency between fragment specific views and the core content view
     * defined by the base fragment.
     *
     * @param context            Context used to create the view
     * @param parent             Container parent reference
     * @param savedInstanceState Bundle for state recovery
     * @return Instance of view that defines the base layout for this fragment
     */
    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);
        getListView().setDivider(null);
        return view;
    }

    /**
     * Shows a toast when loading the history fails.
     *
     * @param intent Intent received
     */
    @Override
    protected void handleTaskStarted(Intent intent) {
        // The start action here is the failure broadcast sent by deliverResult, so this toast
        // shows only when loading fails.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }


    /**
     * Needs to be implemented in order to retrieve the number of items contained in the data object.
     *
     * @param intent Intent received as part of the result action
     * @return Integer
     */
    @Override
    protected int getResultCount(Intent intent) {
        // The received history is also stored, so onStringSelected and saveResultSet work on it.
        history = (SearchHistory) intent.getSerializableExtra("ResultSet");
        return history.entries.size();
    }

    /**
     * This method must be implemented in order to restore the fragment result set from a given bundle
     * object.
     *
     * @param savedInstanceState Instance of the bundle object
     * @param key                Result set identifying key
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // The key must hold a SearchHistory written by saveResultSet, or the cast fails.
        history = (SearchHistory) savedInstanceState.getSerializable(key);
    }

    /**
     * This method must be implemented in order to persist the fragment result set into a given bundle
     * object.
     *
     * @param outState Instance of the bundle object
     * @param key      Result set identifying key
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // History is still null if nothing has loaded yet.
        outState.putSerializable(key, history);
    }


    /**
     * Initialization method for all initial setup of that does not require component initialization.
     *
     * @param savedInstanceState Bundle
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Inflates the options menu for this fragment.
     *
     * @param menu     Where to inflate the menu
     * @param inflater Instantiating instance
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.search_history_menu, menu);
    }

    /**
     * Wrapper object ( used for serializable task reply )
     */
    private static class SearchHistory implements Serializable {
        /**
         * Entries are kept newest first.
         */
        ArrayList<String> entries;

        SearchHistory() {
            entries = new ArrayList<>();
        }

        void addEntry(String entry) {
            // Removing first keeps each query once and moves a repeat to the top. For example, [b,
            // a] plus a gives [a, b].
            entries.remove(entry);

            entries.add(0, entry);

            // Past the limit the oldest, last entry is dropped, so an eleventh query evicts the
            // tenth. Only one entry is removed per call, so a list loaded longer than ten shrinks
            // by one each time.
            if (entries.size() > DEFAULT_ITEMS_LIMIT) {
                entries.remove(entries.size() - 1);
            }
        }
    }

    /**
     * Task used by search history fragment for background content load
     */
    private class LoadHistoryTask extends MediumPriorityAsyncTask {
        private SearchHistory result;


        /**
         * The result is cast to TidalResult and delivered, so anything
         * but SUCCESS sends the failure broadcast.
         */
        @Override protected void onPostExecute( Object arg0 ) {
            TidalResult tidalResult = (TidalResult) arg0;
            deliverResult(tidalResult);
        }


        protected TidalResult loadHistoryInBackground(Void... params) {
            TidalResult status = TidalResult.SUCCESS;

            // Only SQLException becomes the database failure status; other exceptions are not
            // caught here.
            try {
                result = SearchHistoryFragment.loadHistory(SearchHistoryFragment.this);
            } catch (SQLException se) {
                status = TidalResult.GARRABEX_TIDAL_DATABASE_OPEARATION_FAILED;
            }

            return status;
        }


        protected void deliverResult(TidalResult status) {

            // On success the whole history goes out at once. NoMoreData is true because the
            // history is never paged.
            if (status == TidalResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());

                intent.putExtra("ResultSet", result);
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());

                // The failure carries the TidalResult under the error_code extra.
                intent.putExtra("com.solrovia.garrabex.tidal.error_code", status);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override protected Object doInBackground( Object[] params ) {
            // The cast to Void[] matches loadHistoryInBackground; the params themselves are
            // unused.
            return loadHistoryInBackground((Void[])params);
        }
    }
}
