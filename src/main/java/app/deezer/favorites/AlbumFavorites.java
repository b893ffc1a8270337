/*
 * Adds or removes a Deezer album from the user's favorites, chosen by the label a button shows,
 * and reports the outcome on screen or by local broadcast. toggleAlbumFavorite turns the title
 * into an add or a remove, records an AlbumFavoriteTask in pendingTasks under the album's key, and
 * starts it. The task calls DeezerServiceFacade, then removes its entry and shows a toast,
 * requests an alert dialog or asks listeners to refresh the favorite albums list. The context is
 * held weakly, so on-screen feedback is skipped once it is gone. launchArtistTracks works on its
 * own, packing artist details into a broadcast intent.
 */
package app.deezer.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.deezer.ui.AlertDialogFragment;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerMediaType;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class to handle favoriting of Deezer albums.
 */

public class AlbumFavorites {
    /**
     * Weak so a pending task does not keep the context alive; the raw type means every read needs
     * a cast, as in onPostExecute.
     */
    private final WeakReference contextRef;
    /**
     * Keyed by buildUpdateKey(pid) in insertion order; a second toggle for the same album replaces
     * the first entry instead of adding one.
     */
    private final Map pendingTasks;
    private final DeezerServiceFacade deezerManager;
    /**
     * The two labels are read once here and compared against the button title to choose add or
     * remove.
     */
    private final String addLabel;
    private final String removeLabel;
    /**
     * The two toast strings are format patterns filled with the album name; failureMessage is
     * shown as is.
     */
    private final String albumAddedToast;
    private final String albumRemovedToast;
    private final String failureMessage;
    private final String alertMessage;

    /**
     * Helper class to handle favoriting of Deezer albums.
     * @param context context for retrieving strings
     */
    public AlbumFavorites(Context context) {
        pendingTasks = new LinkedHashMap();
        contextRef = new WeakReference<>(context);
        Resources res = context.getResources();
        addLabel = res.getString(StringResourceIds.addToFavorites);
        removeLabel = res.getString(StringResourceIds.removeAlbumFromFavorites);
        albumAddedToast = res.getString(StringResourceIds.albumAddedToFavorites);
        albumRemovedToast = res.getString(StringResourceIds.albumRemovedFromFavorites);
        failureMessage = res.getString(StringResourceIds.albumFavoriteUpdateFailed);
        alertMessage = res.getString(StringResourceIds.albumAlreadyInFavorites);
        deezerManager = DeezerServiceFacade.getInstance();
    }

    /**
     * Toggle a given album's favorite status
     *
     * @param title     the string of the button, which identifies whether the album is
     *                  being favorited or removed from the favorites list
     * @param pid       the pid of the album
     * @param albumName the name of the album
     */
    public void toggleAlbumFavorite(String title, long pid, String albumName) {
        boolean adding;
        // Exact, case-sensitive match; a null title throws NullPointerException here.
        if (title.equals(addLabel)) {
            adding = true;
        } else if (title.equals(removeLabel)) {
            adding = false;
        } else {
            // A title matching neither label starts no task and gives no feedback.
            return;
        }
        AlbumFavoriteTask task = new AlbumFavoriteTask(pid, albumName, adding);
        // Registered before execute so the entry exists by the time onPostExecute removes it.
        pendingTasks.put(buildUpdateKey(pid), task);
        task.execute();
    }

    /**
     * Launch the artist tracks fragment.
     *
     * @param artistId          pid of the artist
     * @param artistName        name of the artist
     * @param numberOfAlbums    number of albums
     * @param imageUrl          URL of the image
     * @param broadcastReceiver broadcast manager used to send the intent
     */
    public void launchArtistTracks(long artistId, String artistName, int numberOfAlbums, String imageUrl, LocalBroadcastManager broadcastReceiver) {
        // The intent has only an action and extras, so it reaches just the receivers registered
        // for that action with the given LocalBroadcastManager.
        Intent tracksIntent = new Intent();
        tracksIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_id", artistId);
        tracksIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_name", artistName);
        tracksIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_number_of_albums", numberOfAlbums);
        tracksIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_image_url", imageUrl);
        tracksIntent.setAction("com.solrovia.garrabex.deezer.launch_artist_tracks");
        broadcastReceiver.sendBroadcast(tracksIntent);
    }

