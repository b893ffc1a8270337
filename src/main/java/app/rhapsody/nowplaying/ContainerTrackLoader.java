/*
 * Loads the tracks of one playlist or album onto the selected zone as a background task and
 * reports the outcome. onPreExecute2 broadcasts that loading has begun and, if a page-context
 * device group is set, starts pairing it. doInBackground then waits for that pairing, or for the
 * selected zone if it is active, fetches the container's tracks, tags each one with container
 * details and hands them to the service. broadcastResult, run from onPostExecute, sends a success
 * or failure broadcast and notifies the optional listener.
 */
package app.rhapsody.nowplaying;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyActivity;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import app.rhapsody.favorites.ContentType;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zone.control.ZonePairing;

public class ContainerTrackLoader extends PriorityAsyncTask<Void, Void, PlaybackError> implements ZonePairing.CancelSignal {
   /**
    * Maps container kinds to their string values. fromValue matches case-insensitively, so "Album"
    * gives ALBUM, and it returns null for null or for any string that matches neither value.
    */
   public enum ContainerType { PLAYLIST("playlist"), ALBUM("album"); private final String value; ContainerType(String v){value=v;} public static @Nullable ContainerType fromValue(@Nullable String v){ if(v==null) return null; for(ContainerType t: values()) if(v.equalsIgnoreCase(t.getValue())) return t; return null; } public String getValue(){return value;} }
   private final RhapsodyService rhapsodyService = RhapsodyService.getInstance();
   private final ApplicationSingleton playerSettings = ApplicationSingleton.getInstance();
   private final String containerId;
   private final String containerName;
   private final LocalBroadcastManager broadcaster;
   private final LoadResultListener resultListener;
   private final ContainerType containerType;
   /**
    * Set only when the service throws during loading; broadcastResult then sends it in place of an
    * error string resource id.
    */
   private RhapsodyException lastException;

   /** True when a page-context device was present at start; loading then waits for its zone to pair. */
   private boolean sessionRequired;
   /** Zone obtained for the page-context device before loading. */
   private ZoneId sessionHandle;

   public ContainerTrackLoader(@NonNull String containerId,
                               @Nullable String containerName,
                               @NonNull LocalBroadcastManager broadcaster,
                               @Nullable LoadResultListener resultListener,
                               @NonNull ContainerType containerType) {
      this.containerId = containerId;
      this.containerName = containerName;
      this.broadcaster = broadcaster;
      this.resultListener = resultListener;
      this.containerType = containerType;
   }

   /**
    * The result broadcast and the listener call are sent here once the task has finished.
    */
   @Override
   protected void onPostExecute(PlaybackError playbackError) {
      broadcastResult(playbackError);
   }

   @Override
   protected void onPreExecute2() {
      super.onPreExecute2();
      Intent intent = new Intent();
      intent.setAction("com.solrovia.garrabex.rhapsody.now_playing_loading_fragment");
      broadcaster.sendBroadcast(intent);
      DeviceGroup d = RhapsodySingleton.getInstance().getPageContext();
      if (d != null) {
         sessionRequired = true;
         sessionHandle = ZonePairing.pairDevice(d);
      }
   }

