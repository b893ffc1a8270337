/*
 * Popup-menu handling for list rows whose payload is a Track, Album, Artist or Playlist, on top of
 * a service-bound fragment. Before a menu shows, the favorite or subscribe entry is usually
 * disabled, labeled as loading and passed with the payload's id to favoritesActions or
 * playlistActions. Other entries are shown, hidden or enabled from the payload's fields. A
 * selection is dispatched by payload type and then by menu item id to one of four helper objects.
 * Closing the menu cancels the pending favorite or subscription work for that payload. The helpers
 * are assigned in onAttach, so the menu callbacks rely on it having run first.
 */
package app.veltabex.ui;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Album;
import com.solrovia.garrabex.sdk.veltabex.models.Artist;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import app.veltabex.actions.FavoriteActions;
import app.veltabex.actions.PlaylistActions;
import app.veltabex.actions.VeltabexContentActions;
import app.veltabex.actions.VeltabexFavoriteMenuHelper;
import app.pririlor.PlaybackDirection;
import app.pririlor.VeltabexSessionManager;
import app.ui.ListItemConfig;

import util.StringUtils;

/**
 * Base fragment for Veltabex list screens whose rows open a context menu. It adapts the menu to the
 * row payload's type (Track, Album, Artist or Playlist) and routes each selection to the action
 * helpers assigned in onAttach.
 */
public abstract class VeltabexContextMenuFragment extends ServiceBoundTaskFragment
{
    /**
     * The four helper fields are null until onAttach assigns them from the VeltabexSessionManager
     * singleton. The menu callbacks dereference them without null checks.
     */
    protected VeltabexContentActions albumActions;

    protected FavoriteActions trackActions;

    protected PlaylistActions playlistActions;

    protected VeltabexFavoriteMenuHelper favoritesActions;

    /**
     * Called when the menu closes. For a track, album or artist payload it calls cancelFavoriteUpdate
     * with the matching favorite type, and for a playlist it calls cancelSubscription. Any other
     * payload type is ignored.
     */
    @Override
    protected void onMenuDismissed(PopupMenu menuBuilder, ListItemConfig item, int menuId)
    {
        if (item.getPayload() instanceof Track)
        {
            Track track = (Track) item.getPayload();

            // Ids reach the helpers as strings. String.valueOf gives the same text form whatever
            // type getTrackId returns.
            favoritesActions.cancelFavoriteUpdate(String.valueOf(track.getTrackId()),
                    VeltabexTypes.FavoriteType.USER_FAVORITES_TRACKS.toString());
        }
        else if (item.getPayload() instanceof Album)
        {
            Album album = (Album) item.getPayload();

            favoritesActions.cancelFavoriteUpdate(album.getID(),
                    VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS.toString());
        }
        else if (item.getPayload() instanceof Artist)
        {
            Artist artist = (Artist) item.getPayload();

            favoritesActions.cancelFavoriteUpdate(String.valueOf(artist.getID()),
                    VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS.toString());
        }
        else if (item.getPayload() instanceof Playlist)
        {
            Playlist playlist = (Playlist) item.getPayload();

            playlistActions.cancelSubscription(String.valueOf(playlist.getID()));
        }
    }

