/*
 * Loads markets page by page through a background task, keeps the pages loaded so far in a shared
 * view model, and shows them as a clickable list of display names. The fragment supplies the task
 * class, the service, a page limit of 20 and its current page number. The nested task fetches one
 * page off the main thread with a name filter and broadcasts either the data set with a NoMoreData
 * flag or the error details. Incoming pages are appended to the stored set through mergeMarkets,
 * called from both accumulateResult and getResultCount. A tap on a row broadcasts the chosen
 * market's id and display name.
 */
package com.solrovia.garrabex.evbedex.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;
import com.solrovia.garrabex.sdk.evbedex.models.Market;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import java.util.ArrayList;
import java.util.List;

import app.evbedex.EvbeDexDataSets;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;

import parameter.Parameter;

import util.ArrayUtils;

/**
 * An abstract class for managing the display and interaction with a list of markets accessed through the Radio.com
 * service. Encapsulates the display of the list of markets, the interaction, and the interaction with the Radio.com
 * service.
 */
public abstract class AbsLocationFragment extends ServiceBoundTaskFragment implements AsyncTaskExecutorService.TaskListener {
    /**
     * One-based page counter. getOffset reports it, and getResultCount returns it and then
     * advances it.
     */
    private int pageNumber = 1;

    @Override
    protected Class getViewModelClass() {
        return EvbeDexDataSets.class;
    }

    @Override
    protected Object getSavedResultSet() {
        // Reads the same market slot of the view model that getStoredMarkets and setStoredMarkets
        // use.
        return ((EvbeDexDataSets) viewModel).market;
    }

    /**
     * Nothing is written to the Bundle here. Loaded pages are kept in the EvbeDexDataSets view
     * model that getViewModelClass names.
     */
    @Override
    protected void saveResultSet(Bundle sIS, String tag) {
    }

