/*
 * Lists the top-level genres and, when one is tapped, broadcasts a request to open that genre's
 * contents. createBackgroundTask supplies a GenreLoadTask. Its background step calls the service's
 * getGenres, and its post-execute step broadcasts either a success intent carrying the data set
 * and a NoMoreData flag, or a failure intent carrying the error code. toItemList turns a genre
 * data set into art-and-text rows, each carrying a GenreEntry payload. getResultCount merges an
 * incoming result set into the genre cache kept on the catalog view model. The service reference
 * is set in onAttach, so the task and toItemList rely on attach having run first.
 */
package app.rhapsody.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.rhapsody.catalog.RhapsodyCatalog;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyGenre;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyGenreResultSet;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreData;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import util.ArrayUtils;
import rhapsody.search.RhapsodySearchListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of genres; selecting one opens the contents of that genre.
 */
public class RhapsodyBrowseFragment extends RhapsodySearchListFragment {

  /**
   * Lets the inner task reach the service field; returns null until onAttach has run.
   */
  static RhapsodyService getService(RhapsodyBrowseFragment rhapsodyBrowseFragment) {
    return rhapsodyBrowseFragment.rhapsodyService;
  }

  /**
   * doInBackground passes straight to fetchGenres, and onPostExecute passes the resulting error
   * enum to deliverResult.
   */
  private class GenreLoadTask extends MediumPriorityAsyncTask {
    private final int offset;
    private final int pageSize;
    /**
     * Filled by fetchGenres and read by deliverResult. It stays null when the fetch throws, which
     * is why deliverResult reads it only on success.
     */
    private GenreDataSet genreDataSet;

    GenreLoadTask(int offset, int pageSize) {
      this.offset = offset;
      this.pageSize = pageSize;
    }

    protected RhapsodyErrorEnum fetchGenres(Void... voids) {
      // Starts as success and changes only when the service throws, taking that exception's error
      // enum.
      RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
      try {
        genreDataSet = getService(RhapsodyBrowseFragment.this).getGenres();
      } catch (RhapsodyException e) {
        result = e.getErrorEnum();
      }
      return result;
    }

    protected void deliverResult(RhapsodyErrorEnum result) {
      if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {

        Intent intent = new Intent();
        intent.setAction(getResultAction());
        intent.putExtra("ResultSet", genreDataSet);
        // Without cached genres, only the returned count is compared: total 50 and returned 20
        // give 20 < 50, so NoMoreData is false. With a cache, the query offset is added: offset 40
        // plus returned 10 gives 50 >= 50, so NoMoreData is true.
        int totalCount = genreDataSet.getMetaDataSet().getTotalCount();
        int newCount = 0;
        if (getCachedGenres() == null || getCachedGenres().getGenres() == null) {
          newCount += genreDataSet.getMetaDataSet().getReturnedCount();
        } else {
          newCount += genreDataSet.getMetaDataSet().getQueryData().getOffset();
          newCount += genreDataSet.getMetaDataSet().getReturnedCount();
        }

        intent.putExtra("NoMoreData", newCount >= totalCount);
        getLocalBroadcastManager().sendBroadcast(intent);
      } else {
        // Failures are broadcast under getStartAction's action, with the error enum as an extra.
        Intent failureIntent = new Intent();
        failureIntent.setAction(getStartAction());
        failureIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", result);
        getLocalBroadcastManager().sendBroadcast(failureIntent);
      }
    }

    @Override protected void onPostExecute(Object result) {
      deliverResult((RhapsodyErrorEnum) result);
    }

    @Override protected Object doInBackground(Object[] objects) {
      return fetchGenres((Void[]) objects);
    }
  }

  /**
   * Row payload that carries a genre's id, name and data from toItemList to onListItemClick.
   */
  private static class GenreEntry {
    private final String id;
    private final String name;
    private final GenreData genre;

    GenreEntry(String id, String name, GenreData genre) {
      this.id = id;
      this.name = name;
      this.genre = genre;
    }

    static String getId(GenreEntry genreEntry) {
      return genreEntry.id;
    }

    static String getName(GenreEntry genreEntry) {
      return genreEntry.name;
    }

    static GenreData getGenre(GenreEntry genreEntry) {
      return genreEntry.genre;
    }
  }

  /**
   * Assigned in onAttach.
   */
  private RhapsodyService rhapsodyService;

  @Override
  protected View getEmptyView2(LayoutInflater inflater) {
    View emptyView = inflater.inflate(ResourceIdsSetOne.emptyTextView, null, false);
    ((TextView)emptyView).setText(StringResourceIds.emptyGenreList);
    return emptyView;
  }

  @Override
  protected List toItemList(Object resultSet) {

    // Any result set that is not a genre data set is rejected with an IllegalStateException
    // instead of producing an empty list.
    if (!(resultSet instanceof GenreDataSet)) {
      throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyGenreResultSet");
    }

    GenreDataSet genreDataSet = (GenreDataSet) resultSet;
    ArrayList<ListItemConfig> items = new ArrayList<>();

    GenreData[] genres = genreDataSet.getGenreData();
    if (genres != null) {
      for (GenreData genre : genres) {
        // Null genre entries are skipped, so the list can be shorter than the array.
        if (genre != null) {
          String name = genre.getName();
          String genreId = genre.getId();

          ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
          listItemConfig.setTitle(name);
          // Each row's subtitle comes from a separate getGenreDetail call on the service for that
          // genre id.
          listItemConfig.setSubtitle(rhapsodyService.getGenreDetail(genreId));

          GenreEntry genreEntry = new GenreEntry(genreId, name, genre);
          listItemConfig.setPayload(genreEntry);

          items.add(listItemConfig);
        }
      }
    }

    return items;
  }

