/*
 * Artist list that loads this month's top artists in pages of 20, through a task the base list
 * creates with an offset and limit. The task queries rhapsodyService off the UI thread and keeps
 * the returned data set. In onPostExecute it then broadcasts either that ArtistDataSet on the
 * result action or the error enum on the start action. Unlike the album screen, the data set is
 * sent whole rather than copied into a separate result set.
 */
package rhapsody.browse;

import android.content.Intent;

import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.ui.MediumPriorityAsyncTask;
import app.rhapsody.ArtistListFragment;

public class RhapsodyTopArtistsFragment extends ArtistListFragment {

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new ArtistLoadTask(offset, limit);
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.top_artists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.top_artists_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyTopArtistsFragment";
    }

    private class ArtistLoadTask extends MediumPriorityAsyncTask {
        private final int offset;
        private final int limit;
        /**
         * Assigned only when getTopArtists returns without a RhapsodyException, and read in
         * broadcastResult only for the success status.
         */
        private ArtistDataSet artists;

        ArtistLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object result) {
            RhapsodyErrorEnum status = (RhapsodyErrorEnum) result;
            broadcastResult(status);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadArtists((Void[]) params);
        }

        protected RhapsodyErrorEnum loadArtists(Void... values) {
            RhapsodyErrorEnum myStatus;
            try {
                //Gets this month's top artists from the service
                artists = rhapsodyService.getTopArtists(limit, offset, RangeEnum.MONTH);
                myStatus = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            } catch (RhapsodyException e) {
                // A failure becomes its error enum, so onPostExecute receives a status whether the
                // call succeeded or threw a RhapsodyException.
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
                returnAction.setAction(getResultAction());
                returnAction.setAction(getResultAction());
                returnAction.putExtra("ResultSet", artists);
                // NoMoreData is true whenever the page size is not 20, so 20 artists gives false
                // and 7 gives true.
                returnAction.putExtra("NoMoreData", 20 != artists.getArtistData().length);
                getLocalBroadcastManager().sendBroadcast(returnAction);
            }
            //Sending error response
            else {
                Intent result = new Intent();
                result.setAction(getStartAction());
                result.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", status);
                // A failure sends only the error enum, with no partial artist data.
                getLocalBroadcastManager().sendBroadcast(result);
            }
        }
    }
}
