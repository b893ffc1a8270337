/*
 * Supplies the popup menu behaviour for list rows whose payload is an Album, Artist or Playlist.
 * onAttach takes three helpers from the VeltabexSessionManager singleton, and each menu callback
 * branches on the payload type. onMenuShowing sets titles, enabled state and visibility and starts
 * the favourite or subscription lookups; onMenuItemSelected sends a picked item to the matching
 * helper; onMenuDismissed cancels the lookup for that row. isFavoriteAlbum and isFavoriteArtist
 * default to false, and subclasses override them to switch the favourite entry to its remove form.
 */
package app.veltabex.ui;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.veltabex.actions.PlaylistActions;
import app.veltabex.actions.VeltabexContentActions;
import app.veltabex.actions.VeltabexFavoriteMenuHelper;
import app.pririlor.PlaybackDirection;
import app.pririlor.VeltabexSessionManager;
import app.ui.ListItemConfig;
import app.ui.MediaListFragment;
import util.StringUtils;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes.FavoriteType;
import com.solrovia.garrabex.sdk.veltabex.models.Album;
import com.solrovia.garrabex.sdk.veltabex.models.Artist;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;

/**
 * Base {@link MediaListFragment} class for the Veltabex service. It provides the popup menu handling
 * shared by album, artist and playlist lists.
 */
public abstract class VeltabexListFragment extends MediaListFragment {

    /**
     * This and the next two helpers are assigned only in onAttach, so the menu callbacks depend on
     * the fragment being attached.
     */
    private VeltabexFavoriteMenuHelper favoritesHelper;

    private VeltabexContentActions queueHelper;

    private PlaylistActions playlistHelper;

    @Override
    protected void onMenuDismissed(PopupMenu popupMenu, ListItemConfig item, int position) {
        // Cancels the favourite lookup that onMenuShowing started for this album; the album id is
        // passed as is, the artist id below goes through String.valueOf.
        if (item.getPayload() instanceof Album) {
            Album selectedAlbum = (Album) item.getPayload();
            favoritesHelper.cancelFavoriteUpdate(selectedAlbum.getID(), FavoriteType.USER_FAVORITES_ALBUMS.toString());
        }
        else if (item.getPayload() instanceof Artist) {
            Artist selectedArtist = (Artist) item.getPayload();
            favoritesHelper.cancelFavoriteUpdate(String.valueOf(selectedArtist.getID()), FavoriteType
                    .USER_FAVORITES_ARTISTS.toString());
        }
        else if (item.getPayload() instanceof Playlist) {
            // Playlists cancel their subscription lookup instead.
            Playlist playlist = (Playlist) item.getPayload();
            playlistHelper.cancelSubscription(String.valueOf(playlist.getID()));
        }
    }

