/*
 * Turns track actions from menus and lists into background service calls or local broadcasts.
 * Queue removal, enqueueing and favorite or library changes run in PendingRhapsodyTask subclasses.
 * Each task is stored in pendingTasks before it starts and takes itself out in handleResult, where
 * it also shows any toast and sends any follow-up broadcast. Navigation actions build an Intent
 * from extras and an action string and send it at once on the caller's LocalBroadcastManager.
 * pendingTasks is the shared state: the public methods, the cancel methods and every task's
 * handleResult all read or change it.
 */
package app.rhapsody.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import app.ui.MediumPriorityAsyncTask;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zone.control.ZonePairing;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs per-track queue, favorite and library changes as pending tasks, keyed by a kind prefix plus
 * track id. It also sends navigation intents through the d method of the LocalBroadcastManager argument.
 */
public class RhapsodyLibraryController {

    private final String addFavoriteLabel;
    private final String removeFavoriteLabel;
    private final String addLibraryLabel;
    private final String removeLibraryLabel;
    private final String favoriteAddedMessage;
    private final String queueRemovedMessage;
    private final String favoriteRemovedMessage;
    private final String libraryRemovedMessage;
    private final String libraryAddedMessage;
    private final String queueAddedMessage;
    private final String queueEmptyMessage;
    /**
     * Held weakly, so tasks show a toast only while the context is still reachable. Every toast
     * site checks for null first.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Putting a task under a key that is already present replaces the entry without cancelling the
     * earlier task. Insertion order is kept, so cancelAllTasks cancels the oldest first.
     */
    private final Map<String, PendingRhapsodyTask> pendingTasks = new LinkedHashMap<>();

    private final RhapsodyService rhapsodyManager;

    /**
     * Fetched once here and used by toggleFavorite, while LibraryTrackRemoveTask fetches the
     * registry again itself.
     */
    private final PendingKeyRegistry navigationStack;

    public RhapsodyLibraryController(final Context context) {
        contextRef = new WeakReference<>(context);
        rhapsodyManager = RhapsodyService.getInstance();
        final Resources resources = context.getResources();

        addFavoriteLabel = resources.getString(StringResourceIds.addToFavorites);
        removeFavoriteLabel = resources.getString(StringResourceIds.removeFromFavorites);
        addLibraryLabel = resources.getString(StringResourceIds.addToLibrary);
        removeLibraryLabel = resources.getString(StringResourceIds.removeFromLibrary);
        // What counts is the resource each field is loaded from. For example, QueueTrackRemoveTask
        // shows favoriteAddedMessage, and that field holds trackAddedToQueueToast.
        favoriteAddedMessage = resources.getString(StringResourceIds.trackAddedToQueueToast);
        queueRemovedMessage = resources.getString(StringResourceIds.trackRemovedFromQueueToast);
        favoriteRemovedMessage = resources.getString(StringResourceIds.trackAddedToLibraryToast);
        libraryRemovedMessage = resources.getString(StringResourceIds.trackRemovedFromLibraryToast);
        libraryAddedMessage = resources.getString(StringResourceIds.trackAddedToFavoritesToast);
        queueAddedMessage = resources.getString(StringResourceIds.trackRemovedFromFavoritesToast);
        queueEmptyMessage = resources.getString(StringResourceIds.removeFromQueueFailedToast);

        navigationStack = RhapsodySingleton.getInstance().getRhapsodyManager();
    }

    /**
     * Starts a QueueRemoveTask, which removes the queue entry at queueTrackPosition. trackId only
     * forms the pending key, and trackName only fills the toast.
     */
    public void addQueueTrack(final String trackId,
                              final String trackName,
                              final int queueTrackPosition,
                              final LocalBroadcastManager localBroadcastManager) {
        // enqueueTrack uses the same key, so an add and a removal for one track share one map slot
        // and the later one replaces the earlier entry.
        final String removeKey = buildQueueUpdateKey(trackId);
        final PendingRhapsodyTask task = new QueueRemoveTask(trackId, queueTrackPosition, trackName, localBroadcastManager);
        // Stored before execute, so the entry already exists when handleResult removes it.
        pendingTasks.put(removeKey, task);
        task.execute(new Void[0]);
    }

