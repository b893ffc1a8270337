/*
 * Coordinates Amazon playback requests and the browse reload that follows them, through one shared
 * instance. startPlayback accepts one request at a time: it sets the state to BUSY, records the
 * request type and the browse context (loader class, DataRecord, ids), binds an
 * AsyncTaskServiceClient and starts a play or now-playing task. That task reports back through
 * onResult, which frees the state and then either re-runs the browse loader on success or unbinds
 * it for radio. The nested AsyncLoaderTask fetches a container page through AmazonManager,
 * broadcasts it locally and advances the DataRecord label to the next page. Static helpers map a
 * stream format to a quality tier and a display label.
 */
package com.solrovia.garrabex.amazon.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.gson.Gson;
import com.solrovia.garrabex.sdk.amazon.AmazonConstants;
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonListener;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonPathUtils;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;
import com.solrovia.garrabex.sdk.amazon.ContainerInfo;
import com.solrovia.garrabex.sdk.amazon.Playable;
import com.solrovia.garrabex.sdk.amazon.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.AsyncTaskServiceClient;
import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import amazon.browse.DataRecord;
import amazon.task.AmazonNowPlayingTask;
import amazon.task.AmazonPlayTask;
import amazon.task.RadioPlayTask;
import amazon.task.ResultCallback;

public class AmazonSingleton implements ResultCallback, AsyncTaskExecutorService.TaskListener, AmazonListener {

    /**
     * Task class handed to the loader; startLoader does nothing while it is null.
     */
    private Class loaderClass;
    /**
     * Bound task service client, created lazily by createLoader and unbound and cleared by
     * releaseLoader.
     */
    private AsyncTaskServiceClient loader;

    /**
     * Request type of the last accepted playback request; onResult switches on it to decide
     * whether to reload or release.
     */
    private AmazonConstants.RequestType browseAction;
    /**
     * BUSY from an accepted startPlayback until onResult; while BUSY, further playback requests
     * are refused.
     */
    private PlayState state = PlayState.FREE;
    private DeviceGroup controller;
    private List items;
    private String primaryId;
    private String secondaryId;
    /**
     * Browse position shared with the loader task: its label holds the node path and is advanced
     * page by page.
     */
    private DataRecord browseState;

    private enum PlayState {
        BUSY,
        FREE
    }

    public enum BrowseType {
        PLAYLIST,
        STATION,
        NODE,
        SEARCH,
        NOW_PLAYING_QUEUE
    }


    public enum ViewMode {
        TAB,
        INLINE,
        UNKNOWN
    }


    /**
     * The JVM creates INSTANCE once, when this holder class is first initialised, which happens on
     * the first getInstance call.
     */
    private abstract static class SingletonHolder {
        private static final AmazonSingleton INSTANCE = new AmazonSingleton();

        static AmazonSingleton get() {
            return INSTANCE;
        }
    }

    public static AmazonSingleton getInstance() {
        return SingletonHolder.get();
    }

    /* Singleton ends */


    private String getSecondaryId() {
        return secondaryId;
    }

    private String getPrimaryId() {
        return primaryId;
    }

    /**
     * Serialises a Playable to JSON with a fresh Gson each call; fromJson2 reverses it.
     */
    public String toJson2(Playable playable) {
        return new Gson().toJson(playable);
    }

    public Playable fromJson2(String json) {
        return new Gson().fromJson(json, Playable.class);
    }


    private void setState(PlayState state) {
        this.state = state;
    }

