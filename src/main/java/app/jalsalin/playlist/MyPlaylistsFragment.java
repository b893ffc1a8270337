/*
 * Shows the signed-in user's published curated playlists as a paged list, and handles taps,
 * context-menu actions and a create-playlist option. createBackgroundTask supplies a
 * FetchPlaylistsTask for each offset and limit. The task fetches one page off the UI thread, then
 * broadcasts either getResultAction with the page and a NoMoreData flag, or getStartAction with
 * the error code and error array. getResultCount appends each page into the view model's
 * userCollection, and toItemList turns a collection into rows whose payload is the
 * CuratedPlaylists object. A receiver registered in createContentView, together with
 * onPlaylistsChanged, refreshes the list after a rename, delete or add succeeds, but only when
 * removeIfPresent on the "MyPlaylistsFragment" key returns true.
 */
package app.jalsalin.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.PopupMenu;

import app.iheart.favorites.JalsaLinPlaylistManager;
import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.search2.JalsaLinListFragment;
import app.briraria.JalsaLinHelper;
import app.briraria.PlaylistChangeListener;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.LayoutResourceIds;
import com.solrovia.garrabex.MenuResourceIds;
import com.solrovia.garrabex.PluralsResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.jalsalin.ui.JalsaLinAlertDialogFragment;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.UserCollectionInfo;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import util.ArrayUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment displays my playlists in a list.
 *
 * Selecting a playlist from this list broadcasts a request to open its details.
 */
public class MyPlaylistsFragment extends JalsaLinListFragment implements PlaylistChangeListener {

    // Performs the context menu actions on a playlist
    private JalsaLinPlaylistManager playlistActions;

    /**
     * Set on every row in toItemList. The item ids that onMenuShowing and onMenuItemSelected look
     * up are expected to come from this menu, and each lookup is null-checked in case an id is
     * absent.
     */
    private int getContextMenuRes() {
        return MenuResourceIds.jalsalin_my_playlists_context_menu;
    }

    protected int getTitleResId() {
        return StringResourceIds.jalsalin;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return LayoutResourceIds.jalsalin_my_playlists_list_fragment;
    }

