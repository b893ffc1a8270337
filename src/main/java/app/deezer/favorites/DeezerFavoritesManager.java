package app.deezer.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.deezer.menu.KeyedStringStore;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.deezer.ui.AlertDialogFragment;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerMediaType;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Error;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link DeezerFavoritesManager} manages the adding and removing of a track from a
 * playlist or favorites.
 */
public class DeezerFavoritesManager {

  /**
   * Keyed by buildFavoriteUpdateKey, so a second request for the same track replaces the earlier
   * entry. Entries are removed again in each task's handleResult.
   */
  private final Map pendingTasks = new LinkedHashMap<>();

  /**
   * Held weakly so a running task does not keep the host activity alive. Every reader must handle
   * a null context once the activity is gone.
   */
  private final WeakReference<Context> contextRef;

  private final DeezerServiceFacade deezerApi = DeezerServiceFacade.getInstance();

  /**
   * Localized labels, resolved once here. updateFavoriteTrack matches the incoming action against
   * these two, ignoring case.
   */
  private final String addFavoriteAction;
  private final String removeFavoriteAction;
  /**
   * Format patterns: the favorited and already-favorited messages take the track name; the
   * playlist message takes the track name, then the playlist name.
   */
  private final String trackFavoritedMessage;
  private final String alreadyFavoritedMessage;
  private final String trackRemovedFromPlaylistMessage;

  /**
   * Constructor for the {@link DeezerFavoritesManager}.
   *
   * @param hostActivity host activity context
   */
  public DeezerFavoritesManager(Context hostActivity) {
    contextRef = new WeakReference<>(hostActivity);
    Resources resources = hostActivity.getResources();
    addFavoriteAction = resources.getString(R.string.deezer_action_add_favorite);
    removeFavoriteAction = resources.getString(R.string.deezer_action_remove_favorite);
    trackFavoritedMessage = resources.getString(R.string.deezer_track_favorited);
    alreadyFavoritedMessage = resources.getString(R.string.deezer_track_already_favorited);
    trackRemovedFromPlaylistMessage = resources.getString(R.string.deezer_track_removed_from_playlist);
  }

  /**
   * Example: trackId 42 gives "deezerFavoriteUpdate-42". Both task types use this key, so a
   * favorite update and a playlist removal for the same track share one map slot.
   */
  private String buildFavoriteUpdateKey(long trackId) {
    return "deezerFavoriteUpdate-"+trackId;
  }

