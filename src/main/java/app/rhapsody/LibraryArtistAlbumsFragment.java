package app.rhapsody;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.ui.MediumPriorityAsyncTask;

/**
 * {@link LibraryArtistAlbumsFragment} displays the Albums of a single Artist in the user's
 * Library.
 */
public class LibraryArtistAlbumsFragment extends UserLibraryAlbumsFragment {
    /** Identifier of the Artist that owns the albums displayed by the fragment. */
    private String artistId;
    /** Name of the Artist that owns the albums displayed by the fragment.  */
    private String artistName;

    /**
     * Album load task definition. This task fetches a page of the Artist's Albums and broadcasts
     * the result to {@link LibraryArtistAlbumsFragment}.
     */
    private class AlbumLoadTask extends MediumPriorityAsyncTask {

        /** Specifies the upper bound of the number of Albums to fetch. */
        private final int limit;

        /** Offset of the first Album to fetch. */
        private final int offset;

        /** This field contains the Albums fetched by the task. */
        private AlbumDataSet albumDataSet;

        /**
         * Constructor for {@link AlbumLoadTask}
         * @param offset - offset of the first Album to fetch.
         * @param limit - Upper bound of the number of Albums to fetch.
         */
        AlbumLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        /** {@inheritDoc} */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAlbums((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            sendResult((RhapsodyErrorEnum) result);
        }

        protected RhapsodyErrorEnum fetchAlbums(Void... voids) {
            // Starts as success. Only a RhapsodyException replaces it with that exception's error
            // code; any other exception is not caught here.
            RhapsodyErrorEnum errorEnum = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                // The service takes limit before offset, the reverse of this task's constructor.
                // The result is kept in a field so sendResult can read it after doInBackground
                // returns.
                albumDataSet = rhapsodyService.getLibraryArtistAlbums(artistId, limit, offset, RangeEnum.MONTH);
            } catch (RhapsodyException e) {
                errorEnum = e.getErrorEnum();
            }
            return errorEnum;
        }

        /**
         * Helper function to broadcast the result of {@link AlbumLoadTask}.
         * @param rhapsodyErrorEnum - Error code received as a result of fetching Albums from the
         *                          cloud.
         */
        protected void sendResult(RhapsodyErrorEnum rhapsodyErrorEnum) {
            if (rhapsodyErrorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent doneIntent = new Intent();
                doneIntent.setAction(getResultAction());
                doneIntent.putExtra("ResultSet", albumDataSet);
                AlbumData[] albumData = albumDataSet.getAlbumData();
                // NoMoreData is true whenever a page holds anything other than exactly 20 albums,
                // so only a full page of 20 asks for another. A null album array counts as 0. The
                // 20 is fixed here rather than taken from this task's limit, so it must stay equal
                // to getDefaultLimit.
                doneIntent.putExtra("NoMoreData", 20 != (albumData != null ? albumData.length : 0));
                getLocalBroadcastManager().sendBroadcast(doneIntent);
            } else {
                Intent doneIntent = new Intent();
                doneIntent.setAction(getStartAction());
                doneIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", rhapsodyErrorEnum);
                getLocalBroadcastManager().sendBroadcast(doneIntent);
            }
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new LibraryArtistAlbumsFragment.AlbumLoadTask(offset, limit);
    }

    @Override
    protected int getDefaultLimit() {
        // Page size for each fetch. It is also the full-page count that AlbumLoadTask.sendResult
        // compares against.
        return 20;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_artist_album_fail";
    }

    @Override
    public void onRefresh() {
        // The cache entry is keyed by this literal plus the artist id, so only this artist's
        // albums are invalidated. Cached albums are dropped and reloaded only when consume
        // returns true.
        if (RhapsodySingleton.getInstance().getRhapsodyManager().consume("MyMusicAlbumsFragment", artistId)) {
            setCachedAlbums(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_artist_album_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyUserLibraryArtistAlbumsFragment";
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, artistId and artistName stay null. The fetch then receives a null
        // artist id and getSubtitle returns null.
        if (bundle != null) {
            artistId = bundle.getString("com.solrovia.garrabex.rhapsody.extra.artist_id");
            artistName = bundle.getString("com.solrovia.garrabex.rhapsody.extra.artist_name");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }
}
