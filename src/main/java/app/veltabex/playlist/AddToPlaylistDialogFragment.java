/*
 * Lists the signed-in user's own playlists in a dialog, so that the track or album named in the
 * arguments can be added to one of them or to a new one. Playlist pages load on a LoadPlaylistTask
 * in the background. Each page is broadcast under getResultAction or getStartAction, and the base
 * list merges it through getResultCount and renders it through toItemList. A click on the first
 * row opens showCreatePlaylistDialog, and a click on any other row starts AddToPlaylistTask. The
 * playlistDataSet, playlistName and dialog fields carry the list and the half-typed name across
 * saveResultSet, restoreResultSet and getSavedResultSet.
 */
package app.veltabex.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import app.pririlor.VeltabexSessionManager;
import app.ui.ItemListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.StringUtils;
import util.VtunerUrlEncoder;

/**
 * This fragment shows the dialog that appears when the user performs "add to playlist" action.
 */
public class AddToPlaylistDialogFragment extends ItemListFragment {

    /**
     * Item identity comes from the arguments in onCreate; trackId or albumId is used depending on
     * itemType, and both are passed when a playlist is created.
     */
    private String trackId;
    private String albumId;
    private String itemName;
    private AddItemType itemType;
    /**
     * Held weakly so a finished AddToPlaylistTask can still show its error toast without keeping
     * the activity alive; it is set in onViewCreated.
     */
    private WeakReference contextRef;
    /**
     * Accumulates every page loaded so far; it is what saveResultSet stores and getSavedResultSet
     * returns.
     */
    private PlaylistDataSet playlistDataSet;
    /**
     * Holds the add_to_playlist_error text, used by handleResult when the server error has no
     * message.
     */
    private String defaultPlaylistName;
    private VeltabexManager veltabexApi;
    private AlertDialog dialog;
    /**
     * Text to prefill the create dialog with; it is reset to "" whenever that dialog is confirmed,
     * cancelled or closed by back.
     */
    private String playlistName;
    private boolean createDialogShowing;
    /**
     * Keeps the "create new playlist" row from being added more than once, so it stays at position
     * 0 across pages.
     */
    private boolean headerAdded;

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.user_playlist_for_add_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.user_playlist_for_add_success";
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onListItemClickAction(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        // Position 0 is always the create row added by toItemList, because that row is added ahead
        // of any playlist.
        if(position==0){
            showCreatePlaylistDialog();
        }else if(item != null && item.getPayload() != null && item.getPayload() instanceof Playlist){
            Playlist playlist = (Playlist) item.getPayload();
            // The playlist ID must parse as an int, or Integer.valueOf throws
            // NumberFormatException. The list dialog closes at once and the task reports back
            // through a broadcast or a toast.
            AddToPlaylistTask task = new AddToPlaylistTask(Integer.valueOf(playlist.getID()),playlist.getName(),false);
            task.execute(new Void[0]);
            dismiss();
        }
    }