  /**
   * Show the "Add to Playlist Dialog Fragment" to add the selected track to a user-selected
   * playlist.
   *
   * @param trackId     id of track to be added to playlist(s)
   * @param trackName   name of track to be added to playlist(s)
   * @param broadcastManager LocalBroadcastManager for sending intents
   */
  public void openAddToPlaylistDialog(long trackId, String trackName, LocalBroadcastManager broadcastManager) {
    Intent intent = new Intent();
    intent.putExtra("com.solrovia.garrabex.deezer.extra.track_id", trackId);
    intent.putExtra("com.solrovia.garrabex.deezer.extra.track_name", trackName);
    intent.setAction("com.solrovia.garrabex.deezer.add_to_playlist_dialog_fragment");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Remove a track from a playlist.
   *
   * @param trackId      id of track to be removed from playlist
   * @param playlistId   id of playlist to remove track from
   * @param trackName    name of track to be removed from playlist
   * @param playlistName name of playlist to remove track from
   */
  public void removeTrackFromPlaylist(long trackId, long playlistId, String trackName, String playlistName) {
    // Registered before execute, so the entry already exists when handleResult removes it.
    PriorityAsyncTask task = new RemovePlaylistTrackTask(trackId, playlistId, trackName, playlistName);
    pendingTasks.put(buildFavoriteUpdateKey(trackId), task);
    task.execute(new Void[0]);
  }

  /**
   * Sends broadcast to content browser to open album contents.
   *
   * @param albumId                    id of album
   * @param albumName                  name of album
   * @param albumImageUrl              album image URL
   * @param albumBackgroundImageUrl    album background image URL
   * @param artistName                 name of artist
   * @param broadcastManager LocalBroadcastManager to use
   */
  public void openAlbumContents(long albumId, String albumName, String albumImageUrl, String albumBackgroundImageUrl, String artistName, LocalBroadcastManager broadcastManager) {
    Intent intent = new Intent("com.solrovia.garrabex.deezer.album_contents_fragment");

    Bundle b = new Bundle();
    b.putLong("com.solrovia.garrabex.deezer.extra.album_id", albumId);
    b.putString("com.solrovia.garrabex.deezer.extra.album_name", albumName);
    b.putString("com.solrovia.garrabex.deezer.extra.album_image_url", albumImageUrl);
    b.putString("com.solrovia.garrabex.deezer.extra.album_background_image_url", albumBackgroundImageUrl);
    b.putString("com.solrovia.garrabex.deezer.extra.artist_name", artistName);
    intent.putExtras(b);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends broadcast to content browser to open tracks of artist.
   *
   * @param artistId           id of artist
   * @param artistName         name of artist
   * @param artistNumOfAlbums  number of albums of artist
   * @param artistImageUrl     artist image url
   * @param broadcastManager LocalBroadcastManager to use
   */
  public void openArtistTracks(long artistId, String artistName, int artistNumOfAlbums, String artistImageUrl, LocalBroadcastManager broadcastManager) {
    Intent intent = new Intent("com.solrovia.garrabex.deezer.launch_artist_tracks");

    intent.putExtra("com.solrovia.garrabex.deezer.extra.artist_id", artistId);
    intent.putExtra("com.solrovia.garrabex.deezer.extra.artist_name", artistName);
    intent.putExtra("com.solrovia.garrabex.deezer.extra.artist_number_of_albums", artistNumOfAlbums);
    intent.putExtra("com.solrovia.garrabex.deezer.extra.artist_image_url", artistImageUrl);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Launches a task to update a track's favorite status.
   *
   * @param trackId   id of track to be added/removed
   * @param trackName name of track to be added/removed
   * @param action    "add" or "remove" action
   */
  public void updateFavoriteTrack(long trackId, String trackName, String action) {
    // Anything other than the two localized labels is ignored, and no task starts.
    boolean isAddAction;
    if (action.equalsIgnoreCase(addFavoriteAction)) {
      isAddAction = true;
    } else if (action.equalsIgnoreCase(removeFavoriteAction)) {
      isAddAction = false;
    } else {
      return; // invalid action
    }
    PriorityAsyncTask task = new FavoriteTrackTask(isAddAction, trackId, trackName);
    pendingTasks.put(buildFavoriteUpdateKey(trackId), task);
    task.execute(new Void[0]);
  }

  /**
   * Common base, so every favorite and playlist task runs with the same priority value.
   */
  private abstract class FavoriteTaskBase extends PriorityAsyncTask {

    @Override
    protected int getPriority() {
      return 4;
    }

  }

  /**
   * Calls addFavorite, or removeFavorite when isAddTrack is false, off the main thread and
   * reports the outcome in handleResult.
   */
  private class FavoriteTrackTask extends FavoriteTaskBase {

    private final boolean isAddTrack;
    private final long trackId;
    private final String trackName;
    /**
     * Stays false when the call throws. The success toast is shown only when this is true and the
     * track was added.
     */
    private boolean favoriteSucceeded;
    /**
     * Kept so handleResult can check the service's own error code.
     */
    private Error lastError;

    public FavoriteTrackTask(boolean isAddTrack, long trackId, String trackName) {
      super();
      this.isAddTrack = isAddTrack;
      this.trackId = trackId;
      this.trackName = trackName;
    }

    /**
     * Routing cancellation through handleResult still clears the pending entry for this track.
     */
    @Override
    protected void onPostExecute(Object result) {
      handleResult((DeezerErrorCode) result);
    }

    protected DeezerErrorCode performRequest(Void... voids) {
      // Stays SUCCESS unless the call throws, in which case the exception's code replaces it.
      DeezerErrorCode errorEnum = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;

      try {
        favoriteSucceeded = isAddTrack ? deezerApi.addFavorite(trackId, DeezerMediaType.TRACK)
            : deezerApi.removeFavorite(trackId, DeezerMediaType.TRACK);
      } catch (DeezerException e) {
        errorEnum = e.getErrorEnum();
        lastError = e.getError();
      }

      return errorEnum;
    }

    protected void handleResult(DeezerErrorCode errorEnum) {
      // Removed first, so the map is cleared on every outcome, even when the activity is gone.
      pendingTasks.remove(buildFavoriteUpdateKey(trackId));
      final Context context = contextRef.get();
      if (errorEnum == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
        // After success, these fragment names are added to the store from DeezerSingleton.
        KeyedStringStore cachedFragmentManager = DeezerSingleton.getInstance().getManager();
        cachedFragmentManager.add("FavoriteAlbumsFragment");
        cachedFragmentManager.add("AlbumContentsFragment");
        cachedFragmentManager.add("FavoritePlaylistsFragment");
        if (context != null && favoriteSucceeded && isAddTrack) {
          Toast.makeText(context, String.format(trackFavoritedMessage, trackName), Toast.LENGTH_SHORT).show();
        }
      } else if (errorEnum == DeezerErrorCode.GARRABEX_DEEZER_JSON_ERROR){
          // Within a JSON error, only service code 801 raises the already-favorited dialog. Other
          // JSON errors show nothing.
          if (lastError != null && lastError.getCode() == 801 && context != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

            Intent i = new Intent();
            i.putExtra("alert_dialog_title", trackName);
            i.putExtra("alert_dialog_message", String.format(alreadyFavoritedMessage, trackName));
            i.putExtra("alert_dialog_positive_button_text", context.getString(R.string.okay));
            i.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_ALREADY_FAVORITED);
            i.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
            broadcastManager.sendBroadcast(i);
          }
      } else if (context != null) {
        // Any other error is shown as the enum's string form.
        Toast.makeText(context, errorEnum + "", Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // The params are cast to Void[], and performRequest does not read them.
      return performRequest((Void[])params);
    }
  }

  /**
   * Removes one track from one playlist off the main thread and reports the outcome in
   * handleResult.
   */
  private class RemovePlaylistTrackTask extends FavoriteTaskBase {
    private final long trackId;
    private final long playlistId;
    private final String trackName;
    private String playlistName;
    /**
     * Stays false when the call throws. The toast and broadcast depend on it.
     */
    private boolean removedFromPlaylist;

    RemovePlaylistTrackTask(long trackId, long playlistId, String trackName, String playlistName) {
      super();
      this.trackId = trackId;
      this.trackName = trackName;
      this.playlistId = playlistId;
      this.playlistName = playlistName;
    }

    @Override
    protected void onPostExecute(Object result) {
      handleResult((DeezerErrorCode) result);
    }

    protected DeezerErrorCode performRequest(Void... voids) {
      DeezerErrorCode errorEnum = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;

      try {
        removedFromPlaylist = deezerApi.moveTrackInPlaylist(trackId, playlistId);
      } catch (DeezerException e) {
        errorEnum = e.getErrorEnum();
      }

      return errorEnum;
    }

    protected void handleResult(DeezerErrorCode errorEnum) {
      // Removed first, so the map is cleared whatever the outcome.
      pendingTasks.remove(buildFavoriteUpdateKey(trackId));
      final Context context = contextRef.get();
      LocalBroadcastManager broadcastManager = context != null ? LocalBroadcastManager.getInstance(context) : null;
      if (errorEnum == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
        KeyedStringStore cachedFragmentManager = DeezerSingleton.getInstance().getManager();
        // Keyed by playlist id, so only this playlist's contents entry is added.
        cachedFragmentManager.addKeyed("PlaylistContentsFragment", String.valueOf(playlistId));
        cachedFragmentManager.add("FavoritePlaylistsFragment");
        if (context != null && removedFromPlaylist) {
          Toast.makeText(context, String.format(trackRemovedFromPlaylistMessage, trackName, playlistName), Toast.LENGTH_SHORT).show();

          // Sent only after a confirmed removal. It carries both ids so listeners can find the
          // affected row.
          Intent i = new Intent();
          i.putExtra("com.solrovia.garrabex.deezer.extra.track_id", trackId);
          i.putExtra("com.solrovia.garrabex.deezer.extra.playlist_id", playlistId);
          i.setAction("com.solrovia.garrabex.deezer.delete_playlist_track_success");
          broadcastManager.sendBroadcast(i);
        }
      } else if (context != null) {
        Toast.makeText(context, errorEnum + "", Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return performRequest((Void[])params);
    }
  }
}
