/*
 * Runs one playlist request in the background and reports the outcome with a toast and a local
 * broadcast. When create is set, it asks the JalsaLinManager for a playlist built from the name
 * and track IDs. Otherwise, when both are present, it adds the track IDs to the playlist with the
 * given ID. doInBackground returns the error code, and onPostExecute hands it to showResult, which
 * reads the playlist or errors saved during the request.
 */
package app.jalsalin.playlists;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.Error;
import app.briraria.RequestKeyTracker;
import app.briraria.JalsaLinHelper;
import app.ui.MediumPriorityAsyncTask;

import java.lang.ref.WeakReference;
import org.apache.commons.lang3.StringUtils;

/**
 *  Task that either creates a playlist with the given name and track IDs, or adds the track IDs
 *  to the existing playlist with the given ID.
 */
public class AddToPlaylistTask extends MediumPriorityAsyncTask {
    /**
     * Held weakly so the task does not keep the Context alive; showResult skips toasts once it has
     * been cleared.
     */
    private final WeakReference contextRef;
    private final String successMessage;
    private final String failureMessage;
    private final JalsaLinManager manager;
    private String playlistName;
    private String playlistId;
    private final int[] trackIds;
    private final boolean create;
    private final androidx.localbroadcastmanager.content.LocalBroadcastManager listener;
    private CuratedPlaylists playlist;
    private Error[] errors;

    public AddToPlaylistTask(Context context, String name, String id, int[] trackIds, boolean create,
                             androidx.localbroadcastmanager.content.LocalBroadcastManager listener) {
        contextRef = new WeakReference<>(context);
        Resources resources = context.getResources();
        // Both strings are resolved now, while the Context is certainly present, so showResult
        // needs it only for toasts.
        successMessage = resources.getString(StringResourceIds.playlistCreated);
        failureMessage = resources.getString(StringResourceIds.tracksAddedToPlaylist);
        manager = JalsaLinManager.getInstance();
        playlistName = name;
        playlistId = id;
        this.trackIds = trackIds;
        this.create = create;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The delivered object must be an JalsaLinErrorCode; showResult handles both SUCCESS
        // and error codes.
        showResult((JalsaLinErrorCode) result);
    }

    protected JalsaLinErrorCode requestPlaylist(Void... params) {
        JalsaLinErrorCode result = JalsaLinErrorCode.SUCCESS;
        try {
            if(create) {
                playlist = manager.getCuratedPlaylistsFor(playlistName, trackIds);
            } else if(trackIds != null && StringUtils.isNotEmpty(playlistId)) {
                playlist = manager.getCuratedPlaylistsByIds(playlistId, trackIds);
            }
        } catch (JalsaLinException ex) {
            result = ex.getJalsaLinErrorEnum();
            errors = ex.getErrors();
        }
        return result;

    }

    protected void showResult(final JalsaLinErrorCode result) {
        Context context = (Context) contextRef.get();
        if(result == JalsaLinErrorCode.SUCCESS) {
            if (context != null) {
                // A playlist created without tracks gets its own message
                if(create && trackIds == null) {
                    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, failureMessage, Toast.LENGTH_SHORT).show();
                }
            }
            // On success the two fragment keys are added to the tracker from JalsaLinHelper's
            // getPodcastCache, each with a null value, whether or not the Context is still alive.
            RequestKeyTracker cacheKeys = JalsaLinHelper.getInstance().getPodcastCache();
            cacheKeys.add("MyPlaylistsFragment", null);
            cacheKeys.add("MyPlaylistDetailsFragment", null);
            // The broadcast needs both a listener and a returned playlist.
            if(listener != null && playlist != null) {
                Intent intent = new Intent("com.solrovia.garrabex.jalsalin.add_to_playlist_success");
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.curated_playlist_object", playlist);
                listener.sendBroadcast(intent);
            }
        } else if(context != null) {
            // The fallback text is the error code's string form; the first Error's description is
            // used if present, otherwise the first entry of its message array.
            String message = "" + result;
            if (errors != null) {
                if (StringUtils.isNotEmpty(errors[0].getDescription())) {
                    message = errors[0].getDescription();
                } else if (StringUtils.isNotEmpty(errors[0].getMessageArray()[0])) {
                    message = errors[0].getMessageArray()[0];
                }
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestPlaylist((Void[]) params);
    }
}
