package com.solrovia.garrabex.mediabrowser.ui.tabs;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;

import app.dialog2.MediaBrowser;

import app.mediabrowser.MediaTrackListFragment;

import app.localmedia.LocalMediaRepository;
import app.localmedia.MediaCategory;

import app.ui.ResultListener;
import app.ui.RuntimePermissionsHelper;
import app.ui.MediumPriorityAsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment used to show music tracks.
 */
public class SongsFragment extends MediaTrackListFragment {
    /** Task for loading song data in the background. */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {
        /** Contains the data we have to query for songs. */
        private LocalMediaRepository requestParams;

        /** The index of the first element in the requested list. */
        private int offset;

        /** The number of elements to include in the requested list. */
        private int limit;

        /** The number of songs in the entire list. */
        private final AtomicInteger pendingCount = new AtomicInteger(0);

        /** Used to check the permissions needed to query media. */
        private RuntimePermissionsHelper fetchInfo;

        /** Whether the token is handed to the media browser before querying. */
        private boolean flagOne;

        /** Whether the permissions may be checked through the helper when they are missing. */
        private boolean flagTwo;

        /** Token handed to the media browser when flagOne is set. */
        private String token;

        /** Callback object that will notify the registered parties interested in the loaded data. */
        private LocalBroadcastManager resultCallback;

        /** Intent action that will be triggered when the data loads.*/
        private String successAction;

        /** Intent action to be triggered when the load fails. */
        private String failAction;

        /** The list of loaded results. */
        private ArrayList results;

        @Override
        protected void onPostExecute(Object o) {
            // The task result must be a Boolean, or the cast throws ClassCastException.
            deliverResult((Boolean) o);
        }

        /**
         * Queries the repository to retrieve the current page of songs.
         *
         * @param params Unused. Ignore.
         */
        protected Boolean doInBackgroundLoad(Void... params) {
            // This always reports success; without permissions the list is just empty.
            results = loadItems(requestParams, offset, limit, pendingCount, fetchInfo, flagOne, flagTwo, token);
            return Boolean.TRUE;
        }

        /**
         * Constructs the intent that will be sent with the result. This returns the songs.
         */
        protected void deliverResult(Boolean result) {
            // This is a reference comparison. It holds because doInBackgroundLoad returns the
            // Boolean.TRUE constant; any other Boolean instance, even true, takes the fail branch.
            if (result == Boolean.TRUE) {
                final Intent intent = new Intent();
                intent.setAction(successAction);

                // Set the fetched local media content.
                intent.putExtra("ResultSet", results);

                // Determine whether we have any more data to display.
                final int currentlyAvailableSize = (results != null ? results.size() : 0) + offset;
                // Example: offset 100 with 25 results and a total of 125 gives 125 == 125, so
                // paging stops. If the total stays 0, paging stops too.
                intent.putExtra("NoMoreData",
                        currentlyAvailableSize == pendingCount.get() || pendingCount.get() == 0);

                resultCallback.sendBroadcast(intent);
            } else {
                final Intent intent = new Intent();
                intent.setAction(failAction);

                resultCallback.sendBroadcast(intent);
            }
        }

        // --------------------------------------------------------------------------------------------
        // Setter Methods
        // --------------------------------------------------------------------------------------------

        @Override
        public void setFailureAction(String action) {
            failAction = action;
        }

        @Override
        public void setPageLimit(int pageLimit) {
            limit = pageLimit;
        }

        @Override
        public void setLoader(LocalBroadcastManager loader) {
            resultCallback = loader;
        }

        @Override
        public void setProgress(int progress) {
            // The progress value is stored as the page offset.
            offset = progress;
        }

        @Override
        public void showData(Object data) {
            // data must be a MediaTrackListFragment.SavedState, or the cast throws.
            final MediaTrackListFragment.SavedState s = (MediaTrackListFragment.SavedState) data;
            fetchInfo = s.browseMode;
            flagOne = s.loading;
            flagTwo = s.visible;
            token = s.filterText;
        }

        @Override
        public void showError(String error) {
            // The error value is stored as the success action.
            successAction = error;
        }

        @Override
        public void onDataReceived(Object data) {
            // data must be a LocalMediaRepository, or the cast throws.
            requestParams = (LocalMediaRepository) data;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackgroundLoad((Void[]) params);
        }
    }

    /**
     * Queries the page of songs requested by the user.
     * @param start Index of the first element of the list.
     * @param count Size of the list to query.
     * @return The list of songs, or an empty list without the needed permissions.
     */
    static ArrayList loadItems(LocalMediaRepository resultCallback, int start, int count, AtomicInteger totalCount,
                               RuntimePermissionsHelper fetchInfo, boolean flagOne, boolean flagTwo, String token) {
        // This passes every argument unchanged to loadSongs.
        return loadSongs(resultCallback, start, count, totalCount, fetchInfo, flagOne, flagTwo, token);
    }

    /**
     * Queries the page of songs requested by the user.
     * @param start Index of the first element of the list.
     * @param count Size of the list to query.
     * @return The list of songs, or an empty list without the needed permissions.
     */
    private static ArrayList loadSongs(LocalMediaRepository resultCallback, int start, int count, AtomicInteger totalCount,
                                       RuntimePermissionsHelper fetchInfo, boolean flagOne, boolean flagTwo, String token) {
        final ArrayList results;

        // Ensure we have necessary permissions, otherwise we won't find media.
        if (fetchInfo.hasPermissions() || (flagTwo && fetchInfo.checkPermissions(StringResourceIds.permissionRationale))) {
            if (flagOne) {
                // This is recorded only after permissions pass, and before the page query.
                MediaBrowser.getInstance().recordTimestamp(token);
            }

            // totalCount receives the full list size from the repository and drives NoMoreData.
            results = resultCallback.getAlbumsPage(start, count, totalCount);
        } else {
            // totalCount is left as it was, so at 0 the result reports no more data.
            results = new ArrayList<>();
        }

        return results;
    }

    @Override
    protected boolean isReceiverEnabled() {
        // The receiver is enabled only while menuVisible is true.
        return menuVisible;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The layout root must be a TextView for the cast below.
        final View view = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        ((TextView) view).setText(StringResourceIds.noSongs);
        return view;
    }

    @Override
    protected String getCategoryId() {
        return "com.solrovia.garrabex.mediabrowser.SongsFragment";
    }

    @Override
    protected MediaCategory getMediaAdapter() {
        return MediaCategory.SONGS;
    }

    @Override
    protected boolean hasAlbumArt() {
        // Songs show album art and a header row, unlike podcasts.
        return true;
    }

    @Override
    protected boolean hasHeaderRow() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.songs_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.songs_load_success";
    }

    @Override
    protected String getDataKey() {
        return "MediaSongsFragment";
    }

    @Override
    protected Class getTaskClass() {
        return AsyncLoaderTask.class;
    }
}
