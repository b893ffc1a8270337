package app.deezer.task;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Adds a track to one of the user's Deezer playlists, first creating the playlist when asked. A
 * track already in the playlist is not added again. The result is broadcast as
 * add_to_playlist_success or add_to_playlist_failure with the track and playlist names.
 */
public class AddToPlaylistTask extends PriorityAsyncTask<Void, Void, Boolean> {
    private final String playlistName;
    private long playlistId;
    private final String trackName;
    private final long trackId;
    private final boolean createPlaylist;
    private final LocalBroadcastManager broadcastManager;
    private boolean alreadyAdded;

    public AddToPlaylistTask(String playlistName, long playlistId, String trackName, long trackId,
                             boolean createPlaylist, LocalBroadcastManager broadcastManager) {
        this.playlistName = playlistName;
        this.playlistId = playlistId;
        this.trackName = trackName;
        this.trackId = trackId;
        this.createPlaylist = createPlaylist;
        this.broadcastManager = broadcastManager;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        DeezerServiceFacade deezer = DeezerServiceFacade.getInstance();
        try {
            if (createPlaylist) {
                playlistId = deezer.createPlaylist(playlistName);
            } else if (deezer.isTrackInPlaylist(trackId, playlistId)) {
                alreadyAdded = true;
                return false;
            }
        } catch (DeezerException e) {
            e.printStackTrace();
            return false;
        }
        return deezer.addToPlaylist(playlistId, trackId);
    }

    @Override
    protected void onPostExecute(Boolean added) {
        Intent intent = new Intent(added ? "com.solrovia.garrabex.deezer.add_to_playlist_success"
                : "com.solrovia.garrabex.deezer.add_to_playlist_failure");
        intent.putExtra("com.solrovia.garrabex.deezer.extra.track_name", trackName);
        intent.putExtra("com.solrovia.garrabex.deezer.extra.playlist_name", playlistName);
        intent.putExtra("com.solrovia.garrabex.deezer.extra.already_added", alreadyAdded);
        if (added) {
            // Open playlist screens reload: the list of the user's playlists and this playlist.
            DeezerSingleton.getInstance().getManager().add("FavoritePlaylistsFragment");
            DeezerSingleton.getInstance().getManager().addKeyed("PlaylistContentsFragment", String.valueOf(playlistId));
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
