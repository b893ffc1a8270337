/*
 * Coordinates DLNA work through one shared instance: it polls for media servers on a dedicated
 * handler thread, starts playback of a chosen item, then pages the rest of its container into the
 * now-playing queue. startSearch leads through startSearchThread to SearchHandler, whose messages
 * call handleSearch until cleanUp stops the thread. startPlayback marks the instance BUSY and runs
 * ItemPlaybackTask; onItemSelected frees it and may have the bound task client run
 * BrowseAsyncTask, whose pages return through accumulateResult. The broadcast manager, start
 * offset, task data and container details live in fields shared across these calls.
 */
package com.solrovia.garrabex.dlna.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.BrowseContentSuperSet;
import com.solrovia.garrabex.sdk.dlna.BrowseResultCode;
import com.solrovia.garrabex.sdk.dlna.DlnaErrorType;
import com.solrovia.garrabex.sdk.dlna.DlnaEventListener;
import com.solrovia.garrabex.sdk.dlna.DlnaException;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.dlna.SearchListener;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.AsyncTaskServiceClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import playerevents.ItemSelectionListener;
import tasks.AddItemToLastTask;
import tasks.AddItemToNextTask;
import tasks.AddListToLastTask;
import tasks.AddListToNextTask;
import tasks.ItemPlaybackTask;

public class DLNASingleton implements ItemSelectionListener, SearchListener, DlnaEventListener, AsyncTaskExecutorService.TaskListener {


    private final String packageName = "com.solrovia.garrabex";
    private final String logTag = "DLNASingleton - ";

    /**
     * Container details saved by onItemSelected just before a browse starts; accumulateResult
     * stamps them on every item of each page that arrives.
     */
    private String containerName;
    private String containerPath;
    private String containerArtUrl;

    /**
     * Created only by a non-queued startPlayback and dropped only through onReleaseLoader, so a
     * browse continuation is possible only inside that window.
     */
    private AsyncTaskServiceClient loader;

    /**
     * Guards startPlayback: BUSY from the start of a playback task until onItemSelected reports
     * back, during which further starts are refused.
     */
    private PlaybackState state = PlaybackState.FREE;

    private DeviceGroup controller;
    @SuppressWarnings("rawtypes")
    private List queue;

    /**
     * needMoreData, startOffset and oData are captured by startPlayback and read later by
     * onItemSelected when it launches the incremental browse.
     */
    private boolean needMoreData;
    private int startOffset;
    private Object oData;

    /**
     * Number of handleSearch calls since the last startSearch; compared with 40 to end polling.
     */
    private int iCount;
    private PollingThread searchThread;
    /**
     * Volatile because requestCleanup and cleanUp may run on other threads while handleSearch
     * reads it on the search handler thread.
     */
    private volatile boolean cleanupPending;
    /**
     * Broadcast manager from the latest accepted startPlayback; accumulateResult sends its
     * queue-loaded notice through it when set.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager callback;
    /**
     * Handler bound to the search HandlerThread's looper; cleanUp quits that looper through it, so
     * it must be assigned whenever searchThread is.
     */
    private SearchHandler searchListener;

    /**
     * The holder class is initialised on the first call, and the JVM's class-initialisation
     * locking makes that creation happen once even under concurrent calls.
     */
    public static DLNASingleton getInstance() {
        return SingletonHolder.get();
    }

    private DLNASingleton() {
        // Registers for manager events from the start; accumulateResult later detaches and
        // onItemSelected reattaches this listener.
        DlnaManager.getInstance().setEventListener(this);
    }

    private static abstract class SingletonHolder {
        private static final DLNASingleton INSTANCE = new DLNASingleton();

        static DLNASingleton get() {
            return INSTANCE;
        }
    }

    private String getIncrementalFailureAction() {
        // Return an action for the receiver for this singleton to get
        return "com.solrovia.garrabex.rhapsody.extra.incremental_failure";
    }

    private String getIncrementalSuccessAction() {
        // Return an action for the receiver for this singleton to get
        return "com.solrovia.garrabex.rhapsody.extra.incremental_success";
    }

