/*
 * Acts as a process-wide coordinator for starting Deezer playback and paging track data in the
 * background, reached through a lazily created single instance. startTask is allowed only while
 * the state is FREE. It records the content type, marks the state BUSY and starts a radio or track
 * loader task, passing itself as the player callback. onPlayerEvent sets the state back to FREE.
 * For tracks it may then start incremental paging through the bound task runner using the stored
 * task class and request; for radio it cancels that paging and unbinds. It also caches favorites
 * repositories until reset, dispatches page fetches by provider in fetchPage and offers Gson
 * helpers. The nested AsyncLoaderTask fetches one page and broadcasts the result.
 */
package com.solrovia.garrabex.deezer.ui;

import android.content.Context;
import android.content.Intent;

import app.player.callbacks.PlayerCallback;
import app.deezer.favorites.AlbumFavorites;
import app.deezer.favorites.ArtistMenuFavorites;
import app.deezer.favorites.ArtistRadioFavorites;
import app.deezer.favorites.DeezerFavoritesManager;
import app.deezer.browse.TrackParameter;
import app.deezer.menu.KeyedStringStore;
import app.deezer.menu.LibraryItemType;
import app.deezer.task.RadioLoaderTask;
import app.deezer.task.TrackLoaderTask;
import deezer.fragments2.DeezerArtistData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;

import com.google.gson.Gson;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.deezer.DeezerDataChangeListener;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerPlayableType;
import com.solrovia.garrabex.sdk.deezer.DeezerRadioType;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.AsyncTaskServiceClient;

import java.util.List;

public class DeezerSingleton implements PlayerCallback, AsyncTaskExecutorService.TaskListener, DeezerDataChangeListener {
    private boolean active;
    /**
     * Paging counters are only stored and returned here through the setters and getters; reset
     * sets both back to 0.
     */
    private int offset;
    private int limit;
    /**
     * This holds the request from the most recent playTrack, which onPlayerEvent reads for its
     * queue mode, menu flag and limit.
     */
    private TrackParameter request;
    /**
     * This holds the task class from the most recent track start; paging is started and cancelled
     * by this class, and a radio start does not change it.
     */
    private Class taskClass;

    private DeezerPlayableType contentType;
    private ArtistMenuFavorites deezerRepository;
    private AlbumFavorites trackRepository;
    private KeyedStringStore manager;
    private DeviceGroup device;
    private DeezerFavoritesManager helperRepository;
    private ArtistRadioFavorites playlistRepository;
    private List tracks;

    private enum TaskState {
        FREE,
        BUSY
    }

    /**
     * BUSY is set only in startTask and cleared only in onPlayerEvent, so if no player event
     * arrives, every later startTask returns false.
     */
    private TaskState state = TaskState.FREE;

    private AsyncTaskServiceClient taskRunner;

    private void initNotifier() {
        // The client is bound only once; later calls reuse it until releaseNotifier unbinds it and
        // sets it to null, after which the next call binds a fresh client.
        if (taskRunner == null) {
            taskRunner = new AsyncTaskServiceClient();
            taskRunner.bindService();
        }
    }
    private void releaseNotifier() {
        if (taskRunner != null) {
            taskRunner.unbindService();
            taskRunner = null;
        }
    }


    /**
     * The nested holder class is initialized only on first access, and the JVM guarantees that
     * class initialization runs once, so this yields one instance without explicit locking.
     */
    private abstract static class Holder {
        private static final DeezerSingleton instance = new DeezerSingleton();

        static DeezerSingleton getInstance() {
            return instance;
        }
    }
    public static Class getAsyncLoaderTaskClass() {
        return AsyncLoaderTask.class;
    }

    public static DeezerSingleton getInstance() {
        return Holder.getInstance();
    }

    private String getIncrementalFailureAction() {
        return "com.solrovia.garrabex.deezer.extra.incremental_failure";
    }

    private String getIncrementalSuccessAction() {
        return "com.solrovia.garrabex.deezer.extra.incremental_success";
    }

