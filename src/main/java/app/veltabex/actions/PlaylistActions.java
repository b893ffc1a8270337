/*
 * Runs playlist operations for the Veltabex screens: loading all of a playlist's tracks and
 * sending them to the active zone, subscribing or unsubscribing, reading the subscription state
 * into a menu item, and opening playlist screens. Each background operation is a PlaylistTaskBase
 * subclass started by a public method, which registers the task before executing it. Its
 * onPostExecute handler drops that entry and reports through toasts, local broadcasts or the menu
 * item. PlaylistTracksTask goes through the same ZonePairing steps as AddTrackTask, then pages
 * through the playlist before handing the tracks over. The open methods only broadcast intents.
 */
package app.veltabex.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import app.pririlor.PlaybackDirection;
import app.pririlor.VeltabexSessionManager;
import app.pririlor.SearchHistory;
import app.pririlor.SubscriptionAction;

import util.ArrayUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zone.control.ZonePairing;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts Veltabex playlist tasks in the background and keeps each running one in playlistTasks under
 * a string key, so cancelAll can stop them later.
 */
public class PlaylistActions {
    /**
     * Built once from the constructor's Context and used by openPlaylistEditor and the playback
     * failure broadcast; openPlaylist and openPlaylistById use the navigator passed to them
     * instead.
     */
    private final LocalBroadcastManager navigator;
    /**
     * Keys come from the three builders below; a repeated key replaces the earlier task in the
     * map.
     */
    private final Map playlistTasks = new LinkedHashMap();
    private final VeltabexManager veltabexManager = VeltabexManager.getInstance();

    /**
     * Weak, so the handlers check for null before any toast.
     */
    private final WeakReference contextRef;
    private final String addedMessage;
    /**
     * Also serves as a menu title: updateMenuItem sets this or unsubscribeTitle on the item, and
     * toggleSubscription compares the chosen title with this one exactly.
     */
    private final String subscribeTitle;
    private final String unsubscribeTitle;
    private final String subscribeSuccessMessage;
    private final String unsubscribeSuccessMessage;
    /**
     * Formatted with the playlist name whenever a subscribe or unsubscribe fails.
     */
    private final String errorMessage;
    /**
     * Sent as the task title by openPlaylist; launchTaskTitle plays the same role for
     * openPlaylistById.
     */
    private final String playlistTaskTitle;
    private final String launchTaskTitle;

    /**
     * Includes the action, so a SUBSCRIBE and an UNSUBSCRIBE for the same playlist are held as
     * separate entries.
     */
    private String buildSubscriptionKey(String arg_id, SubscriptionAction arg_action) {
        return "veltabexPlaylistSubscription-" + arg_id + arg_action;
    }

    /**
     * Same prefix and shape as FavoriteActions.buildQueueKey, but filled with a playlist id rather
     * than a track title; the two classes keep separate maps.
     */
    private String buildQueueUpdateKey(String arg_id, PlaybackDirection arg_action) {
        return "veltabexQueueUpdate-" + arg_id + arg_action;
    }

    /**
     * Id only: one lookup task per playlist is tracked, and cancelSubscription searches for this
     * key.
     */
    private String buildLookupKey(String arg_id) {
        return "veltabexSubscriptionLookup-" + arg_id;
    }

