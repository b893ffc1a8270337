/*
 * Shows past search queries of the one type that each subclass returns from getSearchType, and
 * forwards a tapped query to the grandparent fragment. LoadHistoryTask builds the history for the
 * current session and broadcasts it as a single SearchHistory. getResultCount stores that object
 * in the searchHistory field. The field is saved to and restored from the instance state Bundle.
 * onStringSelected also updates it, putting each submitted query first in a list capped at twenty.
 * refresh simply reloads the list.
 */
package rhapsody.search;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.search.history.SearchEntry;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.StringReceiver;
import app.ui.StringSelectListener;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class RhapsodySearchHistoryFragment extends MediaListFragment implements StringSelectListener, SearchRefreshable {


  /**
   * Container for search history
   */
  private SearchHistory searchHistory;


  /*
   * Subclasses implement to specify the type of search entries shown
   * by their respective instance
   */
  protected abstract int getSearchType();

  /**
   * The query is recorded in the local history before it is forwarded. The fragment reached
   * through getParentFragment().getParentFragment() must be a StringReceiver, or this throws.
   */
  private void submitSearch(String query) {
    onStringSelected(query);
    Fragment parentFragment = getParentFragment().getParentFragment();
    if (!(parentFragment instanceof StringReceiver)) {
      throw new IllegalStateException(
          "SearchHistoryFragment should be hosted as a child of"
              + "a Fragment implementing ISearchProvider");
    }
    ((StringReceiver) parentFragment).onStringReceived(query);
  }

  /**
   * Static bridge through which LoadHistoryTask builds the history of the enclosing fragment.
   */
  static SearchHistory getSearchHistory(RhapsodySearchHistoryFragment that) {
    return that.buildSearchHistory();
  }

  /**
   * Keeps only entries whose type equals getSearchType, in the order the client returns them. For
   * example, types 1, 2, 1 with getSearchType 1 keep the first and third queries. A null history
   * from the client yields an empty list.
   */
  private SearchHistory buildSearchHistory() {
    ArrayList<String> searchHistoryList = new ArrayList<>();
    SearchHistory searchHistory = new SearchHistory();
    List<SearchEntry> mediaList;

    mediaList = (List<SearchEntry>) RhapsodySingleton.getInstance()
        .getOrCreateSearchClient(this.getThemedContext())
        .getHistory(RhapsodyService.getInstance().getSession());

    if (mediaList != null) {
      for (SearchEntry searchEntry : mediaList) {
        if (searchEntry.getSearchType() == getSearchType()) {
          searchHistoryList.add(searchEntry.getQuery());
        }
      }
    }
    searchHistory.items = searchHistoryList;

    return searchHistory;
  }

  @Override
  protected View getEmptyView2(LayoutInflater inflater) {
    TextView v = (TextView) inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
    v.setText(StringResourceIds.search_history_empty);
    return v;
  }

  @Override
  public void onStringSelected(String selectedString) {

    // Until a loaded or restored history exists, the query is not recorded.
    if (searchHistory != null) {
      searchHistory.addSearch(selectedString);
    }
  }

  @Override
  protected List toItemList(Object itemSet) {
    if (!(itemSet instanceof SearchHistory)) {
      throw new IllegalStateException(
          "getListDataSet invoked with a type other than RhapsodySearchHistoryResultSet");
    }

    List<ListItemConfig> listItems = new ArrayList<>();
    ListItemConfig listItem;
    SearchHistory searchHistory = (SearchHistory) itemSet;

    // The header row appears only when there is at least one query. For example, the items jazz
    // and rock give three rows: the uppercased header, then one text row each.
    if (searchHistory.items.size() > 0) {
      listItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
      listItem.setTitle(getResources().getString(StringResourceIds.search_history_header)
          .toUpperCase(Locale.getDefault()));
      listItem.setCheckable(false);
      listItems.add(listItem);
    }
    for (String query : searchHistory.items) {
      listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
      listItem.setTitle(query);
      listItems.add(listItem);
    }
    return listItems;
  }

  @Override
  protected int getSecondaryLayoutId() {
    return -1;
  }

  @Override
  protected boolean shouldUseActionBar() {
    return false;
  }

  @Override
  protected void onListItemClick(AdapterView l, View v, int position, long id,
                                 ListItemConfig clickedItem) {
    //Don't request blank query
    if (!TextUtils.isEmpty(clickedItem.getTitle())) {
      submitSearch(String.valueOf(clickedItem.getTitle()));
    }
  }


  @Override
  protected com.solrovia.garrabex.widget.PriorityAsyncTask createBackgroundTask(
      int offset, int limit) {
    return new LoadHistoryTask();
  }

  @Override
  protected Object getSavedResultSet() {
    // Returns null before any history has been loaded or restored.
    return searchHistory;
  }

  @Override
  protected int getDefaultLimit() {
    return 20;
  }

  @Override
  protected int getThemeResId() {
    return ResourceIdsSetSeven.rhapsody_theme;
  }

  @Override
  protected void handleTaskStarted(Intent intent) {
    // Re-sends the given intent through the local broadcast manager under the on_load_failure
    // action.
    intent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
    getLocalBroadcastManager().sendBroadcast(intent);
  }

  @Override
  protected int getResultCount(Intent intent) {
    // The broadcast history becomes the current one, so later onStringSelected calls and state
    // saving act on this instance.
    searchHistory = (SearchHistory) intent.getSerializableExtra("ResultSet");
    return searchHistory.items.size();
  }

  @Override
  public void refresh() {
    reloadListView();
  }

  /**
   * Serializable container for a result set of search keywords
   */
  private static class SearchHistory implements Serializable {

    /**
     * Search keyword list
     */
    ArrayList<String> items;

    /**
     * Starts with an empty list rather than null.
     */
    SearchHistory() {
      items = new ArrayList<>();
    }

    /**
     * Adds a a search term to this result set
     *
     * @param search Search term to add to this result set
     */
    void addSearch(String search) {
      // At 20 entries the last one is dropped before any duplicate is removed, and the query then
      // goes to the front. For example, with 20 entries that already include the query, one is
      // trimmed and one removed, leaving 19 after the insert.
      if (items.size() >= 20) {
        items.remove(items.size() - 1);
      }
      items.remove(search);
      items.add(0, search);
    }
  }

  @Override
  protected void restoreResultSet(Bundle savedInstanceState, String bundleKey) {
    // The restored value is null when the key is absent, until the next load sets the field again.
    searchHistory = (SearchHistory) savedInstanceState.getSerializable(bundleKey);
  }

  @Override
  protected void saveResultSet(Bundle outState, String bundleKey) {
    outState.putSerializable(bundleKey, searchHistory);
  }

  private class LoadHistoryTask extends MediumPriorityAsyncTask {

    /**
     * Filled by fetchHistory and broadcast by deliverResult; it stays null if building the history
     * threw.
     */
    private SearchHistory history;

    @Override
    protected void onPostExecute(Object result) {
      deliverResult((RhapsodyErrorEnum) result);
    }

    protected RhapsodyErrorEnum fetchHistory(Void... params) {
      RhapsodyErrorEnum errorCode = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
      try {
        history = getSearchHistory(RhapsodySearchHistoryFragment.this);
      } catch (SQLException sx) {
        // Only SQLException is mapped to the generic error code; any other exception is not caught
        // here.
        errorCode = RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
      }
      return errorCode;
    }

    protected void deliverResult(RhapsodyErrorEnum errorCode) {
      if (errorCode == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
        Intent intent = new Intent();
        intent.setAction(getResultAction());
        intent.putExtra("ResultSet", history);
        // The whole history arrives as one result, so NoMoreData is always true.
        intent.putExtra("NoMoreData", true);
        getLocalBroadcastManager().sendBroadcast(intent);
      } else {
        Intent intent = new Intent();
        intent.setAction(getStartAction());
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorCode);
        getLocalBroadcastManager().sendBroadcast(intent);
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return fetchHistory((Void[]) params);
    }
  }
}