    /**
     * The provider selects the service call. QUEUE ignores page and limit, and SEARCH ignores
     * limit. ARTIST makes three calls and returns a DeezerArtistData, while every other provider
     * returns a TrackDataSet. A provider with no matching case returns null. The parameter must be
     * a Long for PLAYLIST, ALBUM and ARTIST and a String for SEARCH, or the cast throws
     * ClassCastException.
     */
    public static Object fetchPage(DeezerServiceFacade service, int page, int limit, Object parameter) throws DeezerException {
        TrackDataSet tracks = null;
        TrackParameter trackParameter = (TrackParameter)parameter;
        switch(trackParameter.getTracksProvider()){
            case CHARTS:
                tracks = service.getTrackDataSetPage(page,limit);
                break;
            case MP3:
                tracks = service.loadTrackDataSet(page,limit);
                break;
            case PLAYLIST:
                tracks = service.loadTrackDataSetById((Long)trackParameter.getParameter(),page, limit);
                break;
            case ALBUM:
                tracks = service.loadPlaylistTracks((Long)trackParameter.getParameter(), page, limit);
                break;
            case QUEUE:
                tracks = service.getCurrentTrackDataSet();
                break;
            case ARTIST:
                DeezerArtistData dataArtist = new DeezerArtistData();
                long artistId = ((Long)trackParameter.getParameter());
                dataArtist.setAlbums(service.getAlbumsByArtistId(artistId, page));
                dataArtist.setTracks(service.getTracksByArtist(artistId, page, limit));
                dataArtist.setArtist(service.getArtistById(artistId));
                return dataArtist;
            case SEARCH:
                tracks = service.searchTracks((String)trackParameter.getParameter(), page);
                break;
        }
        return tracks;
    }

    public void setDeviceAndTracks(DeviceGroup device, List tracks) {
        this.device = device;
        this.tracks = tracks;
    }

    @Override
    public boolean shouldRetry(String action, Intent intent) {
        // Every failed action is reported as retryable, whatever the action or intent.
        return true;
    }

    public boolean playRadio(Object selectedObject, LocalBroadcastManager loader) {
        // A radio start carries only the selected object; tracks, task class, container and
        // parameter are null because the RADIO branch never reads them.
        return startTask(loader, null, null, null, DeezerPlayableType.RADIO, selectedObject,null);
    }

    public boolean playTrack(List tracks, ContainerInfo containerInfo, LocalBroadcastManager loader, Class taskClass, TrackParameter parameter) {
        return startTask(loader,tracks,taskClass,containerInfo, DeezerPlayableType.TRACK, null,parameter);
    }

    public boolean startTask(LocalBroadcastManager loader, List tracks, Class taskClazz, ContainerInfo containerInfo, DeezerPlayableType type, Object selectedObject, TrackParameter parameter) {
        boolean ok = true;
        // While a task is running the call returns false and changes nothing.
        if (state.equals(TaskState.FREE)) {
            // The type is recorded before the task starts, because onPlayerEvent chooses its
            // branch from it once the task finishes.
            setContentType(type);
            setState(TaskState.BUSY);
            switch (type) {
                case RADIO:
                    RadioLoaderTask radioTask = new RadioLoaderTask(selectedObject, loader, this);
                    radioTask.execute(new Void[0]);
                    break;
                case TRACK:
                    // Only the track path binds the task runner, since paging follows only track
                    // playback; the radio path reuses an existing binding if there is one.
                    this.initNotifier();
                    taskClass = taskClazz;
                    request = parameter;
                    // A track start needs a non-null parameter, since its shuffle, queue mode,
                    // header flag and start position are read here; the position is passed as the
                    // task's execute argument.
                    TrackLoaderTask asyncTask = new TrackLoaderTask(tracks, containerInfo, request.isShuffle(), request.isQueueMode(), request.isShowHeader(), loader, this);
                    asyncTask.execute(new Integer[]{request.getPosition()});
                    break;
            }

        } else {
            ok = false;
        }
        return ok;
    }

