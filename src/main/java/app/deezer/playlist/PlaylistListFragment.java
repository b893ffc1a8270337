/*
 * Base for Deezer playlist lists: a subclass supplies fetchPlaylists and its broadcast actions,
 * and this class turns each result into list rows, menus and click broadcasts. PlaylistLoadTask
 * calls fetchPlaylists in the background and broadcasts either the result set with a NoMoreData
 * flag under getResultAction, or the error code under getStartAction. getResultCount merges each
 * received page into playlistData, which toItemList converts into headers and playlist rows.
 * playlistType is shared state: toItemList sets it before each section, addPlaylistItem reads it
 * to pick the title and row type, and onMenuShowing reads the value the last section left.
 */
package app.deezer.playlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.deezer.browse.DeezerContextMenuFragment;
import app.deezer.task.DeezerPlaylistTrackLoadTask;
import app.deezer.task.MenuItemFavoriteTask;
import app.deezer.task.PlaylistFavoriteTask;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.deezer.ui.AlertDialogFragment;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.FavoritePlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.sdk.deezer.models.PlaylistDataSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PlaylistListFragment is an abstract list fragment that provides listing functionality for all of its implementers.
 */
public abstract class PlaylistListFragment extends DeezerContextMenuFragment {

    /**
     * Assigned in onAttach from the facade singleton; subclasses call it in fetchPlaylists.
     */
    protected DeezerServiceFacade deezerSdk;

    // The playlist result set.
    protected PlaylistDataSet playlistData;

    /**
     * Holds the section being built while rows are added and, afterwards, the last section's type;
     * a favorites set with a favorite playlist, own playlists and friends' playlists leaves it as
     * FRIEND.
     */
    private PlaylistType playlistType;

