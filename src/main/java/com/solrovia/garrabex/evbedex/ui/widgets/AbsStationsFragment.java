/*
 * Base fragment that pages through stations twenty at a time and starts playback, or shows what is
 * playing, when a station is tapped. onAttach creates a Parameter with this fragment as its
 * target. AsyncStationLoaderTask calls loadStations back on that target and broadcasts each page,
 * and accumulateResult or getResultCount appends it to the station set in the view model. A tap
 * either starts playback through EvbeDexManager or, when that station is already current on the
 * active zone, broadcasts a request to open the now-playing screen. canSelectItem returns true in
 * that same already-playing case.
 */
package com.solrovia.garrabex.evbedex.ui.widgets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.sdk.evbedex.models.Station;
import com.solrovia.garrabex.sdk.evbedex.models.StationDataSet;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import evbedex.EvbeDexManager;

import java.util.ArrayList;
import java.util.List;

import app.evbedex.fetch.StationLoader;
import parameter.Parameter;
import playback.evbedex.EvbeDexPlaybackTask;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;
import app.evbedex.EvbeDexDataSets;

/**
 * Base fragment that displays a paged list of EvbeDex stations.
 */
public abstract class AbsStationsFragment extends ServiceBoundTaskFragment implements AsyncTaskExecutorService.TaskListener, StationLoader {
    protected PlayerFacade playerManager;
    protected EvbeDexService evbeDexManager;
    protected ApplicationSingleton accountManager;
    /**
     * Page counter starting at 1; getOffset returns it and getResultCount advances it after each
     * page it reads.
     */
    private int pageNumber = 1;
    /**
     * Parameter built in onAttach, with this fragment as its target; it is null before onAttach.
     */
    private Parameter listLoader;
    /**
     * Same singleton as accountManager, used to find the active zone for the playback checks.
     */
    private ApplicationSingleton playbackManager;

    /**
     * A null page is ignored and a first page is stored as given. A later page becomes a new set
     * holding the old stations followed by the new ones, with only the stations array set, so 20
     * stored plus 13 new gives 33.
     */
    private void appendStations(StationDataSet stationDataSet) {
        if (stationDataSet != null) {
            if (getStationDataSet() != null) {
                StationDataSet tempSet = new StationDataSet();
                tempSet.setStations(ArrayUtils.concat(getStationDataSet().getStations(), stationDataSet.getStations()));
                setStationDataSet(tempSet);
            } else {
                setStationDataSet(stationDataSet);
            }
        }
    }

    /**
     * Carries no extras; receivers know only that the current station's now-playing view was asked
     * for.
     */
    private void launchNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.evbedex.ui.launch_station_now_playing_intent_action");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Answers yes for every task key and error intent.
     */
    @Override
    public boolean shouldRetry(String taskKey, Intent errorIntent) {
        getDataKey();
        return true;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The inflated root is cast to TextView, so the layout must have a TextView as its root.
        View result = inflater.inflate(ResourceIdsSetOne.emptyTextLayout, null, false);
        TextView textView = (TextView) result;
        textView.setText(getLoadingTextResId());
        return result;
    }

    protected int getLoadingTextResId() {
        return StringResourceIds.loadingText;
    }

    /**
     * Reads the running set from the view model; getSavedResultSet and setStationDataSet use the
     * same field.
     */
    protected StationDataSet getStationDataSet() {
        return ((EvbeDexDataSets) viewModel).stationDataSet;
    }

    protected void setStationDataSet(StationDataSet stationDataSet) {
        ((EvbeDexDataSets) viewModel).stationDataSet = stationDataSet;
    }

