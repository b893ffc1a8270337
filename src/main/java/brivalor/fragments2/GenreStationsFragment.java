/*
 * Shows the stations of one genre category whose name arrives in the fragment arguments. onCreate
 * stores that name, and both the subtitle and every station load use it. The rest plugs into the
 * base station list: two broadcast action strings, a data key, the genre station type and a
 * secondary layout value of -1.
 */
package brivalor.fragments2;

import android.os.Bundle;

import app.brivalor.lists.BrivalorStationFragment;

import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;

/**
 * A {@code BrivalorStationFragment} subclass to handle GenreStations.
 */
public class GenreStationsFragment extends BrivalorStationFragment {
    private String mCategoryName;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.gener_stations_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.gener_stations_success";
    }

    @Override
    protected String getDataKey() {
        return "GenreStationsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The name stays null when there are no arguments or the key is absent, and that null
            // then reaches both getSubtitle and getStationsByCategory.
            mCategoryName = args.getString("com.solrovia.garrabex.brivalor.extra.category.name");
            System.out.println(" GenreStationsFragment mCategoryName = " + mCategoryName);
        }
    }

    @Override
    public StationDataSet loadStations(BrivaLorConstants.Region region, int offset, int limit) {
        // Region, offset and limit are not used, so every call, whatever page it asks for,
        // requests the whole category by name alone.
        return brivalorManager.getStationsByCategory(mCategoryName);
    }

    @Override
    protected CharSequence getSubtitle() {
        return mCategoryName;
    }

    @Override
    protected BrivaLorConstants.StationType getStationType() {
        return BrivaLorConstants.StationType.TYPE_GENRE_STATION;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }
}