    private String buildUpdateKey(long pid) {
        // For example, pid 42 gives the key "deezerFavoriteUpdate-42".
        return "deezerFavoriteUpdate-" + pid;
    }

    private abstract class AlbumFavoriteBaseTask extends PriorityAsyncTask<Void, Void, DeezerErrorCode> {

        @Override
        protected int getPriority() {
            // Fixed priority reported to PriorityAsyncTask; the artist radio helper returns the
            // same value.
            return 4;
        }
    }

    /**
     * Used to favorite/unfavorite a given album.
     */
    private class AlbumFavoriteTask extends AlbumFavoriteBaseTask {
        private final boolean adding;
        private final long albumId;
        private final String albumName;
        /**
         * The service's boolean answer, kept apart from the DeezerErrorCode that onPostExecute
         * receives under the same name.
         */
        private boolean result;

        /**
         * Constructor.
         *
         * @param albumId   the pid of the album
         * @param albumName name of the album
         * @param adding    true if the album is being favorited, false otherwise
         */
        public AlbumFavoriteTask(long albumId, String albumName, boolean adding) {
            this.albumId = albumId;
            this.albumName = albumName;
            this.adding = adding;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {
            // Stays SUCCESS unless the facade throws a DeezerException, whose error enum then
            // replaces it.
            DeezerErrorCode deezerErrorCode = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                if (adding) {
                    result = deezerManager.addFavorite(albumId, DeezerMediaType.ALBUM);
                } else {
                    result = deezerManager.removeFavorite(albumId, DeezerMediaType.ALBUM);
                }
            } catch (DeezerException e) {
                e.printStackTrace();
                deezerErrorCode = e.getErrorEnum();
            }
            return deezerErrorCode;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode result) {
            // Removed first, whatever the outcome, so a finished task never lingers in the map.
            pendingTasks.remove(buildUpdateKey(albumId));

            Context context = (Context) contextRef.get();
            // Created only while the context lives; every branch that sends a broadcast also
            // requires a non-null context.
            LocalBroadcastManager broadcastReceiver = context != null ? LocalBroadcastManager.getInstance(context) : null;
            Intent broadcastIntent;
            if (result == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                // Runs after any successful call, add or remove, even when the context is gone.
                DeezerSingleton.getInstance().getManager().add("FavoriteAlbumsFragment");
                if (adding && context != null) {
                    // this.result is the service's boolean; the bare result is the error code
                    // parameter.
                    if (this.result) {
                        Toast.makeText(context, String.format(albumAddedToast, albumName), Toast.LENGTH_SHORT).show();
                    } else {
                        // A false answer to an add call leads to an alert dialog request carrying
                        // the album name as title, the formatted message and the positive button
                        // text.
                        broadcastIntent = new Intent();
                        broadcastIntent.putExtra("alert_dialog_title", albumName);
                        broadcastIntent.putExtra("alert_dialog_message", String.format(alertMessage, albumName));
                        broadcastIntent.putExtra("alert_dialog_positive_button_text", context.getString(StringResourceIds.alertDialogPositiveButton));
                        broadcastIntent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_ALREADY_FAVORITED);
                        broadcastIntent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
                        broadcastReceiver.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // This branch also covers an add whose context is gone; the context check
                    // makes that case silent, as is a removal that returned false.
                    if (context != null && this.result) {
                        Toast.makeText(context, String.format(albumRemovedToast, albumName), Toast.LENGTH_SHORT).show();
                        broadcastIntent = new Intent();
                        // Listeners for this action can reload the favorite albums list after a
                        // removal.
                        broadcastIntent.setAction("com.solrovia.garrabex.deezer.update_favorite_albums");
                        broadcastReceiver.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                if (context != null) {
                    // Any non-success code shows the same generic message; the specific code is
                    // not shown.
                    Toast.makeText(context, failureMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
