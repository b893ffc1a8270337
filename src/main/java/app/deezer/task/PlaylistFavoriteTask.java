package app.deezer.task;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Follows or unfollows a Deezer playlist. On success the favourite playlists screen is marked stale
 * and update_favorite_playlist is broadcast; on failure a toast says so.
 */
public class PlaylistFavoriteTask extends PriorityAsyncTask<Void, Void, Boolean> {
    private final Playlist playlist;
    private final boolean favorite;
    private final Context context;

    public PlaylistFavoriteTask(Playlist playlist, boolean favorite, Context context) {
        this.playlist = playlist;
        this.favorite = favorite;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        DeezerServiceFacade deezer = DeezerServiceFacade.getInstance();
        return favorite ? deezer.addPlaylist(playlist) : deezer.removePlaylist(playlist);
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (done) {
            DeezerSingleton.getInstance().getManager().add("FavoritePlaylistsFragment");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.solrovia.garrabex.deezer.update_favorite_playlist"));
        } else {
            Toast.makeText(context, StringResourceIds.favorite_add_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