    /**
     * Needs a Context with resources; it is used here for the strings and the navigator, and
     * afterwards only through contextRef.
     */
    public PlaylistActions(Context context) {
        Resources resources = context.getResources();

        contextRef = new WeakReference(context);
        addedMessage = resources.getString(R.string.added);
        subscribeTitle = resources.getString(R.string.subscribe_and_add_to_favorite_lbl);
        unsubscribeTitle = resources.getString(R.string.unsubscribe_and_remove_from_favorite_lbl);
        subscribeSuccessMessage = resources.getString(R.string.subscribe_successful_msg);
        unsubscribeSuccessMessage = resources.getString(R.string.unsubscribe_successful_msg);
        errorMessage = resources.getString(R.string.error_generic_msg);
        playlistTaskTitle = resources.getString(R.string.playlist_tracks);
        launchTaskTitle = resources.getString(R.string.play_or_enqueue_playlist_action);
        navigator = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Registered under the playlist id and direction; handleFetchResult removes the entry with the
     * same key.
     */
    public void addPlaylistTracks(String arg_playlist_id, String arg_playlist_name, String arg_playlist_image_url, PlaybackDirection arg_playback_direction) {
        PriorityAsyncTask task = new PlaylistTracksTask(arg_playlist_id, arg_playlist_name, arg_playlist_image_url, arg_playback_direction);

        playlistTasks.put(buildQueueUpdateKey(arg_playlist_id, arg_playback_direction), task);
        task.execute(new Void[0]);
    }

    /**
     * Stops only the MenuSubscriptionTask registered under buildLookupKey for this id;
     * SubscribeTask entries, keyed by buildSubscriptionKey, are not touched. An id with no entry
     * does nothing.
     */
    public void cancelSubscription(String arg_id) {
        if (playlistTasks.containsKey(buildLookupKey(arg_id))) {
            PlaylistTaskBase task = (PlaylistTaskBase) playlistTasks.get(buildLookupKey(arg_id));

            if (task != null) task.cancel2(true);
            playlistTasks.remove(buildLookupKey(arg_id));
        }
    }

    /**
     * Casts each entry to PlaylistTaskBase, which every task put in the map extends, then empties
     * the map.
     */
    public void cancelAll() {
        Iterator iter = playlistTasks.values().iterator();

        while (iter.hasNext()) {
            ((PlaylistTaskBase) iter.next()).cancel2(true);
        }
        playlistTasks.clear();
    }

    private abstract class PlaylistTaskBase extends PriorityAsyncTask {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Asks the receiver of launch_playlist_task to start from a bare id, with task type 1 and
     * launchTaskTitle; openPlaylist sends the same action with type 0 and a full Playlist.
     */
    public void openPlaylistById(String playlistIdToSend, LocalBroadcastManager navigator) {
        Intent intent = new Intent("com.solrovia.garrabex.veltabex.launch_playlist_task");

        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_id", playlistIdToSend);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_task_type", 1);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_task_title", launchTaskTitle);
        navigator.sendBroadcast(intent);
    }

    public void openPlaylistEditor(String arg_playlist_id, String arg_playlist_name) {
        Intent intent = new Intent();

        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_id", arg_playlist_id);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_name", arg_playlist_name);
        intent.setAction("com.solrovia.garrabex.veltabex.playlist_contents_edit_fragment");
        navigator.sendBroadcast(intent);
    }

    /**
     * The task holds the item only weakly, and enables and retitles it only after a successful
     * lookup; until then this method leaves the item as it is.
     */
    public void checkSubscriptionMenuItem(String arg_playlist_id, MenuItem arg_menu_item) {
        PriorityAsyncTask task = new MenuSubscriptionTask(arg_playlist_id, arg_menu_item);

        playlistTasks.put(buildLookupKey(arg_playlist_id), task);
        task.execute(new Void[0]);
    }

