/*
 * Shows the final results for a submitted query in the same category-grouped form as the
 * autocomplete list: one PandoraApi search per category type, with each non-empty category shown
 * as a header followed by its hits. The query, station token and add-variety flag are read from
 * arguments in onCreate. In add-variety mode, tapping a result starts PandoraAddVarietyTask
 * instead of the base click handling.
 */
package app.pandora.search;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.browse.PandoraCollectionFetchFragment;
import app.pandora.task.PandoraAddVarietyTask;
import app.ui.ListItemConfig;
import com.solrovia.garrabex.DefaultLayoutIds;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.models.Search;
import com.solrovia.garrabex.sdk.pandora.models.SearchDataSet;

import java.util.ArrayList;

public class SearchResultFragment extends PandoraCollectionFetchFragment {

    /**
     * Read from arguments in onCreate on every create, with no saved-state copy; it stays null
     * when the fragment has no arguments.
     */
    private String query;
    private String stationToken;
    private boolean addVariety;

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
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // Only PandoraCollection payloads start the task; other taps in add-variety mode do
        // nothing.
        if (addVariety) {
            if (item.getPayload() instanceof PandoraCollection) {
                new PandoraAddVarietyTask(getThemedContext(), getLocalBroadcastManager(), stationToken, ((PandoraCollection) item.getPayload()).getId()).execute(new Void[0]);
            }
        } else {
            super.onListItemClick(l, v, position, id, item);
        }
    }

    @Override
    protected CollectionDataSet fetchCollections(int[] collectionTypes, int[] categoryTypes, int lastValidPosition, int validSectionIndex, int start, int limit, PandoraException exception) {
        CollectionDataSet ds = new CollectionDataSet();
        String[] stationSearchCategory = getResources().getStringArray(DefaultLayoutIds.defaultLayoutId);
        ArrayList<PandoraCollection> data = new ArrayList<>();
        for (int j = categoryTypes.length, k = 0; k < j; k++) {
            int type = categoryTypes[k];
            // Every category is fetched with the same start and limit, so a page step moves
            // through all categories at once.
            SearchDataSet sds = PandoraApi.getInstance().search(query, new int[]{type}, start, limit, exception);
            if (sds.getSearches() != null && sds.getSearches().length > 0) {
                //first add the header
                PandoraCollection headerCollection = new PandoraCollection();
                headerCollection.setHeader(true);
                headerCollection.setName(stationSearchCategory[type]);
                headerCollection.setId(String.valueOf(type));
                data.add(headerCollection);
                for (Search search : sds.getSearches()) {
                    PandoraCollection pandoraCollection = new PandoraCollection();
                    pandoraCollection.setArt(search.getArt());
                    // Same naming precedence as the autocomplete list: example artist, then
                    // artist, then the bare name, as in "X by Y".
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
        // Reordering runs on the array from ds after all categories are flattened, so it sees
        // headers and hits together.
        PandoraApi.getInstance().reorderCollections(ds.getCollections());
        return ds;
    }

    @Override
    protected int getDefaultLimit() {
        return 5;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.pandora.final_search_result_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.pandora.final_search_result_success";
    }


    @Override
    protected String getDataKey() {
        return "SearchResultFragment";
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
            addVariety = args.getBoolean("com.solrovia.garrabex.pandora.extra.add_variety");
            stationToken = args.getString("com.solrovia.garrabex.pandora.extra.station_token");
            // Unlike in the autocomplete fragment, the query here comes from arguments even on
            // recreation, since no query is saved to the bundle.
            query = args.getString("com.solrovia.garrabex.pandora.extra.search_query");
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return "";
    }

}
