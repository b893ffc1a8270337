package app.evbedex;

import android.content.Intent;

import com.solrovia.garrabex.sdk.evbedex.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.GenreDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;

import java.util.ArrayList;

import app.ui.ListViewModel;

/**
 * The EvbeDex screens' loaded pages, kept across configuration changes: each list fragment's
 * result set, and the activity's broadcasts received while it was paused (entries).
 */
public class EvbeDexDataSets extends ListViewModel {
    public CategoryDataSet category;
    public EpisodeDataSet episode;
    public GenreDataSet genre;
    public MarketDataSet market;
    public PodcastDataSet podcastDataSet;
    public StationDataSet stationDataSet;
    public ArrayList<Intent> entries;
}
