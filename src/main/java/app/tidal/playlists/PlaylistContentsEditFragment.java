/*
 * Turns a playlist's track list into an editable screen where rows can be dragged to a new
 * position or flagged for removal, with changes sent to the server and reported through local
 * broadcasts. A drop builds the new id order from a copy of the rows and starts ReorderTracksTask.
 * That task sends only the from and to positions with the current ETag. On success it stores the
 * returned ETag and broadcasts the id order, which applyTrackOrder can apply; a
 * concurrent-modification result goes back to this fragment's own receiver, which clears the
 * results and reloads. removeTrack trims the cached result set after a delete, and
 * canHandleTaskEvents returning false stops the inherited receiver from reloading on task events.
 */
package app.tidal.playlists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;

import app.tidal2.TidalManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.ListItemType;
import app.ui.ListItemConfig;
import app.ui.MediumPriorityAsyncTask;

public class PlaylistContentsEditFragment extends PlaylistContentsFragment {
    /**
     * Registered in onCreate and unregistered in onDestroy, so it outlives view recreation; it
     * listens only for the concurrent-move failure that ReorderTracksTask sends.
     */
    private BroadcastReceiver reorderReceiver;
    /**
     * Set in createContentView from getListView, so the edit layout's list must be a
     * DragSortListView or the cast fails; kept so the drop listener can be detached in
     * onDestroyView.
     */
    private com.mobeta.android.dslv.DragSortListView dragListView;

    /**
     * Static wrappers over the private view toggles; hideProgressFor is the one the drop listener
     * and ReorderTracksTask call.
     */
    static void showProgressFor(PlaylistContentsEditFragment fragment) {
        fragment.showProgress();
    }

    static void hideProgressFor(PlaylistContentsEditFragment fragment) {
        fragment.hideProgress();
    }