  @Override protected int getSecondaryLayoutId() {
    return -1;
  }

  @Override protected boolean shouldUseActionBar() {
    return true;
  }

  @Override protected PriorityAsyncTask createBackgroundTask(int offset, int pageSize) {
    return new GenreLoadTask(offset, pageSize);
  }

  @Override protected Object getSavedResultSet() {
    // The saved result set is the same view-model genre cache that getCachedGenres reads and
    // getResultCount updates.
    return ((RhapsodyCatalog)viewModel).genreResults;
  }

  @Override protected int getDefaultLimit() {
    // Default page size for this list: 20 genres.
    return 20;
  }

  @Override protected int getThemeResId() {
    return ResourceIdsSetSeven.genreListTheme;
  }

  @Override protected String getStartAction() {
    return "com.solrovia.garrabex.rhapsody.genres_fail";
  }

  @Override protected String getResultAction() {
    return "com.solrovia.garrabex.rhapsody.genres_success";
  }

  @Override protected String getDataKey() {
    return "RhapsodyBrowseFragment";
  }

  @Override
  protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItemConfig) {
    if (listItemConfig != null) {
      // Rows without a GenreEntry payload are ignored.
      if (listItemConfig.getPayload() != null && listItemConfig.getPayload() instanceof GenreEntry) {
        GenreEntry genreEntry = (GenreEntry) listItemConfig.getPayload();
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_id", GenreEntry.getId(genreEntry));
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre_name", GenreEntry.getName(genreEntry));
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.genre", GenreEntry.getGenre(genreEntry));
        // A contents request from this list always carries search_disabled set to false.
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
        // The target action comes from getContentsAction, so overriding that method redirects the
        // tap.
        intent.setAction(getContentsAction());
        getLocalBroadcastManager().sendBroadcast(intent);
      }
    }
  }

  protected String getContentsAction() {
    return "com.solrovia.garrabex.rhapsody.browse_contents_fragment";
  }

  /**
   * Intentionally empty: nothing is written to the Bundle, because the genre cache lives on the
   * view model instead.
   */
  @Override
  protected void saveResultSet(Bundle state, String key) {
  }

  /**
   * Intentionally empty, matching saveResultSet; the view model keeps the cached genres across
   * restores.
   */
  @Override
  protected void restoreResultSet(Bundle savedInstanceState, String key) {
  }

  /**
   * Re-sends the given intent under the on_load_failure action instead of its own.
   */
  @Override protected void handleTaskStarted(Intent intent) {
    intent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
    getLocalBroadcastManager().sendBroadcast(intent);
  }

  @Override protected int getResultCount(Intent resultIntent) {
    int result = 0;
    // Only a genre result set extra counts. Any other extra returns 0 and leaves the cache
    // untouched.
    if (resultIntent.getSerializableExtra("ResultSet") instanceof RhapsodyGenreResultSet) {
      RhapsodyGenreResultSet genreResultSet = (RhapsodyGenreResultSet)
          resultIntent.getSerializableExtra("ResultSet");
      // With an existing cache, a new set is built with the cached genres first, then the incoming
      // page, and the offset of the incoming page. For example, 20 cached plus 20 new gives 40
      // cached genres.
      if (getCachedGenres() != null) {
        RhapsodyGenreResultSet newSet = new RhapsodyGenreResultSet();
        newSet.setOffset(genreResultSet.getOffset());
        RhapsodyGenre[] concatGenres =
            ArrayUtils.concat((getCachedGenres()).getGenres(),
                                                        (genreResultSet).getGenres());
        newSet.setGenres(concatGenres);
        setCachedGenres(newSet);
      } else {
        setCachedGenres(genreResultSet);
      }

      if (genreResultSet.getGenres() != null) {
        // The return value is this page's size, not the merged total, and 0 when the page has no
        // genre array.
        result = genreResultSet.getGenres().length;
      }
    }

    return result;
  }

  @Override protected CharSequence getSubtitle() {
    return getResources().getString(StringResourceIds.genres);
  }

  @Override
  protected Class getViewModelClass() {
    return RhapsodyCatalog.class;
  }

  @Override
  public void onAttach(Context activity) {
    (new StringBuilder()).append("onAttach this [").append(this).append("]");
    super.onAttach(activity);
    // Taken here, before any background task or toItemList call uses it.
    rhapsodyService = RhapsodyService.getInstance();
  }

  /**
   * The cast requires viewModel to be the catalog class returned by getViewModelClass.
   */
  protected RhapsodyGenreResultSet getCachedGenres() {
    return ((RhapsodyCatalog)viewModel).genreResults;
  }

  protected void setCachedGenres(RhapsodyGenreResultSet resultSet) {
    ((RhapsodyCatalog)viewModel).genreResults = resultSet;
  }
}
