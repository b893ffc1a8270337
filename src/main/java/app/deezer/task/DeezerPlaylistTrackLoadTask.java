/*
 * Loads every track of one Deezer playlist in pages of 50 and hands the whole list to the Deezer
 * service as either a play-next or a queue request on the active zone. onPreExecute2 checks
 * DeezerSingleton for a device saved from an earlier session and pairs it to get a zone.
 * loadAllTracks, reached through doInBackground, waits for that pairing or for pairing of the
 * active zone, pages through the playlist and tags each track. onPostExecute passes the result
 * code to showResult, which releases a zone that failed to pair and shows a toast or broadcasts a
 * failure. zone, usingSavedSession, loadedTracks and lastException carry state between these
 * steps, so onPreExecute2 must run before loadAllTracks.
 */
package app.deezer.task;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.deezer.playlist.PlaylistListFragment.QueueAction;
import app.zone.control.ZonePairing;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads all tracks of a Deezer playlist page by page and passes them to the Deezer service
 * for the active zone.
 */
public class DeezerPlaylistTrackLoadTask extends PriorityAsyncTask implements ZonePairing.CancelSignal {
    /**
     * Taken once when the task is built and used both for the page loads and for the final
     * playback or queue request.
     */
    private DeezerServiceFacade deezerService = DeezerServiceFacade.getInstance();
    private final long playlistId;
    private final String playlistTitle;
    private final String playlistDescription;
    private final QueueAction insertMode;
    private Context context;
    /**
     * Grows with each page and stays null if no page arrived, which showResult treats as failure
     * even when the code is success.
     */
    TrackDataSet loadedTracks;
    /**
     * Set only when a DeezerException is caught, and then attached to the failure broadcast.
     */
    private DeezerException lastException;
    /**
     * Zone paired from the saved device, or the active zone when none was saved; showResult
     * unpairs it after a pairing failure.
     */
    private ZoneId zone;
    /**
     * True when a saved device was found, and also set in loadAllTracks when the active zone fails
     * to pair, so showResult releases that zone.
     */
    private boolean usingSavedSession;

    public DeezerPlaylistTrackLoadTask(long playlistId,
                                       String playlistTitle,
                                       String playlistDescription,
                                       QueueAction insertMode,
                                       Context context) {
        this.playlistId = playlistId;
        this.playlistTitle = playlistTitle;
        this.playlistDescription = playlistDescription;
        this.insertMode = insertMode;
        this.context = context;
    }

    /**
     * loadAllTracks returns a DeezerErrorCode on every path, so this cast holds.
     */
    @Override
    protected void onPostExecute(Object object) {
        // handle it in one place, many return points for this task
        showResult((DeezerErrorCode) object);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        // see if a device from an earlier session is saved
        DeviceGroup previousDevice = DeezerSingleton.getInstance().getDevice();

        if (previousDevice != null) {
            usingSavedSession = true;

            // pair up devices and get a Zone we can use
            zone = ZonePairing.pairDevice(previousDevice);
        }
    }

