/*
 * Sets up and handles the popup menu of list rows whose payload is an album, artist, radio, Track
 * or TrackItem. onMenuShowing adjusts item titles and visibility by payload type, using
 * overridable boolean hooks. onMenuItemSelected then either broadcasts a confirmation dialog for
 * deletions or calls one of the three favorites or playlist helpers. Those helpers are fetched
 * from DeezerSingleton in onAttach, and menu selection needs them set.
 */
package app.deezer.browse;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.deezer.favorites.AlbumFavorites;
import app.deezer.favorites.ArtistRadioFavorites;
import app.deezer.favorites.DeezerFavoritesManager;
import app.ui.ListItemConfig;
import app.ui.MediaListFragment;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.deezer.ui.AlertDialogFragment;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.models.Album;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.deezer.models.Track;

/**
 * List fragment with popup menu setup and handling for {@link Album}, {@link Artist}, {@link Radio},
 * {@link Track} and {@link TrackItem} list items.
 **/
public abstract class DeezerContextMenuFragment extends MediaListFragment {

    /**
     * Album favorite and go-to-artist actions.
     */
    private AlbumFavorites albumActions;
    /**
     * Favorite toggling for artist radios and radios.
     */
    private ArtistRadioFavorites artistRadioActions;
    /**
     * Track favorites, playlist add and remove, and album or artist navigation.
     */
    private DeezerFavoritesManager trackActions;

    /**
     * The album, artist and radio branches check each menu item for null. The Track, TrackItem and
     * selected-row branches do not, so their menus must contain the items they change.
     */
    @Override
    protected void onMenuShowing(PopupMenu menu, ListItemConfig item, int position) {
        MenuItem deleteItem = menu.getMenu().findItem(ViewIds.menu_favorite);
        MenuItem artistAction = menu.getMenu().findItem(ViewIds.menu_go_to_artist);
        MenuItem songAction = menu.getMenu().findItem(ViewIds.menu_go_to_album);
        MenuItem playlistAction = menu.getMenu().findItem(ViewIds.menu_playlist);

        if(item.getPayload() instanceof Album) {
            // Go-to-artist is hidden when the album has no artist, and onMenuItemSelected relies
            // on this before it dereferences the artist.
            if(((Album)item.getPayload()).getAlbumsArtist() == null && artistAction != null) {
                artistAction.setVisible(false);
            }

            // When deletion is allowed, the favorite item is relabelled as delete.
            // onMenuItemSelected makes the same check and opens a confirmation dialog.
            if(deleteItem != null && canDeleteAlbum()) {
                deleteItem.setTitle(getString(StringResourceIds.delete_album));
            }
        } else if(item.getPayload() instanceof Artist) {
            if(deleteItem != null && canDeleteArtist()) {
                deleteItem.setTitle(getString(StringResourceIds.delete_artist));
            }
        } else if(item.getPayload() instanceof Radio) {
            if(deleteItem != null && canDeleteRadio()) {
                deleteItem.setTitle(getString(StringResourceIds.delete_radio));
            }
        } else if(item.getPayload() instanceof Track) {
            if(isTrackArtistHidden()) {
                artistAction.setVisible(false);
            }
        } else if(item.getPayload() instanceof TrackItem) {
            TrackItem trackItem = (TrackItem)item.getPayload();

            // The playlist item becomes "remove from playlist", matching the removal chosen in
            // onMenuItemSelected for the same hooks.
            if(isFavoriteActive() || isFavoriteAvailable()) {
                playlistAction.setTitle(getString(StringResourceIds.remove_from_playlist));
            }

            if(isFavoriteActive()) {
                deleteItem.setVisible(false);
            } else {
                deleteItem.setVisible(true);
            }

            // Go-to-album is shown only when isArtistActionHidden is false and the track has a
            // positive album id.
            if(!isArtistActionHidden() && trackItem.getAlbumId() > 0) {
                songAction.setVisible(true);
            } else {
                songAction.setVisible(false);
            }

            // Go-to-artist is shown only when isAlbumActionHidden is false and the track has a
            // positive artist id.
            if(!isAlbumActionHidden() && trackItem.getArtistId() > 0) {
                artistAction.setVisible(true);
            } else {
                artistAction.setVisible(false);
            }

        } else if (item.isSelected()) {
            if(isFavoriteActive() || isFavoriteAvailable()) {
                playlistAction.setTitle(getString(StringResourceIds.remove_from_playlist));
            } else {
                playlistAction.setVisible(false);
            }

            deleteItem.setVisible(false);
            songAction.setVisible(false);
            artistAction.setVisible(false);
        }
    }

    /**
     * Hooks that default to false. Subclasses override them to change menu visibility, titles and
     * delete behaviour.
     */
    protected boolean isArtistActionHidden() {
        return false;
    }

