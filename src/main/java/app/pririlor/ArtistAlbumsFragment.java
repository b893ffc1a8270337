/*
 * Shows one artist's albums as a paged list under a blurred header holding the album art and an
 * album-count line. onAttach takes the artist favorite helper from the session manager, and
 * onCreate reads the artist from the arguments or saved state. Both must run before the menu or
 * fetchAlbums use them. Each fetchAlbums call loads a page of artist details, refreshing the
 * header image and count text that getResultCount then redraws for the first page. A local
 * broadcast receiver registered with the view and removed in onDestroyView pops this screen when
 * favorite artists change.
 */
package app.pririlor;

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

import app.veltabex.actions.VeltabexFavoriteMenuHelper;
import app.veltabex.ui.VeltabexAlbumListFragment;
import app.ui.ListItemConfig;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.veltabex.VeltabexTypes;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.Artist;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDetails;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

/**
 * A subclass of {@link VeltabexAlbumListFragment} that displays a list of {@link AlbumDataSet} from an
 * {@link com.solrovia.garrabex.sdk.veltabex.models.ArtistDetails} object.
 */
public class ArtistAlbumsFragment extends VeltabexAlbumListFragment {

    /**
     * Created and registered in createContentView and unregistered in onDestroyView, so each view
     * gets its own registration.
     */
    private BroadcastReceiver favoriteReceiver;

