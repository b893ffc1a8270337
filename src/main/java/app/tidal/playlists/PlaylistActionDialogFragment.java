/*
 * Shows one of three dialogs, chosen by the task type in the fragment arguments: rename a
 * playlist, delete a playlist, or remove a track. When the positive button is pressed, it runs the
 * matching request in a background task. onAttach fetches the API client and the local broadcast
 * manager, onCreate copies the arguments into fields, and onCreateDialog caches the message
 * strings and builds the dialog; the tasks then read those fields. Each task turns its API call
 * into a TidalResult. Back on the UI thread it shows a toast where needed, adds entries to the
 * TidalManager session and broadcasts an intent describing the outcome.
 */
package app.tidal.playlists;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.tidal2.ContentScope;
import app.tidal2.TidalManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Displays the rename playlist, delete playlist and delete track dialogs.
 */
public class PlaylistActionDialogFragment extends DialogFragment {

    /**
     * Chooses the dialog in onCreateDialog: 0 renames, 1 deletes the playlist, 2 removes a track.
     * Any other value leaves the builder without the title, message and buttons set there, and a
     * missing argument reads as 0.
     */
    private int playlistTaskType;
    private String playlistTaskTitle;
    private String playlistName;
    private String playlistUuid;
    /**
     * Passed unchanged to each task. The two delete requests send it to the client, while the
     * rename request only puts it back into its success broadcast.
     */
    private String playlistETag;
    private String trackId;
    /**
     * The track is removed by this position; trackId is only copied into the success broadcast.
     */
    private int trackPosition;
    private String trackName;
    private TidalApi tidalClient;
    private LocalBroadcastManager broadcastManager;

