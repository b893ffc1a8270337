/*
 * Coordinates track, media-track and radio playback loads as one process-wide instance, and also
 * pages further tracks into the player. startPlayback runs one loader at a time, guarded by
 * loadState. The loader reports back through onLoadResult, which frees the guard and, after a
 * successful TRACK load, starts AsyncLoaderTask through the bound task service. Each page is
 * fetched by fetchTracks, which stamps container details onto every track. Paged results arrive in
 * accumulateResult, which tags the tracks again and saves them on a worker thread. The instance
 * also lazily holds the search history store and library helpers, and reset releases them.
 */
package com.solrovia.garrabex.rhapsody.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodySessionListener;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackListener;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RangeEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.models.SearchDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.StationData;
import com.solrovia.garrabex.sdk.rhapsody.models.TrackData;
import com.solrovia.garrabex.sdk.rhapsody.models.TypeEnum;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import app.rhapsody.favorites.BrowseState;
import app.rhapsody.favorites.ContainerParameter;
import app.rhapsody.favorites.ContentType;
import app.rhapsody.favorites.PlaylistTaskLauncher;
import app.rhapsody.favorites.RhapsodyLibraryActions;
import app.rhapsody.favorites.PendingKeyRegistry;
import app.rhapsody.favorites.RhapsodyLibraryController;
import app.rhapsody.favorites.LibraryStationController;
import app.rhapsody.nowplaying.ContainerTrackLoader;
import app.rhapsody.nowplaying.LoadResultListener;
import app.rhapsody.nowplaying.StationTrackLoader;
import app.rhapsody.nowplaying.TrackListLoader;
import app.search.history.SearchHistoryStore;

/**
 * Helper class for Rhapsody, kept as a singleton.
 */
public class RhapsodySingleton implements RhapsodySessionListener, LoadResultListener, RhapsodyTrackListener, AsyncTaskExecutorService.TaskListener {
    /**
     * Activity class given to startPlayback. It is only set for TRACK and MEDIA_TRACK loads, and
     * onLoadResult uses it to start or cancel the paging task.
     */
    private Class targetClass;

    private List pageItems;

    private DeviceGroup pageContext;

    private int currentIndex;

    /**
     * Holds the queueActionType argument of startPlayback and is passed to executeTask as its
     * first argument. The RADIO case leaves the previous value in place.
     */
    private int limit;

    /**
     * Copied from the fetchMore argument on a TRACK load. When it is true, onLoadResult does not
     * start paging.
     */
    private boolean skipResults;

    /**
     * Copied from disableGarrabexUpdate. When it is true, the TRACK branch of onLoadResult also
     * skips paging.
     */
    private boolean silent;

    private int requestIndex;

    private enum LoadState {FREE, BUSY}

    /**
     * FREE lets startPlayback begin a load. Each branch sets BUSY, and only onLoadResult sets FREE
     * again, so any call in between returns false.
     */
    private LoadState loadState = LoadState.FREE;


