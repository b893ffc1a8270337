/*
 * Carries the results of a browse or search request to a list view. It holds a raw item list plus
 * one public field for each result kind: categories, search, stations, user stations, playlists,
 * albums, tracks and artists. Callers fill and read whichever fields apply.
 */
package app.brivalor.data;

import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.SearchDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;

import java.util.ArrayList;

import app.ui.ListViewModel;
import brivalor.StationCollection;

public class BrivalorBrowseResults extends ListViewModel {
    /**
     * Raw ArrayList, so elements are untyped and need a cast when read.
     */
    public ArrayList items;
    public CategoryDataSet categoryResults;
    public SearchDataSet searchResults;
    public StationDataSet stationResults;
    public StationCollection userResults;
    public PlaylistDataSet playlistResults;
    public AlbumDataSet albumResults;
    public TrackDataSet trackResults;
    public ArtistDataSet artistResults;
}
