/*
 * Routes each list row's popup menu to a Tidal menu controller chosen by the payload's type:
 * AlbumItem, ArtistItem, PlaylistItem or MixData. onAttach takes the four controllers from the
 * TidalManager singleton, and they stay null until then. For album, artist and playlist rows,
 * opening the menu disables the favorite entry and starts a lookup that is handed that entry.
 * Dismissing the menu cancels the lookup by the same key. Selecting an entry calls the matching
 * controller action and reports whether it was handled; MediaItem and its subclasses are the
 * payloads the album and artist lists put into rows.
 */
package tidal.browse;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.tidal.menu.TidalArtistMenuController;
import app.tidal.menu.TidalPlaylistMenuController;
import app.tidal.menu.TidalMixMenuController;
import app.tidal.menu.TidalTrackMenuController;
import app.tidal2.SkipDirection;
import app.tidal2.TidalManager;
import app.ui.ListItemConfig;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.MixData;
import com.solrovia.garrabex.tidal.ui.TidalActivity;
import mymusic.AlbumMenuCallback;
import mymusic.ArtistMenuCallback;
import listeners.TrackActionListener;

public abstract class MediaListFragment extends app.ui.MediaListFragment {

    /**
     * Set in onAttach and used by the three menu callbacks below.
     */
    private TidalPlaylistMenuController playlistManager;
    private TidalTrackMenuController albumManager;
    private TidalArtistMenuController artistManager;
    private TidalMixMenuController mixManager;

    @Override
    protected void onMenuDismissed(PopupMenu menu, ListItemConfig listItemConfig, int position) {
        // Each branch cancels by the key onMenuShowing used: album id, artist id or playlist owner
        // name; other payloads need nothing.
        if (listItemConfig.getPayload() instanceof AlbumItem) {
            AlbumItem album = (AlbumItem) (listItemConfig.getPayload());
            albumManager.cancelFavoriteLookup(album.getId());
        } else if (listItemConfig.getPayload() instanceof ArtistItem) {
            ArtistItem artist = (ArtistItem) (listItemConfig.getPayload());
            artistManager.cancelFavoriteLookup(artist.getId());
        } else if (listItemConfig.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlist = (PlaylistItem) (listItemConfig.getPayload());
            playlistManager.cancelFavoriteLookup(playlist.getOwnerName());
        }
    }