    /**
     * Task for loading more tracks
     */

    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {
        /**
         * These fields are filled through the inherited setters below before the task runs.
         * setFailureAction stores failureAction, showError stores successAction, setPageLimit stores
         * limit, setProgress stores offset, showData stores containerInfo, onDataReceived stores
         * rhapsodyApi and setLoader stores resultCallback.
         */
        private ContainerParameter containerInfo;

        private RhapsodyTrackResultSet resultSet;

        private String successAction;

        private String failureAction;

        private int limit;

        private int offset;

        private LocalBroadcastManager resultCallback;

        private RhapsodyService rhapsodyApi;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs loadResults on the background side and hands its error enum to onPostExecute,
            // which delivers it with deliverResult.
            return loadResults((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object errorEnum) {
            deliverResult((RhapsodyErrorEnum) errorEnum);
        }

        @Override
        public void setFailureAction(String action) {
            this.failureAction = action;

        }

        @Override
        public void setPageLimit(int pageLimit) {
            limit = pageLimit;
        }

        @Override
        public void setLoader(LocalBroadcastManager loaderBroadcast) {
            if (loaderBroadcast != null) {
                resultCallback = loaderBroadcast;
            }
        }

        @Override
        public void setProgress(int progress) {
            offset = progress;
        }

        @Override
        public void showData(Object containerInfo) {
            this.containerInfo = (ContainerParameter) containerInfo;
        }

        @Override
        public void showError(String successAction) {
            this.successAction = successAction;
        }

        @Override
        public void onDataReceived(Object rhapsodyApi) {
            this.rhapsodyApi = (RhapsodyService) rhapsodyApi;
        }

        protected RhapsodyErrorEnum loadResults(Void... params) {
            // The result starts as success. A RhapsodyException thrown by fetchTracks replaces it
            // with that exception's enum, and resultSet then keeps whatever it held before.
            RhapsodyErrorEnum errorEnum = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            try {

                    resultSet = fetchTracks(rhapsodyApi,
                            offset,
                            limit,
                            containerInfo);
                } catch (RhapsodyException e) {
                    errorEnum = e.getErrorEnum();
                }

            return errorEnum;

        }

        protected void deliverResult(RhapsodyErrorEnum errorEnum) {
            if (errorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                boolean noMoreData = true;

                Intent resultIntent = new Intent();
                resultIntent.setAction(successAction);
                resultIntent.putExtra("ResultSet", resultSet);

                // QUEUE results always report NoMoreData as true. For other providers the page's
                // metadata decides.
                if (containerInfo.getTracksProvider() != ContentType.QUEUE) {
                    if (resultSet.getMetaDataSet() != null) {
                        int totalSize = resultSet.getMetaDataSet().getTotalCount();

                        // More data remains when offset plus returned count is below the total.
                        // For example, offset 20 with 20 returned and a total of 50 gives 40 < 50,
                        // so NoMoreData is false. Offset 40 with 10 returned gives 50, which is
                        // not below 50, so it stays true.
                        if ((resultSet.getMetaDataSet().getQueryData().getOffset() + resultSet.getMetaDataSet().getReturnedCount()) < totalSize) {
                            noMoreData = false;
                        }
                    } else {
                        // A page without metadata is reported as having more data.
                        noMoreData = false;
                    }
                }

                resultIntent.putExtra("NoMoreData", noMoreData);
                // resultCallback is only assigned by setLoader when it is given a non-null
                // manager.
                resultCallback.sendBroadcast(resultIntent);
            } else {
                Intent resultIntent = new Intent();
                resultIntent.setAction(failureAction);
                // Failures go to the failure action instead, carrying the error enum under the
                // error_code extra.
                resultIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorEnum);
                resultCallback.sendBroadcast(resultIntent);
            }
        }
    }

    protected String getDefaultTitle() {
        return null;
    }

    protected AsyncTaskExecutorService.TaskListener getTaskCallback() {
        return this;
    }

    public Class getLoaderClass() {
        return AsyncLoaderTask.class;
    }


    /**
     * These two keys are passed to executeTask as the success and failure extras of the paging
     * task.
     */
    private String getSuccessExtraKey() {
        return "com.solrovia.garrabex.rhapsody.extra.incremental_success";
    }

    private String getFailureExtraKey() {
        return "com.solrovia.garrabex.rhapsody.extra.incremental_failure";
    }

    /**
     * Connection to the async task service
     */

    private com.solrovia.garrabex.widget.AsyncTaskServiceClient taskRunner;

    /**
     * Container type of the last MEDIA_TRACK load. TRACK and RADIO loads set it to null, and
     * serializeMedia copies it into BrowseState.
     */
    private ContainerTrackLoader.ContainerType listener;

    /**
     * TRACK or RADIO after those loads, and null after a MEDIA_TRACK load. serializeMedia also
     * copies this into BrowseState.
     */
    private RhapsodyConstants.MediaType requestType;

    /**
     * Set only by a TRACK load. accumulateResult reads its id, name, image and provider, and
     * executeTask receives it.
     */
    private ContainerParameter containerInfo;


    private RhapsodyService rhapsodyApi;

    private SearchHistoryStore searchClient;

    /**
     * Each of these is created on first use by its getter and released or cancelled by reset.
     */
    private PendingKeyRegistry rhapsodyManager;

    private LibraryStationController trackCache;

    private RhapsodyLibraryActions artworkHelper;

