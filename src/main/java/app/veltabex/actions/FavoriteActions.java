/*
 * Runs favorite and queue actions for Veltabex tracks chosen from UI menus, and turns their
 * outcomes into toasts and local broadcasts. queueTrack, and toggleFavorite for a recognised menu
 * title, each build a PriorityAsyncTask, register it in favoriteTasks under a string key and
 * execute it. The task's remote call runs in doInBackground, and its result handler removes that
 * same key, so entries drop out as tasks finish and cancelAll reaches the rest. AddTrackTask may
 * first pair the session manager's device or the active zone through ZonePairing, and it unpairs
 * when the run ends in INVALID_REQUEST. The three navigation methods only send intents through the
 * LocalBroadcastManager they are given.
 */
package app.veltabex.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import app.veltabex.playlist.AddItemType;
import app.playback.CheckResult;
import app.pririlor.PlaybackDirection;
import app.pririlor.VeltabexSessionManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Artist;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zone.control.ZonePairing;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FavoriteActions {
    /**
     * Running tasks by key: queue tasks go under buildQueueKey(title, direction) and favorite
     * tasks under buildFavoriteKey(track id). Putting a second task under a key already present
     * replaces the first entry, so cancelAll then only reaches the newer task.
     */
    private final Map favoriteTasks = new LinkedHashMap();
    /**
     * Shared manager instance used by every task for the remote add, remove, play and enqueue
     * calls.
     */
    private VeltabexManager veltabexManager = VeltabexManager.getInstance();

    // favorite messages
    private final String addToFavoriteLabel;
    /**
     * Shown both when an add call returns false and when an add ends in an error code.
     */
    private final String addFailedMessage;
    private final String addedMessage;
    /**
     * toggleFavorite compares the chosen menu title, ignoring case, with this label and with
     * addToFavoriteLabel to pick the action.
     */
    private final String removeFromFavoriteLabel;
    private final String removedMessage;

    // track messages
    private final String trackAddedMessage;
    private final String favoriteUnavailableMessage;

    /**
     * Held weakly so pending tasks do not keep the Context reachable; each result handler reads it
     * at the end and skips its toast when it has been cleared.
     */
    private final WeakReference contextRef;

    /**
     * Chosen once in toggleFavorite, then switched on twice in FavoriteTask: once for the remote
     * call and once for choosing the messages.
     */
    enum FavoriteAction {
        ADD_TO_FAVORITE, DELETE_FROM_FAVORITE
    }

    /**
     * Keyed by track id only, so an add and a remove for the same id share one map entry.
     */
    private String buildFavoriteKey(String arg_id) {
        return "veltabexFavoriteUpdate-" + arg_id;
    }

    /**
     * Keyed by track title plus direction, so queuing one title as NEXT and as another direction
     * gives two entries; handleQueueResult rebuilds this key to remove its own entry.
     */
    private String buildQueueKey(String arg_id, PlaybackDirection arg_action) {
        return "veltabexQueueUpdate-" + arg_id + arg_action;
    }

    /**
     * Reads every message string once up front, so the result handlers need the Context only for
     * showing toasts.
     */
    public FavoriteActions(Context context) {
        Resources resources = context.getResources();

        // The Favorites messages.
        addToFavoriteLabel = resources.getString(R.string.add_to_favorite_lbl);
        addFailedMessage = resources.getString(R.string.favorites_add_to_my_music_failed_msg);
        addedMessage = resources.getString(R.string.favorite_added_message);
        removeFromFavoriteLabel = resources.getString(R.string.remove_from_favorite_lbl);
        removedMessage = resources.getString(R.string.favorite_removed_message);

        // track messages.
        trackAddedMessage = resources.getString(R.string.added);
        favoriteUnavailableMessage = resources.getString(R.string.garrabex_veltabex_favorite_unavailable_address);
        contextRef = new WeakReference(context);
    }

    /**
     * Common base that gives every favorite and queue task priority 4; cancelAll casts each map
     * value to this type.
     */
    private abstract class FavoriteTaskBase extends PriorityAsyncTask {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Requests the add-to-playlist dialog by local broadcast; the is_album extra carries
     * AddItemType.TRACK rather than a boolean.
     */
    public void showAddToPlaylistDialog(String arg_track_id, String arg_track_name, LocalBroadcastManager arg_navigator) {
        Intent intent = new Intent();

        intent.putExtra("com.solrovia.garrabex.veltabex.extra.track_id", arg_track_id);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.name", arg_track_name);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.is_album", AddItemType.TRACK);
        intent.setAction("com.solrovia.garrabex.veltabex.add_to_playlist_dialogfragment");
        arg_navigator.sendBroadcast(intent);
    }

    /**
     * The entry is put before execute, so cancelAll can reach the task as soon as it is started;
     * handleQueueResult removes it with the same key built from track.getTitle().
     */
    public void queueTrack(Track track, PlaybackDirection arg_queue_action) {
        PriorityAsyncTask task = new AddTrackTask(track, arg_queue_action);

        this.favoriteTasks.put(this.buildQueueKey(track.getTitle(), arg_queue_action), task);
        task.execute(new Void[0]);
    }

    /**
     * Calls cancel2(true) on every registered task, then empties the map; any later remove of one
     * of those keys is then a no-op.
     */
    public void cancelAll() {
            Iterator iter = favoriteTasks.values().iterator();

            while (iter.hasNext())
                ((FavoriteTaskBase)iter.next()).cancel2(true);
        favoriteTasks.clear();
    }

    /**
     * Plays or enqueues one track on the active zone, first pairing the device from
     * VeltabexSessionManager when there is one. The task is also the cancel signal for
     * waitForPairing.
     */
    private class AddTrackTask extends FavoriteTaskBase implements ZonePairing.CancelSignal {
        private final PlaybackDirection queueAction;
        private final Track track;
        /**
         * Set when this task pairs, or tries to pair, a zone; together with a non-null session it
         * makes handleQueueResult unpair after an INVALID_REQUEST.
         */
        private boolean needsSession;
        /**
         * Holds either the zone paired from the session manager's device in onPreExecute2, or the
         * active zone that queueTrackRemote checks for pairing; it is null when pairDevice failed.
         */
        private ZoneId session;

        public AddTrackTask(Track arg_track, PlaybackDirection arg_queue_action) {
            queueAction = arg_queue_action;
            track = arg_track;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleQueueResult((VeltabexErrorCode) result);
        }

        /**
         * Delegates to the base class; waitForPairing receives this task as its CancelSignal and
         * can check this state while it waits.
         */
        @Override
        public boolean isCancelled() {
            return super.isCancelled();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return this.queueTrackRemote((Void[]) args);
        }

        /**
         * Starts pairing for the session manager's device, if there is one; queueTrackRemote reads
         * the needsSession and session values set here to decide how to continue.
         */
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            DeviceGroup device = VeltabexSessionManager.getInstance().getDevice();
            if (device != null) {
                needsSession = true;
                session = ZonePairing.pairDevice(device);
            }
        }

        /**
         * Three pairing paths come before playback. A failed pairDevice (needsSession with a null
         * session) returns INVALID_REQUEST at once. A paired device is waited on and, once
         * confirmed, the session manager's session is cleared. Otherwise the active zone becomes
         * the session and is waited on only if the controller says it requires pairing.
         */
        protected VeltabexErrorCode queueTrackRemote(Void... args) {
            if (needsSession && session == null)
                return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
            else if (needsSession) {
                VeltabexSessionManager handoff;
                DeviceGroup device;

                handoff = VeltabexSessionManager.getInstance();
                device = handoff.getDevice();
                // The device is read again here; a null device or a failed wait ends the run with
                // INVALID_REQUEST.
                if (device == null || !ZonePairing.waitForPairing(session, device, this))
                    return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
                handoff.setSession(null, null);
            } else if (GarraBexController.getInstance().requiresPairing(session = ApplicationSingleton.getInstance().getActiveZone())) {
                if (!ZonePairing.waitForPairing(session, null, this)) {
                    // Marks the active zone so that handleQueueResult calls unpairZone on it for
                    // this failure.
                    needsSession = true;
                    return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
                }
            }
            // No VeltabexException handling here. NEXT enqueues and other directions play the track
            // now; any CheckResult other than NO_ERROR is reported as PLAYBACK_RESTRICTION.
            CheckResult result = CheckResult.NO_ERROR;
            // A null track skips both calls and leaves NO_ERROR, which maps to SUCCESS below.
            if(track != null) {
                if (queueAction == PlaybackDirection.NEXT) {
                    result = veltabexManager.enqueueTrack(track,
                            ApplicationSingleton.getInstance().getActiveZone());
                } else {
                    result = veltabexManager.playTrack(track,
                            ApplicationSingleton.getInstance().getActiveZone());
                }
            }

            return result == CheckResult.NO_ERROR ? VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS : VeltabexErrorCode.GARRABEX_VELTABEX_PLAYBACK_RESTRICTION;
        }

        protected void handleQueueResult(VeltabexErrorCode result) {
            // Unpairs only when this task took part in pairing and the run ended in
            // INVALID_REQUEST; a failed pairDevice leaves session null, so there is nothing to
            // unpair.
            if (needsSession && result == VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST && session != null)
                ZonePairing.unpairZone(session);

            favoriteTasks.remove(buildQueueKey(track.getTitle(), queueAction));
            // Only success gives feedback, with the title formatted into the added message;
            // PLAYBACK_RESTRICTION and INVALID_REQUEST end without a message.
            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {
                Context context = (Context) contextRef.get();

                if (context != null) {
                    Toast.makeText(context, String.format(trackAddedMessage, track.getTitle()), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void openAlbum(Track item, LocalBroadcastManager navigator) {
        Intent intent = new Intent();

        intent.putExtra("com.solrovia.garrabex.veltabex.extra.track", item);
        intent.setAction("com.solrovia.garrabex.veltabex.album_contents_fragment");
        navigator.sendBroadcast(intent);
    }

    public void openArtist(Artist artist, LocalBroadcastManager navigator) {
        Intent intent = new Intent();

        intent.putExtra("com.solrovia.garrabex.veltabex.extra.artist", artist);
        intent.setAction("com.solrovia.garrabex.veltabex.artist_contents_fragment");
        navigator.sendBroadcast(intent);
    }

    /**
     * The action comes from the menu title, compared with both labels while ignoring case; a title
     * that matches neither label starts no task and registers nothing.
     */
    public void toggleFavorite(String arg_track_id, String arg_track_name, String arg_selected_menu_item_title) {
        final FavoriteAction fav_action;

        if (arg_selected_menu_item_title.equalsIgnoreCase(addToFavoriteLabel)) {
            fav_action = FavoriteAction.ADD_TO_FAVORITE;
        } else if (arg_selected_menu_item_title.equalsIgnoreCase(removeFromFavoriteLabel)) {
            fav_action = FavoriteAction.DELETE_FROM_FAVORITE;
        } else {
            return;
        }

        PriorityAsyncTask task = new FavoriteTask(arg_track_id, arg_track_name, fav_action);

        favoriteTasks.put(this.buildFavoriteKey(arg_track_id), task);
        task.execute(new Void[0]);
    }

    /**
     * Adds or removes one track in the user's favorite tracks, then reports the outcome when the
     * remote call returns.
     */
    private class FavoriteTask extends FavoriteTaskBase {
        private final String trackId;
        private final String trackName;
        private FavoriteAction favoriteAction;
        /**
         * Result of the add or remove call; it keeps its default false when the call threw.
         */
        private boolean succeeded;

        public FavoriteTask(String arg_id, String arg_name, FavoriteAction arg_fav_action) {
            trackId = arg_id;
            trackName = arg_name;
            favoriteAction = arg_fav_action;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleFavoriteResult((VeltabexErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return this.updateFavoriteRemote((Void[]) args);
        }

        /**
         * A VeltabexException becomes the error code and leaves succeeded false.
         */
        protected VeltabexErrorCode updateFavoriteRemote(Void... args) {
            VeltabexErrorCode result = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                switch (favoriteAction) {
                    case ADD_TO_FAVORITE:
                        succeeded = veltabexManager.addFavorite(trackId, VeltabexTypes.FavoriteType.USER_FAVORITES_TRACKS);
                        break;
                    case DELETE_FROM_FAVORITE:
                        succeeded = veltabexManager.removeFavorite(trackId, VeltabexTypes.FavoriteType.USER_FAVORITES_TRACKS);
                        break;
                }
            } catch (VeltabexException e) {
                e.printStackTrace();
                result = e.getErrorEnum();
            }
            return result;
        }

        /**
         * Removes its map entry first, then branches on the error code and the action. Example: an
         * ADD that returns SUCCESS with succeeded false shows addFailedMessage, the same toast as
         * an ADD that threw.
         */
        protected void handleFavoriteResult(VeltabexErrorCode result) {
            favoriteTasks.remove(buildFavoriteKey(trackId));
            Context context = (Context) contextRef.get();
            LocalBroadcastManager navigator = LocalBroadcastManager.getInstance(context);
            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {
                // Adds FavoritesTracksFragment to the session history on every successful call,
                // whether or not succeeded is true.
                VeltabexSessionManager.getInstance().getHistory().add("FavoritesTracksFragment");
                switch (favoriteAction) {
                    case ADD_TO_FAVORITE: {
                        if (context != null) {
                            if (succeeded) {
                                Toast.makeText(context, String.format(addedMessage, trackName), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();

                                intent.setAction("com.solrovia.garrabex.veltabex.update_favorite_tracks");
                                // Tells listeners to reload the favorite tracks; for an add, this
                                // is sent only while the Context is still reachable, because it
                                // sits inside that check.
                                navigator.sendBroadcast(intent);
                            } else {
                                Toast.makeText(context, addFailedMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }
                    case DELETE_FROM_FAVORITE: {
                        // A removal that returns false shows nothing, unlike an add that returns
                        // false.
                        if (succeeded) {
                            if (context != null)
                                Toast.makeText(context, String.format(removedMessage, trackName), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();

                            intent.setAction("com.solrovia.garrabex.veltabex.update_favorite_tracks");
                            navigator.sendBroadcast(intent);
                        }
                        break;
                    }
                }
            } else {
                // Only a failed add is reported; a failed remove leaves no message.
                switch (favoriteAction) {
                    case ADD_TO_FAVORITE: {
                        if (context != null)
                            Toast.makeText(context, addFailedMessage, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    }
}
