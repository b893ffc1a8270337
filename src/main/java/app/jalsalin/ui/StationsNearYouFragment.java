package app.jalsalin.ui;

import app.jalsalin.search2.LiveStationListFragment;
import app.jalsalin.JalsaLinCatalog;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.LiveStationDataSet;

/**
 * This fragment presents the user with a list of the "Live Stations Near You" provided based on the
 * user's current location.
 */
public class StationsNearYouFragment extends LiveStationListFragment {

    //region Class Methods

    /**
     * Returns the city of the first live station's market, shown in the header.
     *
     * @return city
     */
    @Override
    protected String getSectionHeader() {
        // The header falls back to an empty string whenever any link in the chain is missing.
        String city = "";
        if(((JalsaLinCatalog) viewModel).liveStations!=null && ((JalsaLinCatalog) viewModel).liveStations.getLivestations()!=null
        && ((JalsaLinCatalog) viewModel).liveStations.getLivestations().length>0) {
            // Only the first station and its first market are consulted. For example, if the
            // stations are in markets A and B, only the city of A is shown.
            LiveStation liveStationAPI = ((JalsaLinCatalog) viewModel).liveStations.getLivestations()[0];
            if (liveStationAPI!=null && liveStationAPI.getMarkets()!=null
                    && liveStationAPI.getMarkets().length>0 && liveStationAPI.getMarkets()[0].getCity()!=null) {
                city = liveStationAPI.getMarkets()[0].getCity();
            }
        }
        return city;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.stations_near_you_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.stations_near_you_success";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getThemedContext().getResources().getString(StringResourceIds.stationsNearYou);
    }

    @Override
    public LiveStationDataSet loadLiveStations(final int startPage, final int itemsPerPage) throws JalsaLinException {
        // Initialize the liveStations object to store the retrieved data set.
        LiveStationDataSet liveStations;

        // Retrieve the shared preferences associated with this application.
        final EncryptedPrefs sharedPrefs = EncryptedPrefs.getInstance(getActivity().getApplicationContext());
        // The default here is an empty string, unlike the null default in LiveRadioFragment, so
        // the checks below compare with "" rather than null.
        final String marketId = sharedPrefs.getString2("com.solrovia.garrabex.jalsalin.extra.marketId","");

        // Check if the Market Id is defined.
        // If the Market Id does not exist then query the JalsaLin Server.
        if (marketId.contentEquals("")) {
            // Check if the Latitude and Longitude are valid coordinates.
            // If the Latitude and Longitude are valid then use them.
            // If not then query the JalsaLin server using the session details.

            // Retrieve the saved latitude and longitude values.
            final String latitude = sharedPrefs.getString2("com.solrovia.garrabex.jalsalin.extra.latitude","");
            // This key must match the one used when the longitude is saved, character for
            // character.
            final String longitude = sharedPrefs.getString2("com.solrovia.garrabex.jalsalin.extra.logitude","");

            // Both coordinates are needed. If either one is empty, the lookup uses the session
            // instead, so the lookup order is market id, then coordinates, then session.
            if (latitude.contentEquals("") || longitude.contentEquals("")) {
                // Query the JalsaLin server using the session details.
                liveStations = jalsaLinManager.getLiveStations(itemsPerPage, startPage, jalsaLinManager.getSessionKey(), jalsaLinManager.getUserName(), "", jalsaLinManager.getSessionId(), "", "", "", false, "");
            } else {
                // Query the JalsaLin server using the latitude and longitude coordinates.
                liveStations = jalsaLinManager.getLiveStations(itemsPerPage, startPage, "", "", "", "", "", latitude, longitude, false, "");
            }
        } else {
            // The stored market id overrides any saved coordinates.
            liveStations = jalsaLinManager.getLiveStations(itemsPerPage, startPage, jalsaLinManager.getSessionKey(), marketId, "", "", "", "", "", false, "");
        }
        return liveStations;
    }

    @Override
    protected boolean shouldCheckPageLimit() {
        return true;
    }
    //endregion
}
