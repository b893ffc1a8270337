/*
 * Shows a playlist's stream items in a drag-sortable list and saves a new order to the server.
 * Each drop rewrites the stream item array held by getStreamingUrlInfo(), rebuilds the rows and
 * sets isAltered. The done button then calls saveChanges, which hides the menu, sets isUpdating
 * and starts SavePlaylistTask. That task sends the reordered ids through jalsaLinManager, and its
 * notifyResult clears isUpdating and broadcasts success or failure, restoring the list on failure.
 * isUpdating and isAltered go into the saved state, so a pending save or an unsaved order survives
 * recreation, and isUpdating decides whether the progress stub covers the list.
 */
package app.jalsalin.playlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import app.briraria.RequestKeyTracker;
import app.jalsalin.search2.PlaylistContentsActivity;
import app.ui.ListItemConfig;
import app.ui.MediumPriorityAsyncTask;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.StreamItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment with Playlist View that can be reordered using drag and drop.
 */
public class PlaylistContentsEditFragment extends PlaylistContentsActivity {
    /** Updating playlist. */
    private boolean isUpdating;
    /** Playlist order was changed. */
    private boolean isAltered;

    @Override
    protected int getMenuResId() {
        return R.menu.edit_playlist_menu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = true;
        // Done without a reorder needs no request and just broadcasts the pop action; after a
        // reorder it saves first.
        if (item.getItemId() == R.id.done_button) {
            if (isAltered) {
                saveChanges();
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.pop_playlist_details_edit_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        } else if (item.getItemId() == android.R.id.home && !isUpdating) {
            // Home while no save runs broadcasts the edit-failed action and leaves without saving;
            // during a save, home falls through and the item is reported as unhandled.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.my_playlist_details_edit_failed");
            getLocalBroadcastManager().sendBroadcast(intent);
        } else {
            processed = false;
        }
        return processed;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.done_button);
        if (item != null && getStreamingUrlInfo() != null) {
            // The done button shows only when the playlist has at least one stream item; without
            // stream info its visibility is left as it was.
            item.setVisible(getStreamingUrlInfo().getStreamItems() != null && getStreamingUrlInfo().getStreamItems().length > 0);
        }
    }

    @Override
    protected Drawable getNavigationIcon() {
        // While a save is running the base class icon is used instead of the back button.
        return !isUpdating ? getResources().getDrawable(R.drawable.navbar_back_button) : super.getNavigationIcon();
    }

    @Override
    protected boolean canSelectItem(final ListItemConfig listItemConfig, final int position) {
        // Selection is refused for every row, and onListItemClick below is empty, so rows change
        // only by dragging.
        return false;
    }

    @Override
    protected PlaylistContentsActivity.ContentsType getContentsType() {
        return ContentsType.TYPE_PLAYLIST_EDIT_CONTENTS;
    }

    @Override
    protected int getListLayoutId2() {
        return -1;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.edit_list_progress_stub;
    }

    @Override
    protected void onListItemClick(final AdapterView parent, final View view, final int position, final long id, final ListItemConfig item) {
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(R.string.editing, playlistName);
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
    protected void onDataBound(final Object result) {
        // After the base class binds the data, a save still in progress, for example one restored
        // from saved state, keeps the progress view over the list.
        super.onDataBound(result);
        if (isUpdating) {
            showProgress();
        }
    }

    @Override
    protected String getDataKey() {
        return "PlaylistContentsEditFragment";
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup parent, final Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);
        // The drop listener is attached only when the layout provides a DragSortListView;
        // otherwise drops never reach isAltered.
        if (getListView() instanceof DragSortListView) {
            ((DragSortListView) getListView()).setDropListener(dropListener);
        }
        return view;
    }

    /** {@inheritDoc} */
    @Override
    protected void restoreResultSet(final Bundle savedState, final String dataKey) {
        super.restoreResultSet(savedState, dataKey);
        // Missing keys read as false, so a state saved without them restores as neither updating
        // nor altered.
        isUpdating = savedState.getBoolean("is_updating");
        isAltered = savedState.getBoolean("is_altered");
    }

    /** {@inheritDoc} */
    @Override
    protected void saveResultSet(final Bundle outState, final String dataKey) {
        super.saveResultSet(outState, dataKey);
        outState.putBoolean("is_updating", isUpdating);
        outState.putBoolean("is_altered", isAltered);
    }

