package app.tidal.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import mymusic.AlbumMenuCallback;
import app.zone.control.ZonePairing;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.tidal2.ItemType;
import app.tidal2.SkipDirection;
import app.tidal2.TidalManager;
import util.ArrayUtils;
import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Controller for tidal album menu operation. This class manages tidal album menu related background async tasks
 * and its execution.
 *
 */
public class TidalTrackMenuController {

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PRIVATE PROPERTIES
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   private final String removedMessage;
   /**
    * Labels are resolved once at construction. Favorite updates later choose add or remove by
    * comparing a menu title against addLabel and removeLabel.
    */
   private final String addedMessage;
   private final String queuedMessage;
   private final String addLabel;
   private final String removeLabel;
   private final TidalApi tidalApi;

   /**
    * Held weakly so a pending task does not keep the context alive. Toasts are skipped once it has
    * been collected.
    */
   private final WeakReference<Context> contextRef;

   /**
    * One entry per running task, keyed by the helpers at the end of this class. A put under a key
    * already in use replaces the stored task without cancelling it, and cancelAllTasks can no
    * longer reach the replaced task.
    */
   private final Map<String , BaseTrackTask> pendingTasks = new LinkedHashMap<>();

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * CONSTRUCTOR
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   public TidalTrackMenuController(Context context){
      this.contextRef = new WeakReference<>(context);
      this.tidalApi = TidalApi.getInstance();
      Resources res = context.getResources();
      addLabel = res.getString(StringResourceIds.add_to_favorites);
      removeLabel = res.getString(StringResourceIds.remove_from_favorites);
      addedMessage = res.getString(StringResourceIds.added_to_favorites);
      removedMessage = res.getString(StringResourceIds.removed_from_favorites);
      queuedMessage = res.getString(StringResourceIds.added_to_queue);
   }

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PUBLIC METHODS
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * Adds track to a playlist by letting the user select a playlist.
    *
    * @param id ID of the track.
    * @param name Name of the track.
    * @param lbm broadcaster that delivers the intent.
    */
   public void addTrackToPlaylist(String id, String name, LocalBroadcastManager lbm) {
      // Send an intent and let my music handle it to show dialog
      Intent intent = new Intent();
      intent.putExtra("com.solrovia.garrabex.tidal.extra.track_id", id);
      intent.putExtra("com.solrovia.garrabex.tidal.extra.track_name", name);
      // The item kind travels as an ItemType ordinal, so reordering ItemType changes what the
      // receiver reads.
      intent.putExtra("com.solrovia.garrabex.tidal.extra.is_album", ItemType.ALBUM.ordinal());
      intent.setAction("com.solrovia.garrabex.tidal.my_music_add_to_playlist_dialog_fragment");
      lbm.sendBroadcast(intent);
   }

   /**
    * Queue all tracks of an album.
    *
    * @param id The album's id
    * @param name The album's name
    * @param imageUrl The album's image url
    * @param queueMode where to add the tracks in the queue
    */
   public void queueAlbum(final String id, final String name, final String imageUrl,
         final SkipDirection queueMode) {
      // execute task
      BaseTrackTask task = new AlbumQueueTask(id, name, imageUrl, queueMode);
      // The key includes the queue mode, so queuing the same album next and at the end are two
      // separate entries.
      pendingTasks.put(queueUpdateKey(id, queueMode), task);
      task.execute(new Void[0]);
   }

   /**
    * Cancels a pending favorite lookup.
    *
    * @param id ID of the track.
    */
   public void cancelFavoriteLookup(String id) {
      // Only the lookup entry is touched; an update task for the same id keeps running.
      if(pendingTasks.containsKey(favoriteLookupKey(id))) {
         // cancel previous lookup task
         BaseTrackTask task = pendingTasks.get(favoriteLookupKey(id));
         if(task != null) {
            task.cancel2(true);
         }
         pendingTasks.remove(favoriteLookupKey(id));
      }
   }

   /**
    * Cancels all pending async task.
    */
   public void cancelAllTasks() {
      // Each task later removes its own key when its result is applied. After clear() those
      // removals find nothing.
      for(BaseTrackTask task : pendingTasks.values()) {
         task.cancel2(true);
      }
      pendingTasks.clear();
   }

