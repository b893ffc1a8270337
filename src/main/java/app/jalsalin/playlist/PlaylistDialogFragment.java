/*
 * Shows a dialog that either confirms deleting a playlist or lets the user type a new name, chosen
 * by taskType. onAttach captures the application context, the JalsaLinManager singleton and the
 * tracker. onCreate reads the task type, name and id from the arguments, and onCreateDialog builds
 * the matching dialog. The positive button starts DeletePlaylistTask or RenamePlaylistTask off the
 * UI thread. On success, each task adds the "MyPlaylistsFragment" key to the tracker, broadcasts a
 * success action through the application-context LocalBroadcastManager, and shows a toast if the
 * activity is still reachable. A typed name is carried across recreation by onSaveInstanceState
 * and onViewStateRestored.
 */
package app.jalsalin.playlist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.briraria.JalsaLinHelper;
import app.briraria.RequestKeyTracker;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;

import java.lang.ref.WeakReference;

import util.StringUtils;

/**
 * Fragment handling the show of my playlist related dialogs(such as edit playlist name and delete playlist)
 */
public class PlaylistDialogFragment extends DialogFragment {

    // Type of dialog to display to user: 0 renames the playlist, 1 deletes it.
    private int taskType;
    // Name of the playlist needed for display.
    private String playlistName;
    // Id of the playlist needed for display.
    private String playlistId;
    /**
     * Both success strings are resolved in onCreateDialog, while the fragment can call getString.
     * The task callbacks then only read these fields.
     */
    private String renameSuccessText;
    private String deleteSuccessText;
    /**
     * Set in onAttach. The tasks call it from their background threads.
     */
    private JalsaLinManager playlistService;

    /**
     * This is the same object MyPlaylistsFragment gets from getPodcastCache. Adding
     * "MyPlaylistsFragment" here is what its removeIfPresent check looks for before it refreshes.
     */
    private RequestKeyTracker notifier;
    // Current dialog being shown to user.
    private AlertDialog dialog;

    /**
     * Weak reference to the current context so the context can be called by the task when it is
     * finished.
     */
    private WeakReference contextRef;

    // Application context used for local broadcasts, which outlives the fragment.
    private Context appContext;

    /**
     * Only the rename dialog has a view with playlist_name_input, so for a delete dialog
     * findViewById returns null and nothing is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keep the typed name when the fragment is recreated
        super.onSaveInstanceState(outState);
        // Only non-blank input is saved; blank input is dropped.
        if (dialog != null && dialog.isShowing()) {
            EditText editText = (EditText) dialog.findViewById(ViewIds.playlist_name_input);
            if (editText != null) {
                String inputValue = editText.getText().toString();
                if (inputValue.trim().length() > 0) {
                    outState.putString("playlist_name", inputValue);
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after onCreate. A saved name is put back into the input, while playlistName keeps the
        // name from the arguments, which the rename OK handler compares against.
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on first creation, so there is nothing to restore.
        String savedName = savedInstanceState != null ? savedInstanceState.getString("playlist_name") : null;
        // The dialog field is assigned at the end of onCreateDialog. The null check covers a call
        // that comes before it.
        if (savedName != null && dialog != null) {
            EditText editText = (EditText) dialog.findViewById(ViewIds.playlist_name_input);
            if (editText != null)
                editText.setText(savedName);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        // A weak reference, so a task that outlives the activity does not keep it alive. The
        // result handlers skip their toasts when the reference has been cleared.
        contextRef = new WeakReference<Context>(getActivity());
        renameSuccessText = getString(StringResourceIds.playlist_renamed);
        deleteSuccessText = getString(StringResourceIds.playlist_deleted);
        // A taskType other than 0 or 1 matches no case, so the dialog is created with no title,
        // message or buttons.
        switch (taskType) {
            case 1:
                builder.setTitle(StringResourceIds.delete_playlist);
                builder.setMessage(getResources().getString(StringResourceIds.delete_playlist_confirmation) + " " + playlistName + "?");
                // The delete uses the playlistId from the arguments. The task runs after the
                // dialog closes.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        /**
                         * Start delete playlist task
                         */
                        new DeletePlaylistTask(playlistId).execute(new Void[0]);
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                break;

