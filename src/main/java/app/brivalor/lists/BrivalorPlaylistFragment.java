/*
 * Turns paged playlist results into list rows and sends local broadcasts for loaded pages, load
 * errors and row taps. createBackgroundTask starts a PlaylistLoadTask, which calls the subclass's
 * loadPlaylists off the main thread. It then broadcasts either the page under "ResultSet" with a
 * "NoMoreData" flag, or the error code and error. getResultCount takes that page from the intent
 * and appends it to the data kept in the BrivalorBrowseResults view model, and toItemList maps a
 * data set to rows whose payload is the Playlist. Subclasses supply loading and the empty text,
 * and may override the playlist and tracks types.
 */
package app.brivalor.lists;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.Playlist;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.brivalor.data.BrivalorBrowseResults;
import brivalor.ImageSize;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

/**
 * A base class for BRIVALOR playlist list fragments.
 */
public abstract class BrivalorPlaylistFragment extends MediaListFragment {

    /**
     * Assigned in onAttach, so it is null until the fragment is attached; subclasses can use it
     * inside loadPlaylists.
     */
    protected BrivalorManager brivalorManager;

    /**
     * The type of playlists that is being fetched.
     */
    public enum PlaylistType {
        TYPE_COLLECTED_PLAYLIST,

        TYPE_MY_PLAYLIST,

        TYPE_PLAYLIST,

        TYPE_CHARTS
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated with no parent and then cast to TextView, so the root of this layout must be a
        // TextView or the cast throws ClassCastException.
        View emptyView = inflater.inflate(ResourceIdsSetOne.section_empty_ui_view, null, false);

        ((TextView) emptyView).setText(getEmptyTextResId());

        return emptyView;

    }

    @Override
    protected List toItemList(Object resultSet) {
        ArrayList<ListItemConfig> configs = new ArrayList<>();
        // A null result set, or one with a null playlists array, yields an empty row list.
        if (resultSet != null) {
            PlaylistDataSet dataSet = (PlaylistDataSet) resultSet;
            Playlist[] items = dataSet.getPlaylists();

            int sz = items != null ? items.length : 0;
            if (sz > 0) {
                for (int ii = 0; ii < sz; ++ii) {
                    Playlist playlist = items[ii];
                    String title = playlist.getTitle();

                    ListItemConfig config;

                    // Collected, plain and chart playlists get art rows; TYPE_MY_PLAYLIST, the one
                    // remaining value, gets text-only rows.
                    if (getPlaylistType() == PlaylistType.TYPE_COLLECTED_PLAYLIST ||
                            getPlaylistType() == PlaylistType.TYPE_PLAYLIST ||
                            getPlaylistType() == PlaylistType.TYPE_CHARTS) {
                        config = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);

                        if (playlist.getImages() != null && playlist.getImages().length > 0) {
                            // The small image URL is stored in the row's subtitle field; a
                            // playlist with a null or empty images array leaves the subtitle
                            // unset.
                            config.setSubtitle(ImageUtility.getImageUrl(playlist.getImages(), ImageSize.SMALL));
                        }
                    } else {
                        config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    }

                    config.setTitle(title);
                    // The Playlist payload is what onListItemClick reads back when the row is
                    // tapped.
                    config.setPayload(playlist);
                    configs.add(config);
                }
            }
        }

        return configs;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // Rows without a payload are ignored, so a tap on such a row sends nothing.
        if (item != null && item.getPayload() != null) {
            Playlist playlist = (Playlist) item.getPayload();

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.brivalor.playlist_contents_fragment");
            intent.putExtra("com.solrovia.garrabex.brivalor.extra.playlist", playlist);
            // The tracks type is sent as its ordinal int, so reordering
            // BrivaLorConstants.PlaylistType changes what a receiver decodes.
            intent.putExtra("com.solrovia.garrabex.brivalor.extras.playlist_tracks_type", getPlaylistTracksType().ordinal());

            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        return new PlaylistLoadTask(limit, offset);
    }

    @Override
    protected Object getSavedResultSet() {
        // The base class gets the current data from the view model rather than from a bundle.
        return getPlaylistData();
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        // Nothing to restore
    }

