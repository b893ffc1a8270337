/*
 * Shows the track list of a single Deezer album on top of the shared track list fragment, feeding
 * album data into the base class through its overridable hooks. onCreate reads the album id,
 * names, image URLs and the favorited flag from the fragment arguments. The base class then pulls
 * these values out through the getters when it builds the header, the request parameter and the
 * container info. createContentView registers a local broadcast receiver for album delete and
 * favorite-update events, and onDestroyView removes it. The favorite menu item stays hidden until
 * track data has loaded, then toggles the favorite directly or asks for confirmation through an
 * alert dialog broadcast.
 */
package com.solrovia.garrabex.deezer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.deezer.favorites.ArtistMenuFavorites;
import app.deezer.browse.TrackListFragment;
import app.deezer.browse.TrackParameter;
import app.deezer.data.DeezerContent;
import app.deezer.menu.AlbumListener;
import app.deezer.menu.LibraryItemType;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;

public class AlbumContentsFragment extends TrackListFragment implements AlbumListener {
    private long albumId;
    private String albumName;
    private boolean isFavorited;
    private String albumImageUrl;
    private String albumBackgroundImageUrl;
    private String artistName;
    private MenuItem favoriteMenuItem;
    private ArtistMenuFavorites deezerRepository;

    private BroadcastReceiver contentsReceiver;

