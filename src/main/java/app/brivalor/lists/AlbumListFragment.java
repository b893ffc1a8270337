/*
 * Loads albums one page at a time for a list screen and turns them into list rows. The base list
 * fragment gets an AlbumLoadTask from createBackgroundTask. That task calls the subclass's
 * fetchAlbums and then broadcasts either the page with a NoMoreData flag or the error code and
 * Error. getResultCount reads the page back from that broadcast, filters it and appends it to the
 * album set held in the BrivalorBrowseResults view model, which toItemList and getSavedResultSet
 * work from. Tapping a row broadcasts the chosen Album under the album_contents_fragment action.
 */
package app.brivalor.lists;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.Album;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Error;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;
import app.brivalor.data.BrivalorBrowseResults;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import brivalor.ImageSize;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Base class for fragments showing lists of albums
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AlbumListFragment extends MediaListFragment {

    // Singleton handle assigned in onAttach and open to subclasses.
    protected BrivalorManager brivalorManager;

    /**
     * Kind of album list shown by the fragment
     */
    public enum AlbumType {
        /**
         * getAlbumType returns one of these; toItemList only treats TYPE_ARTIST_ALBUMS
         * differently.
         */
        TYPE_ARTIST_ALBUMS, TYPE_COLLECTED_ALBUMS, TYPE_ALBUMS
    }

    // One page load; the fetched set or the caught Error is kept in fields so deliverResult can
    // use it after the background step.
    private class AlbumLoadTask extends MediumPriorityAsyncTask {
        private AlbumDataSet result;
        private Error error;
        private int limit;
        /**
         * Window handed to fetchAlbums, which takes offset first and limit second.
         */
        private final int offset;

        public AlbumLoadTask(int limit, int offset) {
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        protected void onPostExecute(Object errorCode) {
            // The Object here is the ErrorCode that loadData returned through doInBackground.
            deliverResult((ErrorCode) errorCode);
        }

        protected ErrorCode loadData(Void... params) {
            // Starts at success, so a fetch that returns normally, even with null, counts as
            // success; a BrivaLorException replaces the code with its enum and keeps its Error for
            // the failure broadcast.
            ErrorCode retCode = ErrorCode.GARRABEX_BRIVALOR_SUCCESS;
            try {
                result = fetchAlbums(offset, limit);
            } catch (BrivaLorException e) {
                retCode = e.getErrorEnum();
                error = e.getError();
            }
            return retCode;
        }

        protected void deliverResult(ErrorCode resultCode) {
            if (resultCode == ErrorCode.GARRABEX_BRIVALOR_SUCCESS) {
                Intent loadFinishedIntent = new Intent();
                loadFinishedIntent.setAction(getResultAction());
                loadFinishedIntent.putExtra("ResultSet", result);
                int albumCount = 0;
                Album[] albums = null;
                if (result != null && result.getAlbums() != null) {
                    albums = result.getAlbums();
                    albumCount = albums.length;
                }
                // NoMoreData is true in three cases, because && binds tighter than ||: the page is
                // empty; summary and paging exist and offset plus page size equals the summary
                // total; or paging exists with no next link. Example: offset 40, 20 albums and
                // total 60 gives 60 == 60, so true. A null result leaves albumCount at 0, so the
                // first test ends it before result is read.
                loadFinishedIntent.putExtra("NoMoreData", (albumCount == 0 || ((result.getSummary() != null)
                        && result.getPaging() != null
                        && (albumCount + result.getPaging().getOffset() == result.getSummary().getTotal())
                        || (result.getPaging() != null && result.getPaging().getNext() == null))));
                getLocalBroadcastManager().sendBroadcast(loadFinishedIntent);
            } else {
                // Failure goes out under getStartAction and carries the ErrorCode and the Error
                // saved by loadData.
                Intent loadFinishedIntent = new Intent();
                loadFinishedIntent.setAction(getStartAction());
                loadFinishedIntent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", resultCode);
                loadFinishedIntent.putExtra("com.solrovia.garrabex.brivalor.error", error);
                getLocalBroadcastManager().sendBroadcast(loadFinishedIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Casts the varargs array to Void[] for loadData, which does not read it.
            return loadData((Void[]) params);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        // Arguments arrive as limit, offset and reach fetchAlbums as offset, limit.
        return new AlbumLoadTask(limit, offset);
    }

    @Override
    protected int getDefaultLimit() {
        // Number of albums requested per page.
        return 20;
    }

    @Override
    protected void handleTaskStarted(Intent startIntent) {
        // Relabels the intent given by the base class with the load_failed action and sends it
        // through the local broadcast manager.
        startIntent.setAction("com.solrovia.garrabex.brivalor.load_failed");
        getLocalBroadcastManager().sendBroadcast(startIntent);
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        int albumCount = 0;
        // A missing ResultSet extra counts as zero results and leaves the saved set unchanged.
        AlbumDataSet searchResult = (AlbumDataSet) resultIntent.getSerializableExtra("ResultSet");
        if (searchResult == null) {
            return 0;
        }
        Album[] albums = searchResult.getAlbums();
        if (albums != null && albums.length > 0) {
            // Drop albums without available territories
            for (int i = 0; i < albums.length; i++) {
                if (albums[i].getAvailableTerritories() == null) {
                    // ArrayUtils.remove returns a new, shorter array, so i-- makes the next pass
                    // recheck the slot the following album moved into. Example: [A with null
                    // territories, B] becomes [B], and index 0 is checked again, which keeps B.
                    albums = ArrayUtils.remove(albums, i);
                    i--;
                }
            }
            searchResult.setAlbums(albums);
            if (searchResult.getSummary() != null) {
                // The summary total becomes the number of albums kept in this page, not the
                // service's total.
                searchResult.getSummary().setTotal(albums.length);
            }
        }
        if (getSavedAlbums() != null) {
            AlbumDataSet albumDataSet = new AlbumDataSet();
            // Appends this page after the albums already held; the merged set takes paging and
            // summary from the newest page.
            albumDataSet.setAlbums(ArrayUtils.addAll(getSavedAlbums().getAlbums(), searchResult.getAlbums()));
            albumDataSet.setPaging(searchResult.getPaging());
            albumDataSet.setSummary(searchResult.getSummary());
            setSavedAlbums(albumDataSet);
        } else {
            // With nothing saved yet, the received set itself becomes the saved set.
            setSavedAlbums(searchResult);
        }
        if (searchResult.getAlbums() != null) {
            // The count is of the filtered page only, not the accumulated list.
            albumCount = searchResult.getAlbums().length;
        }
        return albumCount;
    }

    // Subclasses fetch one page; a thrown BrivaLorException becomes an error broadcast with its code
    // and error.
    protected abstract AlbumDataSet fetchAlbums(int offset, int limit) throws BrivaLorException;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        // The inflated empty view must be a TextView or this cast throws; its text comes from the
        // subclass's getHeaderText resource.
        TextView emptyText = (TextView) emptyView;
        emptyText.setText(getHeaderText());
        return emptyView;
    }

    // String resource id shown in the empty view.
    protected abstract int getHeaderText();

    protected AlbumType getAlbumType() {
        // Subclasses override this to get rows keyed by artist name.
        return AlbumType.TYPE_ALBUMS;
    }

    @Override
    protected List toItemList(Object result) {
        // Builds one row per album, or an empty list for null input or no albums. The title is the
        // album name, the subtitle holds the small image URL and the payload holds the Album that
        // onListItemClick reads back.
        List items = new ArrayList();
        if (result != null) {
            AlbumDataSet response = (AlbumDataSet) result;
            Album[] albumsList = response.getAlbums();
            int albumsCount = (albumsList != null) ? albumsList.length : 0;
            if (albumsCount > 0) {
                for (Album album : albumsList) {
                    String albumId = album.getId();
                    String name = album.getName();
                    String artist = album.getArtist().getName();
                    String artworkUrl = ImageUtility.getImageUrl(album.getImages(), ImageSize.SMALL);
                    StringBuilder sb = new StringBuilder();
                    sb.append(" Album id = ").append(albumId).append(" \t AlbumImageURl = ").append(artworkUrl);
                    ListItemConfig item;
                    // Artist-album lists use the art-text-subtext layout with the artist name as
                    // key; the other types use plain art-text rows.
                    if (getAlbumType() == AlbumType.TYPE_ARTIST_ALBUMS) {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
                        item.setKey(artist);
                    } else {
                        item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
                    }
                    item.setTitle(name);
                    item.setSubtitle(artworkUrl);
                    item.setPayload(album);
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    protected Object getSavedResultSet() {
        // The base class gets the accumulated albums from the view model.
        return getSavedAlbums();
    }
    
    // Saving and restoring state do nothing here; loaded pages live in the BrivalorBrowseResults view
    // model.
    @Override
    protected void saveResultSet(Bundle savedState, String key) {
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String key) {
    }

    @Override
    protected Class getViewModelClass() {
        return BrivalorBrowseResults.class;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, final ListItemConfig item) {
        // Reads back the Album stored as payload in toItemList and broadcasts it with the
        // album_contents_fragment action.
        Album album = (Album) item.getPayload();
        Intent i = new Intent();
        i.setAction("com.solrovia.garrabex.brivalor.album_contents_fragment");
        i.putExtra("com.solrovia.garrabex.brivalor.extra.album", album);
        getLocalBroadcastManager().sendBroadcast(i);
    }

    protected AlbumDataSet getSavedAlbums() {
        // The cast holds because getViewModelClass returns BrivalorBrowseResults; albums are kept in
        // its albumResults field.
        return ((BrivalorBrowseResults)viewModel).albumResults;
    }

    // Replaces the saved set; getResultCount passes either the merged set or the first page.
    protected void setSavedAlbums(AlbumDataSet savedAlbums) {
        ((BrivalorBrowseResults)viewModel).albumResults = savedAlbums;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.listTheme;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // brivalorManager stays null until the fragment is attached.
        brivalorManager = BrivalorManager.getInstance();
    }
}
