/*
 * Adds or removes a Deezer artist or an artist radio from the user's favorites, picked by the
 * label a button shows, and reports the outcome by toast or local broadcast. toggleArtistFavorite
 * decides add or remove, stores an ArtistRadioFavoriteTask in pendingTasks under the pid's key,
 * and starts it. The isArtist flag passed in chooses throughout both the media type sent to
 * DeezerServiceFacade, ARTIST or RADIO, and which of each pair of strings is shown. On completion
 * the task removes its entry, then shows a toast, requests an alert dialog, or asks listeners to
 * refresh the artist or radio list. All feedback needs the weakly held context to still be
 * reachable.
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
 * Helper class to handle favoriting of Deezer artists / artist radios.
 */

public class ArtistRadioFavorites {
    /**
     * Weak so a pending task does not keep the context alive; read with a cast in onPostExecute.
     */
    private final WeakReference contextRef;
    /**
     * Keyed by buildLookupKey(pid); a later toggle for the same pid replaces the earlier entry.
     */
    private final Map pendingTasks;
    private final String addLabel;
    private final String removeLabel;
    /**
     * Strings come in artist and radio pairs; isArtist picks one of each pair, and all but the two
     * failure messages are format patterns filled with the name.
     */
    private final String artistAddedToast;
    private final String radioAddedToast;
    private final String artistUpdateToast;
    private final String radioUpdateToast;
    private final String radioAlertMessage;
    private final String artistAlertMessage;
    private final String artistFailureMessage;
    private final String radioFailureMessage;
    /**
     * Set only in the constructor, unlike the other fields it is not final.
     */
    private DeezerServiceFacade deezerManager;

    /**
     * Helper class to handle favoriting of Deezer artists / artist radios.
     *
     * @param context context for retrieving strings
     */
    public ArtistRadioFavorites(Context context) {
        pendingTasks = new LinkedHashMap();
        contextRef = new WeakReference<>(context);
        deezerManager = DeezerServiceFacade.getInstance();
        Resources res = context.getResources();
        // The artist-specific add and remove labels; toggleArtistFavorite compares the title
        // against these exact strings.
        addLabel = res.getString(StringResourceIds.addArtistToFavorites);
        removeLabel = res.getString(StringResourceIds.removeArtistFromFavorites);
        artistAddedToast = res.getString(StringResourceIds.artistAddedToFavorites);
        radioAddedToast = res.getString(StringResourceIds.radioAddedToFavorites);
        artistUpdateToast = res.getString(StringResourceIds.artistRemovedFromFavorites);
        radioUpdateToast = res.getString(StringResourceIds.radioRemovedFromFavorites);
        artistAlertMessage = res.getString(StringResourceIds.artistAlreadyInFavorites);
        radioAlertMessage = res.getString(StringResourceIds.radioAlreadyInFavorites);
        artistFailureMessage = res.getString(StringResourceIds.artistFavoriteUpdateFailed);
        radioFailureMessage = res.getString(StringResourceIds.radioFavoriteUpdateFailed);
    }

    private String buildLookupKey(long pid) {
        // For example, pid 7 gives the key "deezerFavoriteUpdateId-7".
        return "deezerFavoriteUpdateId-" + pid;
    }

    /**
     * Toggle a given artist/radio's favorite status.
     *
     * @param title    the favorite button title, which identifies whether adding or removing a favorite
     * @param pid      the pid of the artist/radio
     * @param name     the name of the artist/radio
     * @param isArtist true if referring to a given artist, false for a given radio
     */
    public void toggleArtistFavorite(String title, long pid, String name, boolean isArtist) {
        boolean adding;
        // Exact, case-sensitive match; a null title throws NullPointerException.
        if (title.equals(addLabel)) {
            adding = true;
        } else if (title.equals(removeLabel)) {
            adding = false;
        } else {
            // A title matching neither label does nothing, with no task and no message.
            return;
        }
        ArtistRadioFavoriteTask task = new ArtistRadioFavoriteTask(pid, name, isArtist, adding);
        // Stored before execute so onPostExecute always finds the entry to remove.
        pendingTasks.put(buildLookupKey(pid), task);
        task.execute();
    }

    private abstract class ArtistRadioFavoriteBaseTask extends PriorityAsyncTask<Void, Void, DeezerErrorCode> {

        @Override
        protected int getPriority() {
            // Fixed priority reported to PriorityAsyncTask, the same value as the album helper.
            return 4;
        }
    }

