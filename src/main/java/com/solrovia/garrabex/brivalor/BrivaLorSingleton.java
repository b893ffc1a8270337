package com.solrovia.garrabex.brivalor;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants.ContentKind;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.SearchDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.TrackPlaylistDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.AsyncTaskServiceClient;

import app.brivalor.fragment.MediaSelection;
import app.brivalor.fragment.PendingRequestRegistry;
import app.brivalor.lists.TrackLoadParameter;
import app.brivalor.lists.TracksProviderType;
import app.brivalor.nowplaying.StationNowPlayingTask;
import app.brivalor.nowplaying.TracksNowPlayingTask;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import search3.SearchHistory;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brivalor.ImageSize;
import brivalor.LoadingListener;
import brivalor.PlaybackListener;

import garrabex.callbacks.PlaybackResultListener;

/**
 * Singleton container for BrivaLor specific objects
 */

public class BrivaLorSingleton implements PlaybackListener, PlaybackResultListener, LoadingListener, AsyncTaskExecutorService.TaskListener {

    private List trackList;
    private DeviceGroup playerController;
    private SearchHistory cache;
    private final RefreshTracker refreshTracker = new RefreshTracker();
    private PendingRequestRegistry authSession;
    private BrivalorManager brivalor;
    private TrackLoadParameter container;
    private boolean noAutoPlay;
    private int trackOffset;
    private Class playbackClass;
    private AsyncTaskServiceClient taskRunner;

    /**
     * Allows one now-playing task at a time: startPlaybackWithFlag sets BUSY when it starts a
     * task, and onResult sets FREE again.
     */
    private PlaybackState state = PlaybackState.FREE;

