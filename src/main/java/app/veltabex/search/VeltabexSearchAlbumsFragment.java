/*
 * Album results for a Veltabex search. onCreate takes the query from the fragment arguments. Each
 * page the base list requests is then fetched through veltabexService.getAlbums with that query,
 * the page size and the offset.
 */
package app.veltabex.search;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

import app.veltabex.ui.VeltabexAlbumListFragment;

public class VeltabexSearchAlbumsFragment extends VeltabexAlbumListFragment
{
    /**
     * Null when the fragment has no arguments or the extra is absent; the null is then passed to
     * getAlbums and shown as "null" in the subtitle.
     */
    private String searchQuery;

    @Override
    protected String getResultAction()
    {
        return "com.solrovia.garrabex.veltabex.ui.search.albums_success";
    }

    @Override
    protected String getDataKey()
    {
        return "SearchAlbumsFragment";
    }

    @Override
    protected String getStartAction()
    {
        return "com.solrovia.garrabex.veltabex.ui.search.albums_failure";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            Bundle args = getArguments();
            searchQuery = args.getString("com.solrovia.garrabex.veltabex.extra.search_query");
        }
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    @Override
    protected AlbumDataSet fetchAlbums(int total, int offset) throws VeltabexException
    {
        return veltabexService.getAlbums(searchQuery, total, offset);
    }

    @Override
    protected CharSequence getSubtitle()
    {
        // Quoted query shown under the title, for example "blue" for the query blue.
        return (new StringBuilder().append("\"").append(searchQuery).append("\"")).toString();
    }
}
