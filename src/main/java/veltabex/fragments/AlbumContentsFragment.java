/*
 * Shows one album's tracks under a blurred header, taking the album from a Track or Album in the
 * arguments. onCreate fills in the album id, name, medium artwork and artist. getTaskData attaches
 * the id to each page request, and provideTracks fetches album details through veltabexSession
 * with it. The menus send queueing, favorite, artist and playlist actions to albumActions. A local
 * receiver re-sends favorite-album updates as a pop request, but only for an album opened as a
 * favorite.
 */
package veltabex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import app.veltabex.ui.RequestParameters;
import app.pririlor.PlaybackDirection;
import app.ui.ListItemConfig;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsTracksFragment;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.Album;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDetails;
import com.solrovia.garrabex.sdk.veltabex.models.Artist;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

import util.StringUtils;

public class AlbumContentsFragment extends AbsTracksFragment {

    private String albumId;
    private String albumArtUri;
    private String albumName;
    private Artist artist;
    private BroadcastReceiver favoriteReceiver;
    private boolean isFavoriteAlbum;

    @Override
    protected CharSequence getSubtitle() {
        return albumName;
    }

    @Override
    protected int getHeaderLayoutId() {
        return ResourceIdsSetOne.albumHeaderLayout;
    }

    @Override
    protected String getContainerType() {
        return albumArtUri;
    }

    @Override
    protected String getContainerId() {
        return albumId;
    }

    @Override
    protected String getContainerName() {
        return albumName;
    }