    /**
     * onFetchResult broadcasts this action when the fetch fails, with the error code and error
     * array as extras.
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.my_playlists_failure";
    }

    /**
     * onFetchResult broadcasts this action when the fetch succeeds, with the "ResultSet" and
     * "NoMoreData" extras.
     */
    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.my_playlists_success";
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinMyPlaylists";
    }

    /**
     * Every read of viewModel in this class casts it to JalsaLinCatalog, so this class and those
     * casts must stay the same.
     */
    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }
    /**
     * Builds one row for each non-null playlist in the collection. Input that is not a
     * UserCollectionInfo, or a collection whose playlist array is null, gives an empty list. For
     * example, an array of three entries with one null gives two rows. The whole CuratedPlaylists
     * object is stored as the payload, so onListItemClick and the menu handlers can read its id,
     * name, type and track ids without another lookup.
     */
    @Override
    protected List toItemList(Object results) {
        List items = new ArrayList();
        if (results instanceof UserCollectionInfo) {
            UserCollectionInfo userCollectionInfo = (UserCollectionInfo) results;
            CuratedPlaylists[] curatedPlaylists = userCollectionInfo.getCuratedPlaylists();
            if (curatedPlaylists != null) {
                for (CuratedPlaylists curatedPlaylist : curatedPlaylists) {
                    if (curatedPlaylist != null) {
                        // A name that fails isNotEmpty becomes an empty title.
                        String title = StringUtils.isNotEmpty(curatedPlaylist.getName()) ? curatedPlaylist.getName() : "";
                        String subtitle = "";
                        // A track count of -1 is shown as zero tracks
                        if (curatedPlaylist.getCuratedTracksCount() != -1) {
                            // The count is passed twice: first to pick the plural form, then as
                            // the format argument that fills in the number.
                            subtitle = getThemedContext().getResources().getQuantityString(PluralsResourceIds.track_counter, curatedPlaylist.getCuratedTracksCount(), curatedPlaylist.getCuratedTracksCount());
                        } else {
                            subtitle = getThemedContext().getResources().getQuantityString(PluralsResourceIds.track_counter, 0, 0);
                        }
                        // A null image URL is replaced with an empty string before it reaches the
                        // row.
                        String imageUrl = curatedPlaylist.getImageUrl() != null ? curatedPlaylist.getImageUrl() : "";
                        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                        item.setTitle(title);
                        item.setSubtitle(subtitle);
                        item.setImageUrl(imageUrl);
                        item.setContextMenuRes(getContextMenuRes());
                        item.setPayload(curatedPlaylist);
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Left empty: results are kept in the view model's userCollection, which getSavedResultSet
     * returns, and not in the bundle.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String bundleKey) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the create-playlist option never
        // appears.
        setHasOptionsMenu(true);
        // Manager to help with actions on selected items
        playlistActions = JalsaLinHelper.getInstance().getResourceCache(getActivity());
    }

    /**
     * Only rows with a CuratedPlaylists payload react. The fragment does not open the details
     * screen itself: it broadcasts a request carrying the playlist object and an is_my_playlist
     * flag of true.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        if (item.getPayload() instanceof CuratedPlaylists) {
            CuratedPlaylists myPlaylist = (CuratedPlaylists) item.getPayload();
            Intent detailIntent = new Intent();
            detailIntent.setAction("com.solrovia.garrabex.jalsalin.my_playlist_details_fragment");
            detailIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.curated_playlist_object", myPlaylist);
            detailIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.is_my_playlist", true);
            getLocalBroadcastManager().sendBroadcast(detailIntent);
        }
    }

    /**
     * Left empty for the same reason as restoreResultSet.
     */
    @Override
    protected void saveResultSet(Bundle outState, String bundleKey) {
    }

    /**
     * AsyncTask created to get the information required for the activity in a background thread.
     */
    private class FetchPlaylistsTask extends MediumPriorityAsyncTask {
        /**
         * Fetches one page of the user's published playlists. doInBackground always returns an
         * JalsaLinErrorCode, which is what onPostExecute casts to.
         */
        private int offset;
        /**
         * Besides bounding the request, the limit is compared with the page size to decide
         * NoMoreData.
         */
        private int limit;
        /**
         * Set only when the call throws. It is sent as the error_object extra on failure.
         */
        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;
        /**
         * Set only on success, on the background thread. onFetchResult reads it on the UI thread.
         */
        private UserCollectionInfo result;

        public FetchPlaylistsTask(int offset, int limit) {
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        protected void onPostExecute(Object result) {
            onFetchResult((JalsaLinErrorCode) result);
        }

        /**
         * Called from doInBackground, so it runs off the UI thread. It requests the page at offset
         * and limit with the fixed arguments "published", true and "". A JalsaLinException is
         * turned into its error enum instead of being rethrown.
         */
        protected JalsaLinErrorCode fetchPlaylists(Void... params) {
            JalsaLinErrorCode resultCode = JalsaLinErrorCode.SUCCESS;
            try {
                result = jalsaLinManager.getUserCollection(offset, limit, "published", true, "");
            } catch (JalsaLinException e) {
                // Port the error returned from the AsyncTask to the caller, so it can be handled appropriately.
                errors = e.getErrors();
                resultCode = e.getJalsaLinErrorEnum();
            }
            return resultCode;
        }

        /**
         * Runs on the UI thread through onPostExecute. NoMoreData is true when the page's playlist
         * array is null or shorter than the limit. With a limit of 20, a page of 7 gives true and
         * a page of exactly 20 gives false.
         */
        protected void onFetchResult(JalsaLinErrorCode result) {
            Intent intent = new Intent();
            if (result == JalsaLinErrorCode.SUCCESS) {
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", this.result);
                // A page shorter than the limit is the last one.
                intent.putExtra("NoMoreData", this.result.getCuratedPlaylists() == null || this.result.getCuratedPlaylists().length < limit);
            } else {
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", result);
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_object", errors);
            }
            getLocalBroadcastManager().sendBroadcast(intent);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are cast only to fit fetchPlaylists' signature, which does not read them.
            return fetchPlaylists((Void[]) params);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // A new task is built for every window because an AsyncTask instance can run only once.
        return new FetchPlaylistsTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet() {
        // Returns all the pages merged so far, not just the last one.
        return ((JalsaLinCatalog) viewModel).userCollection;
    }

    /**
     * Merges the broadcast page into the view model and returns only the size of that page. For
     * example, 20 stored playlists plus a page of 5 leaves 25 stored and returns 5. When pages are
     * merged, a fresh UserCollectionInfo holds only the concatenated curated playlists, so other
     * fields of the earlier collection are not carried over. When nothing is stored yet, the page
     * object itself is stored.
     */
    @Override
    protected int getResultCount(Intent intent) {
        int count = 0;
        final UserCollectionInfo userCollectionInfo = (UserCollectionInfo) intent.getSerializableExtra("ResultSet");
        if (userCollectionInfo != null) {
            if (((JalsaLinCatalog) viewModel).userCollection != null) {
                UserCollectionInfo userCollection = new UserCollectionInfo();
                final CuratedPlaylists[] curatedPlaylists = ArrayUtils.concat(((JalsaLinCatalog) viewModel).userCollection.getCuratedPlaylists(), userCollectionInfo.getCuratedPlaylists());
                userCollection.setCuratedPlaylists(curatedPlaylists);
                ((JalsaLinCatalog) viewModel).userCollection = userCollection;
            } else {
                ((JalsaLinCatalog) viewModel).userCollection = userCollectionInfo;
            }
            count = userCollectionInfo.getCuratedPlaylists() != null ? userCollectionInfo.getCuratedPlaylists().length : 0;
        }
        return count;
    }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.jalsalin_my_playlists_empty_line;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The create-playlist item is inflated before the superclass adds its own items.
        inflater.inflate(MenuResourceIds.jalsalin_create_playlist_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // add_option is handled here. Any other item goes to the superclass.
        if (item.getItemId() == ViewIds.add_option) {
            showCreatePlaylistDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is not shown directly. A request is broadcast with the parent fragment's name and
     * the create-playlist dialog type code, so a receiver can show it.
     */
    private void showCreatePlaylistDialog() {
        Intent onCreatePlaylistIntent = new Intent("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
        onCreatePlaylistIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", "MyPlaylistsFragment");
        onCreatePlaylistIntent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type", JalsaLinAlertDialogFragment.AlertDialogType.CREATE_PLAYLIST_DIALOG.getCode());
        getLocalBroadcastManager().sendBroadcast(onCreatePlaylistIntent);
    }

    /**
     * Adjusts each row's popup before it opens. A track count of zero or less disables edit and
     * add-to-playlist. A type of "default" hides edit, launch-edit and launch-details. A playlist
     * can meet both conditions at once. findItem returns null for ids the menu lacks, hence the
     * null checks.
     */
    @Override
    protected void onMenuShowing(PopupMenu menu, ListItemConfig item, int position) {
        MenuItem editMenu = menu.getMenu().findItem(ViewIds.jalsalin_edit_curated_playlists_menu);
        MenuItem menuItem = menu.getMenu().findItem(ViewIds.jalsalin_menu_launch_details);
        MenuItem addToItem = menu.getMenu().findItem(ViewIds.jalsalin_context_menu_add_to_playlist);
        MenuItem launchEditItem = menu.getMenu().findItem(ViewIds.jalsalin_launch_edit_playlist);
        if (item.getPayload()!= null && item.getPayload() instanceof CuratedPlaylists) {
            CuratedPlaylists myPlaylist = (CuratedPlaylists)item.getPayload();
            if (myPlaylist.getCuratedTracksCount() <= 0) {
                if (editMenu != null)
                    editMenu.setEnabled(false);
                if (addToItem != null) {
                    addToItem.setEnabled(false);
                }
            }
            if (StringUtils.isNotEmpty(myPlaylist.getType()) && myPlaylist.getType().equals("default")) {
                if (editMenu != null)
                    editMenu.setVisible(false);
                if (launchEditItem != null)
                    launchEditItem.setVisible(false);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }
        }
    }

    /**
     * The three edit and launch ids return true after handing the playlist to playlistActions. The
     * add-to-playlist id passes the playlist's track ids and then reaches the final return. Other
     * ids, and rows without a CuratedPlaylists payload, return false.
     */
    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem menuItem, ListItemConfig item, int position) {
        // When getActivity() is null the credential check is skipped and the selection is handled normally.
        if (getActivity() != null && !JalsaLinHelper.hasCredentials(getActivity().getApplicationContext())) {
            // Not logged in: consume the selection and do nothing.
            return true;
        }
        if (item.getPayload() != null && item.getPayload() instanceof CuratedPlaylists) {
            CuratedPlaylists myPlaylist = (CuratedPlaylists)item.getPayload();
            final int menuItemId = menuItem.getItemId();
            if (menuItemId == ViewIds.jalsalin_edit_curated_playlists_menu) {
                // playlistActions is set in onViewCreated, so these handlers depend on that having
                // run.
                playlistActions.openCuratedPlaylistEdit(myPlaylist, getLocalBroadcastManager());
                return true;
            } else if (menuItemId == ViewIds.jalsalin_menu_launch_details) {
                playlistActions.launchPlaylistView(myPlaylist.getId(), myPlaylist.getName(), getLocalBroadcastManager());
                return true;
            } else if (menuItemId == ViewIds.jalsalin_launch_edit_playlist) {
                playlistActions.launchPlaylistEdit(myPlaylist.getId(), myPlaylist.getName(), getLocalBroadcastManager());
                return true;
            } else if (menuItemId == ViewIds.jalsalin_context_menu_add_to_playlist) {
                if (item.getPayload() != null && item.getPayload() instanceof CuratedPlaylists) {
                    // The chosen playlist's own track ids are what is passed to
                    // addTracksToPlaylist.
                    int[] trackIds = ((CuratedPlaylists)item.getPayload()).getTrackIds();
                    playlistActions.addTracksToPlaylist(trackIds, getLocalBroadcastManager());
                }
            }
        }
        return false;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.playlists);
    }

    /**
     * The receiver is created and registered here and unregistered in onDestroyView, so it lives
     * only as long as the view. Both methods use the playlistReceiver field.
     */
    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View v = super.createContentView(context, parent, savedInstanceState);
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction("com.solrovia.garrabex.jalsalin.rename_playlist_success");
        playlistFilter.addAction("com.solrovia.garrabex.jalsalin.delete_playlist_success");
        playlistFilter.addAction("com.solrovia.garrabex.jalsalin.add_to_playlist_success");
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                // Rename updates the stored collection in place, while delete and add-to-playlist
                // discard it and reload.
                switch (intentAction) {
                    case "com.solrovia.garrabex.jalsalin.rename_playlist_success":
                        // The local copy is patched only when removeIfPresent returns true and a
                        // stored collection with a playlist array exists. Otherwise the broadcast
                        // changes nothing here.
                        final boolean hit = JalsaLinHelper.getInstance().getPodcastCache().removeIfPresent(
                                "MyPlaylistsFragment", null);
                        // Update the local copy of my playlist
                        if (hit
                                && ((JalsaLinCatalog) viewModel).userCollection != null
                                && ((JalsaLinCatalog) viewModel).userCollection.getCuratedPlaylists() != null) {
                            String playlistName = intent.getStringExtra("com.solrovia.garrabex.jalsalin.extra.playlist_name");
                            String playlistId = intent.getStringExtra("com.solrovia.garrabex.jalsalin.extra.playlist_id");
                            CuratedPlaylists[] playlists = ((JalsaLinCatalog) viewModel).userCollection.getCuratedPlaylists();
                            // Every playlist whose id equals the broadcast id gets the new name.
                            // Entries with a null id are skipped.
                            for (CuratedPlaylists playlist : playlists) {
                                if (playlist != null && playlist.getId() != null && playlist.getId().equals(playlistId)) {
                                    playlist.setName(playlistName);
                                }
                            }
                            ((JalsaLinCatalog) viewModel).userCollection.setCuratedPlaylists(playlists);
                            // The rows are rebuilt from the patched collection and set directly,
                            // with no new fetch.
                            ArrayList<ListItemConfig> updatedList = new ArrayList<>(toItemList(((JalsaLinCatalog) viewModel).userCollection));
                            setItems2(updatedList);
                        }
                        break;
                    case "com.solrovia.garrabex.jalsalin.delete_playlist_success":
                    case "com.solrovia.garrabex.jalsalin.add_to_playlist_success":
                        // userCollection is cleared before reloading because getResultCount
                        // appends to a stored collection. Left in place, the old playlists would
                        // be merged with the fresh first page.
                        final boolean removed =
                                JalsaLinHelper.getInstance().getPodcastCache().removeIfPresent(
                                        "MyPlaylistsFragment", null);
                        if (removed) {
                            ((JalsaLinCatalog) viewModel).userCollection = null;
                            reloadListView();
                        }
                        break;
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(playlistReceiver, playlistFilter);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in createContentView on the same broadcast manager.
        getLocalBroadcastManager().unregisterReceiver(playlistReceiver);
    }

    private BroadcastReceiver playlistReceiver;

    /**
     * Uses the same clear-and-reload path as the delete and add-to-playlist broadcasts, under the
     * same removeIfPresent gate.
     */
    @Override
    public void onPlaylistsChanged() {
        final boolean removed =
                JalsaLinHelper.getInstance().getPodcastCache().removeIfPresent(
                        "MyPlaylistsFragment", null);
        if (removed) {
            ((JalsaLinCatalog) viewModel).userCollection = null;
            reloadListView();
        }
    }
}
