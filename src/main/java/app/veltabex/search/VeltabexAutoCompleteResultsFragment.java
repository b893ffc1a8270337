/*
 * Auto-complete result list for a Veltabex query. The query first comes from the fragment
 * arguments in onCreate, is replaced through setSearchQuery as the user types, and is saved and
 * restored with the result set. getTaskData adds it to the base class's request parameters.
 * fetchSearchResults runs a catalog search with the given limit and offset and wraps the result in
 * a MultiSectionDataSet.
 */
package app.veltabex.search;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.MultiSectionDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

import app.veltabex.ui.RequestParameters;

/**
 * Shows the auto-complete search results for a Veltabex search query.
 */
public class VeltabexAutoCompleteResultsFragment extends AbsMultiSectionFragment
{
    /**
     * Current query; null until onCreate finds it in the arguments or a state restore supplies it.
     */
    private String searchQuery;

    @Override
    protected String getResultAction()
    {
        return "com.solrovia.garrabex.veltabex.autocomplete_search_success";
    }

    @Override
    protected String getDataKey()
    {
        return "AutoCompleteSearchResultsFragment";
    }

    @Override
    protected int getHeaderTextRes()
    {
        return StringResourceIds.autoCompleteHeader;
    }

    @Override
    public String getSearchQuery()
    {
        return searchQuery;
    }

    /**
     * An empty string is ignored, so the old query and results are kept. Otherwise the running
     * background task is cancelled before the query changes, and the reload runs for the new text.
     * A null argument throws NullPointerException.
     */
    public void setSearchQuery(String searchQuery)
    {
        if (searchQuery.length() > 0)
        {
            cancelBackgroundTask();
            this.searchQuery = searchQuery;
            reloadListView();
        }
    }

    @Override
    protected String getStartAction()
    {
        return "com.solrovia.garrabex.veltabex.autocomplete_search_failure";
    }

    @Override
    protected boolean isSectionHeaderAction()
    {
        return true;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key)
    {
        // Reads the query under the same SearchQuery key that saveResultSet writes, before the
        // base class restores its own data.
        searchQuery = savedInstanceState.getString("SearchQuery");
        super.restoreResultSet(savedInstanceState, key);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key)
    {
        outState.putString("SearchQuery", searchQuery);
        super.saveResultSet(outState, key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String prefix = "onCreate [";
        new StringBuilder().append(prefix).append(this).append("]");

        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            Bundle b = getArguments();
            // Same key that VeltabexSearchFragment uses when it builds this fragment.
            searchQuery = b.getString("com.solrovia.garrabex.veltabex.extra.search_query");
        }
    }

    @Override
    public MultiSectionDataSet fetchSearchResults(VeltabexManager veltabexManager, int tracksLimit, int tracksOffset, Object extra) throws VeltabexException
    {
        MultiSectionDataSet dataSet = new MultiSectionDataSet();

        // A Bundle extra supplies the query under the search query key. Any other value becomes
        // the query through String.valueOf, so a null extra searches for the text "null".
        if (extra instanceof Bundle)
        {
            Bundle args = (Bundle) extra;
            dataSet.setSearchDataSet(veltabexManager.searchCatalog(args.getString("com.solrovia.garrabex.veltabex.extra.search_query"), tracksLimit, tracksOffset));

        }
        else
        {
            dataSet.setSearchDataSet(veltabexManager.searchCatalog(String.valueOf(extra), tracksLimit, tracksOffset));
        }

        return dataSet;
    }

    @Override
    protected Object getTaskData()
    {
        // Assumes the base class returns RequestParameters; any other type throws
        // ClassCastException here.
        RequestParameters args = (RequestParameters) super.getTaskData();
        args.setParameter(searchQuery);
        return args;
    }

    @Override
    protected CharSequence getSubtitle()
    {
        // Shows the query in double quotes, for example "jazz"; a null query appears as "null" in
        // quotes.
        return (new StringBuilder().append("\"").append(searchQuery).append("\"")).toString();
    }
}