    @Override
    protected ItemType getItemType() {
        return ItemType.TYPE_ALBUM;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem favoriteMenuItem = menu.findItem(ViewIds.favoriteMenuItem);
        MenuItem goToArtistMenuItem = menu.findItem(ViewIds.goToArtistMenuItem);

        if(favoriteMenuItem != null) {
            // Reset every time the menu is prepared, so nothing toggleFavorite did to the item on
            // an earlier opening carries over.
            favoriteMenuItem.setEnabled(false);
            favoriteMenuItem.setTitle(getResources().getString(StringResourceIds.favoriteLabel));
            favoritesActions.toggleFavorite(albumId, favoriteMenuItem, VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS);
        }
        if (goToArtistMenuItem != null) {
            // Go to artist needs both an artist and a non-empty artist ID.
            goToArtistMenuItem.setEnabled(artist != null && StringUtils.isNotEmpty(artist.getID()));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before data arrives, a selection is swallowed: the method still returns true, so no
        // other handler sees it.
        if(getDataSet()!=null) {
            handleMenuItem(item);
        }
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // Pairs with the toggleFavorite call in onPrepareOptionsMenu, using the same album id and
        // favorite type.
        favoritesActions.cancelFavoriteUpdate(albumId, VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS.toString());
    }

    @Override
    protected String getHeaderSubtitle() {
        return "";
    }

    @Override
    protected String getHeaderTitle() {
        // Falls back to an empty string, not null, when there is no artist.
        return artist != null ? artist.getArtistName() : "";
    }

    @Override
    protected String getHeaderImageUrl() {
        // Both header images use the same medium-size album art, here and in
        // getHeaderSecondaryImageUrl.
        return albumArtUri;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return albumArtUri;
    }

    @Override
    protected int getMenuId() {
        // -1 means no options menu until the data set exists, which matches the guard in onOptionsItemSelected.
        return getDataSet() != null ? ResourceIdsSetTwo.albumMenu : -1;
    }

    @Override
    protected int getContextMenuId() {
        return ResourceIdsSetTwo.contextMenu;
    }

    @Override
    protected void onMenuShowing(PopupMenu contextMenuLabel, ListItemConfig mContextMenu, int position) {
        // Download is hidden for every row of this list before the base class shows the menu.
        final MenuItem downloadMenuItem = contextMenuLabel.getMenu().findItem(ViewIds.downloadMenuItem);
        if (downloadMenuItem != null) {
            downloadMenuItem.setVisible(false);
        }
        super.onMenuShowing(contextMenuLabel, mContextMenu, position);
    }

    @Override
    protected void handleMenuItem(final MenuItem item) {
        // The base class sees every item first. This method then adds album-level actions for the
        // ids below, and other ids do nothing here.
        super.handleMenuItem(item);

        int id = item.getItemId();
        if (id == ViewIds.playNextMenuItem) {
            // Play next and play last both queue the whole album and differ only in
            // PlaybackDirection.
            albumActions.addAlbumToQueue(albumId, albumName, albumArtUri, PlaybackDirection.NEXT);
        } else if (id == ViewIds.goToArtistMenuItem) {
            albumActions.openArtistContents(artist, getLocalBroadcastManager());
        } else if (id == ViewIds.playLastMenuItem) {
            albumActions.addAlbumToQueue(albumId, albumName, albumArtUri, PlaybackDirection.LAST);
        } else if (id == ViewIds.favoriteMenuItem) {
            // The item's current title is passed as a string. It is the label set on this item in
            // onPrepareOptionsMenu.
            albumActions.toggleAlbumFavorite(albumId, albumName, String.valueOf(item.getTitle()));
        } else if (id == ViewIds.addToPlaylistMenuItem) {
            albumActions.showAddToPlaylistDialog(albumId, albumName, getLocalBroadcastManager());
        }
    }

    @Override
    public TrackDataSet provideTracks(VeltabexManager veltabexManager, int offset, int limit, Object param) throws VeltabexException {
        // param is the album ID attached in getTaskParam. A null details result gives a null data
        // set, not an empty one.
        final AlbumDetails contents = veltabexSession.getAlbumDetails(String.valueOf(param), offset, limit);
        return contents != null ? contents.getTrackDataSet() : null;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean shouldUseBlurredHeader() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.album_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.album_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "AlbumContentsFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.createContentView(context, container, savedInstanceState);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.veltabex.update_favorite_albums");
        // Re-sends the received intent, extras included, under the pop action, and only when the
        // album was opened as a favorite.
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.garrabex.veltabex.update_favorite_albums") && isFavoriteAlbum) {
                    intent.setAction("com.solrovia.garrabex.veltabex.pop_album_contents");
                    getLocalBroadcastManager().sendBroadcast(intent);
                }
            }
        };

        // Registered here and unregistered in onDestroyView, and the two must stay paired.
        getLocalBroadcastManager().registerReceiver(favoriteReceiver, filter);

        return v;
    }

    @Override
    protected int getResultCount(Intent intent) {
        int count = super.getResultCount(intent);

        if (getActivity() != null && getDataSet() != null && getDataSet().getOffset() == 0) {
            getActivity().getSupportFragmentManager();
        }
        return count;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If both a track and an album are given, the album's fields overwrite the track's,
        // because the album is read second.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            final Track track = (Track)arguments.getSerializable("com.solrovia.garrabex.veltabex.extra.track");
            if (track != null) {
                albumId = track.getAlbumId();
                albumArtUri = track.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM);
                artist = track.getArtist();
                albumName = track.getAlbumName();
            }

            final Album album = (Album)arguments.getSerializable("com.solrovia.garrabex.veltabex.extra.album");
            if (album != null) {
                albumId = album.getID();
                albumArtUri = album.getAlbumArtURI(Image.ImageSizeEnum.MEDIUM);
                artist = album.getArtist();
                albumName = album.getAlbumName();
            }

            // False when the extra is missing.
            isFavoriteAlbum = arguments.getBoolean("com.solrovia.garrabex.veltabex.extra.is_favorite_album");
        }
    }

    @Override
    protected Object getTaskData() {
        // Reuses the base request parameters and sets the album id on them; provideTracks reads it
        // back as param.
        RequestParameters params = (RequestParameters)super.getTaskData();
        params.setParameter(albumId);
        return params;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each view creation makes a new receiver object, so this unregisters the one from the
        // latest createContentView.
        getLocalBroadcastManager().unregisterReceiver(favoriteReceiver);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }
}