    /**
     * The abstract fetchPlaylists method.
     * It should call the appropriate Deezer method for whatever list the implementer represents.
     *
     * @param offset
     * 		The offset from the beginning of the result.
     * @return PlaylistDataSet
     * 		The playlist result object.
     * @throws DeezerException
     * 		error encountered
     */
    protected abstract PlaylistDataSet fetchPlaylists(int offset) throws DeezerException;

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        deezerSdk = DeezerServiceFacade.getInstance();
    }

    @Override
    protected int getDefaultLimit() {
        // Default page size of 20; createBackgroundTask does not pass the limit on to the task.
        return 20;
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        int resultCount = 0;
        // Anything other than a PlaylistDataSet under "ResultSet" counts as zero results and
        // leaves playlistData untouched.
        if (resultIntent.getSerializableExtra("ResultSet") instanceof PlaylistDataSet) {
            PlaylistDataSet result =
                    (PlaylistDataSet) resultIntent.getSerializableExtra("ResultSet");
            if (playlistData != null) {
                // A later page is merged: its playlists are appended to the existing list, and the
                // new set takes the page's checksum, limit, offset and total while sharing that
                // list. With 20 stored and a page at offset 20 holding 20 more, playlistData ends
                // with 40 playlists and offset 20, and the method returns 20.
                PlaylistDataSet newDataSet = new PlaylistDataSet();
                newDataSet.setChecksum(result.getChecksum());
                newDataSet.setLimit(result.getLimit());
                newDataSet.setOffset(result.getOffset());
                newDataSet.setTotal(result.getTotal());
                playlistData.getPlaylists().addAll(result.getPlaylists());
                newDataSet.setPlaylists(playlistData.getPlaylists());
                playlistData = newDataSet;
            } else {
                playlistData = result;
            }
            // The count is the size of this page only, not of the merged set.
            if (result.getPlaylists() != null) {
                resultCount = result.getPlaylists().size();
            }
        }
        return resultCount;
    }

    @Override
    protected void handleTaskStarted(Intent taskStartIntent) {
        // Shows a short failure toast; the actions subclasses return from getStartAction are the
        // ones deliverResult broadcasts when loading fails.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer_theme;
    }

    protected int getItemMenuResId() {
        return ResourceIdsSetTwo.playlist_item_menu;
    }

    @Override
    protected void saveResultSet(Bundle outBundle, String key) {
        outBundle.putSerializable(key, playlistData);
    }

    @Override
    protected Object getSavedResultSet() {
        return playlistData;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Restores the merged set saved under the same key; the cast requires whatever was saved
        // there to be a PlaylistDataSet or absent.
        playlistData = (PlaylistDataSet) savedInstanceState.getSerializable(key);
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated with no parent, and the cast requires the layout's root to be a TextView;
        // subclasses change the message through getEmptyTextResId.
        View emptyView = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        ((TextView) emptyView).setText(getEmptyTextResId());
        return emptyView;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // Only the offset reaches the task; the page size is whatever fetchPlaylists returns.
        return new PlaylistLoadTask(offset);
    }

    protected int getEmptyTextResId() {
        return StringResourceIds.no_playlists;
    }

    @Override
    protected List toItemList(Object data) {
        // Input other than a PlaylistDataSet yields an empty list.
        ArrayList<ListItemConfig> items = new ArrayList<>();
        if (data instanceof PlaylistDataSet) {
            PlaylistDataSet playlistResult = (PlaylistDataSet) data;
            // A favorites set yields up to three sections in order: the single favorite playlist
            // without a header, then a header and the user's own playlists, then a header and
            // friends' playlists. Both lists must be non-null, since only emptiness is checked.
            if (playlistResult instanceof FavoritePlaylistDataSet) {
                FavoritePlaylistDataSet favoritePlaylistDataSet = (FavoritePlaylistDataSet) playlistResult;

                Playlist favoritePlaylist = favoritePlaylistDataSet.getFavoritePlaylist();
                if (favoritePlaylist != null) {
                    // playlistType is set before each add because addPlaylistItem reads it to
                    // choose the title and row type.
                    this.playlistType = PlaylistType.FAVORITE;
                    addPlaylistItem(favoritePlaylist, items);
                }

                List<Playlist> myPlaylists = favoritePlaylistDataSet.getMyPlaylists();
                if (!myPlaylists.isEmpty()) {
                    ListItemConfig myPlaylistsHeader =
                            createHeaderItem(StringResourceIds.my_playlists_header);
                    items.add(myPlaylistsHeader);

                    this.playlistType = PlaylistType.MY;
                    addPlaylistItems(myPlaylists, items);
                }

                List<Playlist> friendsPlaylists = favoritePlaylistDataSet.getFriendsPlaylists();
                if (!friendsPlaylists.isEmpty()) {
                    ListItemConfig favoritePlaylistHeader =
                            createHeaderItem(StringResourceIds.friends_playlists_header);
                    items.add(favoritePlaylistHeader);

                    this.playlistType = PlaylistType.FRIEND;
                    addPlaylistItems(friendsPlaylists, items);
                }
            } else {
                if (playlistResult.getPlaylists() != null && !playlistResult.getPlaylists().isEmpty()) {
                    // Any other set, including the chart pages, is shown as CHART rows with
                    // context menus.
                    this.playlistType = PlaylistType.CHART;
                    addPlaylistItems(playlistResult.getPlaylists(), items);
                }
            }
        }

        return items;
    }

    @Override
    protected void onMenuShowing(PopupMenu menu, ListItemConfig config, int artIndex) {
        // The cast holds because only rows built in addPlaylistItem for MY and CHART carry a
        // context menu, and their payload is the playlist.
        Playlist playlist = (Playlist) config.getPayload();
        MenuItem menuItem = menu.getMenu().findItem(ViewIds.menu_favorite);
        // The task receives both possible favorite titles; onMenuItemSelected later decides add or
        // remove by comparing the item's title to add_to_favorites.
        MenuItemFavoriteTask favTask = new MenuItemFavoriteTask(menuItem, playlist.getPlaylistId(),
                getString(StringResourceIds.remove_from_favorites),
                getString(StringResourceIds.add_to_favorites));
        favTask.execute();
        // Only MY and CHART rows have a context menu, so in a non-chart list this row is the user's own.
        if (playlistType != PlaylistType.CHART) {
            menu.getMenu().findItem(ViewIds.menu_delete_playlist).setVisible(true);
            menuItem.setVisible(false);
        }
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem menuItem, ListItemConfig config,
                                         int position) {
        // Returns true when the item was handled here, false for unknown items or rows whose
        // payload is not a playlist.
        boolean actionTaken = true;

        if (config.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) config.getPayload();
            int menuItemId = menuItem.getItemId();

            if (menuItemId == ViewIds.menu_play_next) {
                queuePlaylist(playlist, QueueAction.NEXT);
            } else if (menuItemId == ViewIds.menu_play_last) {
                queuePlaylist(playlist, QueueAction.LAST);
            } else if (menuItemId == ViewIds.menu_favorite) {
                // If the item currently reads as add-to-favorites the playlist is added, otherwise
                // it is removed.
                boolean shouldFavorite = menuItem.getTitle().equals(getString(StringResourceIds
                        .add_to_favorites));
                PlaylistFavoriteTask playlistFavoriteTask = new PlaylistFavoriteTask(playlist
                        , shouldFavorite, requireActivity());
                playlistFavoriteTask.execute();
            } else if (menuItemId == ViewIds.menu_delete_playlist) {
                // Broadcast an intent to launch an alert dialog for the user to confirm this modification.
                Intent alertDialogBroadcast = new Intent("com.solrovia.garrabex.deezer.launch_alert_dialog");
                alertDialogBroadcast.putExtra("alert_dialog_title",
                        getResources().getString(StringResourceIds.delete_playlist_title));
                // The message template is formatted with the playlist title inserted.
                alertDialogBroadcast.putExtra(
                        "alert_dialog_message",
                        String.format(getString(StringResourceIds.delete_playlist_message), playlist.getPlaylistTitle()));

                String positive = getResources().getString(StringResourceIds.delete);
                alertDialogBroadcast.putExtra(
                        "alert_dialog_positive_button_text",
                        positive.toUpperCase());

                String negative = getResources().getString(StringResourceIds.cancel);
                alertDialogBroadcast.putExtra(
                        "alert_dialog_negative_button_text", negative);

                AlertDialogFragment.AlertTask alertTask = AlertDialogFragment.AlertTask.DELETE_PLAYLIST;
                // The task enum and the playlist object tell the receiver of the confirmed dialog
                // what to delete.
                alertDialogBroadcast.putExtra("alert_dialog_task_enum", alertTask);

                alertDialogBroadcast.putExtra("com.solrovia.garrabex.deezer.extra.playlist_object", playlist);
                getLocalBroadcastManager().sendBroadcast(alertDialogBroadcast);
            } else {
                actionTaken = false;
            }
        } else {
            actionTaken = false;
        }

        return actionTaken;
    }


    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig config) {
        // Headers and rows without a playlist payload are ignored; a playlist row broadcasts the
        // request to open its contents.
        if (config != null && config.getPayload() != null) {
            Object payload = config.getPayload();
            if (payload instanceof Playlist) {
                Playlist selectedPlaylist = (Playlist) payload;
                // Create an intent with the correct action and playlist info and send locally.
                Bundle args = new Bundle();
                args.putSerializable("com.solrovia.garrabex.deezer.extra.playlist_object", selectedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtras(args);
                broadcastIntent.setAction("com.solrovia.garrabex.deezer.playlist_contents_fragment");
                getLocalBroadcastManager().sendBroadcast(broadcastIntent);
            }
        }
    }

    private ListItemConfig createHeaderItem(int resId) {
        ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);

        // Headers are upper-cased in the default locale and cannot be checked.
        header.setTitle(getString(resId).toUpperCase(Locale.getDefault()));
        header.setCheckable(false);
        return header;
    }

    private void addPlaylistItems(List<Playlist> playlists, ArrayList<ListItemConfig> items) {
        for (Playlist playlist : playlists) {
            addPlaylistItem(playlist, items);
        }
    }

    private void addPlaylistItem(Playlist playlist, ArrayList<ListItemConfig> items) {
        // The favorite row always uses the fixed favorite title instead of the playlist's own
        // name.
        String title = this.playlistType == PlaylistType.FAVORITE ? getString(StringResourceIds.favorite_playlist_title)
                : playlist.getPlaylistTitle();
        int trackCount = playlist.getNoOfTracks();
        String trackCountString = null;
        // A count of -1 gives no count string; otherwise the plural resource is formatted with the
        // count, so 12 selects the form for 12 and inserts 12.
        if (trackCount != -1) {
            trackCountString = getResources().getQuantityString(ResourceIdsSetThree.track_count, trackCount,
                    trackCount);
        }
        ListItemConfig playlistItem;

        // Favorite and friend rows get no context menu and use the subtext layout only when a
        // count exists; own and chart rows always get the context-menu layout, with the item menu
        // resource stored through setTitleRes.
        if (this.playlistType == PlaylistType.FAVORITE || this.playlistType == PlaylistType.FRIEND) {
            if (trackCountString != null) {
                playlistItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
            } else {
                playlistItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
            }
        } else {
            playlistItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
            playlistItem.setTitleRes(getItemMenuResId());
        }

        playlistItem.setTitle(title);
        if (trackCountString != null) {
            // The count string is stored as the key and the medium cover as the subtitle.
            playlistItem.setKey(trackCountString);
        }

        playlistItem.setSubtitle(playlist.getCoverMedium());
        playlistItem.setPayload(playlist);
        playlistItem.setHidden(true);
        items.add(playlistItem);
    }

    public void queuePlaylist(Playlist playlist, QueueAction queueAction) {
        // requireActivity throws if the fragment is not attached when queueing.
        DeezerPlaylistTrackLoadTask queuePlaylistTask =
                new DeezerPlaylistTrackLoadTask(playlist.getPlaylistId(),
                        playlist.getPlaylistTitle(), playlist.getCoverMedium(), queueAction,
                        requireActivity());
        queuePlaylistTask.execute(new Void[0]);
    }

    /**
     * Chosen from the play-next and play-last menu items and passed to the track load task.
     */
    public enum QueueAction {
        NEXT,
        LAST
    }

    enum PlaylistType {
        FAVORITE,
        MY,
        FRIEND,
        CHART
    }

    /**
     * Helper class to perform the loading of data in the background.
     */
    private class PlaylistLoadTask extends MediumPriorityAsyncTask {

        /**
         * An inner class, so it calls the fragment's fetchPlaylists and action getters; result
         * carries the fetched set from loadPage to deliverResult.
         */
        private final int offset;
        private PlaylistDataSet result;

        PlaylistLoadTask(int offset) {
            this.offset = offset;
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((DeezerErrorCode) result);
        }

        protected DeezerErrorCode loadPage(Void... params) {
            DeezerErrorCode errorCode = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                result = fetchPlaylists(offset);
            } catch (DeezerException e) {
                // A DeezerException becomes its error enum and leaves result unset; deliverResult
                // reads result only on success.
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        protected void deliverResult(DeezerErrorCode errorCode) {
            if (errorCode == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                Intent localBroadcastIntent = new Intent();
                localBroadcastIntent.setAction(getResultAction());
                localBroadcastIntent.putExtra("ResultSet", result);
                int playlistCount =
                        result.getPlaylists() != null ? result.getPlaylists().size() : 0;
                // NoMoreData is true for a favorites set, an empty page, a zero total, or when
                // offset plus page size equals the total. Offset 40 with 20 playlists and total 60
                // gives 60 == 60, true; offset 20 with 20 gives 40, so more pages follow.
                localBroadcastIntent.putExtra("NoMoreData", result instanceof FavoritePlaylistDataSet
                        || playlistCount == 0
                        || result.getTotal() == 0
                        || (playlistCount + result.getOffset()) == result.getTotal());
                getLocalBroadcastManager().sendBroadcast(localBroadcastIntent);
            } else {
                Intent localBroadcastIntent = new Intent();
                localBroadcastIntent.setAction(getStartAction());
                // Failures go out under getStartAction with the error enum as an extra.
                localBroadcastIntent.putExtra("com.solrovia.garrabex.deezer.extra.error_code", errorCode);
                getLocalBroadcastManager().sendBroadcast(localBroadcastIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage((Void[]) params);
        }
    }
}
