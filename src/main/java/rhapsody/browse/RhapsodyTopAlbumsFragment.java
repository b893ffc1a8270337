/*
 * Album list that loads this month's top albums in pages of 20. The base list calls
 * createBackgroundTask with an offset and limit. The task fetches from rhapsodyService in
 * doInBackground, then on the UI thread sends a local broadcast. A success uses getResultAction
 * and carries a result set, while a failure uses getStartAction and carries an error enum.
 */
package rhapsody.browse;

import android.content.Intent;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.ui.MediumPriorityAsyncTask;
import app.rhapsody.AlbumListFragment;

public class RhapsodyTopAlbumsFragment extends AlbumListFragment {
    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new AlbumLoadTask(offset, limit);
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.top_albums_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.top_albums_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyTopAlbumsFragment";
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.garrabex.rhapsody.album_contents_fragment";
    }

    private class AlbumLoadTask extends MediumPriorityAsyncTask {
        private final int offset;
        private final int limit;
        /**
         * Assigned only when getTopAlbums returns without throwing, and broadcastResult reads it
         * only for the success status.
         */
        private AlbumDataSet albums;

        AlbumLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns the status from loadAlbums, so this cast matches every
            // run of this task.
            RhapsodyErrorEnum status = (RhapsodyErrorEnum) result;
            broadcastResult(status);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbums((Void[]) params);
        }

        protected RhapsodyErrorEnum loadAlbums(Void... values) {
            RhapsodyErrorEnum myStatus;
            try {
                //Gets this month's top albums from the service
                albums = rhapsodyService.getTopAlbums(limit, offset, RangeEnum.MONTH);
                myStatus = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            } catch (RhapsodyException e) {
                // A RhapsodyException becomes its error enum, so a failure reaches onPostExecute
                // as a status and not as a thrown exception, while other exception types are not
                // caught here.
                myStatus = e.getErrorEnum();
            }

            return myStatus;
        }

        /**
         * Broadcast the result if successful or an error if failed.
         */
        protected void broadcastResult(RhapsodyErrorEnum status) {
            //Broadcasting results if everything went as expected...
            if (status == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent returnAction = new Intent();
                //The resultSet carries the paging offset of the results;
                RhapsodyAlbumResultSet resultSet = new RhapsodyAlbumResultSet();
                resultSet.setAlbums(albums.getAlbumData());
                // The offset is taken from the response's metadata and not from the offset this
                // task requested.
                resultSet.setOffset(albums.getMetaDataSet().getOffset());
                returnAction.setAction(getResultAction());
                returnAction.putExtra("ResultSet", resultSet);
                // Any page size other than 20 marks the end: 20 albums gives false, so another
                // page can be requested, while 13 gives true. The literal equals getDefaultLimit.
                returnAction.putExtra("NoMoreData", 20 != albums.getAlbumData().length);
                getLocalBroadcastManager().sendBroadcast(returnAction);
            }
            //Sending error response
            else {
                Intent result = new Intent();
                result.setAction(getStartAction());
                // The status enum travels under the error_code key so the receiver can tell which
                // failure occurred, and no album data is sent with it.
                result.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", status);
                getLocalBroadcastManager().sendBroadcast(result);
            }
        }
    }
}
