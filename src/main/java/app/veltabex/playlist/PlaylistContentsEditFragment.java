/*
 * Lets the user reorder and remove the tracks of one playlist, then sends all the changes to the
 * server in one save. provideTracks pages through the playlist until every track is in the shared
 * data set. The drag-sort drop and remove listeners edit that data set in place, set isAltered and
 * rebuild the rows, and removals are also kept in removedTracks so a snackbar can undo them.
 * Saving runs SaveTask off the main thread: pending deletions go first, then the full current
 * order, and the outcome goes out as a local broadcast. isUpdating, isAltered and removedTracks
 * are saved with the instance state, so a recreated fragment resumes the same edit.
 */
package app.veltabex.playlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsTracksFragment;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

import java.util.ArrayList;
import java.util.Collections;

import app.pririlor.SearchHistory;
import app.ui.MediumPriorityAsyncTask;
import app.ui.ListItemConfig;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class PlaylistContentsEditFragment extends AbsTracksFragment {

    /**
     * Selects which id list buildIdList assembles: the pending removals, or the full current order
     * of the data set.
     */
    private enum EditAction {
        REORDER,
        DELETE
    }

    private CoordinatorLayout coordinatorLayout;
    /**
     * True from the moment saveChanges starts a SaveTask until onSaveComplete runs. It switches
     * the navigation icon, blocks the home action and keeps the loading view up after a rebind.
     */
    private boolean isUpdating;
    /**
     * Set by any drop or removal. It decides whether Save calls the server or just asks the host
     * to close the editor. An undo does not clear it.
     */
    private boolean isAltered;
    private Snackbar undoSnackbar;
    private String playlistId;
    /**
     * Tracks removed since the last delete call, in removal order. It is null until the first
     * removal and is reset to null once the deletions have been sent.
     */
    private ArrayList<Track> removedTracks;
    private String playlistName;

    /**
     * Moves one track within the data set; both indices must lie inside the current array, or the
     * drop is ignored. Example: order A,B,C with from=0, to=2 removes A to give B,C, then inserts
     * it at index 2 to give B,C,A.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from >= 0 && from < getDataSet().getItems().length &&
                        to >= 0 && to < getDataSet().getItems().length) {
                Track[] items = getDataSet().getItems();

                ArrayList<Track> playlist = new ArrayList<>();
                Collections.addAll(playlist, items);

                // remove(from) runs before add(to, ...), so to indexes the shortened list, which
                // is what lets a track be dropped into the last slot.
                playlist.add(to, playlist.remove(from));
                getDataSet().setItems(playlist.toArray(new Track[playlist.size()]));
                // The total is kept equal to the array length, so it matches what the save will
                // send.
                getDataSet().setTotal(playlist.size());
                playlist.clear();
                // The visible rows are rebuilt from the data set, so the data set stays the single
                // source for both the list and the save.
                setItems2(toItemList(getDataSet()));
                isAltered = true;
            }
        }
    };

    /**
     * Drops the swiped track from the data set and records it in removedTracks, both for the later
     * delete call and for the undo snackbar.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            if (which >= 0 && which < getDataSet().getItems().length) {
                Track[] items = getDataSet().getItems();
                ArrayList<Track> newItems = new ArrayList<>();

                if (removedTracks == null) {
                    removedTracks = new ArrayList<>();
                }

                Track deletedItem = items[which];
                // Copies every other index into the new array. Only the slot at which goes to
                // removedTracks, so an equal track elsewhere in the list stays.
                for (int x = 0; x < items.length; x++) {
                    if (x != which) {
                        newItems.add(items[x]);
                    } else {
                        removedTracks.add(items[x]);
                    }
                }

                getDataSet().setItems(newItems.toArray(new Track[newItems.size()]));
                getDataSet().setTotal(newItems.size());
                newItems.clear();
                // drop(0, 0) moves the first track onto itself, so the order is unchanged. It
                // still rebuilds the array and sets isAltered. When the list is now empty, its
                // index check fails and it does nothing.
                dropListener.drop(0, 0);
                setItems2(toItemList(getDataSet()));

                // A null slot is still removed from the list, but it gets no undo offer.
                if (deletedItem != null) {
                    showUndoSnackbar(deletedItem, which);
                }
                isAltered = true;
            }
        }
    };

    @Override
    protected AbsTracksFragment.ItemType getItemType() {
        return ItemType.TYPE_PLAYLIST_CONTENTS;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Save shows only once a data set exists, since saving and buildIdList both read it.
        MenuItem saveMenuItem = menu.findItem(ViewIds.menuSave);
        if (saveMenuItem != null) {
            saveMenuItem.setVisible(getDataSet() != null);
        }
    }

    @Override
    protected int getMenuId() {
        return ResourceIdsSetTwo.playlistContentsEditMenu;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // The resource icon is used outside a save; while a save runs, the base class icon is used
        // instead.
        return !isUpdating ? getResources().getDrawable(ResourceIds.navigationIcon) : super.getNavigationIcon();
    }

    @Override
    protected void onListItemClick(AdapterView adapter, View view, int which, long identifier, ListItemConfig selectedItem) {
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int which) {
        // No row can be selected, so a selection mode never competes with dragging and swiping.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Both values come from the fragment arguments. Without arguments, playlistId stays
            // null and the load request is made with a null id.
            playlistId = getArguments().getString("com.solrovia.garrabex.veltabex.extra.playlist_id");
            playlistName = getArguments().getString("com.solrovia.garrabex.veltabex.extra.playlist_name");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        // Save with no edits just asks the host to pop this editor. With edits, the server calls
        // run first and the host learns the outcome from the result broadcast.
        if (item.getItemId() == ViewIds.menuSave) {
            if (isAltered) {
                saveChanges();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.veltabex.pop_playlist_contents_edit");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
            returnValue = true;
        } else if (item.getItemId() == android.R.id.home && !isUpdating) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.veltabex.playlist_contents_edit_failed");
            getLocalBroadcastManager().sendBroadcast(intent);
            returnValue = true;
        }

        return returnValue;
    }

    @Override
    protected CharSequence getSubtitle() {
        // playlistName fills the placeholder in the title string; it is null if no arguments were
        // given.
        return getString(StringResourceIds.editPlaylistTitle, playlistName);
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.playlistContentsEditLayout;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public TrackDataSet provideTracks(VeltabexManager veltabexManager, int offset, int limit, Object extras) throws VeltabexException {
        int currentSize = 0;
        int maxSize = 0;
        do {
            TrackDataSet results = veltabexSession.getPlaylistWithExtras(
                    playlistId, VeltabexTypes.PlaylistExtra.EXTRA_TRACKS, offset, limit).getTrackDataSet();
            // If a request returns null, the counters keep their last values. When that happens on
            // the first pass, both are 0 and the loop ends.
            if (results != null) {
                if (getDataSet() != null) {
                    TrackDataSet trackDataSet = new TrackDataSet();
                    trackDataSet.setTotal(results.getTotal());
                    trackDataSet.setOffset(0);
                    trackDataSet.setItems(ArrayUtils.addAll(getDataSet().getItems(), results.getItems()));
                    setDataSet(trackDataSet);
                } else {
                    setDataSet(results);
                }

                // After each page, offset moves to the number of items held and limit widens to
                // the server total, so the next request asks for everything still missing.
                // Example: with a total of 250, a first page of 100 gives offset 100 and limit
                // 250; the second request brings the count to 250 and ends the loop.
                maxSize = getDataSet().getTotal();
                currentSize = (getDataSet().getItems() != null) ? getDataSet().getItems().length : 0;
                offset = currentSize;
                limit = maxSize;
            }
        } while (currentSize != maxSize);

        return getDataSet();
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.playlist_contents_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.playlist_contents_success";
    }

    @Override
    protected void onDataBound(Object extra) {
        super.onDataBound(extra);

        // After a recreation during a save the list is rebound, and this puts the loading view
        // back over it.
        if (isUpdating) {
            showLoadingView();
        }
    }

    @Override
    protected String getDataKey() {
        return "PlaylistContentsEditFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        // Kept for the undo snackbar, which is anchored to this layout.
        coordinatorLayout = view.findViewById(ViewIds.coordinatorLayout);

        // The layout must provide a DragSortListView, or this cast fails. The two listeners
        // connect drag and swipe to the data set edits above.
        DragSortListView listView = (DragSortListView) getListView();
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        return view;
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The loaded set arrives serialized in the result intent. The count returned is its item
        // array length, or 0 when the array is null.
        TrackDataSet resultDataSet = (TrackDataSet) intent.getSerializableExtra("ResultSet");

        int trackCount = (resultDataSet.getItems() != null) ? resultDataSet.getItems().length : 0;

        // only update the layout first time around, when the view starts and the offset is 0
        if (getActivity() != null && getDataSet().getOffset() == 0) {
            getActivity().getSupportFragmentManager();
        }
        return trackCount;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataSetKey) {
        super.restoreResultSet(savedInstanceState, dataSetKey);
        // Restoring these lets a recreated fragment keep the pending edit, its unsent removals and
        // the saving state. savedInstanceState must be non-null here.
        isUpdating = savedInstanceState.getBoolean("is_updating");
        isAltered = savedInstanceState.getBoolean("is_altered");
        removedTracks = (ArrayList<Track>) savedInstanceState.getSerializable("removed_tracks_list");
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataSetKey) {
        super.saveResultSet(outState, dataSetKey);
        outState.putBoolean("is_updating", isUpdating);
        outState.putBoolean("is_altered", isAltered);
        outState.putSerializable("removed_tracks_list", removedTracks);
    }

    /**
     * Does nothing until the data set is loaded.
     */
    private void saveChanges() {
        if (getDataSet() != null) {
            // Hiding the options menu keeps Save from being pressed again while the task runs.
            setHasOptionsMenu(false);
            getActivity().getSupportFragmentManager();

            // isUpdating is set before updateActionBar, so the action bar picks the icon for the
            // saving state.
            isUpdating = true;

            updateActionBar();
            // Dismissing the undo snackbar stops an undo from changing the list while it is being
            // sent.
            if (undoSnackbar != null) {
                undoSnackbar.dismiss();
            }

            new SaveTask().execute();
        }
    }

    /**
     * Swaps the list container for the loading view; it does nothing once the fragment's view is
     * gone.
     */
    private void showLoadingView() {
        View view = getView();

        if (view == null) {
            return;
        }

        view.findViewById(ViewIds.listContainer).setVisibility(View.GONE);
        view.findViewById(ViewIds.loadingView).setVisibility(View.VISIBLE);
    }

    /**
     * The message is built by String.format with the song name. Its action puts the track back at
     * the index it had when it was removed.
     */
    private void showUndoSnackbar(final Track track, final int position) {
        undoSnackbar = Snackbar.make(coordinatorLayout, String.format(getString(StringResourceIds.trackRemoved),
                track.getSongName()), Snackbar.LENGTH_LONG)
                .setAction(StringResourceIds.undo, new View.OnClickListener() {

                    // Held per snackbar action, so the 300 ms window covers only repeated taps on
                    // this one snackbar.
                    private long lastClickTime = 0L;

                    @Override
                    public void onClick(View view) {
                        // ignore repeated clicks within 300 ms
                        long tresHoldCheck = SystemClock.uptimeMillis();
                        if (tresHoldCheck - lastClickTime < 300L) {
                            return;
                        }
                        lastClickTime = tresHoldCheck;

                        ArrayList<Track> trackList = new ArrayList<>();
                        Collections.addAll(trackList, getDataSet().getItems());
                        // position is the track's old index, and it is applied to the list as it
                        // is now.
                        trackList.add(position, track);
                        // One matching entry is taken out of the pending removals, so the undone
                        // track is not deleted on save.
                        if (removedTracks != null && removedTracks.contains(track)) {
                            removedTracks.remove(track);
                        }
                        getDataSet().setItems(trackList.toArray(new Track[trackList.size()]));
                        getDataSet().setTotal(trackList.size());
                        trackList.clear();
                        setItems2(toItemList(getDataSet()));
                    }
                });

        undoSnackbar.show();
    }

    /**
     * Reapplies the title and navigation icon; it is called after isUpdating changes, so the icon
     * follows the save state.
     */
    private void updateActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity && shouldUseActionBar()) {
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getSubtitle());
                actionBar.setHomeAsUpIndicator(getNavigationIcon());
            }
        }
    }

    /**
     * Runs the server calls off the main thread, then reports the outcome on the main thread
     * through onSaveComplete.
     */
    private class SaveTask extends MediumPriorityAsyncTask<Void, Void, VeltabexErrorCode> {

        @Override
        protected void onPreExecute2() {
            showLoadingView();
        }

        @Override
        protected VeltabexErrorCode doInBackground(Void... voids) {
            return saveInBackground(voids);
        }

        /**
         * Deletions go before the reorder, so the order list names only tracks still in the
         * playlist. The first VeltabexException skips the remaining calls, and its error code
         * becomes the result.
         */
        protected VeltabexErrorCode saveInBackground(Void... voids) {
            VeltabexErrorCode errorCode = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                if (removedTracks != null && removedTracks.size() > 0) {
                    String trackIds = buildIdList(EditAction.DELETE);
                    veltabexSession.deleteTrackFromPlaylist(playlistId, trackIds);
                    // Cleared right after the delete call returns, so a later failing reorder does
                    // not resend the deletions on a retry.
                    removedTracks = null;
                }

                // The whole current order is sent as one comma-separated list of playlist track
                // ids; an empty playlist gives an empty list, and no call is made.
                String trackIds = buildIdList(EditAction.REORDER);
                if (StringUtils.isNotEmpty(trackIds)) {
                    veltabexSession.updateTrackPosition(
                            playlistId, trackIds, "1");
                }
            } catch (VeltabexException e) {
                e.printStackTrace();
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(VeltabexErrorCode result) {
            onSaveComplete(result);
        }

        /**
         * Runs whether the save worked or not, and always ends with a success or failure broadcast
         * for the host.
         */
        protected void onSaveComplete(VeltabexErrorCode result) {
            isUpdating = false;

            // Pending deletions are dropped once the server has accepted them.
            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS && removedTracks != null) {
                removedTracks.clear();
                removedTracks = null;
            }

            // The action bar is touched only while the fragment is still attached to an activity.
            if (isAdded() && !isDetached()) {
                updateActionBar();
            }

            Intent intent = new Intent();
            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {
                // On success, the playlist list and contents screen keys are added to
                // SearchHistory before the success broadcast.
                SearchHistory.getInstance().add("PlaylistsFragment");
                SearchHistory.getInstance().add("PlaylistContentsFragment");
                intent.setAction("com.solrovia.garrabex.veltabex.playlist_contents_edit_success");
            } else {
                // On failure the list comes back and the options menu is turned on again so the
                // user can retry; the edits and isAltered are kept.
                showListView();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    setHasOptionsMenu(true);
                    getActivity().getSupportFragmentManager();
                }
                intent.setAction("com.solrovia.garrabex.veltabex.playlist_contents_edit_failed");
            }
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Reverses showLoadingView; it does nothing once the fragment's view is gone.
     */
    private void showListView() {
        View view = getView();

        if (view == null) {
            return;
        }

        view.findViewById(ViewIds.loadingView).setVisibility(View.GONE);
        view.findViewById(ViewIds.listContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Joins playlist track ids with commas and trims the trailing comma, e.g. ids 11 and 12 give
     * "11,12". It returns an empty string when there is nothing to join. DELETE needs
     * removedTracks to be non-null, and REORDER needs a loaded data set.
     */
    private String buildIdList(EditAction action) {
        StringBuilder builder = new StringBuilder();

        switch (action) {
            case DELETE:
                // build list of track ids to be deleted.
                for (Track track : removedTracks) {
                    builder.append(track.getPlaylistTrackID());
                    builder.append(",");
                }
                break;
            case REORDER:
                // build the current ordered track ids to be sent.
                Track[] trackDataSet = getDataSet().getItems();
                for (Track track : trackDataSet) {
                    builder.append(track.getPlaylistTrackID());
                    builder.append(",");
                }
                break;
        }

        if (builder.length() > 0) {
            return builder.toString().substring(0, builder.length() - 1);
        }

        return "";
    }
}
