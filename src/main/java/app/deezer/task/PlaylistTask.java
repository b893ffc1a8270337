package app.deezer.task;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Deletes a user playlist on Deezer. On success the message is shown with the playlist title and
 * delete_playlist_success is broadcast; otherwise delete_playlist_failure.
 */
public class PlaylistTask extends PriorityAsyncTask<Void, Void, Boolean> {
    private final Playlist playlist;
    private final String message;
    private final Context context;

    public PlaylistTask(Playlist playlist, String message, Context context) {
        this.playlist = playlist;
        this.message = message;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The facade's savePlaylist forwards to the manager's deletePlaylist.
        return DeezerServiceFacade.getInstance().savePlaylist(playlist);
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        Intent intent = new Intent();
        if (deleted) {
            Toast.makeText(context, String.format(message, playlist.getPlaylistTitle()), Toast.LENGTH_SHORT).show();
            intent.setAction("com.solrovia.garrabex.deezer.delete_playlist_success");
        } else {
            intent.setAction("com.solrovia.garrabex.deezer.delete_playlist_failure");
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
