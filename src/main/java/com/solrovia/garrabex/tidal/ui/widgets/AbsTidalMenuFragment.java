/*
 * Builds and handles the popup menu for list rows whose payload is a Track or one of the nested
 * item types. Each action goes to one of four helper controllers taken from the TidalManager
 * singleton in onAttach. onMenuShowing disables the favorite entry and starts a favorite lookup
 * for the row. onMenuItemSelected dispatches the chosen entry by payload type and menu id, and
 * onMenuDismissed cancels the lookup with the same key the showing step used. The helpers are set
 * only on attach, so all three menu callbacks need onAttach to have run first.
 */
package com.solrovia.garrabex.tidal.ui.widgets;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.Album;
import com.solrovia.garrabex.sdk.tidal.Artist;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.tidal.ui.TidalActivity;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import app.tidal.menu.TidalArtistMenuController;
import app.tidal.menu.TidalFavoritesManager;
import app.tidal.menu.TidalPlaylistMenuController;
import app.tidal.menu.TidalMenuController;
import app.tidal.menu.TidalTrackMenuController;
import app.tidal2.SkipDirection;
import app.tidal2.TidalManager;
import app.ui.ListItemConfig;

import menu.MenuListener;
import listeners.TrackActionListener;

public abstract class AbsTidalMenuFragment extends ServiceBoundTaskFragment {

    /**
     * Set in onAttach from the manager's getFavoriteCache; protected so subclasses can reach it.
     */
    protected TidalFavoritesManager commonMenuHelper;
    /**
     * These helper fields stay null until onAttach, where each comes from a different TidalManager
     * getter: this one from getSearchCache, the next three from getAlbumCache, getArtistCache and
     * getPlaylistCache in that order.
     */
    private TidalMenuController trackMenuHelper;
    private TidalTrackMenuController artistMenuHelper;
    private TidalArtistMenuController albumMenuHelper;
    private TidalPlaylistMenuController playlistMenuHelper;

    /**
     * Row payload whose constructor arguments land in the base fields in a shifted order, read
     * back through the getters below. For new AlbumItem("n", "i", "u", "u2", "j"): getName2 gives
     * "n", getId2 gives "i", getImageUrl gives "j", getName3 gives "u" and getImageUrl2 gives
     * "u2".
     */
    class AlbumItem extends MediaItem {
        final String imageUrl2;
        final String name2;

        AlbumItem(String name, String id, String imageUrl, String imageUrl2, String id2) {
            super(id, name, id2);
            // name2 holds the imageUrl argument, which getName3 returns and the goToArtist action
            // passes as its first value.
            name2 = imageUrl;
            this.imageUrl2 = imageUrl2;
        }

        public String getName3() {
            return this.name2;
        }

        public String getImageUrl2() {
            return this.imageUrl2;
        }
    }

    /**
     * Base class for any type of item that can be added to the list. Each sub-class in turn includes the
     * required data and getters that will be shown.
     */
    public abstract static class  MediaItem {

        final String imageUrl;

        final String id;

        final String name;

        /**
         * Constructor that initializes all the fields.
         *
         * @param imageUrl
         * @param name
         * @param id
         */
        public MediaItem(String imageUrl, String name, String id) {
            this.imageUrl = imageUrl;
            this.name = name;
            this.id = id;
        }

        public String getName2() {
            return this.name;
        }

        /**
         * Returns the id field, while getId2 below returns the imageUrl field, so each getter
         * yields the other field's constructor argument.
         */
        public String getImageUrl() {
            return this.id;
        }

        public String getId2() {
            return this.imageUrl;
        }
    }

    /**
     * Its constructor forwards its arguments by position, so for new ArtistItem("a", "7", "u")
     * getName2 gives "7", getId2 gives "a" and getImageUrl gives "u".
     */
    public class ArtistItem extends MediaItem {
        public ArtistItem(String name, String id, String imageUrl) {
            super(name, id, imageUrl);
        }
    }


    /**
     * Subclass of {@link MediaItem} for a playlist.
     */
    public static class PlaylistItem extends MediaItem {

        private final String uuid;
        private final String title;