    @Override
    public int accumulateResult(String action, Object data, Intent intent, boolean isFirstAttempt) {
        // Only a TrackDataSet with a non-null list does anything: its tracks go to the service
        // queue for the active zone and its size is returned. For example, 20 tracks returns 20,
        // while any other data returns 0.
        int result = 0;
        if (data instanceof TrackDataSet) {
            TrackDataSet tracks = (TrackDataSet) data;
            if (tracks.getTracks()!= null) {
                DeezerServiceFacade.getInstance().setQueue(tracks.getTracks(), ApplicationSingleton.getInstance().getActiveZone());
                result = tracks.getTracks().size();
            }
        }
        return result;
    }

    @Override
    public void onPlayerEvent(PlaybackError error) {
        // The state returns to FREE before checking the error, so a failed start still allows the
        // next one. A null contentType, meaning no task has been started, makes the switch throw
        // NullPointerException.
        setState(TaskState.FREE);
        switch (contentType) {
            case TRACK:
                // Background paging starts only after a successful track start that has a task
                // class and is neither in queue mode nor opened with a menu, and only while the
                // runner is bound.
                if (PlaybackError.NO_ERROR.equals(error) && taskClass != null && !request.isQueueMode() && !request.isWithMenu()) {
                    if(this.taskRunner!=null) {
                        taskRunner.executeTask(request.getLimit(), 50, taskClass, this.getIncrementalSuccessAction(), this.getIncrementalFailureAction(), DeezerServiceFacade.getInstance(), getTitle(), getExecutorCallback(), request, true, true);
                    }
                }
                break;
            case RADIO:
                // Playing radio cancels any paging left from an earlier track start and then
                // unbinds, so the next track start binds again.
                if(this.taskRunner!=null && taskClass != null){
                    taskRunner.cancelTask(taskClass);
                }
                releaseNotifier();
                break;
        }
    }
    /**
     * Subclasses can override this to give the paging task a title; here it is null.
     */
    protected String getTitle(){
        return null;
    }

    /**
     * Subclasses can override this to supply a different paging listener; here the singleton
     * itself receives the task callbacks.
     */
    protected AsyncTaskExecutorService.TaskListener getExecutorCallback(){
        return this;
    }

