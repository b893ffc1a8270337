/*
 * Shows the complete result list for one search query. onCreate reads the query text and a podcast
 * flag from the fragment arguments, and loadResults passes both to the session manager's search
 * call. toItemList then turns the returned result set into list rows. The header shows a fixed
 * title, and the subtitle repeats the query.
 */
package bralavio.search;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;

import telretia.VtunerCommonResultSet;

import util.StringUtils;

import bralavio.BralavioListFragment;

import telretia.StationItem;
import telretia.TrackItem;
import telretia.BralavioException;

public class FullSearchResultFragment extends BralavioListFragment {

    /**
     * Set only in onCreate from the arguments; it stays null when there are no arguments and is
     * passed to search as it is.
     */
    private String searchQuery;
    /**
     * False when the arguments lack the flag, because Bundle.getBoolean returns false for a
     * missing key.
     */
    private boolean isPodcast;

    @Override
    protected List toItemList(Object dataSet) {
        ArrayList<ListItemConfig> searchResultList = new ArrayList<>();

        if (dataSet instanceof VtunerCommonResultSet) {
            VtunerCommonResultSet resultSet = (VtunerCommonResultSet) dataSet;

            // Rows keep the result set's order; items that are neither TrackItem nor StationItem
            // are skipped, so the list can be shorter than the result set.
            for (Object resultItem : resultSet.getItems()) {
                if (resultItem instanceof TrackItem) {
                    ListItemConfig dataItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON);
                    TrackItem trackItem = (TrackItem) resultItem;

                    // With a null or blank artist only the title is shown; otherwise the format
                    // string gets the artist as its first argument and the title as its second.
                    if(trackItem.getArtist() == null || StringUtils.isBlank(trackItem.getArtist())){
                        dataItem.setTitle(trackItem.getTitle());
                    }else{
                        dataItem.setTitle(String.format(getString(StringResourceIds.titleWithPrefixFormat), trackItem.getArtist(), trackItem.getTitle()));
                    }
                    dataItem.setKey(trackItem.getKey());
                    dataItem.setImageUrl(trackItem.getImageUrl());
                    // The item itself is kept as payload so later handling can use the track
                    // rather than its display text.
                    dataItem.setPayload(trackItem);
                    searchResultList.add(dataItem);
                } else if (resultItem instanceof StationItem) {
                    ListItemConfig dataItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    StationItem stationItem = (StationItem) resultItem;
                    dataItem.setTitle(stationItem.getName());
                    dataItem.setPayload(stationItem);
                    searchResultList.add(dataItem);
                }
            }
        } else {
            // Any other data set type ends here with an exception instead of an empty list.
            throw new IllegalStateException("getListDataSet invoked with a type other than VtunerCommonResultSet");
        }
        return searchResultList;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.bralavio.full_search_result_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.bralavio.full_search_result_load_success";
    }

    @Override
    protected String getDataKey() {
        return "FullSearchResultFragment";
    }

    @Override
    protected int getMenuResId() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            searchQuery = arguments.getString("com.solrovia.garrabex.bralavio.extras.search_query");
            isPodcast = arguments.getBoolean("com.solrovia.garrabex.bralavio.extras.is_podcast");
        }
    }

    @Override
    protected String getHeaderText() {
        return getString(StringResourceIds.fullSearchResultsTitle);
    }

    @Override
    protected CharSequence getSubtitle() {
        return searchQuery;
    }

    @Override
    protected ArrayList loadResults() throws BralavioException {
        // The result of search must be an ArrayList instance for this cast to succeed.
        return (ArrayList) mSessionManager.search(searchQuery, isPodcast);
    }

}
