/*
 * Drives the actions of a track context menu: playing a container, queuing a track, adding or
 * removing a favorite, and opening info, playlist, album and artist screens. Screen-opening
 * actions only send local broadcast intents, while service calls run in PriorityAsyncTask
 * subclasses that do the call in doInBackground and report on the UI side through toasts, the
 * MenuListener, menu item titles or further broadcasts. Each started task is stored in
 * pendingTasks under a key made of an action prefix and the track id, and its handleResult removes
 * that key. cancelPendingTasks and cancelAll cancel stored tasks and drop their entries. The
 * Context, listeners, menu items and broadcasters are held through weak references and checked for
 * null before each use.
 */
package app.tidal.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.tidal2.ItemType;
import app.tidal2.SkipDirection;
import app.tidal2.TidalManager;
import app.zone.control.ZonePairing;
import app.zone.control.ZonePairing.CancelSignal;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import lookup.LibraryLookupTask;
import lookup.SecondaryRequest;
import menu.MenuListener;
import menu.ResettableCallback;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class TidalMenuController implements ResettableCallback {
    /**
     * Held weakly, so every toast first checks that the Context is still reachable and silently
     * skips the message if it is not.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Task registry keyed by the strings from the build*Key helpers. LinkedHashMap keeps insertion
     * order, so cancelAll cancels tasks in the order they were started. Storing a task under a key
     * already present replaces the earlier entry in the map.
     */
    private final Map<String, BaseTidalTask> pendingTasks = new LinkedHashMap<>();
    /**
     * One service instance shared by every task of this controller.
     */
    private final TidalApi tidalManager = TidalApi.getInstance();
    /**
     * These two labels double as favorite state: FavoriteLookupTask writes one of them as the menu
     * item title, and toggleFavorite reads the title back to choose between adding and removing.
     */
    private final String addLabel;
    private final String removeLabel;
    /**
     * The message strings other than nowPlayingMessage are used as String.format patterns with the
     * track name as the only argument; nowPlayingMessage is shown as is.
     */
    private final String trackAddedMessage;
    private final String queuedMessage;
    private final String favoritedMessage;
    private final String unfavoritedMessage;
    private final String nowPlayingMessage;
    /**
     * Non-null while a library lookup is in progress; startLibraryLookup starts a new one only
     * when this is null, and reset clears it.
     */
    private LibraryLookupTask activeLookupTask;
    private SecondaryRequest secondaryRequest;

    public TidalMenuController(Context context) {
        // The Context must be non-null here because its Resources are read at once; later it is
        // reached only through the weak reference.
        this.contextRef = new WeakReference<>(context);
        Resources resources = context.getResources();
        addLabel = resources.getString(StringResourceIds.addLabel);
        removeLabel = resources.getString(StringResourceIds.removeLabel);
        trackAddedMessage = resources.getString(StringResourceIds.trackAddedMessage);
        queuedMessage = resources.getString(StringResourceIds.queuedMessage);
        favoritedMessage = resources.getString(StringResourceIds.favoritedMessage);
        unfavoritedMessage = resources.getString(StringResourceIds.unfavoritedMessage);
        nowPlayingMessage = resources.getString(StringResourceIds.nowPlayingMessage);
    }

    /**
     * trackId and a null queue mode form the key, for example "42" gives
     * "tidalQueueUpdate-42null", while the service call itself uses only containerIndex. trackName
     * is kept for the "queued" toast.
     */
    public void startPlayContainer(String trackId, String trackName, int containerIndex, MenuListener menuListener, LocalBroadcastManager broadcaster) {
        PlayContainerTask task = new PlayContainerTask(trackId, containerIndex, trackName, menuListener, broadcaster);
        pendingTasks.put(buildQueueUpdateKey(trackId, null), task);
        task.execute(new Void[0]);
    }

    public void showTrackInfoDialog(String trackId, String trackName, LocalBroadcastManager broadcaster) {
        // Nothing is shown directly; a receiver of this local broadcast is expected to open the
        // dialog using the id and name extras.
        Intent intent = new Intent("com.solrovia.garrabex.tidal.show_track_info_dialog_fragment");
        intent.putExtra("com.solrovia.garrabex.tidal.extra.track_id", trackId);
        intent.putExtra("com.solrovia.garrabex.tidal.extra.track_name", trackName);
        broadcaster.sendBroadcast(intent);
    }

    public void startLibraryLookup(String trackId, LocalBroadcastManager broadcaster) {
        // A second request while a lookup is active is ignored, even for a different track, until
        // reset clears activeLookupTask. The controller passes itself as the callback so the
        // lookup can reach reset.
        if (activeLookupTask == null) {
            activeLookupTask = new LibraryLookupTask(trackId, broadcaster, this);
            activeLookupTask.execute(new Void[0]);
        }
    }

    public void toggleFavorite(String trackId, String trackName, MenuItem menuItem, MenuListener menuListener, boolean isFromMyMusic) {
        // The direction comes from the current title compared case-insensitively with the two
        // labels. Any other title, for example one set before FavoriteLookupTask has finished,
        // makes the method return without starting a task.
        String label = menuItem.getTitle().toString();
        boolean isAdding;
        if (label.equalsIgnoreCase(addLabel)) {
            isAdding = true;
        } else if (label.equalsIgnoreCase(removeLabel)) {
            isAdding = false;
        } else {
            return;
        }
        FavoriteUpdateTask task = new FavoriteUpdateTask(trackId, isAdding, trackName, menuListener);
        pendingTasks.put(buildFavoriteUpdateKey(trackId), task);
        task.execute(new Void[0]);
        // The session entry is added right after the task starts, before its result is known, and
        // only when the request did not come from the My Music screen.
        if (!isFromMyMusic) {
            TidalManager.getInstance().getSession().add("MyMusicTracksFragment", null);
        }
    }

    @Override
    public void reset() {
        // Only the references are cleared; the lookup task object is not cancelled here, so after
        // reset startLibraryLookup can start a new lookup.
        if (activeLookupTask != null) {
            activeLookupTask = null;
        }
        if (secondaryRequest != null) {
            secondaryRequest = null;
        }
    }

    public void showAddToPlaylistDialog(String trackId, String trackName, LocalBroadcastManager broadcaster) {
        Intent intent = new Intent("com.solrovia.garrabex.tidal.my_music_add_to_playlist_dialog_fragment");
        intent.putExtra("com.solrovia.garrabex.tidal.extra.track_id", trackId);
        intent.putExtra("com.solrovia.garrabex.tidal.extra.track_name", trackName);
        // The is_album extra carries the int ordinal of ItemType.TRACK, not a boolean.
        intent.putExtra("com.solrovia.garrabex.tidal.extra.is_album", ItemType.TRACK.ordinal());
        broadcaster.sendBroadcast(intent);
    }

    public void startQueueTrack(String trackId, Track trackSource, SkipDirection queueMode) {
        QueueTrackTask task = new QueueTrackTask(trackId, trackSource, queueMode);
        // The queue mode is part of the key, so queuing the same track with different modes gives
        // separate map entries.
        pendingTasks.put(buildQueueUpdateKey(trackId, queueMode), task);
        task.execute(new Void[0]);
    }

    public void cancelPendingTasks(String trackId) {
        // Only the favorite lookup, track lookup and library lookup entries for this id are
        // cancelled and removed; favorite updates, play and queue tasks keep running. The null
        // check covers a key present with a null value, and the key is removed in either case.
        if (pendingTasks.containsKey(buildFavoriteLookupKey(trackId))) {
            BaseTidalTask favoriteLookupTask = pendingTasks.get(buildFavoriteLookupKey(trackId));
            if (favoriteLookupTask != null) {
                favoriteLookupTask.cancel2(true);
            }
            pendingTasks.remove(buildFavoriteLookupKey(trackId));
        }
        if (pendingTasks.containsKey(buildTrackLookupKey(trackId))) {
            BaseTidalTask trackLookupTask = pendingTasks.get(buildTrackLookupKey(trackId));
            if (trackLookupTask != null) {
                trackLookupTask.cancel2(true);
            }
            pendingTasks.remove(buildTrackLookupKey(trackId));
        }
        if (pendingTasks.containsKey(buildLibraryLookupKey(trackId))) {
            BaseTidalTask libraryLookupTask = pendingTasks.get(buildLibraryLookupKey(trackId));
            if (libraryLookupTask != null) {
                libraryLookupTask.cancel2(true);
            }
            pendingTasks.remove(buildLibraryLookupKey(trackId));
        }
    }

    public void cancelAll() {
        // Every stored task is cancelled with cancel2(true) before the map is emptied, so their
        // handleResult removals later find nothing to remove.
        for (BaseTidalTask task : pendingTasks.values()) {
            task.cancel2(true);
        }
        pendingTasks.clear();
    }

    public void showAlbumContents(String albumId, String albumImageUrl, String albumName, String artistName, LocalBroadcastManager broadcaster) {
        // The broadcast is sent only when id, album name and artist name are all non-empty; the
        // image URL may be null or empty. A non-empty id that does not parse as a long makes
        // Long.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(albumId) && !TextUtils.isEmpty(albumName) && !TextUtils.isEmpty(artistName)) {
            Intent intent = new Intent("com.solrovia.garrabex.tidal.album_contents_fragment");
            intent.putExtra("com.solrovia.garrabex.tidal.extra.album_id", Long.valueOf(albumId));
            intent.putExtra("com.solrovia.garrabex.tidal.extra.album_name", albumName);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.album_image_url", albumImageUrl);
            // The now-playing footer flag is always set to true for screens opened from this menu.
            intent.putExtra("com.solrovia.garrabex.tidal.extra.force_show_now_playing_footer", true);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void showArtistContents(String artistId, String artistImageUrl, String artistName, LocalBroadcastManager broadcaster) {
        // Same rules as showAlbumContents: non-empty id and name are required, the id must parse
        // as a long, and the image URL is optional.
        if (!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(artistName)) {
            Intent intent = new Intent("com.solrovia.garrabex.tidal.artist_contents_fragment");
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", Long.valueOf(artistId));
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artistImageUrl);
            intent.putExtra("com.solrovia.garrabex.tidal.extra.force_show_now_playing_footer", true);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void startFavoriteLookup(String trackId, MenuItem menuItem) {
        // The menu item is passed to the task, which enables it and sets its title once the
        // favorite state is known.
        FavoriteLookupTask task = new FavoriteLookupTask(menuItem, trackId);
        pendingTasks.put(buildFavoriteLookupKey(trackId), task);
        task.execute(new Void[0]);
    }

    private String buildFavoriteLookupKey(String tidalTrackId) {
        // Keys join a fixed prefix and the raw id, for example "42" gives
        // "tidalFavoriteLookup-42"; a null id yields the text "null" in the key.
        return "tidalFavoriteLookup-" + tidalTrackId;
    }

    private String buildFavoriteUpdateKey(String tidalTrackId) {
        return "tidalFavoriteUpdate-" + tidalTrackId;
    }

    private String buildLibraryLookupKey(String tidalTrackId) {
        return "tidalLibraryLookup-" + tidalTrackId;
    }

    private String buildQueueUpdateKey(String tidalTrackId, SkipDirection queueMode) {
        // The mode is appended with no separator, so NEXT gives "tidalQueueUpdate-42" followed by
        // the mode's string form, and a null mode from startPlayContainer gives
        // "tidalQueueUpdate-42null".
        return "tidalQueueUpdate-" + tidalTrackId + queueMode;
    }

    private String buildTrackLookupKey(String tidalTrackId) {
        return "tidalTrackLookup-" + tidalTrackId;
    }

    /**
     * Common base giving every task in this controller the same priority value of 4.
     */
    private abstract class BaseTidalTask extends PriorityAsyncTask {
        BaseTidalTask() {
        }

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Sends a show-progress broadcast before running, asks the service to play the container at
     * the stored index in the background, and on completion reports the outcome and always sends
     * the matching hide-progress broadcast.
     */
    private class PlayContainerTask extends BaseTidalTask {
        private final WeakReference<MenuListener> listenerRef;
        private final WeakReference<LocalBroadcastManager> dialogHostRef;
        private final String trackId;
        private final int containerIndex;
        /**
         * Written in the background from the boolean returned by playContainer and read in
         * handleResult to choose which toast to show.
         */
        private boolean alreadyQueued;
        private final String displayName;

        PlayContainerTask(String tidalTrackId, int tidalContainerIndex, String trackName, MenuListener menuListener, LocalBroadcastManager broadcaster) {
            super();
            this.listenerRef = new WeakReference(menuListener);
            this.dialogHostRef = new WeakReference(broadcaster);
            this.trackId = tidalTrackId;
            this.containerIndex = tidalContainerIndex;
            this.displayName = trackName;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((TidalResult) result);
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            LocalBroadcastManager dialogHost = dialogHostRef.get();
            if (dialogHost != null) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.show_progress_dialog");
                dialogHost.sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runInBackground((Void[]) objects);
        }


        protected TidalResult runInBackground(Void... voids) {
            // The result is SUCCESS every time; only the boolean from playContainer varies the
            // outcome.
            TidalResult result = TidalResult.SUCCESS;
            alreadyQueued = tidalManager.playContainer(this.containerIndex);
            return result;
        }

        protected void handleResult(TidalResult result) {
            // Removes the same null-mode key that startPlayContainer stored.
            pendingTasks.remove(buildQueueUpdateKey(trackId, null));
            LocalBroadcastManager dialogHost = dialogHostRef.get();
            if (result == TidalResult.SUCCESS) {
                Context context = contextRef.get();
                MenuListener listener = listenerRef.get();
                // true shows the queued message formatted with the display name; false shows the
                // now-playing message and asks the UI to pop the now-playing and queue screen. The
                // listener is told the request finished in both cases.
                if (alreadyQueued) {
                    if (context != null) {
                        Toast.makeText(context, String.format(queuedMessage, displayName), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (context != null) {
                        Toast.makeText(context, nowPlayingMessage, Toast.LENGTH_SHORT).show();
                    }
                    if (dialogHost != null) {
                        dialogHost.sendBroadcast(new Intent("com.solrovia.garrabex.tidal.pop_now_playing_and_queue_fragment"));
                    }
                }
                if (listener != null) {
                    listener.onPlayRequestFinished();
                }
            }
            // Outside the SUCCESS check, so the progress dialog opened in onPreExecute2 is hidden
            // whatever the result, as long as the broadcaster is still reachable.
            if (dialogHost != null) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.hide_progress_dialog");
                dialogHost.sendBroadcast(intent);
            }
        }
    }

    /**
     * Adds or removes the track as a favorite according to isAddRequest and reports with a toast;
     * removal also notifies the listener.
     */
    private class FavoriteUpdateTask extends BaseTidalTask {
        private final WeakReference<MenuListener> listenerRef;
        private final String trackId;
        private final boolean isAddRequest;
        private final String trackName;
        /**
         * The boolean returned by the service call; toasts are shown only when it is true, while
         * the TidalResult still controls whether anything is reported.
         */
        private boolean result;

        FavoriteUpdateTask(String tidalTrackId, boolean isAdd, String trackName, MenuListener menuListener) {
            super();
            this.listenerRef = new WeakReference(menuListener);
            this.trackId = tidalTrackId;
            this.isAddRequest = isAdd;
            this.trackName = trackName;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((TidalResult) result);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runInBackground((Void[]) objects);
        }


        protected TidalResult runInBackground(Void... voids) {
            TidalResult result = TidalResult.SUCCESS;
            try {
                if (isAddRequest) {
                    // The id must parse as an int; only TidalException is caught here and turned
                    // into its error enum.
                    this.result = tidalManager.addFavoriteTrack(Integer.valueOf(trackId));
                } else {
                    this.result = tidalManager.removeFavoriteTrack(Integer.valueOf(trackId));
                }
            } catch (TidalException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        protected void handleResult(TidalResult result) {
            pendingTasks.remove(buildFavoriteUpdateKey(trackId));
            if (result == TidalResult.SUCCESS) {
                Context context = contextRef.get();
                MenuListener listener = listenerRef.get();
                if (isAddRequest) {
                    if (context != null && this.result) {
                        Toast.makeText(context, String.format(favoritedMessage, trackName), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (context != null && this.result) {
                        Toast.makeText(context, String.format(unfavoritedMessage, trackName), Toast.LENGTH_SHORT).show();
                    }
                    // On a successful remove, the listener is notified even when the service
                    // returned false and no toast was shown; a successful add notifies no
                    // listener.
                    if (listener != null) {
                        listener.onFavoriteRemoved();
                    }
                }
            }
        }
    }

    /**
     * Asks the service whether the track is a favorite, then enables the menu item and sets its
     * title to the matching action label. On any error the menu item is left unchanged.
     */
    private class FavoriteLookupTask extends BaseTidalTask {
        private final WeakReference<MenuItem> menuItemRef;
        private final String trackId;
        private boolean isFavorite;

        FavoriteLookupTask(MenuItem menuItem, String tidalTrackId) {
            super();
            this.menuItemRef = new WeakReference(menuItem);
            this.trackId = tidalTrackId;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((TidalResult) result);
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return runInBackground((Void[]) objects);
        }



        protected TidalResult runInBackground(Void... voids) {
            TidalResult tidalResult = TidalResult.SUCCESS;
            try {
                // A null or blank id fails with GARRABEX_TIDAL_INVALID_PARAMS without calling the
                // service.
                if (trackId == null || trackId.trim().length() <= 0) {
                    tidalResult = TidalResult.GARRABEX_TIDAL_INVALID_PARAMS;
                } else {
                    isFavorite = tidalManager.isTrackFavorite(Integer.valueOf(trackId));
                }
            } catch (TidalException e) {
                tidalResult = e.getErrorEnum();
            }
            return tidalResult;
        }

        protected void handleResult(TidalResult tidalResult) {
            pendingTasks.remove(buildFavoriteLookupKey(trackId));
            if (tidalResult == TidalResult.SUCCESS) {
                MenuItem menuItem = menuItemRef.get();
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    // A favorite gets removeLabel, so the next toggleFavorite on this item removes
                    // it; otherwise addLabel leads to an add.
                    menuItem.setTitle(isFavorite ? removeLabel : addLabel);
                }
            }
        }
    }

    /**
     * Fetches a track, pairing a zone first when needed, then copies the source container details
     * onto it and adds it to the active zone's queue. It implements CancelSignal and passes itself
     * to ZonePairing.waitForPairing.
     */
    private class QueueTrackTask extends BaseTidalTask implements CancelSignal {
        private final String trackId;
        private final String trackName;
        private final SkipDirection queueMode;
        /**
         * Set only when getTrack succeeds; handleResult queues nothing while it is null.
         */
        private Track track;
        /**
         * true when onPreExecute2 started a pairing, or after a failed wait on the active zone;
         * handleResult uses it to decide whether to unpair.
         */
        private boolean resolved;
        private ZoneId session;
        private String containerId;
        private String containerName;
        private String containerImageUrl;
        private String contentType;

        QueueTrackTask(String tidalTrackId, Track trackSource, SkipDirection queueMode) {
            super();
            this.trackId = tidalTrackId;
            // trackSource must be non-null. Its container metadata is copied here because the
            // track fetched later by id is given these values before it is queued.
            this.trackName = trackSource.getTitle();
            this.containerId = trackSource.getContainerId();
            this.containerName = trackSource.getContainerName();
            this.containerImageUrl = trackSource.getContainerImageUrl();
            this.contentType = trackSource.getContentType();
            this.queueMode = queueMode;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((TidalResult) result);
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            // Runs before doInBackground. With no current user nothing is started, and resolved
            // stays false so runInBackground takes the active-zone path.
            DeviceGroup currentUser = TidalManager.getInstance().getCurrentUser();
            if (currentUser != null) {
                resolved = true;
                session = ZonePairing.pairDevice(currentUser);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runInBackground((Void[]) objects);
        }


        /**
         * There are three paths: pairing was started in onPreExecute2 and must complete, pairing
         * was not started but the controller requires it, or no pairing is needed. Any pairing
         * failure returns GARRABEX_TIDAL_OPERATION_FAILED before the track is fetched.
         */
        protected TidalResult runInBackground(Void... voids) {
            // pairDevice was called but gave no session, so the task fails without waiting or
            // fetching.
            if (resolved && session == null) {
                return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
            }
            if (resolved) {
                TidalManager manager = TidalManager.getInstance();
                DeviceGroup currentUser = manager.getCurrentUser();
                // The current user is read again, and if it has become null this counts as a
                // failed pairing, with no wait.
                boolean paired = currentUser != null && ZonePairing.waitForPairing(session, currentUser, this);
                if (!paired) {
                    return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
                }
                manager.updateUser(null, null);
            } else if (GarraBexController.getInstance().requiresPairing(session = ApplicationSingleton.getInstance().getActiveZone())) {
                // session is the active zone here. Setting resolved after a failed wait marks the
                // failure, so handleResult unpairs it.
                if (!ZonePairing.waitForPairing(session, null, this)) {
                    resolved = true;
                    return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
                }
            }
            TidalResult result = TidalResult.SUCCESS;
            try {
                // The id must parse as an int; only TidalException is converted into a result
                // here.
                track = tidalManager.getTrack(Integer.valueOf(trackId));
            } catch (TidalException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        public boolean isCancelled() {
            return super.isCancelled();
        }

        protected void handleResult(TidalResult result) {
            // Undo the pairing only when this task started it and the result is
            // GARRABEX_TIDAL_OPERATION_FAILED, whether that came from pairing or from the error enum
            // of getTrack. Other error results leave the pairing in place.
            if (resolved && result == TidalResult.GARRABEX_TIDAL_OPERATION_FAILED && session != null) {
                ZonePairing.unpairZone(session);
            }
            // Runs after any unpairing and before queuing, so the key is dropped whatever the
            // result.
            pendingTasks.remove(buildQueueUpdateKey(trackId, queueMode));
            // Both SUCCESS and a fetched track are required. The container id, name, image URL and
            // content type captured from trackSource replace those on the fetched track.
            if (result == TidalResult.SUCCESS && track != null) {
                track.setContainerId(containerId);
                track.setContainerName(containerName);
                track.setContainerImageUrl(containerImageUrl);
                track.setContentTypeString(contentType);

                // NEXT adds the track right after the current one; any other mode, including null,
                // adds it with addToQueue.
                if (queueMode == SkipDirection.NEXT) {
                    // The active zone is read again at completion time rather than reusing the
                    // session captured during pairing.
                    tidalManager.addToQueueNext(track, ApplicationSingleton.getInstance().getActiveZone());
                } else {
                    tidalManager.addToQueue(track, ApplicationSingleton.getInstance().getActiveZone());
                }
                Context context = contextRef.get();
                if (context != null) {
                    // The toast uses the title captured from trackSource in the constructor, not
                    // the fetched track's title.
                    Toast.makeText(context, String.format(trackAddedMessage, trackName), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
