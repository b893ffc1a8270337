/*
 * Lists albums from the Deezer service page by page. A subclass supplies fetchAlbums(offset),
 * createBackgroundTask runs it on an AlbumsLoadTask, and that task broadcasts the resulting
 * AlbumDataSet, or its error code, through the local broadcast manager. getResultCount merges each
 * received page into the album field of the shared DeezerContent view model, which
 * getSavedResultSet returns and toItemList turns into list rows that carry each Album as their
 * payload. Clicking a row broadcasts that album's details so another screen can open it, and
 * artistName, read from the fragment arguments in onCreate, fills in the subtitle for albums that
 * have no artist.
 */
package app.deezer.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.deezer.data.DeezerContent;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Album;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDeezerAlbumsFragment extends DeezerContextMenuFragment {

    protected DeezerServiceFacade deezerManager;

    /**
     * Fallback subtitle for rows whose album has no artist; it is set in onCreate from the
     * artist_name argument and stays null when the fragment has no arguments.
     */
    protected String artistName;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View infoLayout = inflater.inflate(ResourceIdsSetOne.list_empty_text, null, false);
        ((TextView) infoLayout).setText(getEmptyTextResId());

        return infoLayout;
    }

    /**
     * The default of -1 is passed to every row's setIconResId; subclasses can override it to
     * supply an icon resource.
     */
    protected int getTrailingIconRes() {
        return -1;
    }

    protected int getEmptyTextResId() {
        return StringResourceIds.deezer_no_albums;
    }

    @Override
    protected ArrayList toItemList(Object dataSet) {
        if (!(dataSet instanceof AlbumDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than AlbumDataSet");
        }

        ArrayList listItemsList = new ArrayList();
        List<Album> albums = ((AlbumDataSet) dataSet).getAlbums();
        int listSize = albums != null ? albums.size() : 0;
        if (listSize > 0) {
            for (Album album : albums) {
                if (album != null) {
                    String albumTitle = album.getAlbumTitle();
                    // The subtitle uses the album's own artist name and falls back to artistName,
                    // which may itself be null.
                    String subText = album.getAlbumsArtist() == null ? artistName : album.getAlbumsArtist().getArtistName();
                    String art = album.getThumbnailUrl();
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                    item.setTitle(albumTitle);
                    item.setSubtitle(subText);
                    item.setImageUrl(art);
                    item.setIconResId(getTrailingIconRes());
                    //Set the media item as payload
                    item.setPayload(album);
                    listItemsList.add(item);
                }
            }
        }

        return listItemsList;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        if (item != null && item.getPayload() != null) {
            Object o = item.getPayload();
            if (o instanceof Album) {
                Album selectedAlbum = (Album) o;

                //Bundle to store data for the argument of Album Fragment
                Bundle albumDetailBundle = new Bundle();
                albumDetailBundle.putBoolean("com.solrovia.garrabex.extra.is_favorited_album", canDeleteAlbum());
                albumDetailBundle.putLong("com.solrovia.garrabex.deezer.extra.album_id", selectedAlbum.getAlbumId());
                albumDetailBundle.putString("com.solrovia.garrabex.deezer.extra.album_name", selectedAlbum.getAlbumTitle());
                albumDetailBundle.putString("com.solrovia.garrabex.deezer.extra.album_image_url", selectedAlbum.getAlbumCover());
                albumDetailBundle.putString("com.solrovia.garrabex.deezer.extra.album_background_image_url",
                        selectedAlbum.getCoverBig());
                albumDetailBundle.putString("com.solrovia.garrabex.deezer.extra.artist_name",
                        selectedAlbum.getAlbumsArtist() != null ? selectedAlbum.getAlbumsArtist().getArtistName() : "");

                //Create Intent and bundle album detail in it
                Intent launchAlbumIntent = new Intent();
                launchAlbumIntent.putExtras(albumDetailBundle);

                launchAlbumIntent.setAction("com.solrovia.garrabex.deezer.album_contents_fragment");
                getLocalBroadcastManager().sendBroadcast(launchAlbumIntent);
            }
        }
    }

    /**
     * Subclass hook that AlbumsLoadTask calls on the background thread; offset is the index of the
     * first album to fetch, and a thrown DeezerException becomes the task's error code.
     */
    protected abstract AlbumDataSet fetchAlbums(int offset) throws DeezerException;

    @Override
    protected PriorityAsyncTask createBackgroundTask(int fetchingOffset, int itemLimits) {
        return new AlbumsLoadTask(fetchingOffset);
    }

    @Override
    protected Object getSavedResultSet() {
        return ((DeezerContent) viewModel).album;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer_theme;
    }

    @Override
    protected String getDataKey() {
        return "DeezerAbsAlbumsFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return DeezerContent.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        intent.setAction("com.solrovia.garrabex.deezer.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent resultData) {
        if (resultData.getSerializableExtra("ResultSet") instanceof AlbumDataSet) {
            AlbumDataSet results = (AlbumDataSet) resultData.getSerializableExtra("ResultSet");

            //1. Add new albums into existing data set.
            if (((DeezerContent) viewModel).album != null) {
                AlbumDataSet dataSet = new AlbumDataSet();
                dataSet.setChecksum(results.getChecksum());
                dataSet.setLimit(results.getLimit());
                dataSet.setOffset(results.getOffset());
                dataSet.setTotal(results.getTotal());

                ((DeezerContent) viewModel).album.getAlbums().addAll(results.getAlbums());
                dataSet.setAlbums(((DeezerContent) viewModel).album.getAlbums());

                ((DeezerContent) viewModel).album = dataSet;
            } else {
                ((DeezerContent) viewModel).album = results;
            }

            // Only the new page is counted, so a page with a null album list counts as 0.
            int loadedCount = results.getAlbums() != null ? results.getAlbums().size() : 0;

            return loadedCount;
        }

        // An intent without an AlbumDataSet leaves the view model unchanged.
        return 0;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataKey) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // deezerManager stays null until the fragment is attached.
        deezerManager = DeezerServiceFacade.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle outState, String saveKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            artistName = getArguments().getString("com.solrovia.garrabex.deezer.extra.artist_name");
        }
    }

    /**
     * Runs fetchAlbums off the UI thread. doInBackground stores the page in loadedAlbums and
     * returns an error code, which onPostExecute passes to deliverResult on the UI thread.
     */
    private class AlbumsLoadTask extends MediumPriorityAsyncTask {
        private int requestOffset;

        /**
         * Written by the background fetch and read in deliverResult; it stays null when the fetch
         * throws.
         */
        private AlbumDataSet loadedAlbums;

        public AlbumsLoadTask(int start) {
            this.requestOffset = start;
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((DeezerErrorCode) result);
        }

        protected DeezerErrorCode fetchInBackground(Void... data) {
            DeezerErrorCode ret = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                loadedAlbums = fetchAlbums(requestOffset);
            } catch (DeezerException e) {
                e.printStackTrace();
                // The exception's code replaces SUCCESS, so deliverResult takes the error branch
                // and never reads the null loadedAlbums.
                ret = e.getErrorEnum();
            }

            return ret;
        }

        protected void deliverResult(DeezerErrorCode deezerErrorCode) {
            if (deezerErrorCode == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                Intent intent = new Intent();
                //For delivering fetched album dataset to UI
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", loadedAlbums);

                //For checking loading next page by boolean variable
                List<Album> newResults = loadedAlbums.getAlbums();

                int noFetchedItems = newResults != null ? newResults.size() : 0;
                int offset = loadedAlbums.getOffset();
                int total = loadedAlbums.getTotal();

                // Paging ends on an empty page, on a zero total, or when this page reaches the
                // total exactly. Offset 40 with 20 albums and a total of 60 gives 60 == 60, so the
                // result is true; offset 20 with 20 albums gives 40, so it is false. A sum that
                // skips past the total, such as 40+20 against 50, also gives false.
                boolean noMoreData = (noFetchedItems == 0 || total == 0 || (noFetchedItems + offset == total));

                intent.putExtra("NoMoreData", noMoreData);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                // A failure carries the DeezerErrorCode enum as the error extra and goes out under
                // the start action, not the result action.
                intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", deezerErrorCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInBackground((Void[]) params);
        }
    }
}
