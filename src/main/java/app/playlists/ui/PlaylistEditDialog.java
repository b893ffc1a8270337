/*
 * Shows one of three confirmation dialogs for a playlist, chosen by an integer task type read from
 * the fragment arguments: rename a playlist, delete a playlist, or delete tracks from a playlist.
 * The fragment lifecycle fixes the order of work. onAttach fetches the service and the pending-key
 * registry, onCreate copies the arguments into fields, and onCreateDialog builds the dialog from
 * those fields. A positive button starts one of the inner tasks, which calls the service and, on
 * success, records entries in the registry and sends a local broadcast naming the changed
 * playlist. Typed rename text survives recreation through the saved-instance bundle.
 */
package app.playlists.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.ImageLoader;

import app.rhapsody.favorites.PendingKeyRegistry;
import app.rhapsody.favorites.UrlDecoder;
import app.ui.MediumPriorityAsyncTask;

import java.lang.ref.WeakReference;

public class PlaylistEditDialog extends DialogFragment {
    /**
     * Holds the hosting activity weakly so a task finishing after the dialog is gone does not keep
     * the activity alive; get() may then return null, which onPostExecute checks before showing a
     * toast.
     */
    private WeakReference contextRef = null;
    private RhapsodyService rhapsodyManager = null;
    private PendingKeyRegistry playlistStore;
    private AlertDialog dialog = null;
    /**
     * Taken from the arguments; when true, a track deletion also records the playlists list in the
     * registry, and the flag is sent in the success broadcast.
     */
    private boolean isPlaylistSizeOne;

    /**
     * 0 builds the rename dialog, 1 the delete-playlist dialog and 2 the delete-track dialog; any
     * other value leaves the builder with no title, message or buttons.
     */
    private int taskType;
    private String taskTitle;
    private String successMessage;
    private String trackId;
    private String trackName;
    private String playlistId;
    private String playlistName;
    private int trackPosition;
    /**
     * These ids are the ones passed to the service for deletion, while trackId is only copied into
     * the success broadcast.
     */
    private String[] trackIds;

    /**
     * Built from the application context rather than the activity, so a task can still broadcast
     * after the fragment has been detached.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager getBroadcastManager(){
        return androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getAppContext());
    }

    /**
     * Common base fixing the task signature: no inputs, no progress, and the service error enum as
     * the result.
     */
    private abstract class PlaylistTask extends MediumPriorityAsyncTask<Void, Void, RhapsodyErrorEnum> {
    }

    /**
     * Removes tracks from a playlist; the values are copied into final fields when the button is
     * pressed, so later changes to the dialog's fields do not reach the task.
     */
    private class DeleteTrackTask extends PlaylistTask {
        private final String playlistId;
        private final String[] trackIds;
        private boolean succeeded;
        private final int trackPosition;
        private final String trackName;
        private final androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

        DeleteTrackTask(String playlistId, String[] trackId, int trackPosition, String trackName,
                        androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager) {
            this.playlistId = playlistId;
            this.trackIds = trackId;
            this.trackPosition = trackPosition;
            this.trackName = trackName;
            this.broadcastManager = broadcastManager;
        }

