/*
 * Shows the signed-in user's playlists as a dialog list, with a "create new playlist" row first,
 * and adds one track, album, playlist or mix named in the fragment arguments to the playlist the
 * user picks. Playlists load in pages: createBackgroundTask returns a LoadPlaylistsTask, which
 * fetches a page through TidalApi and broadcasts it or an error code. getResultCount merges each
 * page into resultSet, and toItemList turns pages into rows. Picking a row, or confirming the
 * create dialog, runs an AddToPlaylistTask, which first gets the target playlist's eTag and then
 * broadcasts success or not-found. Whether the create dialog is open and the name typed in it are
 * saved in the bundle, and getSavedResultSet reopens the dialog after recreation.
 */
package app.tidal.playlists;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.MixTrackData;
import com.solrovia.garrabex.sdk.tidal.Playlist;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.PlaylistSortField;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.tidal2.ContentScope;
import app.tidal2.ItemType;
import app.tidal2.TidalManager;

import app.ui.ItemListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import tidal.browse.MediaListFragment;

import util.ArrayUtils;
import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TidalAddToPlaylistFragment extends ItemListFragment {
    /**
     * Id of the item to add, read from the arguments. It is parsed as a Long for albums and as an
     * Integer for tracks, and passed unchanged as a string for playlists and mixes.
     */
    private String trackId;
    private String trackName;

    /**
     * Weak reference to the activity, taken in onViewCreated. AddToPlaylistTask uses it only to
     * show the not-found toast, so a task that finishes late does not keep the activity reachable.
     */
    private WeakReference activityRef;
    /**
     * Resolved once in onViewCreated so AddToPlaylistTask can show it without reading resources
     * when it finishes.
     */
    private String notFoundMessage;

    /**
     * Decides which add call AddToPlaylistTask makes. It comes from the int argument stored under
     * the "is_album" key through ItemType.fromIndex.
     */
    private ItemType contentType;
    /**
     * All playlists loaded so far, accumulated page by page in getResultCount and kept across
     * recreation by saveResultSet and restoreResultSet.
     */
    private PlaylistResultSet resultSet;
    private TidalApi tidalService;

    /**
     * Text typed into the create dialog, kept so the dialog can be reopened with it. It is reset
     * to "" on create, cancel and back.
     */
    private String playlistName = "";

    /**
     * Set from the bundle when the create dialog was open. getSavedResultSet reopens the dialog
     * once and then clears the flag.
     */
    private boolean createDialogShowing;
    private AlertDialog dialog;

    /**
     * Makes sure the "create new playlist" row is added only by the first toItemList call with
     * data, so later pages do not repeat it and the row stays at position 0.
     */
    private boolean headerAdded;

    /**
     * Fetches one page of the user's playlists, sorted by name in ascending order, at the given
     * offset and limit.
     */
    private class LoadPlaylistsTask extends PriorityAsyncTask<Void, Void, TidalResult> {
        private final int offset;
        private final int limit;
        /**
         * Holds only this task's page and shadows the fragment's accumulated resultSet.
         */
        private PlaylistResultSet resultSet;

        LoadPlaylistsTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }


        @Override
        protected void onPostExecute(TidalResult trackStatus) {
            publishResult(trackStatus);
        }

        @Override
        protected TidalResult doInBackground(Void... params) {
            TidalResult status = TidalResult.SUCCESS;
            try {
                // A TidalException is turned into its error enum, so any status other than SUCCESS
                // means this page failed.
                resultSet = tidalService.getUserPlaylists(SortOrder.ASC, PlaylistSortField.NAME, offset, limit);
            } catch (TidalException api) {
                status = api.getErrorEnum();
            }

            return status;
        }

        /**
         * On success, broadcasts the page under the result action and also sends a NoMoreData
         * flag. On failure, broadcasts the error code under the action returned by getStartAction,
         * which is the "fail" action string.
         */
        protected void publishResult(final TidalResult status) {
            if (status == TidalResult.SUCCESS) {
                Intent result = new Intent();
                result.setAction(getResultAction());
                result.putExtra("ResultSet", resultSet);

                Playlist[] playlists = resultSet.getPlaylists();
                int size = playlists != null ? playlists.length : 0;
                // The list ends when this page reaches the total. For example, offset 10 plus 7
                // playlists equals a total of 17, so the flag is true; offset 0 plus 10 playlists
                // against a total of 17 leaves it false.
                result.putExtra("NoMoreData", (resultSet.getOffset() + size) == resultSet.getTotalNumberOfItems());
                getLocalBroadcastManager().sendBroadcast(result);
            } else {
                Intent result = new Intent();
                result.setAction(getStartAction());
                result.putExtra("com.solrovia.garrabex.tidal.error_code", status);
                getLocalBroadcastManager().sendBroadcast(result);
            }
        }

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Adds the item to an existing playlist or to a new one. Every add call takes the target
     * playlist's eTag, so the task fetches that eTag before adding.
     */
    private class AddToPlaylistTask extends PriorityAsyncTask<Void, Void, TidalResult> {
        /**
         * Empty when createNew is true; it is replaced by the uuid of the newly created playlist.
         */
        private String uuid;
        private String eTag;
        /**
         * eTag returned by the add call, passed on in the success broadcast.
         */
        private String resultETag;
        private final String playlistName;
        private final boolean createNew;

        AddToPlaylistTask(String playlistId, String playlistName, boolean createNew) {
            this.uuid = playlistId;
            this.playlistName = playlistName;
            this.createNew = createNew;
        }

        @Override
        protected void onPostExecute(TidalResult s) {
            onAddResult(s);
        }

        @Override
        protected TidalResult doInBackground(Void... params) {
            TidalResult status = TidalResult.SUCCESS;
            try {
                // A new playlist is created with an empty description. A null result ends the task
                // as failed before anything is added.
                if (createNew) { // if create new, create it and then add
                    Playlist playlist = tidalService.createPlaylist(playlistName, "");
                    if (playlist != null) {
                        uuid = playlist.getUuid();
                        eTag = playlist.getETag();
                    } else {
                        status = TidalResult.TIDAL_REQ_ERROR_FAILED;
                        return status;
                    }
                } else { // get the eTag of the existing playlist based on uuid
                    // For an existing playlist, it is fetched again only to read its current eTag.
                    // A null result fails the task the same way.
                    Playlist playlist = tidalService.getPlaylist(uuid);
                    if (playlist != null) {
                        eTag = playlist.getETag();
                    } else {
                        status = TidalResult.TIDAL_REQ_ERROR_FAILED;
                        return status;
                    }
                }
                // now do the actual adding based on track/album/playlist/mixes then match type
                switch (contentType) {
                    case MIXES: {
                        // The mix's tracks are added as one comma-separated id list at index 0.
                        // For example, tracks with ids 5, 8 and 13 give "5,8,13".
                        MixTrackData[] tracks = tidalService.getMixTracks(trackId, eTag).getMixTrackData();
                        StringBuilder builder = new StringBuilder();
                        for (Track track : tracks) {
                            // Only the first id is written without a leading comma.
                            if (builder.length() == 0) {
                                builder.append(track.getId());
                            } else {
                                builder.append(",");
                                builder.append(track.getId());
                            }
                        }
                        resultETag = tidalService.addTracksToPlaylist(uuid, builder.toString(), 0, eTag);
                        break;
                    }
                    case ALBUM: {
                        // trackId must hold a numeric album id here.
                        resultETag = tidalService.addAlbumToPlaylist(Long.valueOf(trackId), uuid, eTag);
                        break;
                    }
                    case PLAYLIST: {
                        resultETag = tidalService.addPlaylistToPlaylist(trackId, uuid, eTag);
                        break;
                    }
                    case TRACK: {
                        // trackId must hold a numeric track id here; the track is inserted at
                        // index 0.
                        resultETag = tidalService.addTrackToPlaylist(uuid, Integer.valueOf(trackId), 0, eTag);
                        break;
                    }
                    // Any other content type adds nothing but keeps SUCCESS, so the success
                    // broadcast is still sent.
                    default:
                        break;

                }
            } catch (TidalException api) {
                status = api.getErrorEnum();
            }
            return status;
        }

        /**
         * On success, records session entries under the playlists fragment key and under this
         * playlist's uuid, then broadcasts the track name, playlist name and new eTag. On
         * not-found, records the playlists entry, shows a toast and broadcasts playlist_not_found.
         * Any other error status does nothing here.
         */
        protected void onAddResult(final TidalResult status) {
            if (status == TidalResult.SUCCESS) {
                TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.OWN.toString());
                TidalManager.getInstance().getSession().add("PlaylistContentsFragment", uuid);
                // The success broadcast is skipped when no broadcast manager is available.
                if (getLocalBroadcastManager() != null) {
                    Intent result = new Intent();
                    result.setAction("com.solrovia.garrabex.tidal.add_to_playlist_success");
                    result.putExtra("com.solrovia.garrabex.tidal.extra.track_name", trackName);
                    result.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", playlistName);
                    result.putExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag", resultETag);
                    getLocalBroadcastManager().sendBroadcast(result);
                }
            } else if (status == TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND) {
                TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.OWN.toString());
                final Context context = (Context) activityRef.get();
                // The activity may already be gone when the task finishes, so the toast is shown
                // only while the reference still holds it.
                if (context != null) {
                    Toast.makeText(context, notFoundMessage, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.playlist_not_found");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    @Override
    protected void handleTaskStarted(Intent result) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent result) {
        // Get the result set.
        PlaylistResultSet set = (PlaylistResultSet) result.getSerializableExtra("ResultSet");

        if (resultSet != null) {
            // Combine the newly loaded playlists with the existing.
            PlaylistResultSet combinedSet = new PlaylistResultSet();
            // The combined set copies only the offset and the playlists from the new page.
            combinedSet.setOffset(set.getOffset());
            combinedSet.setPlaylists(ArrayUtils.concat(resultSet.getPlaylists(), set.getPlaylists()));

            resultSet = combinedSet;
        } else {
            resultSet = set;
        }


        Playlist[] playlists = set.getPlaylists();
        return playlists != null ? playlists.length : 0;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Restores the playlists and the create-dialog state. A missing name becomes "" so the
        // dialog's EditText never receives null.
        resultSet = (PlaylistResultSet) savedInstanceState.getSerializable(key);
        createDialogShowing = savedInstanceState.getBoolean("isCreateNewDialogShowing", false);
        playlistName = savedInstanceState.getString("playlistName");
        if (playlistName == null) {
            playlistName = "";
        }
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        savedInstanceState.putSerializable(key, resultSet);
        Dialog d = dialog;
        if (d != null && dialog.isShowing()) {
            savedInstanceState.putBoolean("isCreateNewDialogShowing", true);
            EditText textView = (EditText) dialog.findViewById(ViewIds.playlistNameInput);
            if (textView != null) {
                String content = textView.getText().toString();
                if (content.trim().length() > 0) {
                    savedInstanceState.putString("playlistName", content);
                }
            }
        }
    }

    @Override
    protected CharSequence getTitle3() {
        return getResources().getString(StringResourceIds.addToPlaylistTitle);
    }

    @Override
    protected View getEmptyView3(LayoutInflater inflater) {
        View v = inflater.inflate(ResourceIdsSetOne.emptyTextLayout, null, false);

        TextView t = (TextView) v;
        t.setText(StringResourceIds.noPlaylistsMessage);

        return v;
    }

    @Override
    protected int getListLayoutId() {
        return -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured here, after the view exists, for AddToPlaylistTask's not-found toast.
        activityRef = new WeakReference(getActivity());
        notFoundMessage = getResources().getString(StringResourceIds.playlistNotFoundMessage);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected List toItemList(Object obj) {
        ArrayList items = new ArrayList();
        if (obj != null) {
            PlaylistResultSet resultSet = (PlaylistResultSet) obj;
            Playlist[] playlists = resultSet.getPlaylists();
            int length = playlists != null ? playlists.length : 0;

            if (!headerAdded) {
                ListItemConfig headerTemplate = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                headerTemplate.setTitle(getResources().getString(StringResourceIds.createNewPlaylistItem));
                MediaListFragment.PlaylistItem headerPayload = new MediaListFragment.PlaylistItem(getResources().getString(StringResourceIds.createNewPlaylistItem),
                        "", null, null, null);
                headerTemplate.setPayload(headerPayload);
                items.add(headerTemplate);
                headerAdded = true;
            }

            for (int i = 0; i < length; i++) {
                String title = playlists[i].getTitle();
                long id = playlists[i].getId();
                String uuid = playlists[i].getUuid();
                String eTag = playlists[i].getETag();
                ListItemConfig template = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                template.setTitle(title);
                MediaListFragment.PlaylistItem payload = new MediaListFragment.PlaylistItem(title, "" + id, null, uuid, eTag);
                template.setPayload(payload);
                items.add(template);
            }
        }
        return items;
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        // Obtained on attach, so tasks started later can use tidalService.
        tidalService = TidalApi.getInstance();
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int nextOffSet, int response) {
        return new LoadPlaylistsTask(nextOffSet, response);
    }

    @Override
    protected Object getSavedResultSet() {
        if (createDialogShowing) {
            showCreatePlaylistDialog();
            createDialogShowing = false;
        }
        return resultSet;
    }

    @Override
    protected int getDefaultLimit() {
        // Pages hold 10 playlists.
        return 10;
    }

    @Override
    protected void onListItemClickAction(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        // Position 0 is the header row added by toItemList, so it opens the create dialog instead
        // of adding.
        if (position == 0) {
            showCreatePlaylistDialog();
        } else if (item != null && item.getPayload() != null && item.getPayload() instanceof MediaListFragment.PlaylistItem) {
            MediaListFragment.PlaylistItem payload = (MediaListFragment.PlaylistItem) item.getPayload();
            // The playlist id passed to the task is read from the payload's getOwnerName(). The
            // fragment is dismissed right away, and the task's outcome is reported only through
            // its broadcasts.
            new AddToPlaylistTask(payload.getOwnerName(), payload.getName(), false).execute();
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            trackId = arguments.getString("com.solrovia.garrabex.tidal.extra.track_id");
            trackName = arguments.getString("com.solrovia.garrabex.tidal.extra.track_name");
            // The int stored under the "is_album" key selects the ItemType; a missing key reads as
            // 0.
            int type = arguments.getInt("com.solrovia.garrabex.tidal.extra.is_album");
            contentType = ItemType.fromIndex(type);

            new StringBuilder().append("TRACK_ID : ").append(trackId);
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.dialogTheme;
    }

    /**
     * Builds and shows the create-playlist dialog: one EditText prefilled with playlistName and
     * the app's name filters. The positive button is enabled only while the text is not blank, a
     * rule applied both by the TextWatcher and by the OnShowListener. The built dialog is stored
     * in the dialog field, which the watcher, saveResultSet and onDestroyView all read.
     */
    private void showCreatePlaylistDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialog(getThemedContext(), getThemeResId());
        builder.setTitle(StringResourceIds.createPlaylist);

        LinearLayout ll = new LinearLayout(builder.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(24, 18, 24, 8);

        final EditText input = new EditText(builder.getContext());
        input.setPadding(20, 20, 20, 20);
        input.setSingleLine();
        input.setId(ViewIds.playlistNameInput);
        input.setHint(StringResourceIds.playlistNameHint);
        // The text is set before the watcher is attached, so this call does not reach the watcher
        // while the dialog field is not yet assigned.
        input.setText(playlistName);
        input.setFilters(ApplicationSingleton.getInstance().getNameFilters());

        input.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (!StringUtils.isBlank(input.getText().toString())) {
                    // The dialog field is assigned further down, before show, so edits made after
                    // the dialog opens find the button.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intentionally blank
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Intentionally blank
            }
        });

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Showing the keyboard is posted to run after the focus change.
                input.post(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getThemedContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        input.requestFocus();

        ll.addView(input, lp);

        builder.setView(ll);
        builder.setPositiveButton(StringResourceIds.createPlaylist, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = input.getText().toString();
                new StringBuilder().append("createNewPlaylistDialog - playlist name: \"").append(playlistName).append("\"");
                // Blank names are ignored, although the disabled button normally prevents them.
                if (StringUtils.isNotBlank(playlistName)) {
                    new AddToPlaylistTask("", playlistName, true).execute();
                    dialog.dismiss();
                    // Closes both the alert and this fragment, and clears the saved name so a
                    // later dialog opens empty.
                    dismiss();
                    TidalAddToPlaylistFragment.this.playlistName = "";
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TidalAddToPlaylistFragment.this.playlistName = "";
            }
        });
        // The dialog cannot be cancelled, so the back key goes to the key listener below, which
        // also clears the saved name.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // The search key is consumed on its first press. The back key dismisses on its
                // release, not on its press.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    // Swallow the search key
                    return true;
                } else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() != KeyEvent.ACTION_DOWN) {
                    arg0.dismiss();
                    TidalAddToPlaylistFragment.this.playlistName = "";
                    return true;
                }
                return false;
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Covers a blank starting text, such as an empty restored name, which the watcher
                // never sees because no edit has happened.
                if (StringUtils.isBlank(input.getText().toString())) {
                    TidalAddToPlaylistFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.user_playlist_for_add_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.user_playlist_for_add_success";
    }

    @Override
    protected String getDataKey() {
        return ("TidalAddToPlaylistDialogFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses an open create dialog and drops the reference when the view is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