    private RhapsodyLibraryController playerHelper;

    private PlaylistTaskLauncher libraryHelper;


    private void setLoadState(LoadState loadState) {
        this.loadState = loadState;
    }

    private void showProgress() {
        // Binds the task service only once. Later calls reuse the same client until hideProgress
        // unbinds it.
        if (taskRunner == null) {
            taskRunner = new com.solrovia.garrabex.widget.AsyncTaskServiceClient();
            taskRunner.bindService();

        }
    }

    private void hideProgress() {
        // Unbinds and drops the client, so the next showProgress binds a fresh one.
        if (taskRunner != null) {
            taskRunner.unbindService();
            taskRunner = null;
        }

    }

    /**
     * Fetches one page of tracks for the container's provider, using limit and offset where the
     * API takes them. It returns null for a provider with no case here, for SEARCH without a
     * String parameter and for POST without a Bundle. Every track of a non-QUEUE result is then
     * stamped with the container details.
     */
    public static RhapsodyTrackResultSet fetchTracks(RhapsodyService rhapsodyApi, int offset, int limit, Object object) {
        ContainerParameter containerInfo = (ContainerParameter) object;
        RhapsodyTrackResultSet resultSet = null;
        boolean libraryTrack = false;

        switch (containerInfo.getTracksProvider()) {
            case ARTIST:
                resultSet = rhapsodyApi.getArtistTracks(containerInfo.getContainerId(), limit, offset);
                break;

            case ALBUM:
                // ALBUM requires a Bundle parameter, which AlbumContentsFragment supplies. The
                // library flag is copied onto every returned track below.
                Bundle bundle = (Bundle) containerInfo.getParameter();
                // A missing key reads as false. The flag is later copied onto every returned
                // track.
                libraryTrack = bundle.getBoolean("com.solrovia.garrabex.rhapsody.extra.user_library_album");

                if (libraryTrack) {
                    resultSet = rhapsodyApi.getAlbumTracks(containerInfo.getContainerId(), limit, offset);
                } else {
                    resultSet = rhapsodyApi.getAlbumTracks(containerInfo.getContainerId(), limit, offset);
                }

                break;

            case SEARCH:
                if (containerInfo.getParameter() instanceof String) {
                    SearchDataSet dataSet = rhapsodyApi.search((String) containerInfo.getParameter(), TypeEnum.TRACK, limit, offset);
                    resultSet = new RhapsodyTrackResultSet();
                    resultSet.setTracks(dataSet.getSearchData().getTrackData());
                    resultSet.setMetaDataSet(dataSet.getMetaDataSet());
                    // The returned metadata's offset is overwritten with the requested offset, so
                    // deliverResult's paging check uses the offset that was asked for.
                    resultSet.getMetaDataSet().getQueryData().setOffset(offset);
                }
                break;

            case GENRE:
                resultSet = rhapsodyApi.getGenreTracks(containerInfo.getContainerId(), limit, offset);
                break;

            case PLAYLIST:
                resultSet = rhapsodyApi.getPlaylistTracks(containerInfo.getContainerId(), limit, offset);
                break;

            case USER_LIBRARY_TRACKS:
                resultSet = rhapsodyApi.getLibraryTracks(limit, offset);
                break;

            case FAVORITE:
                resultSet = rhapsodyApi.getFavorites(TypeEnum.TRACK, limit, offset);
                break;

            case TOP:
                resultSet = rhapsodyApi.getTopTracks(limit, offset, RangeEnum.MONTH);
                break;

            case QUEUE:
                // The queue call takes neither limit nor offset, so each page request returns the
                // same queue.
                resultSet = rhapsodyApi.getQueue();
                break;

            case POST:

                if (containerInfo.getParameter() instanceof Bundle) {
                    Bundle postBundle = (Bundle) containerInfo.getParameter();
                    if (postBundle != null) {
                        // POST tracks come from the serializable tracks extra of the Bundle, not
                        // from the service.
                        TrackData[] tracks = (TrackData[]) postBundle.getSerializable("com.solrovia.garrabex.rhapsody.extra.rhapsody_tracks");
                        resultSet = new RhapsodyTrackResultSet();
                        resultSet.getMetaDataSet().setOffset(offset);
                        resultSet.setTracks(tracks);
                    }
                }
                break;
        }


        // Stamping is skipped for QUEUE, null results and empty track arrays.
        if ((containerInfo.getTracksProvider() != ContentType.QUEUE) && (resultSet != null) && (resultSet.getTracks() != null) && (resultSet.getTracks().length > 0)) {
            for (TrackData data : resultSet.getTracks()) {
                data.setContainerId(containerInfo.getContainerId());
                data.setContainerName(containerInfo.getContainerName());
                // The container image is built from each track's own album id, not from the
                // container id.
                data.setContainerImageUrl(com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls.buildImageUrl(data.getAlbumId(), RhapsodyImageUrls.ImageType.TYPE_TRACK, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM));
                data.setContentTypeString(ContentType.toPlayerType(containerInfo.getTracksProvider()));
                data.setTracksProviderEnum(containerInfo.getTracksProvider().getValue());
                data.setUserLibALbum(libraryTrack);

            }
        }

        return resultSet;
    }

