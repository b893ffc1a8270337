/*
 * Lists new album releases for one genre, using a genre id and name taken from the fragment
 * arguments. createBackgroundTask ignores its offset and limit and returns an AlbumsFetchTask.
 * That task fetches the genre's whole new-release set in its background step and hands the
 * resulting error enum to deliverResult. On success, the albums and the response's offset are
 * copied into a RhapsodyAlbumResultSet and broadcast with the success action. Otherwise, the fail
 * action carries the error code.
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
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class RhapsodyBrowseGenreNewReleasesFragment extends AlbumsSearchMenuFragment {

    private String mGenreId;
    private String mGenreName;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mGenreId = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_id");
            mGenreName = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_name");
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // The offset and limit are not passed on, so every call makes a task that asks for the
        // same single list.
        return new RhapsodyBrowseGenreNewReleasesFragment.AlbumsFetchTask();
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_albums_success";
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.genreBrowseTheme;
    }

    @Override
    protected CharSequence getSubtitle() {
        String f = getResources().getString(StringResourceIds.genreNewReleasesTitle);
        return String.format(f, mGenreName);
    }

    @Override
    protected String getDataKey() {
        // This literal is the class's simple name, the same form of key the sibling fragments get
        // from getSimpleName.
        return "RhapsodyBrowseGenreNewReleasesFragment";
    }

    private class AlbumsFetchTask extends MediumPriorityAsyncTask {
        /**
         * Assigned only by a fetchAlbums call that does not throw, and read only on the success
         * branch of deliverResult.
         */
        private AlbumDataSet result;

        AlbumsFetchTask() {
        }

        @Override
        protected void onPostExecute(Object error) {
            deliverResult((RhapsodyErrorEnum) error);
        }

        protected RhapsodyErrorEnum fetchAlbums(Void... params) {

            RhapsodyErrorEnum re = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            try {
                // The only argument is the genre id, so there is no paging here, unlike the
                // artists and stations requests.
                result = rhapsodyService.getGenreNewReleases(mGenreId);
            } catch (RhapsodyException e) {

                re = e.getErrorEnum();

            }

            return re;
        }

        protected void deliverResult(RhapsodyErrorEnum re) {

            if (re == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent i = new Intent();
                RhapsodyAlbumResultSet rs = new RhapsodyAlbumResultSet();
                // The album array and the offset from the response metadata are copied across, and
                // getMetaDataSet() is dereferenced directly, so a successful response must include
                // its metadata.
                rs.setAlbums(result.getAlbumData());
                rs.setOffset(result.getMetaDataSet().getOffset());
                i.setAction(getResultAction());
                i.putExtra("ResultSet", rs);
                // Always true, because the whole list arrives in one response and no offset is
                // ever sent for a later page.
                i.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(i);

            } else {

                Intent i = new Intent();
                i.setAction(getStartAction());
                i.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", re);

                getLocalBroadcastManager().sendBroadcast(i);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAlbums((Void[]) params);
        }

    }
}