    /**
     * Empty for the same reason as saveResultSet: the view model already holds the merged pages.
     */
    @Override
    protected void restoreResultSet(Bundle sIS, String tag) {
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // The incoming intent's action is overwritten with the load-failure action before it is
        // sent locally.
        intent.setAction("com.solrovia.garrabex.evbedex_load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The page arrives under the "ResultSet" key of the task's success intent. A missing extra
        // is null, which mergeMarkets ignores.
        MarketDataSet marketDataSet = (MarketDataSet) intent.getSerializableExtra("ResultSet");
        mergeMarkets(marketDataSet);
        // Returns the page just received, then advances. For example, the first call returns 1 and
        // leaves pageNumber at 2.
        return pageNumber++;
    }

    @Override
    public boolean shouldRetry(String tag, Intent intent) {
        // Resets the background-task state, then always allows the retry.
        resetBackgroundTaskState();
        return true;
    }

    protected int getPlaceholderText() {
        return StringResourceIds.list_empty_message;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated without a parent or attachment, so the caller decides where the empty view
        // goes.
        TextView t = (TextView) inflater.inflate(ResourceIdsSetOne.list_empty_text, null, false);
        t.setText(getPlaceholderText());
        return t;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.fragment_theme;
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        return this;
    }

    @Override
    public int accumulateResult(String tag, Object resultSet, Intent intent, boolean firstPage) {
        // The reset comes first, so it happens even when the result is not a usable MarketDataSet
        // and 0 is returned.
        resetBackgroundTaskState();
        int accumulatedCount = 0;
        if (resultSet instanceof MarketDataSet) {
            MarketDataSet marketDataSet = (MarketDataSet) resultSet;
            if (marketDataSet.getMarkets() != null) {
                // Counts only this page, not the merged total.
                accumulatedCount = marketDataSet.getMarkets().length;
                mergeMarkets(marketDataSet);
                setOffset(getOffset() + 1);
                // Fewer markets than the limit of 20 ends paging. For example, 5 markets sets
                // noMoreData, while exactly 20 does not.
                noMoreData = marketDataSet.getMarkets().length < 20;
            }
        }
        return accumulatedCount;
    }

    @Override
    public void onTaskCanceled(String tag) {
        resetBackgroundTaskState();
    }

    @Override
    protected Class getTaskClass() {
        // The nested task below is the class handed back, so it must stay public and static.
        return AsyncMarketsLoaderTask.class;
    }

    @Override
    protected Object getTaskParam() {
        // onDataReceived in the task casts its argument to EvbeDexService, so this return value
        // must keep that type.
        return EvbeDexService.getInstance();
    }

    @Override
    protected int getDefaultLimit() {
        // Must agree with the hard-coded 20 in accumulateResult and deliverResult, or the end of
        // the data is detected at the wrong page.
        return 20;
    }

    @Override
    protected String getTaskKey() {
        return null;
    }

    @Override
    protected Object getTaskData() {
        return loaderArgs;
    }

    @Override
    protected int getOffset() {
        return pageNumber;
    }

    /**
     * A null page is ignored. When nothing is stored yet, the incoming page is stored as it is.
     */
    private void mergeMarkets(MarketDataSet newMarkets) {
        if (newMarkets != null) {
            if (getStoredMarkets() != null) {
                MarketDataSet mergedMarketsDataSet = new MarketDataSet();
                // Older markets stay in front. For example, 20 stored plus 8 new gives 28, with
                // the new ones at indexes 20 to 27.
                Market[] mergedMarkets = ArrayUtils.concat(getStoredMarkets().getMarkets(), newMarkets.getMarkets());
                mergedMarketsDataSet.setMarkets(mergedMarkets);
                // A fresh data set replaces the stored one instead of the old one being modified.
                setStoredMarkets(mergedMarketsDataSet);
            } else {
                setStoredMarkets(newMarkets);
            }
        }
    }

    protected MarketDataSet getStoredMarkets() {
        return ((EvbeDexDataSets) viewModel).market;
    }

    protected void setStoredMarkets(MarketDataSet markets) {
        ((EvbeDexDataSets) viewModel).market = markets;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig itemConfig) {
        // A payload that is not a Market produces no broadcast.
        if (itemConfig.getPayload() instanceof Market) {
            Market market = (Market) itemConfig.getPayload();

            Intent result = new Intent();
            // The market id and display name go out under these keys for receivers of the
            // market_station action.
            result.putExtra("com.solrovia.garrabex.evbedex.extra.market_id", market.getID());
            result.putExtra("com.solrovia.garrabex.evbedex.extra.market_name", market.getDisplayName());
            result.setAction("com.solrovia.garrabex.radio.market_station_Fragment");
            getLocalBroadcastManager().sendBroadcast(result);
        }
    }

    @Override
    protected List toItemList(Object result) {
        ArrayList itemList = new ArrayList();
        // A null result gives an empty list.
        if (result != null) {
            MarketDataSet marketDataSet = (MarketDataSet) result;
            Market[] markets = marketDataSet.getMarkets();
            // A null market array counts as zero markets.
            int marketsCount = (markets != null) ? markets.length : 0;

            for (int i = 0; i < marketsCount; i++) {
                Market market = markets[i];
                // Null entries are dropped, so the row count can be below the array length.
                if (market != null) {
                    ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
                    listItemConfig.setTitle(market.getDisplayName());
                    // onListItemClick reads this Market back from the payload on a tap.
                    listItemConfig.setPayload(market);
                    itemList.add(listItemConfig);
                }
            }
        }
        return itemList;
    }

    /*===========================================================================*\
     * LIFE-CYCLE
     *===========================================================================*/
    @Override
    public void onAttach(Context activity) {
        // super.onAttach runs first. The services and loaderArgs are then in place before any
        // loader is built from getTaskParam or getTaskData.
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(activity);
        playerService = PlayerFacade.getInstance();
        appController = ApplicationSingleton.getInstance();
        evbeDexService = EvbeDexService.getInstance();
        loaderArgs = new Parameter();
        // Seeds the offset with the current page, 1 on a new instance.
        setOffset(pageNumber);
    }

    protected ApplicationSingleton appController;

    protected EvbeDexService evbeDexService;
    protected PlayerFacade playerService;

    /**
     * Built in onAttach and returned by getTaskData; it stays null before onAttach.
     */
    private Parameter loaderArgs;

    /*===========================================================================*\
     * NESTED CLASSES
     *===========================================================================*/
    public static class AsyncMarketsLoaderTask extends MediumPriorityAsyncTask implements ResultListener {

        /*===========================================================================*\
         * MEMBERS
         *===========================================================================*/
        private LocalBroadcastManager broadcastManager;

        /**
         * The success and failure actions must both be set before completion, since deliverResult
         * puts one of them on the broadcast.
         */
        private String failureAction;
        private String successAction;

        private Parameter parameter;

        private int pageSize;
        private int pageIndex;

        /**
         * Filled by the background fetch and read by deliverResult. A thrown exception leaves the
         * previous value.
         */
        private MarketDataSet result;

        /**
         * First error of the last failed fetch, carried by the failure broadcast.
         */
        private com.solrovia.garrabex.sdk.evbedex.models.Error lastError;

        /**
         * Starts as the singleton; onDataReceived can replace it.
         */
        private EvbeDexService evbeDexService = EvbeDexService.getInstance();

        /**
         * onPostExecute casts to EvbeDexSession, so doInBackground must always return one.
         */
        @Override
        protected void onPostExecute(Object o) {
            // broadcastManager and parameter are used without null checks in deliverResult, so
            // setLoader and showData must be called before the task ends.
            deliverResult((EvbeDexSession) o);
        }

        /**
         * Loader implementation
         */
        protected EvbeDexSession loadMarkets(Void... voids) {
            // Only a caught EvbeDexException changes the status from success, so a status is
            // always returned.
            EvbeDexSession status = EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS;
            try {
                // A one-element filter holding "name" is passed along with the page size and
                // index.
                String[] filter = {"name"};
                result = evbeDexService.getMarkets(pageSize, pageIndex, filter);
            } catch (EvbeDexException e) {
                status = e.getErrorEnum();
                lastError = e.getFirstError();
            }
            return status;
        }

        protected void deliverResult(EvbeDexSession status) {
            int marketsCount;
            Intent intent = new Intent();
            // Every status other than the success constant goes to the failure branch.
            if (status == EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS) {
                intent.setAction(successAction);
                intent.putExtra("ResultSet", result);
                intent.putExtra("com.solrovia.garrabex.evbedex.extra.position", parameter.getCount());
                intent.putExtra("com.solrovia.garrabex.evbedex.extra.is_shuffle", parameter.getEnabled());
                Market[] markets = result.getMarkets();
                marketsCount = (markets != null) ? markets.length : 0;
                boolean noMoreData = false;
                // Because && binds before ||, this is true when fewer than 20 markets came back or
                // none did. For example, 3 gives true, 20 gives false, and a null array counts as
                // 0 and gives true.
                if (result != null && result.getMarkets() != null && result.getMarkets().length < 20 || marketsCount == 0)
                    noMoreData = true;
                intent.putExtra("NoMoreData", noMoreData);
            } else {
                intent.setAction(failureAction);
                // The error object and the status enum both go out so receivers can tell failures
                // apart.
                intent.putExtra("com.solrovia.garrabex.evbedex.error_code", lastError);
                intent.putExtra("com.solrovia.garrabex.evbedex.error_code_enum", status);
            }
            broadcastManager.sendBroadcast(intent);
        }

        /*===========================================================================*\
         * MediumPriorityAsyncTask IMPLEMENTATION
         *===========================================================================*/

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread; the returned status is passed to onPostExecute.
            return loadMarkets((Void[]) params);
        }

        @Override
        public void setPageLimit(int pageLimit) {
            // Page size for getMarkets.
            pageSize = pageLimit;
        }

        @Override
        public void setFailureAction(String action) {
            failureAction = action;
        }

        @Override
        public void setLoader(LocalBroadcastManager lbm) {
            broadcastManager = lbm;
        }

        @Override
        public void setProgress(int progress) {
            // Used as the page index for getMarkets.
            pageIndex = progress;
        }

        @Override
        public void showData(Object parameter) {
            this.parameter = (Parameter) parameter;
        }

        @Override
        public void showError(String data) {
            // Stores the given string as the action of the success broadcast.
            successAction = data;
        }

        @Override
        public void onDataReceived(Object data) {
            // Replaces the service used by loadMarkets; the argument must be an EvbeDexService.
            evbeDexService = (EvbeDexService) data;
        }
    }
}