    /**
     * OnDrop Listener used to update the internal list that's used to update the list in the playlist data strucure.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(final int from, final int to) {
            // Both indexes must lie inside the current item array; an out-of-range drop changes
            // nothing and leaves isAltered as it was.
            if (from >= 0 && from < getStreamingUrlInfo().getStreamItems().length && to >= 0 && to < getStreamingUrlInfo().getStreamItems().length) {
                StreamItems[] streamItems = getStreamingUrlInfo().getStreamItems();
                List<StreamItems> streamItemList = new ArrayList<StreamItems>();
                Collections.addAll(streamItemList, streamItems);
                // Moves one item: for [A, B, C, D] with from 0 and to 2, removing A gives [B, C,
                // D], and inserting at 2 gives [B, C, A, D].
                streamItemList.add(to, streamItemList.remove(from));
                // The reordered array replaces the old one, and count, id and name are set again
                // so the info object matches what SavePlaylistTask later sends.
                getStreamingUrlInfo().setStreamItems(streamItemList.toArray(new StreamItems[streamItemList.size()]));
                getStreamingUrlInfo().setItemsCount(streamItemList.size());
                getStreamingUrlInfo().setPlaylistId(playlistId);
                getStreamingUrlInfo().setPlaylistName(playlistName);

                streamItemList.clear();

                // Rows are rebuilt from the updated info so the list shows the new order.
                setItems2(toItemList(getStreamingUrlInfo()));
                isAltered = true;
            }
        }
    };

    /**
     * Saves the reordered playlist in the background and broadcasts the outcome.
     */
    private class SavePlaylistTask extends MediumPriorityAsyncTask {
        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;
        private final String playlistName;
        private final int[] streamItemIds;
        private final String[] streamItemUniqueIds;
        private final String playlistId;

        public SavePlaylistTask(final String playlistName, final int[] streamItemIds, final String[] streamItemUniqueIds, final String playlistId) {
            this.playlistName = playlistName;
            this.streamItemIds = streamItemIds;
            this.streamItemUniqueIds = streamItemUniqueIds;
            this.playlistId = playlistId;
        }

        @Override
        protected void onPostExecute(Object reason) {
            notifyResult((JalsaLinErrorCode) reason);
        }

        @Override
        protected void onPreExecute2() {
            showProgress();
        }

        protected JalsaLinErrorCode runInBackground(final Void... params) {
            JalsaLinErrorCode result = JalsaLinErrorCode.SUCCESS;
            try {
                // Sends the name, id and item ids in their current order; only a thrown exception
                // marks failure, as the return value is not used.
                jalsaLinManager.getCuratedPlaylistsFiltered(playlistName, streamItemIds, streamItemUniqueIds, playlistId);
            } catch (JalsaLinException e) {
                e.printStackTrace();
                errors = e.getErrors();
                result = e.getJalsaLinErrorEnum();
            }
            return result;
        }

        protected void notifyResult(final JalsaLinErrorCode result) {
            //Update the updating status
            isUpdating = false;
            // Clearing isUpdating before updateActionBar lets getNavigationIcon return the back
            // button again.
            updateActionBar();

            final Intent intent = new Intent();

            if (result == JalsaLinErrorCode.SUCCESS) {
                // On success the two playlist fragment keys are added to RequestKeyTracker with a
                // null value before the success broadcast.
                RequestKeyTracker.getInstance().add("MyPlaylistsFragment", null);
                RequestKeyTracker.getInstance().add("MyPlaylistDetailsFragment", null);
                intent.setAction("com.solrovia.garrabex.jalsalin.my_playlist_details_edit_success");
            } else {
                // On failure the list replaces the progress view so the user can try again, and
                // the menu comes back only while the activity exists and is not finishing.
                showEditList();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    //Enable the back button
                    setHasOptionsMenu(true);
                    getActivity().supportInvalidateOptionsMenu();
                }
                intent.setAction("com.solrovia.garrabex.jalsalin.my_playlist_details_edit_failed");
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_object", errors);

            }
            getLocalBroadcastManager().sendBroadcast(intent);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
        }
    }

    /**
     * Save changes to the server.
     */
    private void saveChanges() {

        // Nothing is saved, and the menu stays as it is, without stream info.
        if (getStreamingUrlInfo() != null) {

            //Disable the back button
            setHasOptionsMenu(false);
            getActivity().supportInvalidateOptionsMenu();

            //Update the isUpdating flag
            isUpdating = true;
            // isUpdating is set before the action bar refresh so getNavigationIcon switches away
            // from the back button, and it stays set until notifyResult clears it.
            updateActionBar();

            // The id and unique-id arrays are read at this moment, so they reflect every drop made
            // so far.
            if (getStreamingUrlInfo() != null) {
                //Save the changes
                new SavePlaylistTask(playlistName,
                        getStreamingUrlInfo().getStreamItemIds(),
                        getStreamingUrlInfo().getStreamItemUniqueIds(),
                        playlistId).execute(new Void[0]);
            }
        }

    }

    /**
     * Hide the list view and show the progress view.
     */
    private void showProgress() {
        View parent = getView();
        // Nothing to update while the fragment has no view
        if (parent == null) {
            return;
        }

        // The list and the progress stub are toggled as a pair; showEditList reverses both.
        parent.findViewById(R.id.list_parent).setVisibility(View.GONE);
        parent.findViewById(R.id.edit_list_stub).setVisibility(View.VISIBLE);
    }

    /**
     * Reverse a call to showProgress, showing the list again.
     */
    private void showEditList() {
        View parent = getView();
        // Nothing to update while the fragment has no view
        if (parent == null) {
            return;
        }

        parent.findViewById(R.id.edit_list_stub).setVisibility(View.GONE);
        parent.findViewById(R.id.list_parent).setVisibility(View.VISIBLE);

    }
}
