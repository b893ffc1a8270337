/*
 * Shows as-you-type station search results as a list of category headers, each followed by its
 * matches. updateQuery clears the list, drops any pending search and schedules a new one 100 ms
 * later on a main-looper handler, so a burst of typing causes one reload. That reload clears the
 * cached collection data and refetches through fetchCollections. In add-variety mode a tap starts
 * PandoraAddVarietyTask for the station token instead of the base click handling. The query
 * survives recreation through the saved state bundle.
 */
package app.pandora.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import app.browse.PandoraCollectionFetchFragment;
import app.pandora.models.PandoraCollectionData;
import app.pandora.task.PandoraAddVarietyTask;
import app.ui.ListItemConfig;
import com.solrovia.garrabex.DefaultLayoutIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.models.Search;
import com.solrovia.garrabex.sdk.pandora.models.SearchDataSet;

import java.util.ArrayList;

public class AutoCompleteSearchResultFragment extends PandoraCollectionFetchFragment {

    /**
     * The current search text. It is set from arguments on first create, from the saved bundle on
     * recreation, and by updateQuery.
     */
    private String query;
    /**
     * Token of the station that a tapped result is added to in add-variety mode; read from
     * arguments in onCreate.
     */
    private String stationToken;
    /**
     * When true, taps add variety to a station, and isArtistTrackOnly reports true to the base.
     */
    private boolean addVariety;
    private String placeholderText;
    // new queries are debounced: a pending search is removed and scheduled again 100 ms later
    private Runnable pendingSearch;
    /**
     * Created in onCreate on the main looper; cancelPendingSearch and schedulePendingSearch need
     * it to be non-null.
     */
    private Handler handler;

    @Override
    protected String getSearchQuery() {
        return query;
    }

    @Override
    protected boolean isArtistTrackOnly() {
        return addVariety;
    }

    @Override
    protected boolean isStationListMode() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setFooterDividersEnabled(false);
        getListView().setHeaderDividersEnabled(false);
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // In add-variety mode, a tap starts the task only when the payload is a PandoraCollection.
        // Other taps do nothing and never reach the base handler.
        if (addVariety) {
            if (item.getPayload() instanceof PandoraCollection) {
                new PandoraAddVarietyTask(getThemedContext(), getLocalBroadcastManager(), stationToken, ((PandoraCollection) item.getPayload()).getId()).execute(new Void[0]);
            }
        } else {
            super.onListItemClick(l, v, position, id, item);
        }
    }

    private void cancelPendingSearch() {
        // Removing the callback and nulling the field together let schedulePendingSearch post a
        // fresh runnable next time.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
    }

    private void schedulePendingSearch() {
        // Nothing new is posted while a search is pending. updateQuery cancels first, so each of
        // its calls ends with exactly one pending runnable.
        if (pendingSearch == null) {
            pendingSearch = new Runnable() {
                @Override
                public void run() {
                    // The reload is skipped when getView() returns null. It runs on the main looper
                    // because the handler is built on it in onCreate.
                    if (getView() != null) {
                        // drop the previous result before reloading
                        ((PandoraCollectionData) viewModel).collectionDataSet = null;
                        reloadListView();
                    }
                }
            };
            // Example: keystrokes at 0, 60 and 120 ms each cancel the previous runnable, so only
            // the one posted at 120 ms runs, at 220 ms.
            handler.postDelayed(pendingSearch, 100);
        }
    }

    @Override
    protected int getDefaultLimit() {
        return 5;
    }

    @Override
    protected CollectionDataSet fetchCollections(int[] collectionTypes, int[] categoryTypes, int allCollections, int validSectionIndex, int start, int limit, PandoraException exception) {
        CollectionDataSet ds = new CollectionDataSet();
        String[] stationSearchCategory = getResources().getStringArray(DefaultLayoutIds.defaultLayoutId);
        ArrayList<PandoraCollection> data = new ArrayList<>();
        int p;
        for (int i = categoryTypes.length, j = 0; j < i; j++) {
            p = categoryTypes[j];
            SearchDataSet sds = PandoraApi.getInstance().search(query, new int[]{p}, start, limit, exception);
            if (sds.getSearches() != null && sds.getSearches().length > 0) {
                //first add the header
                PandoraCollection headerCollection = new PandoraCollection();
                headerCollection.setHeader(true);
                headerCollection.setName(stationSearchCategory[p]);
                headerCollection.setId(String.valueOf(p));
                data.add(headerCollection);
                for (Search search : sds.getSearches()) {
                    PandoraCollection pandoraCollection = new PandoraCollection();
                    pandoraCollection.setArt(search.getArt());
                    // Name precedence is the first example artist, then the search's artist, else
                    // the bare name; for example, name X with example artist Y becomes "X by Y".
                    if (search.getExampleArtistData() != null && search.getExampleArtistData().length > 0) {
                        pandoraCollection.setName(search.getName() + " by " + search.getExampleArtistData()[0].getName());
                    } else if (search.getArtist() != null && search.getArtist().getName() != null) {
                        pandoraCollection.setName(search.getName() + " by " + search.getArtist().getName());
                    } else {
                        pandoraCollection.setName(search.getName());
                    }
                    pandoraCollection.setId(search.getId());
                    pandoraCollection.setSkippedTracks(0);
                    data.add(pandoraCollection);
                }
            }
        }
        ds.addCollections(data.toArray(new PandoraCollection[data.size()]));
        PandoraApi.getInstance().reorderCollections(ds.getCollections());
        return ds;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.pandora.autocomplete_search_result_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.pandora.autocomplete_search_result_success";
    }

    @Override
    protected String getDataKey() {
        return "AutoCompleteSearchResultFragment";
    }

    public void updateQuery(String query) {
        // An empty query is ignored, leaving the current list and any pending search as they are.
        // PandoraSearchFragment navigates back instead of passing empty text here.
        if (query.length() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("=============PANDORA============");
            stringBuilder.append("Inside re query");
            stringBuilder.append("()");
            stringBuilder.append("=====");
            stringBuilder.append("newText = ");
            stringBuilder.append(query);
            setItems2(new ArrayList());
            cancelPendingSearch();
            this.query = query;
            schedulePendingSearch();
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);
        query = savedInstanceState.getString("com.solrovia.garrabex.pandora.extra.search_query");
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Saved under the same extra key that onCreate reads from arguments. onCreate skips that
        // argument when savedInstanceState exists, so the restored query wins.
        outState.putString("com.solrovia.garrabex.pandora.extra.search_query", query);
        super.saveResultSet(outState, key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onCreate [");
        stringBuilder.append(this);
        stringBuilder.append("]");
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            Bundle args = getArguments();
            if (savedInstanceState == null) {
                query = args.getString("com.solrovia.garrabex.pandora.extra.search_query");
            }
            addVariety = args.getBoolean("com.solrovia.garrabex.pandora.extra.add_variety");
            stationToken = args.getString("com.solrovia.garrabex.pandora.extra.station_token");
        }
        handler = new Handler(Looper.getMainLooper());
        placeholderText = getString(StringResourceIds.searchPlaceholderText);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here drops any reload still waiting on the handler when the view is torn
        // down.
        cancelPendingSearch();
        super.onDestroyView();
    }

    @Override
    protected CharSequence getSubtitle() {
        return "";
    }
}