    @Override
    protected String getDataKey() {
        return "VeltabexAddToPlaylistDialogFragment";
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Precondition: the broadcast carries a non-null "ResultSet", since it is dereferenced
        // below. New items are appended after those held, and the offset and limit of the latest
        // page are kept.
        PlaylistDataSet tempDataSet = (PlaylistDataSet)intent.getSerializableExtra("ResultSet");
        if(playlistDataSet != null){
            PlaylistDataSet mergedResult = new PlaylistDataSet();
            mergedResult.setOffset(tempDataSet.getOffset());
            Playlist[] mergedItems = util.ArrayUtils.concat(playlistDataSet.getItems(), tempDataSet.getItems());
            mergedResult.setItems(mergedItems);
            mergedResult.setOffset(tempDataSet.getOffset());
            mergedResult.setLimit(tempDataSet.getLimit());
            playlistDataSet = mergedResult;
        } else {
            playlistDataSet = tempDataSet;
        }

        Playlist[] items = tempDataSet.getItems();
        // Only the size of the new page is returned, not the merged total. For example, 50 held
        // plus a page of 20 leaves 70 items in playlistDataSet but returns 20.
        return items != null ? items.length : 0;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new LoadPlaylistTask(offset,limit);
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {
        outState.putSerializable(dataKey, playlistDataSet);
        // Typed text is saved only while the create dialog is open and only when it is not blank.
        if (dialog != null && dialog.isShowing()) {
            outState.putBoolean("isCreateNewDialogShowing",true);
            EditText editText = (EditText) dialog.findViewById(ViewIds.playlist_name_input);
            if(editText!=null){
                String tempStore = editText.getText().toString();
                if(tempStore.trim().length() > 0) {
                    outState.putString("playlistName",tempStore);
                }
            }
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataKey) {
        playlistDataSet = (PlaylistDataSet) savedInstanceState.getSerializable(dataKey);
        createDialogShowing = savedInstanceState.getBoolean("isCreateNewDialogShowing",false);
        playlistName = savedInstanceState.getString("playlistName");
        // Missing name becomes "", so the create dialog's input always gets a non-null prefill.
        if(playlistName == null){
            playlistName = "";
        }
    }

    @Override
    protected Object getSavedResultSet() {
        // Reopens the create dialog that was open before recreation, then clears the flag so that
        // later calls do not open it again.
        if(createDialogShowing){
            showCreatePlaylistDialog();
            createDialogShowing = false;
        }
        return playlistDataSet;
    }

    @Override
    protected CharSequence getTitle3() {
        return itemName;
    }

    @Override
    protected View getEmptyView3(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceIdsSetOne.empty_list_text,null,false);
        ((TextView)view).setText(StringResourceIds.empty_playlists_text);
        return view;
    }

    @Override
    protected int getListLayoutId() {
        // Returns -1 as the layout ID, leaving layout selection to the base class.
        return -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contextRef = new WeakReference(getActivity());
        defaultPlaylistName = getResources().getString(StringResourceIds.add_to_playlist_error);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.dialog_theme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(),getThemeResId());
    }

    @Override
    protected int getDefaultLimit() {
        return 50;
    }

    @Override
    protected List toItemList(Object resultSet) {
        List result = new ArrayList();
        if (resultSet != null) {
            PlaylistDataSet data = (PlaylistDataSet) resultSet;
            Playlist [] items = data.getItems();
            int length = items != null ? items.length : 0;
            ListItemConfig itemConfig;

            // The header is added only on the first call with a non-null result set, so later
            // pages append just playlists.
            if(!headerAdded ){
                itemConfig= new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                itemConfig.setTitle(getResources().getString(StringResourceIds.create_new_playlist_item));
                result.add(itemConfig);
                headerAdded = true;
            }
            // Each owner ID is compared with the value returned by getSessionId.
            String userId = veltabexApi.getSessionId();
            for (int i = 0; i < length; i++) {
                Playlist playlist = items[i];
                String eheasePlaylist = playlist.getName();
                if ( (items[i].getOwner()!= null) && (items[i].getOwner().getID().equals(userId))) {
                    // Only playlists owned by the logged-in user are listed
                    itemConfig= new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    itemConfig.setTitle(eheasePlaylist);
                    itemConfig.setPayload(items[i]);
                    result.add(itemConfig);
                }
            }
        }
        return result;
    }

