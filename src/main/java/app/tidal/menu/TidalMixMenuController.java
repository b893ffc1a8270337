package app.tidal.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.MixTrackResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.zone.control.ZonePairing;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.tidal2.SkipDirection;
import app.tidal2.ItemType;
import app.tidal2.TidalManager;
import util.ArrayUtils;
import util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Controller for tidal mix menu operation. This class manages tidal mix menu related background async tasks
 * and its execution.
 *
 */
public class TidalMixMenuController {

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PRIVATE PROPERTIES
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   private final String queuedMessage;
   private final TidalApi tidalApi;

   /**
    * Held weakly so tasks do not keep the context alive. The toast is skipped once it has been
    * collected.
    */
   private final WeakReference<Context> contextRef;

   /**
    * Keyed by queueUpdateKey. A put under a key already in use replaces the stored task without
    * cancelling it.
    */
   private final Map<String , BaseMixTask> pendingTasks = new LinkedHashMap<>();

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * CONSTRUCTOR
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * Constructor
    *
    * @param context the {@link android.content.Context} used for resources and toasts
    */
   public TidalMixMenuController(Context context){
      this.contextRef = new WeakReference<>(context);
      this.tidalApi = TidalApi.getInstance();
      Resources res = context.getResources();
      queuedMessage = res.getString(StringResourceIds.added_to_queue);
   }

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PUBLIC METHODS
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * Adds mix to a playlist by letting the user select a playlist.
    *
    * @param id ID of the mix.
    * @param title title of the mix.
    * @param lbm broadcaster that delivers the intent.
    */
   public void addMixToPlaylist(String id, String title, LocalBroadcastManager lbm) {
      // Send an intent and let my music handle it to show dialog
      Intent intent = new Intent();
      intent.putExtra("com.solrovia.garrabex.tidal.extra.track_id", id);
      intent.putExtra("com.solrovia.garrabex.tidal.extra.track_name", title);
      // Mixes reuse the track id and name extras. The kind travels as an ItemType ordinal, so
      // reordering ItemType changes what the receiver reads.
      intent.putExtra("com.solrovia.garrabex.tidal.extra.is_album", ItemType.MIXES.ordinal());
      intent.setAction("com.solrovia.garrabex.tidal.my_music_add_to_playlist_dialog_fragment");
      lbm.sendBroadcast(intent);
   }

   /**
    * Queue all tracks of a mix.
    *
    * @param id id of item to queue
    * @param name name of item to persist in queue
    * @param imageUrl image url of the item
    * @param skipDirection add to the top or bottom of queue
    */
   public void queueMix(final String id, final String name, final String imageUrl,
                           final SkipDirection skipDirection) {
      // execute task
      BaseMixTask task = new MixQueueTask(id, name, imageUrl, skipDirection);
      // The queue mode is part of the key, so queuing the same mix next and at the end are
      // separate entries.
      pendingTasks.put(queueUpdateKey(id, skipDirection), task);
      task.execute(new Void[0]);
   }

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PRIVATE METHODS
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * A class for queue related background task.
    */
   private abstract class BaseMixTask extends PriorityAsyncTask {
      @Override
      protected int getPriority() {
         // Every mix task runs with the same priority value.
         return 4;
      }
   }

   /**
    * A task that loads all tracks of a mix and adds them to the play queue.
    */
   private class MixQueueTask extends BaseMixTask implements ZonePairing.CancelSignal {

      private TrackResultSet trackResultSet;
      private final String mixTitle;
      private final String mixId;
      private final SkipDirection queueMode;
      private final String imageUrl;
      /**
       * Only assigned when a current user was present in onPreExecute2.
       */
      private ZoneId zone;
      /**
       * Records whether a DeviceGroup was set when the task started.
       */
      private boolean currentUser;

      public MixQueueTask(String id, String title, String imageUrl, SkipDirection skipDirection) {
         this.mixId = id;
         this.mixTitle = title;
         this.queueMode = skipDirection;
         this.imageUrl = imageUrl;
      }

      @Override
      protected Object doInBackground(Object... args) {
         return fetchMixTracks((Void[])args);
      }

      @Override
      protected void onPostExecute(Object result) {
         // The result is applied from this override, which unpairs on failure, clears the entry
         // and queues the tracks.
         applyMixTracks((TidalResult)result);
      }

      @Override
      protected void onPreExecute2() {
         super.onPreExecute2();
         DeviceGroup currentUser = TidalManager.getInstance().getCurrentUser();
         if (currentUser != null) {
            this.currentUser = true;
            // Pairing starts before the background step, which then waits for it.
            zone = ZonePairing.pairDevice(currentUser);
         }
      }

