/*
 * Backs the menu and button actions for Tidal playlists: looking up and toggling favorite status,
 * queueing every track of a playlist, and sending local broadcasts that ask other screens to open
 * the create, delete and add-to-playlist dialogs. Each long-running action is a PendingTask
 * subclass that a public method builds, stores in pendingTasks under a string key made from the
 * id, and executes. The task removes its own entry when its result is dispatched, and
 * cancelFavoriteLookup or cancelAllTasks cancel any entries still present. Views, the listener and
 * the context are reached through weak references, so a result that arrives after they are
 * collected skips their updates. Localised labels and messages are read once in the constructor
 * and shared by all tasks.
 */
package app.tidal.menu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.tidal2.ContentScope;
import app.tidal2.ItemType;
import app.tidal2.SkipDirection;
import app.tidal2.TidalManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.TidalSortField;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import util.ArrayUtils;
import util.StringUtils;
import listeners.TrackActionListener;
import app.zone.control.ZonePairing;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class TidalPlaylistMenuController {
    
    private final TidalApi tidalApi;
    /**
     * Held weakly; every toast checks for null first and is simply skipped once the context has
     * been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Together with removeFromFavoritesLabel this doubles as the expected menu title in
     * toggleFavoriteFromMenu, so a menu item must carry exactly one of these two texts (case
     * ignored) for a toggle to start.
     */
    private final String addToFavoritesLabel;
    private final String removeFromFavoritesLabel;
    private final String addedToFavoritesMessage;
    private final String removedFromFavoritesMessage;
    private final String playlistTracksAddedMessage;
    private final String playlistNotFoundMessage;
    /**
     * Raw map from key string to running task, in insertion order. A second put with the same key
     * replaces the stored reference without cancelling the earlier task, which then keeps running
     * untracked.
     */
    private final Map pendingTasks = new LinkedHashMap();
    
    /**
     * The context must be non-null here because its resources are read immediately; after this
     * only the weak reference is kept.
     */
    public TidalPlaylistMenuController(Context context) {
        this.tidalApi = TidalApi.getInstance();
        this.contextRef = new WeakReference<Context>(context);

        Resources res = context.getResources();
        this.addToFavoritesLabel = res.getString(StringResourceIds.addToFavoritesLabel);
        this.removeFromFavoritesLabel = res.getString(StringResourceIds.removeFromFavoritesLabel);
        this.addedToFavoritesMessage = res.getString(StringResourceIds.addedToFavoritesMessage);
        this.removedFromFavoritesMessage = res.getString(StringResourceIds.removedFromFavoritesMessage);
        this.playlistTracksAddedMessage = res.getString(StringResourceIds.playlistTracksAddedMessage);
        this.playlistNotFoundMessage = res.getString(StringResourceIds.playlistNotFoundMessage);
    }
    
    /**
     * For id "42" this yields "tidalFavoriteLookup-42", distinct from the update key so a lookup
     * and an update for one id occupy separate slots.
     */
    private String favoriteLookupKey(String trackId) {
        StringBuilder sb = new StringBuilder("tidalFavoriteLookup");
        sb.append("-");
        sb.append(trackId);

        return sb.toString();
    }
    
    /**
     * For id "42" this yields "tidalFavoriteUpdate-42"; both toggle methods share it, so a menu
     * toggle and a button toggle for one id overwrite each other's entry.
     */
    private String favoriteUpdateKey(String trackId) {
        StringBuilder sb = new StringBuilder("tidalFavoriteUpdate");
        sb.append("-");
        sb.append(trackId);

        return sb.toString();
    }

    /**
     * The play mode's string form is appended with no separator, so queueing the same playlist in
     * two different modes gives two distinct keys.
     */
    private String queueUpdateKey(String playlistId, SkipDirection playMode) {
        StringBuilder sb = new StringBuilder("tidalQueueUpdate");
        sb.append("-");
        sb.append(playlistId);
        sb.append(playMode);

        return sb.toString();
    }

    /**
     * Does nothing once the view has been collected; the button tasks use it to swap the progress
     * bar and the button in both directions.
     */
    private void setViewVisibility(WeakReference viewRef, int visibility) {
        View view = (View) viewRef.get();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
    
    /**
     * The menu item's current title decides the direction: the add label means add, the remove
     * label means remove.
     */
    public void toggleFavoriteFromMenu(String trackId, String trackName, MenuItem menuItem, TrackActionListener taListener, boolean disableTabSwitchToFavorites) {
        boolean add = true;
        String itemTitle = menuItem.getTitle().toString();
        if (itemTitle.equalsIgnoreCase(addToFavoritesLabel)) {
            add = true;
        } else if (itemTitle.equalsIgnoreCase(removeFromFavoritesLabel)) {
            add = false;
        } else {
            // A title matching neither label starts no task and leaves the session untouched.
            return;
        }
        
        PriorityAsyncTask updateTask = new FavoriteUpdateToastTask(trackId, add, trackName, taListener);
        pendingTasks.put(favoriteUpdateKey(trackId), updateTask);
        updateTask.execute(new Void[0]);
        
        // The FAVORITES scope is written into the TidalManager session under
        // "MyMusicPlaylistsFragment" at once, before the update task has finished and whatever its
        // outcome.
        if (!disableTabSwitchToFavorites) {
            TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.FAVORITES.toString());
        }
    }
    
    /**
     * currentlySelected is the button state before the tap; FavoriteUpdateButtonTask inverts it,
     * so a selected button leads to a removal.
     */
    public void toggleFavoriteFromButton(String trackId, String trackName, boolean currentlySelected, ImageButton favoriteButton, TrackActionListener taListener, ProgressBar indicator) {
        PriorityAsyncTask updateTask = new FavoriteUpdateButtonTask(trackId, currentlySelected, trackName, favoriteButton, taListener, indicator);
        pendingTasks.put(favoriteUpdateKey(trackId), updateTask);
        updateTask.execute(new Void[0]);
    }
    
    public void loadPlaylistTracks(String playlistId, String playlistName, String coverUrl, SkipDirection playMode, LocalBroadcastManager localBroadcastManager) {
        // The key includes playMode, so only a repeat request with the same id and mode replaces
        // this entry.
        PriorityAsyncTask queueTask = new PlaylistTracksLoadTask(playlistId, playlistName, coverUrl, playMode, localBroadcastManager);
        pendingTasks.put(queueUpdateKey(playlistId, playMode), queueTask);
        queueTask.execute(new Void[0]);
    }
    
    /**
     * Action shared by the create and delete dialog broadcasts; receivers tell them apart by the
     * task-type extra.
     */
    private String playlistTaskDialogTag() {
        return "com.solrovia.garrabex.tidal.my_music_playlist_task_dialog_fragment";
    }
    
    /**
     * Sends task type 0 with the create title; the three trailing arguments go into the uuid, name
     * and e-tag extras in that order, the same keys the delete dialog uses.
     */
    public void showCreatePlaylistDialog(Context context, String addVideoUuid, String addTrackUuid, String addTrackETag) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        
        Intent dialogIntent = new Intent();
        dialogIntent.setAction(playlistTaskDialogTag());
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_task_type", 0);
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_task_title", context.getResources().getString(StringResourceIds.createPlaylistTitle));
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", addVideoUuid);
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", addTrackUuid);
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag", addTrackETag);
        
        localBroadcastManager.sendBroadcast(dialogIntent);
    }
    
    /**
     * Sends task type 1 with the delete title and the playlist's uuid, name and e-tag on the
     * shared dialog action.
     */
    public void showDeletePlaylistDialog(Context context, String playlistUuid, String playlistName, String playlistETag) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        
        Intent dialogIntent = new Intent();
        dialogIntent.setAction(playlistTaskDialogTag());
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_task_type", 1);
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_task_title", context.getResources().getString(StringResourceIds.deletePlaylistTitle));
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlistUuid);
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", playlistName);
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag", playlistETag);
        
        localBroadcastManager.sendBroadcast(dialogIntent);
    }
    
    /**
     * The is_album extra carries the ordinal of ItemType.PLAYLIST as an int rather than a boolean.
     */
    public void showAddToPlaylistDialog(String id, String name, LocalBroadcastManager localBroadcastManager) {
        Intent dialogIntent = new Intent();
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.track_id", id);
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.track_name", name);
        dialogIntent.putExtra("com.solrovia.garrabex.tidal.extra.is_album", ItemType.PLAYLIST.ordinal());
        dialogIntent.setAction("com.solrovia.garrabex.tidal.my_music_add_to_playlist_dialog_fragment");
        
        localBroadcastManager.sendBroadcast(dialogIntent);
    }
    
    /**
     * The item stays disabled until a successful lookup re-enables it and sets its title; a null
     * item starts nothing.
     */
    public void startMenuFavoriteLookup(String trackId, MenuItem menuItem) {
        if (menuItem != null) {
            menuItem.setEnabled(false);
            PriorityAsyncTask lookupTask = new FavoriteLookupMenuTask(new WeakReference<MenuItem>(menuItem), trackId);
            pendingTasks.put(favoriteLookupKey(trackId), lookupTask);
            lookupTask.execute(new Void[0]);
        }
    }
    
    /**
     * Both views are required; if either is null no lookup is started and the button keeps its
     * current state.
     */
    public void startButtonFavoriteLookup(String trackId, ImageButton imageButton, ProgressBar progressBar) {
        if ((imageButton != null) && (progressBar != null)) {
            imageButton.setEnabled(false);
            PriorityAsyncTask lookupTask = new FavoriteLookupButtonTask(new WeakReference<ImageButton>(imageButton), new WeakReference<ProgressBar>(progressBar), trackId);
            pendingTasks.put(favoriteLookupKey(trackId), lookupTask);
            lookupTask.execute(new Void[0]);
        }
    }
    
    /**
     * Plain pass-through to the listener; no task or pending entry is involved.
     */
    public void forwardPlaylistSelection(String playlistId, String playlistName, String playlistETag, TrackActionListener taListener) {
        taListener.onPlaylistSelected(playlistId, playlistName, playlistETag);
    }
    
    /**
     * Only touches lookup tasks; update and queue tasks for the same id keep running.
     */
    public void cancelFavoriteLookup(String trackId) {
        if (pendingTasks.containsKey(favoriteLookupKey(trackId))) {
            // The stored value is cast to PendingTask, which every task put into the map extends.
            PriorityAsyncTask asyncTask = (PendingTask) pendingTasks.get(favoriteLookupKey(trackId));
            if (asyncTask != null) {
                asyncTask.cancel2(true);
            }
            pendingTasks.remove(favoriteLookupKey(trackId));
        }
    }

    /**
     * Cancels each task still tracked, then empties the map; tasks that already dispatched their
     * result have removed themselves and are not revisited.
     */
    public void cancelAllTasks() {
        for (PendingTask task : (Collection<PendingTask>) pendingTasks.values()) {
            task.cancel2(true);
        }
        pendingTasks.clear();
    }
    
    /**
     * Common base that gives every task in this controller priority 4.
     */
    private abstract class PendingTask extends PriorityAsyncTask {
        
        @Override
        protected int getPriority() {
            return 4;
        }
    }
    
    /**
     * Shared lookup flow: the background step sets isFavorite and a status, and dispatchResult
     * picks onSuccess or onFailure on that status.
     */
    private abstract class FavoriteLookupTask extends PendingTask {

        /**
         * Weak reference to the menu item or image button, cast back to the right type by each
         * subclass.
         */
        protected Object target;
        protected String key;
        /**
         * Written by the background step and only read in onSuccess, which runs after it.
         */
        protected boolean isFavorite;

        FavoriteLookupTask(Object target, String trackId) {
            this.target = target;
            this.key = trackId;
        }

        @Override
        protected void onPostExecute(Object result) {
            TidalResult resultStatus = (TidalResult) result;
            dispatchResult(resultStatus);
        }

        /**
         * A null or blank key, for example "   " which trims to empty, returns
         * GARRABEX_TIDAL_INVALID_PARAMS without calling the API.
         */
        protected TidalResult runInBackground(Void... params) {
            TidalResult status = TidalResult.SUCCESS;
            try {
                if ((key == null) || (key.trim().length() <= 0)) {
                    status = TidalResult.GARRABEX_TIDAL_INVALID_PARAMS;
                } else {
                    isFavorite = tidalApi.isFavoritePlaylist(key);
                }
            } catch (TidalException e) {
                // API failures are turned into their error enum, which routes dispatchResult to
                // onFailure.
                status = e.getErrorEnum();
            }

            return status;
        }

        /**
         * Default does nothing; the menu subclass keeps it, so after a failed lookup the menu item
         * stays disabled.
         */
        protected void onFailure() {

        }

        protected abstract void onSuccess();

        /**
         * Removes its own key before branching, so a later cancelFavoriteLookup for this id finds
         * no entry.
         */
        protected void dispatchResult(TidalResult status) {
            pendingTasks.remove(favoriteLookupKey(key));
            if (status == TidalResult.SUCCESS) {
                onSuccess();
            } else {
                onFailure();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
        }
    }
    
    private class FavoriteLookupMenuTask extends FavoriteLookupTask {
        
        public FavoriteLookupMenuTask(WeakReference<MenuItem> menuItemRef, String trackId) {
            super(menuItemRef, trackId);
        }

        /**
         * When isFavorite is true the title becomes the remove label, so the next
         * toggleFavoriteFromMenu on this item removes the favorite.
         */
        @Override
        protected void onSuccess() {
            MenuItem menuItem = ((WeakReference<MenuItem>) target).get();
            if (menuItem != null) {
                menuItem.setEnabled(true);
                menuItem.setTitle((isFavorite ? removeFromFavoritesLabel : addToFavoritesLabel));
            }
        }
    }

    private class FavoriteLookupButtonTask extends FavoriteLookupTask {

        private WeakReference<ProgressBar> progressRef;

        public FavoriteLookupButtonTask(WeakReference<ImageButton> imageButtonRef, WeakReference<ProgressBar> progressRef, String trackId) {
            super(imageButtonRef, trackId);
            this.progressRef = progressRef;
        }

        /**
         * Before the background work starts, the spinner is shown and the button hidden.
         */
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            setViewVisibility(progressRef, ProgressBar.VISIBLE);
            setViewVisibility((WeakReference) target, ProgressBar.INVISIBLE);
        }

        /**
         * Restores the button as it was, without changing its selected state or icon.
         */
        @Override
        protected void onFailure() {
            setViewVisibility(progressRef, ProgressBar.INVISIBLE);
            setViewVisibility((WeakReference) target, ProgressBar.VISIBLE);
        }

        /**
         * The icon and selected flag follow isFavorite; the progress bar is hidden even when the
         * button itself has been collected.
         */
        @Override
        protected void onSuccess() {
            ImageButton imageButton = ((WeakReference<ImageButton>) target).get();
            int favoriteResourceId = (isFavorite ? ResourceIds.listIconFavoriteSelected : ResourceIds.listIconFavorite);

            if (imageButton != null) {
                imageButton.setVisibility(ImageButton.VISIBLE);
                imageButton.setEnabled(true);
                imageButton.setSelected(isFavorite);
                imageButton.setBackgroundResource(favoriteResourceId);
            }
            setViewVisibility(progressRef, ProgressBar.INVISIBLE);
        }
    }

    /**
     * Shared update flow: the isAdding flag chooses add or remove, and the listener is held weakly
     * in target.
     */
    private abstract class FavoriteUpdateTask extends PendingTask {

        protected final WeakReference target;
        protected final String key;
        protected final boolean isAdding;
        protected final String favoriteName;
        /**
         * The API's boolean answer. Status can be SUCCESS while this is false, in which case
         * subclasses skip the confirmation toast.
         */
        protected boolean succeeded;

        public FavoriteUpdateTask(String trackId, boolean isAdding, String favoriteName, TrackActionListener taListener) {
            this.target = new WeakReference<TrackActionListener>(taListener);
            this.key = trackId;
            this.isAdding = isAdding;
            this.favoriteName = favoriteName;
        }

        @Override
        protected void onPostExecute(Object result) {
            TidalResult resultStatus = (TidalResult) result;
            dispatchResult(resultStatus);
        }

        /**
         * Unlike the lookup task there is no blank-key check here; the key goes straight to the
         * API.
         */
        protected TidalResult runInBackground(Void... params) {
            TidalResult status = TidalResult.SUCCESS;
            try {
                if (isAdding) {
                    succeeded = tidalApi.addFavoritePlaylist(key);
                } else {
                    succeeded = tidalApi.removeFavoritePlaylist(key);
                }
            } catch (TidalException e) {
                status = e.getErrorEnum();
            }

            return status;
        }

        protected void onFailure() {

        }

        protected abstract void onSuccess();

        /**
         * Removes the update key before branching, matching the key the toggle methods stored.
         */
        protected void dispatchResult(TidalResult status) {
            pendingTasks.remove(favoriteUpdateKey(key));
            if (status == TidalResult.SUCCESS) {
                onSuccess();
            } else {
                onFailure();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
        }
    }

    private class FavoriteUpdateToastTask extends FavoriteUpdateTask {

        public FavoriteUpdateToastTask(String trackId, boolean isAdding, String favoriteName, TrackActionListener taListener) {
            super(trackId, isAdding, favoriteName, taListener);
        }

        /**
         * Toasts only when the API reported success; on removal the listener is notified whenever
         * the status was SUCCESS, even if succeeded is false.
         */
        @Override
        protected void onSuccess() {
            Context context = contextRef.get();
            TrackActionListener taListener = (TrackActionListener) target.get();

            if (isAdding) {
                if ((context != null) && (succeeded)) {
                    Toast.makeText(context, String.format(addedToFavoritesMessage, favoriteName), Toast.LENGTH_SHORT).show();
                }
            } else {
                if ((context != null) && (succeeded)) {
                    Toast.makeText(context, String.format(removedFromFavoritesMessage, favoriteName), Toast.LENGTH_SHORT).show();
                }

                if (taListener != null) {
                    taListener.onFavoriteRemoved();
                }
            }
        }
    }

    private class FavoriteUpdateButtonTask extends FavoriteUpdateTask {

        private final WeakReference buttonRef;
        private WeakReference<ProgressBar> progressRef;

        /**
         * isAdding is the inverse of currentlySelected: a selected button (true) gives false, so
         * the favorite is removed.
         */
        public FavoriteUpdateButtonTask(String trackId, boolean currentlySelected, String favoriteName, ImageButton favoriteButton, TrackActionListener taListener, ProgressBar progress) {
            super(trackId, !currentlySelected, favoriteName, taListener);
            this.buttonRef = new WeakReference<ImageButton>(favoriteButton);
            this.progressRef = new WeakReference<ProgressBar>(progress);
        }

        /**
         * Shows the spinner and hides the button while the update runs.
         */
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            setViewVisibility(progressRef, ProgressBar.VISIBLE);
            setViewVisibility(buttonRef, ProgressBar.INVISIBLE);
        }

        @Override
        protected void onFailure() {
            setViewVisibility(progressRef, ProgressBar.INVISIBLE);
            setViewVisibility(buttonRef, ProgressBar.VISIBLE);
        }

        @Override
        protected void onSuccess() {
            Context context = contextRef.get();
            ImageButton favoriteButton = (ImageButton) buttonRef.get();
            TrackActionListener taListener = (TrackActionListener) target.get();
            ProgressBar indicator = progressRef.get();
            // After an add the selected icon is shown, after a removal the plain icon.
            int favoriteResourceId = (isAdding ? ResourceIds.listIconFavoriteSelected : ResourceIds.listIconFavorite);

            // The button is updated only while both the context and the button are alive;
            // otherwise only the listener call below can happen.
            if ((context != null) && (favoriteButton != null)) {
                favoriteButton.setVisibility(ProgressBar.VISIBLE);
                indicator.setVisibility(ProgressBar.INVISIBLE);
                favoriteButton.setSelected(isAdding);
                favoriteButton.setBackgroundResource(favoriteResourceId);
                if (succeeded) {
                    Toast.makeText(context, String.format((isAdding ? addedToFavoritesMessage : removedFromFavoritesMessage), favoriteName), Toast.LENGTH_SHORT).show();
                }
            }

            // The listener hears about a removal even when the views are gone.
            if ((isAdding == false) && (taListener != null)) {
                taListener.onFavoriteRemoved();
            }
        }
    }
    
    /**
     * Loads every track of a playlist, pairing a zone first when needed, then stamps and queues
     * them. Implementing ZonePairing.CancelSignal lets waitForPairing consult this task's
     * isCancelled.
     */
    private class PlaylistTracksLoadTask extends PendingTask implements ZonePairing.CancelSignal {
        
        private final String playlistId;
        private final String playlistName;
        private final String coverUrl;
        private final SkipDirection playMode;
        private final LocalBroadcastManager broadcaster;
        /**
         * Set when a pairing was started or a required pairing failed; onTracksLoaded uses it to
         * decide whether to unpair.
         */
        private boolean pairingAttempted;
        /**
         * Zone from pairDevice when a user exists, otherwise the application's active zone.
         */
        private ZoneId session;
        /**
         * Tracks gathered so far across pages; null until the first page arrives.
         */
        private TrackResultSet trackResults; 

        public PlaylistTracksLoadTask(String playlistId, String playlistName, String coverUrl, SkipDirection playMode, LocalBroadcastManager broadcaster) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.coverUrl = coverUrl;
            this.playMode = playMode;
            this.broadcaster = broadcaster;
        }

        @Override
        protected void onPostExecute(Object result) {
            onTracksLoaded((TidalResult) result);
        }
        
        /**
         * Runs before the background step; with a current user it starts pairing and records the
         * zone for later waiting.
         */
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            
            DeviceGroup activeUser = TidalManager.getInstance().getCurrentUser();
            if (activeUser != null) {
                pairingAttempted = true;
                session = ZonePairing.pairDevice(activeUser);
            }
        }
        
        /**
         * Three cases: pairing started but gave no zone, pairing started with a zone, or no user
         * so the active zone is checked.
         */
        protected TidalResult runInBackground(Void... params) {
            TidalResult status = TidalResult.SUCCESS;
            boolean success = true;
            // Without a zone there is nothing to wait on, so no tracks are fetched.
            if (pairingAttempted && session == null) {
                status = TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
                success = false;
            } else {
                // The current user is read again; if it has become null the wait counts as failed.
                if (pairingAttempted) {
                    TidalManager tidalManager = TidalManager.getInstance();
                    final DeviceGroup user = tidalManager.getCurrentUser();
                    boolean waitSuccess = (user != null ? ZonePairing.waitForPairing(session, user, this) : false);
    
                    if (!waitSuccess) {
                        status = TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
                    } else {
                        // After a successful wait the manager's user is updated with two nulls.
                        tidalManager.updateUser(null, null);
                    }
                    success = waitSuccess;
                } else {
                    // With no user the active zone is used, and waiting happens only if the
                    // controller says it requires pairing; otherwise success stays true.
                    final GarraBexController controller = GarraBexController.getInstance();
                    if (controller.requiresPairing(session = ApplicationSingleton.getInstance().getActiveZone())) {
                        success = ZonePairing.waitForPairing(session, null, this);
                        if (!success) {
                            // Marks the attempt so onTracksLoaded unpairs the zone on failure.
                            pairingAttempted = true;
                            status = TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
                        }
                    }
                }
            }
            
            if (success) {
                int offset = 0;
                try {
                    // Fetch the playlist in pages of 50 until all of its tracks are collected
                    do {
                        TrackResultSet tempTrackResults = tidalApi.getPlaylistTracks(playlistId, SortOrder.ASC, TidalSortField.INDEX, offset, 50);
                        // A null page ends the loop with what was collected; if the first page is
                        // null trackResults stays null and the success path queues nothing.
                        if (tempTrackResults == null) {
                            break;
                        }
                        if (tempTrackResults != null) {
                            if (trackResults != null) {
                                // The merged set takes its total and offset from the newest page
                                // and concatenates tracks in fetch order.
                                TrackResultSet combinedResults = new TrackResultSet();
                                combinedResults.setTotalNumberOfItems(tempTrackResults.getTotalNumberOfItems());
                                combinedResults.setOffset(tempTrackResults.getOffset());
                                combinedResults.setTracks(ArrayUtils.concat(trackResults.getTracks(), tempTrackResults.getTracks()));
                                trackResults = combinedResults;
                            } else {
                                trackResults = tempTrackResults;
                            }
                        }
                        int size = 0;
                        Track[] items = trackResults.getTracks(); 
                        if (items != null) {
                            size = items.length; 
                        }
                        // The next offset is the number of tracks gathered so far. With a total of
                        // 120, pages of 50, 50 and 20 give offsets 50, 100 and 120, and the loop
                        // stops.
                        offset = size;
                        Track[] pageItems = tempTrackResults.getTracks();
                        // An empty page also stops the loop, so a total that is never reached
                        // cannot request the same offset forever.
                        if (pageItems == null || pageItems.length == 0) {
                            break;
                        }
                    } while (offset != trackResults.getTotalNumberOfItems());
                } catch (TidalException e) {
                    // Tracks gathered before the exception are dropped, because onTracksLoaded
                    // queues only on SUCCESS.
                    status = e.getErrorEnum();
                }
            }

            return status;
        }
        
        protected void onTracksLoaded(TidalResult result) {
            // Only OPERATION_FAILED unpairs; an error status from the fetch itself leaves the zone
            // paired.
            if (pairingAttempted && result == TidalResult.GARRABEX_TIDAL_OPERATION_FAILED && session != null) {
                ZonePairing.unpairZone(session);
            }
            
            // The entry is removed whatever the outcome, freeing the key for a new request with
            // the same id and mode.
            pendingTasks.remove(queueUpdateKey(playlistId, playMode));
            
            if (result == TidalResult.SUCCESS) {
                if (trackResults != null) {
                    Track[] items = trackResults.getTracks();
                    if (items != null) {
                        ArrayList<Track> trackList = new ArrayList<Track>();
                        for (Track track : items) {
                            trackList.add(track);
                        }
                        
                        // When no cover URL was given, a large album image is built from the first
                        // track's cover.
                        String coverImageUrl = coverUrl;
                        if (StringUtils.isNullOrEmpty(coverImageUrl) && items.length > 0) {
                            coverImageUrl = TidalImages.buildImageUrl(String.valueOf(items[0].getCover()),
                                                                      TidalImages.ImageType.TYPE_ALBUM,
                                                                      TidalImages.ImageSize.SIZE_LARGE);
                        }
                        // Stamped after the list is built; the list holds these same Track
                        // objects, so the stamps reach the queued tracks.
                        for (Track track : items) {
                            track.setContainerId(playlistId);
                            track.setContainerName(playlistName);
                            track.setContainerImageUrl(coverImageUrl);
                            track.setContentTypeString(PlayerContentType.PLAYLIST.getValue());
                        }
                        
                        // NEXT queues into the active zone through queueTracksNext; every other
                        // mode goes through queueTracks.
                        if (playMode == SkipDirection.NEXT) {
                            tidalApi.queueTracksNext(trackList, ApplicationSingleton.getInstance().getActiveZone());
                        } else {
                            tidalApi.queueTracks(trackList);
                        }
                        Context context = contextRef.get();
                        if (context != null) {
                            Toast.makeText(context, String.format(playlistTracksAddedMessage, playlistName), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (result == TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND) {
                // For a missing playlist the OWN scope is set in the session, a toast is shown,
                // and playlist_not_found is broadcast for other screens to act on.
                TidalManager.getInstance().getSession().add("MyMusicPlaylistsFragment", ContentScope.OWN.toString());
                
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, playlistNotFoundMessage, Toast.LENGTH_SHORT).show();
                }
                
                Intent dialogIntent = new Intent();
                dialogIntent.setAction("com.solrovia.garrabex.tidal.playlist_not_found");
                broadcaster.sendBroadcast(dialogIntent);
            }
        }
        
        @Override
        public boolean isCancelled() {
            return super.isCancelled();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground((Void[]) params);
        }
    }
}