    public void setListener(ContainerTrackLoader.ContainerType listener) {
        this.listener = listener;
    }


    /**
     * Store instance of singleton
     */

    private static abstract class InstanceHolder {
        /**
         * The JVM initializes the holder class on the first getInstance call, which creates the
         * single instance then.
         */
        private static final RhapsodySingleton instance = new RhapsodySingleton();

        static RhapsodySingleton getInstance() {
            return instance;
        }
    }

    public static RhapsodySingleton getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Private constructor for the singleton; registers with the rhapsody api
     */
    private RhapsodySingleton() {
        // Registers this instance as the service's listener before caching the service for later
        // calls.
        RhapsodyService.getInstance().registerListener(this);
        rhapsodyApi = RhapsodyService.getInstance();
    }


    @Override
    public boolean shouldRetry(String operationKey, Intent extras) {
        // Always false, so the task service is never asked to retry.
        return false;
    }

    public void setRequestType(RhapsodyConstants.MediaType requestType) {
        this.requestType = requestType;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setPageContext(DeviceGroup pageContext, List pageItems) {
        this.pageContext = pageContext;
        this.pageItems = pageItems;
    }

    @Override
    public void onTaskCanceled(String operationKey) { }

    public void setRequestIndex(int requestIndex) {
        this.requestIndex = requestIndex;
    }

    public boolean playStation(LocalBroadcastManager loadCallback, StationData stationData, Class activityClass, RhapsodyConstants.MediaType castClassName) {
        // Only the RADIO branch reads stationData, so this starts a station only when
        // castClassName is RADIO. Otherwise it runs whichever branch castClassName selects.
        return startPlayback(loadCallback,
                null,
                stationData,
                null,
                null,
                null,
                false,
                -1,
                -1,
                activityClass,
                null,
                castClassName,
                false,
                true);
    }

    public boolean playMediaTrack(LocalBroadcastManager loadCallback, String trackId, String imageId, ContainerTrackLoader.ContainerType container, Class activityClass, RhapsodyConstants.MediaType castClassName) {
        // Only the MEDIA_TRACK branch uses trackId, imageId and container. Paging stays off
        // because fetchMore is false and disableGarrabexUpdate is true.
        return startPlayback(loadCallback,
                null,
                null,
                trackId,
                imageId,
                container,
                false,
                -1,
                -1,
                activityClass,
                null,
                castClassName,
                false,
                true);
    }

    public boolean startPlayback(LocalBroadcastManager loadCallback,
                                 ArrayList trackListData,
                                 StationData stationData,
                                 String trackId,
                                 String imageId,
                                 ContainerTrackLoader.ContainerType container,
                                 boolean appendToQueue,
                                 int trackListIndex,
                                 int queueActionType,
                                 Class activityClass,
                                 ContainerParameter containerInfo,
                                 RhapsodyConstants.MediaType castClassName,
                                 boolean fetchMore,
                                 boolean disableGarrabexUpdate) {
        boolean started = false;

        // A call made while a load is BUSY, or with a media type outside these three cases, starts
        // nothing and returns false.
        if (loadState.equals(LoadState.FREE)) {
            switch (castClassName) {
                case TRACK:
                    // Only TRACK binds the task service, because only this path can page more
                    // tracks in onLoadResult.
                    showProgress();
                    setRequestType(castClassName);
                    setListener(null);
                    this.limit = queueActionType;
                    this.silent = disableGarrabexUpdate;
                    this.targetClass = activityClass;
                    this.containerInfo = containerInfo;
                    this.skipResults = fetchMore;
                    setLoadState(LoadState.BUSY);
                    TrackListLoader contentsTask = new TrackListLoader(trackListData, loadCallback, this, false, appendToQueue);
                    // trackListIndex is handed to the loader as its only execute argument.
                    contentsTask.execute(new Integer[]{trackListIndex});
                    started = true;
                    break;

                case MEDIA_TRACK:
                    setRequestType(null);
                    setListener(container);
                    this.limit = queueActionType;
                    this.silent = disableGarrabexUpdate;
                    this.targetClass = activityClass;
                    setLoadState(LoadState.BUSY);

                    // This path keeps the previous containerInfo and skipResults, because only the
                    // TRACK branch sets them.
                    ContainerTrackLoader trackLoader = new ContainerTrackLoader(trackId, imageId, loadCallback, this, container);
                    trackLoader.execute(new Void[0]);
                    started = true;
                    break;

                case RADIO:
                    setRequestType(castClassName);
                    setListener(null);
                    this.silent = disableGarrabexUpdate;
                    setLoadState(LoadState.BUSY);
                    // RADIO leaves targetClass as it was, so onLoadResult's cancel uses the class
                    // from an earlier load.
                    StationTrackLoader stationOperation = new StationTrackLoader(stationData, loadCallback, this);
                    stationOperation.execute(new Integer[0]);
                    started = true;
                    break;
            }

        }


        // True only when a loader was started, and loadState is then BUSY until onLoadResult.
        return started;
    }

    public boolean playTrackList(LocalBroadcastManager loadCallback, ArrayList trackListData, boolean appendToQueue, int trackListIndex, int queueActionType, Class activityClass, ContainerParameter containerInfo, RhapsodyConstants.MediaType castClassName, boolean fetchMore, boolean disableGarrabexUpdate) {

        // This passes no station or single track, so only the TRACK branch can use trackListData.
        return startPlayback(loadCallback,
                trackListData,
                null,
                null,
                null,
                null,
                appendToQueue,
                trackListIndex,
                queueActionType,
                activityClass,
                containerInfo,
                castClassName,
                fetchMore,
                disableGarrabexUpdate);

    }

    @Override
    public int accumulateResult(String key, Object resultObject, Intent extras, boolean clear) {
        // With clear set, this instance stops receiving pages because the service's result
        // listener is removed first.
        if (clear) {
            rhapsodyApi.setResultListener(null);
        }

        if (resultObject instanceof RhapsodyTrackResultSet) {
            RhapsodyTrackResultSet resultSet = (RhapsodyTrackResultSet) resultObject;

            if (resultSet.getTracks() != null) {
                final TrackData[] tracks = resultSet.getTracks();
                if ((tracks != null) && (tracks.length > 0)) {
                    for (TrackData data : tracks) {
                        if (data != null) {
                            // Pages are tagged from the containerInfo of the last TRACK load, and
                            // null entries are skipped.
                            data.setContainerId(containerInfo.getContainerId());
                            data.setContainerName(containerInfo.getContainerName());
                            data.setContainerImageUrl(containerInfo.getContainerImageUrl());
                            data.setContentTypeString(ContentType.toPlayerType(containerInfo.getTracksProvider()));
                        }

                    }

                    // Saving runs on a new thread, so this callback returns without waiting for
                    // the save.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getRhapsodyApiFrom(RhapsodySingleton.this).saveTracks(Arrays.asList(tracks));

                        }
                    });
                    thread.start();
                }
                // Returns the page's track count, which may be zero. Results of another type, or
                // without tracks, return 0.
                return resultSet.getTracks().length;
            }

        }
        return 0;
    }

    public String unescapeText(String text) {
        // An empty text is returned as it is. A null text throws NullPointerException at length().
        if (text.length() == 0) {
            return text;
        }

        // The table is rebuilt on every call and holds literal entity and percent sequences with
        // their characters.
        final Map<String, String> map = new HashMap<String, String>();
        map.put("&amp;", "&");
        map.put("&quot;", "\"");
        map.put("&#x27;", "'");
        map.put("&#x39;", "'");
        map.put("&#x92;", "'");
        map.put("&#x96;", "'");
        map.put("&gt;", ">");
        map.put("&lt;", "<");
        map.put("%20", " ");
        map.put("%25", "%");
        map.put("%26", "&");
        map.put("%2B", "+");
        map.put("%2C", ",");
        map.put("%24", "$");
        map.put("%27", "\'");
        map.put("%2F", "/");
        map.put("%3A", ":");
        map.put("%3B", ";");
        map.put("%3D", "=");
        map.put("%3F", "?");
        map.put("%40", "@");
        map.put("%22", "\"");
        map.put("%28", "(");
        map.put("%29", ")");
        map.put("%3C", "<");
        map.put("%3E", ">");
        map.put("%23", "#");
        map.put("%7B", "{");
        map.put("%7D", "}");
        map.put("%7C", "|");
        map.put("%5C", "\\");
        map.put("%5E", "^");
        map.put("%7E", "~");
        map.put("%5D", "]");
        map.put("%5B", "[");
        map.put("%60", "`");
        map.put("%21", "!");

        String unescapedText = text;
        // Each pair is replaced across the whole string in turn, so "Rock%20%26%20Roll" becomes
        // "Rock & Roll".
        for (Map.Entry<String, String> replacement : map.entrySet()) {
            unescapedText = unescapedText.replace(replacement.getKey(), replacement.getValue());
        }

        return unescapedText;
    }

    @Override
    public void reset() {
        // Resets the index, closes the search store, cancels helper tasks, clears the key registry
        // and unbinds the task service. loadState is not changed here.
        currentIndex = 0;

        if (searchClient != null) {
            searchClient.close();
            searchClient = null;
        }

        if (playerHelper != null) {
            playerHelper.cancelAllTasks();
        }

        if (trackCache != null) {
            trackCache.cancelAll();
        }

        if (artworkHelper != null) {
            artworkHelper.cancelAll();
        }

        if (rhapsodyManager != null) {
            rhapsodyManager.clear();
        }

        hideProgress();
    }

    @Override
    public void onLoadResult(RhapsodyConstants.MediaType mediaType, PlaybackError error) {
        // Frees the guard first, so startPlayback accepts a new load whatever the outcome below.
        setLoadState(LoadState.FREE);

        switch (mediaType) {
            case MEDIA_TRACK:
                // Media-track and radio loads cancel any paging task for targetClass and unbind
                // the service.
                if (taskRunner != null && targetClass != null) {
                    taskRunner.cancelTask(targetClass);
                }
                hideProgress();
                break;

            case TRACK:
                // A failed track load, or one without a target class, returns here without paging
                // and without unbinding.
                if (error == PlaybackError.NO_ERROR) {
                    if(targetClass == null) {
                        return;
                    }

                } else {
                    return;
                }

                // The incremental load starts only when neither fetchMore nor disableGarrabexUpdate
                // was set. Registering as the result listener first lets accumulateResult receive
                // the pages.
                if (!skipResults  && !silent) {
                    rhapsodyApi.setResultListener(this);

                    if (taskRunner != null) {
                        // The stored limit, the literal 20, the target class, both extra keys and
                        // containerInfo go to the task service.
                        taskRunner.executeTask(limit, 20, targetClass, getSuccessExtraKey(), getFailureExtraKey(), rhapsodyApi, getDefaultTitle(), getTaskCallback(),
                                containerInfo,
                                true,
                                true);
                    }

                } 
                break;

            case RADIO:
                if (taskRunner != null && targetClass != null) {
                    taskRunner.cancelTask(targetClass);
                }
                hideProgress();
                break;
        }

    }

    @Override
    public void onCancel() {
        // Cancels by the stored target class, which is null until a TRACK or MEDIA_TRACK load sets
        // it.
        if (taskRunner != null) {
            taskRunner.cancelTask(targetClass);
        }
    }


    public String serializeMedia(Object object) {
        Gson gson = new Gson();

        // Stations are written as JSON as they are.
        if (object instanceof StationData) {
            return gson.toJson(object);
        } else {
            // Any other object is cast to TrackData, so passing a different type throws
            // ClassCastException.
            TrackData data = (TrackData) object;
            BrowseState state = new BrowseState();
            state.setSortOrder(getListener());
            state.setProviderId(getRequestType());
            state.setSortType(data.getTracksProviderEnum());
            // BrowseState receives the current container type and request type, plus the track's
            // provider value and library-album flag.
            state.setAscending(data.getUserLibALbum());
            return gson.toJson(state);
        }

    }

    /**
     * These static accessors let the anonymous threads in this class read the fields of a given
     * instance.
     */
    static SearchHistoryStore getSearchClientFrom(RhapsodySingleton singleton) {
        return singleton.searchClient;
    }

    static RhapsodyService getRhapsodyApiFrom(RhapsodySingleton singleton) {
        return singleton.rhapsodyApi;
    }

    public void queueSearchUpdate(final String searchString, final int historyType, final String id) {
        // Records a search only when a store is already open, because getOrCreateSearchClient is
        // what creates it.
        if ((getInstance() != null) && (searchClient != null)) {
            Thread update = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The store is looked up again when the thread runs, not when the update is
                    // queued.
                    SearchHistoryStore searchStore = getSearchClientFrom(getInstance());

                    searchStore.addSearch(searchString, historyType, id);
                }
            });
            update.start();
        }

    }

    public RhapsodyLibraryActions getArtworkHelper(Context context) {
        if (artworkHelper == null) {
            // The helper is built from the application context, so the long-lived singleton does
            // not keep the caller's context.
            artworkHelper = new RhapsodyLibraryActions(context.getApplicationContext());
        }

        return artworkHelper;
    }

    public Object deserializeMedia(String deserializeString, MediaSource mediaSource) {

        Gson gson = new Gson();

        Object actualObject = null;

        // Mirrors serializeMedia. Track sources parse as BrowseState, radio sources as
        // StationData, and any other source yields null.
        if (mediaSource == MediaSource.RHAPSODY_TRACK) {
            actualObject = gson.fromJson(deserializeString, BrowseState.class);

        } else if (mediaSource == MediaSource.RHAPSODY_RADIO) {
            actualObject = gson.fromJson(deserializeString, StationData.class);
        }

        return actualObject;
    }

    public SearchHistoryStore getOrCreateSearchClient(Context context) {
        if (searchClient == null) {
            // The store is opened once, when it is created. reset closes it and sets it to null,
            // so the next call opens a new one.
            searchClient = new SearchHistoryStore(context.getApplicationContext());
            searchClient.open();
        }

        return searchClient;
    }

    public PendingKeyRegistry getRhapsodyManager() {
        if (rhapsodyManager == null) {
            // Caches the registry's shared instance on first use. reset clears it but keeps the
            // reference.
            rhapsodyManager = PendingKeyRegistry.getInstance();
        }

        return rhapsodyManager;
    }

    public ContainerTrackLoader.ContainerType getListener() {
        return listener;
    }

    public RhapsodyConstants.MediaType getRequestType() {
        return requestType;
    }

    public PlaylistTaskLauncher getLibraryHelper() {
        // Created without a context, and reset neither cancels nor clears it.
        if (libraryHelper == null) {
            libraryHelper = new PlaylistTaskLauncher();
        }

        return libraryHelper;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public DeviceGroup getPageContext() {
        return pageContext;
    }

    public int getRequestIndex() {
        return requestIndex;
    }

    public LibraryStationController getTrackCache(Context context) {
        // Created once from the application context and cancelled by reset, but the same instance
        // is kept afterwards.
        if (trackCache == null) {
            trackCache = new LibraryStationController(context.getApplicationContext());
        }

        return trackCache;
    }

    public RhapsodyLibraryController getPlayerHelper(Context context) {
        // Created once from the application context. reset cancels all its tasks but keeps the
        // instance.
        if (playerHelper == null) {
            playerHelper = new RhapsodyLibraryController(context.getApplicationContext());
        }

        return playerHelper;
    }
}
