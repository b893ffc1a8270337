/*
 * Shows a dialog that either renames a playlist (task type 0, a text field prefilled with its
 * current name) or confirms deleting one (task type 1). The playlist, task type, title and id come
 * from the fragment arguments in onCreate. Confirming runs a background task through the shared
 * VeltabexManager. On success the task adds the "PlaylistsFragment" flag to the session history,
 * sends a local broadcast with the playlist id or the renamed playlist, and shows a toast. The
 * typed name survives recreation through the saved-state bundle and the playlistName field.
 */
package app.veltabex.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.pririlor.SearchHistory;
import app.pririlor.VeltabexSessionManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.StringUtils;
import util.VtunerUrlEncoder;

import java.lang.ref.WeakReference;

public class PlaylistDialogFragment extends DialogFragment {

    /**
     * Selects the dialog built in onCreateDialog: 0 builds the rename form and 1 builds the delete
     * confirmation. Any other value leaves the builder with no title, message or buttons.
     */
    private int taskType;
    private Playlist playlist;
    private VeltabexManager veltabexApi;
    /**
     * Kept so onSaveInstanceState can read the text field and the text watcher can enable or
     * disable the positive button.
     */
    private AlertDialog dialog;
    /**
     * Name shown in the rename field and compared on Rename. It is set from the playlist in
     * onCreate, replaced by a saved name in onViewStateRestored, and reset to "" when either
     * rename button is pressed.
     */
    private String playlistName;
    private String title;
    private String deleteMessage;
    private String renameMessage;
    private String playlistId;
    /**
     * Holds the activity weakly, so a task that finishes after the activity is gone skips its
     * toast instead of keeping the activity reachable.
     */
    private WeakReference contextRef;
    /**
     * Session history used here only as a flag set: the tasks add "PlaylistsFragment" so the
     * playlist list knows it must reload.
     */
    private SearchHistory eventBus;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dialog != null && dialog.isShowing()) {
            EditText editText = dialog.findViewById(ViewIds.playlist_name_edit_text);
            if (editText != null) {
                String currentText = editText.getText().toString();
                if (currentText.trim().length() > 0) {
                    outState.putString("playlist_name", currentText);
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A missing saved name keeps the current name, and a null name becomes "" so later
        // comparisons and setText never see null.
        String savedName = savedInstanceState != null ? savedInstanceState.getString("playlist_name") : null;
        if (savedName != null) {
            playlistName = savedName;
        }
        if (playlistName == null) {
            playlistName = "";
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogHelper.createDialog(getActivity(),ResourceIdsSetSeven.dialog_theme);
        contextRef = new WeakReference(getActivity());

        // Resolved now, so the task callbacks need only these stored strings and a context from
        // contextRef to show their toasts.
        renameMessage = getString(StringResourceIds.playlist_renamed);
        deleteMessage = getString(StringResourceIds.playlist_deleted);

        switch (taskType) {
            case 0:
                builder.setTitle(title);
                //Set the content of the view.
                final EditText input = new EditText(getActivity());
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and the height of its
                // content.
                input.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                input.setFilters(ApplicationSingleton.getInstance().getNameFilters());
                // The fixed id lets onSaveInstanceState find this field through
                // dialog.findViewById.
                input.setId(ViewIds.playlist_name_edit_text);
                input.setText(playlistName);
                input.setSingleLine(true);
                input.setTextColor(ContextCompat.getColor(getContext(),StringIds.edit_text_color));
                input.setSelectAllOnFocus(true);
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count){

                    }

                    // Enables Rename only when StringUtils.isBlank rejects the text, so clearing
                    // the field disables the button. The dialog field is already assigned by the
                    // time the user can type.
                    public void afterTextChanged(Editable text){

                        if (!StringUtils.isBlank(text.toString())) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                });
                input.requestFocus();
                try {
                    // Sets TextView's private mCursorDrawableRes field to 0 through reflection. If
                    // the field is absent or inaccessible, the exception is printed and the dialog
                    // is still built.
                    java.lang.reflect.Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                    f.setAccessible(true);
                    f.set(input, 0);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                builder.setView(input);

                builder.setPositiveButton(StringResourceIds.rename,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Submits only a non-empty name that differs from playlistName.
                                // Pressing Rename on the unchanged prefilled name closes the
                                // dialog without a request.
                                if (input.getText().toString().length() > 0 && !input.getText().toString().equals(playlistName)) {
                                    playlistName = "";
                                    new RenamePlaylistTask(input.getText().toString(), playlist).execute(new Void[0]);
                                }
                            }
                        });
                builder.setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                playlistName = "";
                            }
                        });
                break;

            case 1:
                builder.setTitle(title);
                builder.setMessage(getResources().getString(StringResourceIds.delete_playlist_message));
                builder.setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes by the id string from the arguments, not by the Playlist
                                // object that the rename path uses.
                                new PlaylistDialogFragment.DeletePlaylistTask(playlistId).execute(new Void[0]);
                            }
                        }
                );
                builder.setNegativeButton(
                        android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                break;
        }
        // Stored before returning so the text watcher and onSaveInstanceState can reach the
        // buttons and views.
        dialog = builder.create();
        return dialog;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both tasks read veltabexApi, eventBus and broadcastManager, so these must be set before
        // any task runs or finishes.
        this.veltabexApi = VeltabexManager.getInstance();
        eventBus = VeltabexSessionManager.getInstance().getHistory();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, so taskType stays 0 and playlist stays
        // null.
        Bundle localBundle = getArguments();
        if (localBundle != null) {
            playlist = (Playlist) localBundle.getSerializable("com.solrovia.garrabex.veltabex.extra.playlist");
            taskType = localBundle.getInt("com.solrovia.garrabex.veltabex.extra.playlist_task_type");
            title = localBundle.getString("com.solrovia.garrabex.veltabex.extra.playlist_task_title");
            playlistId = localBundle.getString("com.solrovia.garrabex.veltabex.extra.playlist_id");
            // A missing playlist gives an empty prefilled name rather than null.
            playlistName = playlist != null ? playlist.getName() : "";
        }
    }

    /**
     * Gives both tasks a priority of 4; how that value orders tasks is up to PriorityAsyncTask.
     */
    private abstract class BasePlaylistTask extends PriorityAsyncTask {
        @Override
        protected int getPriority() {
            return 4;
        }
    }


    /**
     * Deletes one playlist off the main thread: doInBackground returns a status and onPostExecute
     * passes it to onDeleteResult.
     */
    private class DeletePlaylistTask extends BasePlaylistTask {
        private final String playlistId;
        /**
         * Written on the background thread and read in onDeleteResult. Success needs both a
         * success status and true here.
         */
        private boolean deleted;

        public DeletePlaylistTask(String pid) {
            this.playlistId = pid;
        }

        /**
         * Starts from success and replaces it only with a thrown exception's error code. A call
         * that returns false without throwing therefore reports success, but deleted stays false
         * and nothing is broadcast.
         */
        protected VeltabexErrorCode deletePlaylist(Void... params) {
            VeltabexErrorCode status = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                deleted = veltabexApi.deletePlaylist(playlistId);
            }
            catch (VeltabexException e) {
                e.printStackTrace();
                status = e.getErrorEnum();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Object mStatus) {
            onDeleteResult((VeltabexErrorCode) mStatus);
        }

        protected void onDeleteResult(VeltabexErrorCode status) {

            Context context = (Context) contextRef.get();
            if (status == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS  && deleted) {
                // Raises the reload flag before broadcasting, so the list's receiver finds the
                // flag when it tries to remove it.
                PlaylistDialogFragment.this.eventBus.add("PlaylistsFragment");

                if (broadcastManager != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.veltabex.delete_playlist_success");
                    intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_id", playlistId);
                    broadcastManager.sendBroadcast(intent);
                }

                if (context != null) {
                    Toast.makeText(context, deleteMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deletePlaylist((Void[]) params);
        }
    }

    private class RenamePlaylistTask extends BasePlaylistTask {
        private final Playlist playlist;
        private final String newName;
        private Playlist renamedPlaylist;

        public RenamePlaylistTask(String name, Playlist p) {
            this.playlist = p;
            this.newName = name;
        }

        /**
         * Sends the URL-encoded new name together with the playlist's current description, public
         * and collaborative values, and keeps the returned playlist in renamedPlaylist.
         */
        protected VeltabexErrorCode renamePlaylist(Void... params) {
            VeltabexErrorCode status = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                renamedPlaylist = veltabexApi.updatePlaylist(String.valueOf(playlist.getID()), VtunerUrlEncoder.encode(newName), playlist.getDescription(), playlist.isPublic(), playlist.isCollaborative(), null);
            }
            catch (VeltabexException e) {
                status = e.getErrorEnum();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Object mStatus) {

            onRenameResult((VeltabexErrorCode) mStatus);
        }

        protected void onRenameResult(VeltabexErrorCode status) {
            Context context = (Context) contextRef.get();
            // A null returned playlist counts as failure, even with a success status.
            if (status == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS && renamedPlaylist != null) {
                eventBus.add("PlaylistsFragment");
                if (broadcastManager != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.veltabex.rename_playlist_success");
                    // Carries the server's returned playlist; the list's receiver reads its id and
                    // new name from it.
                    intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist", renamedPlaylist);
                    broadcastManager.sendBroadcast(intent);
                }

                if (context != null) {
                    Toast.makeText(context, renameMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return renamePlaylist((Void[]) params);
        }
    }


}