    /**
     * Hands the tracks of a loaded {@link TrackDataSet} to the BrivaLor manager on a background thread
     * @param taskName name of the task that produced the result
     * @param result the result of the task, if any
     * @param intent the intent of the task
     * @param isCacheResult flag passed by the task runner
     * @return the number of tracks received, 0 if the result holds no tracks
     */
    @Override
    public int accumulateResult(final String taskName,
                                final Object result,
                                final Intent intent,
                                final boolean isCacheResult) {
        // The tracks are added on a separate thread, so the returned count is known before the
        // manager has received them. Arrays.asList gives a fixed-size list backed by the result's
        // array.
        if (result != null && result instanceof TrackDataSet) {
            final TrackDataSet trackDataSet = (TrackDataSet) result;
            if (trackDataSet.getTracks() != null) {
                final List tracks = Arrays.asList(trackDataSet.getTracks());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getBrivalor(BrivaLorSingleton.this).playQueue(tracks, false, ApplicationSingleton.getInstance().getActiveZone());
                    }
                }).start();
                return tracks.size();
            }
        }
        return 0;
    }

    @Override
    public void onTaskCanceled(String taskName) {

    }

    /**
     * Tells the task runner whether a task should be retried; BrivaLor tasks are never retried
     * @param resultString the result of the task
     * @param intent the intent of the task
     * @return always false
     */
    @Override
    public boolean shouldRetry(final String resultString,
                               final Intent intent) {
        return false;
    }
    /**
     * Enumeration defining the playback state
     */
    private enum PlaybackState
    {
        FREE,
        BUSY
    }

    /**
     * Task that is used to load BrivaLor media contents
     */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {
        // Data member list
        private LocalBroadcastManager callback;
        private BrivalorManager brivalorApi;
        private TrackLoadParameter parameter;

        private String successAction;
        private String failureAction;

        private TrackDataSet resultSet;
        private com.solrovia.garrabex.sdk.brivalor.models.Error error;
        private int offset;
        private int limit;

        /**
         * Returns success unless fetchTracks throws BrivaLorException, in which case that exception's
         * code and error are kept for deliverResult.
         */
        protected ErrorCode loadTracks(Void... params)
        {
            ErrorCode errorCode = ErrorCode.GARRABEX_BRIVALOR_SUCCESS;
            try {
                resultSet = fetchTracks(brivalorApi, offset, limit, parameter);
            }
            catch (BrivaLorException ex){
                errorCode = ex.getErrorEnum();
                error = ex.getError();
            }
            return errorCode;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadTracks((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            deliverResult((ErrorCode)result);
        }

        /**
         * Broadcasts exactly one intent per load: successAction with the result set, position and
         * shuffle flag, or failureAction with the error code and error.
         */
        protected void deliverResult(ErrorCode result)
        {
            final Intent intent = new Intent();

            if (result == ErrorCode.GARRABEX_BRIVALOR_SUCCESS){
                intent.setAction(successAction);
                intent.putExtra("ResultSet", resultSet);
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.track_position", parameter.getPosition());
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.is_shuffled", parameter.isShuffle());
                final int receivedTrackCount = (null != resultSet && null != resultSet.getTracks()) ? resultSet.getTracks().length : 0;
                // NoMoreData is true when no tracks arrived, when received plus paging offset
                // reaches the summary total (offset 40 plus 20 received with a total of 60), or
                // when paging has no next link.
                intent.putExtra("NoMoreData",
                        ( 0 == receivedTrackCount || ((null != resultSet.getSummary()) && null != resultSet.getPaging() && (receivedTrackCount + resultSet.getPaging().getOffset()) == resultSet.getSummary().getTotal())
                        || (null != resultSet.getPaging() && null == resultSet.getPaging().getNext()) ));
            }
            else {
                intent.setAction(failureAction);
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", result);
                intent.putExtra("com.solrovia.garrabex.brivalor.error", error);
            }
            callback.sendBroadcast(intent);
        }

        /**
         * The inherited setters carry the loader's inputs: setFailureAction holds the failure action,
         * showError the success action, setPageLimit the page limit, setProgress the offset,
         * showData the TrackLoadParameter and onDataReceived the BrivalorManager.
         */
        @Override
        public void setLoader(final LocalBroadcastManager loader) {
            callback = loader;
        }

        @Override
        public void setFailureAction(final String action) {
            failureAction = action;
        }

        @Override
        public void setPageLimit(final int pageLimit) {
            limit = pageLimit;
        }

        @Override
        public void setProgress(final int progress) {
            offset = progress;
        }

        @Override
        public void showData(final Object data) {
            parameter = (TrackLoadParameter) data;
        }

        @Override
        public void showError(final String error) {
            successAction = error;
        }

        @Override
        public void onDataReceived(final Object data) {
            brivalorApi = (BrivalorManager) data;
        }

    }

    /**
     * Holder for singleton instance
     */
    private static abstract class SingletonHolder {
        /**
         * Created when SingletonHolder is first accessed, and class initialization runs only once,
         * so only one instance ever exists.
         */
        private static final BrivaLorSingleton INSTANCE = new BrivaLorSingleton();

        static BrivaLorSingleton getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Release the taskRunner
     */
    private void releaseTaskRunner()
    {
        if (null != taskRunner)
        {
            taskRunner.unbindService();
            taskRunner = null;
        }
    }

    /**
     * Retrieves the singleton object
     *
     * @return returns the singleton object
     */
    public synchronized static BrivaLorSingleton getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * The singleton hands itself to the manager through setStreamQuality; onResult repeats this
     * before loading further tracks.
     */
    private BrivaLorSingleton() {
        brivalor = BrivalorManager.getInstance();
        brivalor.setStreamQuality(this);
    }

    private void setState(final PlaybackState state)
    {
        this.state = state;
    }

    /**
     * Retrieves the BrivaLor manager instance
     *
     * @return BrivaLorManager instance
     */
    static BrivalorManager getBrivalor(final BrivaLorSingleton instance)
    {
        return instance.brivalor;
    }

    /**
     * Retrieves the BrivaLor search history cache
     *
     * @return BrivaLorSearchHistory instance
     */
    static SearchHistory getCache(final BrivaLorSingleton instance)
    {
        return instance.cache;
    }

    /**
     * Creates and binds the task runner if it does not exist yet
     */
    private void ensureTaskRunner()
    {
        // Keeps at most one bound client; releaseTaskRunner unbinds it and nulls the field so that
        // the next call binds a fresh one.
        if (null == taskRunner)
        {
            taskRunner = new AsyncTaskServiceClient();
            taskRunner.bindService();
        }
    }

    /**
     * Clears all items in the search history cache
     */
    public void clearCache()
    {
        // initCache must have run first; cache stays null until then. The same applies to
        // getCachedItems and addToCache.
        cache.clearAll();
    }

    /**
     * Starts loading the search history cache
     */
    public void initCache(final Context context)
    {
        // Repeated calls keep the first cache, which stays tied to the first context passed in.
        if (null == cache)
        {
            cache = new SearchHistory(context);
            cache.open();
        }
    }

    /**
     * Serializes a given BrivaLor item
     *
     * @param item item to be serialized
     * @return string representation of the given item
     */
    public String serializeItem(final Object item) {
        // A Station is stored whole. Any other item is cast to Track, and only its provider and
        // playlist track type are kept, in a MediaSelection that deserialize reads back for
        // BRIVALOR_TRACK.
        final Gson gson = new Gson();
        if (item instanceof Station)
        {
            return gson.toJson(item);
        }
        else
        {
            final Track track = (Track)item;
            final MediaSelection selection = new MediaSelection();
            selection.setMediaType(track.getTracksProvider());
            selection.setBrivalorType(track.getPlaylistTrackType());
            return gson.toJson(selection);
        }
    }

    /**
     * Adds a given term to the search history
     *
     * @param term text that will be stored in the history
     */
    public void addToCache(final String term) {
        // Make sure we do not do this in the main thread
        final Thread cacheThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getCache(BrivaLorSingleton.this).addTerm(term);
            }
        });
        cacheThread.start();
    }

    /**
     * Tells which screens must reload their data
     */
    public RefreshTracker getRefreshTracker()
    {
        return refreshTracker;
    }

    /**
     * Retrieve the list of cached items
     *
     * @return list of items stored in the search history
     */
    public List getCachedItems()
    {
        return cache.getTerms();
    }

    /**
     * Start playback of BrivaLor media
     *
     * @param messageSender object that will receive progress messages from the now-playing task
     * @param mediaList list of media to be played
     * @param station station selected for playing back
     * @param fromIndex the index of the first file to be played
     * @param offset track offset used when loading further tracks
     * @return true just when the now-playing task was started, false when the playback cannot start at the moment
     */
    public boolean startPlayback(final LocalBroadcastManager messageSender,
                                 final ArrayList mediaList,
                                 final Station station,
                                 final int fromIndex,
                                 final int offset,
                                 final Class playbackClass,
                                 final TrackLoadParameter container,
                                 final ContentKind selection,
                                 final boolean isShuffle)
    {
        return startPlaybackWithFlag(messageSender, mediaList, station, fromIndex, offset, playbackClass, container, selection, isShuffle, true);
    }

    public boolean startPlaybackWithFlag(final LocalBroadcastManager messageSender,
                                 final ArrayList mediaList,
                                 final Station station,
                                 final int fromIndex,
                                 final int offset,
                                 final Class playbackClass,
                                 final TrackLoadParameter container,
                                 final ContentKind selection,
                                 final boolean isShuffle,
                                 final boolean noAutoPlay)
    {
        // A call made while a now-playing task is running returns false and changes nothing.
        boolean success = false || state.equals(PlaybackState.FREE);
        if (success)
        {
            switch (selection)
            {
                case TRACK:
                    // The offset, auto-play flag, playback class and container are stored here for
                    // onResult, which uses them to load the next page of tracks.
                    ensureTaskRunner();
                    this.trackOffset = offset;
                    this.noAutoPlay = noAutoPlay;
                    this.playbackClass = playbackClass;
                    this.container = container;
                    setState(PlaybackState.BUSY);
                    new TracksNowPlayingTask(mediaList, messageSender, this, isShuffle).execute(new Integer[]{fromIndex});
                    break;
                case RADIO:
                    // Radio playback does not bind a task runner and keeps any earlier playback
                    // class.
                    this.noAutoPlay = noAutoPlay;
                    setState(PlaybackState.BUSY);
                    new StationNowPlayingTask(station, messageSender, this).execute(new Integer[0]);
                    break;
                // For any other content kind nothing is started, and the state stays FREE.
                default:
                    success = false;
                    break;
            }
        }

        return success;
    }

    /**
     * Get the broadcast action to use in fetchTrack failure cases
     * @return the broadcast action as a string
     */
    private String getIncrementalFailureAction()
    {
        return "com.solrovia.garrabex.brivalor.extra.incremental_failure";
    }

    /**
     * Get the broadcast action to use in fetchTrack success cases
     * @return the broadcast action as a string
     */
    private String getIncrementalSuccessAction()
    {
        return "com.solrovia.garrabex.brivalor.extra.incremental_success";
    }

    /**
     * Reports the result of a now-playing task as a success or an error
     *
     * @param contentKind kind of BrivaLor content to be played back
     * @param result playback result indicating success or the error cause
     */
    @Override
    public void onResult(final ContentKind contentKind,final PlaybackError result) {
        // The state is freed before the result is checked, so a failed playback does not block
        // later startPlayback calls.
        setState(PlaybackState.FREE);
        // The next page of 20 tracks is loaded only after track playback succeeded, a playback
        // class was given and noAutoPlay is false. startPlayback always passes true, so only
        // startPlaybackWithFlag with false leads here.
        if (contentKind == ContentKind.TRACK &&
                result == PlaybackError.NO_ERROR && null != playbackClass && !noAutoPlay)
        {
            brivalor.setStreamQuality(this);
            if (null != taskRunner)
            {
                taskRunner.executeTask(trackOffset, 20, playbackClass, getIncrementalSuccessAction(), getIncrementalFailureAction(), brivalor, getDefaultPlaybackClass(), getTaskListener(), container, true, true);
            }
        }
        else if (contentKind == ContentKind.RADIO)
        {
            if (null != taskRunner && null != playbackClass)
            {
                taskRunner.cancelTask(playbackClass);
            }
            releaseTaskRunner();
        }
    }

    /**
     * Cancels the task of the current playback class
     */
    @Override
    public void onLoadingCanceled() {
        if (null != taskRunner)
        {
            taskRunner.cancelTask(this.playbackClass);
        }
    }

    /**
     * Releases the currently active playback task service client
     */
    @Override
    public void onPlaybackReleased()
    {
        releaseTaskRunner();
    }

    /**
     * Gets a class to perform loading
     *
     * @return a loader class that can be used to load BrivaLor content
     */
    public Class getLoaderClass() {
        return AsyncLoaderTask.class;
    }

    /**
     * Load the next batch of tracks
     *
     * @return the loaded tracks, or null if nothing was loaded
     */
    public static TrackDataSet fetchTracks(final BrivalorManager brivalorApi, final int offset, final int limit, final Object data) throws BrivaLorException {
        // Returns null when the parameter is null, when the provider type has no case below, or
        // when the API call returns nothing.
        TrackDataSet trackDataSet = null;

        final TrackLoadParameter parameter = (TrackLoadParameter) data;

        if (null != parameter) {
            final TracksProviderType providerType = parameter.getTracksProvider();
            switch (providerType) {
                case ALBUM:
                    trackDataSet = brivalorApi.getTracks(String.valueOf(parameter.getParameter()), limit, offset);
                    break;
                case SONG:
                    trackDataSet = brivalorApi.getChartTracks(limit, offset);
                    break;
                case PLAYLIST:
                    trackDataSet = fetchPlaylistTracks(brivalorApi, parameter, limit, offset);
                    break;
                case SEARCH:
                    // An offset of zero uses the result set already held by the parameter.
                    if (0 == offset) {
                        trackDataSet = parameter.getTrackDataSet();
                    } else {
                        // If offset > 0 then we are loading paginated results
                        final int[] searchScopes = {BrivaLorConstants.SearchScope.TRACK.ordinal()};
                        // The parameter's id is used as the search term, and the search is limited
                        // to the track scope.
                        final SearchDataSet searchDataSet = brivalorApi.search(String.valueOf(parameter.getParameter()), searchScopes, limit, offset);
                        if (null != searchDataSet) {
                            trackDataSet = searchDataSet.getTrackDataSet();
                        }
                    }
                    break;
                default:
                    break;
            }

            // Ensure each Track Model has their respective TracksProviderType & PlaylistTrackType populated. This does not apply to SEARCH results.
            if (providerType != TracksProviderType.SEARCH && null != trackDataSet && null != trackDataSet.getTracks()) {
                // Get the Container Image URL.
                String resolvedArtUrl = parameter.getTitle();
                // The container's own art URL is preferred; album art resolved at medium size is
                // used only when it is empty.
                if (StringUtils.isEmpty(resolvedArtUrl)) {
                    // Resolve the image size up to Medium size.
                    resolvedArtUrl = ImageUtility.getImageUrl(trackDataSet.getAlbumArtImages(), ImageSize.MEDIUM);
                }

                // Populate TracksProviderType.
                for (final Track track : trackDataSet.getTracks()) {
                    // A missing provider type or playlist type is stored as an empty string rather
                    // than null.
                    track.setTracksProvider(null != parameter.getTracksProvider() ? parameter.getTracksProvider().getValue() : "");
                    track.setPlaylistTrackType(null != parameter.getPlaylistTracksType() ? parameter.getPlaylistTracksType().getLabel() : "");

                    // getParameter is cast here, while the calls above use String.valueOf, so container
                    // ids must be Strings for non-search results.
                    track.setContainerId((String) parameter.getParameter());
                    track.setContainerName(parameter.getKeyword());
                    track.setContainerArtUrl(resolvedArtUrl);
                }
            }
        }
        return trackDataSet;
    }

    /**
     * Fetches tracks that belong to the current user's Playlist.
     *
     * @param brivalorApi Manager used for API invocation.  Will not be null.
     * @param parameter Used to specify parameters for loading the Playlist.  Will not be null.
     * @param limit Limit of the number of Tracks to fetch.
     * @param offset Offset of the first track to load.
     *
     * @return Set of loaded Tracks.  Null if the user's Playlist could not be found.
     *
     * @throws BrivaLorException Thrown when BrivaLor API invocation has failed.
     */
    private static TrackDataSet fetchPlaylistTracks(final BrivalorManager brivalorApi, final TrackLoadParameter parameter, final int limit, final int offset) throws BrivaLorException {
        TrackDataSet trackSet = null;
        // MY_PLAYLIST and the default playlist types use limit and offset. NEW_HITS_PLAYLIST
        // ignores both and returns the playlist's whole track set on every call.
        switch (parameter.getPlaylistTracksType()) {
            case MY_PLAYLIST:
                    trackSet = brivalorApi.getPlaylistTracks(String.valueOf(parameter.getParameter()), limit, offset);
                break;
            case NEW_HITS_PLAYLIST:
                final TrackPlaylistDataSet trackPlaylistSet = brivalorApi.getTrackPlaylists(String.valueOf(parameter.getParameter()));
                    if (null != trackPlaylistSet) {
                            trackSet = trackPlaylistSet.getTrackDataSet();
                    }
                break;
            case COLLECTED_PLAYLISTS:
            case SEARCHED_PLAYLISTS:
            case DEFAULT:
                trackSet = brivalorApi.getPlaylistTracks(String.valueOf(parameter.getParameter()), limit, offset);
                break;
        }
        return trackSet;
    }

    /**
     * Retrieve the listener that the task runner reports to
     *
     * @return this singleton
     */
    protected AsyncTaskExecutorService.TaskListener getTaskListener()
    {
        return this;
    }

    /**
     * Retrieves the current active PlayerController
     *
     * @return PlayerController
     */
    public DeviceGroup getPlayerController()
    {
        return playerController;
    }

    /**
     * Get the value handed to the task runner as default playback class
     *
     * @return always null
     */
    protected String getDefaultPlaybackClass()
    {
        return null;
    }
    /**
     * De-serialize a given string into a BrivaLor object
     *
     * @param item string representation of the given item
     * @param source media source of the item
     * @return instance of the serialized item, null for other sources
     */
    public Object deserialize(final String item, final MediaSource source) {
        final Gson gson = new Gson();
        // A track string yields a MediaSelection, not a Track, matching the form written by
        // serializeItem.
        if (source == MediaSource.BRIVALOR_TRACK)
        {
            return gson.fromJson(item, MediaSelection.class);
        }
        else if (source == MediaSource.BRIVALOR_RADIO)
        {
            return gson.fromJson(item, Station.class);
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the active Player controller object
     *
     * @param controller new PlayerController for this object
     * @param tracks track list stored with the controller
     */
    public void setPlayerController(final DeviceGroup controller, final List tracks) {
        playerController = controller;
        trackList = tracks;
    }

    /**
     * Retrieves a reference to the current singleton controlled Pending Request Registry
     * @return PendingRequestRegistry managed by this singleton
     */
    public PendingRequestRegistry getAuthSession() {
        // The registry is fetched on the first call and then reused.
        if (null == authSession)
        {
            authSession = PendingRequestRegistry.getInstance();
        }
        return authSession;
    }

}
