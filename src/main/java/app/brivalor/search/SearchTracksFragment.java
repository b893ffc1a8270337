/*
 * Shows track results for a search query passed in the fragment arguments, along with any track
 * set already loaded and passed in those arguments. Instead of loading tracks itself, it writes
 * the query and that preloaded set onto the load parameter built by the parent track list. It
 * selects the SEARCH tracks provider and uses the query as the subtitle.
 */
package app.brivalor.search;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;

import app.brivalor.lists.BrivaLorTrackListFragment;
import app.brivalor.lists.TrackLoadParameter;
import app.brivalor.lists.TracksProviderType;

/**
 * Displays BRIVALOR search track results.
 *
 */
public class SearchTracksFragment extends BrivaLorTrackListFragment {

    private String searchQuery;
    private TrackDataSet trackDataSet;



    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.search_tracks_failed";
    }



    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.search_tracks_success";
    }



    @Override
    protected String getDataKey() {
        return "SearchTracksFragment";
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Without arguments the query and preloaded set remain null and are passed on as null in
        // the load parameter.
        if(b != null) {
            searchQuery = b.getString("com.solrovia.garrabex.brivalor.extra.search_query");
            trackDataSet = (TrackDataSet)b.getSerializable("ResultSet");
        }
    }



    @Override
    protected Object getLoadParameter(){
        // Relies on the parent building a TrackLoadParameter; the query and preloaded tracks are
        // set on that same object before it is returned.
        TrackLoadParameter param = (TrackLoadParameter) super.getLoadParameter();
        param.setParameter(searchQuery);
        param.setTrackDataSet(trackDataSet);
        return param;
    }


    @Override
    public int getHeaderText() {
        return StringResourceIds.searchResultsText;
    }



    @Override
    protected TracksProviderType getTracksProvider() {
        return TracksProviderType.SEARCH;
    }


    @Override
    protected CharSequence getSubtitle() {
        return searchQuery;
    }
}
