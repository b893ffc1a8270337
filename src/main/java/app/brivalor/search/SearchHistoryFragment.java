/*
 * Shows the saved search terms as a list and hands a tapped term back to the parent fragment.
 * createBackgroundTask starts a LoadHistoryTask, which reads the cached SearchTerm rows through
 * buildHistory off the main thread. The task then broadcasts either a success intent carrying the
 * SearchHistory under "ResultSet" or an error intent carrying the ErrorCode. getResultCount takes
 * the history from that intent into the history field, toItemList turns it into a header plus one
 * text row per term, and saveResultSet and restoreResultSet carry the same object across state
 * restores. brivalorSingleton is set only in onViewCreated, so loading and clearing depend on that
 * having run.
 */
package app.brivalor.search;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.brivalor.BrivaLorSingleton;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.StringReceiver;
import app.ui.StringSelectListener;
import app.ui.MediumPriorityAsyncTask;
import search3.SearchTerm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for the BRIVALOR search history.
 *
 */
public class SearchHistoryFragment extends MediaListFragment implements StringSelectListener {

    /**
     * Latest loaded history, and the object passed through the saved-state bundle; it is null
     * until getResultCount or restoreResultSet assigns it.
     */
    private SearchHistory history;

    /**
     * Set in onViewCreated after its cache has been initialized with the application context;
     * buildHistory and the clear-history menu action both read it.
     */
    private BrivaLorSingleton brivalorSingleton;



    /**
     * A serializable history object.
     */
    private static class SearchHistory implements Serializable {

        /**
         * Search terms in display order, index 0 first; the list is raw, so readers cast it to
         * ArrayList<String>.
         */
        ArrayList items = new ArrayList();

        /**
         * remove drops the first equal entry, if there is one, before inserting at the head, so an
         * existing term moves instead of repeating: [a, b, c] with c gives [c, a, b], and an
         * unseen d gives [d, a, b, c].
         */
        void moveToFront(String term) {
            items.remove(term);
            items.add(0, term);
        }

    }



