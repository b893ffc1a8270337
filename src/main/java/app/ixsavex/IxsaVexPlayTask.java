/*
 * Starts playback of one source on a background task, pairing a zone first when a controller
 * exists, and reports the result through local broadcasts. onPreExecute2 broadcasts the loading
 * action and starts pairing, doInBackground runs playWithRetries, and onPostExecute hands the
 * PlaybackError to onPlaybackResult. That method releases the zone after UNSUPPORTED, broadcasts
 * success or failure and calls the completion callback. nowPlayingShown and speakerItem are
 * written in onPreExecute2 and read by the later steps, so that step has to run first.
 */
package app.ixsavex;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVexErrorCode;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.ixsavex.ui.IxsaVexActivity;
import com.solrovia.garrabex.ixsavex.ui.IxsaVexManager;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.zone.control.ZonePairing;
import callback.CompletionCallback;

public class IxsaVexPlayTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
  private final Object playbackSource;
  private final PlayerContentType contentType;
  private final LocalBroadcastManager broadcastManager;
  private final ApplicationSingleton appConfig;
  private final IxsaVex ixsaVex;
  private final boolean newPlayback;
  /**
   * Kept only when play throws with the sound machine error code; onPlaybackResult then sends it
   * instead of a message id.
   */
  private IxsaVexException ixsaVexError;
  private final CompletionCallback completionCallback;
  /**
   * True when onPreExecute2 found a controller; also set when the pairing wait fails without a
   * controller, so onPlaybackResult handles that failure like a failed pairing.
   */
  private boolean nowPlayingShown;
  /**
   * Zone returned by pairDevice; stays null when there was no controller or pairing returned
   * nothing.
   */
  private ZoneId speakerItem;

  public IxsaVexPlayTask(Object playbackSource, PlayerContentType contentType,
    boolean newPlayback, CompletionCallback completionCallback, LocalBroadcastManager broadcastManager) {
    this.playbackSource = playbackSource;
    this.contentType = contentType;
    this.broadcastManager = broadcastManager;
    appConfig = ApplicationSingleton.getInstance();
    this.newPlayback = newPlayback;
    ixsaVex = IxsaVex.getInstance();
    this.completionCallback = completionCallback;
  }

  @Override
  protected void onPostExecute(Object result) {
    PlaybackError playbackError = (PlaybackError)result;
    onPlaybackResult(playbackError);
  }

  @Override
  protected void onPreExecute2() {
    super.onPreExecute2();

    // Show Now Playing Fragment.
    Intent intent = new Intent();
    // Sent before any pairing, so receivers of this action hear of the attempt even when pairing
    // later fails.
    intent.setAction("com.solrovia.garrabex.ixsavex.now_playing_loading_fragment");
    broadcastManager.sendBroadcast(intent);

    // Pair a speakerItem if using Sound Machine Player.
    IxsaVexManager ixsaVexManager = IxsaVexManager.getInstance();
    DeviceGroup controller = ixsaVexManager.getController();
    if (controller != null) {
      nowPlayingShown = true ;
      speakerItem = ZonePairing.pairDevice(controller);
    }
  }

  protected PlaybackError playWithRetries(Integer... params) {
    // Couldn't pair a speakerItem.
    if ((nowPlayingShown) && (speakerItem == null)) {
      return PlaybackError.UNSUPPORTED;
    }

    if (nowPlayingShown) {
      IxsaVexManager ixsaVexManager = IxsaVexManager.getInstance();
      // Wait for pairing to complete.
      DeviceGroup controller = ixsaVexManager.getController();
      // The controller is read again because it may be gone since onPreExecute2; passing this task
      // lets the wait stop once the task is cancelled.
      if (controller == null || !ZonePairing.waitForPairing(speakerItem, controller, this)) {
        return PlaybackError.UNSUPPORTED;
      }
      ixsaVexManager.setup(null, null);
    }
    else if (GarraBexController.getInstance().requiresPairing(speakerItem) && !ZonePairing.waitForPairing(speakerItem, null, this)) {
      nowPlayingShown = true;
      return PlaybackError.UNSUPPORTED;
    }

    // waitingForPlayer counts one-second waits on a busy player and retries counts failed
    // attempts. Example: a player that stays busy gets 10 waits, then each busy reply counts as a
    // retry, so the loop stops after 30 play calls and returns PLAYER_IS_BUSY.
    int waitingForPlayer = 0;
    int retries = 0;
    PlaybackError playbackError;

    // Retry playback; a busy player is waited for instead of counting as a failed attempt.
    try {
      do {
        playbackError =
          ixsaVex.play(playbackSource, contentType, appConfig.getActiveZone());

        if (playbackError == PlaybackError.NO_ERROR) {
          return playbackError;
        }

        if (playbackError == PlaybackError.PLAYER_IS_BUSY) {
          if (waitingForPlayer < 10) {
            waitingForPlayer++;
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
              // Restores the interrupt flag cleared by the catch before giving up with the busy
              // error.
              Thread.currentThread().interrupt();
              return playbackError;
            }
          } else {
            retries++;
          }
        } else if (playbackError == PlaybackError.UNSUPPORTED) {
          // UNSUPPORTED is treated as final and never retried.
          return playbackError;
        } else {
          retries++;
        }
      } while (retries < 20);
    } catch (IxsaVexException e) {
      // Only this error code is kept for the failure broadcast; every IxsaVexException still
      // reports INVALID_URL.
      if (e.getErrorEnum() == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_ERROR) {
        ixsaVexError = e;
      }
      playbackError = PlaybackError.INVALID_URL;
    }

    return playbackError;
  }

  @Override
  public boolean isCancelled() {
    // Public so the task can serve as the pairing cancel signal; it reports the task's own
    // cancelled flag.
    return super.isCancelled();
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return playWithRetries((Integer[])params);
  }

  protected void onPlaybackResult(PlaybackError playbackError) {
    // The onPostExecute override skips the superclass call, so it is made here.
    super.onPostExecute(playbackError);

    // Release the paired zone if playback didn't start.
    if ((nowPlayingShown) && (playbackError == PlaybackError.UNSUPPORTED)) {
      if (speakerItem != null) {
        ZonePairing.unpairZone(speakerItem);
      }
    }

    if (playbackError == PlaybackError.NO_ERROR) {
      Intent intent = new Intent();
      intent.setAction("com.solrovia.garrabex.ixsavex.now_playing_fragment");
      // The success broadcast always marks the result cancellable and carries whether this is a
      // new playback.
      intent.putExtra("com.solrovia.garrabex.ixsavex.extra.cancellable", true);
      intent.putExtra("com.solrovia.garrabex.ixsavex.extras.is_new_playback", newPlayback);
      broadcastManager.sendBroadcast(intent);
    }
    else {
      Intent intent = new Intent();
      intent.setAction("com.solrovia.garrabex.ixsavex.now_playing_failure");

      // A kept IxsaVexException takes precedence over the message id mapped from the playback
      // error.
      if (ixsaVexError != null){
        intent.putExtra("com.solrovia.garrabex.ixsavex.extra.error_code_enum", ixsaVexError);
      } else {
        intent.putExtra("com.solrovia.garrabex.ixsavex.extra.error_code", IxsaVexActivity.getAudioErrorMessageId(
          playbackError));
      }
      broadcastManager.sendBroadcast(intent);
    }

    // The callback runs after either broadcast, whatever the result.
    if (completionCallback != null) {
      completionCallback.onComplete();
    }
  }

  @Override
  protected int getPriority() {
    return 4;
  }
}
