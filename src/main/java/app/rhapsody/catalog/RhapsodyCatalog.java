/*
 * Holds catalog results for a list view: a raw list of entries plus one public field per kind of
 * result set (artists, albums, genres, posts, tracks, playlists, stations), which callers assign
 * and read directly because the class declares no methods.
 */
package app.rhapsody.catalog;

import com.solrovia.garrabex.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyGenreResultSet;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyPostsResultSet;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyStationResultSet;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.PlaylistDataSet;

import java.util.ArrayList;

import app.ui.ListViewModel;

public class RhapsodyCatalog extends ListViewModel {
    /**
     * Raw list, so the element type is not checked at compile time.
     */
    public ArrayList entries;
    public ArtistDataSet artists;
    public AlbumDataSet albums;
    public RhapsodyAlbumResultSet albumResults;
    public RhapsodyGenreResultSet genreResults;
    public RhapsodyPostsResultSet postsResults;
    public RhapsodyTrackResultSet trackResults;
    public PlaylistDataSet playlists;
    public RhapsodyStationResultSet stationResults;
}