    @Override
    protected void onMenuShowing(PopupMenu menuBuilder, ListItemConfig item, int menuId)
    {
        // Menu.findItem returns null when the inflated menu has no item with that id. This is why
        // every use below is null-checked, so one handler works with different menu layouts.
        MenuItem addArtist = menuBuilder.getMenu().findItem(ViewIds.go_to_artist);
        MenuItem addFav = menuBuilder.getMenu().findItem(ViewIds.favorite);

        if (item.getPayload() instanceof Track)
        {
            Track track = (Track) item.getPayload();

            if (addFav != null)
            {
                // isFavoritesAllowed returns false in this class, so unless a subclass overrides
                // it the else branch runs and the lookup starts.
                if (isFavoritesAllowed())
                {
                    // On this path no lookup is started and the item stays enabled with the remove
                    // label.
                    addFav.setTitle(getString(StringResourceIds.remove_from_favorites));
                }
                else
                {
                    // The entry is disabled and shows the loading text before the lookup begins.
                    // Nothing in this class re-enables it, so only code that receives addFav can.
                    addFav.setEnabled(false);
                    addFav.setTitle(getResources().getString(StringResourceIds.loading));

                    favoritesActions.toggleFavorite(String.valueOf(track.getTrackId()), addFav,
                            VeltabexTypes.FavoriteType.USER_FAVORITES_TRACKS);
                }
            }

            if (addArtist != null)
            {
                // The go-to-artist entry works only when the row has a non-empty artist id. For
                // example, a track with an empty artist id keeps the entry visible but disabled.
                // Artist and Playlist payloads leave this entry untouched.
                addArtist.setEnabled(StringUtils.isNotEmpty(track.getArtistID()));
            }
        }
        else if (item.getPayload() instanceof Album)
        {
            Album album = (Album) item.getPayload();

            if (addFav != null)
            {
                addFav.setEnabled(false);
                addFav.setTitle(getResources().getString(StringResourceIds.loading));

                favoritesActions.toggleFavorite(album.getID(), addFav,
                        VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS);
            }

            if (addArtist != null)
            {
                addArtist.setEnabled(StringUtils.isNotEmpty(album.getArtistId()));
            }
        }
        else if (item.getPayload() instanceof Artist)
        {
            Artist artist = (Artist) item.getPayload();

            if (addFav != null)
            {
                addFav.setEnabled(false);
                addFav.setTitle(getResources().getString(StringResourceIds.loading));

                favoritesActions.toggleFavorite(String.valueOf(artist.getID()), addFav,
                        VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS);
            }
        }
        else if (item.getPayload() instanceof Playlist)
        {
            Playlist playlist = (Playlist) item.getPayload();

            // Owner-only actions are shown for the signed-in user's own playlists
            boolean isOwnedByUser = playlist.getOwner() != null
                    && playlist.getOwner().getID().equals(VeltabexManager.getInstance().getSessionId());

            // Every item looked up here may be absent from the menu, hence the separate null
            // checks.
            Menu menu = menuBuilder.getMenu();
            MenuItem subscribe = menu.findItem(ViewIds.subscribe);
            MenuItem edit = menu.findItem(ViewIds.edit_playlist);
            MenuItem open = menu.findItem(ViewIds.open_playlist);
            MenuItem openById = menu.findItem(ViewIds.open_playlist_by_id);
            MenuItem append = menu.findItem(ViewIds.add_to_queue);
            MenuItem playNext = menu.findItem(ViewIds.play_next);

            // Ownership decides the visible actions. For a playlist whose owner id equals the
            // session id, edit, open and open-by-id are shown and subscribe is hidden; for any
            // other playlist it is the reverse.
            if (subscribe != null)
                subscribe.setVisible(!isOwnedByUser);

            if (edit != null)
                edit.setVisible(isOwnedByUser);

            if (open != null)
                open.setVisible(isOwnedByUser);

            if (openById != null)
                openById.setVisible(isOwnedByUser);

            // Queue actions are hidden when the playlist reports zero tracks, since queuing it
            // would add nothing.
            if (append != null)
                append.setVisible(playlist.getTracksCount() != 0);

            if (playNext != null)
                playNext.setVisible(playlist.getTracksCount() != 0);

            // The subscription lookup runs only when subscribe is visible, which means only for
            // playlists the user does not own.
            if (subscribe != null && subscribe.isVisible())
            {
                subscribe.setEnabled(false);
                subscribe.setTitle(getString(StringResourceIds.loading));

                playlistActions.checkSubscriptionMenuItem(String.valueOf(playlist.getID()), subscribe);
            }
        }
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menuBuilder, MenuItem item, ListItemConfig listItem,
            int position)
    {
        // Returns true when the item id matches a branch for this payload type. It returns false
        // for an unmatched id or for a payload of any other type.
        if (listItem.getPayload() instanceof Track)
        {
            Track track = (Track) listItem.getPayload();

            String trackId = String.valueOf(track.getTrackId());
            String trackTitle = track.getTitle();

            int id = item.getItemId();

            if (id == ViewIds.add_to_queue)
            {
                // add_to_queue and play_next differ only in the PlaybackDirection: LAST appends to
                // the queue, NEXT puts the item next.
                trackActions.queueTrack(track, PlaybackDirection.LAST);
            }
            else if (id == ViewIds.play_next)
            {
                trackActions.queueTrack(track, PlaybackDirection.NEXT);
            }
            else if (id == ViewIds.favorite)
            {
                // The item's current title is passed as text, so the label set while the menu was
                // showing reaches the action.
                trackActions.toggleFavorite(trackId, trackTitle, String.valueOf(item.getTitle()));
            }
            else if (id == ViewIds.add_to_playlist)
            {
                trackActions.showAddToPlaylistDialog(trackId, trackTitle, getLocalBroadcastManager());
            }
            else if (id == ViewIds.go_to_artist)
            {
                // The Artist object returned by the track is changed in place: its id and name are
                // overwritten with the track's artist id and name before it is opened.
                Artist artist = track.getArtist();
                artist.setID(track.getArtistID());
                artist.setName(track.getArtistName());

                trackActions.openArtist(artist, getLocalBroadcastManager());
            }
            else if (id == ViewIds.go_to_album)
            {
                trackActions.openAlbum(track, getLocalBroadcastManager());
            }
            else
            {
                return false;
            }

            return true;
        }
        else if (listItem.getPayload() instanceof Album)
        {
            Album album = (Album) listItem.getPayload();

            // Same value as album.getID(), which the other branches call directly.
            String albumId = album.getID();

            int id = item.getItemId();

            if (id == ViewIds.add_to_queue)
            {
                albumActions.addAlbumToQueue(albumId, album.getAlbumName(),
                        album.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM),
                        PlaybackDirection.LAST);
            }
            else if (id == ViewIds.play_next)
            {
                albumActions.addAlbumToQueue(album.getID(), album.getAlbumName(),
                        album.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM),
                        PlaybackDirection.NEXT);
            }
            else if (id == ViewIds.favorite)
            {
                albumActions.toggleAlbumFavorite(albumId, album.getAlbumName(),
                        String.valueOf(item.getTitle()));
            }
            else if (id == ViewIds.add_to_playlist)
            {
                albumActions.showAddToPlaylistDialog(album.getID(), album.getAlbumName(), getLocalBroadcastManager());
            }
            else if (id == ViewIds.go_to_artist)
            {
                // Unlike the track branch, the album's Artist object is passed as returned, with
                // no fields overwritten.
                albumActions.openArtistContents(album.getArtist(), getLocalBroadcastManager());
            }
            else
            {
                return false;
            }