    public void startTrackPlayback(final String id,
                                   final String trackName,
                                   final LocalBroadcastManager localBroadcastManager) {
        // trackName becomes the station name. See startTrack for when the station restarts and
        // when the now-playing screen is shown instead.
        startTrack(id, trackName, localBroadcastManager);
    }

    public void toggleFavorite(final String trackId,
                               final String trackName,
                               final MenuItem menuItem,
                               final LocalBroadcastManager localBroadcastManager) {
        final boolean add;
        // The action comes from the menu title. A title equal to the add label, ignoring case,
        // means add, and one equal to the remove label means remove. Any other title returns
        // without starting a task.
        final String menuText = menuItem.getTitle().toString();
        if (menuText.equalsIgnoreCase(addFavoriteLabel)) {
            add = true;
        } else if (menuText.equalsIgnoreCase(removeFavoriteLabel)) {
            add = false;
        } else {
            return;
        }

        final String addKey = buildFavoriteUpdateKey(trackId);
        final PendingRhapsodyTask task = new FavoriteTrackTask(trackId, add, trackName, localBroadcastManager);
        pendingTasks.put(addKey, task);
        task.execute(new Void[0]);
        // Registered in the same call that starts the task, whatever the task's outcome.
        navigationStack.add("MyMusicFavoriteTrackSFragment", null);
    }

    public void toggleLibraryTrack(final String trackId,
                                   final String trackName,
                                   final MenuItem menuItem,
                                   final String albumId,
                                   final String artistId,
                                   final LocalBroadcastManager localBroadcastManager) {
        final boolean add;
        // Same title check as toggleFavorite, made against the library labels.
        final String menuText = menuItem.getTitle().toString();
        if (menuText.equalsIgnoreCase(addLibraryLabel)) {
            add = true;
        } else if (menuText.equalsIgnoreCase(removeLibraryLabel)) {
            add = false;
        } else {
            return;
        }

        final String addKey = buildLibraryUpdateKey(trackId);
        // The service call does not use albumId or artistId. The task only records them in the
        // registry after a successful change.
        final PendingRhapsodyTask task = new LibraryTrackRemoveTask(trackId, add, trackName, albumId, artistId, localBroadcastManager);
        pendingTasks.put(addKey, task);
        task.execute(new Void[0]);
    }

    public void addTrackToPlaylist(final String trackId,
                                   final String trackName,
                                   final LocalBroadcastManager localBroadcastManager) {
        // No service call happens here. The track id and name travel as extras on this action's
        // broadcast.
        final Intent addTrackToPlaylistIntent = new Intent();
        addTrackToPlaylistIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_id", trackId);
        addTrackToPlaylistIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_name", trackName);
        addTrackToPlaylistIntent.setAction("com.solrovia.garrabex.rhapsody.my_music_add_to_playlist_dialogfragment");
        localBroadcastManager.sendBroadcast(addTrackToPlaylistIntent);
    }

    public void enqueueTrack(final TrackData track,
                             final String trackName) {
        // Uses the queue key, as addQueueTrack does. This task clears the entry only if the entry
        // still holds it.
        final String addKey = buildQueueUpdateKey(track.getId());
        final PendingRhapsodyTask task = new QueueTrackRemoveTask(track, trackName);
        pendingTasks.put(addKey, task);
        task.execute(new Void[0]);
    }

    /**
     * Looks under the three lookup-prefixed keys for this track (favorite, library, track),
     * cancels any task found there and drops its entry.
     */
    public void cancelTasks(final String trackId) {
        if (pendingTasks.containsKey(buildFavoriteLookupKey(trackId))) {
            final PendingRhapsodyTask pendingTask = pendingTasks.get(buildFavoriteLookupKey(trackId));
            if (pendingTask != null) {
                pendingTask.cancel2(true);
            }
            // Removed even when the stored value is null, so a null entry under the key is cleared
            // too.
            pendingTasks.remove(buildFavoriteLookupKey(trackId));
        }
        if (pendingTasks.containsKey(buildLibraryLookupKey(trackId))) {
            final PendingRhapsodyTask pendingTask = pendingTasks.get(buildLibraryLookupKey(trackId));
            if (pendingTask != null) {
                pendingTask.cancel2(true);
            }
            pendingTasks.remove(buildLibraryLookupKey(trackId));
        }

        if (pendingTasks.containsKey(buildTrackLookupKey(trackId))) {
            final PendingRhapsodyTask pendingTask = pendingTasks.get(buildTrackLookupKey(trackId));
            if (pendingTask != null) {
                pendingTask.cancel2(true);
            }
            pendingTasks.remove(buildTrackLookupKey(trackId));
        }
    }

