/*
 * Holds the result sets received from jalsaLin as public fields on a ListViewModel and has no
 * logic of its own. No methods are declared, so each field is read and written directly.
 */
package app.jalsalin;

import com.solrovia.garrabex.sdk.jalsalin.CategoryDataSet;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.EpisodeDataSet;
import com.solrovia.garrabex.sdk.jalsalin.ForYouDataSet;
import com.solrovia.garrabex.sdk.jalsalin.GenreDataSet;
import com.solrovia.garrabex.sdk.jalsalin.LiveStationDataSet;
import com.solrovia.garrabex.sdk.jalsalin.PodcastDataSet;
import com.solrovia.garrabex.sdk.jalsalin.RecentPlayListInfo;
import com.solrovia.garrabex.sdk.jalsalin.SearchSuperSet;
import com.solrovia.garrabex.sdk.jalsalin.StreamingUrlInfo;
import com.solrovia.garrabex.sdk.jalsalin.UserCollectionInfo;

import app.jalsalin.ui.LocationSelection;

import java.util.ArrayList;

import app.ui.ListViewModel;

/**
 * jalsaLin Catalog. Holds the data received from jalsaLin.
 */
public class JalsaLinCatalog extends ListViewModel {

    /**
     * This is a raw ArrayList, so element types are not checked at compile time and readers must
     * cast.
     */
    public ArrayList results;
    public CuratedPlaylists curatedPlaylists;
    public LiveStationDataSet liveStations;
    public GenreDataSet genres;
    public SearchSuperSet searchResults;
    public ForYouDataSet forYou;
    /**
     * Unlike the other fields, this holds a LocationSelection from the app's UI package rather
     * than an SDK data set.
     */
    public LocationSelection browseInfo;
    public UserCollectionInfo userCollection;
    public RecentPlayListInfo recentPlaylists;
    public CategoryDataSet categories;
    public PodcastDataSet podcasts;
    public EpisodeDataSet episodes;
    public StreamingUrlInfo streamingUrlInfo;
}
