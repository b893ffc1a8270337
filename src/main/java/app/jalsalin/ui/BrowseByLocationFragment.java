/*
 * Lists states as headers, with their cities under each one, and opens a city's stations when a
 * city row is tapped. createBackgroundTask starts LoadBrowseByLocationTask, which fetches states
 * and cities on a background thread. On success it broadcasts a LocationSelection; on failure it
 * broadcasts an error code. getResultCount stores the received selection in the JalsaLinCatalog
 * view model, and toItemList flattens it into header and city rows. Tapping a city row broadcasts
 * its id and names with the city contents action, unless a sync is running. jalsaLinManager is set
 * in onAttach and must be in place before the task or toItemList runs.
 */
package app.jalsalin.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import app.jalsalin.JalsaLinCatalog;
import app.briraria.JalsaLinHelper;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.CitiesDataSet;
import com.solrovia.garrabex.sdk.jalsalin.City;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.State;
import com.solrovia.garrabex.sdk.jalsalin.StateDataSet;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrowseByLocationFragment extends MediaListFragment {
    /**
     * Assigned in onAttach. It is used on the background thread by the task and on the main thread
     * by toItemList.
     */
    protected JalsaLinManager jalsaLinManager;

    /**
     * Payload attached to each city row. onListItemClick reads its id and names into the broadcast
     * extras.
     */
    public class CityItem {
        private final String cityName;
        private final String cityId;
        private final String stateId;
        private final String stateName;

        public CityItem(final String cityName, final String cityId, final String stateId, final String stateName) {
            this.cityName = cityName;
            this.cityId = cityId;
            this.stateId = stateId;
            this.stateName = stateName;
        }

        public String getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }

        public String getStateName() {
            return stateName;
        }
    }

    /**
     * Loads the states and cities in the background and broadcasts the result.
     *
     */
    private class LoadBrowseByLocationTask extends MediumPriorityAsyncTask {
        /**
         * Written on the background thread and read by dispatchResult on the main thread, and only
         * when the result is SUCCESS.
         */
        private LocationSelection locationSelection;

        /**
         * States are fetched before cities. An JalsaLinException from either call is turned
         * into its error code, and a new selection is not built in that run.
         */
        protected JalsaLinErrorCode loadLocations(Void... params) {
            // The code starts as SUCCESS, so a run that throws nothing reports success.
            JalsaLinErrorCode jalsaLinErrorCode = JalsaLinErrorCode.SUCCESS;
            try {
                // If getCities throws after getStates has returned, the states are dropped and
                // only the error code is reported.
                StateDataSet states = jalsaLinManager.getStates(getThemedContext());

                CitiesDataSet cities = jalsaLinManager.getCities(getThemedContext());

                locationSelection = new LocationSelection();

                locationSelection.setCities(cities);

                locationSelection.setState(states);
            } catch (JalsaLinException e) {
                jalsaLinErrorCode = e.getJalsaLinErrorEnum();
            }
            return jalsaLinErrorCode;
        }

        /**
         * Success sends the whole selection with NoMoreData set to true, since one run loads
         * everything. Failure sends the error code under the start action name, which is the
         * failure action.
         */
        protected void dispatchResult(JalsaLinErrorCode result) {
            if (result == JalsaLinErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", locationSelection);
                intent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                intent.putExtra("com.solrovia.garrabex.jalsalin.error_code", result);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The background result is handed to onPostExecute, which runs on the main thread and
            // casts it back to the error code.
            return loadLocations((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            dispatchResult((JalsaLinErrorCode) o);
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The cast requires the root of the inflated layout to be a TextView.
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        ((TextView) emptyView).setText(StringResourceIds.noLocations);
        return emptyView;
    }

    /**
     * Produces one header for each non-null state, followed by that state's non-null cities. For
     * example, a state with two cities gives three items: a header with the upper-cased name, then
     * two text rows. Any input that is not a LocationSelection gives an empty list.
     */
    @Override
    protected List toItemList(Object o) {
        ArrayList<ListItemConfig> mListItems = new ArrayList<>();

        if (o instanceof LocationSelection) {
            LocationSelection locationSelection = (LocationSelection) o;

            StateDataSet stateInfo = locationSelection.getState();
            if (stateInfo.getStateInfo() != null && stateInfo.getStateInfo().length > 0) {
                for (State state : stateInfo.getStateInfo()) {
                    if (state != null) {
                        ListItemConfig headerConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
                        headerConfig.setTitle(state.getStateName().toUpperCase(Locale.getDefault()));
                        headerConfig.setCheckable(false);
                        mListItems.add(headerConfig);
                        // Each state's cities come from a manager lookup by state id, not from the
                        // cities set stored in the selection. A null or empty result leaves that
                        // header with no rows under it.
                        CitiesDataSet citiesDataSet = jalsaLinManager.getCitiesByName(state.getStateId());
                        if (citiesDataSet != null && citiesDataSet.getCities() != null
                                && citiesDataSet.getCities().length > 0) {
                            for (City city : citiesDataSet.getCities()) {
                                if (city != null) {
                                    ListItemConfig itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                                    itemConfig.setTitle(city.getName());
                                    itemConfig.setPayload(new CityItem(city.getName(), city.getCityId(),
                                            state.getStateId(), state.getStateName()));
                                    mListItems.add(itemConfig);
                                }
                            }

                        }
                    }
                }
            }

        }
        return mListItems;
    }

    @Override
    protected Drawable getNavigationIcon() {
        return ApplicationSingleton.combineResources(getResources(),
                ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds.navigationIconColor),
                ResourceIds.navigationIcon);
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.browseByLocationSecondary;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        jalsaLinManager = JalsaLinManager.getInstance();
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig itemConfig) {
        // Headers carry no CityItem payload, so only city rows react to a tap.
        if (itemConfig != null && itemConfig.getPayload() instanceof CityItem) {
            // A tap during a sync shows a toast and does not navigate.
            if (JalsaLinHelper.getInstance().isSyncing()) {
                Toast.makeText(getThemedContext(), StringResourceIds.syncInProgress, Toast.LENGTH_SHORT).show();
            } else {
                CityItem cityItem = (CityItem) itemConfig.getPayload();
                Intent intent = new Intent();
                // These extra keys are the ones CityLiveStationsFragment reads in onCreate.
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.city_id", cityItem.getCityId());
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.city_name", cityItem.getCityName());
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.state_name", cityItem.getStateName());
                intent.setAction(getCityContentsAction());
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

    }

    private String getCityContentsAction() {
        return "com.solrovia.garrabex.jalsalin.city_contents_fragment";
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int startIndex, int limit) {
        // startIndex and limit are ignored, so each run loads every state and city in one pass.
        return new LoadBrowseByLocationTask();
    }

    @Override
    protected Object getSavedResultSet() {
        // This is the selection that getResultCount last stored in the view model.
        return ((JalsaLinCatalog) viewModel).browseInfo;
    }

    /**
     * Nothing is written to the Bundle, and nothing is read back in restoreResultSet. Any kept
     * result comes only from the view model, through getSavedResultSet.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {

    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {

    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.jalsaLin;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.browse_by_location_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.browse_by_location_success";
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinBrowseByLocation";
    }

    @Override
    protected Class getViewModelClass() {
        return JalsaLinCatalog.class;
    }

    /**
     * The intent passed in is sent again with its action replaced by load_failure, and its extras
     * are kept.
     */
    @Override
    protected void handleTaskStarted(Intent intent) {
        intent.setAction("com.solrovia.garrabex.jalsalin.load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.browseByLocation);
    }

    /**
     * Overwrites the view model's browseInfo with the received selection, even when it is null. It
     * returns the number of states, not the number of rows: three states holding ten cities return
     * 3. A missing selection or state list returns 0.
     */
    @Override
    protected int getResultCount(Intent intent) {
        LocationSelection locationSelection = (LocationSelection) intent.getSerializableExtra("ResultSet");
        ((JalsaLinCatalog) viewModel).browseInfo = locationSelection;
        if (locationSelection != null && locationSelection.getState() != null
                && locationSelection.getState().getStateInfo() != null) {
            return locationSelection.getState().getStateInfo().length;
        }
        return 0;
    }
}
