/*
 * Loads artists one page at a time for a list screen and shows each as an art-and-text row. The
 * base list fragment gets an ArtistLoadTask from createBackgroundTask. That task calls the
 * subclass's fetchArtists and then broadcasts either the page with a NoMoreData flag or the error
 * code and Error. getResultCount reads the page back from that broadcast, and storeArtists appends
 * it to the artist set in the BrivalorBrowseResults view model, which getSavedResultSet returns.
 * Tapping a row broadcasts the chosen Artist under the launch_artist_contents_fragment action.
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
import com.solrovia.garrabex.sdk.brivalor.models.Artist;
import com.solrovia.garrabex.sdk.brivalor.models.ArtistDataSet;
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

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class ArtistListFragment extends MediaListFragment {

    // Singleton handle assigned in onAttach and open to subclasses.
    protected BrivalorManager brivalorManager;

    // One page load; the fetched set or the caught Error is kept in fields so deliverResult can
    // use it after the background step.
    private class ArtistLoadTask extends MediumPriorityAsyncTask {
        private ArtistDataSet result;
        private Error error;
        private int limit;
        /**
         * Window handed to fetchArtists, which takes offset first and limit second.
         */
        private final int offset;

        public ArtistLoadTask(int limit, int offset) {
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        protected void onPostExecute(Object errorCode) {
            // The Object here is the ErrorCode that loadData returned through doInBackground.
            deliverResult((ErrorCode) errorCode);
        }

        protected ErrorCode loadData(Void... params) {
            // Returns success unless fetchArtists throws; in that case the exception's enum and
            // Error are kept for the failure broadcast.
            ErrorCode retCode = ErrorCode.GARRABEX_BRIVALOR_SUCCESS;
            try {
                result = fetchArtists(offset, limit);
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
                Artist[] artists = result.getArtists();
                int artistCount = artists != null ? artists.length : 0;
                // NoMoreData is true for an empty page, for a summary total of 0, or when paging
                // offset plus page size equals the total. Example: offset 20, 20 artists and total
                // 40 gives true; offset 0 with the same page and total gives 20 != 40, so false.
                loadFinishedIntent.putExtra("NoMoreData", (artistCount == 0 || result.getSummary().getTotal() == 0 ||
                        (artistCount + result.getPaging().getOffset() == result.getSummary().getTotal())));
                getLocalBroadcastManager().sendBroadcast(loadFinishedIntent);
            } else {
                // Failure goes out under getStartAction with the ErrorCode and the Error stored by
                // loadData.
                Intent loadFinishedIntent = new Intent();
                loadFinishedIntent.setAction(getStartAction());
                loadFinishedIntent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", resultCode);
                loadFinishedIntent.putExtra("com.solrovia.garrabex.brivalor.error", error);
                getLocalBroadcastManager().sendBroadcast(loadFinishedIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadData((Void[]) params);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int limit, int offset) {
        // Arguments arrive as limit, offset and reach fetchArtists as offset, limit.
        return new ArtistLoadTask(limit, offset);
    }

    @Override
    protected int getDefaultLimit() {
        // Number of artists requested per page.
        return 20;
    }

    @Override
    protected void handleTaskStarted(Intent startIntent) {
        // Relabels the base class's intent with the load_failed action and sends it through the
        // local broadcast manager.
        startIntent.setAction("com.solrovia.garrabex.brivalor.load_failed");
        getLocalBroadcastManager().sendBroadcast(startIntent);
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        int artistCount = 0;
        // A missing ResultSet extra counts as zero results and stores nothing.
        ArtistDataSet searchResult = (ArtistDataSet) resultIntent.getSerializableExtra("ResultSet");
        if (searchResult == null) {
            return 0;
        }

        // The page is stored before counting, so the view model already holds it when the count
        // returns; nothing is filtered, so the count is the page's array length.
        storeArtists(searchResult);
        if (searchResult.getArtists() != null) {
            artistCount = searchResult.getArtists().length;
        }
        return artistCount;
    }

    private void storeArtists(ArtistDataSet searchResult) {
        // Appends the new page after the saved artists and takes paging and summary from the new
        // page; with nothing saved yet, the page itself is stored.
        if (getSavedArtists() != null) {
            ArtistDataSet artistDataSet = new ArtistDataSet();
            artistDataSet.setArtists(ArrayUtils.addAll(getSavedArtists().getArtists(), searchResult.getArtists()));
            artistDataSet.setPaging(searchResult.getPaging());
            artistDataSet.setSummary(searchResult.getSummary());
            setSavedArtists(artistDataSet);
        } else {
            setSavedArtists(searchResult);
        }
    }

    // Subclasses fetch one page; a thrown BrivaLorException becomes an error broadcast.
    protected abstract ArtistDataSet fetchArtists(int offset, int limit) throws BrivaLorException;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        // The inflated empty view must be a TextView or this cast throws; its text comes from the
        // subclass's getHeaderText resource.
        TextView emptyText = (TextView) emptyView;
        emptyText.setText(getHeaderText());
        return emptyView;
    }

    protected abstract int getHeaderText();

    @Override
    protected List toItemList(Object result) {
        // Makes one art-and-text row per artist, with the name as title, the small image URL as
        // subtitle and the Artist as payload. Null input or an empty array gives an empty list.
        List items = new ArrayList();
        if (result != null) {
            ArtistDataSet response = (ArtistDataSet) result;
            Artist[] artistList = response.getArtists();
            int artistCount = (artistList != null) ? artistList.length : 0;
            if (artistCount > 0) {
                for (Artist artist : artistList) {
                    String name = artist.getName();
                    String artistId = artist.getId();
                    String artworkUrl = ImageUtility.getImageUrl(artist.getImages(), ImageSize.SMALL);
                    StringBuilder sb = new StringBuilder();
                    sb.append(" Artist id = ").append(artistId).append(" \t ArtistImageURl = ").append(artworkUrl);
                    ListItemConfig item;
                    item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
                    item.setTitle(name);
                    item.setSubtitle(artworkUrl);
                    item.setPayload(artist);
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    protected Object getSavedResultSet() {
        // Returns the accumulated artists held in the view model.
        return getSavedArtists();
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
        // Rows without an Artist payload are ignored before the cast.
        if (item == null || item.getPayload() == null)
        {
            return;
        }

        Artist artist = (Artist) item.getPayload();
        Intent i = new Intent();
        i.setAction("com.solrovia.garrabex.brivalor.launch_artist_contents_fragment");
        i.putExtra("com.solrovia.garrabex.brivalor.extras.artist", artist);
        getLocalBroadcastManager().sendBroadcast(i);
    }

    private ArtistDataSet getSavedArtists() {
        // The cast holds because getViewModelClass returns BrivalorBrowseResults; artists are kept in
        // its artistResults field.
        return ((BrivalorBrowseResults)viewModel).artistResults;
    }

    // Replaces the saved artist set in the view model; storeArtists is its only caller here.
    private void setSavedArtists(ArtistDataSet savedAlbums) {
        ((BrivalorBrowseResults)viewModel).artistResults = savedAlbums;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.listTheme;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // brivalorManager stays null until the fragment is attached.
        brivalorManager = BrivalorManager.getInstance();    }
}