    /**
     * Example: bitDepth 24, sampleRate 96, encoding "AUDIO/FLAC" gives ULTRA_HD_96KHz; 24-bit at
     * 44.1 falls through to STANDARD, and a null encoding always gives STANDARD.
     */
    public static StreamingQualityEnum getStreamingQuality(int bitDepth, double sampleRate, String encoding) {
        StreamingQualityEnum quality = StreamingQualityEnum.STANDARD;
        if (encoding != null) {

            // Any 16-bit FLAC counts as HD whatever its sample rate; only 24-bit FLAC at exactly
            // 48, 96 or 192 reaches an Ultra HD tier.
            if (bitDepth == 16 && encoding.equalsIgnoreCase("audio/flac")) {
                quality = StreamingQualityEnum.HD;
            } else if (bitDepth == 24 && sampleRate == 48 && encoding.equalsIgnoreCase("audio/flac")) {
                quality = StreamingQualityEnum.ULTRA_HD_48KHz;
            } else if (bitDepth == 24 && sampleRate == 96 && encoding.equalsIgnoreCase("audio/flac")) {
                quality = StreamingQualityEnum.ULTRA_HD_96KHz;
            } else if (bitDepth == 24 && sampleRate == 192 && encoding.equalsIgnoreCase("audio/flac")) {
                quality = StreamingQualityEnum.ULTRA_HD_192KHz;
            } else {
                quality = StreamingQualityEnum.STANDARD;
            }


        }
        return quality;
    }

    /**
     * Ultra HD tiers join two strings with " - ", the tier name and the rate; null resources give
     * an empty label.
     */
    public static String getQualityLabel(Resources resources, StreamingQualityEnum sqe) {
        if (resources != null) {
            switch (sqe) {
                case STANDARD:
                    return resources.getString(StringResourceIds.standardQuality);

                case HD:
                    return resources.getString(StringResourceIds.hdQuality);

                case ULTRA_HD_48KHz:
                    return resources.getString(StringResourceIds.ultraHdQuality) + " - " + resources.getString(StringResourceIds.ultraHd48Khz);

                case ULTRA_HD_96KHz:
                    return resources.getString(StringResourceIds.ultraHdQuality) + " - " + resources.getString(StringResourceIds.ultraHd96Khz);

                case ULTRA_HD_192KHz:
                    return resources.getString(StringResourceIds.ultraHdQuality) + " - " + resources.getString(StringResourceIds.ultraHd192Khz);

                default:
                    return "";

            }
        } else {
            return "";
        }
    }

    public DeviceGroup getController() {
        return controller;
    }

    /**
     * Stores the zone group and the playable list; getController returns the stored group.
     */
    public void setData(DeviceGroup zoneGroup, List playables) {

        controller = zoneGroup;
        items = playables;

    }


    /**
     * Registers this object as a queue listener with AmazonManager, and only when a loader is
     * currently bound.
     */
    private void removeListener() {
        if (loader != null) {
            AmazonManager.getInstance().addQueueListener(this);
        }
    }

    /**
     * Points the stored browse state at a new node path, then restarts the loader so that path is
     * fetched.
     */
    public void onNodeChanged(String path) {

        setBrowsePath(path);
        removeListener();
        startLoader();

    }

    private void setBrowsePath(String path) {
        if (browseState != null) {
            browseState.setLabel(path);
        }
    }

    private void startLoader() {
        // All three are required: the loader comes from an accepted playback request, and the
        // DataRecord supplies the index and total passed to the task.
        if (loader != null && browseState != null && loaderClass != null) {
            loader.executeTask(browseState.getIndex(), browseState.getTotal(), loaderClass, getPrimaryId(),
                    getSecondaryId(), AmazonManager.getInstance(), getExtraArg(), getTaskListener(), browseState, true, true);
        }
    }

    /**
     * Hook for subclasses; the default passes no extra argument to the loader task.
     */
    protected String getExtraArg(){
        return null;
    }

    protected AsyncTaskExecutorService.TaskListener getTaskListener(){
        return this;
    }

    /**
     * Replays a request with the browse context stored by the previous startPlayback call.
     */
    public boolean startPlaybackFromBundle(AmazonConstants.RequestType type, Bundle bundle, LocalBroadcastManager manager) {
        return startPlayback(type, bundle, manager, loaderClass, browseState, primaryId, secondaryId);
    }

