/*
 * A reusable confirmation or error dialog whose button actions depend on an AlertTask passed in
 * the fragment arguments. Android calls onAttach, then onCreate, then onCreateDialog. onAttach
 * stores the context and LocalBroadcastManager, and onCreate copies the title, message, button
 * labels, error code and task out of the arguments. onCreateDialog builds the AlertDialog from
 * those fields. The positive button then either calls a repository, starts a PlaylistTask or sends
 * a local broadcast, depending on the task, and both buttons dismiss the dialog.
 */
package com.solrovia.garrabex.deezer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.deezer.task.PlaylistTask;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ConnectionListener;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Creates an AlertDialog with options for the UI to define behavior of OK/CANCEL button actions for each
 * dialog generated.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Private argument keys that onCreate reads back with getString and getSerializable.
     */
    private final static String ALERT_DIALOG_TITLE = "alert_dialog_title";

    private final static String ALERT_DIALOG_MESSAGE = "alert_dialog_message";

    private final static String ALERT_DIALOG_POSITIVE_BUTTON_TEXT = "alert_dialog_positive_button_text";

    private final static String ALERT_DIALOG_NEGATIVE_BUTTON_TEXT = "alert_dialog_negative_button_text";

    private final static String ALERT_DIALOG_TASK = "alert_dialog_task_enum";

    private String                title;

    private String                message;

    private String                positiveButtonText;

    private String                negativeButtonText;

    /**
     * Decides what the positive button does; if it is null, no positive button is added at all.
     */
    private AlertTask             task;

    /**
     * Holds the dialog built in onCreateDialog; either button handler sets it back to null after a
     * click.
     */
    private AlertDialog           dialog;

    /**
     * Compared against a DeezerErrorCode ordinal in the GENERAL_ERROR case; Bundle.getInt returns
     * 0 when the key is absent, so a missing code reads as ordinal 0.
     */
    private int                   errorCode;

    /**
     * Set in onAttach and handed to the repositories and to PlaylistTask in the positive-button
     * handler.
     */
    private Context               appContext;

    private LocalBroadcastManager                   broadcastManager;

    /**
     * TRACK_ALREADY_FAVORITED, TRACK_UNAVAILABLE and PLAYBACK_FAILED have no case of their own, so
     * their positive button only dismisses the dialog.
     */
    public enum AlertTask {
        DELETE_ALBUM,
        DELETE_ARTIST,
        DELETE_PLAYLIST,
        DELETE_ALBUM_CONTENT,
        DELETE_ARTIST_CONTENT,
        LOGOUT,
        TRACK_ALREADY_FAVORITED,
        TRACK_UNAVAILABLE,
        PLAYBACK_FAILED,
        GENERAL_ERROR
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Title and message below are optional, and a null value simply leaves that part of the
        // dialog unset.
        final AlertDialog.Builder builder = DialogHelper.createDialog(getActivity(), ConnectionListener.alertDialogTheme);

        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        // Only the delete tasks pass true here
        builder.setCancelable(task != null && (task == AlertTask.DELETE_ALBUM || task == AlertTask.DELETE_ALBUM_CONTENT
                                   || task == AlertTask.DELETE_ARTIST || task == AlertTask.DELETE_ARTIST_CONTENT
                                   || task == AlertTask.DELETE_PLAYLIST));

        // A positive button is added only when both its label and a task are present.
        if (positiveButtonText != null && task != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (task) {

                        // Toggles the album favorite through the track repository, using the menu
                        // title, album id and album name from the arguments; an absent album id
                        // reads as 0 from getLong.
                        case DELETE_ALBUM: {
                            if (getArguments() != null) {
                                DeezerSingleton.getInstance().getTrackRepository(appContext)
                                        .toggleAlbumFavorite(getArguments().getString("com.solrovia.garrabex.deezer.extra.menu_item_title"),
                                                getArguments().getLong("com.solrovia.garrabex.deezer.extra.album_id"),
                                                getArguments().getString("com.solrovia.garrabex.deezer.extra.album_name"));
                            }
                            break;
                        }

                        case DELETE_ARTIST: {
                            // The is_artist flag defaults to true when the key is absent from the
                            // arguments.
                            if (getArguments() != null) {
                                DeezerSingleton.getInstance().getPlaylistRepository(appContext)
                                        .toggleArtistFavorite(getArguments().getString("com.solrovia.garrabex.deezer.extra.menu_item_title"),
                                                getArguments().getLong("com.solrovia.garrabex.deezer.extra.artist_id"),
                                                getArguments().getString("com.solrovia.garrabex.deezer.extra.artist_name"),
                                                getArguments().getBoolean("com.solrovia.garrabex.deezer.extra.is_artist", true));
                            }
                            break;
                        }

                        case DELETE_PLAYLIST: {
                            if (getArguments() != null) {
                                // The playlist arrives as a serialized object; if it is missing,
                                // no task is started and the dialog is just dismissed.
                                Playlist playlistToDelete = (Playlist) getArguments().getSerializable(
                                        "com.solrovia.garrabex.deezer.extra.playlist_object");
                                if (playlistToDelete != null) {
                                    new PlaylistTask(playlistToDelete, getString(StringResourceIds.deletePlaylistMessage), appContext).execute();
                                }
                            }
                            break;
                        }

                        // LOGOUT and the two *_CONTENT tasks do no work here; they only send an
                        // intent action to any receiver registered with the same
                        // LocalBroadcastManager.
                        case LOGOUT: {
                            Intent logout = new Intent("com.solrovia.garrabex.deezer.log_out");
                            broadcastManager.sendBroadcast(logout);
                            break;
                        }
                        case DELETE_ALBUM_CONTENT: {
                            Intent deleteAlbum = new Intent("com.solrovia.garrabex.deezer.launch_delete_album_task");
                            broadcastManager.sendBroadcast(deleteAlbum);
                            break;
                        }
                        case DELETE_ARTIST_CONTENT: {
                            Intent deleteArtist = new Intent("com.solrovia.garrabex.deezer.launch_delete_artist_task");
                            broadcastManager.sendBroadcast(deleteArtist);
                            break;
                        }
                        // Example: if errorCode equals the ordinal of
                        // GARRABEX_DEEZER_HOURLY_SKIP_LIMIT_REACHED, the click only dismisses the
                        // dialog; any other value also broadcasts the navigate-back action.
                        case GENERAL_ERROR: {
                            // This error type is intended to navigate back to the main menu.
                            if (errorCode
                                != DeezerErrorCode.GARRABEX_DEEZER_HOURLY_SKIP_LIMIT_REACHED
                                .ordinal()) {
                                Intent navigateBackToMainMenu = new Intent("com.solrovia.garrabex.deezer.navigate_back_to_main_menu");
                                broadcastManager.sendBroadcast(navigateBackToMainMenu);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Cleanup
                    dialog.dismiss();
                    // Clears the fragment's stored dialog; the name dialog alone would mean the
                    // handler's DialogInterface parameter.
                    AlertDialogFragment.this.dialog = null;
                }
            });
        }
        // The negative button does not depend on the task, so a dialog with only negative text
        // still gets a button that closes it.
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleanup
                    AlertDialogFragment.this.dialog = null;
                    dialog.dismiss();
                }
            });
        }

        // Kept in the field so both button handlers can clear the same instance.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Runs before onCreate and onCreateDialog, so broadcastManager is ready before any button
        // can be clicked.
        appContext = activity;
        broadcastManager = LocalBroadcastManager.getInstance(appContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default (null or 0), so the dialog has no title,
        // message or buttons and cannot be cancelled.
        if (getArguments() != null) {
            title = getArguments().getString(ALERT_DIALOG_TITLE);
            message = getArguments().getString(ALERT_DIALOG_MESSAGE);
            positiveButtonText = getArguments().getString(ALERT_DIALOG_POSITIVE_BUTTON_TEXT);
            negativeButtonText = getArguments().getString(ALERT_DIALOG_NEGATIVE_BUTTON_TEXT);
            errorCode = getArguments().getInt("com.solrovia.garrabex.deezer.extra.error_code_enum");
            task = (AlertTask) getArguments().getSerializable(ALERT_DIALOG_TASK);
        }
    }
}
