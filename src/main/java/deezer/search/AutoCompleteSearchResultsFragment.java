/*
 * Lists track titles that match the text typed so far and turns a tapped title into a full search.
 * The base list fragment starts a SearchTask, which calls DeezerServiceFacade.getTracksBySearch
 * off the main thread and announces the outcome by local broadcast. getResultCount takes the data
 * set from the success broadcast, and toItemList turns it into text rows. SearchFragment calls
 * updateSearchQuery as the user types.
 */
package deezer.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerSearchCategory;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;

public class AutoCompleteSearchResultsFragment extends MediaListFragment {

    private String searchQuery;

    /**
     * The last track data set received by broadcast. It is null until one arrives, and
     * updateSearchQuery sets it back to null.
     */
    private TrackDataSet results;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        ((TextView) view).setText(getString(StringResourceIds.autocomplete_no_results));
        return view;
    }

    /**
     * Builds one text row per non-null track, titled with the track title and carrying the Track
     * as payload so onListItemClick can read it back. Any other result type, or a null track list,
     * gives an empty list.
     */
    @Override
    protected List toItemList(Object resultSet) {
        List<ListItemConfig> list = new ArrayList<>();

        if (resultSet instanceof TrackDataSet) {
            TrackDataSet dataSet = (TrackDataSet) resultSet;
            List<Track> tracks = dataSet.getTracks();
            if (tracks != null) {
                for (Track track : tracks) {
                    if (track != null) {
                        ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                        config.setTitle(track.getTitle());
                        config.setPayload(track);
                        list.add(config);
                    }
                }
            }
        }

        return list;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /**
     * A tap only acts when the parent is a SearchFragment and the row holds a Track. The parent
     * then runs a full search for the track title, with the tracks category as the filter.
     */
    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig config) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SearchFragment) {
            if (config.getPayload() instanceof Track) {
                Track track = (Track) config.getPayload();
                ((SearchFragment) parentFragment).performSearch(track.getTitle(), String.valueOf(DeezerSearchCategory.TRACKS));
            }
        }
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int pageIndex, int pageSize) {
        return new SearchTask();
    }

    @Override
    protected Object getSavedResultSet() {
        return results;
    }

    @Override
    protected int getDefaultLimit() {
        return 0;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer_theme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.autocomplete_search_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.autocomplete_search_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerAutoCompleteSearchResultsFragment";
    }

    /**
     * Runs the autocomplete request in the background and reports back on the main thread.
     * doInBackground calls searchTracks, and onPostExecute passes the returned code to
     * publishResult.
     */
    public class SearchTask extends MediumPriorityAsyncTask {

        /**
         * This is the task's own result, separate from the fragment's results field. The
         * fragment's field is set only when the success broadcast reaches getResultCount.
         */
        private TrackDataSet results;

        @Override
        protected void onPostExecute(Object resultObject) {
            DeezerErrorCode status = (DeezerErrorCode) resultObject;
            publishResult(status);
        }

        protected DeezerErrorCode searchTracks(Void... voids) {
            DeezerErrorCode code = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;

            try {
                results = DeezerServiceFacade.getInstance().getTracksBySearch(searchQuery);
            } catch (DeezerException e) {
                // A DeezerException becomes its error code, so the failure is reported by
                // broadcast rather than thrown.
                code = e.getErrorEnum();
            }

            return code;
        }

        protected void publishResult(DeezerErrorCode errorCode) {
            if (errorCode == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", results);
                // NoMoreData is true because the search has a single page.
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Failures are broadcast under the action from getStartAction, with the error code
                // as an extra.
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", errorCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return searchTracks((Void[]) objects);
        }
    }

    public void updateSearchQuery(String searchQuery) {
        // An empty query is ignored, leaving the current rows and results in place.
        if (searchQuery.length() > 0) {
            setItems2(new ArrayList());

            this.searchQuery = searchQuery;
            // Cleared so that getSavedResultSet no longer returns the previous query's tracks.
            results = null;

            reloadListView();
        }
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        Toast.makeText(getThemedContext(), getString(StringResourceIds.load_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent) {
        int result = 0;
        // Stores the received set so it can be saved with the instance state. The count is its
        // number of tracks, or 0 when the broadcast carries no set.
        results = (TrackDataSet) intent.getSerializableExtra("ResultSet");

        if (results != null) {
            result = results.getTracks().size();
        }
        return result;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataKey) {
        results = (TrackDataSet) savedInstanceState.getSerializable(dataKey);

    }

    @Override
    protected void saveResultSet(Bundle outState, String dataKey) {
        outState.putSerializable(dataKey, results);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.garrabex.deezer.extra.search_query");
        }
    }
}