   /**
    * Opens artist and show albums by this artist.
    *
    * @param artistId ID of artist.
    * @param artistName name of artist.
    * @param artistImageUrl URL of artist image
    * @param lbm broadcaster that delivers the intent.
    */
   public void openArtist(String artistId, String artistName, String artistImageUrl,
                          LocalBroadcastManager lbm) {
      // Send an intent and let my music handle it to show artist contents
      Intent intent = new Intent();
      // Long.valueOf throws NumberFormatException for a null or non-numeric id. The receiver gets
      // this extra as a Long, not a String.
      intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", Long.valueOf(artistId));
      intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
      intent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artistImageUrl);
      intent.setAction("com.solrovia.garrabex.tidal.artist_contents_fragment");
      lbm.sendBroadcast(intent);
   }

   /**
    * Lookup, in the background, if the album is a favorite.
    *
    * @param id ID of the album.
    * @param menuItem the menu item to update
    */
   public void lookupFavoriteTrack(String id, MenuItem menuItem) {
      // start favorite lookup
      BaseTrackTask task = new FavoriteLookupTask(menuItem, id);
      cancelFavoriteLookup(id);
      pendingTasks.put(favoriteLookupKey(id), task);
      task.execute(new Void[0]);
   }

   /**
    * Update favorite album, in the background.
    *
    * @param id ID of the album.
    * @param name Name of the album.
    * @param menuItem the menu item to manipulate
    * @param albumFragment fragment that contains the album
    * @param refreshDisabled Disable the refresh of MyMusicAlbumsFragment.
    */
   public void updateFavoriteAlbum(String id, String name, MenuItem menuItem, AlbumMenuCallback albumFragment, boolean refreshDisabled) {
      // The menu item must have a title. The label set by FavoriteLookupTask decides which action
      // runs.
      String title = menuItem.getTitle().toString();

      // Handle favorite add and remove
      boolean addFlag;
      if(title.equalsIgnoreCase(addLabel)) {
         addFlag = true;
      } else if (title.equalsIgnoreCase(removeLabel)) {
         addFlag = false;
      } else {
         // Any other title leaves favorites unchanged and also skips the refresh.
         return;
      }

      BaseTrackTask task = new FavoriteUpdateTask(id, addFlag, name, albumFragment);
      pendingTasks.put(favoriteUpdateKey(id), task);
      // The refresh below is requested right away, before the background favorite change has
      // finished.
      task.execute(new Void[0]);

      // refresh parent fragment unless disabled
      if (!refreshDisabled)
         TidalManager.getInstance().getSession().add("MyMusicAlbumsFragment", null);
   }

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PRIVATE METHODS
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * A task that loads all tracks of an album and adds them to the play queue.
    */
   private class AlbumQueueTask extends BaseTrackTask implements ZonePairing.CancelSignal {

      /**
       * Filled page by page in the background and read back in applyAlbumTracks.
       */
      private TrackResultSet trackResultSet;
      private final String albumName;
      private final String albumId;
      private final SkipDirection queueMode;
      private final String imageUrl;
      /**
       * zone is only assigned when a current user was present in onPreExecute2, and stays null
       * otherwise.
       */
      private ZoneId zone;
      /**
       * Records whether a DeviceGroup was set when the task started.
       */
      private boolean currentUser;

      public AlbumQueueTask(String id, String name, String imageUrl, SkipDirection queueMode) {
         this.albumId = id;
         this.albumName = name;
         this.queueMode = queueMode;
         this.imageUrl = imageUrl;
      }

      @Override
      protected Object doInBackground(Object... args) {
         return fetchAlbumTracks((Void[])args);
      }

      @Override
      protected void onPostExecute(Object result) {
         // This override is the only place in the task that applies the fetched result, removes
         // the pending entry and queues tracks.
         applyAlbumTracks((TidalResult)result);
      }

      @Override
      protected void onPreExecute2() {
         super.onPreExecute2();
         // Pairing starts here, before the background step, which then waits for it.
         DeviceGroup currentUser = TidalManager.getInstance().getCurrentUser();
         if (currentUser != null) {
            this.currentUser = true;
            zone = ZonePairing.pairDevice(currentUser);
         }
      }

      /**
       * Fetch all tracks from a particular album.
       *
       * @param params Unused
       *
       * @return status of operation
       */
      protected TidalResult fetchAlbumTracks(Void... params) {
         TidalResult status;

         // make sure the zone is paired before adding to the play queue
         if (currentUser && zone == null) {
            // Pairing could not be started for the current user, so nothing is fetched.
            return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
         } else if (currentUser) {
            TidalManager tidalManager = TidalManager.getInstance();
            DeviceGroup currentUser = tidalManager.getCurrentUser();
            // The current user is read again and may now be null, which counts as failure. The
            // task itself is passed as the cancel signal for the wait.
            boolean success = (currentUser != null) && ZonePairing.waitForPairing(zone, currentUser, this);
            // Only a successful wait clears the current user; on failure it stays set.
            if (!success) {
               return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
            } else {
               // reset current user
               tidalManager.updateUser(null, null);
            }
         } else {
            // Without a current user, the task waits only when the controller reports that pairing
            // is required for the zone.
            boolean pairingFailed = GarraBexController.getInstance().isPairingRequired(zone) && !ZonePairing.waitForPairing(zone, null, this);
            if (pairingFailed) {
               // Marks the task so applyAlbumTracks considers unpairing, which also needs a
               // non-null zone.
               currentUser = true;
               return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
            }
         }

         int offset = 0;
         int lastOffset;
         status = TidalResult.SUCCESS;
         try {
            do {
               // Pages of 50, starting at the number of tracks already merged. For 120 tracks the
               // offsets are 0, 50 and 100, and the loop stops when 120 equals the total of 120.
               lastOffset = offset;
               TrackResultSet thisTracks = tidalApi.getAlbumTracks(Long.valueOf(albumId), offset, 50);

               if (thisTracks == null) {
                  break;
               }

               if (thisTracks != null) {
                  // The merged set keeps the latest page's total and offset, with tracks
                  // concatenated in page order. Etag and limit are not carried over.
                  if (trackResultSet != null) {
                     TrackResultSet appendedTrackResultSet = new TrackResultSet();
                     appendedTrackResultSet.setTotalNumberOfItems(thisTracks.getTotalNumberOfItems());
                     appendedTrackResultSet.setOffset(thisTracks.getOffset());

                     Track[] aggTracks = ArrayUtils.concat(trackResultSet.getTracks(), thisTracks.getTracks());
                     appendedTrackResultSet.setTracks(aggTracks);
                     trackResultSet = appendedTrackResultSet;
                  } else {
                     trackResultSet = thisTracks;
                  }
               }

               // the number of tracks loaded so far is the offset of the next page
               Track[] tracks = trackResultSet.getTracks();
               // An album that reports 0 items and returns no tracks stops after a single request.
               offset = (tracks != null) ? tracks.length : 0;
            } while (offset > lastOffset && offset < trackResultSet.getTotalNumberOfItems());
         } catch (TidalException e) {
            // Only TidalException becomes a status. Tracks merged before the failure remain in
            // trackResultSet but are not queued, because queuing requires SUCCESS.
            status = e.getErrorEnum();
         }

         return status;
      }

      /**
       * Unpairing applies only to OPERATION_FAILED on a task with a current user and a zone. Other
       * error statuses leave the pairing as it is.
       */
      protected void applyAlbumTracks(TidalResult status) {
         // if failed, unpair
         if (currentUser && status == TidalResult.GARRABEX_TIDAL_OPERATION_FAILED && zone != null) {
            ZonePairing.unpairZone(zone);
         }

         // remove task from pending tasks
         pendingTasks.remove(queueUpdateKey(albumId, queueMode));

         if (status == TidalResult.SUCCESS && trackResultSet != null) {
            Track[] tracks = trackResultSet.getTracks();
            if (tracks != null) {

               String contImageUrl = this.imageUrl;
               // Without a given image, the first track's cover is built as a large album image.
               // An empty album keeps the given value.
               if (StringUtils.isEmpty(imageUrl) && tracks.length > 0) {
                  contImageUrl = TidalImages.buildImageUrl(String.valueOf(tracks[0].getCover()),
                        TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_LARGE);
               }

               // Every track is tagged with this album as its container and marked as album
               // content before queuing.
               for (Track t : tracks) {
                  t.setContainerId(albumId);
                  t.setContainerName(albumName);
                  t.setContainerImageUrl(contImageUrl);
                  t.setContentTypeString(PlayerContentType.ALBUM.getValue());
               }

               // Only NEXT inserts at the active zone. Every other mode, including null, appends
               // to the queue.
               if (queueMode == SkipDirection.NEXT) {
                  // queue playback, top of queue
                  tidalApi.addTracksNext(new ArrayList<>(Arrays.asList(tracks)),
                        ApplicationSingleton.getInstance().getActiveZone());
               } else {
                  // queue playback, bottom of queue
                  tidalApi.addTracksToQueue(new ArrayList<>(Arrays.asList(tracks)));
               }

               Context context = contextRef.get();
               if (context != null) {
                  // queuedMessage is used as a format string, with the album name as its argument.
                  Toast.makeText(context, String.format(queuedMessage, albumName), Toast.LENGTH_SHORT).show();
               }
            }
         }
      }

      @Override
      public boolean isCancelled() {
         // Exposes the task's cancelled state through ZonePairing.CancelSignal, the object handed
         // to waitForPairing.
         return super.isCancelled();
      }
   }

   /**
    * The LookupTask check if the specified album is a favorite or not
    */
   private class FavoriteLookupTask extends BaseTrackTask {
      private boolean isFavorite;
      /**
       * Weak so the task does not keep the menu item alive. A collected item is simply not
       * updated.
       */
      private final WeakReference<MenuItem> menuItemRef;
      private final String trackId;

      public FavoriteLookupTask(MenuItem menuItem, String id) {
         this.menuItemRef = new WeakReference<>(menuItem);
         this.trackId = id;
      }

      @Override
      protected Object doInBackground(Object... args) {
         return lookupFavorite((Void[])args);
      }

      @Override
      protected void onPostExecute(Object result) {
         applyLookupResult((TidalResult)result);
      }

      /**
       * Long.valueOf throws NumberFormatException for a null or non-numeric id, and that is not
       * turned into a status.
       */
      protected TidalResult lookupFavorite(Void... params) {
         TidalResult status = TidalResult.SUCCESS;
         try {
            isFavorite = tidalApi.isFavoriteAlbum(Long.valueOf(trackId));
         } catch(TidalException e) {
            status = e.getErrorEnum();
         }
         return status;
      }

      protected void applyLookupResult(TidalResult status) {
         // remove task from pending tasks
         pendingTasks.remove(favoriteLookupKey(trackId));

         // apply track favorite state to the menu item
         if(status == TidalResult.SUCCESS) {
            MenuItem menuItem = menuItemRef.get();
            if(menuItem != null) {
               // The title written here is what updateFavoriteAlbum later matches to choose add or
               // remove. On any failure the item is left as it was.
               menuItem.setEnabled(true);
               menuItem.setTitle(isFavorite ? removeLabel : addLabel);
            }
         }
      }
   }

   /**
    * The FavoriteUpdateTask adds or removes an album from tidal favorites
    */
   private class FavoriteUpdateTask extends BaseTrackTask {
      /**
       * The API's answer. It only decides whether a toast is shown.
       */
      private boolean result;
      private final String albumName;
      private final String albumId;
      private final WeakReference<AlbumMenuCallback> albumFragmentRef;
      private final boolean addFlag;

      public FavoriteUpdateTask(final String id, boolean add, String name, AlbumMenuCallback albumFragment) {
         this.albumFragmentRef = new WeakReference<>(albumFragment);
         this.albumId = id;
         this.addFlag = add;
         this.albumName = name;
      }

      @Override
      protected Object doInBackground(Object... args) {
         return updateFavorite((Void[])args);
      }

      @Override
      protected void onPostExecute(Object result) {
         applyUpdateResult((TidalResult)result);
      }

      protected TidalResult updateFavorite(Void... params) {
         TidalResult status = TidalResult.SUCCESS;
         try {
            if(addFlag) {
               result = tidalApi.addAlbumToFavorites(Long.valueOf(albumId));
            } else {
               result = tidalApi.removeAlbumFromFavorites(Long.valueOf(albumId));
            }
         } catch(TidalException e) {
            status = e.getErrorEnum();
         }
         return status;
      }

      protected void applyUpdateResult(TidalResult status) {
         // remove from the pending task list
         pendingTasks.remove(favoriteUpdateKey(albumId));

         if(status == TidalResult.SUCCESS) {
            Context context = contextRef.get();
            AlbumMenuCallback albumFragment = albumFragmentRef.get();
            if(addFlag) {
               if(context != null && result) {
                  Toast.makeText(context, String.format(addedMessage ,albumName), Toast.LENGTH_SHORT).show();
               }
            } else {
               if(context != null && result) {
                  Toast.makeText(context, String.format(removedMessage ,albumName), Toast.LENGTH_SHORT).show();
               }
               // On removal the fragment is notified whenever the call succeeded, even if the API
               // returned false. Additions never notify it.
               if (albumFragment != null)
                  albumFragment.onAlbumRemoved();
            }
         }
      }
   }

   /**
    * A class for favorite and queue related background task.
    */
   private abstract class BaseTrackTask extends PriorityAsyncTask {
      @Override
      protected int getPriority() {
         // Every task of this controller runs with the same priority value.
         return 4;
      }
   }

   // ----------------------------
   // Helpers to maintain the map
   // ----------------------------

   private String favoriteLookupKey(String id) {
      // Lookup and update keys use different prefixes, so a lookup and an update for the same id
      // can be pending together.
      return "tidalFavoriteLookup-" + id;
   }

   private String favoriteUpdateKey(String id) {
      return "tidalFavoriteUpdate-" + id;
   }

   private String queueUpdateKey(String id, SkipDirection queueMode) {
      // Appends the mode's string form with no separator. With the default enum toString, id "42"
      // and NEXT give "tidalQueueUpdate-42NEXT".
      return "tidalQueueUpdate-" + id + queueMode;
   }
}
