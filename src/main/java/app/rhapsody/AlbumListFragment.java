/*
 * Shows the user's library albums as a paged list and reports everything through local broadcasts.
 * createBackgroundTask builds an AlbumFetchTask, which asks the service for one page on a
 * background thread. It then broadcasts either the result action, carrying a
 * RhapsodyAlbumResultSet and a NoMoreData flag, or the start action, carrying an error code.
 * getResultCount reads that set back from the intent and appends it to the albums cached in the
 * RhapsodyCatalog view model. toItemList turns each set into rows whose payload is the AlbumData.
 * The popup menu callbacks read that payload to look up library membership on a worker thread, and
 * to load tracks, change membership or add to a playlist through the handler set in onAttach.
 */
package app.rhapsody;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.MenuIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.rhapsody.catalog.RhapsodyCatalog;
import app.rhapsody.favorites.RhapsodyLibraryActions;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

/**
 * A fragment representing the list of albums in the user's library.
 */
public class AlbumListFragment extends MediaListFragment {

    /**
     * Set in onAttach. Both the membership lookup and AlbumFetchTask call it, so they depend on
     * the fragment having been attached first.
     */
    protected RhapsodyService rhapsodyService;
    /**
     * Obtained from RhapsodySingleton in onAttach. It carries out the popup menu actions and
     * cancels pending lookups when the menu is dismissed.
     */
    private RhapsodyLibraryActions actionHandler;
    /**
     * Keeps the header to at most one row per adapter fill. toItemList sets it once the header is
     * added, and prepareAdapter clears it, so later pages passed to toItemList don't repeat the
     * header.
     */
    private boolean headerAdded;

    /**
     * Action that onListItemClick broadcasts to request the selected album's contents. It is
     * protected, so subclasses can send clicks elsewhere.
     */
    protected String getContentsAction() {
        return "com.solrovia.garrabex.rhapsody.album_contents_fragment";
    }

