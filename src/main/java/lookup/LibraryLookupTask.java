package lookup;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import menu.ResettableCallback;

/**
 * Plays the radio of a Tidal track (tracks like it) on the active zone. The result is broadcast as
 * the now playing screen or a now playing failure; the owner is told when the lookup is over.
 */
public class LibraryLookupTask extends PriorityAsyncTask<Void, Void, TidalResult> {
    private static final int RADIO_SIZE = 100;

    private final String trackId;
    private final LocalBroadcastManager broadcaster;
    private final ResettableCallback owner;
    private TidalException failure;

    public LibraryLookupTask(String trackId, LocalBroadcastManager broadcaster, ResettableCallback owner) {
        this.trackId = trackId;
        this.broadcaster = broadcaster;
        this.owner = owner;
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();
        broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.tidal.now_playing_progress_fragment"));
    }

    @Override
    protected TidalResult doInBackground(Void... voids) {
        TidalApi tidal = TidalApi.getInstance();
        try {
            TrackResultSet radio = tidal.getTrackRadio(Long.parseLong(trackId), 0, RADIO_SIZE);
            List<Track> tracks = new ArrayList<>();
            if (radio != null && radio.getTracks() != null) {
                tracks.addAll(Arrays.asList(radio.getTracks()));
            }
            if (tracks.isEmpty()) {
                return TidalResult.GARRABEX_TIDAL_ENTITY_NOT_FOUND;
            }
            PlaybackError error = tidal.playTracks(tracks, 0, ApplicationSingleton.getInstance().getActiveZone());
            return error == PlaybackError.NO_ERROR ? TidalResult.SUCCESS : TidalResult.GARRABEX_TIDAL_OPERATION_FAILED;
        } catch (TidalException e) {
            failure = e;
            return e.getErrorEnum();
        }
    }

    @Override
    protected void onPostExecute(TidalResult result) {
        Intent intent = new Intent();
        if (result == TidalResult.SUCCESS) {
            intent.setAction("com.solrovia.garrabex.tidal.now_playing_fragment");
        } else {
            intent.setAction("com.solrovia.garrabex.tidal.now_playing_failure");
            if (failure == null) {
                failure = new TidalException();
                failure.setErrorEnum(result);
            }
            intent.putExtra("com.solrovia.garrabex.tidal.error_code_enum", failure);
        }
        broadcaster.sendBroadcast(intent);
        owner.reset();
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