    /**
     * Notifies the result receiver provided by the parent Fragment (should be Fragment implementing ISearchProvider).
     * @param str a String to return to the selection receiver.
     */
    private void notifyQuerySubmitted(String str) {
        // A null parent also fails the instanceof test and so reaches the exception.
        Fragment parentFragment = getParentFragment();
        if(parentFragment instanceof StringReceiver) {
            ((StringReceiver) parentFragment).onStringReceived(str);
        }else {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of"
            + "a Fragment implementing ISearchProvider");
        }
    }



    private SearchHistory buildHistory() {
        // Runs on the task's background thread and needs brivalorSingleton from onViewCreated. An
        // SQLException here makes the task report UNKNOWN_ERROR.
        List<SearchTerm> entries = brivalorSingleton.getCachedItems();
        // Keeps only each entry's term text, in the order the cache returns them; an empty cache
        // yields an empty history.
        ArrayList<String> strings = new ArrayList<String>();
        for(SearchTerm t : entries) {
            strings.add(t.getTerm());
        }
        SearchHistory sh = new SearchHistory();
        sh.items = strings;
        return sh;
    }



    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The inflated root is cast straight to TextView, so the layout's root view has to be a
        // TextView.
        View v = inflater.inflate(ResourceIdsSetOne.searchHistoryLayout, null, false);
        TextView tv = (TextView)v;
        tv.setText(StringResourceIds.emptyHistoryText);
        return v;
    }



    @Override
    public void onStringSelected(String str) {
        // Only the in-memory history is reordered here; no list reload is requested.
        if(history != null) {
            history.moveToFront(str);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item is consumed with no further action.
        if(item.getItemId() == ViewIds.menuDone) {
            return true;
        }else if(item.getItemId() == ViewIds.menuClearHistory) {
            // Clears the cached terms, then asks the base list to reload.
            brivalorSingleton.clearCache();
            reloadListView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected List toItemList(Object bundle) {
        ArrayList items = new ArrayList();
        // A null bundle, as before anything has loaded, yields an empty list.
        if(bundle != null) {
            SearchHistory history = (SearchHistory)bundle;
            // The header is added only when there is at least one term, so an empty history shows
            // no header, and two terms give three rows in all.
            if(history.items.size() > 0) {
                // Add section heading
                ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                String headerText = getResources().getString(StringResourceIds.historyHeader);
                // Upper-cased with the device's default locale.
                header.setTitle(headerText.toUpperCase(Locale.getDefault()));
                header.setCheckable(false);
                items.add(header);
            }
            for(String str : (ArrayList<String>) history.items) {
                // Add history entry
                ListItemConfig track = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                track.setTitle(str);
                // The term is also stored as the payload, which onListItemClick reads back and
                // sends to the parent.
                track.setPayload(str);
                items.add(track);
            }
        }
        return items;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetch a reference from the BRIVALOR singleton
        brivalorSingleton = BrivaLorSingleton.getInstance();

        // ensure that search history is initialized.
        brivalorSingleton.initCache(getActivity().getApplicationContext());
    }



    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.historyTitle;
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
    protected void onListItemClick(AdapterView parent, View v, int pos, long id, ListItemConfig config) {
        // The payload set in toItemList is the term string itself.
        String term = (String)config.getPayload();
        notifyQuerySubmitted(term);
    }



    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // offset and limit are not used: the task loads the whole history in one pass, which is
        // why its success intent sets NoMoreData to true.
        return new LoadHistoryTask();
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
        return ResourceIdsSetSeven.historyThemeRes;
    }



    @Override
    protected String getStartAction() {
        // Action of the error broadcast sent by deliverResult, which carries the ErrorCode extra.
        return "com.solrovia.garrabex.brivalor.search_history_fail";
    }



    @Override
    protected String getResultAction() {
        // Action of the success broadcast sent by deliverResult.
        return "com.solrovia.garrabex.brivalor.search_history_success";
    }



    @Override
    protected String getDataKey() {
        return "BrivaLorSearchHistoryFragment";
    }



    @Override
    protected void handleTaskStarted(Intent intent) {
        // Shows a fixed short failure toast in the themed context each time the base class calls
        // this.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }



    @Override
    protected int getResultCount(Intent i) {
        // Reads the history under the same "ResultSet" key that deliverResult writes and keeps it
        // as the fragment's history; the count is its number of terms.
        history = (SearchHistory)i.getSerializableExtra("ResultSet");
        return history.items.size();
    }



    @Override
    protected void restoreResultSet(Bundle b, String key) {
        history = (SearchHistory)b.getSerializable(key);
    }



    @Override
    protected void saveResultSet(Bundle b, String key) {
        // Stores the same history object that getSavedResultSet returns.
        b.putSerializable(key, history);
    }



    @Override
    protected Drawable getBackgroundDrawable() {
        return null;
    }



    @Override
    protected CharSequence getSubtitle() {
        return "";
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // declare search history fragment has option menu
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.searchHistoryMenu, menu);
    }



    /**
     * An async task that loads a {@link SearchHistory}.
     */
    private class LoadHistoryTask extends MediumPriorityAsyncTask {

        /**
         * Task-local result, separate from the fragment's history field; it reaches the fragment
         * only inside the broadcast intent.
         */
        private SearchHistory history;

        /**
         * Returns SUCCESS unless buildHistory throws SQLException, which becomes UNKNOWN_ERROR and
         * leaves history null.
         */
        protected ErrorCode loadInBackground(Void ... params) {
            ErrorCode errorCode = ErrorCode.SUCCESS;

            try {
                history = buildHistory();
            }catch (SQLException e) {
                errorCode = ErrorCode.UNKNOWN_ERROR;
            }
            return  errorCode;
        }


        protected void deliverResult(ErrorCode errorCode) {
            Intent intent;
            // Success sends the loaded history and marks that no more data follows; any other code
            // sends only the error code under the error action.
            if(errorCode == ErrorCode.SUCCESS) {
                intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", history);
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            }else {
                intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", errorCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }


        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns the ErrorCode from loadInBackground, which this casts back
            // before delivering.
            ErrorCode result = (ErrorCode) o;
            deliverResult(result);
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // Passes the untyped params through to loadInBackground as a Void array.
            return loadInBackground((Void[]) params);
        }
    }

}
