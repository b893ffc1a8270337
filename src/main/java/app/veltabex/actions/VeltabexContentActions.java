package app.veltabex.actions;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import app.veltabex.playlist.AddItemType;
import app.pririlor.PlaybackDirection;
import app.pririlor.VeltabexSessionManager;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Artist;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.zone.control.ZonePairing;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.ArrayUtils;

/**
 * This class encapsulates actions such as adding albums to the favorites, queueing albums,
 * opening artist contents and the add to playlist dialog.
 */
public class VeltabexContentActions {

    /**
     * Taken once from the constructor's context. AlbumQueueTask sends its failure broadcast
     * through this field, while AlbumFavoriteTask gets its own from the context held at result
     * time.
     */
    private final LocalBroadcastManager broadcastManager;

    private VeltabexManager veltabexManager = VeltabexManager.getInstance();

    private final WeakReference<Context> contextRef;

    /**
     * Holds favorite and queue tasks alike, keyed by buildFavoriteKey or buildQueueKey. A second
     * task under an existing key replaces the entry without cancelling the first.
     */
    private final Map favoriteTasks = new LinkedHashMap();

    private final String addFavoriteText;

    private final String addFavoriteSuccessText;

    private final String removeFavoriteText;

    private final String addFavoriteFailedText;

    private final String removeFavoriteSuccessText;

    private final String addToPlaylistSuccessText;

