/*
 * Shows the user's playlists as a paged list so that a track or album, named by the fragment
 * arguments, can be added to one of them or to a new playlist. Pages are fetched by
 * PlaylistPageTask on a background task and reported through a local broadcast; getResultCount
 * then appends each page to loadedPlaylists, which is kept across state saves together with the
 * create-playlist dialog's state. The first row opens a dialog that names a new playlist. Picking
 * either row runs AddToPlaylistTask, which calls RhapsodyService and broadcasts success.
 */
package app.playlists.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.rhapsody.favorites.PendingKeyRegistry;
import app.ui.ItemListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.AccountDetailsData;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistData;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SortEnum;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import util.ArrayUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown when the user chooses to add a track or album to a playlist.  It fetches the user's
 * playlists and presents them in a list.  The user may choose an existing playlist to add the
 * track or album to, or create a new playlist containing it.
 */
public class AddToPlaylistFragment extends ItemListFragment {

    private RhapsodyService rhapsody;
    /**
     * Text for the create-playlist dialog; it is restored from saved state and reset to ""
     * whenever the dialog is confirmed or closed, so a reopened dialog starts empty.
     */
    private String playlistName = "";
    private String trackId, trackName;
    private boolean trackIsAlbum;

    /**
     * Every page fetched so far, merged in arrival order; this is what saveResultSet stores and
     * getSavedResultSet returns.
     */
    private PlaylistDataSet loadedPlaylists;
    private AlertDialog dialog;
    /**
     * Set from saved state and cleared by getSavedResultSet once the dialog has been rebuilt, so
     * it is reopened only once.
     */
    private boolean createDialogShowing;
    /**
     * Ensures the "new playlist" row is added only to the first page's items, which keeps it at
     * position 0 for onListItemClickAction.
     */
    private boolean headerAdded;
    private PendingKeyRegistry playlistManager;

