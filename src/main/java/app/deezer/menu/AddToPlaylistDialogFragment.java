/*
 * Shows a dialog that lists the user's favorite Deezer playlists so that one track, named in the
 * fragment arguments, can be added to one of them. The first row opens a second dialog for
 * creating a new playlist by name. PlaylistFetchTask loads the playlists on a background thread
 * and broadcasts either the data set under the result action or an error code under the start
 * action. getResultCount folds each received page into the shared DeezerContent view model, and
 * toItemList turns a data set into rows. Picking a row, or confirming a name, starts an
 * AddToPlaylistTask and dismisses the fragment.
 */
package app.deezer.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.deezer.data.DeezerContent;
import app.deezer.task.AddToPlaylistTask;
import app.ui.ItemListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.FavoritePlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * Dialog to handle adding the specified track to a Deezer playlist.
 */
public class AddToPlaylistDialogFragment extends ItemListFragment {

    /**
     * Set from restored state. getSavedResultSet reopens the create dialog once when this is true
     * and then clears it.
     */
    private boolean createDialogShowing;
    /**
     * Text to prefill in the create dialog. restoreResultSet keeps it non-null, and it is reset to
     * empty on cancel, on back, and after a successful create.
     */
    private String playlistName = "";
    /**
     * Keeps the create-new row to the first list built by toItemList, so later pages do not repeat
     * it. Because the row is added first, it sits at position 0.
     */
    private boolean createRowAdded;

    /**
     * The most recently built create-playlist dialog. saveResultSet and the text watcher read it,
     * so it must be assigned before the dialog is shown.
     */
    private AlertDialog dialog;

    /**
     * DeezerManager instance for retrieving playlists from Deezer.
     */
    private DeezerServiceFacade deezerManager;

    /**
     * Title of the track to add.
     */
    private String trackName;

    /**
     * ID of the track to add.
     */
    private long trackId;

    /**
     * Class to hold playlist data for selection by the user.
     */
    private static class PlaylistItem {
        private final String title;

        /**
         * The Deezer playlist id, or -1 for the create-new row.
         */
        private final long id;

