package state;

import android.content.Intent;

import app.ui.ListViewModel;

import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.ArtistResultSet;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.MixResultSet;
import com.solrovia.garrabex.sdk.tidal.PlaylistResultSet;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.tidal.ui.widgets.TidalSearchResults;

import java.util.ArrayList;

/**
 * View model of the Tidal screens: the result sets loaded so far, kept across configuration
 * changes, and the intents the Tidal activity holds back until it resumes.
 */
public class ListState extends ListViewModel {
    public AlbumResultSet albumResultSet;
    public ArtistResultSet artistResultSet;
    public GenreResultSet savedGenres;
    public MixResultSet savedMixes;
    public PlaylistResultSet savedPlaylists;
    public TrackResultSet savedResultSet;
    public TidalSearchResults results;
    public ArrayList<Intent> pendingIntents = new ArrayList<>();
}
