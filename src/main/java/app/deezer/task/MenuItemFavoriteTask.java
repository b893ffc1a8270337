package app.deezer.task;

import android.view.MenuItem;

import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.FavoritePlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Labels a playlist's favourite menu item: the remove title when the user follows the playlist,
 * otherwise the add title. Followed playlists are the other users' playlists in the user's list.
 */
public class MenuItemFavoriteTask extends PriorityAsyncTask<Void, Void, Boolean> {
    private final WeakReference<MenuItem> itemRef;
    private final long playlistId;
    private final String removeTitle;
    private final String addTitle;

    public MenuItemFavoriteTask(MenuItem item, long playlistId, String removeTitle, String addTitle) {
        this.itemRef = new WeakReference<>(item);
        this.playlistId = playlistId;
        this.removeTitle = removeTitle;
        this.addTitle = addTitle;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            FavoritePlaylistDataSet playlists = DeezerServiceFacade.getInstance().loadFavoritePlaylists();
            List<Playlist> followed = playlists != null ? playlists.getFriendsPlaylists() : null;
            if (followed != null) {
                for (Playlist playlist : followed) {
                    if (playlist != null && playlist.getPlaylistId() == playlistId) {
                        return true;
                    }
                }
            }
        } catch (DeezerException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean favorite) {
        MenuItem item = itemRef.get();
        if (item != null) {
            item.setTitle(favorite ? removeTitle : addTitle);
        }
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