        /**
         * The service's boolean is kept in succeeded, and a RhapsodyException becomes its error
         * enum. A call that returns false leaves the result at success with succeeded false, so
         * onPostExecute needs both checks.
         */
        @Override
        protected RhapsodyErrorEnum doInBackground(Void... params) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                succeeded = rhapsodyManager.deletePlaylistTracks(playlistId, trackIds);
            } catch (RhapsodyException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorEnum result) {
            // Nothing is recorded, shown or broadcast unless the call raised no error and also
            // returned true.
            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                if (succeeded) {
                    // Records the playlist id under the contents screen's key in the registry.
                    playlistStore.add("PlaylistContentsFragment", playlistId);
                    // When the playlist held only this track, the playlists list is affected as well
                    if (isPlaylistSizeOne) {
                        playlistStore.add("MyMusicPlaylistsFragment", null);
                    }
                    // Clear the cache of this playlists artwork.
                    ImageLoader.getInstance().removeFromCache(RhapsodyImageUrls.getImageUrl(playlistId,
                            RhapsodyImageUrls.ImageType.TYPE_PLAYLIST, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM));
                    // The success text from resources is formatted with the track name first and
                    // the playlist name second.
                    Context context = (Context) contextRef.get();
                    if (context != null && succeeded) {
                        // Inform the user of the change
                        Toast.makeText(context, String.format(successMessage, trackName, playlistName), Toast.LENGTH_SHORT).show();
                    }
                    // Receivers get the track id from the dialog's arguments, together with the
                    // playlist id, the track position and the single-track flag.
                    Intent intent = new Intent();
                    //Broadcast the result.
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_id", trackId);
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one", isPlaylistSizeOne);
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", trackPosition);
                    intent.setAction("com.solrovia.garrabex.rhapsody.delete_playlist_track_success");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Deletes a whole playlist; on success the playlists list is recorded in the registry with a
     * null key and a delete broadcast is sent.
     */
    private class DeletePlaylistTask extends PlaylistTask {
        boolean succeeded=false;
        private final String playlistId;

        public DeletePlaylistTask(String playlistId) {
            this.playlistId = playlistId;
        }

        @Override
        protected RhapsodyErrorEnum doInBackground(Void... params) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                succeeded = rhapsodyManager.deletePlaylist(playlistId);
            } catch (RhapsodyException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorEnum result) {
            // Same two-step check as the track deletion: the error enum first, then the flag
            // returned by the service.
            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                if(succeeded) {
                    //Refresh playlists fragment.
                    playlistStore.add("MyMusicPlaylistsFragment", null);
                    if (getBroadcastManager() != null) {
                        Intent intent = new Intent();
                        // The broadcast id is read from the dialog's own field, which onCreate
                        // filled from the same argument that was passed to this task's
                        // constructor.
                        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", PlaylistEditDialog.this.playlistId);
                        intent.setAction("com.solrovia.garrabex.rhapsody.delete_playlist_success");
                        getBroadcastManager().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Renames a playlist; the new name goes both to the service and into the success broadcast so
     * receivers can show it without reloading.
     */
    private class RenamePlaylistTask extends PlaylistTask {
        boolean succeeded = false;
        private final String newName;
        private final String playlistId;

        public RenamePlaylistTask(String newName, String playlistId) {
            this.playlistId = playlistId;
            this.newName = newName;
        }

        @Override
        protected RhapsodyErrorEnum doInBackground(Void... params) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                succeeded=rhapsodyManager.renamePlaylist(playlistId, newName);

            } catch (RhapsodyException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorEnum result) {
            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                if (succeeded) {
                    //Refresh playlists fragment.
                    playlistStore.add("MyMusicPlaylistsFragment", null);
                    if (getBroadcastManager() != null) {
                        Intent intent = new Intent();
                        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", newName);
                        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
                        intent.setAction("com.solrovia.garrabex.rhapsody.rename_playlist_success");
                        getBroadcastManager().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Stores the typed name only while the dialog is showing and the text is not blank. For
     * example, "  " is dropped, so a restore falls back to the name from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Record the current name entered.
        if (dialog != null && dialog.isShowing()) {
            EditText input = (EditText) dialog.findViewById(ViewIds.playlist_name_input);
            if (input != null) {
                String newName = input.getText().toString();
                if (newName.trim().length() > 0) {
                    outState.putString("playlist_name", newName);
                }
            }
        }
    }

    /**
     * Lets a name saved by onSaveInstanceState replace the one decoded from the arguments.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        String savedName = (savedInstanceState != null ? savedInstanceState
                .getString("playlist_name") : null);
        if (savedName != null) {
            playlistName = savedName;
        }
        // After this, playlistName is never null, falling back to an empty string when neither the
        // arguments nor the saved state supply a name.
        if (playlistName == null) {
            playlistName = "";
        }
    }

    @Override
   /* Task type is set and the dialog is created based off that type */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // contextRef and successMessage are set here because the tasks read them later in
        // onPostExecute.
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        contextRef = new WeakReference(getActivity());
        successMessage = getResources().getString(StringResourceIds.delete_track_success);
        switch (taskType) {
            // Rename playlist
            case 0: {
                builder.setTitle(taskTitle);
                // The field starts with the current name, and the application's name filters
                // restrict what can be typed into it.
                final EditText input = new EditText(getActivity());
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                input.setLayoutParams(linearLayoutParams);
                input.setFilters(ApplicationSingleton.getInstance().getNameFilters());
                // The id lets onSaveInstanceState find this field again when saving the typed name.
                input.setId(ViewIds.playlist_name_input);
                input.setText(playlistName);
                // Limit the text box to one line
                input.setSingleLine(true);
                input.requestFocus();
                builder.setView(input);

                builder.setPositiveButton(android.R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A rename starts only for non-empty text that differs from the
                                // current name. With playlistName "Road", typing "Road" or
                                // clearing the field does nothing, while "Road Trip" starts a
                                // task.
                                if (input.getText().toString().length() > 0 && !input.getText().toString().equals(playlistName)) {
                                    // The stored name is cleared before the task starts; the task
                                    // receives the new text as its own argument.
                                    playlistName = "";
                                    new RenamePlaylistTask(input.getText().toString(), playlistId).execute();
                                }
                            }
                        });

                builder.setNegativeButton(android.R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Cancelled
                                playlistName = "";
                            }
                        });
                break;
            }
            // Delete playlist
            case 1: {
                builder.setTitle(StringResourceIds.delete_playlist_title);
                // The message is the resource text, a space, the playlist name and a question
                // mark, for example "<text> Road?".
                builder.setMessage(getResources().getString(StringResourceIds.delete_playlist_message) + " " + playlistName + "?");
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                new DeletePlaylistTask(playlistId).execute();
                            }
                        });

                builder.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                //cancelled
                            }
                        });

                break;
            }
            // Delete track from playlist
            case 2: {
                builder.setTitle(StringResourceIds.delete_track_title);
                builder.setMessage(String.format(getString(StringResourceIds.delete_track_message), trackName, playlistName));
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The broadcast manager is fetched at click time and kept by the
                                // task as a final field.
                                new DeleteTrackTask(playlistId, trackIds, trackPosition, trackName, getBroadcastManager()).execute();
                            }

                        });

                builder.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                //cancelled
                            }
                        });
                break;
            }
        }
        // Kept in a field so onSaveInstanceState can look up the name input inside it.
        dialog = builder.create();
        return dialog;
    }

    /**
     * Runs before onCreate and onCreateDialog, so the service and the registry are set before any
     * button can start a task.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Initialize the Rhapsody manager.
        rhapsodyManager = RhapsodyService.getInstance();
        // The registry comes from an app-wide singleton, and the tasks record changed screens in
        // it.
        playlistStore = RhapsodySingleton.getInstance().getRhapsodyManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Pull information passed in the dialog's arguments.
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, taskType 0 and null strings, so the
        // rename dialog appears with an empty field.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            taskType = bundle.getInt("com.solrovia.garrabex.rhapsody.extra.playlist_task_type");
            taskTitle = bundle.getString("com.solrovia.garrabex.rhapsody.extra.playlist_task_title");
            // The name is passed through UrlDecoder.decode before it is shown, compared or
            // formatted.
            playlistName = UrlDecoder.decode(bundle.getString("com.solrovia.garrabex.rhapsody.extra.playlist_name"));
            playlistId = bundle.getString("com.solrovia.garrabex.rhapsody.extra.playlist_id");
            trackId = bundle.getString("com.solrovia.garrabex.rhapsody.extra.track_id");
            trackIds = bundle.getStringArray("com.solrovia.garrabex.rhapsody.extra.track_ids");
            trackName = bundle.getString("com.solrovia.garrabex.rhapsody.extra.track_name");
            // getInt and getBoolean return 0 and false when a key is missing, so an absent
            // position becomes 0.
            trackPosition = bundle.getInt("com.solrovia.garrabex.rhapsody.extra.playlist_track_position");
            isPlaylistSizeOne = bundle.getBoolean("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one");
        }
    }
}
