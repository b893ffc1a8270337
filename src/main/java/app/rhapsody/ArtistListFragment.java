/*
 * Shows the user's library artists as a paged list, loading pages in the background and reporting
 * through local broadcasts. ArtistFetchTask asks the service for one page and broadcasts either
 * the result action, carrying the ArtistDataSet and a NoMoreData flag, or the start action,
 * carrying an error code. getResultCount appends each received page to the artists cached in the
 * RhapsodyCatalog view model. toItemList turns a set into artwork rows whose payload is the
 * ArtistData. Clicking a row broadcasts the artist's id and name to open that artist's albums.
 */
package app.rhapsody;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistData;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.rhapsody.catalog.RhapsodyCatalog;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;

/**
 * A fragment representing the list of artists in the user's library.
 */
public class ArtistListFragment extends MediaListFragment {

    /**
     * Set in onAttach and used by ArtistFetchTask, so the fragment must be attached before a fetch
     * runs.
     */
    protected RhapsodyService rhapsodyService;
    /**
     * Limits the header to one row per adapter fill. toItemList sets it and prepareAdapter clears
     * it.
     */
    private boolean headerAdded;

    @Override
    protected int getSecondaryLayoutId() {
        // no secondary items
        return -1;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View view = inflater.inflate(LayoutIds.empty_list_text, null, false);
        TextView t = (TextView) view;
        t.setText(StringResourceIds.no_artists);

        return view;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int i, long l, ListItemConfig selectedListItemTwoLine) {
        // Rows whose payload is not an ArtistData, such as a header, are ignored.
        if (selectedListItemTwoLine.getPayload() instanceof ArtistData) {
            ArtistData selectedRow = (ArtistData) selectedListItemTwoLine.getPayload();
            Intent intent = new Intent();
            // Only the artist's id and name are sent, not the ArtistData object.
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_id", selectedRow.getId());
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.artist_name", selectedRow.getName());
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
            intent.setAction("com.solrovia.garrabex.rhapsody.artists_all_albums_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int pageSize, int startIndex) {
        return new ArtistFetchTask(pageSize, startIndex);
    }

    @Override
    protected Object getSavedResultSet() {
        // This is the same view model field read and written through getCachedArtists and
        // setCachedArtists.
        return ((RhapsodyCatalog) viewModel).artists;
    }

    @Override
    protected int getDefaultLimit() {
        // The page size used when no other limit is given.
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.artists_style;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_artist_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.user_library_artist_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyArtistsFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return RhapsodyCatalog.class;
    }

    @Override
    protected void prepareAdapter() {
        // Clears the header flag so a new adapter fill can add the header again.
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
        // An intent without an ArtistDataSet extra counts as zero and leaves the cache unchanged.
        if (notifyIntent.getSerializableExtra("ResultSet") instanceof ArtistDataSet) {
            ArtistDataSet results = (ArtistDataSet) notifyIntent.getSerializableExtra("ResultSet");
            if (getCachedArtists() != null) {
                // The merged set takes the new page's metadata, followed by the cached artists and
                // then this page. For example, 20 cached artists plus a 20-artist page leaves 40
                // cached, while this method returns 20.
                ArtistDataSet existingDataSet = new ArtistDataSet();
                existingDataSet.setMetaDataSet(results.getMetaDataSet());
                existingDataSet.setArtistData(ArrayUtils.concat(getCachedArtists().getArtistData(), results.getArtistData()));
                setCachedArtists(existingDataSet);
            } else {
                setCachedArtists(results);
            }

            // The count covers only this page.
            if (results.getArtistData() != null) {
                resultCount = results.getArtistData().length;
            }
        }
        return resultCount;
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String resultSetName) {

    }

    @Override
    public void onAttach(Context activity) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(activity);
        // The service is fetched on each attach, before any fetch task needs it.
        rhapsodyService = RhapsodyService.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle outState, String resultSetName) {

    }

    protected ArtistDataSet getCachedArtists() {
        return ((RhapsodyCatalog) viewModel).artists;
    }

    protected void setCachedArtists(ArtistDataSet resultSet) {
        ((RhapsodyCatalog) viewModel).artists = resultSet;
    }

    /**
     * Header text resource; subclasses can override it to change the title.
     */
    protected int getHeaderTextResId() {
        return StringResourceIds.artists_header;
    }

    /**
     * Return boolean indicating whether a header row should be added at the top of this list view
     *
     * @return true if a header should be added, false otherwise.
     */
    protected boolean isHeaderEnabled() {
        // Headers are off by default; a subclass has to override this to get one.
        return false;
    }

    @Override
    protected List toItemList(Object listItems) {
        List items = new ArrayList<>();
        // Any type other than ArtistDataSet, including null, throws instead of producing an empty
        // list.
        if (!(listItems instanceof ArtistDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyArtistResultSet");
        } else {
            ArtistData[] artists = ((ArtistDataSet) listItems).getArtistData();
            int artistCount = 0;

            if (artists != null) {
                artistCount = artists.length;
            }

            // A header is added only on the first non-empty page, and only when enabled.
            if (!headerAdded && (artistCount > 0) && isHeaderEnabled()) {
                //add header
                ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                String headerText = getResources().getString(getHeaderTextResId()).toUpperCase(Locale.getDefault());
                config.setTitle(headerText);
                config.setCheckable(false);
                items.add(config);
                headerAdded = true;
            }

            if (artists != null) {
                for (ArtistData a : artists) {

                    // Null entries in the array are skipped, so the list can hold fewer rows than
                    // the count used for the header check.
                    if (a != null) {
                        String artistName = a.getName();
                        String id = a.getId();

                        // Artist rows show artwork and a title only, with no subtitle and no
                        // context menu.
                        ListItemConfig artistListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
                        artistListItem.setTitle(artistName);
                        String imageURL = RhapsodyImageUrls.getImageUrl(id, RhapsodyImageUrls.ImageType.TYPE_ARTIST, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
                        artistListItem.setImageUrl(imageURL);
                        artistListItem.setPayload(a);
                        items.add(artistListItem);
                    }
                }
            }
        }
        return items;
    }

    // This class represents an asynchronous Rhapsody Artists Fetch Task used to
    // retrieve the user's library artists from the Rhapsody service

    private class ArtistFetchTask extends MediumPriorityAsyncTask {

        private final int pageSize;
        private final int startIndex;
        /**
         * Set by fetchArtists only when the service call succeeds; read afterwards by
         * deliverResult.
         */
        private ArtistDataSet artistDataSet;

        ArtistFetchTask(int pageSize, int startIndex) {
            this.pageSize = pageSize;
            this.startIndex = startIndex;
        }

        /**
         * Returns the success value, or the error value from a RhapsodyException, leaving
         * artistDataSet unassigned in that case.
         */
        protected RhapsodyErrorEnum fetchArtists(Void... params) {

            RhapsodyErrorEnum error = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                artistDataSet = rhapsodyService.getLibraryArtists(startIndex, pageSize);
            } catch (RhapsodyException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void deliverResult(RhapsodyErrorEnum error) {

            if (error == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent dscFragmentIntent = new Intent();
                dscFragmentIntent.setAction(getResultAction());
                // The ArtistDataSet is sent as is, which is the type getResultCount checks for.
                dscFragmentIntent.putExtra("ResultSet", artistDataSet);
                boolean noMoreData;

                int total = artistDataSet.getMetaDataSet().getTotalCount();
                // Unlike the album task, completion is judged from the server-reported offset plus
                // this page's count. For example, offset 20 plus 20 returned against a total of 45
                // gives 40 < 45, so NoMoreData is false.
                int returned = artistDataSet.getMetaDataSet().getQueryData().getOffset();
                returned += artistDataSet.getMetaDataSet().getReturnedCount();

                noMoreData = returned >= total;
                dscFragmentIntent.putExtra("NoMoreData", noMoreData);
                getLocalBroadcastManager().sendBroadcast(dscFragmentIntent);
            } else {
                final Intent intent = new Intent();
                intent.setAction(getStartAction());
                // The failure broadcast uses the start action and carries the error value.
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", error);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected void onPostExecute(Object parameters) {
            // The cast relies on doInBackground returning a RhapsodyErrorEnum.
            deliverResult((RhapsodyErrorEnum) parameters);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the fetch with the page size and start index stored in the task.
            return fetchArtists((Void[]) params);
        }
    }
}
