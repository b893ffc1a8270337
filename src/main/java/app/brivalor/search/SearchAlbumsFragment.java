/*
 * Lists album search results for a query passed in the fragment arguments, together with the album
 * data set already fetched under "ResultSet". The first page comes straight from that data set,
 * and later pages are searched again with the album scope through the inherited brivalorManager.
 * If the arguments are missing, query and data set stay null and the first page is null.
 */
package app.brivalor.search;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;

import app.brivalor.lists.AlbumListFragment;

public class SearchAlbumsFragment extends AlbumListFragment {

    private AlbumDataSet albumDataSet;
    private String query;


    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.search_albums_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.search_albums_success";
    }

    @Override
    protected String getDataKey() {
        return "SearchAlbumsFragment";
    }

    @Override
    protected int getHeaderText() {
        return StringResourceIds.id;
    }

    @Override
    protected CharSequence getSubtitle() {
        return query;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            query = args.getString("com.solrovia.garrabex.brivalor.extra.search_query");
            albumDataSet = (AlbumDataSet) args.getSerializable("ResultSet");
        }
    }

    /**
     * An offset of 0 returns the passed-in set without a network call. Any other offset searches
     * only albums, for example limit 20 at offset 20, and keeps just the album part of the result.
     */
    @Override
    protected AlbumDataSet fetchAlbums(int limit, int offset) throws BrivaLorException {
        if (offset == 0) {
            return albumDataSet;
        } else {
            int[] scope = {BrivaLorConstants.SearchScope.ALBUM.ordinal()};
            return brivalorManager.search(query, scope, limit, offset).getAlbumDataSet();
        }
    }
}