    public boolean startPlayback(AmazonConstants.RequestType type, Bundle bundle, LocalBroadcastManager manager,
                                 Class loaderClazz, DataRecord browseState, String primaryId, String secondaryId) {
        boolean isServing = false;
        // Returns false and does nothing while a request is in progress or when the bundle is
        // null.
        if (this.state.equals(PlayState.FREE) && bundle != null) {
            //Only accept if it's in FREE state.
            setState(PlayState.BUSY);

            ContainerInfo info = (ContainerInfo) bundle.getSerializable("com.solrovia.garrabex.amazon.extra.container_info");

            // Starts from an empty Playable so radio and play tasks get a non-null object when the
            // bundle carries none.
            Playable playable = new Playable();

            if (bundle.getSerializable("com.solrovia.garrabex.amazon.extra.playable") != null) {
                playable = (Playable) bundle.getSerializable("com.solrovia.garrabex.amazon.extra.playable");
            }

            // The context is stored before the task starts because onResult reads browseAction and
            // startLoader reads the rest.
            browseAction = type;
            this.browseState = browseState;
            this.loaderClass = loaderClazz;
            this.primaryId = primaryId;
            this.secondaryId = secondaryId;

            // Bound here so the loader exists by the time onResult calls startLoader.
            createLoader();

            switch (type) {

                case PLAYABLE:
                case PLAYALL:
                    if (playable != null) {
                        // The full list lets a PLAYALL or PLAYABLE request play within its
                        // surrounding items.
                        ArrayList<Playable> list = (ArrayList<Playable>) bundle.getSerializable("com.solrovia.garrabex.amazon.extra.playables");
                        new AmazonPlayTask(playable, list, type, manager, this,
                                AmazonManager.getInstance().isActive(), info).execute(new Void[0]);
                    }
                    break;


                case METADATA:
                    // Queue position for the now-playing task, 0 when the bundle has no such key.
                    int position = bundle.getInt("com.solrovia.garrabex.amazon.extra.position");
                    new AmazonNowPlayingTask(manager, position, this).execute(new Void[0]);
                    break;

                case RADIO:
                    new RadioPlayTask(playable, manager, this, info).execute(new Integer[0]);
                    break;

                default:
                    break;
            }
            // True means the request was accepted, not that a task was started.
            isServing = true;
        }
        return isServing;
    }

    @Override
    public void onTaskCanceled(String taskKey) {

    }

    @Override
    public boolean shouldRetry(String taskKey, Intent result) {
        // Always asks the executor to retry.
        return true;
    }

    @Override
    public int accumulateResult(String taskKey, Object data, Intent result, boolean hasError) {
        return 0;
    }

    @Override
    public void onResult(PlaybackError error) {

        // Freed first, so a new playback request is accepted even when the reload below is
        // skipped.
        setState(PlayState.FREE);
        switch (browseAction) {
            case PLAYABLE:
            case PLAYALL:
            case METADATA:
                // After a successful play or metadata request the current browse page is fetched
                // again.
                if (error == PlaybackError.NO_ERROR) {
                    removeListener();
                    startLoader();
                }
                break;
            case RADIO:
                // Radio keeps no browse list, so the loader is unbound and dropped.
                releaseLoader();

                break;
        }

    }


    /**
     * Binds only once; later calls reuse the existing client until releaseLoader clears it.
     */
    private void createLoader() {
        if (loader == null) {
            loader =  new AsyncTaskServiceClient();
            loader.bindService();
        }
    }

    private void releaseLoader() {
        if (loader != null) {
            loader.unbindService();
            loader = null;
        }
    }

    @Override
    public void onCancel() {
        if (loader != null) {
            loader.cancelTask(loaderClass);
        }
    }

    /**
     * Returns the nested task class, not the loaderClass field.
     */
    public Class getLoaderClass() {
        return AsyncLoaderTask.class;
    }