    public AlbumContentsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The singleton caches this repository and builds it from the application context, so
        // every fragment that asks gets the same instance until the singleton's reset clears it.
        deezerRepository = DeezerSingleton.getInstance().getDeezerRepository(context);
    }

    @Override
    public void onDestroyView() {
        // This removes the receiver registered in createContentView; it runs before the base
        // teardown, so no broadcast reaches a fragment whose view is gone.
        getLocalBroadcastManager().unregisterReceiver(contentsReceiver);

        super.onDestroyView();
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() { return true; }


    @Override
    protected String getDataKey(){
        return "DeezerAlbumContentsFragment";
    }

    @Override
    protected int getEmptyMessageRes() {
        return StringResourceIds.albumEmptyMessage;
    }

    @Override
    protected TrackListType getTracksType(){
        return TrackListType.TYPE_ALBUM;
    }


    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean isArtistActionHidden() {
        return true;
    }


    @Override
    protected Object createParameter() {
        // The base parameter is reused and only its value is replaced by the album id;
        // DeezerSingleton.fetchPage casts this value to Long for the ALBUM provider.
        TrackParameter parameterObj = (TrackParameter)super.createParameter();
        parameterObj.setParameter(albumId);
        return parameterObj;
    }

    @Override
    protected CharSequence getSubtitle() {
        return albumName;
    }

    @Override
    protected String getContainerId() {
        // The numeric album id is turned into text to act as the container id, so an album opened
        // without arguments reports "0".
        return String.valueOf(albumId);
    }

    @Override
    protected String getContainerTitle() {
        return albumName;
    }

    @Override
    protected String getContainerSubtitle() {
        return albumImageUrl;
    }

    @Override
    protected PlayerContentType getSource() {
        return PlayerContentType.ALBUM;
    }

    @Override
    protected String getHeaderTitle() {
        return albumName;
    }

    @Override
    protected String getHeaderSubtitle() {
        return artistName;
    }

    @Override
    protected String getHeaderImageUrl() {
        // The header prefers the wide background image and falls back to the cover: a null
        // background with cover URL c yields c.
        return albumBackgroundImageUrl == null ? albumImageUrl : albumBackgroundImageUrl;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return albumImageUrl;
    }

    @Override
    protected LibraryItemType getProvider() {
        return LibraryItemType.ALBUM;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.album_tracks_success";
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.album_tracks_fail";
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The options menu is invalidated both before and after the base class counts the results,
        // so onPrepareOptionsMenu runs again and can show the favorite item once track data
        // exists. The null checks skip this while the fragment is detached.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        int result = super.getResultCount(intent);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        return result;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.albumContentsMenu;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not invoke onPrepareOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        Bundle data = getArguments();
        // With no arguments, albumId stays 0, the strings stay null and isFavorited stays false.
        if (data != null) {
            albumId = data.getLong("com.solrovia.garrabex.deezer.extra.album_id");
            albumName = data.getString("com.solrovia.garrabex.deezer.extra.album_name");
            albumImageUrl = data.getString("com.solrovia.garrabex.deezer.extra.album_image_url");
            albumBackgroundImageUrl = data.getString("com.solrovia.garrabex.deezer.extra.album_background_image_url");
            artistName = data.getString("com.solrovia.garrabex.deezer.extra.artist_name");
            isFavorited = data.getBoolean("com.solrovia.garrabex.extra.is_favorited_album");
        }
    }

    @Override
    public void onAlbumsChanged() {
        // Nothing happens unless removing this fragment's key from the shared store reports true.
        // In that case any cached track data is dropped and the list reloads, which fetches the
        // album again.
        if (DeezerSingleton.getInstance().getManager().remove("AlbumContentsFragment")) {
            if (((DeezerContent) viewModel).track != null) {
                ((DeezerContent) viewModel).track = null;
                reloadListView();
            }
        }
    }

    @Override
    protected View createContentView(final Context context, ViewGroup group, Bundle savedInstanceState) {
        View view = super.createContentView(context, group, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.deezer.launch_delete_album_task");
        filter.addAction("com.solrovia.garrabex.deezer.update_favorite_albums");

        // The receiver reads albumId, albumName, isFavorited and favoriteMenuItem at the moment
        // each broadcast arrives, not when it is created, so it sees values set later in onCreate
        // and onPrepareOptionsMenu.
        contentsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.deezer.launch_delete_album_task":
                        // This passes the menu item captured in onPrepareOptionsMenu, which stays
                        // null until the menu has been prepared at least once with the favorite
                        // item present.
                        deezerRepository.toggleFavorite(albumId, albumName, isFavorited, favoriteMenuItem, ArtistMenuFavorites.ContentType.ALBUM, getActivity());
                        break;

                    case "com.solrovia.garrabex.deezer.update_favorite_albums":
                        // isFavorited is the value from the arguments and is never changed here.
                        // An album that was a favorite when opened asks its host to pop this
                        // screen on every favorites update.
                        if (isFavorited) {
                            Intent popIntent = new Intent("com.solrovia.garrabex.deezer.pop_album_contents");
                            getLocalBroadcastManager().sendBroadcast(popIntent);
                        }
                        break;

                    default:
                        ((DeezerContent) viewModel).track = null;
                        reloadListView();
                        break;
                }
            }
        };
        // A new receiver is registered each time the content view is created, and onDestroyView
        // unregisters it, so the two calls stay paired for each view.
        getLocalBroadcastManager().registerReceiver(contentsReceiver, filter);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menuFavorite) {
            // The item's current title stands in for the favorite state. If it reads as the
            // remove-favorite title, a confirmation dialog is requested by local broadcast instead
            // of removing at once; any other title toggles the favorite straight away.
            if (item.getTitle().toString().equals(getString(StringResourceIds.removeFavoriteTitle))) {
                Intent intent = new Intent("com.solrovia.garrabex.deezer.launch_alert_dialog");
                intent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.deleteAlbumDialogTitle));
                // String.format inserts the album name into the dialog message template from
                // resources.
                intent.putExtra("alert_dialog_message", String.format(getString(StringResourceIds.deleteAlbumDialogMessage), albumName));
                intent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.deleteAlbumDialogPositive).toUpperCase());
                intent.putExtra("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.deleteAlbumDialogNegative));
                // This task value travels with the dialog request, so whatever handles the dialog
                // knows which task to start when the user confirms.
                intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ALBUM_CONTENT);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                deezerRepository.toggleFavorite(albumId, albumName, isFavorited, item, ArtistMenuFavorites.ContentType.ALBUM, getActivity());
            }

            // The click on the favorite item is consumed in both branches and never reaches the
            // base class.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem favoriteItem = menu.findItem(ViewIds.menuFavorite);
        if (favoriteItem != null) {
            favoriteMenuItem = favoriteItem;
            // While tracks are loaded the item is shown but disabled until checkFavoriteStatus
            // settles its state; with no tracks it is hidden, so nothing can be toggled before the
            // album content exists.
            if (((DeezerContent)viewModel).track != null) {
                favoriteItem.setVisible(true);
                favoriteItem.setEnabled(false);
                deezerRepository.checkFavoriteStatus(albumId, favoriteItem, ArtistMenuFavorites.ContentType.ALBUM, getActivity());
            }
            else {
                favoriteItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }
}