    /**
     * Swaps the edit content for the progress indicator. When getView() returns null the call is
     * dropped rather than touching views.
     */
    private void showProgress() {
        View view = getView();
        if (view == null) {
            new StringBuilder().append("Ignore reloadListView as Fragment [").append(this).append("] isn't visible");
            return;
        } else {
            view.findViewById(ViewIds.playlist_edit_content).setVisibility(View.GONE);
            view.findViewById(ViewIds.playlist_edit_progress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of showProgress: content visible, progress hidden; likewise ignored when getView()
     * is null, as after onDestroyView.
     */
    private void hideProgress() {
        View view = getView();
        if (view == null) {
            new StringBuilder().append("Ignore reloadListView as Fragment [").append(this).append("] isn't visible");
            return;
        } else {
            view.findViewById(ViewIds.playlist_edit_content).setVisibility(View.VISIBLE);
            view.findViewById(ViewIds.playlist_edit_progress).setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List toItemList(Object tracks) {
        // Any other input type throws instead of producing an empty list.
        if (!(tracks instanceof TrackResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than TrackResultSet");
        } else {
            List<ListItemConfig> configs = new ArrayList<>();

            Track[] trackArray = ((TrackResultSet)tracks).getTracks();
            int trackCount = trackArray != null ? trackArray.length : 0;
            for (int index = 0; index < trackCount; index++) {
                Track track = trackArray[index];
                if (track != null) {
                    ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_DELETE_DRAG);
                    config.setTitle(track.getTitle());
                    config.setKey(track.getArtistsName());
                    config.setPayload(track);
                    configs.add(config);
                }
            }
            return configs;
        }
    }

    @Override
    protected int getLayoutId2() {
        // The progress toggles look up playlist_edit_content and playlist_edit_progress in this
        // layout, and createContentView casts its list to a DragSortListView.
        return ResourceIdsSetOne.tidal_playlist_edit_layout;
    }

    @Override
    protected boolean onItemCheckChanging(ListItemConfig config, int position) {
        Object payload = config.getPayload();
        if (payload instanceof Track) {
            Track track = (Track)payload;
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.tidal.my_music_playlist_task_dialog_fragment");
            intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_task_type", 2);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlistUuid);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.track_name", track.getTitle());
            intent.putExtra("com.solrovia.garrabex.tidal.extra.track_id", track.getId());
            intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_track_position", position);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", playlistName);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag", getCurrentResultSet().getETag());

            getLocalBroadcastManager().sendBroadcast(intent);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig itemConfig) {
        // No action should be taken
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.playlist_edit_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.playlist_edit_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalPlaylistContentsEditFragment";
    }

    @Override
    protected boolean canHandleTaskEvents() {
        // Reload events from tasks should be ignored
        return false;
    }

    @Override
    protected View createContentView(Context context, final ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the views first; only after that does getListView return the list the
        // drop listener is attached to.
        View view = super.createContentView(context, container, savedInstanceState);
        dragListView = (com.mobeta.android.dslv.DragSortListView) getListView();
        dragListView.setDropListener(dropListener);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.tidal.move_tracks_playlist_concurrent_fail");

        // A concurrent move failure means the cached ETag and order are stale, so the user gets a
        // toast and the result set is cleared before reloadListView, leaving no cached results for
        // the reload.
        reorderReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.solrovia.garrabex.tidal.move_tracks_playlist_concurrent_fail")) {
                    Toast.makeText(getThemedContext(), getResources().getString(StringResourceIds.playlist_concurrent_modification), Toast.LENGTH_LONG).show();
                    setCurrentResultSet(null);
                    reloadListView();
                }

            }

        };

        // Paired with the unregister in onDestroy.
        getLocalBroadcastManager().registerReceiver(reorderReceiver, intentFilter);
    }

    /**
     * DragSort position movement listener that handles the logic necessary to reorder the list items based on the dragged item's new position.
     */
    private final com.mobeta.android.dslv.DragSortListView.DropListener dropListener =
            new com.mobeta.android.dslv.DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Build a new ArrayList and an array of strings for the track ids with the appropriate swap taking place
                    List<ListItemConfig> mAdapter = new ArrayList<>();

                    for (int i = 0; i < getItemCount(); i++) {
                        mAdapter.add(getItemAt(i));
                    }

                    ListItemConfig item = mAdapter.get(from);
                    // A row without a Track payload is not moved and no task is started.
                    if (item.getPayload() instanceof Track) {
                        mAdapter.remove(from);
                        mAdapter.add(to, item);

                        // Build up a list of track ids to send to the server
                        String[] trackIds = new String[getItemCount()];

                        for (int i = 0; i < mAdapter.size(); i++) {
                            trackIds[i] = "" + ((Track) mAdapter.get(i).getPayload()).getId();
                        }

                        hideProgressFor(PlaylistContentsEditFragment.this);

                        // Fire off task
                        TrackResultSet currentResultSet = getCurrentResultSet();
                        // Without loaded results nothing is sent, since the task needs the result
                        // set's ETag.
                        if (currentResultSet != null) {
                            new ReorderTracksTask(currentResultSet, playlistUuid, String.valueOf(from), String.valueOf(to), trackIds)
                                    .execute(new Void[0]);
                            // Adds the session entry under the parent's key for this playlist,
                            // which the parent's onPlaylistChanged and receiver consume with
                            // removeIfPresent to reload once.
                            TidalManager.getInstance().getSession().add(
                                    "PlaylistContentsFragment", playlistUuid);
                        }

                    }
                }
            };

    /**
     * Runs the server move off the main thread and reports back on it; trackSet is the result set
     * whose ETag goes with the request and which gets the new ETag on success.
     */
    private class ReorderTracksTask extends MediumPriorityAsyncTask {
        private final String[] trackIds;
        private final TrackResultSet trackSet;
        private final String playlistUuid;
        private final String fromPosition;
        private final String toPosition;
        /**
         * Written in reorderInBackground and read in onReorderResult, which onPostExecute runs
         * after the background step; it stays null unless the move call returns without an
         * exception.
         */
        private String newEtag;

        ReorderTracksTask(
                TrackResultSet inSet, String inPlaylistUuid, String inFromPosition, String inToPosition, String[] inTrackIds) {
            playlistUuid = inPlaylistUuid;
            fromPosition = inFromPosition;
            toPosition = inToPosition;
            trackIds = inTrackIds;

            trackSet = inSet;
        }

        /**
         * Results reach onReorderResult through this override, so the object must be a
         * TidalResult.
         */
        @Override
        protected void onPostExecute(Object object) {
            onReorderResult((TidalResult) object);
        }

        /**
         * Only the playlist id, the from and to positions and the ETag are sent; trackIds stay
         * local for the success broadcast. A TidalException becomes its error value instead of
         * propagating.
         */
        protected TidalResult reorderInBackground(Void... params) {
            TidalResult trackStatus = TidalResult.SUCCESS;
            try {
                newEtag = tidalQueue.movePlaylistTracks(playlistUuid, fromPosition, toPosition, trackSet.getETag());
            } catch (TidalException e) {
                trackStatus = e.getErrorEnum();
            }

            return trackStatus;
        }

        protected void onReorderResult(TidalResult trackStatus) {
            if (trackStatus == TidalResult.SUCCESS) {
                // A success with an empty or null ETag changes nothing and sends no broadcast;
                // otherwise the new ETag is stored so the next request is based on it, and the id
                // order is broadcast.
                if (!TextUtils.isEmpty(newEtag)) {
                    trackSet.setEtag(newEtag);

                    // Build up an Intent that stores the new track ids
                    Intent intent = new Intent();
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_track_order", trackIds);
                    intent.setAction("com.solrovia.garrabex.tidal.reorder_playlist_success");
                    getLocalBroadcastManager().sendBroadcast(intent);
                }
            } else if (trackStatus == TidalResult.GARRABEX_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION) {
                // The playlist has been modified concurrently. Resync with the server.
                Intent i = new Intent();
                // Handled by reorderReceiver, registered in onCreate.
                i.setAction("com.solrovia.garrabex.tidal.move_tracks_playlist_concurrent_fail");
                getLocalBroadcastManager().sendBroadcast(i);
            } else {
                // The server update failed; switch the views back.
                hideProgressFor(PlaylistContentsEditFragment.this);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with a Void[], so this cast of the parameter array holds.
            return reorderInBackground((Void[]) params);
        }
    }

    /**
     * Removes a track from an editable playlist, along with some basic cleanup to the UI.
     */
    public void removeTrack(int trackPosition, String etag) {
        // Every check must pass or nothing happens: loaded results with a track array, a non-empty
        // ETag, and a position inside that array. The position indexes the raw track array, not
        // the row list.
        if (getCurrentResultSet() != null &&
                getCurrentResultSet().getTracks() != null &&
                !TextUtils.isEmpty(etag) &&
                trackPosition >= 0 &&
                trackPosition < getCurrentResultSet().getTracks().length) {
            // Removing the last track sends the pop broadcast instead of leaving an empty edit
            // list; the result set stays as it was.
            if (getCurrentResultSet().getTracks().length == 1) {
                // We removed the only track, so the edit fragment is popped
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.pop_playlist_edit_fragment");

                getLocalBroadcastManager().sendBroadcast(intent);

            } else {
                Track[] trackArray = getCurrentResultSet().getTracks();
                // Stores the ETag passed in, so later edits go out with the latest value from the
                // server.
                getCurrentResultSet().setEtag(etag);

                // Remove the item from the track array
                List<Track> list = new ArrayList<>(Arrays.asList(trackArray));
                // Example: tracks [A, B, C] with position 1 become [A, C]; the list from
                // Arrays.asList has a fixed size, so it is copied into an ArrayList before
                // removing.
                list.remove(trackPosition);
                trackArray = list.toArray(new Track[list.size()]);
                getCurrentResultSet().setTracks(trackArray);

                // Now that we've replaced our trackset into the result set, we need to update the list with the new dataset
                setItems2(new ArrayList<>(toItemList(getCurrentResultSet())));
            }
        }
    }

    /**
     * Applies a new order to the playlist's track results, based on the array of track order ids the user used for reordering.
     */
    public void applyTrackOrder(String[] newTrackOrder) {
        // Does nothing until results are loaded.
        if (getCurrentResultSet() != null) {
            // Rebuild the current track set based on the new id ordering
            Track[] trackArray = getCurrentResultSet().getTracks();
            Track[] repositionedArray = new Track[newTrackOrder.length];

            // For each id in the new order, the current tracks are scanned for the first one whose
            // id as a string matches; an id with no match leaves a null slot, which toItemList
            // skips. Example: order ["7", "3"] over tracks with ids 3 and 7 gives [track 7, track
            // 3]. The cost is one full scan per id.
            for (int i = 0; i < newTrackOrder.length; i++) {
                for (Track track : trackArray) {
                    if (track != null && newTrackOrder[i].contentEquals(String.valueOf(track.getId()))) {
                        repositionedArray[i] = track;
                        break;
                    }
                }
            }

            getCurrentResultSet().setTracks(repositionedArray);
            setItems2(new ArrayList<>(toItemList(getCurrentResultSet())));

            // Shows the list content again once the rows are rebuilt.
            hideProgress();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the parent's menu creation without calling super, so the user-playlist menu is
        // never added here; a negative id means no menu is inflated.
        int listMenuResourceId = getListMenuResourceId();
        if (listMenuResourceId >= 0) {
            inflater.inflate(listMenuResourceId, menu);
        }
    }

    @Override
    public void onDestroyView() {
        // The field is set only in createContentView, so it is null if the view was never built.
        if (dragListView != null) {
            dragListView.setDropListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Balances the register in onCreate; the inherited playlistReceiver is unregistered by the
        // parent's onDestroyView.
        getLocalBroadcastManager().unregisterReceiver(reorderReceiver);
        super.onDestroy();
    }
}
