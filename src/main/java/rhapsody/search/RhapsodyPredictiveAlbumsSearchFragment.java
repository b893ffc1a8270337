/*
 * Runs predictive album searches for the current query and hands each page of results back through
 * local broadcasts. The query comes either from the fragment arguments in onCreate or later
 * through submitQuery, which also clears the cached albums and reloads the list.
 * createBackgroundTask supplies an AlbumSearchTask for a given offset and limit. Its background
 * step calls the search service and keeps the response in a field. Its post-execute step then
 * turns that response, or the returned error code, into a success or failure broadcast.
 */
package rhapsody.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.rhapsody.AlbumListFragment;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;

public class RhapsodyPredictiveAlbumsSearchFragment extends AlbumListFragment
    implements SearchQueryListener {


  /**
   * Current query, read by AlbumSearchTask when it runs; it stays null until the fragment
   * arguments or submitQuery set it.
   */
  private String searchQuery;

  @Override
  protected View getEmptyView2(LayoutInflater inflater) {
    TextView v = (TextView) inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
    v.setText(StringResourceIds.predictive_search_empty);
    return v;
  }

  @Override
  protected int getListLayoutId() {
    return ResourceIdsSetOne.predictive_search_list;
  }

  @Override
  protected int getSecondaryLayoutId() {
    return -1;
  }

  @Override
  protected com.solrovia.garrabex.widget.PriorityAsyncTask createBackgroundTask(
      int offset, int limit) {
    return new AlbumSearchTask(offset, limit);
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
  protected String getStartAction() {
    return "com.solrovia.garrabex.rhapsody.predictive_albums_search_result_fail";
  }


  @Override
  protected String getResultAction() {
    return "com.solrovia.garrabex.rhapsody.predictive_albums_search_result_success";
  }

  @Override
  protected String getDataKey() {
    return "RhapsodyPredictiveAlbumsSearchResultsFragment";
  }


  @Override
  public void submitQuery(String query) {
    // An empty query is ignored. Otherwise the running task is cancelled, the query is replaced
    // and the cached albums are cleared before the list reloads.
    if (query.length() > 0) {
      cancelBackgroundTask();
      searchQuery = query;
      setCachedAlbums(null);
      reloadListView();
    }
  }

  @Override
  protected void handleTaskStarted(Intent intent) {
    // Re-sends the given intent through the local broadcast manager under the on_load_failure
    // action.
    intent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
    getLocalBroadcastManager().sendBroadcast(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds a debug message that is not used
    new StringBuilder().append("onCreate [").append(this).append("]");
    super.onCreate(savedInstanceState);
    Bundle args = this.getArguments();
    if (args!=null) {
      searchQuery = args.getString("com.solrovia.garrabex.rhapsody.extra.search_query");
    }
  }

  private class AlbumSearchTask extends MediumPriorityAsyncTask {

    /**
     * Written by fetchResults and read by deliverResult; it stays null when the search throws.
     */
    private SearchDataSet results;
    private final int offset;
    private final int limit;

    AlbumSearchTask(int offset, int limit) {
      this.offset = offset;
      this.limit = limit;
    }

    @Override
    protected void onPostExecute(Object result) {
      deliverResult((RhapsodyErrorEnum) result);
    }

    protected RhapsodyErrorEnum fetchResults(Void... params) {
      RhapsodyErrorEnum errorCode = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
      try {
        // The service takes limit before offset, the reverse of the constructor's order.
        results = rhapsodyService.search(searchQuery, TypeEnum.ALBUM, limit, offset);
      } catch (RhapsodyException ex) {
        errorCode = ex.getErrorEnum();
      }
      return errorCode;
    }

    protected void deliverResult(RhapsodyErrorEnum errorCode) {
      if (errorCode == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
        if (results != null) {
          RhapsodyAlbumResultSet resultSet = new RhapsodyAlbumResultSet();
          resultSet.setAlbums(results.getSearchData().getAlbumData());
          resultSet.setOffset(results.getMetaDataSet().getOffset());
          Intent intent = new Intent();
          intent.setAction(getResultAction());
          intent.putExtra("ResultSet", resultSet);
          boolean noMoreData = false;
          // A short page marks the end. With limit 20, a page of 13 albums sets NoMoreData to
          // true, while exactly 20 leaves it false. A null album array also leaves it false.
          if ((resultSet.getAlbums() != null) && (resultSet.getAlbums().length < limit)) {
            noMoreData = true;
          }
          intent.putExtra("NoMoreData", noMoreData);
          getLocalBroadcastManager().sendBroadcast(intent);
        }
      } else {
        Intent intent = new Intent();
        // Failures are sent under the action string from getStartAction, with the error code as an
        // extra.
        intent.setAction(getStartAction());
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorCode);
        getLocalBroadcastManager().sendBroadcast(intent);
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return fetchResults((Void[]) params);
    }
  }

}