    /**
     * The setters inherited from the widget base carry the task inputs: setFailureAction sets selectedId,
     * setPageLimit sets position, setLoader sets resultListener, setProgress sets requestType,
     * showData sets browseState, showError sets the broadcast action and onDataReceived sets the
     * manager.
     */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {

        int position, requestType;
        DataRecord browseState;
        String selectedId, action;
        LocalBroadcastManager resultListener;
        AmazonManager manager;
        BrowseSuperSet browseResult;


        @Override
        protected void onPostExecute(Object o) {
            deliverResult((AmazonResult) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBrowse((Void[]) params);
        }


        protected AmazonResult fetchBrowse(Void... params) {

            AmazonResult result = AmazonResult.SUCCESS;
            // The label holds the node path and the summary holds the page offset.
            String node_path = browseState.getLabel();
            String offSet = browseState.getSummary();
            BrowseSuperSet browseSuperSet = null;
            BrowseSuperSet browseSuperSet_chunk = null;
            try {
                // The first call fetches the requested page; the second asks the same node for its
                // "chunk" view.
                browseSuperSet = manager.browseContainer(node_path, offSet, "");
                browseSuperSet_chunk = manager.browseContainer(node_path, "chunk", "");

            } catch (AmazonException e) {
                // On failure the result becomes the exception's error code and browseResult keeps
                // its previous value.
                e.printStackTrace();
                result = e.getErrorEnum();
            }

            if (browseSuperSet != null && browseSuperSet_chunk != null) {
                // The chunk result is sent on, but it carries the node description from the page
                // call, which deliverResult uses for paging.
                browseSuperSet_chunk.setNodeDescripiotn(browseSuperSet.getNodeDescription());
                browseResult = browseSuperSet_chunk;
                AmazonManager.getInstance().setUserData(browseResult);
                // A server error with a non-empty brief or error string marks the fetch failed
                // even though both calls returned.
                if (browseResult.getServerError() != null && (browseResult.getServerError().getBrief().length() > 0 || browseResult.getServerError().getErrorString().length() > 0)) {
                    result = AmazonResult.AMAZON_REQ_ERROR_FAILED;
                }
            }

            return result;

        }

        protected void deliverResult(AmazonResult result) {
            // Nothing is broadcast unless the fetch succeeded.
            if (result == AmazonResult.SUCCESS){
                boolean lastPage = false;

                Intent intent = new Intent();
                intent.setAction(action);

                // With no result an empty set is sent and marked as the last page.
                if (browseResult == null) {
                    browseResult = new BrowseSuperSet();
                    lastPage = true;
                }
                intent.putExtra("ResultSet", browseResult);


                if (browseResult != null && browseResult.getNodeDescription() != null &&
                        browseResult.getNodeDescription().getItems() != null) {
                    // Example: label "a/b" with next page "p2" becomes the path returned by
                    // appendPaths2, so the next run fetches page p2; without a next page,
                    // NoMoreData is true.
                    if (browseResult.getNodeDescription().getNextPage() != null) {
                        AtomicReference<String> summary = new AtomicReference<String>();
                        browseState.setLabel(AmazonPathUtils.appendPaths2(browseState.getLabel(),
                                browseResult.getNodeDescription().getNextPage(), summary));
                    } else {
                        lastPage = true;
                    }
                }

                // Stays false when the node description or its items are missing.
                intent.putExtra("NoMoreData", lastPage);
                // Sent on the action set through showError, so only receivers registered for that
                // action see it.
                resultListener.sendBroadcast(intent);
            }
        }

        @Override
        public void setFailureAction(String failureAction) {
            selectedId = failureAction;
        }

        @Override
        public void setPageLimit(int pageLimit) {
            position = pageLimit;
        }

        @Override
        public void setLoader(LocalBroadcastManager action) {
            resultListener = action;
        }

        @Override
        public void setProgress(int id) {
            requestType = id;
        }

        @Override
        public void showData(Object data) {
            browseState = (DataRecord) data;
        }

        @Override
        public void showError(String error) {
            action = error;
        }

        @Override
        public void onDataReceived(Object data) {
            manager = (AmazonManager) data;
        }
    }


}