      /**
       * Fetch all tracks from a particular mix.
       *
       * @param params Unused
       *
       * @return status of operation
       */
      protected TidalResult fetchMixTracks(Void... params) {
         // make sure the zone is paired before adding to the play queue
         if (currentUser && zone == null) {
            // Pairing could not be started for the current user, so nothing is fetched.
            return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
         } else if (currentUser) {
            TidalManager tidalManager = TidalManager.getInstance();
            DeviceGroup currentUser = tidalManager.getCurrentUser();
            // The current user is re-read and may now be null, which counts as failure. The task
            // serves as the cancel signal.
            boolean success = (currentUser != null) && ZonePairing.waitForPairing(zone, currentUser, this);
            // Only a successful wait clears the current user.
            if (!success) {
               return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
            } else {
               // reset current user
               tidalManager.updateUser(null, null);
            }
         } else {
            // Without a current user, the task waits only when pairing is reported as required for
            // the zone.
            boolean pairingFailed = GarraBexController.getInstance().isPairingRequired(zone) && !ZonePairing.waitForPairing(zone, null, this);
            if (pairingFailed) {
               // Lets applyMixTracks consider unpairing, which also requires a non-null zone.
               currentUser = true;
               return TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
            }
         }

         // fetch the tracks of the mix
         TidalResult status = TidalResult.SUCCESS;
         try {
            // Repeats until the merged track count equals the reported total. Only TidalException
            // becomes a status.
            do {
               // Each response is copied into a TrackResultSet so that merging and queuing follow
               // the album path.
               MixTrackResultSet mixTracks = tidalApi.getMixTracks(mixId, "");
               TrackResultSet thisTracks = new TrackResultSet();
               thisTracks.setEtag(mixTracks.getEtag());
               thisTracks.setLimit(mixTracks.getLimit());
               thisTracks.setTotalNumberOfItems(mixTracks.getTotalNumberOfItems());
               thisTracks.setOffset(mixTracks.getOffset());
               thisTracks.setTracks(mixTracks.getMixTrackData());

               // The merged set keeps the latest response's total and offset. Etag and limit are
               // dropped after the first pass.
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
            } while (trackResultSet.getTracks().length != trackResultSet.getTotalNumberOfItems());
         } catch (TidalException e) {
            status = e.getErrorEnum();
         }

         return status;
      }

      /**
       * Unpairing applies only to OPERATION_FAILED on a task with a current user and a zone.
       */
      protected void applyMixTracks(TidalResult status) {
         // if failed, unpair
         if (currentUser && status == TidalResult.GARRABEX_TIDAL_OPERATION_FAILED && zone != null) {
            ZonePairing.unpairZone(zone);
         }

         // remove task from pending tasks
         pendingTasks.remove(queueUpdateKey(mixId, queueMode));

         if (status == TidalResult.SUCCESS && trackResultSet != null) {
            Track[] tracks = trackResultSet.getTracks();
            if (tracks != null) {

               String contImageUrl = this.imageUrl;
               // Without a given image, the first track's cover is built as a large album image.
               // An empty mix keeps the given value.
               if (StringUtils.isEmpty(imageUrl) && tracks.length > 0) {
                  contImageUrl = TidalImages.buildImageUrl(String.valueOf(tracks[0].getCover()),
                        TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_LARGE);
               }

               // Mix tracks are tagged with the mix as their container and marked with the album
               // content type.
               for (Track t : tracks) {
                  t.setContainerId(mixId);
                  t.setContainerName(mixTitle);
                  t.setContainerImageUrl(contImageUrl);
                  t.setContentTypeString(PlayerContentType.ALBUM.getValue());
               }

               // Only NEXT inserts at the active zone. Every other mode, including null, appends.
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
                  // queuedMessage is a format string that takes the mix title.
                  Toast.makeText(context, String.format(queuedMessage, mixTitle), Toast.LENGTH_SHORT).show();
               }
            }
         }
      }

      @Override
      public boolean isCancelled() {
         // Exposes the cancelled state through ZonePairing.CancelSignal, the object handed to
         // waitForPairing.
         return super.isCancelled();
      }
   }

   // ----------------------------
   // Helpers to maintain the map
   // ----------------------------

   private String queueUpdateKey(String id, SkipDirection queueMode) {
      // Appends the mode's string form with no separator. With the default enum toString, id "7"
      // and NEXT give "tidalQueueUpdate-7NEXT".
      return "tidalQueueUpdate-" + id + queueMode;
   }
}
