/*
 * Loads one genre's top albums for a monthly range, one page at a time, and broadcasts each page
 * for the albums list it extends to show. onCreate reads the genre id and name from the arguments.
 * createBackgroundTask builds an AlbumLoadTask: its background step asks the service for pageSize
 * albums starting at offset, and its post-execute step wraps them in an album result set and
 * broadcasts success, or broadcasts the error code. The genre name fills the subtitle format.
 */
package app.rhapsody.browse;

import android.content.Intent;
import android.os.Bundle;

import app.rhapsody.AlbumsSearchMenuFragment;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Fetches the albums of a single genre.
 */
public class RhapsodyBrowseGenreAlbumsFragment
    extends
    AlbumsSearchMenuFragment {

  private String genreId;
  private String genreName;

  /**
   * Lets the inner task read the genre id of its enclosing fragment.
   */
  static String getGenreId(RhapsodyBrowseGenreAlbumsFragment rhapsodyBrowseGenreAlbumsFragment) {
    return rhapsodyBrowseGenreAlbumsFragment.genreId;
  }

  private class AlbumLoadTask extends MediumPriorityAsyncTask {
    private final int offset;
    private final int pageSize;

    /**
     * Set by fetchAlbums and read by deliverResult only after a successful fetch.
     */
    private AlbumDataSet albumDataSet;

    AlbumLoadTask(int offset, int pageSize) {
      this.offset = offset;
      this.pageSize = pageSize;
    }

    protected RhapsodyErrorEnum fetchAlbums(Void... voids) {
      RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
      try {
        // The service field is inherited. The genre id, page size and offset are passed as given,
        // together with a monthly range.
        albumDataSet = rhapsodyService.getGenreTopAlbums(getGenreId(
            RhapsodyBrowseGenreAlbumsFragment.this), pageSize, offset, RangeEnum.MONTH);
      } catch (RhapsodyException e) {
        // A service exception becomes the failure enum returned to deliverResult.
        result = e.getErrorEnum();
      }
      return result;
    }

    protected void deliverResult(RhapsodyErrorEnum result) {
      if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {

        Intent intent = new Intent();
        intent.setAction(getResultAction());

        // Null album data still produces a result set: no albums, offset 0, and NoMoreData true,
        // so paging stops.
        if (albumDataSet.getAlbumData() != null) {
          RhapsodyAlbumResultSet resultSet = new RhapsodyAlbumResultSet();

          resultSet.setAlbums(albumDataSet.getAlbumData());
          // The page offset comes from the response metadata, not from the task's offset field.
          resultSet.setOffset(albumDataSet.getMetaDataSet().getOffset());
          intent.putExtra("ResultSet", resultSet);
          // Compared with a fixed 20, the same as getDefaultLimit. A full page of 20 gives false,
          // so another page may be requested; 13 albums give true.
          intent.putExtra("NoMoreData",
                          20 != albumDataSet.getAlbumData().length);
        } else {
          RhapsodyAlbumResultSet resultSet = new RhapsodyAlbumResultSet();

          resultSet.setAlbums(null);
          resultSet.setOffset(0);
          intent.putExtra("ResultSet", resultSet);
          intent.putExtra("NoMoreData", true);
        }
        getLocalBroadcastManager().sendBroadcast(intent);
      } else {
        // Failures are broadcast under getStartAction's action with the error enum.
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
      return fetchAlbums((Void[]) objects);
    }
  }

  @Override
  protected boolean shouldUseActionBar() {
    return true;
  }

  @Override protected PriorityAsyncTask createBackgroundTask(int offset, int pageSize) {
    return new AlbumLoadTask(offset, pageSize);
  }

  @Override protected int getDefaultLimit() {
    // Default page size of 20 albums, which the NoMoreData check above relies on.
    return 20;
  }

  @Override protected int getThemeResId() {
    return ResourceIdsSetSeven.genreDetailTheme;
  }

  @Override protected String getStartAction() {
    return "com.solrovia.garrabex.rhapsody.browse_genre_albums_fail";
  }

  @Override protected String getResultAction() {
    return "com.solrovia.garrabex.rhapsody.browse_genre_albums_success";
  }

  @Override protected String getDataKey() {
    return "RhapsodyBrowseGenreAlbumsFragment";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      // Without arguments, genreId stays null and is passed to the service as null.
      genreId = bundle.getString("com.solrovia.garrabex.rhapsody.extra.genre_id");
      genreName = bundle.getString("com.solrovia.garrabex.rhapsody.extra.genre_name");
    }
  }

  @Override
  protected boolean isHeaderEnabled() {
    return true;
  }

  @Override protected CharSequence getSubtitle() {
    // The genre name from the arguments is inserted into the localized albums format string.
    return String.format(getResources().getString(StringResourceIds.genreAlbumsFormat), genreName);
  }
}
