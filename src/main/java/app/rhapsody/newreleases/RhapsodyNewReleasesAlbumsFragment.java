/*
 * Loads pages of new-release albums for a Rhapsody-themed album list and reports each page by
 * local broadcast. The base list fragment asks createBackgroundTask for one task per page. The
 * task fetches that page off the main thread. When it finishes, it broadcasts either a result
 * intent carrying the albums and their offset, or an error intent carrying the error enum. The
 * action strings returned here name those two broadcasts.
 */
package app.rhapsody.newreleases;

import android.content.Intent;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.rhapsody.AlbumsSearchMenuFragment;
import app.ui.MediumPriorityAsyncTask;

public class RhapsodyNewReleasesAlbumsFragment extends AlbumsSearchMenuFragment {

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    //-----------------------------------------
    //  MediaListFragment Abstraction Impl
    //-----------------------------------------

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // Each page gets its own task, which holds that page's offset and limit.
        return new NewReleasesAlbumsTask(offset, limit);
    }

    @Override
    protected int getDefaultLimit() {
        // Page size. publishResult compares each page's album count against this same literal 20.
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsody_theme;
    }

    @Override
    protected String getStartAction() {
        // publishResult uses this action for the error broadcast.
        return "com.solrovia.garrabex.rhapsody.new_releases_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.new_releases_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyNewReleasesAlbumsFragment";
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.garrabex.rhapsody.album_contents_fragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.new_releases);
    }

    //-----------------------------------------
    //  Async
    //-----------------------------------------


    private class NewReleasesAlbumsTask extends MediumPriorityAsyncTask {

        private final int offset;
        private final int limit;
        /**
         * Set only when the fetch succeeds and stays null after a RhapsodyException, so
         * publishResult reads it only on the success code.
         */
        private AlbumDataSet albumData;

        NewReleasesAlbumsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object errorObj) {
            publishResult((RhapsodyErrorEnum)errorObj);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbums((Void[])params);
        }

        protected RhapsodyErrorEnum loadAlbums(Void... params) {
            // Starts as success, so a fetch that returns without throwing is reported as success.
            RhapsodyErrorEnum error = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            try {
                // The service takes the limit first and the offset second.
                albumData = rhapsodyService.getNewReleases(limit, offset);
            } catch (RhapsodyException e) {
                // The exception's own enum becomes the value that onPostExecute passes to
                // publishResult.
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void publishResult(RhapsodyErrorEnum errorCode) {
            if (errorCode == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {

                Intent resultIntent = new Intent();
                RhapsodyAlbumResultSet resultSet = new RhapsodyAlbumResultSet();
                resultSet.setAlbums(albumData.getAlbumData());
                // The offset comes from the response metadata, not from the offset that was
                // requested.
                resultSet.setOffset(albumData.getMetaDataSet().getOffset());
                resultIntent.setAction(getResultAction());
                resultIntent.putExtra("ResultSet", resultSet);
                // A full page of 20 albums sets NoMoreData to false, and a shorter page, for
                // example 13 albums, sets it to true.
                resultIntent.putExtra("NoMoreData", 20 != albumData.getAlbumData().length);

                getLocalBroadcastManager().sendBroadcast(resultIntent);
            } else {
                Intent errorIntent = new Intent();
                errorIntent.setAction(getStartAction());
                // On failure only the error enum is sent, under its extra key, with no album data.
                errorIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorCode);

                getLocalBroadcastManager().sendBroadcast(errorIntent);
            }
        }

    }

}