    @Override
    protected void onMenuShowing(PopupMenu menu, ListItemConfig listItemConfig, int position) {
        // Null when the row's menu has no favorite entry; then no lookup is started.
        final MenuItem favoritesItem = menu.getMenu().findItem(ViewIds.menu_favorite);

        if (listItemConfig.getPayload() instanceof AlbumItem) {
            AlbumItem albumClickItem = ((AlbumItem)listItemConfig.getPayload());
            if (favoritesItem != null) {
                // Disabled before the lookup starts; the lookup receives this entry.
                favoritesItem.setEnabled(false);
                albumManager.lookupFavoriteTrack(albumClickItem.getId(), favoritesItem);
            }
        }  else if (listItemConfig.getPayload() instanceof ArtistItem) {
            ArtistItem artistClickItem = ((ArtistItem)listItemConfig.getPayload());
            if (favoritesItem != null) {
                favoritesItem.setEnabled(false);
                // No lookup is started for a null artist id, and the entry stays disabled.
                if (artistClickItem.getId() != null) {
                    artistManager.lookupFavoriteArtist(artistClickItem.getId(), favoritesItem);
                }
            }
        } else if (listItemConfig.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlistClickItem = ((PlaylistItem)listItemConfig.getPayload());
            if (favoritesItem != null) {
                favoritesItem.setEnabled(false);
                // Playlists are looked up by owner name rather than by id.
                playlistManager.startMenuFavoriteLookup(playlistClickItem.getOwnerName(), favoritesItem);
            }
        } else if (listItemConfig.getPayload() instanceof MixData) {
            // Mix rows start no favorite lookup.
            MixData mixItem = ((MixData)listItemConfig.getPayload());
        }

    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem item, ListItemConfig listItemConfig, int position) {
        // Looked up again because favorite updates are handed the menu entry.
        final MenuItem favoritesItem = menu.getMenu().findItem(ViewIds.menu_favorite);
        // Stays false for any payload type or menu id not matched below, so the click is reported
        // as not handled.
        boolean clickHandled = false;
        if (listItemConfig.getPayload() instanceof AlbumItem) {

            AlbumItem albumClickItem = ((AlbumItem)listItemConfig.getPayload());
            final String albumId = albumClickItem.getId();
            int menuItemId = item.getItemId();
            if (menuItemId == ViewIds.menu_play_next) {
                // The play-next and play-last branches differ only in SkipDirection.NEXT versus
                // LAST.
                albumManager.queueAlbum(albumId, albumClickItem.getName(), albumClickItem.getImageUrl(), SkipDirection.NEXT);
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_play_last) {
                albumManager.queueAlbum(albumId, albumClickItem.getName(), albumClickItem.getImageUrl(), SkipDirection.LAST);
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_add_to_playlist) {
                albumManager.addTrackToPlaylist(albumId, albumClickItem.getName(), getLocalBroadcastManager());
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_favorite) {
                // Favorite changes pass the subclass's sort callback, null by default, and whether
                // My Music is showing.
                albumManager.updateFavoriteAlbum(albumId, albumClickItem.getName(), favoritesItem, getAlbumSort(), isSearchEnabled());
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_go_to_artist) {
                // The single artistName is used here; the row key and the click extra use
                // artistsName.
                albumManager.openArtist(albumClickItem.getArtistId(), albumClickItem.getArtistName(), albumClickItem.getImageUrl(), getLocalBroadcastManager());
                clickHandled = true;
            }
        } else if (listItemConfig.getPayload() instanceof ArtistItem) {
            ArtistItem artistClickItem = ((ArtistItem)listItemConfig.getPayload());
            final String artistId = artistClickItem.getId();
            final String artistName = artistClickItem.getName();
            int menuItemId = item.getItemId();
            // For artists only the favorite entry is handled here.
            if (menuItemId == ViewIds.menu_favorite) {
                artistManager.updateFavoriteArtist(artistId, artistName, favoritesItem, getArtistSort(), isSearchEnabled());
                clickHandled = true;
            }
        } else if (listItemConfig.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlistClickItem = ((PlaylistItem)listItemConfig.getPayload());
            final String ownerName = playlistClickItem.getOwnerName();
            int menuItemId = item.getItemId();

            if (menuItemId == ViewIds.menu_play_next) {
                playlistManager.loadPlaylistTracks(ownerName, playlistClickItem.getName(), playlistClickItem.getImageUrl(), SkipDirection.NEXT, getLocalBroadcastManager());
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_play_last) {
                playlistManager.loadPlaylistTracks(ownerName, playlistClickItem.getName(), playlistClickItem.getImageUrl(), SkipDirection.LAST, getLocalBroadcastManager());
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_add_to_playlist) {
                playlistManager.showAddToPlaylistDialog(ownerName, playlistClickItem.getName(), getLocalBroadcastManager());
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_favorite) {
                playlistManager.toggleFavoriteFromMenu(ownerName, playlistClickItem.getName(), favoritesItem, getPlaylistSort(), isSearchEnabled());
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_create_playlist) {
                // The create and delete dialogs also need the themed context and the owner id, not
                // just the owner name.
                playlistManager.showCreatePlaylistDialog(getThemedContext(),ownerName, playlistClickItem.getName(), playlistClickItem.getOwnerId());
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_delete_playlist) {
                playlistManager.showDeletePlaylistDialog(getThemedContext(), ownerName, playlistClickItem.getName(), playlistClickItem.getOwnerId());
                clickHandled = true;
            }
        } else if (listItemConfig.getPayload() instanceof MixData) {
            MixData mixItem = ((MixData)listItemConfig.getPayload());
            final String mixId = mixItem.getId();
            int menuItemId = item.getItemId();

            if (menuItemId == ViewIds.menu_play_next) {
                // Mix art is the URL of the small image in the mix's image info, which must be
                // present.
                mixManager.queueMix(mixId, mixItem.getTitle(), mixItem.getMixImageInfo().getSmallImage().getUrl(), SkipDirection.NEXT);
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_play_last) {
                mixManager.queueMix(mixId, mixItem.getTitle(), mixItem.getMixImageInfo().getSmallImage().getUrl(), SkipDirection.LAST);
                clickHandled = true;
            } else if (menuItemId == ViewIds.menu_add_to_playlist) {
                mixManager.addMixToPlaylist(mixId, mixItem.getTitle(), getLocalBroadcastManager());
                clickHandled = true;
            }
        }
        return clickHandled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // All four controllers come from this singleton for the given context; mixManager is
        // filled from getTrackCache.
        final TidalManager tidalManager = TidalManager.getInstance();
        albumManager = tidalManager.getAlbumCache(context);
        artistManager = tidalManager.getArtistCache(context);
        playlistManager = tidalManager.getPlaylistCache(context);
        mixManager = tidalManager.getTrackCache(context);
    }

