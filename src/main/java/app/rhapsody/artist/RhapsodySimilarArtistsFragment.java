/*
 * Loads the artists related to one artist on a background task and reports the outcome through
 * local broadcasts whose actions come from getResultAction and getStartAction. onCreate reads the
 * artist id and name from the arguments, and createBackgroundTask hands out a loader that fetches
 * with that id. When the loader finishes it sends either the result set with a no-more-data flag
 * or an error code. The page size is fixed at 20, and the same number decides the no-more-data
 * flag.
 */
package app.rhapsody.artist;

import android.content.Intent;
import android.os.Bundle;

import app.rhapsody.ArtistsSearchMenuFragment;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistData;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Shows a list of similar artists for a given artist.
 */
public class RhapsodySimilarArtistsFragment extends ArtistsSearchMenuFragment {

    /**
     * Used by the loader's fetch; null if the arguments lacked it.
     */
    private String artistId;
    private String artistName;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        // Only the limit is passed on and the offset is not used; the loader stores the limit in
        // its page field.
        return new ArtistPageLoader(limit);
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
    protected String getDataKey() {
        return "RhapsodySimilarArtistsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            artistId = args.getString("com.solrovia.garrabex.rhapsody.extra.artist_id");
            artistName = args.getString("com.solrovia.garrabex.rhapsody.extra.artist_name");
        }
    }

    @Override
    protected int getHeaderTextResId() {
        return StringResourceIds.similarArtistsTitle;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }

    private class ArtistPageLoader extends MediumPriorityAsyncTask<Void, Void, RhapsodyErrorEnum> {

        /**
         * Holds the limit from createBackgroundTask; the shown methods do not read it.
         */
        private final int page;
        /**
         * Set by the background fetch and read in deliverResult after the task finishes; stays
         * null when the fetch throws.
         */
        private ArtistDataSet artistSet;

        ArtistPageLoader(int page) {
            this.page = page;
        }

        /**
         * The finished task broadcasts whatever outcome it was given.
         */
        @Override
        protected void onPostExecute(RhapsodyErrorEnum aVoid) {
            deliverResult(aVoid);
        }

        protected RhapsodyErrorEnum loadArtists(Void... params) {
            // Starts as success, so a fetch that returns without throwing counts as success; a
            // RhapsodyException replaces it with the exception's own error value.
            RhapsodyErrorEnum errorEnum = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                artistSet = rhapsodyService.getArtistDataSet(artistId);
            } catch (RhapsodyException e) {
                errorEnum = e.getErrorEnum();
            }
            return errorEnum;
        }

        @Override
        protected RhapsodyErrorEnum doInBackground(Void[] params) {
            return loadArtists(params);
        }

        protected void deliverResult(RhapsodyErrorEnum rhapsodyErrorEnum) {
            // Only the success value sends the result set; any other value goes to the error
            // branch.
            if (rhapsodyErrorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                // Extras
                intent.putExtra("ResultSet", artistSet);
                ArtistData[] artists = artistSet.getArtistData();
                // A null artist array counts as zero artists.
                int returnedAlbums = artists != null ? artists.length : 0;
                // The flag is true whenever the count differs from the default limit of 20: 20
                // artists gives false, while 7 or 0 gives true.
                intent.putExtra("NoMoreData", 20 != returnedAlbums);
                // Deliver
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Failures are sent under the start action string, with the error value as the
                // extra.
                intent.setAction(getStartAction());
                // Extras
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", rhapsodyErrorEnum);
                // Deliver
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}
