/*
 * Shows multi-section catalog search results for a query given in the fragment arguments. The
 * query is read in onCreate and kept across state saves under its own key, alongside the base
 * class's result set. getTaskData attaches it to the base task parameters, and the subtitle shows
 * it in quotes. fetchSearchResults runs the catalog search for one page and wraps the result in a
 * MultiSectionDataSet.
 */
package app.veltabex.search;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.MultiSectionDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import app.veltabex.ui.RequestParameters;

public class VeltabexSearchResultFragment extends AbsMultiSectionFragment {

    private String query;

    @Override
    protected int getHeaderTextRes() {
        return StringResourceIds.search_results_header;
    }

    @Override
    public String getSearchQuery() {
        return query;
    }

    @Override
    protected boolean isSectionHeaderAction() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.search_result_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.search_result_success";
    }

    @Override
    protected String getDataKey() {
        return "VeltabexSearchResultFragment";
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String key) {
        // The query is restored first, so it is already set when super.restoreResultSet runs.
        query = savedState.getString("SearchQuery");
        super.restoreResultSet(savedState, key);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Saved under a fixed key that does not depend on the key the base class passes in.
        outState.putString("SearchQuery", query);
        super.saveResultSet(outState, key);
    }

    //-----------------------------------------
    //  Fragment Lifecycle
    //-----------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            // When there are no arguments, the query keeps whatever value it already had.
            query = args.getString("com.solrovia.garrabex.veltabex.extra.search_query");
        }
    }

    @Override
    public MultiSectionDataSet fetchSearchResults(VeltabexManager veltabexManager, int offset, int limit,
              Object data) throws VeltabexException {
        MultiSectionDataSet mediaDataSet = new MultiSectionDataSet();
        // A Bundle supplies the query under the same extra key that the arguments use.
        if (data instanceof Bundle) {
            String query = ((Bundle) data).getString("com.solrovia.garrabex.veltabex.extra.search_query");
            mediaDataSet.setSearchDataSet(veltabexManager.searchCatalog(query, offset, limit));

        } else {
            // Any other object is converted with String.valueOf, so null becomes the text "null"
            // and any other object becomes its toString result.
            mediaDataSet.setSearchDataSet(
                    veltabexManager.searchCatalog(String.valueOf(data), offset, limit));
        }
        return mediaDataSet;
    }

    @Override
    protected Object getTaskData() {
        // This assumes the base class returns a RequestParameters, since the cast fails otherwise.
        // The query is set on that same object before it is returned.
        RequestParameters params = (RequestParameters) super.getTaskData();
        params.setParameter(query);
        return params;
    }

    @Override
    protected CharSequence getSubtitle() {
        return "\"" + query + "\"";
    }
}