    /**
     * Used to favorite/unfavorite a given artist/radio.
     */
    private class ArtistRadioFavoriteTask extends ArtistRadioFavoriteBaseTask {

        private final long artistId;
        private final boolean isAdding;
        private final boolean isArtist;
        private final String name;
        /**
         * Boolean returned by the facade, separate from the DeezerErrorCode parameter that
         * onPostExecute also names result.
         */
        private boolean result;


        /**
         * @param artistId the pid of the artist
         * @param name     the name of the artist/radio
         * @param isArtist true for an artist task, false for a radio task
         * @param isAdding true if adding favorite, false if removing
         */
        public ArtistRadioFavoriteTask(long artistId, String name, boolean isArtist, boolean isAdding) {
            this.artistId = artistId;
            this.name = name;
            this.isArtist = isArtist;
            this.isAdding = isAdding;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {
            // Stays SUCCESS unless the facade throws; the exception's error enum then becomes the
            // returned code.
            DeezerErrorCode deezerErrorCode = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                if (isAdding) {
                    // The same pid is sent as an ARTIST or a RADIO depending on isArtist, so the
                    // caller must pass the matching id.
                    if (isArtist) {
                        result = deezerManager.addFavorite(artistId, DeezerMediaType.ARTIST);
                    } else {
                        result = deezerManager.addFavorite(artistId, DeezerMediaType.RADIO);
                    }
                } else {
                    if (isArtist) {
                        result = deezerManager.removeFavorite(artistId, DeezerMediaType.ARTIST);
                    } else {
                        result = deezerManager.removeFavorite(artistId, DeezerMediaType.RADIO);
                    }
                }
            } catch (DeezerException e) {
                e.printStackTrace();
                deezerErrorCode = e.getErrorEnum();
            }
            return deezerErrorCode;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode result) {
            // Removed before any feedback, on both success and failure.
            pendingTasks.remove(buildLookupKey(artistId));
            Context context = (Context) contextRef.get();
            // Null when the context is gone; each path that broadcasts also checks the context
            // first.
            LocalBroadcastManager broadcastReceiver = context != null ? LocalBroadcastManager.getInstance(context) : null;
            Intent broadcastIntent;

            if (result == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                // Runs after every successful call, for artists and radios alike and whether or
                // not the context remains.
                DeezerSingleton.getInstance().getManager().add("FavoriteAlbumsFragment");
                if (isAdding && context != null) {
                    // this.result is the facade's boolean, not the error code parameter.
                    if (this.result) {
                        if (isArtist) {
                            Toast.makeText(context, String.format(artistAddedToast, name), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, String.format(radioAddedToast, name), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // When an add call returns false, an alert dialog request is broadcast
                        // with the name as title, a message chosen by isArtist, and the positive
                        // button text.
                        broadcastIntent = new Intent();
                        if (isArtist) {
                            broadcastIntent.putExtra("alert_dialog_message", String.format(artistAlertMessage, name));
                        } else {
                            broadcastIntent.putExtra("alert_dialog_message", String.format(radioAlertMessage, name));
                        }
                        broadcastIntent.putExtra("alert_dialog_title", name);
                        broadcastIntent.putExtra("alert_dialog_positive_button_text", context.getString(StringResourceIds.alertDialogPositiveButton));
                        broadcastIntent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_ALREADY_FAVORITED);
                        broadcastIntent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
                        broadcastReceiver.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached by removals and by adds whose context is gone; nothing happens
                    // unless the context lives and the removal returned true.
                    if (context != null && this.result) {
                        broadcastIntent = new Intent();
                        if (isArtist) {
                            Toast.makeText(context, String.format(artistUpdateToast, name), Toast.LENGTH_SHORT).show();
                            broadcastIntent.setAction("com.solrovia.garrabex.deezer.update_favorite_artists");
                        } else {
                            Toast.makeText(context, String.format(radioUpdateToast, name), Toast.LENGTH_SHORT).show();
                            broadcastIntent.setAction("com.solrovia.garrabex.deezer.update_favorite_radios");
                        }
                        // Sends update_favorite_artists or update_favorite_radios, matching the
                        // type just removed.
                        broadcastReceiver.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                // Failure shows the artist or radio message chosen by isArtist, never the specific
                // error code.
                if (context != null) {
                    if (isArtist) {
                        Toast.makeText(context, artistFailureMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, radioFailureMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