   @Override
   protected @NonNull PlaybackError doInBackground(@NonNull Void... voids) {
      try {
         // Wait for the zone pairing before loading the container's tracks
         if (sessionRequired) {
            // Pairing was requested but produced no zone, so there is nothing to wait on.
            if (sessionHandle == null) {
               return PlaybackError.UNSUPPORTED;
            }
            RhapsodySingleton rs = RhapsodySingleton.getInstance();
            // The page context is read again here. If it was cleared after onPreExecute2, the load
            // is abandoned as unsupported.
            DeviceGroup deviceToPair = rs.getPageContext();
            if (deviceToPair == null || !ZonePairing.waitForPairing(sessionHandle, deviceToPair, this)) {
               return PlaybackError.UNSUPPORTED;
            }
            // Cleared after a successful pairing so the next loader that starts finds no page
            // context and skips pairing.
            rs.setPageContext(null, null);
         } else {
            // With no page context, an active selected zone is waited on with no device. An
            // inactive zone loads without waiting.
            if (GarraBexController.getInstance().isZoneActive(playerSettings.getSelectedZone())) {
               if (!ZonePairing.waitForPairing(playerSettings.getSelectedZone(), null, this)) {
                  sessionRequired = true;
                  return PlaybackError.UNSUPPORTED;
               }
            }
         }
         RhapsodyTrackResultSet trackResultSet;
         String contentTypeString;
         String containerImageUrl;
         if (containerType == ContainerType.PLAYLIST) {
            // Only this one request is made, with 20 and 0 as its arguments, so the service
            // receives just the tracks it returns.
            trackResultSet = rhapsodyService.getPlaylistTracks(containerId, 20, 0);
            contentTypeString = com.solrovia.garrabex.sdk.player.PlayerContentType.PLAYLIST.getValue();
            containerImageUrl = RhapsodyImageUrls.getImageUrl(containerId, RhapsodyImageUrls.ImageType.TYPE_PLAYLIST, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
         } else {
            trackResultSet = rhapsodyService.getAlbumTracks(containerId, 20, 0);
            contentTypeString = com.solrovia.garrabex.sdk.player.PlayerContentType.ALBUM.getValue();
            containerImageUrl = RhapsodyImageUrls.getImageUrl(containerId, RhapsodyImageUrls.ImageType.TYPE_ALBUM, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
         }
         // A null result, a null track array or an empty one falls through to ERROR_IN_CHECKTYPE
         // with lastException still null, so the failure broadcast carries a string resource id.
         if (trackResultSet != null && trackResultSet.getTracks() != null && trackResultSet.getTracks().length > 0) {
            for (TrackData trackData: trackResultSet.getTracks()) {
               // Each track gets the same provider value, container id and name, content type and
               // image URL, chosen once above from containerType.
               trackData.setTracksProviderEnum(ContentType.POST.getValue());
               trackData.setUserLibALbum(false);
               trackData.setContainerId(containerId);
               trackData.setContainerName(containerName);
               trackData.setContentTypeString(contentTypeString);
               trackData.setContainerImageUrl(containerImageUrl);
            }
            rhapsodyService.setRadioMode(false);
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList. Playback
            // starts at index 0 without shuffle, and the service's PlaybackError becomes the task
            // result.
            return rhapsodyService.loadTracks(new ArrayList<>(Arrays.asList(trackResultSet.getTracks())), 0, playerSettings.getSelectedZone(), false);
         }
      } catch (RhapsodyException ex) {
         ex.printStackTrace();
         lastException = ex;
      }
      return PlaybackError.ERROR_IN_CHECKTYPE;
   }

   /**
    * Called from onPostExecute. NO_ERROR sends the now-playing action with the queue-pop extra set
    * to false. Any other result sends the failure action with the caught exception, or, when there
    * is none, the string resource id for the error. The listener, if one was given, hears
    * MEDIA_TRACK with the same error.
    */
   protected void broadcastResult(PlaybackError playbackError) {
      super.onPostExecute(playbackError);
      Intent intent = new Intent();
      if (playbackError == PlaybackError.NO_ERROR) {
         intent.setAction("com.solrovia.garrabex.rhapsody.now_playing_fragment");
         intent.putExtra("pop_now_playing_queue_now_playing_fragment", false);
      } else {
         intent.setAction("com.solrovia.garrabex.rhapsody.now_playing_failure");
         if (lastException != null) {
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code_enum", lastException);
         } else {
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", RhapsodyActivity.getErrorStringResId(playbackError));
         }
      }
      broadcaster.sendBroadcast(intent);
      if (resultListener != null) resultListener.onLoadResult(RhapsodyConstants.MediaType.MEDIA_TRACK, playbackError);
   }

   /**
    * Passed to waitForPairing as the cancel signal; it reports whether this task has been
    * cancelled.
    */
   public boolean shouldCancel() {
      return isCancelled();
   }

   @Override
   protected int getPriority() {
      return 4;
   }
}