        PlaylistItem(String title, long id) {
            this.title = title;
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     *
     * This AsyncTask handles playlist retrieval from Deezer in a background thread.
     */
    private class PlaylistFetchTask extends MediumPriorityAsyncTask {

        /**
         * Written by fetchPlaylists on the background thread and read by sendResult after it. It
         * stays null when loading fails, but it is only put into the intent on success.
         */
        private FavoritePlaylistDataSet result;

        @Override
        protected void onPostExecute(Object errorCode) {
            // The cast holds because doInBackground returns the code from fetchPlaylists.
            sendResult((DeezerErrorCode) errorCode);
        }

        /**
         * Reports success unless loadFavoritePlaylists throws a DeezerException, in which case the
         * exception's own error enum is returned.
         */
        protected DeezerErrorCode fetchPlaylists(Void... params) {
            DeezerErrorCode errorCode = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                result = deezerManager.loadFavoritePlaylists();
            } catch (DeezerException e) {
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        protected void sendResult(DeezerErrorCode errorCode) {
            Intent resultIntent = new Intent();

            // On success, the whole favorites set is sent at once, with NoMoreData set to true to
            // mark it complete.
            if (errorCode == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                resultIntent.setAction(getResultAction());
                resultIntent.putExtra("ResultSet", result);
                resultIntent.putExtra("NoMoreData", true);
            } else {
                // Failures go out under getStartAction, which here is the playlist_for_add_fail
                // action, carrying the error enum as an extra.
                resultIntent.setAction(getStartAction());
                resultIntent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", errorCode);
            }

            getLocalBroadcastManager().sendBroadcast(resultIntent);
        }

        @Override
        protected Object doInBackground(Object[] parameters) {
            // The untyped parameters are cast to Void[] only to match the fetchPlaylists
            // signature.
            return fetchPlaylists((Void[]) parameters);
        }
    }

    @Override
    protected Class<DeezerContent> getViewModelClass() {
        return DeezerContent.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Sends the incoming intent back out under the load-failure action.
        intent.setAction("com.solrovia.garrabex.deezer.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /*
     * Overrides for the ItemListFragment
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, trackName stays null, so the title becomes empty, and trackId stays
        // 0.
        if (getArguments() != null) {

            trackName = getArguments().getString("com.solrovia.garrabex.deezer.extra.track_name");
            trackId = getArguments().getLong("com.solrovia.garrabex.deezer.extra.track_id");
        }
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);

        // PlaylistFetchTask reads this field, so it must be set before any fetch runs.
        deezerManager = DeezerServiceFacade.getInstance();
    }

    /**
     * Restores the playlist creation dialog and the playlist name, if they were previously showing.
     *
     * @param  extras Bundle containing the restored state of this dialog.
     */
    @Override
    protected void restoreResultSet(Bundle extras, String dataKey) {
        // Missing keys fall back to false and to an empty name, so the EditText is never given
        // null.
        createDialogShowing = extras.getBoolean("isCreateNewDialogShowing", false);
        playlistName = extras.getString("playlistName");

        if (playlistName == null) {
            playlistName = "";
        }
    }

    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {
        // State is saved only while the create dialog is on screen. The typed name is kept only if
        // it has a non-whitespace character; otherwise a restore falls back to an empty name.
        if ((dialog != null) && (dialog.isShowing())) {
            outState.putBoolean("isCreateNewDialogShowing", true);

            EditText inputTextView = dialog.findViewById(ViewIds.playlistNameInput);
            if (inputTextView != null) {
                String inputName = inputTextView.getText().toString();

                if (inputName.trim().length() > 0) {
                    outState.putString("playlistName", inputName);
                }
            }
        }
    }

    @Override
    protected Object getSavedResultSet() {
        // Reopens the create dialog at most once after a restore, then returns whatever playlists
        // the view model already holds, which may be null.
        if (createDialogShowing) {
            showCreatePlaylistDialog();
            createDialogShowing = false;
        }

        return ((DeezerContent) viewModel).favoritePlaylist;
    }

    @Override
    protected String getDataKey() {
        return "AddToPlaylistDialogFragment";
    }

    @Override
    protected int getDefaultLimit() {
        // createBackgroundTask ignores the offset and limit, and the fetch loads the favorites
        // without them.
        return 20;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new PlaylistFetchTask();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.dialogTheme;
    }

    @Override
    protected CharSequence getTitle3() {
        return trackName == null ? "" : trackName;
    }

    @Override
    protected View getEmptyView3(LayoutInflater inflater) {
        // The inflated layout's root must be a TextView, or this cast throws.
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyViewLayout, null, false);
        TextView textView = (TextView)emptyView;
        textView.setText(StringResourceIds.noPlaylistsText);

        return textView;
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        int resultCount = 0;

        // A missing extra fails this instanceof check, so error broadcasts count as 0 results.
        if (resultIntent.getSerializableExtra("ResultSet")
                instanceof FavoritePlaylistDataSet) {

            FavoritePlaylistDataSet resultSet =
                    (FavoritePlaylistDataSet)resultIntent.getSerializableExtra("ResultSet");

            // The first page is stored as it is. A later page is appended in place to the stored
            // set's getMyPlaylists list, and that same list goes into a fresh data set that takes
            // the new page's offset and limit. For example, 3 stored plus 2 new leaves 5 in the
            // model.
            if (((DeezerContent) viewModel).favoritePlaylist == null) {
                ((DeezerContent) viewModel).favoritePlaylist = resultSet;
            } else {
                FavoritePlaylistDataSet response = new FavoritePlaylistDataSet();
                response.setOffset(resultSet.getOffset());
                response.setLimit(resultSet.getLimit());

                // now add to the list from the last result
                ((DeezerContent) viewModel).favoritePlaylist.getMyPlaylists().addAll(resultSet.getPlaylists());
                response.setPlaylists(((DeezerContent) viewModel).favoritePlaylist.getMyPlaylists());

                // now set the data set to that list
                ((DeezerContent) viewModel).favoritePlaylist = response;
            }

            // The count covers only this page's getMyPlaylists, not the merged total.
            if (resultSet.getMyPlaylists() != null) {
                resultCount = resultSet.getMyPlaylists().size();
            }
        }

        return resultCount;
    }

    @Override
    protected int getListLayoutId() {
        return -1;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.playlist_for_add_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.playlist_for_add_success";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List toItemList(Object dataSet) {
        // Null also fails this check and throws.
        if (!(dataSet instanceof FavoritePlaylistDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than DeezerPlaylistResultSet");
        }

        List<ListItemConfig> itemList = new ArrayList<>();
        FavoritePlaylistDataSet playlistDataSet = (FavoritePlaylistDataSet)dataSet;
        // A null playlist list yields no playlist rows, though the create row may still be added.
        int numPlaylists = playlistDataSet.getMyPlaylists() != null ? playlistDataSet.getMyPlaylists().size() : 0;

        if (!createRowAdded) {

            ListItemConfig rowTitleTextItem =
                new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            rowTitleTextItem.setTitle(getContext().getString(StringResourceIds.createNewPlaylistLabel));
            // The -1 id marks the create row's payload; clicks on position 0 are routed by
            // position, not by this id.
            rowTitleTextItem.setPayload(new PlaylistItem(getContext().getString(StringResourceIds.createNewPlaylistLabel), -1));
            itemList.add(rowTitleTextItem);

            createRowAdded = true;
        }

        Playlist playlist;
        String title;
        long id;
        for (int i = 0; i < numPlaylists; i++) {
            playlist = playlistDataSet.getMyPlaylists().get(i);
            title = playlist.getPlaylistTitle();
            id = playlist.getPlaylistId();

            ListItemConfig rowTextItem =
                    new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            rowTextItem.setTitle(title);
            rowTextItem.setPayload(new PlaylistItem(title, id));

            itemList.add(rowTextItem);
        }

        return itemList;
    }

    @Override
    protected void onListItemClickAction(AdapterView l, View v, int position, long id, ListItemConfig payload) {
        // Position 0 always opens the create dialog. Other rows act only when their payload is a
        // PlaylistItem.
        if (position == 0) {
            showCreatePlaylistDialog();
        } else if (payload != null && (payload.getPayload() instanceof PlaylistItem)) {
            PlaylistItem playlistItem = (PlaylistItem)payload.getPayload();

            // This path passes the existing playlist id with the flag set to false, whereas the
            // create path passes -1 with true.
            AddToPlaylistTask backgroundTask =
                new AddToPlaylistTask(playlistItem.getTitle(),
                        playlistItem.getId(),
                        trackName,
                        trackId,
                        false,
                        getLocalBroadcastManager());

            backgroundTask.execute();

            try {
                // Any exception from dismiss is swallowed after the task has already started.
                dismiss();
            } catch (Exception e) {//NOSONAR
            }
        }
    }

    /**
     * Builds a non-cancelable AlertDialog with a single EditText prefilled from playlistName. OK
     * stays disabled while the text is empty, and confirming starts the add task for a new
     * playlist.
     */
    private void showCreatePlaylistDialog() {
        // display playlist name input Dialog
        final AlertDialog.Builder createNewPlaylistDialogBuilder =
                DialogHelper.createDialog(getThemedContext(), getThemeResId());

        createNewPlaylistDialogBuilder.setTitle(StringResourceIds.newPlaylistTitle);

        final AppCompatEditText editText = new AppCompatEditText(getThemedContext());
        editText.setPadding(20, 20, 20, 20);
        editText.setSingleLine();
        // The id lets saveResultSet find this field through dialog.findViewById.
        editText.setId(ViewIds.playlistNameInput);
        editText.setHint(StringResourceIds.playlistNameHint);
        editText.setText(playlistName);
        editText.setFilters(ApplicationSingleton.getInstance().getNameFilters());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The watcher is added after setText, so the prefill does not fire it while the dialog
        // field may not yet point at this dialog.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtils.isNotEmpty(editText.getText().toString())) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting defers the keyboard request until the focus change finishes. It runs on
                // both gaining and losing focus, since hasFocus is not checked.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager =
                            (InputMethodManager) getThemedContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        editText.requestFocus();
        createNewPlaylistDialogBuilder.setView(editText);

        // build create playlist dialog
        createNewPlaylistDialogBuilder.setPositiveButton(StringResourceIds.confirmButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This local shadows the field, which is why the reset below goes through
                // AddToPlaylistDialogFragment.this.
                String playlistName = editText.getText().toString();
                new StringBuilder().append("createNewPlaylistDialog - playlist name: \"").append(playlistName)
                        .append("\"");

                // With OK disabled for empty text, this is a second guard against an empty name.
                if (StringUtils.isEmpty(playlistName)) {
                    return;
                }

                // Start the task that adds the track to a new playlist with the entered name
                AddToPlaylistTask backgroundTask =
                    new AddToPlaylistTask(playlistName,
                            -1,
                            trackName,
                            trackId,
                            true,
                            getLocalBroadcastManager());
                backgroundTask.execute();

                try {
                    // The inner dialog is closed before the fragment. If either call throws, the
                    // saved name is not reset.
                    dialog.dismiss();

                    dismiss();
                    AddToPlaylistDialogFragment.this.playlistName = "";
                } catch (Exception e) {//NOSONAR not much to do here except reset and attempt to continue
                }
            }
        });
        createNewPlaylistDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog buttons dismiss the dialog themselves, so only the saved name needs
                // clearing here.
                playlistName = "";
            }
        });
        // Back presses and outside touches do not dismiss the dialog on their own; the key
        // listener below handles back itself.
        createNewPlaylistDialogBuilder.setCancelable(false);
        createNewPlaylistDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it does nothing while the dialog
                // is open.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }

                // Back acts on the release rather than the press. Down events fall through and
                // return false.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    dialog.dismiss();
                    playlistName = "";
                    return true;
                }

                return false;
            }
        });

        try {
            // The field is assigned before show so that the watcher and saveResultSet see this
            // dialog.
            dialog = createNewPlaylistDialogBuilder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // With a prefilled name, OK stays enabled from the start.
                    if (StringUtils.isEmpty(editText.getText().toString())) {
                        AlertDialog alertDialog = (AlertDialog)dialog;
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            });

            // Failures from create or show are swallowed, leaving the dialog field as last
            // assigned.
            dialog.show();
        } catch (Exception e) {//NOSONAR
        }
    }
}