    /**
     * Stops the media server search thread.
     * When forced and no cleanup was requested, the DLNA service is released;
     * otherwise a pending cleanup request is cleared.
     */
    public synchronized void cleanUp(boolean bForceCleanup) {
        new StringBuilder().append("DLNASingleton - DLNA cleanUp called Count = ").append(iCount)
                .append(" bForceCleanup = ").append(bForceCleanup);

        // stop the polling thread during a cleanup.
        if(searchThread != null){
            // Stops polling first, then ends the handler thread's looper so no more search
            // messages are handled; searchThread is nulled so startSearchThread can build a fresh
            // pair later.
            searchThread.stopPolling();
            searchThread = null;
            searchListener.getLooper().quit();
        }

        // The SDK is released only for a forced call with no pending request. Otherwise the call
        // just clears the flag, so a forced cleanUp made while a request is pending consumes that
        // request without releasing the SDK.
        if (bForceCleanup && !cleanupPending) {
            DlnaManager.getInstance().cleanupSdk();
        } else {
            cleanupPending = false;
        }
    }

    /**
     * Begin the search for DLNA media server
     */
    public void startSearch() {
        // Runs on a throwaway thread so the connectivity and initialisation checks stay off the
        // caller's thread; if either fails, no search starts and nothing is reported.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The counter and flag are reset before the thread starts so a new search gets a
                // full 40 attempts even if the previous one ended by a cleanup request.
                if (ApplicationSingleton.getInstance().isWifiConnected() && DlnaManager.getInstance().isInitialized()) {
                    iCount = 0;
                    cleanupPending = false;

                    // Each started polling thread gets its own handler thread with the polling
                    // handler bound to its looper.
                    startSearchThread();
                }
            }
        }).start();
    }

    /**
     * Called on the search handler thread for each message. Example: on the third call with two
     * servers listed, iCount becomes 3, the list is non-empty and cleanUp(false) stops polling.
     */
    private void handleSearch() {
        iCount++;
        ArrayList listOfMediaServer = DlnaManager.getInstance().getMediaServerList(true);
        new StringBuilder().append("DLNASingleton - DLNA handleSearch called Count = ").append(iCount)
                .append(" listOfMediaServer = ")
                .append(listOfMediaServer != null ? Integer.valueOf(listOfMediaServer.size()) : "null");

        // Stop polling once media servers are listed, after 40 attempts, or when a cleanup was requested.
        if ((iCount < 40 && listOfMediaServer != null && listOfMediaServer.size() > 0) || iCount >= 40 || cleanupPending) {
            cleanUp(false);
        }
    }

    /**
     * Synchronized with cleanUp and guarded by the null check, so repeated startSearch calls never
     * create a second polling thread while one is live.
     */
    private synchronized void startSearchThread() {
        if (searchThread == null) {
            HandlerThread handlerThread = new HandlerThread("Search thread");
            handlerThread.start();
            searchListener = new SearchHandler(handlerThread.getLooper(), DLNASingleton.this);
            searchThread = new PollingThread(searchListener, 500L, "DLNA SearchThread");
            searchThread.start();
        }
    }

    // Creates and binds the task service client if it does not exist yet
    private void startLoader() {
        // Only the first call creates and binds a client; later calls reuse the bound one until
        // releaseLoader clears it.
        if (null == loader) {
            loader = new AsyncTaskServiceClient();
            loader.bindService();
        }
    }

    /**
     * Unbinds and clears the client; a later non-queued startPlayback binds a new one.
     */
    private void releaseLoader() {
        if (null != loader) {
            loader.unbindService();
            loader = null;
        }
    }


    /**
     * Passed to executeTask so browse task events come back to this instance.
     */
    private AsyncTaskExecutorService.TaskListener getTaskListener() {
        return this;
    }

    /**
     * Always declines a retry for any action.
     */
    @Override
    public boolean shouldRetry(String action, Intent intent) {
        return false;
    }

    /* *********************************************************************************************
     *                          TaskListener implementation
	 ******************************************************************************************** */

    /**
     * This is used when an AsyncTask is canceled.
     *
     * @param action
     */
    @Override
    public void onTaskCanceled(String action) {
    }

    public enum PlaybackState {
        FREE, BUSY
    }

    // If you need to start Play Back and Load Queue Tracks
    public boolean startPlayback(androidx.localbroadcastmanager.content.LocalBroadcastManager callback, ItemId[] loaded, int toLoad, int startOffset, Object oData, boolean queuePlayback, boolean clearOnFailure, boolean bNeedMoreData) {
        new StringBuilder().append("DLNASingleton - startPlayback called for position : ").append(toLoad)
                .append(", queue playback : ").append(queuePlayback).append(", clearQueueOnFailure : ")
                .append(clearOnFailure).append(", bNeedMoreData : ").append(bNeedMoreData);

        // Refused when a playback is already in flight or no items were given; the false result
        // lets the caller know nothing was started.
        if (state.equals(PlaybackState.FREE) && loaded != null) {
            this.callback = callback;
            this.needMoreData = bNeedMoreData;

            // Queued playback keeps the previous offset, task data and client, so a browse
            // continuation after it relies on an earlier non-queued start having bound the client.
            if (!queuePlayback) {
                this.startOffset = startOffset;
                this.oData = oData;

                startLoader();
            }

            // Set before the task runs so a concurrent start sees BUSY; only onItemSelected sets
            // FREE again.
            setState(PlaybackState.BUSY);
            ItemPlaybackTask task = new ItemPlaybackTask(loaded, callback, this, queuePlayback, clearOnFailure);
            task.execute(toLoad);
            return true;
        }

        return false;
    }

    /*
     * Task class used for incremental browse loading
	 */
    public Class getBrowseTaskClass() {
        // Handed to executeTask to start the browse and to cancelTask to stop it, so both refer to
        // the same task class.
        return BrowseAsyncTask.class;
    }

    /**
     * Receives each browsed page. The return is 0 when the data is not a BrowseContentSuperSet or
     * has no item ids; otherwise it is 100, plus 100 for each retry in the intent's
     * increment_offset extra.
     */
    @Override
    public int accumulateResult(String action, Object data, Intent intent, boolean bNoMoreData) {
        new StringBuilder().append("DLNASingleton - onIncrementalLoadSuccess called with data type : ").append(action)
                .append(", noMoreData : ").append(bNoMoreData);

        // On the last page this instance stops receiving manager events until onItemSelected
        // registers it again for the next browse.
        if (bNoMoreData) {
            DlnaManager.getInstance().setEventListener(null);
        }

        // Only a BrowseContentSuperSet with item ids is queued; any other data changes nothing and
        // returns 0.
        if (data instanceof BrowseContentSuperSet) {
            BrowseContentSuperSet mediaSet = (BrowseContentSuperSet) data;
            if (mediaSet.getBrowseResponse() != null && mediaSet.getBrowseResponse().getItemIds() != null) {
                ItemId[] itemIds = mediaSet.getBrowseResponse().getItemIds();

                for (ItemId item : itemIds) {
                    if (item == null)
                        continue;

                    // Null entries are skipped here but are still passed to addListToEnd below,
                    // since the whole array is added.
                    item.setContainerPath(containerPath);
                    item.setContainerName(containerName);
                    item.setContainerArtUrl(containerArtUrl);
                }

                // Appends to the zone that is active when the page arrives, not necessarily the
                // zone in use when playback started.
                DlnaManager.getInstance().addListToEnd(java.util.Arrays.asList(mediaSet.getBrowseResponse().getItemIds()), ApplicationSingleton.getInstance().getActiveZone());

                // Completion is signalled only when the manager reports the active zone valid.
                if (DlnaManager.getInstance().isValid(ApplicationSingleton.getInstance().getActiveZone())) {
                    DlnaManager.getInstance().onComplete();
                }

                if (callback != null) {
                    Intent load = new Intent("com.solrovia.garrabex.sdk.dlna.now_playing_queue_tracks_loaded");
                    callback.sendBroadcast(load);
                }

                // Example: increment_offset 2, meaning the browse skipped two audio-less pages,
                // gives 2 * 100 + 100 = 300; a missing or zero extra gives 100.
                if (intent != null && intent.getIntExtra("increment_offset", 0) != 0) {
                    return (intent.getIntExtra("increment_offset", 0) * 100 + 100);
                } else {
                    return 100;
                }
            }
        }
        return 0;
    }

    /* *********************************************************************************************
	 * 					ItemSelectionListener implementation
	 ******************************************************************************************** */

    @Override
    public void onReleaseLoader() {
        // Called back by the playback side; after this, onItemSelected can no longer start a
        // browse until another non-queued start binds a client.
        releaseLoader();
    }

    @Override
    public void onItemSelected(PlaybackError playbackError, String containerName, String containerPath, String containerArtUrl) {
        this.setState(PlaybackState.FREE);

        // Continuation needs all three: the start asked for more data, playback began with
        // NO_ERROR, and a client is bound. Otherwise the call only frees the state.
        if (needMoreData && playbackError == com.solrovia.garrabex.sdk.player.PlaybackError.NO_ERROR && loader != null) {
            this.containerName = containerName;
            this.containerPath = containerPath;
            this.containerArtUrl = containerArtUrl;
            DlnaManager.getInstance().setEventListener(this);
            // Container details and the listener are set before the task runs because
            // accumulateResult uses both for every page; paging starts at the offset saved by
            // startPlayback with a page value of 100.
            loader.executeTask(startOffset, 100, getBrowseTaskClass(), getIncrementalSuccessAction(), getIncrementalFailureAction(), DlnaManager.getInstance(), null, getTaskListener(), oData, true, true);
        }
    }

    /**
     * Cancels by task class, so any running browse task of that class is targeted; does nothing
     * when no client is bound.
     */
    @Override
    public void onCancelLoad() {
        if (loader != null) {
            loader.cancelTask(getBrowseTaskClass());
        }
    }


    /**
     * Public so other components can free or lock playback starts directly.
     */
    public void setState(PlaybackState state) {
        this.state = state;
    }

    /* *********************************************************************************************
	 *  				 Add Meta deta to Now playing Queue
	 ******************************************************************************************** */

    @SuppressWarnings("unchecked")
    public void setController(DeviceGroup controller, List queue) {
        // The controller is returned by getController.
        this.controller = controller;
        this.queue = queue;
    }

    public DeviceGroup getController() {
        return controller;
    }

    /**
     * Each addMetaData method reads its list or item before starting the task, so a null argument
     * throws. The method returns true as soon as the task is started, whatever the task's result.
     */
    boolean addMetaDataToLastInQueue(Context context, @SuppressWarnings("rawtypes") List list, ZoneId ZoneId) {
        new StringBuilder().append("DLNASingleton - addMetaDataToLastInQueue - ").append(list.size());

        //noinspection unchecked
        AddListToLastTask task = new AddListToLastTask(context, list, ZoneId);
        task.execute();
        return true;
    }

    /**
     * Same as the method above, but the task inserts the list after the current track rather than
     * at the end.
     */
    boolean addMetaDataToNextInQueue(Context context, @SuppressWarnings("rawtypes") List list, ZoneId ZoneId) {
        new StringBuilder().append("DLNASingleton - addMetaDataToNextInQueue - ").append(list.size());
        //noinspection unchecked
        AddListToNextTask task = new AddListToNextTask(context, list, ZoneId);
        task.execute();
        return true;
    }

    /**
     * Single-item form: Item must be non-null since its song name is read first; returns true once
     * the task is started.
     */
    @SuppressWarnings("rawtypes")
    boolean addMetaDataItemToLastInQueue(Context context, ItemId Item, ZoneId ZoneId) {
        new StringBuilder().append("DLNASingleton - addMetaDataToLastInQueue - ").append(Item.getSongName());
        AddItemToLastTask task = new AddItemToLastTask(context, Item, ZoneId);
        task.execute();
        return true;
    }

    /**
     * Rhapsody is passed through to the task unchanged.
     */
    @SuppressWarnings("rawtypes")
    boolean addMetaDataItemToNextInQueue(Context context, ItemId Item, ZoneId ZoneId, boolean Rhapsody) {
        new StringBuilder().append("DLNASingleton - addMetaDataToNextInQueue - ").append(Item.getSongName());
        AddItemToNextTask task = new AddItemToNextTask(context, Item, ZoneId, Rhapsody);
        task.execute();
        return true;
    }

    /**
     * Incremental browse task. The widget setters are reused as parameters: the failure action is
     * kept as an unused extra string, the page limit as the page size, progress the start offset,
     * and showError the action used for result intents.
     */
    public static class BrowseAsyncTask extends MediumPriorityAsyncTask implements ResultListener {

        /**
         * Fields are filled through the setter calls below before execution: manager from
         * onDataReceived, content id and count from showData, page size, start offset, broadcast
         * manager and result action.
         */
        private DlnaManager browseManager;
        private int dataCount;
        private String contentId;
        private int pageSize;
        private int offset;
        private String extraString;
        private BrowseContentSuperSet resultSet;
        /**
         * Counts pages skipped because they held no audio; it is sent as the increment_offset
         * extra that accumulateResult turns into its return value.
         */
        private int retryCounter;
        /**
         * Must be set through setLoader before the task runs, because every result branch
         * broadcasts through it.
         */
        private androidx.localbroadcastmanager.content.LocalBroadcastManager callback;
        private String action;

        @Override
        public void setFailureAction(String failureAction) {
            extraString = failureAction;
        }

        @Override
        public void setPageLimit(int pageLimit) {
            pageSize = pageLimit;
        }

        @Override
        public void setLoader(androidx.localbroadcastmanager.content.LocalBroadcastManager loader) {
            this.callback = loader;
        }

        @Override
        public void setProgress(int progress) {
            this.offset = progress;
        }

        /**
         * A non-Bundle or null argument leaves the content id and count as they were.
         */
        @Override
        public void showData(Object data) {
            if (data != null) {
                if (data instanceof Bundle) {
                    Bundle dataBundle = (Bundle) data;

                    contentId = dataBundle.getString("com.solrovia.garrabex.dlna.extras.content_id");
                    dataCount = dataBundle.getInt("list_data_count");
                }
            }
        }

        @Override
        public void showError(String action) {
            this.action = action;
        }

        @Override
        public void onDataReceived(Object manager) {
            browseManager = (DlnaManager) manager;
        }

        /**
         * Loops until a page with no response error: each NO_AUDIO_FOUND_FOR_THIS_CALL advances
         * the offset by one page and retries. Example: page size 100 and two empty pages from
         * offset 0 end with offset 200 and retryCounter 2.
         */
        @SuppressWarnings("unchecked")

        protected BrowseResultCode browseInBackground(Void... notUsed) {
            while (true) {
                try {
                    new StringBuilder().append("DLNA calling AsyncContentBrowseDataTask = ").append(contentId)
                            .append(" mOffset = ").append(offset);

                    resultSet = browseManager.browse(contentId, offset, pageSize);

                    // A null result set also leaves the loop and counts as SUCCESS, which
                    // handleBrowseResult then sorts out using dataCount.
                    if (resultSet != null && resultSet.getBrowseResponse() != null) {
                        new StringBuilder().append("DLNA mResultSet SIZE MaxContentIds = ")
                                .append(resultSet.getBrowseResponse().getMaxContentIds()).append(" MaxItemIds =  ")
                                .append(resultSet.getBrowseResponse().getMaxItemIds()).append(" MaxNumberIds = ")
                                .append(resultSet.getBrowseResponse().getMaxNumberIds()).append(" NumberReturn = ")
                                .append(resultSet.getBrowseResponse().getNumberReturn()).append(" TotalMatch = ")
                                .append(resultSet.getBrowseResponse().getTotalMatch());
                    }

                    if (resultSet != null && resultSet.getResponseError() != null) {
                        if (resultSet.getResponseError() == BrowseResultCode.NO_AUDIO_FOUND_FOR_THIS_CALL) {
                            offset += pageSize;
                            retryCounter++;
                            new StringBuilder().append(" NO_AUDIO_FOUND_FOR_THIS_CALL..... Retry for mOffset = ")
                                    .append(offset).append(" mRetryCounter = ").append(retryCounter);
                        } else {
                            return resultSet.getResponseError();
                        }
                    } else {
                        break;
                    }
                } catch (DlnaException e) {
                    new StringBuilder().append("DLNA DlnaException  DlnaErrorEnum =  ").append(e.getErrorEnum());

                    // Connection, server selection and empty server list failures become
                    // BROWSE_REQUEST_FAILED; browser errors and null responses become
                    // NO_AUDIO_FOUND; any other error becomes FAILURE.
                    if (e.getErrorEnum() == DlnaErrorType.GARRABEX_SERVER_CONNECTING_FAILED ||
                            e.getErrorEnum() == DlnaErrorType.GARRABEX_SERVER_SELECTION_FAILED ||
                            e.getErrorEnum() == DlnaErrorType.GARRABEX_MEDIALIST_EMPTY) {
                        return BrowseResultCode.BROWSE_REQUEST_FAILED;
                    } else if (e.getErrorEnum() == DlnaErrorType.GARRABEX_BROWSER_ERROR || e.getErrorEnum() == DlnaErrorType.GARRABEX_BROSER_RESPONSE_NULL) {
                        return BrowseResultCode.NO_AUDIO_FOUND;
                    } else {
                        return BrowseResultCode.FAILURE;
                    }
                }
            }

            return BrowseResultCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(Object result) {
            BrowseResultCode code = (BrowseResultCode) result;
            handleBrowseResult(code);
        }

        /**
         * Turns the result code into one broadcast: either the result action carrying the page and
         * a NoMoreData flag, or one of the fragment actions for timeouts, lost connections and
         * other errors. Content id "0" takes the separate branches below.
         */
        protected void handleBrowseResult(BrowseResultCode CallBackRespTypeEnum) {
            if (CallBackRespTypeEnum == BrowseResultCode.SUCCESS) {
                new StringBuilder().append("DLNA CallBackRespTypeEnum SUCCESS = ").append(CallBackRespTypeEnum);
                // For content id "0" a success is always sent as the final page, and nothing is
                // sent when the response is missing.
                if (contentId != null && contentId.contentEquals("0")) {
                    if (resultSet != null && resultSet.getBrowseResponse() != null) {
                        Intent data = new Intent();
                        data.setAction(action);
                        data.putExtra("ResultSet", resultSet);
                        data.putExtra("NoMoreData", true);
                        callback.sendBroadcast(data);
                    }
                } else {
                    Intent data = new Intent();
                    boolean bNoMoreData = false;

                    if (resultSet != null && resultSet.getBrowseResponse() != null) {
                        data.setAction(action);
                        int totalCount = resultSet.getBrowseResponse().getTotalMatch();

                        // Last page when the offset has passed the total, or the first page
                        // already covers a total under 100. Example: offset 0 with 40 matches
                        // gives true; offset 100 with 250 matches gives false; offset 300 with 250
                        // gives true.
                        if ((offset > totalCount) || (offset == 0 && totalCount < 100)) {
                            bNoMoreData = true;
                        }
                        data.putExtra("ResultSet", resultSet);
                        data.putExtra("NoMoreData", bNoMoreData);
                        data.putExtra("increment_offset", retryCounter);
                    } else if (null == resultSet && dataCount > 0) {
                        data.setAction(action);
                        data.putExtra("ResultSet", resultSet);
                        data.putExtra("NoMoreData", true);
                    } else if (null == resultSet) {
                        data.setAction("com.solrovia.garrabex.dlna.content_fragment");
                    }

                    callback.sendBroadcast(data);
                }

            } else {
                if (contentId != null && contentId.contentEquals("0")) {
                    Intent data = new Intent();

                    // For content id "0", no audio or a failed request ends paging on the result
                    // action; timeouts and socket connect failures move to fragment actions.
                    if (CallBackRespTypeEnum == BrowseResultCode.NO_AUDIO_FOUND || CallBackRespTypeEnum == BrowseResultCode.BROWSE_REQUEST_FAILED) {
                        data.setAction(action);
                        data.putExtra("ResultSet", resultSet);
                        data.putExtra("NoMoreData", true);
                    } else if (CallBackRespTypeEnum == BrowseResultCode.UPNP_SOCKET_READ_WRITE_TIMEOUT) {
                        data.setAction("com.solrovia.garrabex.dlna.content_fragment");
                    } else if (CallBackRespTypeEnum == BrowseResultCode.UPNP_SOCKET_CONNECT) {
                        data.setAction("com.solrovia.garrabex.dlna.no_connection_to_media_server_fragment");
                    } else {
                        new StringBuilder().append("DLNA CallBackRespTypeEnum = ").append(CallBackRespTypeEnum);
                        data.setAction("com.solrovia.garrabex.dlna.content_fragment");
                    }

                    callback.sendBroadcast(data);
                } else {
                    Intent data = new Intent();

                    // Both no-audio branches end paging; only the second resets retryCounter,
                    // which is then not sent since no increment_offset extra is added.
                    if (CallBackRespTypeEnum == BrowseResultCode.NO_AUDIO_FOUND && dataCount <= 0) {
                        new StringBuilder().append("DLNA NO AUDIO FOUND, so get back COUNT = ").append(dataCount);
                        data.setAction(action);
                        data.putExtra("ResultSet", resultSet);
                        data.putExtra("NoMoreData", true);
                    } else if (CallBackRespTypeEnum == BrowseResultCode.NO_AUDIO_FOUND) {
                        retryCounter = 0;
                        data.setAction(action);
                        data.putExtra("ResultSet", resultSet);
                        data.putExtra("NoMoreData", true);
                    } else if (CallBackRespTypeEnum == BrowseResultCode.UPNP_SOCKET_READ_WRITE_TIMEOUT) {
                        data.setAction("com.solrovia.garrabex.dlna.content_fragment");
                    } else if (CallBackRespTypeEnum == BrowseResultCode.BROWSE_REQUEST_FAILED) {
                        data.setAction("com.solrovia.garrabex.dlna.no_connection_to_media_server_fragment");
                    } else if (CallBackRespTypeEnum == BrowseResultCode.UPNP_SOCKET_CONNECT) {
                        data.setAction("com.solrovia.garrabex.dlna.no_connection_to_media_server_fragment");
                    } else if (CallBackRespTypeEnum == BrowseResultCode.DATA_MORE_THAN_REQUESTED) {
                        data.setAction(action);
                        data.putExtra("ResultSet", resultSet);
                        data.putExtra("NoMoreData", true);
                    } else {
                        new StringBuilder().append("DLNA CallBackRespTypeEnum = ").append(CallBackRespTypeEnum);
                        data.setAction("com.solrovia.garrabex.dlna.content_fragment");
                    }

                    callback.sendBroadcast(data);
                }
            }
        }

        /**
         * Delegates to browseInBackground; the params array is cast to Void[].
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return this.browseInBackground((Void[]) params);
        }
    }

    // Handler that works well with the Search Thread
    private static class SearchHandler extends Handler {
        /**
         * Weak so a queued search message does not hold the singleton; once the reference is
         * cleared, messages are ignored.
         */
        private final WeakReference singletonRef;

        /**
         * Bound to the supplied looper, so handleSearch runs on the search HandlerThread, not the
         * caller's thread.
         */
        private SearchHandler(Looper looper, DLNASingleton singleton) {
            super(looper);
            this.singletonRef = new WeakReference(singleton);
        }

        @Override
        public void handleMessage(Message msg) {
            DLNASingleton singleton = (DLNASingleton) singletonRef.get();

            if (singleton != null)
                singleton.handleSearch();
        }
    }

    /**
     * Only sets the flag: polling stops at the next handleSearch, and a forced cleanUp before the
     * flag is cleared skips releasing the SDK.
     */
    void requestCleanup() {
        cleanupPending = true;
    }
}
