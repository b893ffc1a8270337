package app.tidal.artist;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.tidal.AlbumFilter;
import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalException;

import search2.SearchMenuFragment;

/**
 * Lists one album category for an artist. The category comes from the filter extra set by the
 * artist page intents: ALBUMS, EPS_AND_SINGLES or COMPILATIONS.
 */
public class ArtistAlbumsFragment extends SearchMenuFragment {

    private long artistId;
    private String artistName;
    private AlbumFilter filterType;



    /**
     * Check if we should use the activity's action bar
     */
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    /**
     * Used to build the start action name
     *
     * @return A String object
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.artist_albums_fail";
    }

    /**
     * Used to build the result action name
     *
     * @return A String object
     */
    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.artist_albums_success";
    }

    /**
     * Used to build the fetch data key name
     *
     * @return A String object
     */
    @Override
    protected String getDataKey() {
        return "TidalArtistsTracksFragment";
    }

    /**
     * Used to fetch the albums
     *
     * @param offset   An int object
     * @param limit    An int object
     * @return An AlbumResultSet object
     * @throws TidalException
     */
    @Override
    protected AlbumResultSet fetchAlbums(int offset, int limit) throws TidalException {
        // filterType is null if the arguments carried no filter extra.
        return tidalManager.getArtistAlbums(artistId,
            filterType,
            offset, limit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // Arguments are required here: a missing Bundle throws NullPointerException, and a missing
        // id reads as 0.
        artistId = extras.getLong("com.solrovia.garrabex.tidal.extra.artist_id");
        artistName = extras.getString("com.solrovia.garrabex.tidal.extra.artist_name");
        filterType = (AlbumFilter) extras.getSerializable("com.solrovia.garrabex.tidal.extra.artist_filter_url");
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }
}