    /**
     * Cancels every task still in the map, then empties it. A task whose entry was replaced by a
     * newer one under the same key is not reached.
     */
    public void cancelAllTasks() {
        for (final PendingRhapsodyTask task : pendingTasks.values()) {
            task.cancel2(true);
        }
        pendingTasks.clear();
    }

    public void openPlaylistTaskDialog(final String playlistId,
                                       final String playlistName,
                                       final String[] trackIds,
                                       final String trackName,
                                       final int startIndex,
                                       final LocalBroadcastManager localBroadcastManager,
                                       final boolean canDeletePlaylist) {
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.rhapsody.my_music_playlist_task_with_multiple_tracks_dialogfragment");
        // Type 1 when the playlist may be deleted, otherwise 2. For example, canDeletePlaylist
        // false sends type 2 and leaves out is_playlist_size_one entirely, rather than sending it
        // as false.
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", canDeletePlaylist ? 1 : 2);
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_name", trackName);
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_ids", trackIds);
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", startIndex);
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.is_playlist_contents", true);
        if (canDeletePlaylist) {
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one", true);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    public void openAlbumContents(final String id,
                                  final String albumName,
                                  final String artistName,
                                  final LocalBroadcastManager localBroadcastManager,
                                  final boolean showNowPlayingOnce) {
        // TextUtils.isEmpty is true for null or an empty string, so a missing id, album name or
        // artist name means nothing is sent.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(albumName) || TextUtils.isEmpty(artistName)) {
            return;
        }

        // The album travels as an AlbumData extra with only the id, name and artist name filled
        // in.
        final AlbumData album = new AlbumData();
        album.setId(id);
        album.setName(albumName);
        album.setArtistName(artistName);
        final Intent albumContentsIntent = new Intent();
        albumContentsIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.rhapsody_album", album);
        // Search is always disabled for the opened screen, and the footer flag passes
        // showNowPlayingOnce straight through.
        albumContentsIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", true);
        albumContentsIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.force_show_now_playing_footer", showNowPlayingOnce);
        albumContentsIntent.setAction("com.solrovia.garrabex.rhapsody.album_contents_fragment");
        localBroadcastManager.sendBroadcast(albumContentsIntent);
    }

    public void openArtistContents(final String id, final String artistName,
                                   final LocalBroadcastManager localBroadcastManager,
                                   final boolean showNowPlayingOnce) {
        // Both the id and the name must be non-empty, otherwise nothing is sent.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(artistName)) {
            return;
        }

