/*
 * Sends local broadcasts that ask for playlist actions, and deletes a single track from a playlist
 * through an asynchronous task. The add, launch and open methods only build an Intent with extras
 * and hand it to the caller's LocalBroadcastManager. deleteTrackFromPlaylist stores a
 * DeleteTrackTask in pendingTasks under a per-playlist key and starts it. The task calls the
 * shared JalsaLinManager; in handleResult it drops its map entry, then either records two screen
 * names and broadcasts success, or shows a toast. The Context is held weakly, so result handling
 * checks it for null before broadcasting or toasting.
 */
package app.iheart.favorites;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.briraria.JalsaLinHelper;
import app.briraria.RequestKeyTracker;
import util.StringUtils;

/**
 * Helper for jalsaLin playlist actions: broadcasts playlist requests and deletes
 * tracks from playlists.
 */
public class JalsaLinPlaylistManager {

    /**
     * Held weakly so that this manager does not keep the Context reachable; every get() result may
     * be null.
     */
    private final WeakReference<Context> contextRef;

    private final JalsaLinManager jalsaLin;

    /**
     * Holds tasks that are still running, keyed by buildTaskKey and kept in insertion order; a
     * later delete on the same playlist replaces the earlier entry.
     */
    private final Map<String, PriorityAsyncTask> pendingTasks;

    public JalsaLinPlaylistManager(Context context) {
        this.pendingTasks = new LinkedHashMap<String, PriorityAsyncTask>();
        this.jalsaLin = JalsaLinManager.getInstance();
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Only broadcasts the ids; whatever receives this action does the adding.
     */
    public void addTracksToPlaylist(int[] trackIds, LocalBroadcastManager localBroadcastManager) {
        Intent intent = new Intent("com.solrovia.garrabex.jalsalin.add_tracks_to_playlist");
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_track_ids", trackIds);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action and extras as launchPlaylistView and differs only in the task type
     * extra: 1 here, 0 there.
     */
    public void launchPlaylistEdit(String playlistId, String playlistName, LocalBroadcastManager localBroadcastManager) {
        Intent intent = new Intent("com.solrovia.garrabex.jalsalin.launch_playlist_task");
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_id", playlistId);
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_name", playlistName);
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_task_type", 1);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void openCuratedPlaylistEdit(CuratedPlaylists curatedPlaylist, LocalBroadcastManager localBroadcastManager) {
        Intent intent = new Intent("com.solrovia.garrabex.jalsalin.my_playlist_details_edit_fragment");
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.curated_playlist_object", curatedPlaylist);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, playlist "42" gives "jalsaLinDeleteTrackUpdate-42". All tracks of one
     * playlist share this key.
     */
    private String buildTaskKey(String playlistId) {
        return "jalsaLinDeleteTrackUpdate-" + playlistId;
    }

    public void deleteTrackFromPlaylist(String playlistId, String trackId) {
        PriorityAsyncTask deleteTask = new DeleteTrackTask(playlistId, trackId);
        // The entry is stored before execute, so it already exists when handleResult removes it.
        pendingTasks.put(buildTaskKey(playlistId), deleteTask);
        deleteTask.execute(new Void[0]);
    }

    public void launchPlaylistView(String playlistId, String playlistName, LocalBroadcastManager localBroadcastManager) {
        Intent intent = new Intent("com.solrovia.garrabex.jalsalin.launch_playlist_task");
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_id", playlistId);
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_name", playlistName);
        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_task_type", 0);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives every task in this class priority 4 through getPriority.
     */
    private abstract class BaseTask extends PriorityAsyncTask {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    private class DeleteTrackTask extends BaseTask {

        private final String playlistId;
        private final String trackId;
        /**
         * Stays false when trackId is empty or the SDK call throws, and either case sends
         * handleResult to the error branch.
         */
        private boolean trackDeleted;
        /**
         * Set only when the SDK throws; the first element's description becomes the toast text.
         */
        private com.solrovia.garrabex.sdk.jalsalin.Error[] errors;

        DeleteTrackTask(String playlistId, String trackId) {
            this.playlistId = playlistId;
            this.trackId = trackId;
        }

        /**
         * The finished task's result goes through handleResult, which removes the pending entry.
         */
        @Override
        protected void onPostExecute(Object o) {
            handleResult((JalsaLinErrorCode) o);
        }

        /**
         * Returns SUCCESS unless JalsaLinException is thrown, in which case it returns the
         * exception's code and keeps its errors. An empty or null trackId skips the SDK call, so
         * SUCCESS comes back with trackDeleted still false.
         */
        protected JalsaLinErrorCode deleteTrack(Void... params) {
            JalsaLinErrorCode resultCode = JalsaLinErrorCode.SUCCESS;
            try {
                if (!StringUtils.isEmpty(trackId)) {
                    // The SDK call takes an array, so the single id is wrapped in one.
                    String[] trackIds = {trackId};
                    trackDeleted = jalsaLin.deletePlaylistTracks(playlistId, trackIds);
                }
            } catch (JalsaLinException e) {
                errors = e.getErrors();
                resultCode = e.getJalsaLinErrorEnum();
            }
            return resultCode;
        }

        protected void handleResult(JalsaLinErrorCode result) {
            // Removed first, whatever the outcome, so the playlist's key no longer maps to this
            // task.
            pendingTasks.remove(buildTaskKey(playlistId));
            Context context = contextRef.get();
            // Both checks are needed, because SUCCESS alone also covers the empty-trackId case
            // where nothing was deleted.
            if (result == JalsaLinErrorCode.SUCCESS && trackDeleted) {
                // Registers the two playlist screen names, with null values, in the tracker from
                // JalsaLinHelper before any broadcast is sent.
                RequestKeyTracker requestKeyTracker = JalsaLinHelper.getInstance().getPodcastCache();
                requestKeyTracker.add("MyPlaylistDetailsFragment", null);
                requestKeyTracker.add("MyPlaylistsFragment", null);
                if (context != null) {
                    // Broadcast notification that the track has been deleted.
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    Intent trackDeletedIntent = new Intent("com.solrovia.garrabex.jalsalin.delete_playlist_track_success");
                    trackDeletedIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.track_id", trackId);
                    trackDeletedIntent.putExtra("com.solrovia.garrabex.jalsalin.extra.playlist_id", playlistId);
                    localBroadcastManager.sendBroadcast(trackDeletedIntent);
                }
            } else {
                if (context != null) {
                    // The default text is the code's string form, for example SUCCESS when an
                    // empty trackId meant nothing happened; an SDK error description overrides it.
                    String message = result + "";
                    if (errors != null) {
                        message = errors[0].getDescription();
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Delegates to deleteTrack; the JalsaLinErrorCode it returns is the value
            // onPostExecute casts back.
            return deleteTrack((Void[])params);
        }
    }
}