        /**
         * Constructor that initializes all the fields.
         *
         * @param imageUrl
         * @param name
         * @param id
         * @param uuid  The uuid of the playlist item
         * @param title The title of the playlist item
         */
        public PlaylistItem(String imageUrl, String name, String id, String uuid, String title) {
            // Arguments are forwarded unchanged, so getName2 returns name, getId2 returns imageUrl
            // and getImageUrl returns id; the menu code keys playlists by uuid.
            super(imageUrl, name, id);
            this.uuid = uuid;
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        public String getUuid() {
            return this.uuid;
        }
    }

    /**
     * Override to provide custom context for albums;
     */
    MenuListener getAlbumMenuContext() {
        // The null default reaches trackMenuHelper.startPlayContainer and toggleFavorite for track
        // rows.
        return null;
    }

    /**
     * Override to provide custom context for playlists
     */
    protected TrackActionListener getPlaylistMenuContext() {
        // The null default reaches playlistMenuHelper.toggleFavoriteFromMenu; album and artist
        // favorite actions always get a literal null instead.
        return null;
    }

    private boolean isNowPlayingScreen() {
        // The cast requires an attached fragment hosted by a TidalActivity, otherwise it throws.
        // The result is the last argument of every favorite action below.
        TidalActivity hostActivity = (TidalActivity) getActivity();
        return hostActivity.isMyMusicShowing();
    }