    /**
     * Runs the pairing checks, then loads and queues the tracks. Every early return gives
     * GARRABEX_DEEZER_INVALID_REQUEST, and a caught DeezerException gives that exception's own
     * code.
     */
    protected DeezerErrorCode loadAllTracks(Void... voids) {
        // if we have NO zone, but we believe one was previously set up, and re-use was desired
        if (usingSavedSession && zone == null) {
            return DeezerErrorCode.GARRABEX_DEEZER_INVALID_REQUEST;
        }

        // ensure a pairing
        if (usingSavedSession) {
            DeezerSingleton singleton = DeezerSingleton.getInstance();
            DeviceGroup previousDevice = singleton.getDevice();
            if (previousDevice != null) {
                // Passes this task as the CancelSignal, so waitForPairing can query isCancelled
                // during the wait.
                if (!ZonePairing.waitForPairing(zone, previousDevice, this)) {
                    // false means not yet paired
                    return DeezerErrorCode.GARRABEX_DEEZER_INVALID_REQUEST;
                }
            } else {
                return DeezerErrorCode.GARRABEX_DEEZER_INVALID_REQUEST;
            }
            // Clears the saved device and tracks once pairing succeeded, so a later task does not
            // take the saved-session path again.
            singleton.setDeviceAndTracks(null, null);
        } else {
            // The assignment inside the condition stores the active zone in zone even when no
            // pairing is required.
            if (GarraBexController.getInstance().requiresPairing(zone = ApplicationSingleton.getInstance().getActiveZone())) {
                // Empty branch: pairing succeeded and loading goes on.
                if (ZonePairing.waitForPairing(zone, null, this)) {
                } else {
                    // false means not yet paired; flag it so showResult releases the zone
                    usingSavedSession = true;
                    return DeezerErrorCode.GARRABEX_DEEZER_INVALID_REQUEST;
                }
            }
        }

        DeezerErrorCode statusCode = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
        int total = 0;
        // offset and count both hold the number of tracks loaded so far; total comes from the
        // latest page.
        int offset = 0;
        int count = 0;
        try {
            do {
                int previousOffset = offset;
                TrackDataSet pageTracks = deezerService.loadTrackDataSetById(playlistId, offset, 50);

                // Handle the whole offset/limit/size/total paradigm
                if (pageTracks != null) {
                    if (loadedTracks != null) {
                        // Builds a new set holding the latest page's total and offset, with the
                        // earlier tracks followed by the new ones, rather than changing
                        // loadedTracks in place.
                        TrackDataSet aggregate = new TrackDataSet();
                        aggregate.setTotal(pageTracks.getTotal());
                        aggregate.setOffset(pageTracks.getOffset());
                        aggregate.setTracks(new ArrayList<Track>());

                        ArrayList<Track> aggregateTracks = new ArrayList<Track>();
                        aggregateTracks.addAll(loadedTracks.getTracks());
                        aggregateTracks.addAll(pageTracks.getTracks());
                        aggregate.setTracks(aggregateTracks);

                        loadedTracks = aggregate;

                    } else {
                        loadedTracks = pageTracks;
                    }

                    total = loadedTracks.getTotal();

                    // the next page starts after the tracks loaded so far
                    List<Track> tmpTracks = loadedTracks.getTracks();
                    // Example: a total of 120 with pages of 50, 50 and 20 gives offsets 50, 100
                    // and 120, and the loop ends when count reaches 120.
                    offset = (tmpTracks != null ? tmpTracks.size() : 0);
                    count = offset;
                    // A page that adds no tracks leaves the offset unchanged; breaking here stops
                    // the loop when fewer tracks arrive than total promises.
                    if (offset == previousOffset) {
                        break;
                    }
                } else {
                    // A null page ends paging; tracks loaded up to then are still tagged and
                    // queued.
                    break;
                }
            }
            while (count != total);

            if (loadedTracks != null && loadedTracks.getTracks() != null) {
                // We must ensure each track's requisite context properties are set before queuing
                List<Track> trackList = loadedTracks.getTracks();
                // Tags every track with this playlist as its container and PLAYLIST as its content
                // type.
                for (Track track : trackList) {
                    track.setContainerId(String.valueOf(playlistId));
                    track.setContainerName(playlistTitle);
                    track.setContentTypeString(PlayerContentType.PLAYLIST.getValue());
                }

                // NEXT starts playback with the list; any other action appends it to the queue.
                // Both use the zone active now, not the zone field.
                if (insertMode == QueueAction.NEXT) {
                    deezerService.createPlaybackTask(trackList, ApplicationSingleton.getInstance().getActiveZone());
                } else {
                    deezerService.createQueueTask(trackList, ApplicationSingleton.getInstance().getActiveZone());
                }
            }
        } catch (DeezerException exception) {
            // The exception's code becomes the result, and loadedTracks keeps any pages loaded
            // before the exception was thrown.
            statusCode = exception.getErrorEnum();
            lastException = exception;
        }
        return statusCode;
    }

    /**
     * Success with loaded tracks shows a toast naming the playlist; every other case broadcasts a
     * failure.
     */
    protected void showResult(DeezerErrorCode result) {
        /*
         * If we were unable to pair when told to but we thought we knew how,
         * then release this zone as we failed to pair with it.
         */
        if (usingSavedSession && result == DeezerErrorCode.GARRABEX_DEEZER_INVALID_REQUEST) {
            // This check covers a saved device whose pairDevice call gave no zone.
            if (zone != null) {
                ZonePairing.unpairZone(zone);
            }
        }

        if (result == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS && loadedTracks != null) {
            Toast.makeText(
                    context,
                    String.format(context.getString(StringResourceIds.playlistQueuedMessage), playlistTitle),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            // Sent on the local broadcast manager. The exception extra is added only after a
            // caught DeezerException, so pairing failures and empty loads arrive without it.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.deezer.now_playing_failure");
            if (lastException != null) {
                intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", lastException);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public boolean isCancelled() {
        // Exposes the task's cancellation state publicly as the CancelSignal that waitForPairing
        // receives.
        return super.isCancelled();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadAllTracks((Void[]) params);
    }

    @Override
    protected int getPriority() {
        // Same priority as the other load tasks here; PandoraPlayTask returns 5.
        return 4;
    }
}
