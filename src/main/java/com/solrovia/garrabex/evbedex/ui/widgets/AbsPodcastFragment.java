/*
 * Base fragment that loads podcasts twenty at a time through a background task and lists them.
 * onAttach builds a Parameter whose listener is this fragment, and getTaskData hands that
 * Parameter to the task. The task's fetchPodcasts calls loadPodcasts back on that listener, and
 * deliverResult broadcasts the page under the success or the error action. Each arriving page is
 * appended to the podcastDataSet kept in the view model, so pages build up rather than replace one
 * another, and toItemList turns the whole set into rows. Tapping a row broadcasts the chosen
 * podcast to the episodes screen.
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
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;
import com.solrovia.garrabex.sdk.evbedex.models.Podcast;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.ServiceBoundTaskFragment;

import java.util.ArrayList;
import java.util.List;

import app.evbedex.fetch.PodcastLoader;
import parameter.Parameter;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import util.ArrayUtils;
import app.evbedex.EvbeDexDataSets;

public abstract class AbsPodcastFragment extends ServiceBoundTaskFragment implements AsyncTaskExecutorService.TaskListener, PodcastLoader {
    protected PlayerFacade playerManager;
    protected EvbeDexService evbeDexManager;
    protected ApplicationSingleton accountManager;
    /**
     * Page counter starting at 1; getOffset returns it and getResultCount advances it after each
     * page it reads.
     */
    private int pageNumber = 1;
    /**
     * Parameter built in onAttach; it stays null before then, and getTaskData returns it as it is.
     */
    private Parameter listLoader;

    /**
     * Merges a page into the stored set. A null page is ignored and a first page is stored as
     * given. A later page goes into a new data set that holds the old podcasts followed by the new
     * ones, and only its podcasts array is set. For example, 20 stored plus 7 new gives one set of
     * 27, in that order.
     */
    private void appendPodcasts(PodcastDataSet podcastDataSet) {
        if (podcastDataSet != null) {
            if (getPodcastDataSet() != null) {
                PodcastDataSet tempSet = new PodcastDataSet();
                tempSet.setPodcasts(ArrayUtils.concat(getPodcastDataSet().getPodcasts(), podcastDataSet.getPodcasts()));
                setPodcastDataSet(tempSet);
            } else {
                setPodcastDataSet(podcastDataSet);
            }
        }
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
        // Inflated with no root and not attached, so the view comes back on its own and is cast
        // straight to TextView; the layout's root must be a TextView or the cast throws.
        View result = inflater.inflate(ResourceIdsSetOne.emptyTextLayout, null, false);
        TextView textView = (TextView) result;
        textView.setText(getLoadingTextResId());
        return result;
    }

    /**
     * Subclasses can override this to change the text shown while the list is empty.
     */
    protected int getLoadingTextResId() {
        return StringResourceIds.loadingText;
    }

    /**
     * Casts the view model to EvbeDexDataSets, the class getViewModelClass declares;
     * setPodcastDataSet and getSavedResultSet use the same field.
     */
    protected PodcastDataSet getPodcastDataSet() {
        return ((EvbeDexDataSets) viewModel).podcastDataSet;
    }

    protected void setPodcastDataSet(PodcastDataSet podcastDataSet) {
        ((EvbeDexDataSets) viewModel).podcastDataSet = podcastDataSet;
    }

    @Override
    public void onTaskCanceled(String taskKey) {
        getDataKey();
    }

    @Override
    protected List toItemList(Object result) {
        List<ListItemConfig> itemList = new ArrayList<ListItemConfig>();
        if (result != null) {
            PodcastDataSet dataSet = (PodcastDataSet) result;
            Podcast[] stations = dataSet.getPodcasts();
            int stationCount = stations != null ? stations.length : 0;
            Podcast s;
            for (int index = 0; index < stationCount; index++) {
                s = stations[index];
                if (s != null) {
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                    item.setTitle(s.getTitle());
                    item.setSummaryRes(ResourceIds.resourceId2131231904);
                    item.setSubtitle(s.getImage());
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

        // Any result that is not a PodcastDataSet counts as zero new items.
        if (taskResultSet instanceof PodcastDataSet) {
            PodcastDataSet podcastDataSet = (PodcastDataSet) taskResultSet;
            // A page with a null podcasts array returns 0 and leaves the data set, the offset and
            // noMoreData unchanged.
            if (podcastDataSet.getPodcasts() != null) {
                appendPodcasts(podcastDataSet);
                // Hands pageNumber plus one to the superclass offset.
                setOffset(getOffset() + 1);
                // a full page means more results may follow
                noMoreData = podcastDataSet.getPodcasts().length % 20 != 0 || podcastDataSet.getPodcasts().length == 0;
                // The count returned is this page's size, not the running total.
                return podcastDataSet.getPodcasts().length;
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
        // Payloads come from toItemList; any payload that is not a Podcast does nothing.
        Object object =  item.getPayload();
        if (object instanceof Podcast) {
            Podcast podcast = (Podcast) object;
            Intent intent = new Intent();
            // The podcast goes out three ways: its ID, its title as the name, and the whole model,
            // which must be Serializable or Parcelable for this putExtra to compile.
            intent.putExtra("com.solrovia.garrabex.evbedex.extra.podcast_id", podcast.getID());
            intent.putExtra("com.solrovia.garrabex.evbedex.extra.podcast_name", podcast.getTitle());
            intent.putExtra("com.solrovia.garrabex.evbedex.extra.podcast_model", podcast);
            intent.setAction("com.solrovia.garrabex.radio.episodes_Fragment");
            // Sent through the local broadcast manager, so only receivers registered in this app
            // process get it.
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected Object getSavedResultSet() {
        return ((EvbeDexDataSets) viewModel).podcastDataSet;
    }

    @Override
    protected int getDefaultLimit() {
        // Page size of 20, the same figure the noMoreData tests in accumulateResult and
        // deliverResult compare against.
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.fragmentTheme;
    }

    /**
     * Returns the counter itself, so the offset is a page number starting at 1, not an item index.
     */
    @Override
    protected int getOffset() {
        return pageNumber;
    }

    @Override
    protected Class getViewModelClass() {
        return EvbeDexDataSets.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Reuses the intent it is given and overwrites its action before broadcasting it.
        intent.setAction("com.solrovia.garrabex.evbedex_load_failure");
        this.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Reads the page that deliverResult put under the ResultSet extra; a missing extra gives
        // null, which appendPodcasts ignores.
        PodcastDataSet dataSet = (PodcastDataSet) intent.getSerializableExtra("ResultSet");
        appendPodcasts(dataSet);
        // Post-increment: returns the page number just read and then advances it, so 1 is returned
        // and pageNumber becomes 2.
        return pageNumber++;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String intentKey) {

    }

    /**
     * Calls super.onAttach before filling the managers and building the task parameter; until then
     * getTaskParameter returns null. This fragment, a PodcastLoader, is set on the parameter
     * handed to the task.
     */
    @Override
    public void onAttach(Context context) {
        String info = "onAttach this [" + this + "]";
        super.onAttach(context);
        playerManager = PlayerFacade.getInstance();
        accountManager = ApplicationSingleton.getInstance();
        evbeDexManager = EvbeDexService.getInstance();

        // A new Parameter on each attach, with this fragment as the listener that fetchPodcasts
        // calls loadPodcasts on.
        listLoader = new Parameter();
        listLoader.setListener(this);
        // The offset starts at pageNumber, which stays 1 until getResultCount advances it.
        setOffset(pageNumber);
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String intentKey) {

    }

    @Override
    protected Class getTaskClass() {
        return AsyncPodcastsLoaderTask.class;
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
        // Looks up the service singleton again rather than reading the evbeDexManager field.
        return EvbeDexService.getInstance();
    }

    /**
     * Background task that fetches one page. Its fields are filled through the ResultListener
     * callbacks, whose names do not match what they set: setFailureAction sets errorAction, showError sets
     * successAction, setPageLimit sets count and setProgress sets startIndex. Both taskParameter
     * and resultCallback are dereferenced without a check, so they must be set before it runs.
     */
    public static class AsyncPodcastsLoaderTask extends MediumPriorityAsyncTask implements ResultListener {
        private EvbeDexService evbeDexManager;
        private com.solrovia.garrabex.sdk.evbedex.models.Error lastError;
        private String successAction;
        private String errorAction;

        private int count;
        private int startIndex;
        private Parameter taskParameter;
        private PodcastDataSet result;

        private LocalBroadcastManager resultCallback;

        public AsyncPodcastsLoaderTask() {
            // Defaults to the singleton; onDataReceived can replace it before the fetch runs.
            evbeDexManager = EvbeDexService.getInstance();
        }

        @Override
        protected void onPostExecute(Object o) {
            // Gets the status that fetchPodcasts returned from doInBackground.
            deliverResult((EvbeDexSession) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPodcasts((Void[]) params);
        }

        /**
         * Returns the success status, or the exception's status with its first error kept in
         * lastError. On failure this.result keeps its earlier value. Only EvbeDexException is
         * caught.
         */
        protected EvbeDexSession fetchPodcasts(Void... params) {
            EvbeDexSession result = EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS;
            try {
                // startIndex and count come from setProgress and setPageLimit, and the loader is
                // the listener on the Parameter given to showData.
                this.result = taskParameter.getListener().loadPodcasts(evbeDexManager, startIndex, count, null);
            } catch (EvbeDexException e) {
                result = e.getErrorEnum();
                lastError = e.getFirstError();
            }
            return result;
        }


        protected void deliverResult(EvbeDexSession status) {
            Intent updateIntent = new Intent();
            // Only the success constant counts as success; any other status takes the error
            // branch.
            if (status == EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS) {
                updateIntent.setAction(successAction);
                updateIntent.putExtra("ResultSet", result);
                // Position and shuffle are copied from the parameter's count and enabled flag.
                updateIntent.putExtra("com.solrovia.garrabex.evbedex.extra.position", taskParameter.getCount());
                updateIntent.putExtra("com.solrovia.garrabex.evbedex.extra.is_shuffle", taskParameter.getEnabled());
                int podcastsCount = 0;
                if (result.getPodcasts() != null) {
                    podcastsCount = result.getPodcasts().length;
                }
                // a short or empty page ends the paging
                updateIntent.putExtra("NoMoreData", ((result != null && result.getPodcasts() != null && result.getPodcasts().length < 20) || podcastsCount == 0));
            } else {
                updateIntent.setAction(errorAction);
                // lastError holds whatever the last caught exception reported.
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
