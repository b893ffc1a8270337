/*
 * Lists artist search results for a query passed in the fragment arguments, together with the
 * artist data set already fetched under "ResultSet". The first page comes straight from that data
 * set, and later pages are searched again with the artist scope through the inherited
 * brivalorManager. If the arguments are missing, query and data set stay null and the first page
 * is null.
 */
package app.brivalor.search;

import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;

import app.brivalor.lists.ArtistListFragment;

public class SearchArtistsFragment extends ArtistListFragment {

    private ArtistDataSet artistDataSet;
    private String query;


    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.search_artists_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.search_artists_success";
    }

    @Override
    protected String getDataKey() {
        return "SearchArtistsFragment";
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
            artistDataSet = (ArtistDataSet) args.getSerializable("ResultSet");
        }
    }

    /**
     * An offset of 0 returns the passed-in set without a network call. Any other offset searches
     * only artists, for example limit 20 at offset 20, and keeps just the artist part of the
     * result.
     */
    @Override
    protected ArtistDataSet fetchArtists(int limit, int offset) throws BrivaLorException {
        if (offset == 0) {
            return artistDataSet;
        } else {
            int[] scope = {BrivaLorConstants.SearchScope.ARTIST.ordinal()};
            return brivalorManager.search(query, scope, limit, offset).getArtistDataSet();
        }
    }
}