    @Override
    public void onAttach(Context activity) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(activity);
        veltabexApi = VeltabexManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Precondition: arguments are set, because getArguments is dereferenced. The serializable
        // under the is_album key must be an AddItemType.
        itemName = args.getString("com.solrovia.garrabex.veltabex.extra.name");
        trackId = args.getString("com.solrovia.garrabex.veltabex.extra.track_id");
        albumId = args.getString("com.solrovia.garrabex.veltabex.extra.album_id");
        itemType = (AddItemType) args.getSerializable("com.solrovia.garrabex.veltabex.extra.is_album");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here clears the field, so saveResultSet and the text watcher no longer find
        // an open dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog=null;
        }
    }

    /**
     * playlistSet is written on the background thread and read in onPostExecute, which runs after
     * doInBackground completes.
     */
    private class LoadPlaylistTask extends PriorityAsyncTask{

        private final int limit;
        private final int offset;
        private PlaylistDataSet playlistSet;


        LoadPlaylistTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        /**
         * In this class the load result reaches handleLoadResult through onPostExecute.
         */
        @Override
        protected void onPostExecute(Object result) {
            handleLoadResult((VeltabexErrorCode) result);
        }

        protected VeltabexErrorCode loadPlaylists(Void... params) {
            VeltabexErrorCode result = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            String userId = veltabexApi.getUserId();
            String userAuthToken = veltabexApi.getSessionId();

            // Both the user ID and the session ID must be non-empty; otherwise no request is sent
            // and the failure code is broadcast.
            if(!(StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(userAuthToken))){
                // Nothing is loaded without a logged-in user
                return VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_FAILED;
            }

            try {
                playlistSet = veltabexApi.getUserPlaylists(userId, userAuthToken,VeltabexTypes.SortOrder.ORDER_ASCENDING, offset, limit).getPlaylistDataSet();
            } catch (VeltabexException e) {
                // Any VeltabexException becomes its error code, and playlistSet is left unset,
                // which handleLoadResult never reads on failure.
                result = e.getErrorEnum();
            }

            return result;
        }


        protected void handleLoadResult(VeltabexErrorCode result) {
            if(result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS){
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet",playlistSet);
                Playlist[] items = playlistSet.getItems();
                int size = items != null ? items.length : 0;
                // Signals the last page when this page ends exactly at the total. For example,
                // offset 50 with 20 items and total 70 gives true; with total 90 it gives false.
                boolean noMoreData = (size + playlistSet.getOffset()) == playlistSet.getTotal();
                intent.putExtra("NoMoreData",noMoreData);
                getLocalBroadcastManager().sendBroadcast(intent);
            }else{
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code",result);
                getLocalBroadcastManager().sendBroadcast(intent);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPlaylists((Void[])params);
        }

        @Override
        protected int getPriority() {
            return 4;
        }
    }


    /**
     * Performs one add or create request off the UI thread. playlistId starts at 0 for a new
     * playlist and is replaced by the created playlist's ID.
     */
    private class AddToPlaylistTask extends PriorityAsyncTask{

        private com.solrovia.garrabex.sdk.veltabex.models.Error error;
        private final String playlistName;
        private int playlistId;
        private final boolean createNew;


        AddToPlaylistTask(int playlistId, String playlistName, boolean createNew){
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.createNew = createNew;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((VeltabexErrorCode) result);
        }

        protected VeltabexErrorCode performTask(Void... params) {
            VeltabexErrorCode result = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                if(createNew){
                    // The name is URL-encoded before sending, and both trackId and albumId go with
                    // the create call, so the item is added when the playlist is created.
                    Playlist tempPlaylist = veltabexApi.createPlaylist(VtunerUrlEncoder.encode(playlistName),"",true,false,trackId,albumId);
                    // A null playlist from the server counts as failure, with no VeltabexException
                    // and no error message.
                    if(tempPlaylist == null){
                        result = VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_FAILED;
                        return result;
                    }
                    playlistId = Integer.valueOf(tempPlaylist.getID());
                }else {
                    // Precondition: itemType is non-null here, since a switch on a null enum
                    // throws NullPointerException.
                    switch (itemType) {
                        case TRACK:
                            veltabexApi.addTracksToPlaylist(String.valueOf(playlistId), trackId);
                            break;
                        case ALBUM:
                            veltabexApi.addAlbumToPlaylist(String.valueOf(playlistId), albumId);
                            break;
                    }
                }
            } catch (VeltabexException e) {
                result = e.getErrorEnum();
                // The server error is kept so handleResult can show its message in the toast.
                error = e.getError();
            }

            return result;
        }


        protected void handleResult(VeltabexErrorCode result) {
            if(result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS){
                // After creating a playlist, "PlaylistsFragment" is pushed onto the session
                // history.
                if(createNew)VeltabexSessionManager.getInstance().getHistory().add("PlaylistsFragment");
                // The success broadcast carries the playlist ID as a string, the item name and the
                // playlist name; it is skipped when no broadcast manager is available.
                if (getLocalBroadcastManager() != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.veltabex.add_to_playlist_success");
                    intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_id", String.valueOf(playlistId));
                    intent.putExtra("com.solrovia.garrabex.veltabex.extra.name", itemName);
                    intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_name", playlistName);
                    getLocalBroadcastManager().sendBroadcast(intent);
                }
            }else{
                // The error toast is shown only if the activity is still referenced. The server
                // message is preferred, with the default error text as the fallback.
                Context context = (Context) contextRef.get();
                if(context != null){
                    String errorMessage = null;
                    if(error != null && StringUtils.isNotEmpty(error.getMessage())){
                        errorMessage = error.getMessage();
                    }else {
                        errorMessage = defaultPlaylistName;
                    }

                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return performTask((Void[])params);
        }


        @Override
        protected int getPriority() {
            return 4;
        }
    }

    private void showCreatePlaylistDialog() {
        AlertDialog.Builder dialogBuilder = DialogHelper.createDialog(getThemedContext(), getThemeResId());
        dialogBuilder.setTitle(StringResourceIds.create_playlist_dialog_title);
        LinearLayout layout = new LinearLayout(dialogBuilder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(24, 18, 24, 8);
        final EditText input = new EditText(dialogBuilder.getContext());
        input.setPadding(20,20,20,20);
        input.setSingleLine();
        // The fixed ID lets saveResultSet find this field through dialog.findViewById and save
        // what was typed.
        input.setId(ViewIds.playlist_name_input);
        input.setHint(StringResourceIds.playlist_name_hint);
        input.setText(playlistName);
        input.setFilters(ApplicationSingleton.getInstance().getNameFilters());
        input.addTextChangedListener(new TextWatcher(){@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The positive button is enabled for any non-empty text, but the click handler
                // also rejects a name made only of spaces.
                if(!StringUtils.isEmpty(input.getText().toString()) ){
                    AddToPlaylistDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }else{
                    AddToPlaylistDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers showSoftInput until the input has been laid out and attached,
                // which runs after the current focus change.
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getThemedContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        input.requestFocus();
        layout.addView(input, layoutParams);
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(StringResourceIds.create_playlist_confirm,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface d, final int which) {
                String newName = input.getText().toString();
                // Blank names start no task. Otherwise the create task runs, both dialogs close,
                // and the prefill is cleared.
                if(StringUtils.isNotBlank(newName)){
                    new AddToPlaylistTask(0,newName, true).execute(new Void[0]);
                    d.dismiss();
                    dismiss();
                    playlistName = "";
                }
            }
        });

        dialogBuilder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                playlistName = "";
            }
        });

        // Not cancelable, so touches outside do not close it; the key listener below handles the
        // back key instead.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // The first search key press is consumed so it has no effect while the dialog is
                // open.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }

                // Back is handled on its non-down event, which dismisses the dialog and clears the
                // prefill.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    playlistName = "";
                    return true;
                }

                return false;
            }
        });

        // Assigned before show, because the text watcher and the show listener both read the
        // dialog field to reach its positive button.
        dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The watcher fires only on changes, so an empty prefill would otherwise leave the
                // button enabled when the dialog first appears.
                if(StringUtils.isEmpty(input.getText().toString())){
                    AddToPlaylistDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        dialog.show();
    }
}