    @Override
    protected void onMenuShowing(PopupMenu itemMenu, ListItemConfig itemConfig, int position) {

        // Null when the row's menu has no favorite entry; every branch then skips its lookup.
        MenuItem favoriteItem = itemMenu.getMenu().findItem(ViewIds.favorite);

        if (itemConfig.getPayload() instanceof Track) {
            Track currentTrack = (Track) itemConfig.getPayload();
            // The id becomes the string key, e.g. an id of 42 becomes "42"; onMenuDismissed builds
            // the same string to cancel the lookup.
            String id = "" + currentTrack.getId();
            if (favoriteItem != null) {
                // Disabled before the lookup receives the MenuItem; nothing in this method enables
                // it again.
                favoriteItem.setEnabled(false);
                trackMenuHelper.startFavoriteLookup(id, favoriteItem);
            }
        } else if (itemConfig.getPayload() instanceof AlbumItem) {
            AlbumItem currentArtistItem = (AlbumItem) itemConfig.getPayload();
            if (favoriteItem != null) {
                favoriteItem.setEnabled(false);
                // Keyed by getName2, which for an AlbumItem is the constructor's name argument;
                // onMenuDismissed cancels with the same key.
                artistMenuHelper.lookupFavoriteTrack(currentArtistItem.getName2(), favoriteItem);
            }
        } else if (itemConfig.getPayload() instanceof ArtistItem) {
            ArtistItem currentAlbumItem = (ArtistItem) itemConfig.getPayload();
            if (favoriteItem != null) {
                favoriteItem.setEnabled(false);
                // getName2 here is the ArtistItem constructor's id argument; when it is null the
                // lookup is skipped but the favorite item stays disabled.
                if (currentAlbumItem.getName2() != null)
                    albumMenuHelper.lookupFavoriteArtist(currentAlbumItem.getName2(), favoriteItem);
            }
        } else if (itemConfig.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlistItem = (PlaylistItem) itemConfig.getPayload();
            if (favoriteItem != null) {
                favoriteItem.setEnabled(false);
                // Playlists are keyed by uuid rather than by any base field.
                playlistMenuHelper.startMenuFavoriteLookup(playlistItem.getUuid(), favoriteItem);
            }
        }
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu itemMenu, MenuItem menuItem, ListItemConfig itemConfig, int position) {

        // Found again because the reference from onMenuShowing is not kept; only favorite actions
        // receive it.
        MenuItem favoriteItem = itemMenu.getMenu().findItem(ViewIds.favorite);
        Track currentTrack = null;
        if (itemConfig.getPayload() instanceof Track) {

            currentTrack = (Track) itemConfig.getPayload();
            String id = "" + currentTrack.getId();
            // Small album-cover URL, built for every track action though only goToAlbum and
            // goToArtist pass it on.
            String image = TidalImages.buildImageUrl(currentTrack.getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_SMALL);

            // Each known id calls one helper and falls through to return true; an id with no match
            // returns false to report it unhandled.
            if (menuItem.getItemId() == ViewIds.playNext) {
                trackMenuHelper.startQueueTrack(id, currentTrack, SkipDirection.NEXT);
            } else if (menuItem.getItemId() == ViewIds.playLast) {
                trackMenuHelper.startQueueTrack(id, currentTrack, SkipDirection.LAST);
            } else if (menuItem.getItemId() == ViewIds.playContainer) {
                trackMenuHelper.startPlayContainer(id, currentTrack.getTitle(), position, this.getAlbumMenuContext(), this.getLocalBroadcastManager());
            } else if (menuItem.getItemId() == ViewIds.library) {
                trackMenuHelper.startLibraryLookup(id, this.getLocalBroadcastManager());
            } else if (menuItem.getItemId() == ViewIds.addToPlaylist) {
                trackMenuHelper.showAddToPlaylistDialog(id, currentTrack.getTitle(), this.getLocalBroadcastManager());
            } else if (menuItem.getItemId() == ViewIds.favorite) {
                trackMenuHelper.toggleFavorite(id, currentTrack.getTitle(), favoriteItem, this.getAlbumMenuContext(), isNowPlayingScreen());
            } else if (menuItem.getItemId() == ViewIds.goToAlbum) {
                Album currentAlbum = currentTrack.getAlbum();
                // Does nothing when the track has no album, yet true is still returned.
                if (currentAlbum != null) {
                    trackMenuHelper.showAlbumContents(String.valueOf(currentAlbum.getId()), image, currentAlbum.getName(), currentTrack.getArtistsName(), this.getLocalBroadcastManager());
                }
            } else if (menuItem.getItemId() == ViewIds.goToArtist) {
                Artist[] artists = currentTrack.getArtists();
                // Only the first listed artist is opened; a null or empty array does nothing but
                // still returns true.
                if (artists != null && artists.length > 0) {
                    trackMenuHelper.showArtistContents(String.valueOf(artists[0].getId()), image, artists[0].getName(), this.getLocalBroadcastManager());
                }
            } else if (menuItem.getItemId() == ViewIds.trackInfo) {
                trackMenuHelper.showTrackInfoDialog(id, currentTrack.getTitle(), this.getLocalBroadcastManager());
            } else {
                return false;
            }
        } else if (itemConfig.getPayload() instanceof AlbumItem) {
            AlbumItem currentArtistItem = (AlbumItem) itemConfig.getPayload();
            // For album rows the key is the constructor's name argument; queueAlbum then gets the
            // constructor's id (via getId2) and id2 (via getImageUrl).
            String id = currentArtistItem.getName2();
            if (menuItem.getItemId() == ViewIds.playNext) {
                artistMenuHelper.queueAlbum(id, currentArtistItem.getId2(), currentArtistItem.getImageUrl(), SkipDirection.NEXT);
            } else if (menuItem.getItemId() == ViewIds.playLast) {
                artistMenuHelper.queueAlbum(id, currentArtistItem.getId2(), currentArtistItem.getImageUrl(), SkipDirection.LAST);
            } else if (menuItem.getItemId() == ViewIds.addToPlaylist) {
                artistMenuHelper.addTrackToPlaylist(id, currentArtistItem.getId2(), this.getLocalBroadcastManager());
            } else if (menuItem.getItemId() == ViewIds.favorite) {
                artistMenuHelper.updateFavoriteAlbum(id, currentArtistItem.getId2(), favoriteItem, null, isNowPlayingScreen());
            } else if (menuItem.getItemId() == ViewIds.goToArtist) {
                // Passes the constructor's imageUrl, imageUrl2 and id2 arguments, in that order.
                artistMenuHelper.openArtist(currentArtistItem.getName3(), currentArtistItem.getImageUrl2(), currentArtistItem.getImageUrl(), this.getLocalBroadcastManager());
            } else {
                return false;
            }
        } else if (itemConfig.getPayload() instanceof ArtistItem) {
            ArtistItem currentAlbumItem = (ArtistItem) itemConfig.getPayload();
            String id = currentAlbumItem.getName2();
            // Artist rows handle only the favorite toggle; play, playlist and navigation ids
            // return false.
            if (menuItem.getItemId() == ViewIds.favorite) {
                albumMenuHelper.updateFavoriteArtist(id, currentAlbumItem.getId2(), favoriteItem, null, isNowPlayingScreen());
            } else {
                return false;
            }
        } else if (itemConfig.getPayload() instanceof PlaylistItem) {
            PlaylistItem currentPlaylistItem = (PlaylistItem) itemConfig.getPayload();
            // Playlist actions use the uuid as key, plus getId2 (the constructor's imageUrl) and
            // getImageUrl (its id).
            String id = currentPlaylistItem.getUuid();
            if (menuItem.getItemId() == ViewIds.playNext) {
                playlistMenuHelper.loadPlaylistTracks(id, currentPlaylistItem.getId2(), currentPlaylistItem.getImageUrl(), SkipDirection.NEXT, this.getLocalBroadcastManager());
            } else if (menuItem.getItemId() == ViewIds.playLast) {
                playlistMenuHelper.loadPlaylistTracks(id, currentPlaylistItem.getId2(), currentPlaylistItem.getImageUrl(), SkipDirection.LAST, this.getLocalBroadcastManager());
            } else if (menuItem.getItemId() == ViewIds.addToPlaylist) {
                playlistMenuHelper.showAddToPlaylistDialog(id, currentPlaylistItem.getId2(), this.getLocalBroadcastManager());
            } else if (menuItem.getItemId() == ViewIds.favorite) {
                playlistMenuHelper.toggleFavoriteFromMenu(id, currentPlaylistItem.getId2(), favoriteItem, this.getPlaylistMenuContext(), isNowPlayingScreen());
            } else if (menuItem.getItemId() == ViewIds.createPlaylist) {
                // The create and delete dialogs also take the themed context and the title, which
                // the other playlist actions do not.
                playlistMenuHelper.showCreatePlaylistDialog(this.getThemedContext(), id, currentPlaylistItem.getId2(), currentPlaylistItem.getTitle());
            } else if (menuItem.getItemId() == ViewIds.deletePlaylist) {
                playlistMenuHelper.showDeletePlaylistDialog(this.getThemedContext(), id, currentPlaylistItem.getId2(), currentPlaylistItem.getTitle());
            } else {
                return false;
            }
        } else {
            // Payloads of any other type leave every menu id unhandled.
            return false;
        }
        return true;
    }

