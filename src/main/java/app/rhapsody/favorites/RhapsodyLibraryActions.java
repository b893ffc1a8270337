/*
 * Runs album actions in the background against RhapsodyService: enqueuing an album's first tracks,
 * and adding or removing an album from favorites. Each started task is stored in pendingTasks
 * under a prefixed album-id key and removes itself in handleResult, so cancelAll and cancelLookup
 * only reach tasks still pending. Outcomes are reported as toasts through a weakly held context. A
 * favorite change also records keys named after My Music fragments in the PendingKeyRegistry that
 * RhapsodySingleton supplies.
 */
package app.rhapsody.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.zone.control.ZonePairing;

public class RhapsodyLibraryActions {
    /**
     * Fetches one page of an album's tracks, tags each with the album's container data and
     * enqueues them. Before that it may wait for a zone to pair, passing itself to waitForPairing
     * as the cancel signal.
     */
    private class AlbumTracksLoadTask extends LibraryTask implements ZonePairing.CancelSignal {
        private final String albumId;
        private final String artworkUrl;
        /**
         * Set when a page-context device existed at start, so loadTracks waits for that device's
         * zone. It is also set when a required pairing fails, and handleResult checks it before
         * unpairing.
         */
        private boolean pairingRequested;
        private final int pageSize;
        private ZoneId zone;
        private final String albumName;

        @Override
        protected void onPostExecute(Object result) {
            handleResult((RhapsodyErrorEnum) result);
        }

        /**
         * Runs before the background work. The zone found here may be null, and loadTracks turns
         * that into a generic error.
         */
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            DeviceGroup device = RhapsodySingleton.getInstance().getPageContext();
            if (device != null) {
                this.pairingRequested = true;
                this.zone = ZonePairing.findZone(device);
            }
        }

        protected void handleResult(RhapsodyErrorEnum ree) {
            // A generic error after a pairing attempt can come from the pairing or from the track
            // request; in either case a found zone is unpaired.
            if(this.pairingRequested && ree == RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR && this.zone != null) {
                ZonePairing.unpairZone(this.zone);
            }

            // The entry is dropped whatever the result, so a later cancelAll does not touch this
            // finished task.
            RhapsodyLibraryActions.this.pendingTasks.remove(RhapsodyLibraryActions.this.queueKey(this.albumId));
            if(ree == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                // The context is held weakly; if it has been collected, success is silent.
                Context context = (Context) RhapsodyLibraryActions.this.contextRef.get();
                if(context != null) {
                    // addedToast is a format string whose single argument is the album name.
                    Toast.makeText(context, String.format(RhapsodyLibraryActions.this.addedToast, new Object[]{this.albumName}), Toast.LENGTH_SHORT).show();
                }
            }

        }

        protected RhapsodyErrorEnum loadTracks(Void... voidArr) {
            RhapsodyTrackResultSet rhapsodyTrackResult = null;
            // Starts as true and turns false only when waitForPairing succeeds.
            boolean pairingFailed = true;
            // A device was present at start, but no zone was found for it.
            if (this.pairingRequested && this.zone == null) {
                return RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
            }
            DeviceGroup device;
            if (this.pairingRequested) {
                RhapsodySingleton singleton = RhapsodySingleton.getInstance();
                // The page context is read again here. A null device at this point counts as a
                // failed pairing.
                device = singleton.getPageContext();
                if (device != null && ZonePairing.waitForPairing(this.zone, device, this)) {
                    pairingFailed = false;
                }
                if(pairingFailed) {
                    return RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
                }else {
                    // The page context is cleared only after pairing has succeeded.
                    singleton.setPageContext(null,null);
                }
            } else {
                GarraBexController garraBexController = GarraBexController.getInstance();
                // With no page context, the controller decides whether pairing is needed. The zone
                // passed is whatever onPreExecute2 left, which is null when no device was found.
                if (garraBexController.requiresPairing(this.zone)) {
                    if (!ZonePairing.waitForPairing(this.zone, null, this)) {
                        this.pairingRequested = true;
                        return RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
                    }
                }
            }
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                // Only the first page is requested, at offset 0 with pageSize 20, so an album of
                // 30 tracks enqueues its first 20.
                rhapsodyTrackResult = RhapsodyLibraryActions.this.rhapsodyApi.getAlbumTracks(this.albumId, this.pageSize, 0);
                // A null result or a null track array leaves result as success, with nothing
                // enqueued.
                if (!(rhapsodyTrackResult == null || rhapsodyTrackResult.getTracks() == null)) {
                    TrackData[] tracks = rhapsodyTrackResult.getTracks();
                    int i = 0;
                    int length = tracks.length;
                    while (i < length) {
                        TrackData trackData = tracks[i];
                        // Null entries are skipped when tagging, but they are still in the list
                        // passed to enqueueTracks.
                        if (trackData != null) {
                            trackData.setTracksProviderEnum(com.solrovia.garrabex.sdk.player.PlayerContentType.ALBUM.getValue());
                            trackData.setContainerId(albumId);
                            trackData.setContainerName(albumName);
                            trackData.setContentTypeString(com.solrovia.garrabex.sdk.player.PlayerContentType.ALBUM.getValue());
                            trackData.setContainerImageUrl(artworkUrl);
                        }
                        i++;
                    }
                    RhapsodyLibraryActions.this.rhapsodyApi.enqueueTracks(new ArrayList(Arrays.asList(rhapsodyTrackResult.getTracks())));
                }
            } catch (RhapsodyException e) {
                // A RhapsodyException from either the fetch or the enqueue is reported as that
                // exception's error code.
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTracks((Void[]) params);
        }

