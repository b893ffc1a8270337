/*
 * Lists the user's search history, fetched from AmazonManager by a background LoadHistoryTask. The
 * task broadcasts the loaded SearchHistory under "ResultSet", or an error code on failure.
 * getResultCount captures it into searchHistory, which is also saved and restored with the
 * instance state. toItemList turns it into a header plus one text row per entry, and a tapped
 * row's title goes to the parent fragment. The clear-history menu item removes the stored terms
 * and reloads the list.
 */
package search;

import android.content.Context;
import android.content.Intent;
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
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.sdk.amazon.SearchHistoryEntry;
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

public class SearchHistoryFragment extends MediaListFragment implements StringSelectListener
{
   /**
    * Null until a result broadcast or a state restore fills it; onStringSelected tolerates the
    * null.
    */
   private SearchHistory    searchHistory;
   /**
    * Obtained in onAttach; buildSearchHistory and the clear-history action both depend on it.
    */
   private AmazonManager    amazonManager;



   /**
    * The parent must implement StringReceiver; any other parent gets an IllegalStateException, so
    * this fragment works only when nested.
    */
   private void sendQueryToParent(String query)
   {

      Fragment parent = getParentFragment();

      if(parent instanceof StringReceiver)
      {
         ((StringReceiver)parent).onStringReceived(query);
      } else{
         throw new IllegalStateException("SearchHistoryFragment should be hosted as a child ofa Fragment implementing ISearchProvider");
      }

   }

   /**
    * Runs on the background thread through doInBackground. A null list from the manager becomes an
    * empty history, and the cap of 10 matches getDefaultLimit. AmazonException propagates to
    * LoadHistoryTask, which turns it into an error result.
    */
   private SearchHistory buildSearchHistory() throws AmazonException
   {
      ArrayList<SearchHistoryEntry> historyEntries = new ArrayList<>();
      List<SearchHistoryEntry> earlierHistoryEntries = amazonManager.getSearchHistory(amazonManager.getAccessToken());
      SearchHistory searchHistoryContainer = new SearchHistory(10);

      if (earlierHistoryEntries != null) historyEntries.addAll(earlierHistoryEntries);

      searchHistoryContainer.setQueries(historyEntries);

      return searchHistoryContainer;
   }

   @Override
   protected View getEmptyView2(LayoutInflater inflater)
   {
      // The inflated root is cast to TextView, so that layout's root must be a TextView.
      View emptyView = inflater.inflate(ResourceIdsSetOne.emptyTextView, null, false);

      ((TextView) emptyView).setText(StringResourceIds.emptySearchHistory);

      return emptyView;
   }

