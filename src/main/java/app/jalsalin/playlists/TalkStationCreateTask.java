/*
 * Starts playback of a talk station on the active zone as a prioritized background task and
 * reports the outcome by local broadcast. onPreExecute2 sends a loading broadcast and, when the
 * helper has a listener group, starts pairing and records the zone. createTalkStation waits for
 * that pairing. In ADD mode it then refetches the station by its seed show and carries over the
 * requested episode before creating the player; in GET mode it creates the player from the given
 * station. onResult releases the pairing on UNSUPPORTED and broadcasts either the talk view or a
 * failure.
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
import com.solrovia.garrabex.sdk.jalsalin.TalkStation;
import com.solrovia.garrabex.sdk.jalsalin.TalkStationDataSet;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class TalkStationCreateTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    private final JalsaLinManager radioManager = JalsaLinManager.getInstance();
    private final ApplicationSingleton appInstance = ApplicationSingleton.getInstance();
    private final LocalBroadcastManager intentSender;
    private final Refreshable callback;
    private final Action mode;
    private JalsaLinException lastException;
    /**
     * In ADD mode this is replaced by the fetched station, which inherits the start episode and
     * episode data of the station passed in.
     */
    private TalkStation talkStation;
    /**
     * Passed unchanged to createTalkPlayer on every path.
     */
    private int stationIndex;
    private boolean hasNowPlaying;
    private ZoneId nowPlaying;

    public enum Action {
        ADD, GET
    }

    public TalkStationCreateTask(TalkStation talkStation, int stationIndex, LocalBroadcastManager intentSender, Refreshable callback, Action mode) {
        this.talkStation = talkStation;
        this.intentSender = intentSender;
        this.callback = callback;
        this.mode = mode;
        this.stationIndex = stationIndex;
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
        // The converted Integer array is passed along but not read. A non-Integer element throws
        // ArrayStoreException during the copy.
        return createTalkStation(java.util.Arrays.copyOf(params, params.length, Integer[].class));
    }

    protected PlaybackError createTalkStation(Integer[] integers) {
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
            // With no listener group, nowPlaying is null here. A failed wait sets hasNowPlaying,
            // but onResult still unpairs only a non-null zone.
            if (!ZonePairing.waitForPairing(nowPlaying, null, TalkStationCreateTask.this)) {
                hasNowPlaying = true;
                return PlaybackError.UNSUPPORTED;
            }
        }

        try {
            TalkStationDataSet aTalkStationData;
            switch (mode) {
                case ADD:
                    // A failed fetch is not fatal. isError sends control to creating the player
                    // from the station passed in.
                    boolean isError = false;
                    try {
                        // The fetch is keyed by the requested station's seed show.
                        aTalkStationData = radioManager.getTalkStations(talkStation.getSeedShow(), false);
                    } catch (JalsaLinException e) {
                        e.printStackTrace();
                        aTalkStationData = null;
                        isError = true;
                    }
                    if (!isError) {
                        // A null error list means success. Any non-null list, even an empty one,
                        // returns INVALID_URL without creating a player.
                        if (aTalkStationData.getErrors() == null) {
                            // Takes the first returned station, so the array must hold at least
                            // one entry here. The start episode and episode data are copied from
                            // the requested station before it replaces talkStation.
                            TalkStation station = aTalkStationData.getTalkStations()[0];
                            station.setStartEpisodeId(talkStation.getStartEpisodeId());
                            station.setEpisodeDataSet(talkStation.getEpisodeDataSet());
                            talkStation = station;
                            return radioManager.createTalkPlayer(talkStation, stationIndex, appInstance.getActiveZone());
                        } else {
                            return PlaybackError.INVALID_URL;
                        }
                    } else {
                        // The fetch exception was only logged, so lastException stays unset on
                        // this path.
                        return radioManager.createTalkPlayer(talkStation, stationIndex, appInstance.getActiveZone());
                    }
                case GET:
                    return radioManager.createTalkPlayer(talkStation, stationIndex, appInstance.getActiveZone());
            }
        } catch (JalsaLinException e) {
            e.printStackTrace();
            // Only exceptions from createTalkPlayer reach here, because the fetch has its own
            // catch.
            lastException = e;
        }
        // Reached after an exception, or for a mode the switch does not name.
        return PlaybackError.ERROR_IN_CHECKTYPE;
    }

    protected void onResult(PlaybackError result) {
        super.onPostExecute(result);
        // Any UNSUPPORTED result releases the paired zone once pairing was begun and a zone is
        // known. INVALID_URL does not release it.
        if (hasNowPlaying && result == PlaybackError.UNSUPPORTED && nowPlaying != null) {
            ZonePairing.unpairZone(nowPlaying);
        }
        if (result == PlaybackError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_custom_talk_fragment");
            intentSender.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_failure");

            // A stored exception is sent whole. Otherwise the result code, such as INVALID_URL, is
            // mapped to a string resource id.
            if (lastException != null) {
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.error_code_enum", lastException);
            } else {
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", JalsaLinActivity.getErrorStringId(result));
            }
            intentSender.sendBroadcast(intent);
        }

        // Runs after either broadcast.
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
