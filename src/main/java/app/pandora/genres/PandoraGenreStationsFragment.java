/*
 * Shows the stations of one genre category, using discovery data already stored in the
 * activity-scoped PandoraCollectionData view model instead of making a new request.
 * createContentView reads the genre name from the fragment arguments and takes a snapshot of the
 * view model's discovery data. fetchCollections later searches that snapshot for the category with
 * the matching name and turns its station entries into PandoraCollection objects. If no category
 * matches or no data was stored, an empty data set is returned.
 */
package app.pandora.genres;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.solrovia.garrabex.sdk.pandora.models.CategoryData;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.DiscoveryData;
import com.solrovia.garrabex.sdk.pandora.models.GenreStationsData;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;

import app.browse.PandoraCollectionFetchFragment;
import app.pandora.models.PandoraCollectionData;

public class PandoraGenreStationsFragment extends PandoraCollectionFetchFragment {

    /**
     * Captured once in createContentView, so later changes to the view model are not seen here.
     */
    private DiscoveryData discoveryData;

    /**
     * The category name to match, also used as the subtitle; it stays null when the fragment has
     * no arguments.
     */
    private String genreName;


    /**
     * All paging, sort and id parameters and outException are ignored. Categories without stations
     * are skipped before the name test, and the loop stops at the first match. A station with null
     * data or null factory data still fills its slot with an empty PandoraCollection, so 3 entries
     * with one null give 3 collections, one of them blank.
     */
    @Override
    protected CollectionDataSet fetchCollections(int[] genreIds, int[] stationIds, int limit, int offset, int sort, int pageNumber, PandoraException outException) {
        CollectionDataSet collectionDataSet = new CollectionDataSet();

        if (discoveryData != null && discoveryData.getGenreStationsByCategoryDataSet() != null && discoveryData.getGenreStationsByCategoryDataSet().getCategoriesData() != null &&
                discoveryData.getGenreStationsByCategoryDataSet().getCategoriesData().length > 0) {
            CategoryData[] categoryDataArray = discoveryData.getGenreStationsByCategoryDataSet().getCategoriesData();
            for (CategoryData category : categoryDataArray) {
                if (category != null && category.getGenreStationsData() != null && category.getGenreStationsData().length > 0) {
                    PandoraCollection[] stationsArray = new PandoraCollection[category.getGenreStationsData().length];
                    if (category.getName().equals(genreName)) {
                        for (int i = 0; i < category.getGenreStationsData().length; i++) {
                            PandoraCollection station = new PandoraCollection();
                            GenreStationsData stationData = category.getGenreStationsData()[i];
                            if (stationData != null && stationData.getStationFactoryData() != null) {
                                station.setArt(stationData.getStationFactoryData().getArt());
                                station.setName(stationData.getStationFactoryData().getName());
                                station.setId(stationData.getStationFactoryData().getId());
                                station.setExampleArtistData(stationData.getStationFactoryData().getExampleArtistData());
                            }
                            stationsArray[i] = station;
                        }
                        collectionDataSet.addCollections(stationsArray);
                        break;
                    }
                }
            }
        }
        // Reordering runs on the assembled collections even when none were added.
        PandoraApi.getInstance().reorderCollections(collectionDataSet.getCollections());
        return collectionDataSet;
    }

    @Override
    protected boolean isArtistListMode() {
        return true;
    }

    @Override
    protected boolean isStationListMode() {
        return false;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.pandora.genre_stations_result_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.pandora.genre_stations_result_success";
    }

    @Override
    protected String getDataKey() {
        return "PandoraGenreStationsFragment";
    }

    /**
     * This should return the subtitle of the widget that is allowed to change.
     */
    @Override
    protected CharSequence getSubtitle() {
        return genreName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            genreName = getArguments().getString("com.solrovia.garrabex.pandora.extra.genre_name");
        }
        PandoraCollectionData viewModel = new ViewModelProvider(requireActivity())
                .get(PandoraCollectionData.class);
        this.viewModel = viewModel;
        // Read only here, so the browse fragment must have stored its data in the view model
        // before this view is created.
        this.discoveryData = viewModel.discoveryData;

        return super.createContentView(context, container, savedInstanceState);
    }

    /**
     * Null until createContentView and used only in that step.
     */
    private PandoraCollectionData viewModel;
}