            return true;
        }
        else if (listItem.getPayload() instanceof Artist)
        {
            Artist artist = (Artist) listItem.getPayload();

            int id = item.getItemId();

            // Artist rows handle only the favorite entry. updateFavorite receives the MenuItem
            // itself rather than its title text.
            if (id == ViewIds.favorite)
            {
                favoritesActions.updateFavorite(item, String.valueOf(artist.getID()), artist.getName(),
                        VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS);
            }
            else
            {
                return false;
            }

            return true;
        }
        else if (listItem.getPayload() instanceof Playlist)
        {
            Playlist playlist = (Playlist) listItem.getPayload();

            String playlistId = String.valueOf(playlist.getID());
            String playlistTitle = playlist.getName();

            // The medium-size art URI is computed once up front and used by both queue branches.
            String img = playlist.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM);

            int id = item.getItemId();

            if (id == ViewIds.add_to_queue)
            {
                playlistActions.addPlaylistTracks(playlistId, playlistTitle, img, PlaybackDirection.LAST);
            }
            else if (id == ViewIds.play_next)
            {
                playlistActions.addPlaylistTracks(playlistId, playlistTitle, img, PlaybackDirection.NEXT);
            }
            else if (id == ViewIds.subscribe)
            {
                // As with favorites, the subscribe item's current title is forwarded as text.
                playlistActions.toggleSubscription(playlistId, playlistTitle, String.valueOf(item.getTitle()));
            }
            else if (id == ViewIds.edit_playlist)
            {
                playlistActions.openPlaylistEditor(playlistId, playlistTitle);
            }
            else if (id == ViewIds.open_playlist)
            {
                playlistActions.openPlaylist(playlist, getLocalBroadcastManager());
            }
            else if (id == ViewIds.open_playlist_by_id)
            {
                playlistActions.openPlaylistById(playlistId, getLocalBroadcastManager());
            }
            else
            {
                return false;
            }

            return true;
        }

        // Reached only for payloads that are not a Track, Album, Artist or Playlist.
        return false;
    }

    /**
     * Subclasses return true to skip the favorite lookup for Track rows, which shows the remove
     * label straight away.
     */
    public boolean isFavoritesAllowed()
    {
        return false;
    }

    @Override
    public void onAttach(Context context)
    {
        // The superclass attach runs first, before the helpers are fetched with this context.
        super.onAttach(context);

        albumActions = VeltabexSessionManager.getInstance().getAlbumsManager(context);
        trackActions = VeltabexSessionManager.getInstance().getPlaylistsManager(context);
        playlistActions = VeltabexSessionManager.getInstance().getTracksManager(context);
        favoritesActions = VeltabexSessionManager.getInstance().getArtistsManager(context);
    }
}
