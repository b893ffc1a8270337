/*
 * Shows search results while the query is typed, in two capped sections. loadResults runs two
 * browse calls for the current query, non-podcast first and then podcast, and joins their results.
 * toItemList groups tracks and stations under headers, with at most five rows each plus a "more"
 * row. The query comes from the arguments, is replaced by submitSearch, and is saved to and
 * restored from the state Bundle alongside the result set.
 */
package bralavio.search;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.StringSelectListener;

import telretia.VtunerCommonResultSet;

import util.StringUtils;

import bralavio.BralavioListFragment;

import telretia.StationItem;
import telretia.TrackItem;
import telretia.BralavioException;

public class SearchResultFragment extends BralavioListFragment implements StringSelectListener {

    /**
     * Trimmed when set by submitSearch, but kept exactly as given when read from the arguments or
     * from saved state.
     */
    private String searchQuery;

    /*
     * Takes the found tracks and station items and creates the list to be displayed
     */
    private List buildSearchResultItems(ArrayList searchResults) {
        ArrayList<ListItemConfig> filteredSearchResultList = new ArrayList<>();
        ArrayList<TrackItem> foundTrackItems = new ArrayList<>();
        ArrayList<StationItem> foundStationItems = new ArrayList<>();

        /* Interested in just the tracks and stations */
        for (Object searchResult : searchResults) {
            if (searchResult instanceof TrackItem) {
                foundTrackItems.add((TrackItem) searchResult);
            } else if (searchResult instanceof StationItem) {
                foundStationItems.add((StationItem) searchResult);
            }
        }

        // Add tracks to the list if there were any found.
        if (!foundTrackItems.isEmpty()) {

            ListItemConfig filteredListSongItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            filteredListSongItem.setTitle(getString(com.solrovia.garrabex.StringResourceIds.tracksHeader)
                    .toUpperCase(Locale.getDefault()));
            filteredSearchResultList.add(filteredListSongItem);

            // count is the number of track rows already added. When a sixth track is reached, one
            // "more" row with a PodcastSearchMarker payload is added and the loop ends. So six or
            // more tracks give the header, five rows and the marker, while exactly five give no
            // marker.
            int count = 0;
            for (TrackItem trackItem : foundTrackItems) {

                if (count > 4) {
                    ListItemConfig browseMoreSongsItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    browseMoreSongsItem.setTitle(getString(com.solrovia.garrabex.StringResourceIds.moreLabel));
                    browseMoreSongsItem
                            .setHint(getString(com.solrovia.garrabex.StringResourceIds.moreLabel) + " " + getString(com.solrovia.garrabex.StringResourceIds.tracksHeader));
                    browseMoreSongsItem.setPayload(new PodcastSearchMarker());
                    filteredSearchResultList.add(browseMoreSongsItem);
                    break;
                } else {
                    ListItemConfig dataItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON);
                    // The same title rule as the full results list: only the title when there is
                    // no artist, otherwise the format string filled with artist and then title.
                    if(trackItem.getArtist() == null || StringUtils.isBlank(trackItem.getArtist())){
                        dataItem.setTitle(trackItem.getTitle());
                    }else{
                        dataItem.setTitle(String.format(getString(StringResourceIds.titleWithPrefixFormat), trackItem.getArtist(), trackItem.getTitle()));
                    }
                    dataItem.setKey(trackItem.getKey());
                    dataItem.setImageUrl(trackItem.getImageUrl());
                    dataItem.setPayload(trackItem);
                    filteredSearchResultList.add(dataItem);
                }
                count++;
            }
        }

        // Add stations if any were found.
        if (!foundStationItems.isEmpty()) {

            ListItemConfig filteredListTunesItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
            filteredListTunesItem.setTitle(getString(com.solrovia.garrabex.StringResourceIds.stationsHeader)
                    .toUpperCase(Locale.getDefault()));
            filteredSearchResultList.add(filteredListTunesItem);

            int count = 0;
            for (StationItem stationItem : foundStationItems) {

                // Same cap as for tracks: for example, seven stations give the header, five
                // station rows and one "more" row carrying a StationSearchMarker, and the last two
                // stations are not listed.
                if (count > 4) {
                    ListItemConfig moreStationsItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    moreStationsItem.setTitle(getString(com.solrovia.garrabex.StringResourceIds.moreLabel));
                    moreStationsItem.setHint(getString(com.solrovia.garrabex.StringResourceIds.moreLabel) + " "
                            + getString(com.solrovia.garrabex.StringResourceIds.stationsHeader));
                    moreStationsItem.setPayload(new StationSearchMarker());
                    filteredSearchResultList.add(moreStationsItem);
                    break;
                } else {
                    ListItemConfig dataItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    dataItem.setTitle(stationItem.getName());
                    dataItem.setPayload(stationItem);
                    filteredSearchResultList.add(dataItem);
                }
                count++;
            }
        }

        // Return the built list of results. Can be empty.
        return filteredSearchResultList;
    }

    @Override
    protected List toItemList(Object dataSet) {
        if (dataSet instanceof VtunerCommonResultSet) {
            VtunerCommonResultSet resultSet = (VtunerCommonResultSet) dataSet;
            return buildSearchResultItems(resultSet.getItems());
        } else {
            throw new IllegalStateException("getListDataSet invoked with a type other than VtunerCommonResultSet");
        }
    }

    @Override
    public String getSearchQuery() {
        return searchQuery;
    }

    /*
     * Restarts the search with the given query.
     */
    protected boolean submitSearch(final String query) {
        // query must not be null. An empty query or a false isAdded() returns false and changes
        // nothing. Length is checked before trimming, so "  " passes and becomes "".
        if (query.length() > 0 && isAdded()) {
            // Any running load is cancelled and the old result set cleared before reloading, so
            // the reload starts from the new query instead of reusing earlier results.
            cancelBackgroundTask();
            searchQuery = query.trim();
            setResultSet(null);
            reloadListView();
            return true;
        }
        return false;
    }

    @Override
    public void onStringSelected(String selectedString) {
        // Nothing to do here.
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.bralavio.search_result_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.bralavio.search_result_load_success";
    }

    @Override
    protected String getDataKey() {
        return "SearchResultFragment";
    }

    @Override
    protected void restoreResultSet(Bundle argument, String key) {
        // The query is restored before the superclass restores the results; saveResultSet writes
        // it under the same key that the fragment arguments use.
        searchQuery = argument.getString("com.solrovia.garrabex.bralavio.extras.search_query");
        super.restoreResultSet(argument, key);
    }

    @Override
    protected void saveResultSet(Bundle argument, String key) {
        argument.putString("com.solrovia.garrabex.bralavio.extras.search_query", searchQuery);
        super.saveResultSet(argument, key);
    }

    @Override
    protected int getMenuResId() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the query stays null until submitSearch or a state restore sets it.
        if (arguments != null) {
            searchQuery = arguments.getString("com.solrovia.garrabex.bralavio.extras.search_query");
        }
    }

    @Override
    protected String getHeaderText() {
        return getString(StringResourceIds.searchResultsTitle);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.searchTitle);
    }

    @Override
    protected ArrayList loadResults() throws BralavioException {
        // Non-podcast results come first, then podcast results. A BralavioException from either call
        // aborts the whole load.
        ArrayList searchResults = new ArrayList<>();

        searchResults.addAll(mSessionManager.browse(searchQuery, false));

        searchResults.addAll(mSessionManager.browse(searchQuery, true));

        return searchResults;
    }

}
