/*
 * Shows the radio stations of one genre, page by page, inside a secondary layout with its own
 * empty-state text. For each page, createBackgroundTask makes a StationsFetchTask. Its
 * doInBackground asks the manager for the genre's station set and returns an error enum, which
 * onPostExecute passes to deliverResult. On success, each station info entry is rebuilt as a
 * StationData inside a RhapsodyStationResultSet and broadcast with the success action; on failure,
 * the fail action carries the error code. The fetched set is held in a task field between those
 * two steps.
 */
package app.rhapsody.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.rhapsody.LibraryStationsFragment;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyStationResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.StationSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class RhapsodyBrowseGenreStationsFragment extends LibraryStationsFragment {

    private String mGenreId;

    private String mGenreName;

    @Override
    protected int getSecondaryLayoutId() {
        return ResourceIdsSetTwo.genreStations;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mGenreId = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_id");
            mGenreName = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_name");
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The view is inflated without a parent and then cast to TextView, so the root of the
        // emptyTextView layout has to be a TextView.
        View v = inflater.inflate(ResourceIdsSetOne.emptyTextView, null, false);

        ((TextView) v).setText(getString(StringResourceIds.noStationsText));
        return v;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // A new task per page keeps each page's offset, limit and fetched set separate.
        return new RhapsodyBrowseGenreStationsFragment.StationsFetchTask(offset, limit);
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_stations_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_stations_success";
    }

    @Override
    protected CharSequence getSubtitle() {
        String f = getResources().getString(StringResourceIds.genreStationsTitle);
        return String.format(f, mGenreName);
    }

    @Override
    protected String getDataKey() {
        return RhapsodyBrowseGenreStationsFragment.class.getSimpleName();
    }

    private class StationsFetchTask extends MediumPriorityAsyncTask {

        /**
         * Written by fetchStations and read only on the success branch of deliverResult; it is
         * left null when the manager call throws.
         */
        private StationSet result;
        private final int limit;
        private final int offset;

        StationsFetchTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object error) {
            deliverResult((RhapsodyErrorEnum) error);
        }

        protected RhapsodyErrorEnum fetchStations(Void... params) {

            RhapsodyErrorEnum re = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            try {

                // This goes through the manager rather than the service, with limit before offset;
                // a thrown RhapsodyException is turned into its error enum below.
                result = rhapsodyManager.getGenreStations(mGenreId, limit, offset);

            } catch (RhapsodyException e) {

                // Catching here means the background step always returns an enum instead of
                // throwing, so onPostExecute can cast its argument.
                re = e.getErrorEnum();

            }

            return re;
        }

        protected void deliverResult(RhapsodyErrorEnum re) {

            if (re == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {

                Intent i = new Intent();

                if (result.getStationInfo() != null) {
                    // Copy each StationInfo into a StationData for the result set
                    RhapsodyStationResultSet r = new RhapsodyStationResultSet();
                    // The array is sized to the info array so each index maps one to one; an empty
                    // info array gives an empty StationData array, and NoMoreData becomes true.
                    StationData eachStation[] = new StationData[result.getStationInfo().length];
                    for (int index = 0; index < result.getStationInfo().length; index++) {
                        StationData station = new StationData();
                        station.setId(result.getStationInfo()[index].getStationId());
                        station.setName(result.getStationInfo()[index].getName());
                        station.setType(result.getStationInfo()[index].getType());
                        station.setArtist(result.getStationInfo()[index].getArtists());
                        station.setDescription(result.getStationInfo()[index].getDescription());
                        station.setSummary(result.getStationInfo()[index].getSummary());
                        eachStation[index] = station;
                    }
                    r.setStationData(eachStation);
                    i.setAction(getResultAction());
                    i.putExtra("ResultSet", r);

                    // A full page means more data may follow
                    boolean noMoreData = true;
                    // Counts the converted stations against the literal 20, which matches
                    // getDefaultLimit: 20 stations sets false, 13 sets true.
                    if (20 == eachStation.length)
                        noMoreData = false;

                    i.putExtra("NoMoreData", noMoreData);

                    getLocalBroadcastManager().sendBroadcast(i);
                } else {
                    // When the station info is null, the success action is still sent, with a
                    // result set whose data is null and NoMoreData true, so this case never goes
                    // through the fail action.
                    RhapsodyStationResultSet r = new RhapsodyStationResultSet();
                    r.setStationData(null);
                    i.setAction(getResultAction());
                    i.putExtra("ResultSet", r);
                    i.putExtra("NoMoreData", true);

                    getLocalBroadcastManager().sendBroadcast(i);
                }
            } else {

                Intent i = new Intent();
                i.setAction(getStartAction());
                i.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", re);

                getLocalBroadcastManager().sendBroadcast(i);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchStations((Void[]) params);
        }

    }

}
