/*
 * Shows the predictive track results for one query as a track list with source type SEARCH. The
 * query starts as the search_query argument read in onCreate and is replaced by submitQuery, which
 * cancels the running load, empties the result set and reloads the list. The current query is also
 * put into the listener handle, and player listeners are registered only while the fragment's menu
 * is visible.
 */
package rhapsody.search;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.rhapsody.TrackListFragment;
import app.rhapsody.favorites.ContainerParameter;
import app.rhapsody.favorites.ContentType;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

/**
 * {@link app.rhapsody.TrackListFragment} displaying predictive track search results for the currently applied query.
 */
public class PredictiveTracksSearchResultFragment extends TrackListFragment implements SearchQueryListener {

    //region TrackListFragment methods
    @Override
    protected ContentType getSourceType() {
        return ContentType.SEARCH;
    }

    @Override
    protected int getListLayoutId() {
        return ResourceIdsSetOne.tracks_list_layout;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The layout's root must be a TextView, because it is cast directly to set the empty-list
        // text; it is inflated with no parent.
        View view = inflater.inflate(ResourceIdsSetOne.empty_view_layout, null, false);
        ((TextView) view).setText(StringResourceIds.empty_view_text);
        return view;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.search_pages_theme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.predictive_tracks_search_result_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.predictive_tracks_search_result_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyPredictiveTracksSearchResultsFragment";
    }
    //endregion

    //region SearchQueryListener methods
    @Override
    public void submitQuery(String query) {
        // An empty query leaves the current results and any running request untouched.
        if (query.length() > 0) {
            // Cancel any previous requests, if they were currently in progress
            cancelBackgroundTask();

            // Reset query and indicate that search result are currently empty
            this.query = query;
            // The result set is nulled before reloadListView, so the reload starts from no results
            // for the new query.
            setResultSet(null);

            // Reload list
            reloadListView();
        }
    }
    //endregion


    //region RefreshableListFragment methods
    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        new StringBuilder().append("setMenuVisibility this [").append(this).append("], visible: ").append(menuVisible);
        super.setMenuVisibility(menuVisible);
        // When both player objects exist, a visible tab refreshes its list and registers for the
        // active zone, and a hidden one removes its listener for that zone; if either is null only
        // the listening flag changes.
        listening = menuVisible;

        if ((playerManager != null) && (playerController != null)) {
            if (menuVisible) {
                refreshList(false);
                playerManager.registerZoneListener(this, playerController.getActiveZone());
            } else {
                playerManager.removeMetadataListenerForZone(this,playerController.getActiveZone());
            }
        }
    }

    @Override
    protected Object getListenerHandle() {
        ContainerParameter parameter = (ContainerParameter) super.getListenerHandle();
        // The superclass handle must be a ContainerParameter; it carries the current query, which
        // is null if no argument supplied one and submitQuery has not yet run.
        parameter.setParameter(query);
        return parameter;
    }
    //endregion


    //region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);
        BaseBundle args = getArguments();
        // Without arguments the query stays null until submitQuery sets it.
        if (args != null) {
            query = args.getString("com.solrovia.garrabex.rhapsody.extra.search_query");
        }
    }
    //endregion


    //region Context specific members
    /**
     * Current query that should be used to perform search.
     */
    private String query;
    //endregion
}
