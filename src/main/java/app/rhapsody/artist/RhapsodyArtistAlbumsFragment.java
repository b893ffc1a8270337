/*
 * Shows one artist's albums as a paged list. onCreate reads the artist id and name from the
 * arguments, and createBackgroundTask returns an AlbumsLoader that fetches a page from
 * RhapsodyService in the background. The loader reports back by local broadcast: the result action
 * with the data set on success, or the start action with an error code on failure. getResultCount
 * stores each received set in the RhapsodyCatalog view model, and toItemList turns that stored set
 * into list rows. Row taps and popup menu choices pass the chosen album to the library actions
 * helper or broadcast it onward.
 */
package app.rhapsody.artist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.rhapsody.catalog.RhapsodyCatalog;
import app.rhapsody.favorites.RhapsodyLibraryActions;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import rhapsody.search.RhapsodySearchListFragment;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * UI Fragment containing a list of albums for a Rhapsody Artist.
 */
public class RhapsodyArtistAlbumsFragment extends RhapsodySearchListFragment {
    /**
     * Artist id and name come from the fragment arguments in onCreate and stay null when no arguments
     * are given.
     */
    private String artistId;
    private String artistName;
    /**
     * Set in onCreate and read by the loader's doInBackground, so onCreate must have run before
     * any page is fetched.
     */
    private RhapsodyService napsterApi;
    /**
     * Helper taken from RhapsodySingleton in onAttach; it loads album tracks, changes library
     * membership, opens the playlist dialog and cancels lookups for the popup menu.
     */
    private RhapsodyLibraryActions albumManager;

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.Rhapsody_ArtistAlbumsStyle;
    }

    @Override
    protected Class<RhapsodyCatalog> getViewModelClass() {
        return RhapsodyCatalog.class;
    }

    @Override
    protected Object getSavedResultSet() {
        return ((RhapsodyCatalog) viewModel).albums;
    }

    /**
     * Besides counting, this stores the incoming set in the view model, which toItemList reads
     * later. A missing extra or one of another type yields 0 and leaves the stored set alone. A
     * set whose album array is null is still stored but counts as 0, and a set holding 12 albums
     * yields 12.
     */
    @Override
    protected int getResultCount(Intent intent) {
        int resultCount = 0;
        if(intent.getSerializableExtra("ResultSet") instanceof AlbumDataSet) {
            AlbumDataSet resultSet = (AlbumDataSet) intent.getSerializableExtra("ResultSet");
            setAlbumDataSet(resultSet);
            if(resultSet != null && resultSet.getAlbumData() != null) {
                resultCount = resultSet.getAlbumData().length;
            }
        }
        return resultCount;
    }

    /**
     * Save and restore leave the Bundle untouched; the album set is kept only in the view model's
     * albums field.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
    }

    /**
     * The loader broadcasts this action when the fetch fails, with the error enum as an extra.
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.all_album_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.all_album_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyArtistAllAlbumContentsFragment";
    }

    /**
     * The loader's onPostExecute compares the returned count with the same number 20 to decide
     * whether more pages remain.
     */
    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    /**
     * Task that will fetch the requested albums for the parent artist.
     */
    private class AlbumsLoader extends MediumPriorityAsyncTask<Void, Void, RhapsodyErrorEnum> {
        /**
         * Filled by doInBackground and read by onPostExecute. It stays null when the service call
         * throws, and the error branch never reads it.
         */
        private AlbumDataSet result;
        /**
         * Fixed at construction; the constructor takes offset first, then limit.
         */
        private final int limit, offset;

        AlbumsLoader(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        /**
         * Fetches the albums for the parent artist.
         *
         * @param params unused
         * @return RhapsodyErrorEnum
         */
        @Override
        protected RhapsodyErrorEnum doInBackground(Void... params) {
            // Starts as success and is replaced only by the enum carried by a thrown
            // RhapsodyException; other exception types are not caught here.
            RhapsodyErrorEnum errorEnum = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                result = napsterApi.getArtistAlbums(artistId, limit, offset);
            } catch (RhapsodyException e) {
                errorEnum = e.getErrorEnum();
            }
            return errorEnum;
        }

        /**
         * Called after the albums are fetched.
         *
         * @param errorCode RhapsodyErrorEnum
         */
        @Override
        protected void onPostExecute(RhapsodyErrorEnum errorCode) {
            if (errorCode == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                //send the list of albums back to the listener for display
                final Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", result);
                AlbumData[] albumDataSet = result.getAlbumData();
                // More pages may exist only when exactly 20 albums came back. For example, 20
                // albums give NoMoreData false, while 7 albums or a null array (counted as 0) give
                // true.
                intent.putExtra("NoMoreData", (20 != (albumDataSet != null ? albumDataSet.length : 0)));
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                // The failure broadcast carries no result set, only the error enum.
                final Intent intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Uses the attaching context to get the helper before any popup menu callback can need it.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        albumManager = RhapsodySingleton.getInstance().getArtworkHelper(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        napsterApi = RhapsodyService.getInstance();

        Bundle arguments = getArguments();
        if (arguments != null) {
            artistId = arguments.getString("com.solrovia.garrabex.rhapsody.extra.artist_id");
            artistName = arguments.getString("com.solrovia.garrabex.rhapsody.extra.artist_name");
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        return new AlbumsLoader(limit, offset);
    }

    /**
     * Rebroadcasts the given intent, keeping its extras, after changing its action to
     * on_load_failure.
     */
    @Override
    protected void handleTaskStarted(Intent startTaskIntent) {
        startTaskIntent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(startTaskIntent);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /**
     * For album payloads, enables the add-to-playlist entry if the menu has one; other menus are
     * left as they are.
     */
    @Override
    protected void onMenuShowing(PopupMenu popup, ListItemConfig listItem, int position) {
        if (listItem.getPayload() instanceof RhapsodyAlbum) {
            Menu menu = popup.getMenu();

            MenuItem mi = menu.findItem(ViewIds.add_to_playlist);
            if (mi != null) {
                mi.setEnabled(true);
            }
        }
    }

    /**
     * Cancels the helper's lookup for the dismissed album's id.
     */
    @Override
    protected void onMenuDismissed(PopupMenu popup, ListItemConfig listItem, int position) {
        if (listItem.getPayload() instanceof RhapsodyAlbum) {
            final RhapsodyAlbum rhapsodyAlbumData = (RhapsodyAlbum) listItem.getPayload();
            albumManager.cancelLookup(rhapsodyAlbumData.getId());
        }
    }

    /**
     * Returns true only when one of the three known entries handled an AlbumData payload. Other
     * payloads and other item ids return false, as does add-to-playlist when no broadcast manager
     * is available, so the selection falls through.
     */
    @Override
    protected boolean onMenuItemSelected(PopupMenu popup, MenuItem item, ListItemConfig listItem, int position) {
        Object payload = listItem.getPayload();
        if (payload instanceof AlbumData) {
            AlbumData rhapsodyAlbumData = (AlbumData) payload;

            Menu menu = popup.getMenu();

            MenuItem libraryMenuItem = menu.findItem(ViewIds.library);
            int id = item.getItemId();

            if (id == ViewIds.album_tracks) {
                // The tracks request passes the helper the medium album image URL built from the
                // album id, along with the id and name.
                String tracksUrl = RhapsodyImageUrls.getImageUrl(
                        rhapsodyAlbumData.getId(),
                        RhapsodyImageUrls.ImageType.TYPE_ALBUM,
                        RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
                albumManager.loadAlbumTracks(rhapsodyAlbumData.getId(), rhapsodyAlbumData.getName(), tracksUrl);
                return true;

            } else if (id == ViewIds.library) {
                albumManager.updateLibraryMembership(rhapsodyAlbumData.getId(),
                        rhapsodyAlbumData.getName(),
                        libraryMenuItem,
                        artistId,
                        getLocalBroadcastManager());
                return true;

            } else if (id == ViewIds.add_to_playlist) {
                LocalBroadcastManager localBroadcastManager = getLocalBroadcastManager();
                if (localBroadcastManager != null) {
                    albumManager.openAddToPlaylistDialog(rhapsodyAlbumData.getId(), rhapsodyAlbumData.getName(), localBroadcastManager);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rows without a payload, or with a payload that is not AlbumData, are ignored. An album row
     * broadcasts the whole AlbumData with search left enabled.
     */
    @Override
    protected void onListItemClick(AdapterView list, View v, int position, long id, ListItemConfig listItem) {

        if (listItem != null && listItem.getPayload() != null) {

            final Object object = listItem.getPayload();

            if (object instanceof AlbumData) {
                AlbumData albumData = (AlbumData) object;

                //send album id and name back to the list fragment to play album
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.rhapsody_album", albumData);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
                intent.setAction("com.solrovia.garrabex.rhapsody.album_contents_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Builds rows from the set stored in the view model, not from the argument, which is only
     * type-checked; getResultCount must therefore have stored the set first. A null set or null
     * album array gives an empty list, and any argument that is not an AlbumDataSet throws
     * IllegalStateException.
     */
    @Override
    protected List toItemList(Object result) {
        if (result instanceof AlbumDataSet) {
            ArrayList<ListItemConfig> listItems = new ArrayList<>();
            AlbumData[] albums = null;
            if (getAlbumDataSet() != null && getAlbumDataSet().getAlbumData() != null) {
                albums = getAlbumDataSet().getAlbumData();
            }

            if (albums != null) {
                for (AlbumData albumData : albums) {
                    String albumName = albumData.getName();
                    String artist = albumData.getArtistName();

                    // Each row holds the album name as title, the artist name as key, the album
                    // item layout as title resource and the medium album image URL as subtitle.
                    // The AlbumData is its payload, which the click and menu handlers read back.
                    ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                    listItem.setTitle(albumName);
                    listItem.setKey(artist);
                    listItem.setTitleRes(getLoadingLayoutResId());
                    listItem.setSubtitle(RhapsodyImageUrls.getImageUrl(
                            albumData.getId(),
                            RhapsodyImageUrls.ImageType.TYPE_ALBUM,
                            RhapsodyImageUrls.ImageSize.SIZE_MEDIUM));
                    listItem.setPayload(albumData);
                    listItems.add(listItem);
                }

            }
            return listItems;
        } else {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyAlbumResultSet");
        }
    }

    protected AlbumDataSet getAlbumDataSet() {
        return ((RhapsodyCatalog) viewModel).albums;
    }

    protected void setAlbumDataSet(AlbumDataSet albumDataSet) {
        ((RhapsodyCatalog) viewModel).albums = albumDataSet;
    }

    /**
     * The inflated root is cast straight to TextView, so the empty_list_text layout's root must be
     * a TextView.
     */
    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyView = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        ((TextView) emptyView).setText(StringResourceIds.Rhapsody_Albums_Empty);
        return emptyView;
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }

    private int getLoadingLayoutResId() {
        return ResourceIdsSetTwo.rhapsody_album_item;
    }
}