    public void openPlaylist(Playlist playlist, LocalBroadcastManager navigator) {
        Intent intent = new Intent("com.solrovia.garrabex.veltabex.launch_playlist_task");

        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist", playlist);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_task_type", 0);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.playlist_task_title", playlistTaskTitle);
        navigator.sendBroadcast(intent);
    }

    /**
     * The title is compared exactly, case included, against subscribeTitle, so a title that
     * differs only in case also leads to UNSUBSCRIBE.
     */
    public void toggleSubscription(String arg_playlist_id, String arg_playlist_name, String arg_selected_menu_item_title) {
        final SubscriptionAction sub_action;
        PriorityAsyncTask task;

        if (arg_selected_menu_item_title.equals(subscribeTitle)) {
            sub_action = SubscriptionAction.SUBSCRIBE;
        } else {
            // assume it was unsubscribe.
            sub_action = SubscriptionAction.UNSUBSCRIBE;
        }

        task = new SubscribeTask(arg_playlist_id, arg_playlist_name, sub_action);
        // Keyed by id and action, so handleSubscriptionResult removes this entry but
        // cancelSubscription does not.
        playlistTasks.put(buildSubscriptionKey(arg_playlist_id, sub_action), task);
        task.execute(new Void[0]);
    }

    /**
     * Loads every track of one playlist, tags each with the playlist as its container and hands
     * the list to the active zone; pairing works as in AddTrackTask.
     */
    private class PlaylistTracksTask extends PlaylistTaskBase implements ZonePairing.CancelSignal {
        private final String playlistId;
        private final String playlistName;
        private final String artworkUrl;
        private final PlaybackDirection queueAction;
        /**
         * Grows across pages; it stays null when the first page is empty, which handleFetchResult
         * treats as a failure.
         */
        private TrackDataSet loadedTracks;
        private ZoneId session;
        /**
         * Kept so the failure broadcast can carry the exception itself, not just its code.
         */
        private VeltabexException fetchError;
        /**
         * Set once pairing was attempted for this run; with a non-null session it makes
         * handleFetchResult unpair after INVALID_REQUEST.
         */
        private boolean needsSession;

        public PlaylistTracksTask(String playlistId, String playlistName, String artworkUrl, PlaybackDirection queueAction) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.artworkUrl = artworkUrl;
            this.queueAction = queueAction;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleFetchResult((VeltabexErrorCode) result);
        }

        /**
         * Delegates to the base class; ZonePairing.waitForPairing gets this task as its
         * CancelSignal.
         */
        @Override
        public boolean isCancelled() {
            return super.isCancelled();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            VeltabexErrorCode result = this.fetchAndQueueTracks((Void[]) args);

            return result;
        }

        /**
         * Starts pairing for the session manager's device, if there is one, and records the
         * outcome in needsSession and session for fetchAndQueueTracks.
         */
        @Override
        protected void onPreExecute2() {
            DeviceGroup device;

            super.onPreExecute2();
            device = VeltabexSessionManager.getInstance().getDevice();
            if (device != null) {
                needsSession = true;
                session = ZonePairing.pairDevice(device);
            }
        }

        protected VeltabexErrorCode fetchAndQueueTracks(Void... args) {
            VeltabexErrorCode result;
            // pairDevice failed in onPreExecute2 and session is null, so handleFetchResult has
            // nothing to unpair.
            if (needsSession && session == null)
                return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;

            if (needsSession) {
                VeltabexSessionManager handoff;
                DeviceGroup device;

                handoff = VeltabexSessionManager.getInstance();
                device = handoff.getDevice();
                // Reads the device again; a null device or a failed wait ends the run, and after a
                // confirmed wait the stored session is cleared.
                if (device == null || !ZonePairing.waitForPairing(session, device, this))
                    return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
                handoff.setSession(null, null);
            } else if (GarraBexController.getInstance().requiresPairing(session = ApplicationSingleton.getInstance().getActiveZone())) {
                if (!ZonePairing.waitForPairing(session, null, this)) {
                    // Marks the active zone for unpairing in handleFetchResult, because this
                    // failure path also returns INVALID_REQUEST.
                    needsSession = true;
                    return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
                }
            }

            // currentPage counts the tracks loaded so far and is passed as the third argument of
            // each fetch; pageTotal is the total reported by the latest merged set; 50 is passed
            // as the last argument every time.
            int currentPage = 0;
            int pageTotal = 0;
            int totalSize = 50;
            TrackDataSet currentItems;

            result = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                // fetch pages until every track of the playlist has been loaded or a page comes back empty
                do {
                    Playlist playlist;
                    playlist = veltabexManager.getPlaylistWithExtras(playlistId, VeltabexTypes.PlaylistExtra.EXTRA_TRACKS, currentPage, totalSize);
                    currentItems = playlist.getTrackDataSet();
                    // A missing or empty page ends the loop at once, even when fewer than
                    // pageTotal tracks are loaded.
                    if (currentItems == null || currentItems.getItems() == null || currentItems.getItems().length == 0)
                        break;
                    if (currentItems != null) {
                        if (loadedTracks != null) {
                            // Merges into a new set that takes its total and offset from the
                            // newest page, with the items ArrayUtils.concat gets: the loaded items
                            // first, then the new ones.
                            TrackDataSet tempItems = new TrackDataSet();
                            tempItems.setTotal(currentItems.getTotal());
                            tempItems.setOffset(currentItems.getOffset());
                            tempItems.setItems(ArrayUtils.concat(loadedTracks.getItems(), currentItems.getItems()));
                            loadedTracks = tempItems;
                        } else {
                            loadedTracks = currentItems;
                        }
                        pageTotal = loadedTracks.getTotal();
                        Track[] itemsArray = loadedTracks.getItems();
                        if (itemsArray != null) {
                            // Example: a playlist reporting total 120 whose fetches return 50, 50
                            // and 20 tracks moves currentPage to 50, 100 and 120, and the loop
                            // stops when 120 is no longer below 120.
                            currentPage = itemsArray.length;
                        } else {
                            currentPage = 0;
                        }
                    }
                } while (currentPage < pageTotal);

                // Also reached when no page had tracks; loadedTracks is then null, no playback
                // call is made, and result stays SUCCESS.
                if (loadedTracks != null && loadedTracks.getItems() != null) {
                    Iterator iter;

                    iter = Arrays.asList(loadedTracks.getItems()).iterator();
                    while (iter.hasNext()) {
                        Track track = (Track) iter.next();
                        // Each track is stamped with the playlist's name, id, artwork URL and the
                        // PLAYLIST content type before it is handed over, which changes the Track
                        // objects held in loadedTracks.
                        track.setContainerName(playlistName);
                        track.setContainerId(playlistId);
                        track.setContentTypeString(PlayerContentType.PLAYLIST.getValue());
                        track.setContainerImageUrl(artworkUrl);
                    }
                    if (queueAction == PlaybackDirection.NEXT) {
                        veltabexManager.playTracks(Arrays.asList(loadedTracks.getItems()), ApplicationSingleton.getInstance().getActiveZone());
                    } else {
                        veltabexManager.enqueueTracks(Arrays.asList(loadedTracks.getItems()), ApplicationSingleton.getInstance().getActiveZone());
                    }
                }
            } catch (VeltabexException e) {
                // An exception from any fetch or from the final play or enqueue call lands here;
                // tracks already loaded stay in loadedTracks, but the run is reported as failed.
                result = e.getErrorEnum();
                fetchError = e;
            }

            return result;
        }

        /**
         * Runs from onPostExecute. Frees a zone this task paired when the run ended in
         * INVALID_REQUEST, the code both pairing failures return.
         */
        protected void handleFetchResult(VeltabexErrorCode result) {
            if (needsSession && result == VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST && session != null)
                ZonePairing.unpairZone(session);

            playlistTasks.remove(buildQueueUpdateKey(playlistId, queueAction));
            // Success needs both the SUCCESS code and at least one page of tracks; SUCCESS with an
            // empty playlist falls through to the failure broadcast.
            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS && loadedTracks != null) {
                Context context = (Context) contextRef.get();

                if (context != null) {
                    Toast.makeText(context, String.format(addedMessage, playlistName), Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent intent = new Intent();

                intent.setAction("com.solrovia.garrabex.veltabex.now_playing_failure");
                // Pairing failures and an empty playlist send the failure broadcast without this
                // extra, because only a caught exception sets fetchError.
                if (fetchError != null) {
                    intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", fetchError);
                }
                navigator.sendBroadcast(intent);
            }
        }
    }

    /**
     * Subscribes to or unsubscribes from one playlist and reports the outcome by toast, plus a
     * broadcast after an unsubscribe.
     */
    private class SubscribeTask extends PlaylistTaskBase {
        private final String playlistId;
        private final String playlistName;
        private final SubscriptionAction action;
        /**
         * Holds the boolean returned by subscribeToPlaylist or unsubscribeFromPlaylist, whichever
         * ran; handleSubscriptionResult reports success only when it is true.
         */
        private boolean subscribed;

        public SubscribeTask(String playlistId, String playlistName, SubscriptionAction action) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.action = action;
        }

        @Override
        protected void onPostExecute(Object cancelResult) {
            this.handleSubscriptionResult((VeltabexErrorCode) cancelResult);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            VeltabexErrorCode result = this.toggleSubscriptionRemote((Void[]) args);

            return result;
        }

        /**
         * A VeltabexException becomes the error code and leaves subscribed false.
         */
        protected VeltabexErrorCode toggleSubscriptionRemote(Void... args) {
            VeltabexErrorCode result = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                switch (action) {
                    case SUBSCRIBE:
                        subscribed = veltabexManager.subscribeToPlaylist(playlistId);
                        break;
                    case UNSUBSCRIBE:
                        subscribed = veltabexManager.unsubscribeFromPlaylist(playlistId);
                        break;
                }
            } catch (VeltabexException e) {
                e.printStackTrace();
                result = e.getErrorEnum();
            }
            return result;
        }

        protected void handleSubscriptionResult(VeltabexErrorCode result) {
            playlistTasks.remove(buildSubscriptionKey(playlistId, action));
            // Recorded in SearchHistory before the result is checked, so this also happens on
            // failure.
            SearchHistory.getInstance().add("PlaylistsFragment");

            Context context = (Context) contextRef.get();
            LocalBroadcastManager navigator = LocalBroadcastManager.getInstance(context);
            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {
                // A SUCCESS code with subscribed false gives no toast and no broadcast.
                if (context != null && subscribed) {
                    switch (action) {
                        case SUBSCRIBE: {
                            Toast.makeText(context, String.format(subscribeSuccessMessage, playlistName), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case UNSUBSCRIBE: {
                            Intent intent = new Intent();

                            // Sent only while the Context is reachable, because it sits inside the
                            // context check.
                            intent.setAction("com.solrovia.garrabex.veltabex.unsubscribe_playlist_success");
                            navigator.sendBroadcast(intent);
                            Toast.makeText(context, String.format(unsubscribeSuccessMessage, playlistName), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
            } else if (context != null) {
                // Any error code, for either action, shows the same generic message with the
                // playlist name.
                Toast.makeText(context, String.format(errorMessage, playlistName), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Looks up whether the user is subscribed to one playlist and titles the menu item with the
     * action that is still open.
     */
    private class MenuSubscriptionTask extends PlaylistTaskBase {
        /**
         * Weak, so a menu item that is gone before the lookup finishes is simply not updated.
         */
        private final WeakReference menuItemRef;
        private final String playlistId;
        private boolean subscribed;

        public MenuSubscriptionTask(String playlistId, MenuItem itemRef) {
            menuItemRef = new WeakReference(itemRef);
            this.playlistId = playlistId;
        }

        @Override
        protected void onPostExecute(Object cancelResult) {
            this.updateMenuItem((VeltabexErrorCode) cancelResult);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            VeltabexErrorCode result = this.fetchSubscriptionState((Void[]) args);

            return result;
        }

        protected VeltabexErrorCode fetchSubscriptionState(Void... args) {
            VeltabexErrorCode result = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                subscribed = veltabexManager.isSubscribedToPlaylist(playlistId);
            } catch (VeltabexException e) {
                e.printStackTrace();
                result = e.getErrorEnum();
            }

            return result;
        }

        /**
         * Removes its lookup entry first. Then, only on SUCCESS with the item still reachable, it
         * enables the item and titles it for the opposite action: subscribed true gives
         * unsubscribeTitle, and false gives subscribeTitle. On an error, the item keeps its
         * current state.
         */
        protected void updateMenuItem(VeltabexErrorCode result) {
            playlistTasks.remove(buildLookupKey(playlistId));
            MenuItem item = (MenuItem) menuItemRef.get();

            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS && item != null) {
                item.setEnabled(true);
                item.setTitle(subscribed ? unsubscribeTitle : subscribeTitle);
            }
        }
    }
}
