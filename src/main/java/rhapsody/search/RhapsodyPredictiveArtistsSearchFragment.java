/*
 * Runs predictive artist searches for the current query and hands each page of artists back
 * through local broadcasts. The query comes from the fragment arguments in onCreate or later from
 * submitQuery, which also clears the cached artists and reloads the list. createBackgroundTask
 * supplies an ArtistSearchTask for a given offset and limit. The task calls the search service
 * with the artist type, keeps the response, and then broadcasts either the artists with an
 * end-of-data flag or the error code.
 */
package rhapsody.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.rhapsody.ArtistListFragment;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class RhapsodyPredictiveArtistsSearchFragment extends ArtistListFragment
    implements SearchQueryListener {

  /**
   * Current artist query, read by ArtistSearchTask; it stays null until the arguments or
   * submitQuery set it.
   */
  private String artistQuery;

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
  protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
    return new ArtistSearchTask(offset, limit);
  }

  @Override
  protected int getDefaultLimit() {
    return 20;
  }

  @Override
  protected String getStartAction() {
    return "com.solrovia.garrabex.rhapsody.predictive_artists_search_result_fail";
  }

  @Override
  protected String getResultAction() {
    return "com.solrovia.garrabex.rhapsody.predictive_artists_search_result_success";
  }

  @Override
  protected String getDataKey() {
    return "RhapsodyPredictiveArtistsSearchResultsFragment";
  }


  @Override
  public void submitQuery(String query) {
    // An empty query does nothing. Otherwise the running task is cancelled, the query is swapped
    // and the cached artists are dropped before the reload.
    if (query.length() > 0) {
      cancelBackgroundTask();
      artistQuery = query;
      setCachedArtists(null);
      reloadListView();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds a debug message that is not used
    new StringBuilder().append("onCreate [").append(this).append("]");
    super.onCreate(savedInstanceState);
    Bundle args = this.getArguments();
    if (args!=null) {
      artistQuery = args.getString("com.solrovia.garrabex.rhapsody.extra.search_query");
    }
  }

  private class ArtistSearchTask extends MediumPriorityAsyncTask
  {
    /**
     * Set by fetchResults and read afterwards by deliverResult; it stays null when the search
     * throws.
     */
    private SearchDataSet results;
    private final int offset;
    private final int limit;

    ArtistSearchTask(int offset, int limit)
    {
      this.offset = offset;
      this.limit = limit;
    }

    @Override
    protected void onPostExecute(Object result)
    {
      deliverResult((RhapsodyErrorEnum) result);
    }

    protected RhapsodyErrorEnum fetchResults(Void... params)
    {
      RhapsodyErrorEnum errorCode = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
      try {
        // Note the argument order: the service takes limit before offset.
        results = rhapsodyService.search(artistQuery, TypeEnum.ARTIST, limit, offset);
      }
      catch (RhapsodyException ex) {
        errorCode = ex.getErrorEnum();
      }
      return errorCode;
    }

    protected void deliverResult(RhapsodyErrorEnum errorCode)
    {
      if (errorCode == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
        if (results != null) {
          ArtistDataSet resultSet = new ArtistDataSet();
          resultSet.setArtistData(results.getSearchData().getArtistData());
          // The whole metadata set is copied into the result, not just its offset.
          resultSet.setMetaDataSet(results.getMetaDataSet());
          Intent intent = new Intent();
          intent.setAction(getResultAction());
          intent.putExtra("ResultSet", resultSet);
          boolean noMoreData = false;
          // With limit 20, a page of 7 artists sets NoMoreData to true, and a full page of 20
          // leaves it false. A null artist array also leaves it false.
          if (resultSet.getArtistData() != null) {
            if (resultSet.getArtistData().length < limit) {
              noMoreData = true;
            }
          }
          intent.putExtra("NoMoreData", noMoreData);
          getLocalBroadcastManager().sendBroadcast(intent);
        }
      } else {
        Intent intent = new Intent();
        // Errors go out under the action string from getStartAction, carrying the error code as an
        // extra.
        intent.setAction(getStartAction());
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorCode);
        getLocalBroadcastManager().sendBroadcast(intent);
      }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      return fetchResults((Void[]) params);
    }
  }
}