    @Override
    protected void saveResultSet(Bundle b, String key) {
        // Nothing to save
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.BrivalorFragmentTheme;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // The intent the base class passes in is re-sent under the load_failed action.
        intent.setAction("com.solrovia.garrabex.brivalor.load_failed");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent intent) {
        int sz = 0;
        // This both merges and counts. It returns the size of the new page only: with 20 playlists
        // already held and a new page of 20, the stored set grows to 40 and the method returns 20.
        PlaylistDataSet dataSet = (PlaylistDataSet) intent.getSerializableExtra("ResultSet");

        if (dataSet == null) {
            return sz;
        }
        // Append the new playlists to the ones already loaded.
        mergePlaylistData(dataSet);
        Playlist[] playlists = dataSet.getPlaylists();
        sz = playlists != null ? playlists.length : 0;
        return sz;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    /**
     * Builds a new data set whose playlists are the old ones followed by the new ones, with paging
     * and summary taken from the newest page; the first page is stored as received.
     */
    private void mergePlaylistData(PlaylistDataSet dataSet) {
        if (getPlaylistData() != null) {
            PlaylistDataSet destData = new PlaylistDataSet();
            Playlist[] dstArray = ArrayUtils.concat(getPlaylistData().getPlaylists(), dataSet.getPlaylists());
            destData.setPlaylists(dstArray);
            destData.setPaging(dataSet.getPaging());
            destData.setSummary(dataSet.getSummary());

            setPlaylistData(destData);
        } else {
            setPlaylistData(dataSet);
        }
    }

    /**
     * viewModel must be a BrivalorBrowseResults, as getViewModelClass declares, or the cast
     * throws.
     */
    private PlaylistDataSet getPlaylistData() {
        // viewModel must be a BrivalorBrowseResults, as getViewModelClass declares. The data lives
        // there, which is why the bundle save and restore do nothing.
        BrivalorBrowseResults results = (BrivalorBrowseResults) viewModel;
        return results.playlistResults;
    }

    private void setPlaylistData(PlaylistDataSet playlists) {
        BrivalorBrowseResults results = (BrivalorBrowseResults) viewModel;
        results.playlistResults = playlists;
    }

    @Override
    protected Class getViewModelClass() {
        return BrivalorBrowseResults.class;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        brivalorManager = BrivalorManager.getInstance();
    }

    /**
     * Loads a page of playlists; called on a background thread.
     *
     * @param offset Next page offset.
     * @param limit  The maximum number of playlists.
     * @return The playlists.
     */
    protected abstract PlaylistDataSet loadPlaylists(int offset, int limit) throws BrivaLorException;

    /**
     * Each task carries one fixed limit and offset; the result or error is kept in fields between
     * doInBackground and onPostExecute.
     */
    private class PlaylistLoadTask extends MediumPriorityAsyncTask {

        private int limit;

        private final int offset;

        // The result set.
        private PlaylistDataSet resultSet;

        // The result of an error.
        private com.solrovia.garrabex.sdk.brivalor.models.Error error;

        public PlaylistLoadTask(int limit, int offset) {
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchPlaylists((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object errorCode) {
            onPlaylistsLoaded((ErrorCode) errorCode);
        }

        protected ErrorCode fetchPlaylists(Void... param) {
            // Only BrivaLorException is caught; it becomes its error enum plus the error object
            // sent on failure, while other exceptions propagate.
            ErrorCode errorCode = ErrorCode.GARRABEX_BRIVALOR_SUCCESS;
            try {
                resultSet = loadPlaylists(offset, limit);
            } catch (BrivaLorException e) {
                e.printStackTrace();
                errorCode = e.getErrorEnum();
                error = e.getError();
            }

            return errorCode;
        }

        protected void onPlaylistsLoaded(ErrorCode errorCode) {
            if (errorCode == ErrorCode.GARRABEX_BRIVALOR_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", resultSet);

                // The null checks make sz 0 for a null set or null playlist array, and sz == 0
                // short-circuits before resultSet is dereferenced.
                int sz = resultSet != null && resultSet.getPlaylists() != null ? resultSet.getPlaylists().length : 0;
                // No more data when the page is empty, when offset plus page size reaches the
                // total, or when paging has no next link. Example: offset 40, 20 playlists, total
                // 60 gives 60 == 60, so the flag is true.
                boolean bNorMoreItems = sz == 0 ||
                        (resultSet.getSummary() != null && resultSet.getPaging() != null && sz + resultSet.getPaging().getOffset() == resultSet.getSummary().getTotal()) ||
                        (resultSet.getPaging() != null && resultSet.getPaging().getNext() == null);
                intent.putExtra("NoMoreData", bNorMoreItems);

                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                // On failure no result set is sent, only the error code and error on the start
                // action.
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", errorCode);
                intent.putExtra("com.solrovia.garrabex.brivalor.error", error);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns the empty {@code Fragment} text view string resource id.
     *
     * @return The empty text view resource id.
     */
    protected abstract int getEmptyTextResId();

    /**
     * Return the playlist type of {@code PlaylistType}.
     * <p>
     * The default method returns {@code PlaylistType#TYPE_PLAYLIST}.
     *
     * @return The playlist type.
     */
    protected PlaylistType getPlaylistType() {
        // Only TYPE_MY_PLAYLIST changes toItemList, switching rows to text-only.
        return PlaylistType.TYPE_PLAYLIST;
    }

    /**
     * Return the playlist tracks type.
     * <p>
     * The default method returns {@code PlaylistTracksType#DEFAULT}.
     *
     * @return The playlist tracks type.
     */
    protected BrivaLorConstants.PlaylistType getPlaylistTracksType() {
        // Its ordinal is what onListItemClick puts into the tracks-type extra.
        return BrivaLorConstants.PlaylistType.DEFAULT;
    }
}