    protected boolean isTrackArtistHidden() {
        return false;
    }

    protected boolean isAlbumActionHidden() {
        return false;
    }

    protected boolean canDeleteAlbum() {
        return false;
    }

    protected boolean canDeleteArtist() {
        return false;
    }

    protected boolean canDeleteRadio() {
        return false;
    }

    protected boolean isFavoriteActive() {
        return false;
    }

    protected boolean isFavoriteAvailable() {
        return false;
    }

    /**
     * Returns true when a branch handles the click and false otherwise, since processed is never
     * changed. The menu item's current title is passed to the helpers so they can tell an add from
     * a remove.
     */
    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem item, ListItemConfig i, int position) {
        boolean processed = false;
        if(i.getPayload() instanceof Album) {
            Album selectedAlbum = (Album)i.getPayload();
            int id = item.getItemId();
            if(id == ViewIds.menu_favorite) {
                // If deletion is allowed, a confirmation dialog is broadcast with the album id and
                // name. Otherwise the favorite is toggled directly.
                if(canDeleteAlbum()) {
                    Intent removeAlbumIntent = new Intent();
                    removeAlbumIntent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.delete_album));
    			    removeAlbumIntent.putExtra("alert_dialog_message",
                            String.format(getString(StringResourceIds.delete_album_message), selectedAlbum.getAlbumTitle()));
    			    removeAlbumIntent.putExtra(
                            "alert_dialog_positive_button_text", getResources().getString(StringResourceIds.delete_button).toUpperCase());
    			    removeAlbumIntent.putExtra(
                            "alert_dialog_negative_button_text", getResources().getString(StringResourceIds.cancel_button));
    			    removeAlbumIntent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ALBUM);
                    removeAlbumIntent.putExtra("com.solrovia.garrabex.deezer.extra.menu_item_title", item.getTitle().toString());
    			    removeAlbumIntent.putExtra("com.solrovia.garrabex.deezer.extra.album_id", selectedAlbum.getAlbumId());
                    removeAlbumIntent.putExtra("com.solrovia.garrabex.deezer.extra.album_name", selectedAlbum.getAlbumTitle());
                    removeAlbumIntent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
                    getLocalBroadcastManager().sendBroadcast(removeAlbumIntent);
                } else {
                    albumActions.toggleAlbumFavorite(item.getTitle().toString(),
                            selectedAlbum.getAlbumId(), selectedAlbum.getAlbumTitle());
                }
                return true;
            } else if(id == ViewIds.menu_go_to_artist) {
                // This assumes a non-null artist, which onMenuShowing ensures by hiding this item
                // for albums without one.
                Artist artist = selectedAlbum.getAlbumsArtist();
                albumActions.launchArtistTracks(artist.getArtistId(), artist.getArtistName(),
                        artist.getArtistNoOfAlbums(), artist.getThumbnailUrl(), getLocalBroadcastManager());
                return true;
            }
        } else if(i.getPayload() instanceof Artist) {
            Artist selectedArtist = (Artist)i.getPayload();
            int id = item.getItemId();
    		if(id == ViewIds.menu_favorite) {
                // The order is: confirm deletion if allowed, else toggle the radio favorite if the
                // artist has a radio, else broadcast a no-radio failure.
                if(canDeleteArtist()) {
                    Intent removeArtistIntent = new Intent();
                    removeArtistIntent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.delete_artist));
    			    removeArtistIntent.putExtra(
                            "alert_dialog_message", String.format(getString(StringResourceIds.delete_artist_message), selectedArtist.getArtistName()));
    			    removeArtistIntent.putExtra(
                            "alert_dialog_positive_button_text", getResources().getString(StringResourceIds.delete_button).toUpperCase());
    			    removeArtistIntent.putExtra("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.cancel_button));
    			    removeArtistIntent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ARTIST);
                    removeArtistIntent.putExtra("com.solrovia.garrabex.deezer.extra.menu_item_title", item.getTitle().toString());
    			    removeArtistIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_id", selectedArtist.getArtistId());
                    removeArtistIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_name", selectedArtist.getArtistName());
                    removeArtistIntent.putExtra("com.solrovia.garrabex.deezer.extra.is_artist", true);
                    removeArtistIntent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
                    getLocalBroadcastManager().sendBroadcast(removeArtistIntent);
                } else if (selectedArtist.isArtistRadioAvailable()) {
                    artistRadioActions.toggleArtistFavorite(item.getTitle().toString(), selectedArtist.getArtistId(),
                            selectedArtist.getArtistName(), true);
                } else {
                    final Intent containerIntent = new Intent();
                    containerIntent.setAction("com.solrovia.garrabex.deezer.now_playing_failure");
                    containerIntent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum",
                            new DeezerException(DeezerErrorCode.GARRABEX_DEEZER_ARTIST_NO_RADIO));
                    getLocalBroadcastManager().sendBroadcast(containerIntent);
                }
                return true;
    		}
        } else if(i.getPayload() instanceof Radio) {
            Radio selectedRadio = (Radio)i.getPayload();
            int id = item.getItemId();
    		if(id == ViewIds.menu_favorite) {
                // Radio deletion uses the same DELETE_ARTIST task and artist extras as artists do.
                // It is told apart by is_artist set to false.
                if(canDeleteRadio()) {
                    Intent removeRadioIntent = new Intent();
                    removeRadioIntent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.delete_radio));
    			    removeRadioIntent.putExtra(
                            "alert_dialog_message", String.format(getString(StringResourceIds.delete_radio_message), selectedRadio.getRadioTitle()));
    			    removeRadioIntent.putExtra(
                            "alert_dialog_positive_button_text", getResources().getString(StringResourceIds.delete_button).toUpperCase());
    			    removeRadioIntent.putExtra("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.cancel_button));
    			    removeRadioIntent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ARTIST);
                    removeRadioIntent.putExtra("com.solrovia.garrabex.deezer.extra.menu_item_title", item.getTitle().toString());
    			    removeRadioIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_id", selectedRadio.getRadioId());
                    removeRadioIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_name", selectedRadio.getRadioTitle());
                    removeRadioIntent.putExtra("com.solrovia.garrabex.deezer.extra.is_artist", false);
                    removeRadioIntent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
                    getLocalBroadcastManager().sendBroadcast(removeRadioIntent);
                } else {
                    // The false flag marks this as a radio rather than an artist, matching the
                    // true passed for artists above.
                    artistRadioActions.toggleArtistFavorite(item.getTitle().toString(), selectedRadio.getRadioId(),
                            selectedRadio.getRadioTitle(), false);
                }
                return true;
    		}
        } else if(i.getPayload() instanceof Track) {
            Track selectedTrack = (Track)i.getPayload();
            int id = item.getItemId();
            if(id == ViewIds.menu_favorite) {
                trackActions.updateFavoriteTrack(selectedTrack.getId(), selectedTrack.getTitle(), item.getTitle().toString());
                return true;
            } else if(id == ViewIds.menu_playlist) {
                trackActions.openAddToPlaylistDialog(
                        selectedTrack.getId(), selectedTrack.getTitle(), getLocalBroadcastManager());
                return true;
            } else if(id == ViewIds.menu_go_to_album) {
                Album album = selectedTrack.getAlbum();
                // Without an album nothing is opened, and the method returns false.
                if(album != null) {
                    trackActions.openAlbumContents(album.getAlbumId(), album.getAlbumTitle(),
                            album.getThumbnailUrl(), album.getCoverBig(), selectedTrack.getArtist().getArtistName(),
                            getLocalBroadcastManager());
                    return true;
                }
            }
        } else if(i.getPayload() instanceof TrackItem) {
            TrackItem trackItem = (TrackItem)i.getPayload();
            long trackId = trackItem.getId();
            int id = item.getItemId();
            if(id == ViewIds.menu_favorite) {
                trackActions.updateFavoriteTrack(trackId, trackItem.getTitle(), item.getTitle().toString());
                return true;
            } else if(id == ViewIds.menu_playlist) {
                // Uses the same hook test that relabelled this item in onMenuShowing: remove from
                // the current playlist when it is true, otherwise open the add-to-playlist dialog.
                if(isFavoriteActive() || isFavoriteAvailable()) {
                    trackActions.removeTrackFromPlaylist(trackId, trackItem.getContextId(),
                            trackItem.getTitle(), trackItem.getSourceName());
                } else {
                    trackActions.openAddToPlaylistDialog(trackId, trackItem.getTitle(), getLocalBroadcastManager());
                }
                return true;
            } else if (id == ViewIds.menu_go_to_album) {
                trackActions.openAlbumContents(trackItem.getAlbumId(), trackItem.getAlbumTitle(),
                        trackItem.getAlbumCover(), trackItem.getCoverBig(), trackItem.getArtistName(),
                        getLocalBroadcastManager());
                return true;
            } else if (id == ViewIds.menu_go_to_artist) {
                trackActions.openArtistTracks(trackItem.getArtistId(), trackItem.getArtistName(),
                        trackItem.getArtistAlbumCount(), trackItem.getArtistThumbnailUrl(), getLocalBroadcastManager());
                return true;
            }
        }
        return processed;
    }

    /**
     * The helpers are fetched once per attach using the given context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DeezerSingleton singleton = DeezerSingleton.getInstance();
        albumActions = singleton.getTrackRepository(context);
        artistRadioActions = singleton.getPlaylistRepository(context);
        trackActions = singleton.getHelperRepository(context);
    }
}