    /**
     * These messages are read from resources in onCreateDialog, so the tasks' result handlers can
     * use them without touching resources later.
     */
    private String trackToastFormat;
    private String concurrentTrackFailMessage;
    private String concurrentPlaylistFailMessage;
    private String playlistNotFoundMessage;
    /**
     * Held weakly. Each task result handler checks it for null before showing a toast, so a
     * request that finishes after its activity is gone just skips the toast.
     */
    private WeakReference<Context> contextRef;
    private String emptyNameMessage;
    private AlertDialog dialog;
    /**
     * Fetched in onCreateDialog and used by the rename dialog's focus, cancel and dismiss
     * listeners.
     */
    private InputMethodManager inputMethodManager;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the rename dialog has a view with this id, so for the delete dialogs findViewById
        // returns null and nothing is saved.
        if (dialog != null && dialog.isShowing()) {
            EditText nameText = (EditText) dialog.findViewById(ViewIds.playlistNameInput);
            if (nameText != null) {
                String nameTextString = nameText.getText().toString();

                // Blank text such as "   " trims to length 0 and is not saved, so a restore then
                // keeps the name that onCreateDialog put in the input.
                if (nameTextString.trim().length() > 0) {
                    outState.putString("playlist_name", nameTextString);
                }
            }
        }
    }

    /**
     * This puts the saved text back into the name input when some was saved. playlistName keeps
     * the current name.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


        String savedName = savedInstanceState != null ? savedInstanceState.getString("playlist_name") : null;
        // The dialog field is null until onCreateDialog has run, and then there is no input to
        // fill.
        if (savedName != null && dialog != null) {
            EditText nameText = (EditText) dialog.findViewById(ViewIds.playlistNameInput);
            if (nameText != null) {
                nameText.setText(savedName);
            }
        }
    }

    /**
     * Creates the dialog for the requested playlist task.
     *
     * @return Returns a newly instantiated dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        AlertDialog.Builder builder = DialogHelper.createDialog(context, ResourceIdsSetSeven.dialogTheme);

        contextRef = new WeakReference<>(context);
        trackToastFormat = getResources().getString(StringResourceIds.trackRemovedToastFormat);
        concurrentTrackFailMessage = getResources().getString(StringResourceIds.concurrentTrackModificationMessage);
        concurrentPlaylistFailMessage = getResources().getString(StringResourceIds.concurrentPlaylistModificationMessage);
        playlistNotFoundMessage = getResources().getString(StringResourceIds.playlistNotFoundMessage);
        emptyNameMessage = getResources().getString(StringResourceIds.invalidPlaylistNameMessage);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (playlistTaskType) {
            // rename playlist
            case 0: {
                builder.setTitle(playlistTaskTitle);

                // Create layout for our view
                final LinearLayout layout = new LinearLayout(builder.getContext());

                layout.setOrientation(LinearLayout.VERTICAL);
                // Create layout param with margin
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels (left 24, top 18, right 24, bottom 8), not
                // density-scaled.
                layoutParams.setMargins(24, 18, 24, 8);

                // Create input view and set on focus change
                final EditText input = new EditText(builder.getContext());
                // These params are replaced when the input is added with layoutParams below, so
                // the margins come from layoutParams.
                input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                input.setFilters(ApplicationSingleton.getInstance().getNameFilters());
                // The fixed id lets onSaveInstanceState and onViewStateRestored find this input
                // inside the dialog.
                input.setId(ViewIds.playlistNameInput);
                input.setText(playlistName);
                //Force the IME on
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // showSoftInput is posted to the input's message queue instead of being
                        // called at once. It also runs when focus is lost, because hasFocus is not
                        // checked.
                        input.post(new Runnable() {
                            @Override
                            public void run() {
                                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
                input.requestFocus();

                layout.addView(input, layoutParams);
                builder.setView(layout);

                // Set on positive button click
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Accepts text that is non-empty, not blank and not equal to the current
                        // name. For example, with current name "Mix", the input "Mix" or "  "
                        // shows the invalid-name toast, while "Mix " passes untrimmed and is sent
                        // with its trailing space.
                        if (input.getText().toString().length() > 0 && !input.getText().toString().equals(playlistName) && !input.getText().toString().trim().isEmpty()) {
                            // playlistName is cleared on OK and on Cancel alike; the rename task
                            // keeps its own copy of the new name.
                            playlistName = "";
                            // doInBackground casts its params to Void[], so the task is started
                            // with a Void array.
                            new RenamePlaylistTask(input.getText().toString(), playlistUuid, playlistETag).execute(new Void[0]);
                        } else {
                            Toast.makeText(contextRef.get(),
                                    emptyNameMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Set on negative button click
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        playlistName = "";
                        if (inputMethodManager.isActive()) {
                            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    }
                });

                //if the dialog is dismissed, hide the ime
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (inputMethodManager.isActive()) {
                            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    }
                });
                break;
            }

            // delete playlist
            case 1: {
                builder.setTitle(StringResourceIds.deletePlaylistTitle);
                // The message is the resource text, a space, the name and a question mark: with
                // the name "Road" it ends in " Road?".
                builder.setMessage(getResources().getString(StringResourceIds.deletePlaylistMessage) + " " + playlistName + "?");

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The playlist ETag is sent with the delete request, unlike in rename.
                        new DeletePlaylistTask(playlistUuid, playlistETag).execute(new Void[0]);
                    }
                }
                );
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // No action is needed here: the AlertDialog closes itself after any button
                    // click.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
                );
                break;
            }

            // delete track
            case 2: {
                builder.setTitle(StringResourceIds.removeTrackTitle);
                // The format receives trackName first and playlistName second.
                builder.setMessage(String.format(getString(StringResourceIds.removeTrackMessageFormat), trackName, playlistName));

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // trackPosition, not trackId, selects the track in the delete request; the
                        // constructor also writes trackName back to the fragment field.
                        new DeleteTrackTask(playlistUuid, trackId, trackPosition, trackName, playlistETag).execute(new Void[0]);
                    }
                }
                );
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
                );
                break;
            }
        }

        // The dialog is kept so onSaveInstanceState can read the name input back from it.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set on attach, before onCreate and onCreateDialog, so the tasks started from the dialog
        // find a client and a broadcast manager in place.
        tidalClient = TidalApi.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every field keeps its default, so the task type is 0 (rename) and the
        // strings are null; a missing int key inside the bundle also reads as 0.
        if (args != null) {
            playlistTaskType = args.getInt("com.solrovia.garrabex.tidal.extra.playlist_task_type");
            playlistTaskTitle = args.getString("com.solrovia.garrabex.tidal.extra.playlist_task_title");
            playlistName = args.getString("com.solrovia.garrabex.tidal.extra.playlist_name");
            playlistUuid = args.getString("com.solrovia.garrabex.tidal.extra.playlist_uuid");
            playlistETag = args.getString("com.solrovia.garrabex.tidal.extra.playlist_e_tag");
            trackId = args.getString("com.solrovia.garrabex.tidal.extra.track_id");
            trackName = args.getString("com.solrovia.garrabex.tidal.extra.track_name");
            trackPosition = args.getInt("com.solrovia.garrabex.tidal.extra.playlist_track_position");
        }
    }

    /**
     * Base task for the playlist requests.
     */
    private abstract class PlaylistTask extends PriorityAsyncTask {

        /**
         * All three task types inherit this priority value.
         */
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Renames the playlist in the background; the outcome is split between the returned
     * TidalResult and the renamed flag.
     */
    private class RenamePlaylistTask extends PlaylistTask {

        private final String newPlaylistName;
        private final String playlistUuid;
        private final String playlistETag;
        /**
         * Stays false if the call throws, so a broadcast only follows a SUCCESS result from a call
         * that returned true.
         */
        boolean renamed = false;

        public RenamePlaylistTask(String newPlaylistName, String playlistUuid, String playlistETag) {
            this.playlistUuid = playlistUuid;
            this.newPlaylistName = newPlaylistName;
            this.playlistETag = playlistETag;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((TidalResult) result);
        }

        /**
         * A thrown TidalException becomes its error enum. A call that returns false without
         * throwing still yields SUCCESS, with renamed left false.
         */
        protected TidalResult performRequest(Void... params) {
            TidalResult resultStatus = TidalResult.SUCCESS;
            try {
                // the description is sent as a single space
                renamed = tidalClient.renamePlaylist(playlistUuid, newPlaylistName, " ");
            } catch (TidalException e) {
                resultStatus = e.getErrorEnum();
            }

            return resultStatus;
        }

        /**
         * On SUCCESS with renamed set, adds the MyMusicPlaylistsFragment entry with
         * ContentScope.OWN to the session and broadcasts the uuid, the new name and the original
         * ETag. On not-found it also adds that entry, shows a toast and broadcasts not_found. Any
         * other result, or a false return, does nothing visible.
         */
        protected void handleResult(TidalResult result) {
            if (result == TidalResult.SUCCESS) {
                if (renamed) {
                    TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.OWN.toString());

                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.tidal.rename_playlist_success");
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlistUuid);
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", newPlaylistName);
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag", playlistETag);
                    broadcastManager.sendBroadcast(intent);
                }
            } else if (result == TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND) {
                TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.OWN.toString());
                final Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, playlistNotFoundMessage, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.playlist_not_found");
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performRequest((Void[]) params);
        }
    }

    /**
     * Deletes the whole playlist using its ETag; deleted carries the client's boolean reply to
     * handleResult.
     */
    private class DeletePlaylistTask extends PlaylistTask {


        private final String playlistUuid;
        private final String playlistETag;
        private boolean deleted;

        public DeletePlaylistTask(String playlistUuid, String playlistETag) {

            this.playlistUuid = playlistUuid;
            this.playlistETag = playlistETag;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((TidalResult) result);
        }

        protected TidalResult performRequest(Void... params) {
            TidalResult resultStatus = TidalResult.SUCCESS;
            try {
                deleted = tidalClient.deletePlaylist(playlistUuid, playlistETag);
            } catch (TidalException e) {
                resultStatus = e.getErrorEnum();
            }

            return resultStatus;
        }

        /**
         * SUCCESS with deleted set adds the session entry and broadcasts the removed uuid. A
         * concurrent modification only shows a toast and broadcasts a failure, with no session
         * entry. Not-found shows a toast, adds the entry and broadcasts not_found.
         */
        protected void handleResult(TidalResult result) {
            if (result == TidalResult.SUCCESS) {
                if (deleted) {
                    TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.OWN.toString());

                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.tidal.delete_playlist_success");
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlistUuid);
                    broadcastManager.sendBroadcast(intent);
                }
            } else if (result == TidalResult.GARRABEX_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION) {
                final Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, concurrentPlaylistFailMessage, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.delete_playlist_concurrent_fail");
                broadcastManager.sendBroadcast(intent);
            } else if (result == TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND) {
                final Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, playlistNotFoundMessage, Toast.LENGTH_SHORT).show();
                }
                TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.OWN.toString());
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.playlist_not_found");
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performRequest((Void[]) params);
        }
    }

    /**
     * Removes one track by position; success is judged by the client returning a new ETag rather
     * than by a flag.
     */
    private class DeleteTrackTask extends PlaylistTask {


        private final String playlistUuid;
        private final String trackId;
        private final int trackPosition;
        private final String playlistETag;
        /**
         * The ETag returned by deletePlaylistTrack; if it is null, the removal is treated as not
         * done even when the result is SUCCESS.
         */
        private String resultETag;

        DeleteTrackTask(String playlistUuid, String trackId, int trackPosition, String trackName, String playlistETag) {
            this.playlistUuid = playlistUuid;
            this.trackId = trackId;
            this.trackPosition = trackPosition;
            // trackName is written to the outer fragment field rather than a task field, and the
            // success toast reads it from there.
            PlaylistActionDialogFragment.this.trackName = trackName;
            this.playlistETag = playlistETag;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((TidalResult) result);
        }

        protected TidalResult performRequest(Void... params) {
            TidalResult resultStatus = TidalResult.SUCCESS;
            try {
                resultETag = tidalClient.deletePlaylistTrack(playlistUuid, trackPosition, playlistETag);
            } catch (TidalException e) {
                resultStatus = e.getErrorEnum();
            }

            return resultStatus;
        }

        protected void handleResult(TidalResult result) {
            // The context is read once and reused by both toast branches.
            final Context context = contextRef.get();
            if (result == TidalResult.SUCCESS) {
                if (resultETag != null) {
                    // Adds two session entries: one keyed by this playlist's uuid and one for
                    // MyMusicPlaylistsFragment with ContentScope.OWN.
                    TidalManager.getInstance().getSession().add("PlaylistContentsFragment", playlistUuid);
                    TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.OWN.toString());
                    if (context != null) {
                        // playlistName is cleared only by the rename dialog, so here it still
                        // holds the name from the arguments.
                        Toast.makeText(context, String.format(trackToastFormat, trackName, playlistName), Toast.LENGTH_SHORT).show();
                    }

                    Intent intent = new Intent();
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.track_id", trackId);
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.track_position", trackPosition);
                    // The broadcast carries the new ETag from the response, not the one that was
                    // sent.
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag", resultETag);
                    intent.setAction("com.solrovia.garrabex.tidal.delete_playlist_track_success");
                    broadcastManager.sendBroadcast(intent);
                }
            } else if (result == TidalResult.GARRABEX_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION) {
                if (context != null) {
                    Toast.makeText(context, concurrentTrackFailMessage, Toast.LENGTH_SHORT).show();
                }

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.delete_playlist_track_concurrent_fail");
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return performRequest((Void[]) params);
        }
    }
}
