/*
 * Shows the signed-in user's playlists as a paged list, one row per Playlist. FetchPlaylistsTask
 * loads a page and broadcasts either the result or an error code, and getResultCount appends that
 * page to the copy stored on the view model. A receiver registered with the content view reacts to
 * rename, delete, unsubscribe, add and track-update broadcasts. It either patches a renamed name
 * in place or drops the stored pages and reloads. The "PlaylistsFragment" flag in the session
 * history is consumed by that receiver and by refresh().
 */
package app.veltabex.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.UserPlaylists;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import com.solrovia.garrabex.ResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.veltabex.ui.VeltabexListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import app.pririlor.VeltabexSessionManager;
import app.veltabex.session2.VeltabexSessionState;
import veltabex.listeners.Refreshable;
import util.ArrayUtils;
import util.StringUtils;

/**
 * Lists the user's playlists one page at a time. The loaded pages are cached in the shared
 * VeltabexSessionState view model. The list is cleared and refetched when another screen signals a
 * playlist change.
 */
public class UserPlaylistsFragment extends VeltabexListFragment implements Refreshable {

    /**
     * Created and registered in createContentView and unregistered in onDestroyView, so it
     * receives only while the view exists.
     */
    private BroadcastReceiver playlistReceiver;
    /**
     * Set in onAttach; FetchPlaylistsTask reads the user id, the session id and the playlists
     * through it.
     */
    protected VeltabexManager veltabexApi;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The inflated layout's root must be a TextView, because it is cast to one to set the
        // text.
        View emptyView = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        ((TextView) emptyView).setText(getEmptyTextId());
        return emptyView;
    }

    @Override
    protected List toItemList(Object userPlaylistsObject) {
        if (!(userPlaylistsObject instanceof UserPlaylists)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than UserPlaylists");
        }

        List itemList = new ArrayList();
        UserPlaylists userPlaylists = (UserPlaylists) userPlaylistsObject;
        PlaylistDataSet playlistDataSet = userPlaylists.getPlaylistDataSet();
        if (playlistDataSet.getItems() != null) {
            for (Playlist playlist : playlistDataSet.getItems()) {
                ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);

                String playlistName = playlist.getName();
                String ownerDisplayName = "";
                if (playlist.getOwner() != null) {
                    ownerDisplayName = playlist.getOwner().getName();
                }
                String playlistAlbumArtUrl =  playlist.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM);

                if(StringUtils.isNotEmpty(ownerDisplayName)) {
                    ownerDisplayName = String.format(Locale.getDefault(),getString(StringResourceIds.owner_name_format),ownerDisplayName);
                }

                item.setText(playlistName);
                item.setSubtext(ownerDisplayName);
                item.setArtUrl(playlistAlbumArtUrl);
                item.setDefaultArtResId(ResourceIds.default_playlist_art);
                item.setData(playlist);
                item.setContextMenuResId(ResourceIdsSetTwo.playlist_context_menu);

                itemList.add(item);
            }
        }

        return itemList;
    }

    protected int getEmptyTextId() {
        return StringResourceIds.no_playlists_text;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig clickedItem) {
        // Opens a playlist by broadcasting its Playlist object rather than switching screens here;
        // a receiver of that action shows the contents.
        Playlist playlist = (Playlist) clickedItem.getData();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.veltabex.playlist_contents_fragment");
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist", playlist);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // Each call makes a new task for the one page described by offset and limit.
        return new FetchPlaylistsTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet() {
        // Same slot as getPlaylists(): the pages cached on the shared view model.
        return ((VeltabexSessionState)viewModel).userPlaylists;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.playlists_theme;
    }

    @Override
    protected String getStartAction() {
        // deliverResult broadcasts this action with the error code when a page fails to load.
        return "com.solrovia.garrabex.veltabex.ui.playlists.user_playlist_fail";
    }

    @Override
    protected String getResultAction() {
        // deliverResult broadcasts this action with the loaded page under "ResultSet" and a
        // "NoMoreData" flag.
        return "com.solrovia.garrabex.veltabex.ui.playlists.user_playlist_success";
    }

    @Override
    protected String getDataKey() {
        return "PlaylistFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.playlists_subtitle);
    }

    @Override
    protected Class getViewModelClass(){
        return VeltabexSessionState.class;
    }

    @Override
    protected View createContentView(Context context,ViewGroup parent,Bundle savedState) {
        View view = super.createContentView(context,parent,savedState);

        IntentFilter pintFilter = new IntentFilter();
        pintFilter.addAction("com.solrovia.garrabex.veltabex.rename_playlist_success");
        pintFilter.addAction("com.solrovia.garrabex.veltabex.delete_playlist_success");
        pintFilter.addAction("com.solrovia.garrabex.veltabex.unsubscribe_playlist_success");
        pintFilter.addAction("com.solrovia.garrabex.veltabex.add_to_playlist_success");
        pintFilter.addAction("com.solrovia.garrabex.veltabex.update_playlist_tracks_success_intent_action");


        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()){
                    case "com.solrovia.garrabex.veltabex.rename_playlist_success":
                        // Patches the name only when this fragment consumes the flag. Without the
                        // flag, the rename broadcast does nothing here.
                        if (VeltabexSessionManager.getInstance().getHistory().remove("PlaylistsFragment")) {

                            Playlist renamedPlaylists = (Playlist) intent.getSerializableExtra("com.solrovia.garrabex.veltabex.extra.playlist");
                            String playlistName = renamedPlaylists.getName();
                            String playlistID =  String.valueOf(renamedPlaylists.getID());

                            if(getPlaylists() != null && getPlaylists().getPlaylistDataSet() != null){
                                Playlist[] userPlaylistsArray = getPlaylists().getPlaylistDataSet().getItems();
                                for(Playlist playlist : userPlaylistsArray){
                                    // IDs are compared as strings. For example, a renamed playlist
                                    // with id 42 matches the row whose getID() also gives "42",
                                    // and every match gets the new name.
                                    if(String.valueOf(playlist.getID()).equalsIgnoreCase(playlistID)){
                                        playlist.setName(playlistName);
                                    }
                                }

                                // Writes the edited array back and rebuilds every row from the
                                // cached data, so the list updates without a new fetch.
                                getPlaylists().getPlaylistDataSet().setItems(userPlaylistsArray);
                                ArrayList<ListItemConfig> adapterItems = new ArrayList<>(toItemList(getPlaylists()));
                                setItems2(adapterItems);
                            }

                        }
                        break;
                    case "com.solrovia.garrabex.veltabex.delete_playlist_success":
                    case "com.solrovia.garrabex.veltabex.unsubscribe_playlist_success":
                    case "com.solrovia.garrabex.veltabex.add_to_playlist_success":
                    case "com.solrovia.garrabex.veltabex.update_playlist_tracks_success_intent_action":
                        // Consuming the flag here stops a later refresh() from clearing and
                        // reloading the list for the same change.
                        if (VeltabexSessionManager.getInstance().getHistory().remove("PlaylistsFragment")) {
                            setPlaylists(null);
                            reloadListView();
                        }
                        // falls through: these actions always reload the list

                    default:
                        // Dropping the cached pages first makes the reload start empty, because
                        // getResultCount appends to any cache it finds.
                        setPlaylists(null);
                        reloadListView();
                        break;
                }
            }
        };

        // The receiver is registered each time the content view is created and unregistered in onDestroyView.
        getLocalBroadcastManager().registerReceiver(playlistReceiver, pintFilter);
        return view;
    }


    @Override
    protected void handleTaskStarted(Intent taskIntentSuccess) {
        // Shows a short fixed toast whenever the base list fragment calls this hook.
        Toast.makeText(getThemedContext(),"Load failure...",Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
    }

    @Override
    protected int getResultCount(Intent taskIntentSuccess) {
        //Get the playlists
        UserPlaylists updatedPlaylist = (UserPlaylists) taskIntentSuccess.getSerializableExtra("ResultSet");
        int fetchedPlaylistsLen = 0;
        if (updatedPlaylist != null && updatedPlaylist.getPlaylistDataSet() != null && updatedPlaylist.getPlaylistDataSet().getItems() != null) {
            //If playlists is already created update the playlists including appending the new items and then update the total number.
            if (getPlaylists() != null) {
                PlaylistDataSet playlistDataSet = new PlaylistDataSet();
                PlaylistDataSet currentDataset = updatedPlaylist.getPlaylistDataSet();
                playlistDataSet.setItems(ArrayUtils.concat(getPlaylists().getPlaylistDataSet().getItems(), currentDataset.getItems()));
                playlistDataSet.setTotal(currentDataset.getTotal());
                playlistDataSet.setLimit(currentDataset.getLimit());
                playlistDataSet.setOffset(currentDataset.getOffset());
                getPlaylists().setPlaylistDataSet(playlistDataSet);
            } else {
                setPlaylists(updatedPlaylist);
            }

            Playlist[] items = updatedPlaylist.getPlaylistDataSet().getItems();

            if (items != null) {
                fetchedPlaylistsLen = items.length;
            }

            PlaylistDataSet playlistDataSet = updatedPlaylist.getPlaylistDataSet();
            if (getActivity() != null && playlistDataSet.getOffset() == 0) {
                getActivity().getSupportFragmentManager();
            }
        }

        return fetchedPlaylistsLen;
    }


    /**
     * Loads one page of the user's playlists in ascending order off the main thread, then reports
     * it by local broadcast from onPostExecute.
     */
    private class FetchPlaylistsTask extends MediumPriorityAsyncTask {
        private int offset;
        private final int limit;
        /**
         * Filled by fetchPlaylists and read by deliverResult on the success path.
         */
        private UserPlaylists playlists;

        public FetchPlaylistsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        protected VeltabexErrorCode fetchPlaylists(Void... params) {
            VeltabexErrorCode status = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            String userId = veltabexApi.getUserId();
            String userToken = veltabexApi.getSessionId();
            // Without a user id or session id, as StringUtils.isNotEmpty judges them, the
            // unauthorized code is returned and no request is made.
            if (!StringUtils.isNotEmpty(userId) || !StringUtils.isNotEmpty(userToken)) {
                return VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_UNAUTH;
            }
            try {
                playlists = veltabexApi.getUserPlaylists(userId, userToken, VeltabexTypes.SortOrder.ORDER_ASCENDING, offset, limit);

            }
            catch (VeltabexException e) {
                e.printStackTrace();
                status = e.getErrorEnum();
            }
            return status;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPlaylists((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object mStatus) {

            deliverResult((VeltabexErrorCode) mStatus);
        }

        protected void deliverResult(VeltabexErrorCode status) {
            if (status == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", playlists);
                PlaylistDataSet playlistDataSet = playlists.getPlaylistDataSet();
                // True when this page reaches the total. For example, offset 20 with 20 items and
                // a total of 40 gives 40 == 40, so true; a total of 45 gives false. A null data
                // set or item array also gives false.
                boolean noMoreData = (playlistDataSet != null && playlistDataSet.getItems() != null) && (playlistDataSet.getItems().length + playlistDataSet.getOffset() == playlistDataSet.getTotal()) ? true :false;
                intent.putExtra("NoMoreData", noMoreData);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", status);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here so the manager exists before any FetchPlaylistsTask runs. setHasOptionsMenu
        // lets the fragment take part in the options menu.
        veltabexApi = VeltabexManager.getInstance();
        setHasOptionsMenu(true);
    }

    @Override
    public void refresh() {
        // Reloads only when the flag was set and pages are cached. Because remove runs first, the
        // flag is consumed even when nothing is cached.
        if (VeltabexSessionManager.getInstance().getHistory().remove("PlaylistsFragment") && getPlaylists() != null) {
            setPlaylists(null);
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in createContentView; each new view registers a fresh
        // receiver.
        getLocalBroadcastManager().unregisterReceiver(playlistReceiver);

    }

    /**
     * The base class's viewModel is cast to VeltabexSessionState; getSavedResultSet and
     * setPlaylists use the same field.
     */
    protected UserPlaylists getPlaylists() {
        return ((VeltabexSessionState) viewModel).userPlaylists;
    }

    protected void setPlaylists(UserPlaylists playlists) {
        ((VeltabexSessionState) viewModel).userPlaylists = playlists;
    }

}