        public AlbumTracksLoadTask(String id, String name, String artworkURL) {
            super();
            this.pageSize = 20;
            this.albumId = id;
            this.albumName = name;
            this.artworkUrl = artworkURL;
        }

        /**
         * Meets ZonePairing.CancelSignal using the task's own cancelled state.
         */
        @Override
        public boolean isCancelled() {
            return super.isCancelled();
        }
    }

    /**
     * Common base for every task stored in pendingTasks, so the cancel paths can cast any stored
     * value to it.
     */
    private abstract class LibraryTask extends MediumPriorityAsyncTask {

    }
    /**
     * Adds the album to favorites or removes it, depending on isAdd, then reports the outcome.
     */
    private class FavoriteToggleTask extends LibraryTask {
        private final String albumId;
        private final boolean isAdd;
        private final String albumName;
        /**
         * Holds the boolean returned by the add or remove call. A success code with false here
         * means no toast is shown.
         */
        private boolean succeeded;
        private final androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

        @Override
        protected void onPostExecute(Object result) {
            handleResult((RhapsodyErrorEnum) result);
        }

        protected void handleResult(RhapsodyErrorEnum ree) {
           boolean showToast = true;
            // Removed under the update key, the same key updateLibraryMembership stored it under.
            RhapsodyLibraryActions.this.pendingTasks.remove(RhapsodyLibraryActions.this.updateKey(this.albumId));
            Context context;
            // Any error code other than success ends with no toast and no broadcast.
            if(ree == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                context = (Context)RhapsodyLibraryActions.this.contextRef.get();
                if(this.isAdd) {
                    if(context == null || !this.succeeded) {
                        showToast = false;
                    }

                    if(showToast) {
                        Toast.makeText(context, String.format(RhapsodyLibraryActions.this.libraryAddedToast, new Object[]{this.albumName}), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if(context != null && this.succeeded) {
                        Toast.makeText(context, String.format(RhapsodyLibraryActions.this.libraryRemovedToast, new Object[]{this.albumName}), Toast.LENGTH_SHORT).show();
                    }

                    // The removal broadcast is sent whenever the code is success, even if the
                    // service returned false.
                    if(this.broadcastManager != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.rhapsody.library_albums_removed");
                        this.broadcastManager.sendBroadcast(intent);
                    }
                }
            }

        }

        protected RhapsodyErrorEnum updateLibrary(Void... avoid) {
            RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            try {
                if(this.isAdd) {
                    this.succeeded = RhapsodyLibraryActions.this.rhapsodyApi.addAlbumToFavorites(this.albumId);
                } else {
                    this.succeeded = RhapsodyLibraryActions.this.rhapsodyApi.removeAlbumFromFavorites(this.albumId);
                }
            } catch (RhapsodyException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return updateLibrary((Void[]) params);
        }

        public FavoriteToggleTask(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, final String albumId, final boolean isAdd, final String albumName) {
            this.broadcastManager = broadcastManager;
            this.albumId = albumId;
            this.isAdd = isAdd;
            this.albumName = albumName;
        }
    }

    private final String addedToast;
    private final String addLabel;
    private final String libraryAddedToast;
    private final String libraryRemovedToast;
    private final PendingKeyRegistry pendingKeyRegistry;
    /**
     * Maps queue, update and lookup keys to running tasks, in insertion order. Putting a second
     * task under the same key replaces the entry without cancelling the first task.
     */
    private final Map pendingTasks;
    private final RhapsodyService rhapsodyApi;
    /**
     * Held weakly so pending tasks do not keep the caller's context alive; every use checks for
     * null.
     */
    private final WeakReference contextRef;
    private final String removeLabel;

    /**
     * Reads every label and toast format once, from the context given here.
     */
    public RhapsodyLibraryActions(Context context) {
        this.pendingTasks = new LinkedHashMap();
        this.rhapsodyApi = RhapsodyService.getInstance();
        this.contextRef = new WeakReference(context);
        Resources resources = context.getResources();
        this.addLabel = resources.getString(StringResourceIds.addToLibraryLabel);
        this.removeLabel = resources.getString(StringResourceIds.removeFromLibraryLabel);
        this.addedToast = resources.getString(StringResourceIds.addedToastMessage);
        this.libraryAddedToast = resources.getString(StringResourceIds.albumAddedToFavorites);
        this.libraryRemovedToast = resources.getString(StringResourceIds.removedAlbumToastMessage);
        this.pendingKeyRegistry = RhapsodySingleton.getInstance().getRhapsodyManager();
    }

    /**
     * The three prefixes keep different tasks for one album apart. For id "42", a queue task uses
     * "rhapsodyQueueUpdate-42" and a favorite task uses "rhapsodyLibraryUpdate-42".
     */
    private String lookupKey(String s) {
        return "rhapsodyLibraryLookup-" + s;
    }

    private String updateKey(String s) {
        return "rhapsodyLibraryUpdate-" + s;
    }

    private String queueKey(String s) {
        return "rhapsodyQueueUpdate-" + s;
    }

    /**
     * Only sends a local broadcast carrying the track id and name, with is_album always true; the
     * dialog is up to whatever receives the action.
     */
    public void openAddToPlaylistDialog(String trackId, String trackName, androidx.localbroadcastmanager.content.LocalBroadcastManager lbm) {
        final Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_id", trackId);
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.track_name", trackName);
        intent.putExtra("com.solrovia.garrabex.rhapsody.extra.is_album", true);
        intent.setAction("com.solrovia.garrabex.rhapsody.my_music_add_to_playlist_dialogfragment");
        lbm.sendBroadcast(intent);
    }

    public void loadAlbumTracks(final String albumId, final String albumName, final String artworkURL) {
        // Stored before execute, so the task can be cancelled as soon as it starts.
        final RhapsodyLibraryActions.AlbumTracksLoadTask task = new RhapsodyLibraryActions.AlbumTracksLoadTask(albumId, albumName, artworkURL);
        this.pendingTasks.put(this.queueKey(albumId), task);
        task.execute(new Void[0]);
    }

    /**
     * Cancels the task stored under the lookup key and drops its entry; an id with no entry is
     * ignored.
     */
    public void cancelLookup(final String albumId) {
        if (this.pendingTasks.containsKey(this.lookupKey(albumId))) {
            final RhapsodyLibraryActions.LibraryTask task = (RhapsodyLibraryActions.LibraryTask) this.pendingTasks.get(this.lookupKey(albumId));
            if (task != null) {
                task.cancel2(true);
            }

            this.pendingTasks.remove(this.lookupKey(albumId));
        }

    }

    /**
     * Cancels every stored task in insertion order, then empties the map, so their later
     * handleResult removals find nothing.
     */
    public void cancelAll() {
        final Iterator iterator = this.pendingTasks.values().iterator();
        while (iterator.hasNext()) {
            ((RhapsodyLibraryActions.LibraryTask) iterator.next()).cancel2(true);
        }

        this.pendingTasks.clear();
    }

    public void updateLibraryMembership(String albumId, String albumName, MenuItem menuItem, String item, androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager) {

        // The menu title sets the direction. A case-insensitive match with the add label adds, a
        // match with the remove label removes, and any other title returns before a task starts.
        String title = menuItem.getTitle().toString();
        boolean isAdd;
        if(title.equalsIgnoreCase(this.addLabel)) {
            isAdd = true;
        } else {
            if(!title.equalsIgnoreCase(this.removeLabel)) {
                return;
            }

            isAdd = false;
        }

        FavoriteToggleTask task = new FavoriteToggleTask( broadcastManager, albumId, isAdd, albumName);
        this.pendingTasks.put(this.updateKey(albumId), task);
        task.execute(new Void[0]);
        // These keys are recorded as soon as the task starts, not when it succeeds. Example: item
        // "rock" adds "MyMusicAlbumsFragment-rock" as well as the plain albums, artists and tracks
        // keys. A removal records only the artists key.
        if(isAdd) {
            this.pendingKeyRegistry.add("MyMusicAlbumsFragment", item);
            this.pendingKeyRegistry.add("MyMusicAlbumsFragment", null);
            this.pendingKeyRegistry.add("MyMusicArtistsFragment", null);
            this.pendingKeyRegistry.add("MyMusicTracksFragment", null);
        } else {
            this.pendingKeyRegistry.add("MyMusicArtistsFragment", null);
        }

    }

}