    private boolean isSearchEnabled() {
        // The result of getActivity() must be a TidalActivity or this cast throws. The flag passed on is
        // whether My Music is showing.
        final TidalActivity tidalActivity = (TidalActivity) getActivity();
        return tidalActivity.isMyMusicShowing();
    }

    /**
     * Null unless a subclass overrides it; the value goes to album favorite updates.
     */
    protected AlbumMenuCallback getAlbumSort() {
        return null;
    }

    /**
     * Null unless a subclass overrides it; the value goes to artist favorite updates.
     */
    protected ArtistMenuCallback getArtistSort() {
        return null;
    }

    /**
     * Null unless a subclass overrides it; the value goes to playlist favorite toggles.
     */
    protected TrackActionListener getPlaylistSort() {
        return null;
    }

    /**
     * Fixed name, id and image URL strings for one row; note the constructor order is name, id,
     * imageUrl.
     */
    public abstract static class MediaItem {

        /**
         * Package-private, so the list fragments read them directly, as with album.id and
         * album.imageUrl.
         */
        final String name;
        final String id;
        final String imageUrl;

        public MediaItem(final String name, final String id, final String imageUrl) {
            this.name = name;
            this.id = id;
            this.imageUrl = imageUrl;
        }

        public String getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Non-static inner class, so each instance needs an enclosing MediaListFragment; its
     * constructor takes id before name.
     */
    class AlbumItem extends MediaItem {

        /**
         * artistId and artistName feed the go-to-artist menu, while artistsName is the combined
         * string used as row key and click extra.
         */
        final String artistId;
        final String artistName;
        final String artistsName;


        AlbumItem(final String id, final String name,
                  final String artistId, final String artistName, final String artistsName, final String imageUrl) {
            super(name, id, imageUrl);

            this.artistId = artistId;
            this.artistName = artistName;
            this.artistsName = artistsName;
        }

        public String getArtistId() {
            return artistId;
        }

        public String getArtistName() {
            return artistName;
        }
    }

    /**
     * Static, so it can be built without a fragment; its owner name is the key for every playlist
     * menu action and its owner id goes to the create and delete dialogs.
     */
    public static class PlaylistItem extends MediaItem {

        private final String ownerName;
        private final String ownerId;

        public PlaylistItem(final String name, final String id, final String imageUrl,
                            final String ownerName, final String ownerId) {
            super(name, id, imageUrl);

            this.ownerName = ownerName;
            this.ownerId = ownerId;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public String getOwnerName() {
            return ownerName;
        }

    }

    /**
     * Public but non-static, so creating one needs an enclosing fragment; it adds nothing to
     * MediaItem.
     */
    public class ArtistItem extends MediaItem {

        public ArtistItem(final String name, final String id, final String imageUrl) {
            super(name, id, imageUrl);
        }

    }

}