            case 0:
                builder.setTitle(getString(StringResourceIds.rename_playlist));
                // The input is given playlist_name_input as its id so onSaveInstanceState and
                // onViewStateRestored can find it.
                final EditText input = new EditText(getActivity());
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                input.setSingleLine();
                input.setFilters(ApplicationSingleton.getInstance().getNameFilters());
                input.setId(ViewIds.playlist_name_input);
                input.setText(playlistName);
                input.setSelectAllOnFocus(true);
                input.requestFocus();
                // The watcher is added after setText(playlistName), so the starting text does not
                // trigger it while the dialog field is still unassigned. Later edits, including
                // restored text, enable OK only for non-blank input.
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (StringUtils.isNotBlank(s.toString())) {
                            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                });
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only if the new name is valid and different from the existing name then proceed further
                        if (input.getText().toString().length() > 0 && !input.getText().toString().equals(playlistName)) {
                            // playlistName is cleared before the task starts, just as Cancel
                            // clears it.
                            playlistName = "";
                            new RenamePlaylistTask(input.getText().toString(), playlistId).execute(new Void[0]);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        playlistName = "";
                    }
                });
                break;
        }
        /**
         * Return the dialog
         */
        dialog = builder.create();
        return dialog;
    }

    /**
     * AsyncTask created to delete a playlist
     */
    private class DeletePlaylistTask extends PlaylistTask {
        private final String playlistId;
        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;
        /**
         * The service's answer. onDeleteResult broadcasts and toasts only when it is true.
         */
        boolean deleted = false;

        DeletePlaylistTask(String playlistId) {
            this.playlistId = playlistId;
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteResult((JalsaLinErrorCode) result);
        }

        /**
         * Runs off the UI thread through doInBackground. A JalsaLinException is turned into its
         * error enum and its error array is kept.
         */
        protected JalsaLinErrorCode deletePlaylist(Void... params) {
            JalsaLinErrorCode resultCode = JalsaLinErrorCode.SUCCESS;
            try {
                deleted = playlistService.deletePlaylist(playlistId);
            } catch (JalsaLinException e) {
                // Port the error returned from the AsyncTask to the caller, so it can be handled appropriately.
                errors = e.getErrors();
                resultCode = e.getJalsaLinErrorEnum();
            }
            return resultCode;
        }

        /**
         * Runs on the UI thread. If the call succeeds but deleted is false, nothing is broadcast
         * or shown. On failure, the first error's description is shown when errors is non-null and
         * the context is still reachable.
         */
        protected void onDeleteResult(JalsaLinErrorCode result) {
            Context context = (Context) contextRef.get();
            if (result == JalsaLinErrorCode.SUCCESS) {
                /**
                 * Update UI
                 */
                if (deleted) {
                    // The key is added before the broadcast, so MyPlaylistsFragment's receiver
                    // finds it when it handles the delete.
                    notifier.add("MyPlaylistsFragment", null);
                    // broadcast the delete playlist result
                    Intent intent = new Intent();
                    intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_id", playlistId);
                    intent.setAction("com.solrovia.garrabex.jalsalin.delete_playlist_success");
                    getBroadcastManager().sendBroadcast(intent);

                    if (context != null) {
                        Toast.makeText(context, deleteSuccessText, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (context != null && errors != null) {
                    Toast.makeText(context, errors[0].getDescription(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deletePlaylist((Void[]) params);
        }
    }

    /**
     * AsyncTask created to rename a playlist
     */
    private class RenamePlaylistTask extends PlaylistTask {
        private final String newName;
        private final String playlistId;
        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;
        /**
         * The playlist returned by the service. A null value on success means no broadcast and no
         * toast.
         */
        CuratedPlaylists playlist;

        RenamePlaylistTask(String newName, String playlistId) {
            this.playlistId = playlistId;
            this.newName = newName;
        }

        @Override
        protected void onPostExecute(Object result) {
            onRenameResult((JalsaLinErrorCode) result);
        }

        /**
         * Runs off the UI thread through doInBackground, with the same error capture as
         * deletePlaylist.
         */
        protected JalsaLinErrorCode renamePlaylist(Void... params) {
            JalsaLinErrorCode resultCode = JalsaLinErrorCode.SUCCESS;
            try {
                playlist = playlistService.renamePlaylist(playlistId, newName);
            } catch (JalsaLinException e) {
                // Port the error returned from the AsyncTask to the caller, so it can be handled appropriately.
                errors = e.getErrors();
                resultCode = e.getJalsaLinErrorEnum();
            }
            return resultCode;
        }

        /**
         * Mirrors onDeleteResult but requires a non-null returned playlist. On success it also
         * keeps the player's current playlist name in step.
         */
        protected void onRenameResult(JalsaLinErrorCode result) {
            Context context = (Context) contextRef.get();
            if (result == JalsaLinErrorCode.SUCCESS) {
                if (playlist != null) {
                    notifier.add("MyPlaylistsFragment", null);
                    // broadcast the rename playlist results to be handled by MyPlaylistsFragment
                    Intent intent = new Intent();
                    // MyPlaylistsFragment's receiver reads these two extras to rename its stored
                    // copy in place.
                    intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_name", newName);
                    intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_id", playlistId);
                    intent.setAction("com.solrovia.garrabex.jalsalin.rename_playlist_success");
                    getBroadcastManager().sendBroadcast(intent);

                    // Update the playlist name if the player is currently playing this playlist
                    if (playlistService.getStreamingUrlInfo() != null &&
                            playlistId != null &&
                            playlistId.equals(playlistService.getStreamingUrlInfo().getPlaylistId())) {
                        // Reached only when the streaming info exists and its playlist id equals
                        // the renamed one.
                        playlistService.setCurrentPlaylistName(newName);
                    }

                    if (context != null) {
                        Toast.makeText(context, renameSuccessText, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (context != null && errors != null) {
                    Toast.makeText(context, errors[0].getDescription(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return renamePlaylist((Void[]) params);
        }
    }

    /**
     * Relies on appContext, which is set in onAttach, so it works even after the activity
     * reference is cleared.
     */
    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(appContext);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity, which is why it is used for broadcasts
        // sent after the task finishes.
        appContext = activity.getApplicationContext();
        playlistService = JalsaLinManager.getInstance();
        notifier = JalsaLinHelper.getInstance().getPodcastCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, taskType stays 0 and the rename dialog opens with a null name and id.
        if (getArguments() != null) {
            taskType = getArguments().getInt("com.solrovia.garrabex.jalsalin.extra.playlist_task_type");
            playlistName = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.playlist_name");
            playlistId = getArguments().getString("com.solrovia.garrabex.jalsalin.extra.playlist_id");
        }
    }

    /**
     * Abstract class used as base for all AsyncTasks, which handle playlist related tasks.
     */
    private abstract class PlaylistTask extends MediumPriorityAsyncTask {

    }
}