    /**
     * Builds a single-line name dialog prefilled with playlistName; confirming starts a create-new
     * AddToPlaylistTask and closes both the dialog and this fragment.
     */
    private void showCreatePlaylistDialog() {
        final AlertDialog.Builder builder = DialogHelper
                .createDialogBuilder(getThemedContext());
        builder.setTitle(StringResourceIds.create_playlist);
        final EditText editText = new EditText(getThemedContext());
        editText.setPadding(20, 20, 20, 20);
        editText.setSingleLine();
        editText.setId(ViewIds.playlist_name_input);
        editText.setHint(StringResourceIds.playlist_name_hint);
        editText.setText(playlistName);
        editText.setFilters(ApplicationSingleton.getInstance().getNameFilters());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard request is posted so that it runs after the focus change is
                // handled, not during it.
                editText.post(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)
                                getThemedContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        editText.requestFocus();
        builder.setView(editText);
        builder.setPositiveButton(StringResourceIds.create_playlist, new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = editText.getText().toString();
                new StringBuilder().append("createNewPlaylistDialog - playlist name: \"").append(value).append("\"");
                // A blank or whitespace-only name starts no task and leaves this fragment open.
                if (StringUtils.isBlank(value)) {
                     // The playlist name cannot be blank.
                    return;
                }
                // The empty id is a placeholder; AddToPlaylistTask replaces it with the id of the
                // playlist it creates.
                new AddToPlaylistTask("", value, true).execute();
                playlistManager.add("MyMusicPlaylistsFragment", null);
                // Exceptions from dismissing are ignored, so a failure here does not stop the task
                // that was already started.
                try {
                    dialog.dismiss();
                    dismiss();
                    playlistName = "";
                } catch (Exception e) {}
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                playlistName = "";
            }
        });

        // With cancel disabled, the back key reaches the key listener below instead, which closes
        // the dialog and also clears the name.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface
                .OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first press of the search key is consumed so that it has no effect while the
                // dialog is open.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != 0) {
                    dialog.dismiss();
                    playlistName = "";
                    return true;
                }
                return false;
            }
        });
        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception e){}
    }

    /**
     * Receives the broadcast sent under getStartAction, which PlaylistPageTask uses only for
     * failed fetches, so it always shows a failure toast.
     */
    @Override
    protected void handleTaskStarted(Intent intent){
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent){
        // Appends the new page to loadedPlaylists, taking metadata from the newest page. The count
        // returned is for this page only: with 20 playlists loaded and a page of 7,
        // loadedPlaylists holds 27 and 7 is returned.
        PlaylistDataSet playlistSet = (PlaylistDataSet)intent
                .getSerializableExtra("ResultSet");
        if(loadedPlaylists != null){
            PlaylistDataSet tempSet = new PlaylistDataSet();
            tempSet.setMetaDataSet(playlistSet.getMetaDataSet());
            PlaylistData[] playlistData = ArrayUtils.concat(
                    loadedPlaylists.getPlaylistData(), playlistSet.getPlaylistData());
            tempSet.setPlaylistData(playlistData);
            loadedPlaylists = tempSet;
        } else {
            loadedPlaylists = playlistSet;
        }
        PlaylistData[] items = playlistSet.getPlaylistData();
        return items != null ? items.length : 0;
    }

    @Override
    protected void restoreResultSet(Bundle data, String resultSetKey){
        // Restores the merged playlists, plus the dialog flag and name that saveResultSet writes;
        // a missing name becomes "".
        loadedPlaylists = (PlaylistDataSet)data.getSerializable(resultSetKey);
        // The CreateNewDialog was in progress when the state was saved.
        createDialogShowing = data.getBoolean("isCreateNewDialogShowing", false);
        if((playlistName = data.getString("playlistName")) == null) {
            playlistName = "";
        }
    }

    @Override
    protected void saveResultSet(Bundle data, String resultSetKey){
        data.putSerializable(resultSetKey, loadedPlaylists);
        // Save the CreateNewDialog state and its entered name, if the dialog is showing.
        if(dialog != null && dialog.isShowing()){
            data.putBoolean("isCreateNewDialogShowing", true);
            EditText editText = (EditText)dialog.findViewById(ViewIds.playlist_name_input);
            if(editText != null){
                String playlistName = editText.getText().toString();
                if(playlistName.trim().length() > 0){
                    data.putString("playlistName", playlistName);
                }
            }
        }
    }

    @Override
    protected CharSequence getTitle3(){
        return getResources().getString(StringResourceIds.add_to_playlist_title);
    }

    @Override
    protected View getEmptyView3(LayoutInflater inflater){
        TextView emptyText = (TextView)inflater.inflate(ResourceIdsSetOne.empty_list_text, null,
                false);
        emptyText.setText(StringResourceIds.no_playlists_found);
        return emptyText;
    }

    @Override
    protected int getListLayoutId(){
        return -1;
    }

    @Override
    protected List toItemList(Object resultSet){

        // Only PlaylistDataSet results are accepted; any other type throws.
        if(!(resultSet instanceof PlaylistDataSet)){
            throw new IllegalStateException("getListDataSet invoked with a type other than " +
                    "PlaylistDataSet");
        }

        List listItems = new ArrayList();
        PlaylistData[] playlistData = ((PlaylistDataSet)resultSet).getPlaylistData();

        // The header payload has an empty id and is never used for adding, because position 0
        // always opens the create dialog.
        if(!headerAdded){
            ListItemConfig headerItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            headerItem.setTitle(getResources().getString(StringResourceIds.new_playlist_item));
            headerItem.setPayload(new PlaylistItem(getResources().getString(StringResourceIds.new_playlist_item), ""));
            listItems.add(headerItem);
            headerAdded = true;
        }

        if(playlistData != null){
            for(PlaylistData data : playlistData){
                // Null entries in the page are skipped, and names are unescaped before display.
                if(data != null) {
                    String name = RhapsodySingleton.getInstance().unescapeText(data
                            .getName());
                    String id = data.getId();
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    item.setTitle(name);
                    item.setPayload(new PlaylistItem(name, id));
                    listItems.add(item);
                }
            }
        }
        return listItems;
    }

    @Override
    public void onAttach(Context activity){
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(activity);
        // The service is taken here, before any background task can use the rhapsody field.
        rhapsody = RhapsodyService.getInstance();
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit){
        return new PlaylistPageTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet(){
        // Re-create the CreateNewDialog if it was showing when the state was saved.
        if(createDialogShowing){
            showCreatePlaylistDialog();
            createDialogShowing = false;
        }
        return loadedPlaylists;
    }

    @Override
    protected int getDefaultLimit(){
        return 20;
    }

    @Override
    protected void onListItemClickAction(AdapterView adapterView, View v, int pos, long id, ListItemConfig item){
        // Position 0 is the header row added by toItemList.
        if(pos == 0){
            showCreatePlaylistDialog();
        } else if (item != null && item.getPayload() != null && item.getPayload() instanceof PlaylistItem) {
            final PlaylistItem playlistItem = (PlaylistItem)item.getPayload();
            new AddToPlaylistTask(playlistItem.getId(), playlistItem.getName(), false).execute();
            // The playlist id is registered under this key at once, before the add task has
            // finished.
            playlistManager.add("PlaylistContentsFragment", playlistItem.getId());
            try {
                dismiss();
            } catch(Exception e){}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, trackId and trackName stay null and trackIsAlbum stays false.
        Bundle extras = getArguments();
        if(extras != null){
            trackName = extras.getString("com.solrovia.garrabex.rhapsody.extra.track_name");
            trackId = extras.getString("com.solrovia.garrabex.rhapsody.extra.track_id");
            trackIsAlbum = extras.getBoolean("com.solrovia.garrabex.rhapsody.extra.is_album");
        }
        playlistManager = RhapsodySingleton.getInstance().getRhapsodyManager();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.add_to_playlist_style;
    }

    /**
     * This action carries failure broadcasts from PlaylistPageTask, which handleTaskStarted
     * answers with a toast.
     */
    @Override
    protected String getStartAction(){
        return "com.solrovia.garrabex.rhapsody.user_playlist_for_add_fail";
    }

    @Override
    protected String getResultAction(){
        return "com.solrovia.garrabex.rhapsody.user_playlist_for_add_success";
    }

    @Override
    protected String getDataKey(){
        return "RhapsodyAddToPlaylistDialogFragment";
    }

    /**
     * Row payload carrying a playlist's display name and id for the click handler.
     */
    private static class PlaylistItem {
        private final String name,id;

        public PlaylistItem(String name, String id) {
            this.name = name;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private class PlaylistPageTask extends MediumPriorityAsyncTask {

        private PlaylistDataSet result;
        private final int offset;
        private final int limit;

        PlaylistPageTask(int offset, int limit){
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object errorEnum){
            broadcastResult((RhapsodyErrorEnum)errorEnum);
        }

        /**
         * Looks up the account first and then requests one page of its playlists, newest-modified
         * first. A RhapsodyException is turned into its error enum instead of being thrown.
         */
        protected RhapsodyErrorEnum fetchPage(Void... params) {
            RhapsodyErrorEnum error = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                AccountDetailsData account = RhapsodyService.getInstance().getAccountDetails();
                result = rhapsody.getUserPlaylists(account.getId(),
                        SortEnum.MODIFIED_DATE, limit, offset);
            } catch (RhapsodyException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void broadcastResult(RhapsodyErrorEnum errorEnum) {
            // On success, the page is sent under getResultAction; on any other error, the enum is
            // sent under getStartAction as the error_code extra.
            if(errorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent result = new Intent();
                result.setAction(getResultAction());
                result.putExtra("ResultSet", this.result);
                final int returnedLimit = this.result.getPlaylistData() != null ?
                        this.result.getPlaylistData().length : 0;
                // The end of the data is decided against a fixed 20, which matches
                // getDefaultLimit: a page of 20 gives false and a page of 7 gives true.
                result.putExtra("NoMoreData", 20 != returnedLimit);
                getLocalBroadcastManager().sendBroadcast(result);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorEnum);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((Void[]) params);
        }

    }

    /**
     * Performs one add. When createNew is set, the playlist is created first and playlistId is
     * filled in from the server's reply before adding.
     */
    private class AddToPlaylistTask extends MediumPriorityAsyncTask {

        private String playlistId;
        private final String playlistName;
        private final boolean createNew;
        private boolean added;

        AddToPlaylistTask(String playlistId, String playlistName, boolean createNew){
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.createNew = createNew;
        }

        @Override
        protected void onPostExecute(Object errorEnum){
            broadcastAddResult((RhapsodyErrorEnum)errorEnum);
        }

        /**
         * There are four paths: a new playlist for an album (create, then add the album), a new
         * playlist for a track (create with the track), an existing playlist for an album, and an
         * existing playlist for a track.
         */
        protected RhapsodyErrorEnum addTrack(Void... params) {
            RhapsodyErrorEnum error = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                if(createNew){
                    // An album needs two calls, first creating an empty playlist and then adding
                    // the album. A null reply from create ends early with the generic error.
                    if(trackIsAlbum){
                        PlaylistDataSet dataSet = rhapsody.createPlaylist(playlistName);
                        if(dataSet == null){
                            return RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
                        }
                        // The new playlist is taken to be the first entry of the returned set.
                        playlistId = dataSet.getPlaylistData()[0].getId();
                        added = rhapsody.addAlbumToPlaylist(trackId, playlistId);
                    } else {
                        // The track is included when the playlist is created, so success is
                        // inferred from getting a non-empty id back.
                        PlaylistDataSet dataSet = rhapsody.createPlaylistWithTrack(playlistName, trackId);
                        if(dataSet == null){
                            return RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
                        }
                        playlistId = dataSet.getPlaylistData()[0].getId();
                        added = playlistId != null && !playlistId.isEmpty();
                    }
                } else {
                    if(trackIsAlbum){
                        // The album call takes the album id first and the playlist id second,
                        // which is the reverse of the track call below.
                        added = rhapsody.addAlbumToPlaylist(trackId, playlistId);
                    } else {
                        added = rhapsody.addTrackToPlaylist(playlistId, trackId);
                    }
                }
            } catch (RhapsodyException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void broadcastAddResult(RhapsodyErrorEnum errorEnum) {
            // Only a successful add produces a message and broadcast; any other outcome ends
            // without notice here.
            if(errorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS && added) {
                // The image URL is built from playlistId, which holds the created playlist's id
                // when a new one was made.
                final String imageUrl = RhapsodyImageUrls.buildImageUrl(playlistId,
                        RhapsodyImageUrls.ImageType.TYPE_PLAYLIST,
                        RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
                showMessage(imageUrl);
                // The broadcast is skipped, but the message is still shown, when no local
                // broadcast manager is available.
                if(getLocalBroadcastManager() != null){
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.solrovia.garrabex.rhapsody.add_to_playlist_success");
                    resultIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_name",
                            trackName);
                    resultIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name",
                            playlistName);
                    getLocalBroadcastManager().sendBroadcast(resultIntent);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params array is not passed on, because addTrack reads everything it needs from
            // fields.
            return addTrack();
        }

    }

}
