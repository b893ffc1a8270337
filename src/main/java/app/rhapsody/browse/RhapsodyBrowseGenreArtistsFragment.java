/*
 * Shows the artists of one genre, page by page, using a genre id and name read from the fragment
 * arguments. For each page the superclass gets an ArtistsFetchTask from createBackgroundTask. The
 * task's doInBackground asks the service for that page and returns an error enum, and
 * onPostExecute passes that enum to deliverResult. deliverResult broadcasts either the success
 * action with the artist set or the fail action with the error code. The fetched set is kept in a
 * task field between those two steps, so deliverResult relies on fetchArtists having run first.
 */
package app.rhapsody.browse;

import android.content.Intent;
import android.os.Bundle;

import app.rhapsody.ArtistsSearchMenuFragment;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class RhapsodyBrowseGenreArtistsFragment extends ArtistsSearchMenuFragment {

    private String mGenreId;

    private String mGenreName;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments both genre fields stay null, so the request is sent with a null genre
        // id and the subtitle is formatted with a null name.
        if (args != null) {
            mGenreId = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_id");
            mGenreName = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_name");
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // Each page gets a new task with its own offset, limit and result field, so tasks for
        // different pages never share fetched data.
        return new RhapsodyBrowseGenreArtistsFragment.ArtistsFetchTask(offset, limit);
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_artists_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_artists_success";
    }

    @Override
    protected CharSequence getSubtitle() {
        String f = getResources().getString(StringResourceIds.genreArtistsTitle);
        return String.format(f, mGenreName);
    }

    @Override
    protected String getDataKey() {
        return RhapsodyBrowseGenreArtistsFragment.class.getSimpleName();
    }

    private class ArtistsFetchTask extends MediumPriorityAsyncTask {

        /**
         * Set only when the service call returns normally; when it throws, this field is never
         * assigned, which is why deliverResult reads it only on the success branch.
         */
        private ArtistDataSet result;
        private final int limit;
        private final int offset;

        ArtistsFetchTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object error) {
            deliverResult((RhapsodyErrorEnum) error);
        }

        protected RhapsodyErrorEnum fetchArtists(Void... params) {

            RhapsodyErrorEnum re = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            try {

                // The limit is passed before the offset, and the range is fixed at a month.
                result = rhapsodyService.getGenreArtists(mGenreId, limit, offset, RangeEnum.MONTH);

            } catch (RhapsodyException e) {

                // A service failure becomes its error enum instead of propagating, so the
                // background step always returns an enum for onPostExecute to cast.
                re = e.getErrorEnum();

            }

            return re;
        }

        protected void deliverResult(RhapsodyErrorEnum re) {

            if (re == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {

                Intent i = new Intent();
                i.setAction(getResultAction());
                // A null artist array still goes out as a success with the set attached, but
                // NoMoreData is forced to true.
                if (result.getArtistData() != null) {
                    i.putExtra("ResultSet", result);

                    // A full page means more data may follow
                    boolean noMoreData = true;
                    // The literal 20 equals getDefaultLimit here: a page of 20 artists sets false
                    // and a page of 7 sets true.
                    if (20 == result.getArtistData().length)
                        noMoreData = false;

                    i.putExtra("NoMoreData", noMoreData);
                } else {
                    i.putExtra("ResultSet", result);
                    i.putExtra("NoMoreData", true);
                }

                getLocalBroadcastManager().sendBroadcast(i);
            } else {

                Intent i = new Intent();
                i.setAction(getStartAction());
                // The error enum travels as an extra on the fail action, so receivers can tell
                // which failure occurred.
                i.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", re);

                getLocalBroadcastManager().sendBroadcast(i);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchArtists((Void[]) params);
        }

    }

}
