/*
 * Starts stream playback from a given position on the active zone as a prioritized background task
 * and reports the outcome by local broadcast. onPreExecute2 sends a loading broadcast and, when
 * the helper has a listener group, starts pairing and records the zone. playStreamingUrl waits for
 * pairing, then asks JalsaLinManager for a stream player using the first task argument as the
 * position. onResult releases the pairing on UNSUPPORTED, then sends one intent that shows either
 * the tracks view or a failure.
 */
package app.jalsalin.playlists;

import android.content.Intent;

import app.briraria.JalsaLinHelper;
import app.zone.control.ZonePairing;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.jalsalin.ui.JalsaLinActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.StreamingUrlInfo;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class StreamingUrlTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    private final JalsaLinManager radioManager = JalsaLinManager.getInstance();
    private final ApplicationSingleton appInstance = ApplicationSingleton.getInstance();
    private final LocalBroadcastManager intentSender;
    private final Refreshable callback;
    private final StreamingUrlInfo streamingInfo;
    /**
     * Passed through to createStreamPlayer unchanged.
     */
    private final boolean autoPlay;
    /**
     * Set only when createStreamPlayer throws. onResult sends it in place of the result code.
     */
    private JalsaLinException lastError;
    private boolean hasNowPlaying;
    private ZoneId nowPlaying;

    public StreamingUrlTask(StreamingUrlInfo streamingInfo, LocalBroadcastManager intentSender, Refreshable callback, boolean autoPlay) {
        this.intentSender = intentSender;
        this.callback = callback;
        this.streamingInfo = streamingInfo;
        this.autoPlay = autoPlay;
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((PlaybackError) result);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_loading_fragment");
        intentSender.sendBroadcast(intent);

        DeviceGroup listener = JalsaLinHelper.getInstance().getListener();
        if (listener != null) {
            hasNowPlaying = true;
            nowPlaying = ZonePairing.pairDevice(listener);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // options[0] is read as the start position, so the task must be executed with at least one
        // Integer.
        return playStreamingUrl(java.util.Arrays.copyOf(params, params.length, Integer[].class));
    }

    protected PlaybackError playStreamingUrl(Integer... options) {
        // Kept only if createStreamPlayer throws.
        PlaybackError result = PlaybackError.ERROR_IN_CHECKTYPE;

        if (hasNowPlaying) {
            // pairDevice gave no zone, so pairing counts as failed.
            if (nowPlaying == null) {
                // Pairing failure
                return PlaybackError.UNSUPPORTED;
            }

            JalsaLinHelper radioState = JalsaLinHelper.getInstance();
            DeviceGroup listener = radioState.getListener();
            // If the listener has become null since onPreExecute2, this fails without waiting. On
            // success the helper is reset with init(null, null).
            boolean complete = (listener != null && ZonePairing.waitForPairing(nowPlaying, listener, this));
            if (complete) {
                radioState.init(null, null);
            } else {
                // Pairing failure
                return PlaybackError.UNSUPPORTED;
            }
        } else if (GarraBexController.getInstance().needsPairing(nowPlaying)) {
            // With no listener group, nowPlaying is null and no listener is passed. A failed wait
            // sets hasNowPlaying, but onResult still unpairs only a non-null zone.
            if (!ZonePairing.waitForPairing(nowPlaying, null, this)) {
                hasNowPlaying = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        // A null first argument throws NullPointerException during unboxing.
        int position = options[0];
        try {
            // The repeat setting and the active zone are both read at the moment of this call.
            result = radioManager.createStreamPlayer(streamingInfo, position, autoPlay, radioManager.getRepeatSetting(), appInstance.getActiveZone());
        } catch (JalsaLinException e) {
            e.printStackTrace();
            lastError = e;
        }
        return result;
    }

    protected void onResult(PlaybackError result) {
        super.onPostExecute(result);
        // Any UNSUPPORTED result releases the paired zone once pairing was begun and a zone is
        // known.
        if (hasNowPlaying && result == PlaybackError.UNSUPPORTED && nowPlaying != null) {
            ZonePairing.unpairZone(nowPlaying);
        }

        // One intent serves both outcomes. Only its action and extras differ, and it is sent once
        // below.
        Intent intent = new Intent();

        if (result == PlaybackError.NO_ERROR) {
            intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_tracks_fragment");
        } else {
            intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_failure");

            // A stored exception is sent whole. Otherwise the result code is mapped to a string
            // resource id.
            if (lastError != null) {
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.error_code_enum", lastError);
            } else {
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", JalsaLinActivity.getErrorStringId(result));
            }
        }
        intentSender.sendBroadcast(intent);

        // Runs after the broadcast on both outcomes.
        if (callback != null) {
            callback.clearListener();
        }
    }

    @Override
    public boolean isCancelled() {
        // Gives ZonePairing the task's cancel state through the CancelSignal interface.
        return super.isCancelled();
    }

    @Override
    protected int getPriority() {
        // Same fixed priority, 5, as the other station tasks in this package.
        return 5;
    }
}