    /**
     * Constructor
     *
     * @param context The context in which the labels defined here are fetched.
     */
    public VeltabexContentActions(Context context) {
        final Resources resources = context.getResources();
        addFavoriteText = resources.getString(StringResourceIds.add_to_favorites);
        addFavoriteFailedText = resources.getString(StringResourceIds.favorite_error);
        addFavoriteSuccessText = resources.getString(StringResourceIds.added_to_favorites);
        removeFavoriteText = resources.getString(StringResourceIds.remove_from_favorites);
        addToPlaylistSuccessText = resources.getString(StringResourceIds.added_to_queue);
        removeFavoriteSuccessText = resources.getString(StringResourceIds.removed_from_favorites);
        contextRef = new WeakReference<>(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Method used to build a unique key for each of the album favorites toggle requests.
     *
     * @param id a String representing the unique id associated with the album
     * @return a String serving as key for storing the task for favorite toggle request
     */
    private String buildFavoriteKey(final String id) {
        // Example: album id "a1" gives "veltabexFavoriteUpdate-a1". Adding and removing the same
        // album share this one key.
        return "veltabexFavoriteUpdate-" + id;
    }

    /**
     * Method used to build a unique key for each of the album queue requests.
     *
     * @param id a String representing the unique id associated with the album
     * @return a String serving as key for storing the task for queue request
     */
    private String buildQueueKey(final String id, final PlaybackDirection queueMode) {
        // The mode's string form is appended with no separator, so the same album queued with two
        // modes keeps two entries. Example: "veltabexQueueUpdate-a1" followed by the string form of
        // NEXT.
        return "veltabexQueueUpdate-" + id + queueMode;
    }

    /**
     * Method to display 'Add To Playlist' dialog
     *
     * @param albumId An album ID
     * @param title A name of an album
     * @param bm the broadcast manager used to send the request
     */
    public void showAddToPlaylistDialog(final String albumId, final String title, LocalBroadcastManager bm)
    {
        // Only sends a request through bm; neither the field broadcastManager nor the context is
        // used.
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.album_id", albumId);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.name", title);
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.is_album", AddItemType.ALBUM);
        intent.setAction("com.solrovia.garrabex.veltabex.add_to_playlist_dialogfragment");
        bm.sendBroadcast(intent);
    }

    /**
     * Method called to initiate the queue request for the given album
     *
     * @param albumId The id of the album to queue up
     * @param albumName The name of the album to queue up
     * @param listImageUrl The art URL of the album
     * @param queueMode The queue mode of the queue request. PlaybackDirection.NEXT hands the tracks to
     *                  playTracks, any other mode to enqueueTracks.
     */
    public void addAlbumToQueue(final String albumId, final String albumName, final String listImageUrl, final PlaybackDirection queueMode) {
        AlbumQueueTask task = new AlbumQueueTask(albumId, albumName, listImageUrl, queueMode);
        favoriteTasks.put(buildQueueKey(albumId, queueMode), task);
        task.execute(new Void[0]);
    }

    /**
     * Method called to cancel all running tasks
     *
     */
    public void cancelAll() {
        // The cast holds because every value put into the map is an AlbumActionTask.
        for (AlbumActionTask task : (Collection<AlbumActionTask>)favoriteTasks.values()) {
            task.cancel2(true);
        }
        favoriteTasks.clear();
    }

    /**
     * Method called to open a new fragment representing the contents of the artist provided.
     *
     * @param artist the artist whose contents are to be shown.
     * @param bm the broadcast manager used to send the request
     */
    public void openArtistContents(Artist artist, LocalBroadcastManager bm) {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.veltabex.extra.artist", artist);
        intent.setAction("com.solrovia.garrabex.veltabex.artist_contents_fragment");
        bm.sendBroadcast(intent);
    }

    /**
     * Method called to initiate the favorite toggle request for the given album
     *
     * @param listId The id of the album to be added to or removed from the favorites.
     * @param albumName The name of the album to display in the Toast upon successful completion
     * @param action The action passed in by the menu item describing its function. Expected to match
     *               the add or remove favorite label.
     */
    public void toggleAlbumFavorite(final String listId, final String albumName, final String action) {
        final AlbumFavoriteAction favoriteAction;
        // Compared case-insensitively with the labels; any other text starts no task.
        if (action.equalsIgnoreCase(addFavoriteText)) {
            favoriteAction = AlbumFavoriteAction.ADD_TO_FAVORITE;
        }
        else if (action.equalsIgnoreCase(removeFavoriteText)) {
            favoriteAction = AlbumFavoriteAction.DELETE_FROM_FAVORITE;
        }
        else {
            return;
        }

        AlbumFavoriteTask task = new AlbumFavoriteTask(listId, albumName, favoriteAction);
        favoriteTasks.put(buildFavoriteKey(listId), task);
        task.execute(new Void[0]);
    }

    /**
     * Common base so favorite and queue tasks share the map and cancelAll. Both use the priority
     * returned here.
     */
    private abstract class AlbumActionTask extends PriorityAsyncTask {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    enum AlbumFavoriteAction {
        ADD_TO_FAVORITE,
        DELETE_FROM_FAVORITE
    }

    /**
     * The task that handles the add to / remove from favorites request for albums.
     */
    private class AlbumFavoriteTask extends AlbumActionTask {

        private final String albumId;
        private final String albumName;
        private AlbumFavoriteAction action;
        /**
         * Holds whether add or remove reported a change, not whether the album is a favorite now.
         */
        private boolean favoriteNow;

        public AlbumFavoriteTask(String albumId, String albumName, AlbumFavoriteAction action) {
            super();
            this.albumId = albumId;
            this.albumName = albumName;
            this.action = action;
        }

        protected VeltabexErrorCode runFavoriteRequest(Void... params) {
            VeltabexErrorCode errorCode = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
            try {
                switch (action) {
                    case ADD_TO_FAVORITE:
                        favoriteNow = veltabexManager.addFavorite(albumId, VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS);
                        break;
                    case DELETE_FROM_FAVORITE:
                        favoriteNow = veltabexManager.removeFavorite(albumId, VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS);
                        break;
                    default:
                        break;
                }
            } catch (VeltabexException exception) {
                exception.printStackTrace();
                errorCode = exception.getErrorEnum();
            }
            return errorCode;
        }

        protected void handleResult(VeltabexErrorCode result) {
            favoriteTasks.remove(buildFavoriteKey(albumId));

            Context context = contextRef.get();
            // This local shadows the field and is taken from the context held when the result
            // arrives.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

            if (result == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {
                // Invalidated on every successful request, even one that changed nothing.
                VeltabexSessionManager.getInstance().getHistory().add("FavoritesAlbumsFragment");
                switch (action) {
                    case ADD_TO_FAVORITE:
                        if (context != null) {
                            if (favoriteNow) {
                                Toast.makeText(context, String.format(addFavoriteSuccessText, albumName), Toast.LENGTH_SHORT).show();
                                // notify listeners that the favorite albums changed
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.garrabex.veltabex.update_favorite_albums");
                                broadcastManager.sendBroadcast(intent);
                            }
                            else {
                                Toast.makeText(context, addFavoriteFailedText, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case DELETE_FROM_FAVORITE:
                        // Unlike an add, a successful remove broadcasts even without a live
                        // context.
                        if (favoriteNow) {
                            if(context != null) {
                                Toast.makeText(context, String.format(removeFavoriteSuccessText, albumName), Toast.LENGTH_SHORT).show();
                            }
                            // notify listeners that the favorite albums changed
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.veltabex.update_favorite_albums");
                            broadcastManager.sendBroadcast(intent);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Only a failed add is shown.
                switch (action){
                    case ADD_TO_FAVORITE:
                        if(context != null){
                            Toast.makeText(context, addFavoriteFailedText, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        ;

                }
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            VeltabexErrorCode errorCode = (VeltabexErrorCode) object;
            handleResult(errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runFavoriteRequest((Void[]) params);
        }
    }

    /**
     * The task which loads the album's tracks page by page and then sends them
     * to the active playback zone.
     */
    private class AlbumQueueTask extends AlbumActionTask implements ZonePairing.CancelSignal {

        private final String albumId;
        private final String albumName;
        private final String imageUrl;
        private final PlaybackDirection queueMode;
        private TrackDataSet tracks;
        private VeltabexException error;

        /**
         * needsZone is set when a device group existed at start, and again when waiting for a
         * pending pairing fails. A null sessionHandle together with needsZone means pairing did
         * not start.
         */
        private boolean needsZone;
        private ZoneId sessionHandle;

        AlbumQueueTask(String albumId, String albumName, String imageUrl, PlaybackDirection queueMode) {
            super();
            this.albumId = albumId;
            this.albumName = albumName;
            this.imageUrl = imageUrl;
            this.queueMode = queueMode;
        }

        @Override
        protected void onPreExecute2() {
            // Pairing starts here, before doInBackground, so loadAlbumTracks can wait for it.
            super.onPreExecute2();

            final VeltabexSessionManager controller = VeltabexSessionManager.getInstance();
            final DeviceGroup group = controller.getDevice();
            if (group != null) {
                needsZone = true;
                sessionHandle = ZonePairing.pairDevice(group);
            }
        }

        protected VeltabexErrorCode loadAlbumTracks(Void... params) {
            // A failed pairing start is checked before any waiting or track request.
            if (needsZone && sessionHandle == null) {
                // device selection failed
                return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
            }
            if (needsZone) {
                // wait for the selected device to be paired
                final VeltabexSessionManager controller = VeltabexSessionManager.getInstance();
                final DeviceGroup group = controller.getDevice();
                // this task serves as cancel signal while waiting
                if (group != null && ZonePairing.waitForPairing(sessionHandle, group, this)) {
                    // Once pairing succeeds, the session is cleared before the tracks are loaded.
                    controller.setSession(null, null);
                } else {
                    return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
                }
            } else if (GarraBexController.getInstance().isPairingPending(sessionHandle)) {
                // wait for the zone before queueing the tracks
                if (!ZonePairing.waitForPairing(sessionHandle, null, this)) {
                    // Marks the failure as pairing-related for handleResult.
                    needsZone = true;
                    return VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
                }
            }
            VeltabexErrorCode errorCode = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;

            int total = 0;
            int offset = 0;
            int length = 0;
            try {

                // The loop ends when the held item count equals the total from the latest page,
                // or when a page brings no items.
                // With total 120 and pages adding 50 items each, requests go out at offsets 0, 50
                // and 100. If the first page is null, total and length stay 0, so the loop ends
                // with tracks null.
                do {
                    // Each request asks for 50 tracks starting at offset.
                    TrackDataSet albumTracks = veltabexManager.getAlbumDetails(albumId, offset, 50).getTrackDataSet();
                    if (albumTracks != null) {
                        if (tracks != null) {
                            // The new set takes total and offset from the latest page. Its items
                            // are the result of ArrayUtils.addAll applied to the held items and the page's
                            // items.
                            TrackDataSet t = new TrackDataSet();
                            t.setTotal(albumTracks.getTotal());
                            t.setOffset(albumTracks.getOffset());
                            t.setItems(ArrayUtils.addAll(tracks.getItems(), albumTracks.getItems()));
                            tracks = t;
                        } else {
                            tracks = albumTracks;
                        }

                        total = tracks.getTotal();

                        Track[] items = tracks.getItems();
                        length = items != null ? items.length : 0;
                        // The next page starts after the items already held.
                        offset = length;
                    }
                    if (albumTracks == null || albumTracks.getItems() == null || albumTracks.getItems().length == 0) {
                        break;
                    }

                } while(length != total);


                if (tracks != null && tracks.getItems() != null) {
                    Track[] tracks = this.tracks.getItems();
                    // Every track is tagged with the album's id, name, image URL and the ALBUM
                    // content type before it is handed on.
                    for (Track track : tracks) {
                        track.setContainerId(albumId);
                        track.setContainerName(albumName);
                        track.setContainerImageUrl(imageUrl);
                        track.setContentTypeString(PlayerContentType.ALBUM.getValue());
                    }
                    // NEXT goes through playTracks and every other mode through enqueueTracks,
                    // both on the active zone.
                    if(queueMode == PlaybackDirection.NEXT){
                        veltabexManager.playTracks(Arrays.asList(tracks),ApplicationSingleton.getInstance().getActiveZone());
                    }
                    else{
                        veltabexManager.enqueueTracks(Arrays.asList(tracks),ApplicationSingleton.getInstance().getActiveZone());
                    }
                }
            }
            catch (VeltabexException qException) {
                errorCode = qException.getErrorEnum();
                // Kept for the failure broadcast. Pairing failures leave it null.
                error = qException;
            }
            return errorCode;
        }

        protected void handleResult(VeltabexErrorCode errorCode) {
            // The pairing made at start is undone only when it applies and the result is
            // INVALID_REQUEST. A VeltabexException mapped to INVALID_REQUEST also matches when
            // needsZone is set.
            if (needsZone && errorCode == VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST && sessionHandle != null) {
                // release the zone paired in onPreExecute2
                ZonePairing.unpairZone(sessionHandle);
            }
            favoriteTasks.remove(buildQueueKey(albumId, queueMode));

            // Success with tracks still null counts as failure and sends the failure broadcast.
            if (errorCode == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS && tracks != null) {
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(addToPlaylistSuccessText, albumName), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.veltabex.now_playing_failure");
                // The error extra is added only when a VeltabexException occurred.
                if (error != null) {
                    intent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", error);
                }
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // A cancelled task also reaches handleResult. A null or non-success result sends the
            // failure broadcast but skips the unpairing.
            VeltabexErrorCode errorCode = (VeltabexErrorCode) o;
            handleResult(errorCode);
        }

        @Override
        public boolean isCancelled() {
            // Answers for ZonePairing.CancelSignal, the role this task is passed in while waiting
            // for pairing, so cancelling the task is visible there.
            return super.isCancelled();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbumTracks((Void[]) params);
        }
    }
}