   @Override
   public void onStringSelected(String string)
   {
      // Only updates the local copy, moving the string to the front.
      if(searchHistory != null) searchHistory.addQuery(string);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      // The search item is consumed here with no action.
      if (itemId == ViewIds.menuSearch)
      {
         return true;
      }
      if (itemId == ViewIds.clearHistory)
      {
         // Removes the stored terms under the current token, then reloads so the list is fetched
         // again.
         amazonManager.removeSearchTerm(amazonManager.getAccessToken());
         reloadListView();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   protected List toItemList(Object data)
   {
      List<ListItemConfig> items = new ArrayList();

      if (data instanceof SearchHistory)
      {
         SearchHistory history = (SearchHistory) data;
         // The header is added only when at least one entry exists, so an empty history yields an
         // empty item list.
         if (history.getQueries().size() > 0)
         {
            ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            header.setCheckable(false);

            String searchHistoryHeader = getResources().getString(StringResourceIds.searchHistoryHeader).toUpperCase(Locale.getDefault());

            header.setTitle(searchHistoryHeader);

            items.add(header);
         }

         for (SearchHistoryEntry query : history.getQueries())
         {
            ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(query.getQuery());
            // The row title carries the query text, which onListItemClick casts back to String.
            item.setPayload(query);
            items.add(item);
         }
      }

      return items;
   }

   @Override
   protected int getSecondaryLayoutId()
   {
      return -1;
   }

   @Override
   protected boolean shouldUseActionBar()
   {
      return true;
   }

   @Override
   protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item)
   {
      sendQueryToParent((String)item.getTitle());
   }

   /**
    * Offset and limit are ignored; each load fetches the whole history.
    */
   @Override
   protected PriorityAsyncTask createBackgroundTask(int offset, int limit)
   {
      return new LoadHistoryTask();
   }

   @Override
   protected Object getSavedResultSet()
   {
      return searchHistory;
   }

   @Override
   protected int getDefaultLimit()
   {
      return 10;
   }

   @Override
   protected int getThemeResId()
   {
      return ResourceIdsSetSeven.searchTheme;
   }

   @Override
   protected String getStartAction()
   {
      return "com.solrovia.garrabex.amazon.search_history_fail";
   }

   @Override
   protected String getResultAction()
   {
      return "com.solrovia.garrabex.amazon.search_history_success";
   }

   @Override
   protected String getDataKey()
   {
      return "SearchHistoryFragment";
   }

   @Override
   protected void handleTaskStarted(Intent intent)
   {

      Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
   }

   @Override
   protected int getResultCount(Intent intent)
   {
      int count = 0;
      // Besides counting, this stores the received history; an extra of any other type gives 0 and
      // leaves the field unchanged.
      if (intent.getSerializableExtra("ResultSet") instanceof SearchHistory)
      {
         searchHistory = (SearchHistory) (intent.getSerializableExtra("ResultSet"));
         count = searchHistory.getQueries().size();
      }

      return count;
   }

   @Override
   protected void restoreResultSet(Bundle savedInstanceState, String key)
   {
      // Counterpart of saveResultSet, reading the same key.
      searchHistory = (SearchHistory) savedInstanceState.getSerializable(key);
   }


   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      amazonManager = AmazonManager.getInstance();
   }

   @Override
   protected void saveResultSet(Bundle bundle, String key)
   {
      bundle.putSerializable(key, searchHistory);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Needed so onCreateOptionsMenu runs and inflates the menu that holds the clear-history
      // item.
      setHasOptionsMenu(true);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


      new StringBuilder().append("onCreateOptionsMenu [").append(SearchHistoryFragment.this).append("]");

      inflater.inflate(ResourceIdsSetTwo.searchHistoryMenu, menu);

   }

   /**
    * Results are broadcast from onPostExecute, which passes the background result to deliverResult.
    */
   private class LoadHistoryTask extends MediumPriorityAsyncTask
   {
      /**
       * Written by loadHistory on the background thread and read by deliverResult only after
       * success.
       */
      private SearchHistory history;

      @Override
      protected void onPostExecute(Object result)
      {
         deliverResult((AmazonResult) result);
      }

      protected AmazonResult loadHistory(Void... params)
      {

         // SUCCESS unless buildSearchHistory throws, in which case the exception's error enum is
         // returned instead.
         AmazonResult result = AmazonResult.SUCCESS;

         try
         {
            history = buildSearchHistory();
         } catch (AmazonException e)
         {
            result = e.getErrorEnum();
         }

         return result;
      }

      protected void deliverResult(AmazonResult result)
      {
         super.onPostExecute(result);

         if (result == AmazonResult.SUCCESS)
         {
            Intent intent = new Intent();
            intent.setAction(getResultAction());
            intent.putExtra("ResultSet", history);

            // Set to true because one load delivers the entire history.
            intent.putExtra("NoMoreData", true);

            getLocalBroadcastManager().sendBroadcast(intent);

         } else
         {
            Intent intent = new Intent();
            intent.setAction(getStartAction());
            // Failures carry the AmazonResult under the error-code extra.
            intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code", result);

            getLocalBroadcastManager().sendBroadcast(intent);
         }
      }

      @Override
      protected Object doInBackground(Object[] params)
      {
         return loadHistory((Void[]) params);
      }
   }
}