    @Override
    protected void onMenuDismissed(PopupMenu itemMenu, ListItemConfig itemConfig, int position) {

        // Each cancel uses the same key its branch in onMenuShowing used, so it targets the lookup
        // started for this row.
        if (itemConfig.getPayload() instanceof AlbumItem) {
            AlbumItem artistItem = (AlbumItem) itemConfig.getPayload();
            artistMenuHelper.cancelFavoriteLookup(artistItem.getName2());
        } else if (itemConfig.getPayload() instanceof ArtistItem) {
            ArtistItem albumItem = (ArtistItem) itemConfig.getPayload();
            // Runs even when getName2 is null, in which case onMenuShowing started no lookup.
            albumMenuHelper.cancelFavoriteLookup(albumItem.getName2());
        } else if (itemConfig.getPayload() instanceof Track) {
            trackMenuHelper.cancelPendingTasks("" + ((Track) itemConfig.getPayload()).getId());
        } else if (itemConfig.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlistItem = (PlaylistItem) itemConfig.getPayload();
            playlistMenuHelper.cancelFavoriteLookup(playlistItem.getUuid());
        }
    }


    @Override
    public void onAttach(Context context) {
        // Super runs first; the helpers below are null until this method returns, so no menu
        // callback may run before attach.
        super.onAttach(context);

        TidalManager manager = TidalManager.getInstance();

        trackMenuHelper = manager.getSearchCache(context);
        artistMenuHelper = manager.getAlbumCache(context);
        albumMenuHelper = manager.getArtistCache(context);
        playlistMenuHelper = manager.getPlaylistCache(context);
        commonMenuHelper = manager.getFavoriteCache(context);
    }
}