    // true when the station is already the one playing on the active zone
    @Override
    protected boolean canSelectItem(ListItemConfig selectedItem, int itemPos) {
        // All four tests must hold: the active zone is pending or busy, its source is
        // EVBEDEX_STATION, a current station exists, and its ID equals the payload's. Any
        // payload that is not a Station returns false. The check reads playbackManager, so onAttach must
        // have run first.
        Object object =  selectedItem.getPayload();
        if (object instanceof Station) {
            Station station = (Station) object;
            if ((playerManager.hasPending(playbackManager.getActiveZone()) || playerManager.isBusy(playbackManager.getActiveZone())) &&
                    playerManager.getSource(playbackManager.getActiveZone()) == MediaSource.EVBEDEX_STATION &&
                    EvbeDexService.getInstance().getCurrentStation() != null) {
                // Reached only when all three zone and station checks above pass.
                if (EvbeDexService.getInstance().getCurrentStation().getID() == station.getID()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTaskCanceled(String taskKey) {
        getDataKey();
    }

    @Override
    protected List toItemList(Object result) {
        // Makes one row per non-null station, with its name as title and its small square logo as
        // subtitle, and keeps the Station as payload for the click and selection checks. A null
        // result or array gives an empty list, and skipped null entries shift the positions.
        List<ListItemConfig> itemList = new ArrayList<ListItemConfig>();
        if (result != null) {
            StationDataSet dataSet = (StationDataSet) result;
            Station[] stations = dataSet.getStations();
            int stationCount = stations != null ? stations.length : 0;
            Station s;
            for (int index = 0; index < stationCount; index++) {
                s = stations[index];
                if (s != null) {
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                    item.setTitle(s.getName());
                    item.setSummaryRes(ResourceIds.resourceId2131231904);
                    item.setSubtitle(s.getSquareLogoSmall());
                    item.setPayload(s);
                    itemList.add(item);
                }
            }
        }

        return itemList;
    }

    @Override
    public int accumulateResult(String taskKey, Object taskResultSet, Intent intentConfig, boolean isInitialLoad) {
        getDataKey();
        // Any other result type adds nothing and returns 0.
        if (taskResultSet instanceof StationDataSet) {
            StationDataSet stationDataSet = (StationDataSet) taskResultSet;
            // A page with a null stations array returns 0 and leaves the data set, the offset and
            // noMoreData unchanged.
            if (stationDataSet.getStations() != null) {
                appendStations(stationDataSet);
                // Hands pageNumber plus one to the superclass offset.
                setOffset(getOffset() + 1);
                // a full page means more results may follow
                noMoreData = stationDataSet.getStations().length % 20 != 0 || stationDataSet.getStations().length == 0;
                // Returns this page's size, not the running total.
                return stationDataSet.getStations().length;
            }
        }

        return 0;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View child, int position, long id, ListItemConfig item) {
        Object object =  item.getPayload();
        if (object instanceof Station) {
            Station station = (Station) object;
            // The exact negation of canSelectItem's test. Playback starts if nothing is pending or
            // busy on the active zone, the source is not EVBEDEX_STATION, no station is current,
            // or the current ID differs. For example, tapping station 5 while station 5 plays from
            // this source opens now-playing instead.
            if ((!playerManager.hasPending(playbackManager.getActiveZone()) && !playerManager.isBusy(playbackManager.getActiveZone())) ||
                    playerManager.getSource(playbackManager.getActiveZone()) != MediaSource.EVBEDEX_STATION ||
                    com.solrovia.garrabex.sdk.evbedex.EvbeDexService.getInstance().getCurrentStation() == null ||
                    com.solrovia.garrabex.sdk.evbedex.EvbeDexService.getInstance().getCurrentStation().getID() != station.getID()) {
                // Passes the tapped station, STATION mode and this fragment's local broadcast
                // manager.
                EvbeDexManager.getInstance().startTaskIfFree(station, EvbeDexPlaybackTask.PlayMode.STATION, getLocalBroadcastManager());
            } else {
                launchNowPlaying();
            }
        }
    }

    @Override
    protected Object getSavedResultSet() {
        return ((EvbeDexDataSets) viewModel).stationDataSet;
    }

    @Override
    protected int getDefaultLimit() {
        // Page size of 20, matching the noMoreData tests in accumulateResult and deliverResult.
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.fragmentTheme;
    }

    @Override
    protected int getOffset() {
        // The offset is a page number starting at 1, not an item index.
        return pageNumber;
    }

    @Override
    protected Class getViewModelClass() {
        return EvbeDexDataSets.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Overwrites the action of the intent it is given, then broadcasts it.
        intent.setAction("com.solrovia.garrabex.evbedex_load_failure");
        this.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Reads the page that deliverResult stored under ResultSet; a missing extra gives null,
        // which appendStations ignores.
        StationDataSet dataSet = (StationDataSet) intent.getSerializableExtra("ResultSet");
        appendStations(dataSet);
        // Returns the page number just read and then advances it, so 1 comes back and the field
        // becomes 2.
        return pageNumber++;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String intentKey) {

    }

    /**
     * Calls super.onAttach before filling the managers and building the task parameter; until then
     * getTaskParameter returns null. This fragment, a StationLoader, is set on the parameter
     * handed to the task. playbackManager is assigned last, and canSelectItem and onListItemClick
     * depend on it.
     */
    @Override
    public void onAttach(Context context) {
        String info = "onAttach this [" + this + "]";
        super.onAttach(context);
        playerManager = PlayerFacade.getInstance();
        accountManager = ApplicationSingleton.getInstance();
        evbeDexManager = EvbeDexService.getInstance();

        listLoader = new Parameter();
        // fetchStations reaches loadStations through this target.
        listLoader.setTarget(this);
        setOffset(pageNumber);
        // Until this line runs, canSelectItem and onListItemClick cannot read the active zone.
        playbackManager = ApplicationSingleton.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String intentKey) {

    }

    @Override
    protected Class getTaskClass() {
        // Task class that runs the station fetch.
        return AsyncStationLoaderTask.class;
    }

    @Override
    protected String getTaskKey() {
        return null;
    }

    @Override
    protected Object getTaskData() {
        return listLoader;
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        return this;
    }

    @Override
    protected Object getTaskParam() {
        // Looks up the service singleton again rather than reading the field.
        return EvbeDexService.getInstance();
    }

    /**
     * Background task that fetches one page of stations. The ResultListener callbacks fill its
     * fields under names that do not match: setFailureAction sets errorAction, showError sets
     * successAction, setPageLimit sets count and setProgress sets startIndex. Both taskParameter
     * and resultCallback are dereferenced without a check, so they must be set before it runs.
     */
    public static class AsyncStationLoaderTask extends MediumPriorityAsyncTask implements ResultListener {
        private EvbeDexService evbeDexManager;
        private com.solrovia.garrabex.sdk.evbedex.models.Error lastError;
        private String successAction;
        private String errorAction;

        private int count;
        private int startIndex;
        private Parameter taskParameter;
        private StationDataSet result;

        private LocalBroadcastManager resultCallback;

        public AsyncStationLoaderTask() {
            // Defaults to the singleton; onDataReceived can replace it.
            evbeDexManager = EvbeDexService.getInstance();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Gets the status that fetchStations returned.
            deliverResult((EvbeDexSession) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchStations((Void[]) params);
        }

        /**
         * Returns the success status, or the exception's status with its first error kept in
         * lastError. On failure this.result keeps its earlier value. Only EvbeDexException is
         * caught.
         */
        protected EvbeDexSession fetchStations(Void... params) {
            EvbeDexSession result = EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS;
            try {
                // startIndex and count come from setProgress and setPageLimit, and the loader is
                // the target of the Parameter given to showData.
                this.result = taskParameter.getTarget().loadStations(evbeDexManager, startIndex, count, null);
            } catch (EvbeDexException e) {
                result = e.getErrorEnum();
                lastError = e.getFirstError();
            }
            return result;
        }


        protected void deliverResult(EvbeDexSession status) {
            Intent updateIntent = new Intent();
            // Any status other than the success constant is sent as an error.
            if (status == EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS) {
                updateIntent.setAction(successAction);
                updateIntent.putExtra("ResultSet", result);
                // Position and shuffle are copied from the parameter's count and enabled flag.
                updateIntent.putExtra("com.solrovia.garrabex.evbedex.extra.position", taskParameter.getCount());
                updateIntent.putExtra("com.solrovia.garrabex.evbedex.extra.is_shuffle", taskParameter.getEnabled());
                int stationsCount = 0;
                if (result.getStations() != null) {
                    stationsCount = result.getStations().length;
                }
                // a short or empty page ends the paging
                updateIntent.putExtra("NoMoreData", ((result != null && result.getStations() != null && result.getStations().length < 20) || stationsCount == 0));
            } else {
                updateIntent.setAction(errorAction);
                // lastError is what the last caught exception reported, and the status enum goes
                // with it.
                updateIntent.putExtra("com.solrovia.garrabex.evbedex.error_code", lastError);
                updateIntent.putExtra("com.solrovia.garrabex.evbedex.error_code_enum", status);
            }

            // Sent through the manager given to setLoader.
            resultCallback.sendBroadcast(updateIntent);
        }

        //ResultListener callbacks
        @Override
        public void setFailureAction(String action) {
            this.errorAction = action;
        }

        @Override
        public void setPageLimit(int pageLimit) {
            this.count = pageLimit;
        }

        @Override
        public void setLoader(LocalBroadcastManager inputLoader) {
            this.resultCallback = inputLoader;
        }

        @Override
        public void setProgress(int inputProgress) {
            this.startIndex = inputProgress;
        }

        @Override
        public void showData(Object data) {
            // A data object that is not a Parameter throws ClassCastException here.
            this.taskParameter = (Parameter) data;
        }

        @Override
        public void showError(String stationName) {
            this.successAction = stationName;
        }

        @Override
        public void onDataReceived(Object data) {
            // Replaces the service used by the next fetch; anything that is not an EvbeDexService
            // throws ClassCastException here.
            evbeDexManager = (EvbeDexService) data;
        }
    }
}