    @Override
    protected void onMenuShowing(PopupMenu popupMenu, ListItemConfig item, int position) {
        // findItem returns null when the inflated menu lacks the entry, so each use below is
        // guarded.
        MenuItem favoriteMenuItem = popupMenu.getMenu().findItem(ViewIds.favoriteItem);
        MenuItem artistMenuItem = popupMenu.getMenu().findItem(ViewIds.artistItem);
        if (item.getPayload() instanceof Album) {
            Album selectedAlbum = (Album) item.getPayload();
            if (favoriteMenuItem != null) {
                // In a favourites list the entry reads as remove with no lookup; otherwise it is
                // disabled, titled as add and handed to toggleFavorite with the album id.
                if (isFavoriteAlbum()) {
                    favoriteMenuItem.setTitle(getString(StringResourceIds.removeFavoriteText));
                }
                else {
                    favoriteMenuItem.setEnabled(false);
                    favoriteMenuItem.setTitle(getResources()
                            .getString(StringResourceIds.addFavoriteText));
                    favoritesHelper.toggleFavorite(selectedAlbum.getID(), favoriteMenuItem, FavoriteType
                            .USER_FAVORITES_ALBUMS);
                }
            }
            if (artistMenuItem != null) {
                // The artist entry is usable only when the album has a non-empty artist id.
                artistMenuItem.setEnabled(StringUtils.isNotEmpty(selectedAlbum.getArtistId()));
            }
        }
        else if (item.getPayload() instanceof Artist) {
            Artist selectedArtist = (Artist) item.getPayload();
            if (favoriteMenuItem != null) {
                if (isFavoriteArtist()) {
                    favoriteMenuItem.setTitle(getString(StringResourceIds.removeFavoriteText));
                }
                else {
                    favoriteMenuItem.setEnabled(false);
                    favoriteMenuItem.setTitle(getResources()
                            .getString(StringResourceIds.addFavoriteText));
                    favoritesHelper.toggleFavorite(String.valueOf(selectedArtist.getID()),
                            favoriteMenuItem, FavoriteType.USER_FAVORITES_ARTISTS);
                }
            }
        }
        else if (item.getPayload() instanceof Playlist) {
            Playlist selectedPlaylist = (Playlist) item.getPayload();
            // A playlist counts as the user's own when it has an owner whose id equals the
            // manager's session id.
            boolean isUserPlaylist = selectedPlaylist.getOwner() != null && selectedPlaylist.getOwner().getID()
                    .equals(VeltabexManager.getInstance().getSessionId());
            Menu menu = popupMenu.getMenu();
            MenuItem subscribeMenuItem = menu.findItem(ViewIds.subscribeItem);
            MenuItem editMenuItem = menu.findItem(ViewIds.editItem);
            MenuItem openMenuItem = menu.findItem(ViewIds.openItem);
            MenuItem openByIdMenuItem = menu.findItem(ViewIds.openByIdItem);
            MenuItem addPlaylistMenuItemLast = menu.findItem(ViewIds.addLastItem);
            MenuItem addPlaylistMenuItemNext = menu.findItem(ViewIds.addNextItem);
            // Own playlists show edit and both open entries; others show only the subscribe entry.
            if (subscribeMenuItem != null) {
                subscribeMenuItem.setVisible(!isUserPlaylist);
            }
            if (editMenuItem != null) {
                editMenuItem.setVisible(isUserPlaylist);
            }
            if (openMenuItem != null) {
                openMenuItem.setVisible(isUserPlaylist);
            }
            if (openByIdMenuItem != null) {
                openByIdMenuItem.setVisible(isUserPlaylist);
            }
            // Both queue entries are hidden for playlists with zero tracks.
            if (addPlaylistMenuItemLast != null) {
                addPlaylistMenuItemLast.setVisible(selectedPlaylist.getTracksCount() == 0 ? false :
                        true);
            }
            if (addPlaylistMenuItemNext != null) {
                addPlaylistMenuItemNext.setVisible(selectedPlaylist.getTracksCount() == 0 ? false : true);
            }
            // The subscription lookup runs only when the subscribe entry is visible; until the
            // helper answers, the entry stays disabled and titled as add.
            if (subscribeMenuItem != null && subscribeMenuItem.isVisible()) {
                subscribeMenuItem.setEnabled(false);
                subscribeMenuItem.setTitle(getString(StringResourceIds.addFavoriteText));
                playlistHelper.checkSubscriptionMenuItem(String.valueOf(selectedPlaylist.getID()),
                        subscribeMenuItem);
            }

        }
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu popupMenu, MenuItem menuItem, ListItemConfig item, int position) {
        // Returns true when a branch handles the item and false for any other payload and item
        // combination.
        if (item.getPayload() instanceof Album) {
            Album selectedAlbum = (Album) item.getPayload();
            if (menuItem.getItemId() == ViewIds.addLastItem) {
                queueHelper.addAlbumToQueue(selectedAlbum.getID(), selectedAlbum
                        .getAlbumName(), selectedAlbum.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM), PlaybackDirection
                        .LAST);
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.addNextItem) {
                queueHelper.addAlbumToQueue(selectedAlbum.getID(), selectedAlbum
                        .getAlbumName(), selectedAlbum.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM), PlaybackDirection
                        .NEXT);
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.favoriteItem) {
                // The item's current title, set while the menu was showing, is passed along as a
                // String.
                queueHelper.toggleAlbumFavorite(selectedAlbum.getID(), selectedAlbum.getAlbumName(), String.valueOf
                        (menuItem.getTitle()));
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.addToPlaylistItem) {
                queueHelper.showAddToPlaylistDialog(selectedAlbum.getID(), selectedAlbum.getAlbumName(),
                        getLocalBroadcastManager());
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.artistItem) {
                queueHelper.openArtistContents(selectedAlbum.getArtist(), getLocalBroadcastManager());
                return true;
            }
        }
        else if (item.getPayload() instanceof Artist) {
            Artist selectedArtist = (Artist) item.getPayload();
            // Artists handle only the favourite entry, through favoritesHelper rather than
            // queueHelper.
            if (menuItem.getItemId() == ViewIds.favoriteItem) {
                favoritesHelper.updateFavorite(menuItem, String.valueOf(selectedArtist.getID()),
                        selectedArtist.getArtistName(), FavoriteType.USER_FAVORITES_ARTISTS);
                return true;
            }
        }
        else if (item.getPayload() instanceof Playlist) {
            Playlist selectedPlaylist = (Playlist) item.getPayload();
            // The id, name and medium art URI are computed once and shared by every playlist
            // branch.
            String id = String.valueOf(selectedPlaylist.getID());
            String title = selectedPlaylist.getName();
            String imageUri = selectedPlaylist.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM);
            if (menuItem.getItemId() == ViewIds.addLastItem) {
                playlistHelper.addPlaylistTracks(id, title, imageUri, PlaybackDirection.LAST);
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.addNextItem) {
                playlistHelper.addPlaylistTracks(id, title, imageUri, PlaybackDirection.NEXT);
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.subscribeItem) {
                playlistHelper.toggleSubscription(id, title, String.valueOf(menuItem.getTitle()));
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.editItem) {
                playlistHelper.openPlaylistEditor(id, title);
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.openItem) {
                playlistHelper.openPlaylist(selectedPlaylist, getLocalBroadcastManager());
                return true;
            }
            else if (menuItem.getItemId() == ViewIds.openByIdItem) {
                playlistHelper.openPlaylistById(id, getLocalBroadcastManager());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each helper comes from the session manager for this context; they must be set before any
        // popup callback runs.
        favoritesHelper = VeltabexSessionManager.getInstance().getArtistsManager(context);
        queueHelper = VeltabexSessionManager.getInstance().getAlbumsManager(context);
        playlistHelper = VeltabexSessionManager.getInstance().getTracksManager(context);
    }

    /**
     * Read by onMenuShowing and by the subclasses' click broadcasts; always false here.
     */
    protected boolean isFavoriteAlbum() {
        return false;
    }

    protected boolean isFavoriteArtist() {
        return false;
    }
}
