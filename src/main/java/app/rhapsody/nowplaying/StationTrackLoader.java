/*
 * Starts a radio station on the selected zone as a background task. onPreExecute2 optionally
 * broadcasts that loading has begun and begins pairing any page-context device group.
 * doInBackground waits for that pairing, or for an active selected zone, before asking the service
 * to load the station. broadcastStationResult, run from onPostExecute, releases a page-context
 * zone when loading ended as unsupported. It then broadcasts success with the station name, or
 * failure, and notifies the listener with RADIO.
 */
package app.rhapsody.nowplaying;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyActivity;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zone.control.ZonePairing;

public class StationTrackLoader extends PriorityAsyncTask<Integer, Void, PlaybackError> implements ZonePairing.CancelSignal {
   private final RhapsodyService rhapsodyService = RhapsodyService.getInstance();
   private final ApplicationSingleton playerSettings = ApplicationSingleton.getInstance();
   private final StationData station;
   private final LocalBroadcastManager broadcaster;
   private final LoadResultListener resultListener;
   private RhapsodyException lastException;

   /** True when a page-context device was present at start; loading then waits for its zone to pair. */
   private boolean sessionRequired;
   /** Zone obtained for the page-context device before loading. */
   private ZoneId sessionHandle;

   /**
    * broadcaster may be null; every broadcast is then skipped and only the listener hears the
    * result.
    */
   public StationTrackLoader(@NonNull StationData station, @Nullable LocalBroadcastManager broadcaster, @Nullable LoadResultListener resultListener) {
      this.station = station;
      this.broadcaster = broadcaster;
      this.resultListener = resultListener;
   }

   @Override
   protected void onPostExecute(PlaybackError playbackError) {
      broadcastStationResult(playbackError);
   }

   @Override
   protected void onPreExecute2() {
      // Sets the pairing state that doInBackground reads. With no page context, sessionRequired
      // stays false.
      super.onPreExecute2();
      if (broadcaster != null) {
         Intent intent = new Intent();
         intent.setAction("com.solrovia.garrabex.rhapsody.now_playing_loading_fragment");
         broadcaster.sendBroadcast(intent);
      }
      DeviceGroup d = RhapsodySingleton.getInstance().getPageContext();
      if (d != null) {
         sessionRequired = true;
         sessionHandle = ZonePairing.pairDevice(d);
      }
   }

   @Override
   protected @NonNull PlaybackError doInBackground(@NonNull Integer... startIndex) {
      // Wait for the zone pairing before loading the station; the zone is released in broadcastStationResult when unsupported
      if (sessionRequired) {
         if (sessionHandle == null) {
            return PlaybackError.UNSUPPORTED;
         }
         RhapsodySingleton rs = RhapsodySingleton.getInstance();
         DeviceGroup deviceToPair = rs.getPageContext();
         // A page context cleared since onPreExecute2, or a failed wait, ends the load as
         // unsupported.
         if (deviceToPair == null || !ZonePairing.waitForPairing(sessionHandle, deviceToPair, this)) {
            return PlaybackError.UNSUPPORTED;
         }
         // Cleared once pairing succeeds so a later loader does not pair the same device again.
         rs.setPageContext(null, null);
      } else {
         if (GarraBexController.getInstance().isZoneActive(playerSettings.getSelectedZone())) {
            if (!ZonePairing.waitForPairing(playerSettings.getSelectedZone(), null, this)) {
               // sessionHandle is never assigned on this path, so the release check in
               // broadcastStationResult still skips unpairing.
               sessionRequired = true;
               return PlaybackError.UNSUPPORTED;
            }
         }
      }
      try {
         // The service's PlaybackError becomes the task result.
         return rhapsodyService.loadStation(station, playerSettings.getSelectedZone());
      } catch (RhapsodyException ex) {
         ex.printStackTrace();
         // Kept so the failure broadcast carries the exception instead of a string resource id.
         lastException = ex;
      }
      return PlaybackError.ERROR_IN_CHECKTYPE;
   }

   protected void broadcastStationResult(PlaybackError playbackError) {
      super.onPostExecute(playbackError);
      // Release the zone when loading was aborted as unsupported
      if (sessionRequired && playbackError == PlaybackError.UNSUPPORTED && sessionHandle != null) {
         ZonePairing.unpairZone(sessionHandle);
      }
      Intent intent = new Intent();
      // NO_ERROR sends the radio now-playing action with the queue-pop extra set to false and the
      // station name. Anything else sends the failure action.
      if (playbackError == PlaybackError.NO_ERROR) {
         intent.setAction("com.solrovia.garrabex.rhapsody.radio_now_playing_fragment");
         intent.putExtra("pop_now_playing_queue_now_playing_fragment", false);
         intent.putExtra("com.solrovia.garrabex.rhapsody.extra.station_name", station.getName());
      } else {
         intent.setAction("com.solrovia.garrabex.rhapsody.now_playing_failure");
         if (lastException != null) {
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code_enum", lastException);
         } else {
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", RhapsodyActivity.getErrorStringResId(playbackError));
         }
      }
      if (broadcaster != null) broadcaster.sendBroadcast(intent);
      // The listener is called even when broadcaster is null, always with RADIO.
      if (resultListener != null) resultListener.onLoadResult(RhapsodyConstants.MediaType.RADIO, playbackError);
   }

   /**
    * Passed to waitForPairing as the cancel signal; it reports whether this task was cancelled.
    */
   public boolean shouldCancel() {
      return isCancelled();
   }

   @Override
   protected int getPriority() {
      return 4;
   }
}
