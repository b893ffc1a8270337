/*
 * Lists a playlist's tracks for editing. The user can drag rows to reorder them or tap a row's
 * delete control to ask for removal. TrackLoadTask fetches every page of the playlist in one
 * background run and broadcasts the combined set, and getResultCount merges each such set into the
 * resultSet field. toItemList turns that set into rows. A drop rebuilds the id order from the row
 * payloads, shows the progress container and starts a ReorderTask, whose success broadcast carries
 * the new order. applyTrackOrder and removeTrack reshape resultSet in place and rebuild the rows
 * from it.
 */
package app.playlists.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.rhapsody.favorites.UrlDecoder;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;

import util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistContentsEditFragment extends MediaListFragment {
    private final String tag = getClass().getSimpleName();
    private String playlistId;
    private String playlistName;
    /**
     * Every track loaded so far, in playlist order. Reordering, deletion, row building and saved
     * state all read or replace this one object.
     */
    private RhapsodyTrackResultSet resultSet;
    private RhapsodyService rhapsody;


    /**
     * DragSortListView calls drop with the dragged row's old and new index. The rows are copied
     * and the item is moved. For example, with rows A, B, C, drop(0, 2) removes A to give B, C and
     * then inserts it at 2 to give B, C, A, so newOrder is the ids of B, C, A.
     */
    private final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            //Original List
            List<ListItemConfig> listItemConfigs = new ArrayList<>();
            for (int i = 0; i < getItemCount(); i++) {
                listItemConfigs.add(getItemAt(i));
            }
            // A from index past the last row is ignored.
            if (listItemConfigs.size() > from) {
                //Selected Item
                ListItemConfig movedItem = listItemConfigs.get(from);
                // Only rows carrying a TrackItemTag are moved. Rows built by toItemList always
                // carry one.
                if (movedItem.getPayload() != null && movedItem.getPayload() instanceof TrackItemTag) {
                    listItemConfigs.remove(from);
                    listItemConfigs.add(to, movedItem);
                    // Removing and re-adding keeps the count, so newOrder matches the list size.
                    // The cast below assumes every row's payload is a TrackItemTag.
                    String[] newOrder = new String[getItemCount()];
                    for (int i = 0; i < listItemConfigs.size(); i++) {
                        TrackItemTag trackItemTag = (TrackItemTag) listItemConfigs.get(i).getPayload();
                        newOrder[i] = TrackItemTag.getId(trackItemTag);
                    }
                    // Makes the progress container visible and hides the list while the reorder
                    // request runs. The rows themselves are not changed here.
                    showListView();
                    new ReorderTask(playlistId, newOrder).execute(new Void[0]);
                    // The key matches the one PlaylistContentsFragment registers and checks with
                    // consume.
                    RhapsodySingleton.getInstance().getRhapsodyManager().add("PlaylistContentsFragment", playlistId);
                }
            }
        }
    };




    /**
     * Makes the progress container visible and hides the list container. Does nothing when the
     * fragment has no view, such as after its view is destroyed.
     */
    private void showListView() {
        final View view = getView();
        if (view == null) {
            new StringBuilder().append("Ignore reloadListView as Fragment [").append(this).append("] isn't visible");
            return;
        }
        view.findViewById(ViewIds.progress_container).setVisibility(View.VISIBLE);
        view.findViewById(ViewIds.list_container).setVisibility(View.GONE);

    }

    /**
     * The reverse of showListView: hides the progress container and shows the list. It is called
     * after applyTrackOrder and after a failed reorder.
     */
    private void showProgressView() {
        final View view = getView();
        if (view == null) {
            new StringBuilder().append("Ignore reloadListView as Fragment [").append(this).append("] isn't visible");
            return;
        }
        view.findViewById(ViewIds.progress_container).setVisibility(View.GONE);
        view.findViewById(ViewIds.list_container).setVisibility(View.VISIBLE);
    }

    /**
     * For each id in trackOrder, takes the first loaded track with that id. The result has exactly
     * trackOrder.length slots. An id with no match leaves a null slot, and toItemList skips nulls.
     * For example, tracks A, B, C with order C, A, B gives C, A, B. Requires resultSet to be
     * loaded and every trackOrder entry to be non-null.
     */
    public void applyTrackOrder(String[] trackOrder) {
        TrackData[] resultTrackList = resultSet.getTracks();
        TrackData[] filteredTrackList = new TrackData[trackOrder.length];
        outerloop:
        for (int i = 0; i < trackOrder.length; i++) {
            for (TrackData track : resultTrackList) {
                if (track != null && trackOrder[i].contentEquals(track.getId())) {
                    filteredTrackList[i] = track;
                    // Once a match is found, the remaining tracks are not scanned for this id.
                    continue outerloop;
                }
            }
        }
        resultSet.setTracks(filteredTrackList);
        // Rows are rebuilt from the reordered set so that row positions match resultSet again.
        setItems2(new ArrayList<>(toItemList(resultSet)));
        showProgressView();
    }


    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        final TextView view = (TextView) inflater.inflate(LayoutIds.empty_list_text, null, false);
        view.setText(StringResourceIds.playlist_no_tracks);
        return view;
    }

    /**
     * Throws for any data set that is not a track result set. A null track array gives an empty
     * list. Null entries are skipped, so when nulls are present a row index can differ from the
     * track's index in the set.
     */
    @Override
    protected List toItemList(Object dataSet) {
        List<ListItemConfig> itemList = new ArrayList<>();
        if (!(dataSet instanceof RhapsodyTrackResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyTrackResultSet");
        }
        RhapsodyTrackResultSet resultSet = (RhapsodyTrackResultSet) dataSet;
        TrackData[] tracks = resultSet.getTracks();
        if (tracks != null) {
            for (TrackData track : tracks) {
                if (track != null) {
                    String title = track.getName();
                    String id = track.getId();
                    // The key field gets the artist and album names joined by " / ". The subtitle
                    // field gets the small track image URL.
                    String key = track.getArtistName() + " / " + track.getAlbumName();
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_DELETE_DRAG);
                    item.setTitle(title);
                    item.setKey(key);
                    item.setSubtitle(RhapsodyImageUrls.getImageUrl(id, RhapsodyImageUrls.ImageType.TYPE_TRACK, RhapsodyImageUrls.ImageSize.SIZE_SMALL));
                    // The payload carries the id and title. drop and onItemCheckChanging read them
                    // back.
                    item.setPayload(new TrackItemTag(id, title));
                    itemList.add(item);
                }
            }
        }
        return itemList;
    }


    @Override
    protected int getLayoutId2() {
        return LayoutIds.fragment_playlist_edit;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.playlist_edit_text;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * For a track row, broadcasts a task request and returns true; any other row returns false.
     * The request carries the ids the playlist would keep. Local data is not changed here. For
     * example, with 4 tracks and position 1, the ids sent are those at 0, 2 and 3. The task type
     * is 1 when nothing would remain, otherwise 2.
     */
    @Override
    protected boolean onItemCheckChanging(ListItemConfig item, int position) {
        Object payload = item.getPayload();
        if (payload instanceof TrackItemTag) {
            TrackItemTag trackItemTag = (TrackItemTag) payload;
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.rhapsody.my_music_playlist_task_dialogfragment");
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_name", TrackItemTag.getName(trackItemTag));
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_id", TrackItemTag.getId(trackItemTag));
            int playlistSize;
            // position is used directly as an index into resultSet's tracks, which must hold this
            // row.
            String[] newPlaylistSongIds = new String[(playlistSize = resultSet.getTracks().length) - 1];
            int i = 0;
            int j = 0;
            while (i < playlistSize) {
                if (i != position) {
                    // Copies every id in order except the one at position.
                    newPlaylistSongIds[j++] = resultSet.getTracks()[i].getId();
                }
                i++;
            }

            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_ids", newPlaylistSongIds);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", newPlaylistSongIds.length == 0 ? 1 : 2);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", position);
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
            // The size-one flag is only added when a single row remains. Otherwise the extra is
            // absent.
            if (getItemCount() == 1) {
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one", true);
            }
            getLocalBroadcastManager().sendBroadcast(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig itemConfig) {
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new TrackLoadTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet() {
        return resultSet;
    }

    /**
     * TrackLoadTask keeps paging only while a page holds exactly 20 tracks. A page size other than
     * 20 therefore stops loading after the first page.
     */
    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.rhapsody_theme;
    }

    /**
     * This action is the one onLoadResult broadcasts, with an error code, when loading fails.
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.edit_playlists_tracks_fail";
    }

    /**
     * onLoadResult broadcasts this action, carrying the full set, when loading succeeds.
     */
    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.edit_playlists_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyPlaylistContentsEditFragment";
    }

    /**
     * The drop listener is attached after super has built the view. The list view must be a
     * DragSortListView, or the cast throws.
     */
    @Override
    protected View createContentView(Context inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.createContentView(inflater, container, savedInstanceState);
        ((DragSortListView) getListView()).setDropListener(dropListener);
        return contentView;
    }

    /**
     * Re-sends the given intent under the load-failure action.
     */
    @Override
    protected void handleTaskStarted(Intent broadcastIntent) {
        broadcastIntent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(broadcastIntent);
    }

    /**
     * Appends the broadcast's tracks after the ones already held and takes the new metadata, but
     * returns only the new count. For example, holding 20 tracks and receiving 5 leaves 25 in
     * resultSet and returns 5. An intent without a track result set returns 0 and leaves resultSet
     * unchanged.
     */
    @Override
    protected int getResultCount(Intent intent) {
        int count = 0;
        if (intent.getSerializableExtra("ResultSet") instanceof RhapsodyTrackResultSet) {
            RhapsodyTrackResultSet newData = (RhapsodyTrackResultSet) intent.getSerializableExtra("ResultSet");
            if (resultSet != null) {
                RhapsodyTrackResultSet sumResultSet = new RhapsodyTrackResultSet();
                sumResultSet.setMetaDataSet(newData.getMetaDataSet());
                sumResultSet.setTracks(ArrayUtils.concat(resultSet.getTracks(), newData.getTracks()));
                resultSet = sumResultSet;
            } else {
                resultSet = newData;
            }
            if (newData.getTracks() != null) {
                count = newData.getTracks().length;
            }
        }
        return count;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Restores the set stored by saveResultSet under the same key.
        resultSet = (RhapsodyTrackResultSet) savedInstanceState.getSerializable(key);
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        // The service is fetched on attach, before either background task can use it.
        rhapsody = RhapsodyService.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        savedInstanceState.putSerializable(key, resultSet);
    }

    /**
     * Reads the id and the decoded name from the arguments. Without arguments, both stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.playlistId = args.getString("com.solrovia.garrabex.rhapsody.extra.playlist_id");
            this.playlistName = UrlDecoder.decode(args.getString("com.solrovia.garrabex.rhapsody.extra.playlist_name"));
        }
    }

    @Override
    protected Drawable getBackgroundDrawable() {
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), android.R.color.transparent));
    }

    @Override
    protected CharSequence getSubtitle() {
        return playlistName;
    }

    /**
     * Removes the track at selectedTrackPosition. The id is only checked to be non-empty and is
     * not matched. Nothing happens when resultSet is null or the id is empty. When exactly one
     * track is held, a pop request is broadcast instead of emptying the list. For example, 3
     * tracks with position 1 leaves the tracks at 0 and 2. Null entries are dropped as well, and a
     * null array becomes an empty one.
     */
    public void removeTrack(String selectedTrackId, int selectedTrackPosition) {
        if (resultSet != null && !TextUtils.isEmpty(selectedTrackId)) {
            if (resultSet.getTracks() == null || resultSet.getTracks().length != 1) {
                TrackData[] data = resultSet.getTracks();
                List<TrackData> tempTrackList = new ArrayList<>();

                if (data != null) {
                    for (int i = 0; i < data.length; i++) {
                        TrackData track = data[i];
                        if (track != null && i != selectedTrackPosition) {
                            tempTrackList.add(track);
                        }
                    }
                }
                resultSet.setTracks(tempTrackList.toArray(new TrackData[tempTrackList.size()]));
                setItems2(new ArrayList<>(toItemList(resultSet)));
            } else {
                Intent popPlaylistEditFragmentIntent = new Intent();
                popPlaylistEditFragmentIntent.setAction("com.solrovia.garrabex.rhapsody.pop_playlist_edit_fragment");
                getLocalBroadcastManager().sendBroadcast(popPlaylistEditFragmentIntent);
            }
        }
    }

    /**
     * Immutable id and title pair stored as each row's payload.
     */
    private static class TrackItemTag {
        private final String id;
        private final String name;

        public TrackItemTag(String id, String name) {
            this.id = id;
            this.name = name;
        }

        static String getId(TrackItemTag trackItemTag) {
            return trackItemTag.id;
        }

        static String getName(TrackItemTag trackItemTag) {
            return trackItemTag.name;
        }
    }

    /**
     * Loads the whole playlist in one run, page by page, into its own resultSet field. That field
     * is separate from the fragment's.
     */
    private class TrackLoadTask extends MediumPriorityAsyncTask {
        private boolean hasMore;
        private RhapsodyTrackResultSet resultSet;
        private final int pageSize;
        private int offset;

        TrackLoadTask(int offset, int pageSize) {
            this.offset = offset;
            this.pageSize = pageSize;
            this.hasMore = true;
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadResult((RhapsodyErrorEnum) result);
        }

        /**
         * Fetches the page at offset, appends it, and advances offset by the page length. For
         * example, 45 tracks with a page size of 20 gives pages of 20, 20 and 5 at offsets 0, 20
         * and 40; the short page stops the loop with 45 gathered. A null page or track array stops
         * the loop, keeping what was gathered. A RhapsodyException ends the loop, and its error
         * code is returned.
         */
        protected RhapsodyErrorEnum loadAllTracks(Void... args) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            resultSet = new RhapsodyTrackResultSet();
            try {
                do {
                    RhapsodyTrackResultSet newResultSet = rhapsody.getPlaylistTracks(playlistId, pageSize, offset);
                    if (newResultSet == null || newResultSet.getTracks() == null) {
                        break;
                    }

                    TrackData[] newTracks = newResultSet.getTracks();
                    if (resultSet.getTracks() == null) {
                        resultSet.setTracks(newTracks);
                    } else {
                        // A merged set is built without metadata, so only the tracks carry over.
                        RhapsodyTrackResultSet sumResultSet = new RhapsodyTrackResultSet();
                        sumResultSet.setTracks(ArrayUtils.concat(resultSet.getTracks(), newTracks));
                        resultSet = sumResultSet;
                    }
                    int count = newTracks != null ? newTracks.length : 0;
                    offset += count;
                    // A page with other than 20 tracks ends the loading
                    hasMore = count == 20;
                } while (hasMore);
            } catch (RhapsodyException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        /**
         * On success, sends the complete set with NoMoreData true, since every page is already
         * included. Otherwise, sends only the error code under the start action.
         */
        protected void onLoadResult(RhapsodyErrorEnum errorEnum) {
            if (errorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getResultAction());
                broadcastIntent.putExtra("ResultSet", resultSet);
                broadcastIntent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getStartAction());
                broadcastIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorEnum);
                getLocalBroadcastManager().sendBroadcast(broadcastIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAllTracks((Void[]) params);
        }
    }

    /**
     * Sends the full id order in one request. succeeded records the boolean the service returns.
     */
    private class ReorderTask extends MediumPriorityAsyncTask {
        private final String playlistId;
        private final String[] trackOrder;
        private boolean succeeded;

        ReorderTask(String playlistId, String[] trackOrder) {
            this.playlistId = playlistId;
            this.trackOrder = trackOrder;
        }

        @Override
        protected void onPostExecute(Object result) {
            onReorderResult((RhapsodyErrorEnum) result);
        }

        protected RhapsodyErrorEnum executeReorder(Void... args) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                succeeded = rhapsody.reorderPlaylistTracks(playlistId, trackOrder);
            } catch (RhapsodyException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        /**
         * There are three outcomes. If there is no exception and the service returned true, the
         * new order is broadcast. If there is no exception but it returned false, the list is
         * shown again and, if the fragment is attached, a toast reports the failure. If an
         * exception occurred, the list is shown again without a message.
         */
        protected void onReorderResult(RhapsodyErrorEnum errorEnum) {
            if (errorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                if (succeeded) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_order", trackOrder);
                    broadcastIntent.setAction("com.solrovia.garrabex.rhapsody.reorder_playlist_success");
                    getLocalBroadcastManager().sendBroadcast(broadcastIntent);
                } else {
                    showProgressView();
                    // getActivity is null once the fragment is detached, so the toast is skipped.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getActivity().getString(StringResourceIds.playlist_reorder_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                showProgressView();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return executeReorder((Void[]) params);
        }
    }
}