    @Override
    protected List toItemList(Object listItems) {
        // Only a RhapsodyAlbumResultSet is accepted. Any other type, including null, throws
        // instead of producing an empty list.
        if (!(listItems instanceof RhapsodyAlbumResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyAlbumResultSet");
        }
        List items = new ArrayList<>();
        AlbumData[] albums = ((RhapsodyAlbumResultSet) listItems).getAlbums();
        // A null albums array counts as zero albums, so neither a header nor any rows are built.
        int albumCount = 0;

        if (albums != null) {
            albumCount = albums.length;
        }

        // The header is added only on the first non-empty page and only if isHeaderEnabled returns
        // true, which it does here only when a subclass overrides it.
        if (!headerAdded && (albumCount > 0) && isHeaderEnabled()) {
            //add header
            ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            // The header title is upper-cased using the default locale.
            String headerText = getResources().getString(StringResourceIds.albums_header).toUpperCase(Locale.getDefault());
            config.setTitle(headerText);
            config.setCheckable(false);
            items.add(config);
            headerAdded = true;
        }

        if (albumCount > 0) {
            for (AlbumData album : albums) {
                String artistName = album.getArtistName();
                String id = album.getId();
                String name = album.getName();
                // The artwork URL is the medium album image, derived from the album id.
                String imageURL = RhapsodyImageUrls.getImageUrl(album.getId(), RhapsodyImageUrls.ImageType.TYPE_ALBUM, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
                new StringBuilder().append(" Album id = ").append(id).append(" \t AlbumImageURl = ").append(imageURL);

                // Each row uses the art, title and subtitle layout with a context menu. The
                // AlbumData is kept as the payload so the click and menu handlers can get the
                // album back.
                ListItemConfig albumListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                albumListItem.setTitle(name);
                // getContextMenuResId is package-private, so subclasses in this package can supply
                // a different menu.
                albumListItem.setContextMenuResId(getContextMenuResId());
                albumListItem.setSubtitle(artistName);
                albumListItem.setImageUrl(imageURL);
                albumListItem.setPayload(album);
                items.add(albumListItem);
            }
        }
        return items;
    }

    @Override
    protected void onMenuShowing(PopupMenu popupMenu, ListItemConfig item, int position) {

        // A popup for a row without an AlbumData payload is left unchanged.
        if (item.getPayload() instanceof AlbumData) {

            final AlbumData d = (AlbumData) item.getPayload();
            MenuItem pl = popupMenu.getMenu().findItem(ViewIds.add_to_playlist);

            if (pl != null) {
                pl.setEnabled(true);
            }

            // The membership item shows a pending title until the lookup below replaces it with
            // add or remove.
            final MenuItem r = popupMenu.getMenu().findItem(ViewIds.library_membership);
            if (r != null) {
                r.setTitle(getString(StringResourceIds.library_status_pending));

            }

            // Looks up library membership off the UI thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This service call blocks, which is why it runs on a new thread instead
                        // of the UI thread.
                        final boolean isMember = rhapsodyService.isAlbumInLibrary(
                                d.getId());

                        // Use the Activity's runOnUiThread to update the UI from a separate thread
                        final Activity activity = AlbumListFragment.this.getActivity();
                        // getActivity returns null once the fragment is detached; in that case the
                        // lookup result is dropped.
                        if (activity != null) {
                            // The MenuItem title is changed on the UI thread, through the
                            // activity.
                            activity.runOnUiThread(() -> setDisplayText(r, isMember, activity));
                        }
                    } catch (RhapsodyException e) {
                        // The pending title stays when the status cannot be read.
                    }
                }

                // Sets the library menu item title from the album's library membership.
                private void setDisplayText(MenuItem r, boolean isMember, Activity activity) {
                    // r is null when the inflated menu has no membership item.
                    if (r != null) {
                        if (isMember) {
                            r.setTitle(activity.getResources().getString(StringResourceIds.remove_from_library));
                        } else {
                            r.setTitle(activity.getResources().getString(StringResourceIds.add_to_library));
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Returns true when one of the three album actions was dispatched. It returns false for any
     * other item or payload, and also when adding to a playlist finds no broadcast manager.
     */
    @Override
    protected boolean onMenuItemSelected(PopupMenu popupMenu, MenuItem item, ListItemConfig listItem, int pos) {

        // Instantiate boolean variables.
        boolean isRemove = false;
        Object contentItem = listItem.getPayload();
        boolean b = contentItem instanceof AlbumData;
        if (b) {
            AlbumData albumData = (AlbumData) contentItem;
            // This item is passed to updateLibraryMembership so the handler can update it.
            MenuItem addToLibraryMenuItem = popupMenu.getMenu().findItem(ViewIds.library_membership);
            int itemId = item.getItemId();
            if (itemId == ViewIds.load_tracks) {
                String url = RhapsodyImageUrls.getImageUrl(albumData.getId(), RhapsodyImageUrls.ImageType.TYPE_ALBUM, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
                actionHandler.loadAlbumTracks(albumData.getId(), albumData.getName(), url);
                isRemove = true;
            } else if (itemId == ViewIds.library_membership) {
                // Uses the first linked artist id when the album's linked artist ids are present,
                // and falls back to the album id when they are null.
                String artistId = albumData.getLinkData().getArtists().getIds() != null ? albumData.getLinkData().getArtists().getIds()[0] : albumData.getId();
                actionHandler.updateLibraryMembership(albumData.getId(), albumData.getName(), addToLibraryMenuItem, artistId, getLocalBroadcastManager());
                isRemove = true;
            } else if (itemId == ViewIds.add_to_playlist) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager = getLocalBroadcastManager();
                // Without a broadcast manager the playlist dialog is not opened and the selection
                // is reported as not handled.
                if (localBroadcastManager == null) {
                    return false;
                }
                actionHandler.openAddToPlaylistDialog(albumData.getId(), albumData.getName(), localBroadcastManager);
                isRemove = true;
            }
        }
        return isRemove;
    }

    int getContextMenuResId() {
        return MenuIds.album_context_menu;
    }

    @Override
    protected void onMenuDismissed(PopupMenu menu, ListItemConfig item, int position) {
        // Only a RhapsodyAlbum payload leads to a cancel; the pending lookup is keyed by that
        // album's id.
        if (item.getPayload() instanceof RhapsodyAlbum) {
            actionHandler.cancelLookup(((RhapsodyAlbum) item.getPayload()).getId());
        }
    }

    @Override
    protected int getSecondaryLayoutId() {
        // no secondary items
        return -1;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated without a parent. The cast below requires the layout's root view to be a
        // TextView.
        View view = inflater.inflate(LayoutIds.empty_list_text, null, false);
        TextView t = (TextView) view;
        t.setText(StringResourceIds.no_albums);

        return view;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int i, long l, ListItemConfig selectedListItemTwoLine) {
        // Rows with no payload, such as a header row, are ignored.
        if (selectedListItemTwoLine != null && selectedListItemTwoLine.getPayload() != null) {
            Object contentItem = selectedListItemTwoLine.getPayload();
            if (contentItem instanceof AlbumData) {
                AlbumData selectedRow = (AlbumData) contentItem;
                Intent intent = new Intent();
                // The whole AlbumData is sent as an extra, which compiles only because AlbumData
                // is Serializable or Parcelable.
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.rhapsody_album", selectedRow);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
                intent.setAction(getContentsAction());
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int pageSize, int startIndex) {
        return new AlbumFetchTask(pageSize, startIndex);
    }

    @Override
    protected Object getSavedResultSet() {
        // This is the same view model field used by getCachedAlbums and setCachedAlbums.
        // AlbumFetchTask reads it to count the albums already loaded.
        return ((RhapsodyCatalog) viewModel).albumResults;
    }

    @Override
    protected int getDefaultLimit() {
        // The page size used when no other limit is given.
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.albums_style;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_album_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_album_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyAlbumsFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return RhapsodyCatalog.class;
    }

    @Override
    protected void prepareAdapter() {
        // Clears the header flag so the next adapter fill can add the header again.
        headerAdded = false;
    }

    @Override
    protected void handleTaskStarted(Intent externalDispatchIntent) {
        // Overwrites the action of the intent passed in and broadcasts that same intent.
        externalDispatchIntent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(externalDispatchIntent);
    }

    @Override
    protected int getResultCount(Intent notifyIntent) {

        int resultCount = 0;
        // An intent without a RhapsodyAlbumResultSet extra counts as zero results and leaves the
        // cache unchanged.
        if (notifyIntent.getSerializableExtra("ResultSet") instanceof RhapsodyAlbumResultSet) {
            RhapsodyAlbumResultSet results = (RhapsodyAlbumResultSet) notifyIntent.getSerializableExtra("ResultSet");
            if (getCachedAlbums() != null) {
                // The merged set takes the new page's offset, followed by the cached albums and
                // then the new page. For example, 20 cached albums plus a 20-album page leaves 40
                // in the cache, while this method returns 20.
                RhapsodyAlbumResultSet existingDataSet = new RhapsodyAlbumResultSet();
                existingDataSet.setOffset(results.getOffset());
                existingDataSet.setAlbums(ArrayUtils.concat(getCachedAlbums().getAlbums(), results.getAlbums()));
                setCachedAlbums(existingDataSet);
            } else {
                setCachedAlbums(results);
            }
            // The count covers only this page, not the merged cache.
            if (results.getAlbums() != null) {
                resultCount = results.getAlbums().length;
            }
        }
        return resultCount;
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String resultSetName) {
        // No need to restore anything here.
    }

    @Override
    protected void saveResultSet(Bundle outState, String resultSetName) {
        // No need to save anything here.
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        // Both fields are filled here, before any menu or fetch task uses them.
        rhapsodyService = RhapsodyService.getInstance();
        RhapsodySingleton singleton = RhapsodySingleton.getInstance();
        actionHandler = singleton.getArtworkHelper(context);
    }

    /**
     * The album cache lives in the RhapsodyCatalog view model rather than the Bundle, and the save
     * and restore hooks leave the Bundle untouched.
     */
    protected RhapsodyAlbumResultSet getCachedAlbums() {
        return ((RhapsodyCatalog) viewModel).albumResults;
    }

    protected void setCachedAlbums(RhapsodyAlbumResultSet resultSet) {
        ((RhapsodyCatalog) viewModel).albumResults = resultSet;
    }

    /**
     * Return boolean indicating whether a header row should be added at the top of this list view
     *
     * @return true if a header should be added, false otherwise.
     */
    protected boolean isHeaderEnabled() {
        // Headers are off by default; subclasses that want one override this.
        return false;
    }

    /**
     * Represents an asynchronous Rhapsody Albums Fetch Task used to retrieve the user's library
     * albums from the Rhapsody service
     */
    private class AlbumFetchTask extends MediumPriorityAsyncTask {

        private final int startIndex;
        private final int pageSize;
        /**
         * Written by fetchAlbums on the background thread and read afterwards by deliverResult. It
         * is assigned only when the service call succeeds.
         */
        private AlbumDataSet albumDataSet;

        AlbumFetchTask(int pageSize, int startIndex) {
            this.startIndex = startIndex;
            this.pageSize = pageSize;
        }

        /**
         * Returns the success value, or the error value carried by a RhapsodyException. On failure
         * albumDataSet is not assigned.
         */
        protected RhapsodyErrorEnum fetchAlbums(Void... params) {

            RhapsodyErrorEnum error = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                albumDataSet = rhapsodyService.getLibraryAlbums(startIndex, pageSize);
            } catch (RhapsodyException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void deliverResult(RhapsodyErrorEnum error) {
            // Only the success branch reads albumDataSet, because it is set only on success.
            if (error == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {

                Intent intent = new Intent();
                // Repackages the page's albums and offset as a RhapsodyAlbumResultSet, the type
                // that getResultCount and toItemList expect.
                RhapsodyAlbumResultSet resultSet = new RhapsodyAlbumResultSet();

                resultSet.setAlbums(albumDataSet.getAlbumData());
                resultSet.setOffset(albumDataSet.getMetaDataSet().getOffset());
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", resultSet);
                boolean noMoreData;

                int total = albumDataSet.getMetaDataSet().getTotalCount();
                // Counts the albums already in the saved set (0 when there is no set or no array)
                // plus this page's returned count. For example, 40 saved plus 20 returned against
                // a total of 60 gives 60 >= 60, so NoMoreData is true; with a total of 75 it is
                // false.
                int returned = getSavedResultSet() != null ? getSavedResultSet() != null &&
                        ((RhapsodyAlbumResultSet) getSavedResultSet()).getAlbums() != null ?
                        ((RhapsodyAlbumResultSet) getSavedResultSet()).getAlbums().length : 0 : 0;
                returned += albumDataSet.getMetaDataSet().getReturnedCount();

                noMoreData = returned >= total;
                intent.putExtra("NoMoreData", noMoreData);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                // The failure broadcast uses the start action and carries the error value.
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", error);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected void onPostExecute(Object parameters) {
            // Passes the background result to deliverResult. The cast relies on doInBackground
            // returning a RhapsodyErrorEnum.
            deliverResult((RhapsodyErrorEnum) parameters);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the fetch with the page size and start index stored in the task.
            return fetchAlbums((Void[]) params);
        }
    }
}