        // Unlike openAlbumContents, the artist goes as separate id and name extras rather than as
        // a model object.
        final Intent albumContentsIntent = new Intent();
        albumContentsIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_id", id);
        albumContentsIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
        albumContentsIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", true);
        albumContentsIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.force_show_now_playing_footer", showNowPlayingOnce);
        albumContentsIntent.setAction("com.solrovia.garrabex.rhapsody.artist_contents_fragment");
        localBroadcastManager.sendBroadcast(albumContentsIntent);
    }

    private void startTrack(final String id,
                            final String artistName,
                            final LocalBroadcastManager localBroadcastManager) {
        final PlayerFacade playerFacade = PlayerFacade.getInstance();
        // True only when the active zone is pending or busy with source RHAPSODY_RADIO, and the
        // current station has an artist and an id equal to id, ignoring case. For example, radio
        // busy on station "abc" with id "ABC" gives true, so the station is not restarted.
        final boolean selectingAlreadyPlayingTrack =
                ((playerFacade.hasPending(ApplicationSingleton.getInstance().getActiveZone()) ||
                        playerFacade.isBusy(ApplicationSingleton.getInstance().getActiveZone())) &&
                        playerFacade.getSource(ApplicationSingleton.getInstance().getActiveZone()) ==
                                MediaSource.RHAPSODY_RADIO) &&
                        (rhapsodyManager.getCurrentStation() != null && rhapsodyManager.getCurrentStation().getArtist() != null &&
                                rhapsodyManager.getCurrentStation().getId().equalsIgnoreCase(id));

        new StringBuilder().append("startTrack - artistName = ").append(artistName)
                .append(" + selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack);

        // Any other state starts the station anew, including a different station or a non-radio
        // source.
        if (!selectingAlreadyPlayingTrack) {
            startRadioStation(id, artistName, localBroadcastManager);
        } else {
            showNowPlayingFragment(localBroadcastManager);
        }
    }

    private void startRadioStation(final String id,
                                   final String artistName,
                                   final LocalBroadcastManager localBroadcastManager) {
        // A minimal station with only the id and name set. RhapsodySingleton plays it as RADIO
        // media with its own loader class.
        final StationData station = new StationData();
        station.setId(id);
        station.setName(artistName);
        RhapsodySingleton.getInstance().playStation(localBroadcastManager, station, RhapsodySingleton.getInstance()
                .getLoaderClass(), RhapsodyConstants.MediaType.RADIO);
    }

    private void showNowPlayingFragment(final LocalBroadcastManager localBroadcastManager) {
        Intent intent = new Intent();
        // Sends only the action, with no extras.
        intent.setAction("com.solrovia.garrabex.rhapsody.radio_now_playing_fragment");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Keys under which pending tasks are tracked, one prefix per kind of task
    private String buildFavoriteLookupKey(final String trackId) {
        return "rhapsodyFavoriteLookup-" + trackId;
    }

    private String buildFavoriteUpdateKey(final String trackId) {
        return "rhapsodyFavoriteUpdate-" + trackId;
    }

    private String buildLibraryLookupKey(final String trackId) {
        return "rhapsodyLibraryLookup-" + trackId;
    }

    private String buildLibraryUpdateKey(final String trackId) {
        return "rhapsodyLibraryUpdate-" + trackId;
    }

    private String buildQueueUpdateKey(final String trackId) {
        return "rhapsodyQueueUpdate-" + trackId;
    }

    private String buildTrackLookupKey(final String trackId) {
        return "rhapsodyTrackLookup-" + trackId;
    }

    /**
     * Base for all tasks here. doInBackground forwards to executeInBackground. onPostExecute routes
     * its value to handleResult, which runs the cleanup.
     */
    private abstract class PendingRhapsodyTask extends MediumPriorityAsyncTask {
        @Override
        protected void onPostExecute(Object o) {
            // The cancelled value must be a RhapsodyErrorEnum or null. Null never equals
            // GARRABEX_NAPSTER_SUCCESS, so only the non-success parts of handleResult run.
            handleResult((RhapsodyErrorEnum) o);
        }

        /**
         * Its return value is what onPostExecute hands on to handleResult.
         */
        protected abstract RhapsodyErrorEnum executeInBackground(Void... params);

        @Override
        protected Object doInBackground(Object[] objects) {
            // Every execute call in this class passes new Void[0], and this cast relies on that.
            return executeInBackground((Void[]) objects);
        }

        /**
         * Each subclass clears its pending entry here. Three of them give feedback only on
         * GARRABEX_NAPSTER_SUCCESS, while QueueTrackRemoveTask decides from its removed flag.
         */
        protected abstract void handleResult(RhapsodyErrorEnum result);
    }

    /**
     * Removes the queue entry at a position. The service's boolean answer, kept in removed,
     * decides which feedback handleResult gives.
     */
    private class QueueRemoveTask extends PendingRhapsodyTask {
        private final String trackId;
        private final int queuePosition;
        private final String trackName;
        private boolean removed;
        private LocalBroadcastManager broadcastManager;


        public QueueRemoveTask(final String trackId,
                               final int queuePosition,
                               final String trackName,
                               final LocalBroadcastManager broadcastManager) {
            this.trackId = trackId;
            this.queuePosition = queuePosition;
            this.trackName = trackName;
            this.broadcastManager = broadcastManager;
        }

        @Override
        protected RhapsodyErrorEnum executeInBackground(final Void... params) {
            // The result is always success, so a failed removal shows up only through removed,
            // never through the return value.
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            removed = rhapsodyManager.removeQueueTrack(queuePosition);

            return result;
        }

        protected void handleResult(final RhapsodyErrorEnum result) {
            // Removes whatever entry the queue key holds for this track, without checking that the
            // entry is this task.
            pendingTasks.remove(buildQueueUpdateKey(trackId));
            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Context context = contextRef.get();
                if (removed) {
                    if (context != null) {
                        Toast.makeText(context, String.format(queueRemovedMessage, trackName), Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.rhapsody.now_playing_queue_track_removed");
                    broadcastManager.sendBroadcast(intent);
                } else {
                    if (context != null) {
                        Toast.makeText(context, queueEmptyMessage, Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.rhapsody.pop_now_playing_queue_fragment");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Adds or removes a favorite depending on add. success holds the service's boolean answer.
     */
    private class FavoriteTrackTask extends PendingRhapsodyTask {
        private final String trackId;
        private final boolean add;
        private final String trackName;
        private boolean success;
        private LocalBroadcastManager broadcastManager;

        public FavoriteTrackTask(final String trackId,
                                 final boolean add,
                                 final String trackName,
                                 final LocalBroadcastManager broadcastManager) {
            this.trackId = trackId;
            this.add = add;
            this.trackName = trackName;
            this.broadcastManager = broadcastManager;
        }

        @Override
        protected RhapsodyErrorEnum executeInBackground(final Void... params) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            try {
                if (add) {
                    success = rhapsodyManager.addFavoriteTrack(trackId);
                } else {
                    success = rhapsodyManager.removeFavoriteTrack(trackId);
                }
            } catch (final RhapsodyException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        protected void handleResult(final RhapsodyErrorEnum result) {
            pendingTasks.remove(buildFavoriteUpdateKey(trackId));
            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Context context = contextRef.get();
                if (add) {
                    // The toast needs both a live context and success. The broadcast below is sent
                    // whenever the call did not throw, even if the service answered false.
                    if (context != null && success) {
                        // Shows the trackAddedToFavoritesToast text, which libraryAddedMessage
                        // holds.
                        Toast.makeText(context, String.format(libraryAddedMessage, trackName), Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.rhapsody.favorite_track_added");
                    broadcastManager.sendBroadcast(intent);
                } else {
                    if (context != null && success) {
                        // Shows the trackRemovedFromFavoritesToast text, which queueAddedMessage
                        // holds.
                        Toast.makeText(context, String.format(queueAddedMessage, trackName), Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.rhapsody.favorite_track_removed");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Adds or removes a library track depending on add. removed holds the service's answer in
     * either direction.
     */
    private class LibraryTrackRemoveTask extends PendingRhapsodyTask {
        private final String trackId;
        private final boolean add;
        private final String trackName;
        private final String albumId;
        private final String artistId;
        private boolean removed;
        private LocalBroadcastManager broadcastManager;

        public LibraryTrackRemoveTask(final String trackId,
                                      final boolean add,
                                      final String trackName,
                                      final String albumId,
                                      final String artistId,
                                      final LocalBroadcastManager broadcastManager) {
            this.trackId = trackId;
            this.add = add;
            this.trackName = trackName;
            this.albumId = albumId;
            this.artistId = artistId;
            this.broadcastManager = broadcastManager;
        }

        @Override
        protected RhapsodyErrorEnum executeInBackground(final Void... params) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                if (add) {
                    removed = rhapsodyManager.addLibraryTrack(trackId);
                } else {
                    removed = rhapsodyManager.removeLibraryTrack(trackId);
                }
            } catch (final RhapsodyException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        protected void handleResult(final RhapsodyErrorEnum result) {
            pendingTasks.remove(buildLibraryUpdateKey(trackId));
            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Context context = contextRef.get();
                // Fetched afresh here instead of using the controller's navigationStack field.
                PendingKeyRegistry navigationStack = RhapsodySingleton.getInstance().getRhapsodyManager();
                // Five keys are registered in this order after every successful call, add or
                // remove: tracks, the album by albumId, albums by artistId, all albums, then
                // artists. A null albumId or artistId is passed on unchanged.
                navigationStack.add("MyMusicTracksFragment", null);
                navigationStack.add("AlbumContentsFragment", albumId);
                navigationStack.add("MyMusicAlbumsFragment", artistId);
                navigationStack.add("MyMusicAlbumsFragment", null);
                navigationStack.add("MyMusicArtistsFragment", null);

                // On add, only a toast is shown (trackAddedToLibraryToast, held in
                // favoriteRemovedMessage), and no broadcast is sent.
                if (add) {
                    if (context != null && removed) {
                        Toast.makeText(context, String.format(favoriteRemovedMessage, trackName), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // On removal, the toast uses trackRemovedFromLibraryToast.
                    // library_track_removed is broadcast after any call that did not throw,
                    // whatever the service answered.
                    if (context != null && removed) {
                        Toast.makeText(context, String.format(libraryRemovedMessage, trackName), Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.rhapsody.library_track_removed");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Adds a track to the queue, pairing a zone first when a page context is set. As a
     * CancelSignal, the task itself is handed to waitForPairing.
     */
    private class QueueTrackRemoveTask extends PendingRhapsodyTask implements ZonePairing.CancelSignal {
        private final TrackData track;
        private final String trackName;
        private boolean removed;
        /**
         * Assigned only in onPreExecute2, and only when a page context exists.
         */
        private ZoneId zone;
        /**
         * Set when pairing starts. It is also set on the no-pairing path when waiting fails, so
         * handleResult treats that case as a pairing failure.
         */
        private boolean needsPairing;

        QueueTrackRemoveTask(final TrackData track,
                             final String trackName) {
            this.track = track;
            this.trackName = trackName;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();

            // Read before the background step. A null page context means no pairing takes place
            // and zone stays null.
            final DeviceGroup group = RhapsodySingleton.getInstance().getPageContext();
            if (group != null) {
                needsPairing = true;
                zone = ZonePairing.pairDevice(group);
            }
        }

        protected RhapsodyErrorEnum executeInBackground(final Void... params) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            // The zone has to be paired before the track can be queued on it
            if (needsPairing && zone == null) {
                // pairDevice returned no zone, so nothing can be queued.
                return RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
            } else if (needsPairing) {
                final RhapsodySingleton rhapsodySingleton = RhapsodySingleton.getInstance();
                // The page context is read again, and if it has been cleared in the meantime the
                // task fails instead of queueing.
                DeviceGroup group = rhapsodySingleton.getPageContext();
                if (group == null || !ZonePairing.waitForPairing(zone, group, this)) {
                    return RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
                }
                // Cleared only after pairing has succeeded, so a failed attempt leaves the context
                // in place.
                rhapsodySingleton.setPageContext(null, null);
            } else if (GarraBexController.getInstance().isZoneConnected(zone)) {
                if (!ZonePairing.waitForPairing(zone, null, this)) {
                    // Setting needsPairing sends this failure through the unpair check in
                    // handleResult, which does nothing while zone is null.
                    needsPairing = true;
                    result = RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
                    return result;
                }
            }

            // Reached only when pairing, if any, succeeded. Here removed means the track was added
            // to the queue.
            removed = rhapsodyManager.addTrackToQueue(track);

            return result;
        }

        protected void handleResult(RhapsodyErrorEnum aNapsterErrorEnum) {
            // Unpairs only after a failed pairing, that is, a generic error together with a
            // non-null zone.
            if (needsPairing && aNapsterErrorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR) {
                if (zone != null) {
                    ZonePairing.unpairZone(zone);
                }
            }

            // Removes the entry only if it still holds this task, so a newer task stored under the
            // same key stays tracked.
            if (pendingTasks.get(buildQueueUpdateKey(track.getId())) == this) {
                pendingTasks.remove(buildQueueUpdateKey(track.getId()));
            }
            // The toast depends on removed alone, not on the result. removed is set only by the
            // addTrackToQueue line and stays false on every early return, so failed runs show
            // nothing.
            if (removed) {
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(favoriteAddedMessage, trackName), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return super.isCancelled();
        }
    }
}