    /**
     * Clears paging counters and cached repositories. Device, tracks, state and the taskRunner
     * binding are left as they are.
     */
    public void reset() {
        offset = 0;
        limit = 0;
        deezerRepository = null;
        trackRepository = null;
        manager = null;
        helperRepository = null;
        playlistRepository = null;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public void onDataChanged() {
        // When data changes, the paging task for the stored class is cancelled so no stale pages
        // keep arriving.
        if(taskRunner!=null){
            taskRunner.cancelTask(taskClass);
        }

    }


    public void setActive(boolean active) {
        this.active = active;
    }


    public boolean isActive() {
        return active;
    }

    public void setState(TaskState loading) {
        state = loading;
    }


    /**
     * A new Gson is built on every call; there is no shared configuration.
     */
    public String toJson3(Object object) {
        return new Gson().toJson(object);
    }


    public void setContentType(DeezerPlayableType contentType) {
        this.contentType = contentType;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public ArtistMenuFavorites getDeezerRepository(Context context) {
        if (deezerRepository == null) {
            // Using the application context keeps the cached repository from holding on to the
            // activity or fragment context that first asked for it.
            deezerRepository = new ArtistMenuFavorites(context.getApplicationContext());
        }
        return deezerRepository;
    }

    @Override
    public void onTaskCanceled(String action){
    }

    public AlbumFavorites getTrackRepository(Context context) {
        if (trackRepository == null) {
            trackRepository = new AlbumFavorites(context.getApplicationContext());
        }
        return trackRepository;
    }

    public KeyedStringStore getManager() {
        if (manager == null) {
            // The store's own shared instance is cached here on first use; reset drops only this
            // reference.
            manager = KeyedStringStore.getInstance();
        }
        return manager;
    }

    public DeviceGroup getDevice() {
        return this.device;
    }

    public Object parseRadio(String responseObject, DeezerRadioType type, MediaSource source) {
        Gson gson = new Gson();
        // Only a DEEZER_RADIO source is parsed: DEFAULT_RADIO becomes a Radio and ARTIST_RADIO an
        // Artist. Any other source or radio type returns null.
        if (MediaSource.DEEZER_RADIO.equals(source)) {
            switch (type) {
                case DEFAULT_RADIO:
                    return gson.fromJson(responseObject, Radio.class);
                case ARTIST_RADIO:
                    return gson.fromJson(responseObject, Artist.class);
            }
        }

        return null;
    }


    public DeezerFavoritesManager getHelperRepository(Context context) {
        if(helperRepository == null){
            helperRepository = new DeezerFavoritesManager(context.getApplicationContext());
        }
        return helperRepository;
    }

    public ArtistRadioFavorites getPlaylistRepository(Context context) {
        if (playlistRepository == null) {
            playlistRepository = new ArtistRadioFavorites(context.getApplicationContext());
        }
        return playlistRepository;
    }


    /**
     * Loads one page and broadcasts it. The inherited setters are reused as inputs: setFailureAction is
     * the failure action, setPageLimit the limit, setProgress the offset, showData the request,
     * showError the success action, onDataReceived the service.
     */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {
        private DeezerServiceFacade service;
        private String failureAction;
        private TrackParameter request;
        /**
         * This field carries the fetched page from the background thread to deliverResult on the
         * main thread.
         */
        private Object result;
        private LocalBroadcastManager listener;
        private String action;
        private int limit;
        private int offset;


        @Override
        protected void onPostExecute(Object o){
            // The value is the error code that fetchData returned from the background step.
            deliverResult((DeezerErrorCode) o);
        }


        protected DeezerErrorCode fetchData(Void... a){
            DeezerErrorCode resultCode = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                // The service calls throw DeezerException without declaring it.
                if (false) {
                    throw (DeezerException) null;
                }
                // The offset is passed as fetchPage's page argument, so its units are whatever the
                // service's page parameter expects.
                result = fetchPage(service, offset, limit, request);
            } catch (DeezerException e) {
                e.printStackTrace();
                resultCode = e.getErrorEnum();
            }
            return resultCode;
        }

        protected void deliverResult(DeezerErrorCode resultCode){
            if (resultCode == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                Intent i = new Intent();
                i.setAction(action);
                boolean noMoreData = false;
                // For non-chart lists the end is reached when the offset plus the page size equals
                // the total, or the page is empty, or the total is 0. For example, offset 40 with
                // 10 tracks and total 50 gives true, and with total 120 gives false. Charts end
                // only on an empty page.
                if (result instanceof TrackDataSet) {
                    i.putExtra("ResultSet", (TrackDataSet) result);
                    int total = 0;
                    if (((TrackDataSet)result).getTracks()!= null) {
                        total = ((TrackDataSet)result).getTracks().size();
                    }
                    if (request.getTracksProvider() != LibraryItemType.CHARTS) {
                        if (((TrackDataSet) result).getOffset() + total == ((TrackDataSet) result).getTotal() || total == 0 || ((TrackDataSet) result).getTotal() == 0) {
                            noMoreData = true;
                        }
                    }
                    else {
                        if (total == 0) {
                            noMoreData = true;
                        }
                    }
                }
                else if (result instanceof DeezerArtistData) {
                    i.putExtra("ResultSet", (DeezerArtistData) result);
                    noMoreData = true;
                }
                i.putExtra("NoMoreData", noMoreData);
                listener.sendBroadcast(i);
            } else {
                // Failures carry only the error code, under the failure action set through
                // setFailureAction.
                Intent i = new Intent();
                i.setAction(failureAction);
                i.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", resultCode);
                listener.sendBroadcast(i);
            }
        }

        @Override
        public void setFailureAction(String action) {
            this.failureAction = action;
        }

        @Override
        public void setPageLimit(int pageLimit) {
            this.limit = pageLimit;
        }

        @Override
        public void setLoader(LocalBroadcastManager loader) {
            this.listener = loader;
        }

        @Override
        public void setProgress(int progress) {
            this.offset = progress;
        }

        @Override
        public void showData(Object parameter) {
            this.request = (TrackParameter)parameter;
        }

        @Override
        public void showError(String action) {
            this.action = action;
        }

        @Override
        public void onDataReceived(Object serviceFacade) {
            this.service = (DeezerServiceFacade) serviceFacade;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchData((Void [])params);
        }
    }
}