    private Artist artist;
    private String albumImageUrl;
    private VeltabexFavoriteMenuHelper favoritesManager;
    /**
     * Read from the arguments in onCreate. Only the receiver uses it, to decide whether this
     * screen should close.
     */
    private boolean favorite;
    /**
     * First built from the artist's own count in onCreate, then replaced by the service's count on
     * each fetch. It is saved and restored with the instance state.
     */
    private String albumsCountText;

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.artist_albums_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.artist_albums_success";
    }

    @Override
    protected String getDataKey() {
        return "ArtistContentsFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View contentView = super.createContentView(context, parent, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.veltabex.update_favorite_artists");
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String intentAction = intent.getAction();
                // The received intent is reused with only its action changed, so any extras it
                // carried travel with the pop request.
                if (intentAction.equals("com.solrovia.garrabex.veltabex.update_favorite_artists")) {
                    if (isFavoriteArtist()) {
                        // Close this screen when the favorite artists change
                        intent.setAction("com.solrovia.garrabex.veltabex.pop_artist_contents");
                        getLocalBroadcastManager().sendBroadcast(intent);
                    }
                }
            }
        };
        // The registration uses the local broadcast manager, so only broadcasts sent inside the
        // app through the same manager arrive here.
        getLocalBroadcastManager().registerReceiver(favoriteReceiver, intentFilter);
        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.favorite) {
            // The artist ID is passed as a string. This needs artist to be set, which happens in
            // onCreate only when arguments exist.
            favoritesManager.updateFavorite(item, String.valueOf(artist.getID()), artist.getName(), VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);

        // Closing the menu cancels any pending favorite update for this artist, keyed by the same
        // ID and favorite type used in updateFavorite.
        favoritesManager.cancelFavoriteUpdate(String.valueOf(artist.getID()), VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS.toString());
    }

    @Override
    protected int getResultCount(Intent intent) {
        final int resultCount = super.getResultCount(intent);
        // The header is rebuilt only for the first page (offset 0), because fetchAlbums has just
        // replaced the image URL and count text. Later pages leave the header as it is.
        if (getActivity() != null && getResultSet() != null && getResultSet().getOffset() == 0) {
            getActivity().getSupportFragmentManager();
            reinitializeHeader();
        }
        return resultCount;
    }

    @Override
    protected int getOptionsMenuId() {
        // The menu appears only after a result set exists. Returning -1 while loading means no
        // menu.
        if (getResultSet() != null) {
            return R.menu.veltabex_artist_menu_logged_in;
        } else {
            // No menu until the artist data has loaded
            return -1;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem favoriteItem = menu.findItem(R.id.favorite);
        if (favoriteItem != null) {
            if (getResultSet() != null) {
                // The item is disabled and titled "favoriting" before the helper receives it to
                // work out the artist's favorite state.
                favoriteItem.setEnabled(false);
                favoriteItem.setTitle(getString(R.string.favoriting));
                favoritesManager.toggleFavorite(String.valueOf(artist.getID()), favoriteItem, VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected CharSequence getSubtitle() {
        return artist != null ? artist.getName() : "";
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.layout_artist_contents_item;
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
    protected int getDefaultIconResId() {
        return R.drawable.drawable_default_artist_art_large;
    }

    @Override
    protected String getHeaderImageUrl() {
        return albumImageUrl;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return albumImageUrl;
    }

    @Override
    protected String getHeaderTitle() {
        return albumsCountText == null ? "" : albumsCountText;
    }

    @Override
    protected void onMenuShowing(PopupMenu menu, ListItemConfig listItemConfig, final int position) {
        MenuItem playlistMenuItem = menu.getMenu().findItem(R.id.action_add_to_playlist);
        // Albums listed here get their popup menu without the add-to-playlist entry. It is hidden
        // before the base class handles the menu.
        if (playlistMenuItem != null) playlistMenuItem.setVisible(false);
        super.onMenuShowing(menu, listItemConfig, position);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    protected boolean isFavoriteArtist() {
        return favorite;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            if (savedInstanceState == null) {
                // A fresh screen takes the artist from its arguments. A recreated one takes it
                // from the saved state, which saveResultSet stores under the same key.
                artist = (Artist) args.getSerializable("com.solrovia.garrabex.veltabex.extra.artist");
            } else {
                artist = (Artist) savedInstanceState.getSerializable("com.solrovia.garrabex.veltabex.extra.artist");
            }

            // getQuantityString picks the plural form for the count and formats the count into it,
            // for example a count of 1 gives the singular form with "1".
            albumsCountText = getResources().getQuantityString(R.plurals.number_albums_item, artist.getAlbumsCount(), artist.getAlbumsCount());

            favorite = args.getBoolean("com.solrovia.garrabex.veltabex.extra.is_favorite_artist");
        }
    }

    @Override
    protected int getListItemType() {
        return R.menu.veltabex_album_popup_menu;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered in createContentView is removed here, so a destroyed view no
        // longer reacts to favorite changes.
        getLocalBroadcastManager().unregisterReceiver(favoriteReceiver);
    }

    @Override
    protected AlbumDataSet fetchAlbums(int offset, int limit) throws VeltabexException {
        // Each call requests one page of the artist's details, starting at offset with at most
        // limit albums.
        final ArtistDetails artistDetails = veltabexService.getArtistDetails(String.valueOf(artist.getID()), offset, limit);
        AlbumDataSet albumDataSet = null;
        if (artistDetails != null) {
            albumImageUrl = artistDetails.getAlbumArtURI();
            albumsCountText = getResources().getQuantityString(R.plurals.number_albums_item, artistDetails.getAlbumsCount(), artistDetails.getAlbumsCount());

            albumDataSet = artistDetails.getAlbumDataSet();
        }
        // Null when the service returned no details. The header fields then keep their previous
        // values.
        return albumDataSet;
    }

    @Override
    protected void saveResultSet(Bundle outState, String actionName) {
        // The artist, image URL and count text are written before the base class saves the list,
        // and restoreResultSet reads them back before the base class restores it.
        outState.putSerializable("com.solrovia.garrabex.veltabex.extra.artist", artist);
        outState.putString("com.solrovia.garrabex.veltabex.extra.album_image_url", albumImageUrl);
        outState.putString("com.solrovia.garrabex.veltabex.extra.artist_albums_number", albumsCountText);
        super.saveResultSet(outState, actionName);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String actionName) {
        artist = (Artist) savedInstanceState.getSerializable("com.solrovia.garrabex.veltabex.extra.artist");
        albumImageUrl = savedInstanceState.getString("com.solrovia.garrabex.veltabex.extra.album_image_url");
        albumsCountText = savedInstanceState.getString("com.solrovia.garrabex.veltabex.extra.artist_albums_number");
        super.restoreResultSet(savedInstanceState, actionName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The favorite helper is shared through the session manager, which creates it once with
        // the application context and reuses it.
        favoritesManager = VeltabexSessionManager.getInstance().getArtistsManager(context);
    }
}
