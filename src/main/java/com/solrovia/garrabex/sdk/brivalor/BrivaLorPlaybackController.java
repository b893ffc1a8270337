/*
 * Plays single tracks and radio stations from a remote music service per player zone, through the
 * shared PlayerFacade, and serves browse, search, login and favorite-station data to the rest of
 * the SDK. Track playback goes through a GarraBexPlayQueue that is built with this controller,
 * which implements TrackChecker, so queue moves come back here to play each entry. Radio playback
 * keeps the station's tracks in radioTracks and steps radioIndex forward in requestPause, retrying
 * failed tracks until retryCount reaches 10. Catalog calls forward to the API client with a region
 * taken from the logged-in user. Favorites are cached in a map that is loaded lazily from a local
 * data source keyed by user id.
 */
package com.solrovia.garrabex.sdk.brivalor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.LoginDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Playback;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.SearchDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Station;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.StationTrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.TrackPlaylistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.User;
import com.solrovia.garrabex.sdk.player.ActivePlayer;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.UserLoginNotifier;
import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;
import brivalor.ImageSize;
import brivalor.LoadingListener;
import brivalor.PlaybackListener;
import brivalor.StationCollection;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * One shared instance, created by InstanceHolder and returned by getInstance. The private
 * constructor keeps other code from making a second controller with its own queue and radio state.
 */
class BrivaLorPlaybackController extends UserLoginNotifier implements  PlayerErrorListener, TrackChecker, ActivePlayer, PlayerEventListener {
    /**
     * Guards radioTracks, radioIndex and the station across playStation, requestPause, logout and
     * startPlayback. The listener fields use the monitor on this instead.
     */
    private final Object lock = new Object();
    /**
     * Counts radio track failures since the last successful play. playRadioTrack and playStation
     * reset it to 0 on success, and canRetry stops retrying at 10.
     */
    private int retryCount = 0;
    private Station currentStation;
    private Track currentTrack;
    /**
     * Raw list of Track objects for the current station. playStation fills it, requestPause reads
     * it, and logout and stopAll drop it.
     */
    private ArrayList radioTracks;
    /**
     * -1 after resetPlayback or stopAll. requestPause plays radioIndex + 1 and wraps to 0 past the
     * end: with 5 tracks and index 4, 4 + 1 = 5 is not below 5, so track 0 plays next.
     */
    private int radioIndex; // current song
    /**
     * Set to BRIVALOR_RADIO or BRIVALOR_TRACK after a successful play. attachZoneListener(false,
     * ...) reads it to decide whether to advance the queue.
     */
    private MediaSource playingSource;
    /**
     * Cancelled and set to null by release, together with pollTimer.
     */
    private Timer retryTimer;
    private Timer pollTimer;

    /**
     * Released on the main thread by stopPlaybackListener, or directly by playTracksAtIndex after
     * a successful start.
     */
    private PlaybackListener playbackListener;
    private LoadingListener loadingListener;

    /**
     * Created once in the constructor and never replaced. Logout, resetPlayback and replaceTracks
     * clear its contents, not the queue object.
     */
    private GarraBexPlayQueue playQueue;

    /**
     * Becomes true when init stores its first context, and false again in release.
     */
    private boolean initialized;
    /**
     * Only the first init call stores a context; later calls keep it until release sets it to
     * null. Favorites and EncryptedPrefs are opened with this value.
     */
    private Context context;
    private final BrivaLorApiClient apiClient;

    /**
     * Set by validateMetadata once the facade accepts a song. onPlayerEvent moves it into
     * currentTrack when PLAY_STARTED arrives.
     */
    private Track pendingTrack;
    /**
     * Zone of the last successful radio or track start. getZoneOrDefault falls back to the
     * controller's current zone while this is null.
     */
    private ZoneId currentZone;

    /**
     * The queue is labelled and given this controller as its TrackChecker, so that queue moves
     * call checkFormat and validateMetadata here.
     */
    private BrivaLorPlaybackController() {
        apiClient = new BrivaLorApiClient();

        playQueue = new GarraBexPlayQueue("BrivaLor", this);

    }

    /**
     * Opened on first use by getFavoriteDataSource and closed by release.
     */
    private BrivaLorFavoriteDataSource favoriteDataSource;
    /**
     * Maps a station id to a two-element list of title then category. Null means not loaded yet;
     * logout sets it to null so the next read reloads it for the new user id.
     */
    private HashMap favorites;

    /**
     * The first page that getStations fetched. Later calls return it whatever offset they pass.
     */
    StationDataSet stationDataSet;
    /**
     * Category name to list of stations. It is a LinkedHashMap, so categories keep the order in
     * which they first appeared in the fetched page.
     */
    HashMap stationsByCategory;
    /**
     * Set by login and refreshLogin. getRegion and getUserId derive from it, and logout clears it.
     */
    private User currentUser;

    /**
     * Captured when the field is initialised. Several methods call PlayerFacade.getInstance()
     * again instead of using it.
     */
    private PlayerFacade playerFacade = PlayerFacade.getInstance();
    /**
     * Posts listener callbacks to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Plays one station track. On failure it counts a retry and calls requestPause again, which may
     * call back here. That recursion ends once retryCount reaches 10 or a track plays, since
     * success resets the count to 0.
     */
    private boolean playRadioTrack(boolean isNext, int trackIndex, Track track, ZoneId zone) {
        // Radio tracks are handed to the player as station streams, with container name and id as
        // station name and id.
        MediaSource mediaSource = MediaSource.BRIVALOR_RADIO;

        final PlaybackError result = playTrack(track, mediaSource, zone);

        if (result == PlaybackError.NO_ERROR) {
            // Registers for zone events only after the player accepted the track.
            attachZoneListener(true, zone);
            resetRetryCount();

            setCurrentStation(getCurrentStation());
            playingSource = mediaSource;
            // The index is stored only after success here, so requestPause continues from the
            // track that actually played.
            radioIndex = trackIndex;

            setCurrentZone(zone);

            return true;
        } else {
            // The index moves past the failed track even on failure, so the next requestPause
            // tries the track after it instead of repeating this one.
            incrementRetry();
            radioIndex = trackIndex;

            if (canRetry(zone)) {
                // The lock is already held when this runs from requestPause. Java monitors are
                // reentrant, so the nested requestPause does not block on it.
                return requestPause(playingSource, isNext, zone);
            } else {
                return false;
            }
        }
    }

    private void setCurrentZone(ZoneId zone) {
        this.currentZone = zone;
    }

    private void incrementRetry() {
        retryCount++;
    }

    private void cancelLoadingListener() {
        // Runs the callback on the main thread and synchronizes on this, the same monitor that
        // setPlaybackListener uses. The listener is told once and then dropped.
        mainHandler.post(new Runnable() {
            @Override
	        public void run() {
                synchronized (BrivaLorPlaybackController.this) {
                    if(loadingListener != null) {
                        loadingListener.onLoadingCanceled();
                        loadingListener = null;
                    }
                }
            }
        });
    }
    /**
     * Maps by ordinal, so the code assumes PlaybackError and CheckResult list their shared results
     * in the same order. An ordinal past the end of CheckResult becomes INVALID_METADATA; for
     * example, ordinal 7 against five CheckResult values yields INVALID_METADATA.
     */
    private CheckResult toCheckResult(PlaybackError playbackError) {
        int index = playbackError.ordinal();

        CheckResult[] values = CheckResult.values();
        if (values.length > index) {
            return values[index];
        } else {
            return CheckResult.INVALID_METADATA;
        }
    }

    private void stopPlaybackListener() {
        // Same pattern as cancelLoadingListener: the release callback fires on the main thread and
        // the field is set to null so it fires only once.
        mainHandler.post(new Runnable() {
            @Override
	        public void run() {
                synchronized (BrivaLorPlaybackController.this) {
                    if(playbackListener != null) {
                        playbackListener.onPlaybackReleased();
                        playbackListener = null;
                    }
                }
            }
        });
    }

    /**
     * Reverse of toCheckResult. CheckResult ordinals that PlaybackError lacks become
     * INVALID_METADATA.
     */
    private PlaybackError toPlaybackError(CheckResult checkResult) {
        int index = checkResult.ordinal();

        PlaybackError[] values = PlaybackError.values();
        if (values.length > index) {
            return values[index];
        } else {
            return PlaybackError.INVALID_METADATA;
        }
    }

    /**
     * Clears the track, radio position and queue, then sends the facade command for the zone.
     * logout sends the same command value.
     */
    private void resetPlayback(ZoneId zone) {
        currentTrack = null;
        radioIndex = -1;
        if(playQueue != null) {
            playQueue.clearPlayQueue(null);
        }

        ZoneId playbackZone = zone;

        PlayerFacade playerManager = PlayerFacade.getInstance();

        playerManager.sendCommand(playbackZone, 9932678);
    }

    /**
     * With attach true, registers this controller as the zone listener. With attach false, it is
     * the failure handoff used by onPlayerError and canRetry; for track playback it moves to the
     * next queued track.
     */
    private void attachZoneListener(boolean attach, ZoneId zone) {
        ZoneId listeningZone = zone;

        if (attach) {
            PlayerFacade playerManager = PlayerFacade.getInstance();
            playerManager.setZoneListener(this, listeningZone);
        } else if (playingSource == MediaSource.BRIVALOR_TRACK) {
            // Advance to the next queued track off the calling thread; reset if that fails.
            new Thread(new Runnable() {
                @Override
            	public void run() {
                    try {
                        // isNext is false here, which marks the advance as automatic rather than
                        // user-requested. A false result means no next track could start, so the
                        // zone is reset.
                        if (!requestPause(playingSource, false, zone)) {
                            resetPlayback(zone);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    private void setPendingTrack(Track pendingTrack) {
        this.pendingTrack = pendingTrack;
    }

    private void setCurrentStation(Station station) {
        this.currentStation = station;
    }

    private void setCurrentTrack(Track track) {
        this.currentTrack = track;
    }

    /**
     * Fetches the stream for one track and starts it as a station on the facade. It returns
     * FILE_SIZE_TOO_SMALL when the duration is not above 3, INVALID_URL when the lookup throws or
     * gives no playback, and otherwise the facade's result.
     */
    private PlaybackError playTrack(Track track, MediaSource source, ZoneId zone) {
        PlaybackError result;

        // A duration of 3 fails with FILE_SIZE_TOO_SMALL, while 4 goes on to the network lookup.
        if (track.getDuration() > 3) {
            Playback playback;
            try {
                playback = getPlayback(track.getId());

                // Search or station results may carry an album without ids. A full track is
                // fetched, and the container fields are copied over because the fetched copy does
                // not carry the station name and id that the player is given below.
                if (track.getAlbum().getId() == null || track.getAlbum().getArtist().getId() == null) {
                    Track fullTrack = getTrack(track.getId());
                    fullTrack.setContainerId(track.getContainerId());
                    fullTrack.setContainerName(track.getContainerName());
                    fullTrack.setContainerArtUrl(track.getContainerArtUrl());
                    fullTrack.setTracksProvider(track.getTracksProvider());
                    fullTrack.setPlaylistTrackType(track.getPlaylistTrackType());
                    track = fullTrack;
                }
            } catch (BrivaLorException e) {
                e.printStackTrace();
                return PlaybackError.INVALID_URL;
            }

            // A null playback from the client means no stream URL, which is reported as
            // INVALID_URL.
            if (playback != null) {
                String trackURI = playback.getUrl();

                String trackName = track.getName();
                String artistName = track.getAlbum().getArtist().getName();
                String albumName = track.getAlbumName();
                // Album art is chosen at MEDIUM size from the album images.
                String albumArtURI = ImageUtility.getImageUrl(track.getAlbum().getImages(), ImageSize.MEDIUM);
                String stationName = track.getContainerName();
                String stationId = track.getContainerId();
                String userId = getUserId();

                PlayerFacade playerManager = PlayerFacade.getInstance();
                result = playerManager.playStation(trackURI, stationName, stationId, userId, trackName, artistName, albumName, albumArtURI, source, zone);

                // currentTrack changes only when the player accepted the stream, so a failed
                // attempt leaves the previous track reported.
                if (result == PlaybackError.NO_ERROR) {
                    setCurrentTrack(track);
                    notifyZone(zone);
                }
            } else {
                result = PlaybackError.INVALID_URL;
            }
        } else {
            result = PlaybackError.FILE_SIZE_TOO_SMALL;
        }

        return result;
    }

    /**
     * The holder class is initialised on first access, and JVM class initialisation guarantees one
     * instance.
     */
    static synchronized BrivaLorPlaybackController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Allows a retry while fewer than 10 failures have been counted. At 10 it hands off to
     * attachZoneListener(false, zone), which only advances the queue when the playing source is
     * BRIVALOR_TRACK.
     */
    private boolean canRetry(ZoneId zone) {
        boolean canRetry = false;
        if (retryCount < 10) {
            canRetry = true;
        } else {
            attachZoneListener(false, zone);
        }
        return canRetry;
    }

    /**
     * Opened lazily with the current context and reused until release closes it and sets it to
     * null.
     */
    private BrivaLorFavoriteDataSource getFavoriteDataSource() {
        if (favoriteDataSource == null) {
            favoriteDataSource = new BrivaLorFavoriteDataSource(context);
            favoriteDataSource.open();
        }
        return favoriteDataSource;
    }

    @Override
    public void reset(ZoneId zone) {
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        playerFacade.releaseZone(zone);
    }

    Track getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Steps the track queue back one entry. When the queue reports END_OF_PLAY_QUEUE, it wraps to
     * the last entry: a 4-entry queue at index 0 restarts at index 3. Radio sources return false.
     */
    @Override
    public boolean requestPlay(MediaSource source, boolean isNext, ZoneId zone) {
        boolean result = false;

        if (source == MediaSource.BRIVALOR_TRACK) {
            GarraBexPlayQueue playQueue = this.playQueue;
            CheckResult checkResult = playQueue.goToPreviousTrack(zone);

            if (checkResult == CheckResult.END_OF_PLAY_QUEUE) {
                checkResult = playQueue.startPlayQueueFromIndex(playQueue.getPlayQueue().size() - 1, zone);
            }

            result = checkResult == CheckResult.NO_ERROR;
        }

        return result;
    }

    int getQueueIndex() {
        return playQueue.getCurrentMetaDataIndex();
    }

    /**
     * Drops the context, flags, timers, favorites database and station caches, so the next browse
     * fetches again. The favorites map and login state are kept.
     */
    @Override
    public void release() {
        context = null;
        initialized = false;
        cancelLoadingListener();

        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        if (favoriteDataSource != null) {
            favoriteDataSource.close();
        }
        favoriteDataSource = null;
        stationsByCategory = null;
        stationDataSet = null;

        System.gc();
    }

    String getCurrentTracksProvider() {
        return currentTrack == null ? null : currentTrack.getTracksProvider();
    }

    /**
     * Tells the player whether another queued track can follow. REPEAT_ALL gives queue; at the
     * last index the result is config; when the next entry is the last and it is a Track without
     * territories, the result is also config, because checkFormat would reject that track.
     * Example: 5 tracks at index 3 with the last track's territories null gives config. Other
     * sources keep the queue default.
     */
    @Override
    public PlaybackResult prepare(MediaSource source, boolean isNext, ZoneId zone) {
        PlaybackResult playbackResult = PlayerComponents.queue;

        switch (source) {
            case BRIVALOR_TRACK:
                GarraBexPlayQueue playQueue = this.playQueue;

                int trackCount = playQueue.getActivePlayQueue().size();

                if (getRepeatMode() == RepeatMode.REPEAT_ALL) {
                    playbackResult = PlayerComponents.queue;
                } else if (playQueue.getCurrentIndex() == trackCount - 1) {
                    playbackResult = PlayerComponents.config;
                } else if (playQueue.getCurrentIndex() + 1 == trackCount - 1 &&
                        playQueue.getPlayQueue().get(trackCount - 1) instanceof Track) {
                    Track lastTrack = ((Track) playQueue.getPlayQueue().get(trackCount - 1));

                    if (lastTrack.getAvailableTerritories() == null) {
                        playbackResult = PlayerComponents.config;
                    }
                } else {
                    playbackResult = PlayerComponents.queue;
                }
                break;
        }

        return playbackResult;
    }

    Playback getPlayback(String trackId) throws BrivaLorException {
        return apiClient.getPlayback(trackId);
    }

    /**
     * Both parts come from caches after their first fetch, so the offset and limit here only
     * matter on an empty cache.
     */
    StationCollection getStationCollection(int limit, int offset) throws BrivaLorException {
        StationCollection stationCollection = new StationCollection();
        StationDataSet stations = getStations(offset, limit);
        ArrayList categories = getStationCategories(offset, limit);

        stationCollection.setDataSet(stations);
        stationCollection.setItems(categories);

        return stationCollection;
    }

    /**
     * Completes the handoff started in validateMetadata: a song becomes currentTrack only once the
     * player reports that it started.
     */
    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
        if(event == PlayerEvent.PLAY_STARTED && pendingTrack != null) {
            setCurrentTrack(pendingTrack);
            pendingTrack = null;
        }
    }

    /**
     * Falls back to the controller's current zone until a play has set currentZone.
     */
    ZoneId getZoneOrDefault() {
        ZoneId zone = currentZone;
        if (zone == null) {
            GarraBexController garraBexController = GarraBexController.getInstance();
            zone = garraBexController.getCurrentZone();
        }
        return zone;
    }

    /**
     * Moves playback forward. For tracks it asks the queue for the next entry and clears
     * currentTrack when none starts. For radio it plays the next station track under the lock,
     * wrapping to 0, and returns false when no station or tracks are loaded.
     */
    @Override
    public boolean requestPause(MediaSource source, boolean isNext, ZoneId zone) {
        boolean result = false;

        if (source == MediaSource.BRIVALOR_TRACK) {
            GarraBexPlayQueue playQueue = this.playQueue;
            // isNext is passed to the queue unchanged; failure callers pass false.
            CheckResult checkResult = playQueue.goToNextTrack(isNext, zone);

            if (checkResult == CheckResult.NO_ERROR) {
                result = true;
            } else {
                setCurrentTrack(null);
            }
        } else if (source == MediaSource.BRIVALOR_RADIO) {
            synchronized (lock) {
                if (getCurrentStation() != null && radioTracks != null && radioTracks.size() > 0) {
                    int trackIdx = 0;

                    if (radioTracks.size() > radioIndex + 1) {
                        trackIdx = radioIndex + 1;
                    }

                    Track nextTrack = (Track) radioTracks.get(trackIdx);
                    // A null entry or a duration of 3 or less counts as a failure without calling
                    // the player, and the index still moves past it.
                    if (nextTrack != null && nextTrack.getDuration() > 3) {
                        // Try playing the tracks and if they fail retry if appropriate.
                        return playRadioTrack(isNext, trackIdx, nextTrack, zone);
                    } else {
                        incrementRetry();
                        radioIndex = trackIdx;

                        if (canRetry(zone)) {
                            // Recursion again, now with isNext false. It ends when a track plays
                            // or canRetry refuses at 10 failures.
                            result = requestPause(source, false, zone);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * This and the other catalog lookups below pass getRegion, so results follow the logged-in
     * user's territory or the default region when logged out.
     */
    TrackDataSet getTrackDataSet(final String id, int offset, int limit) throws BrivaLorException {
        return apiClient.fetchTrackDataSet(id, getRegion(), offset, limit);
    }

    Track getTrack(final String id) throws BrivaLorException {
        return apiClient.fetchTrack(id, getRegion());
    }

    @Override
    protected Context getContext() {
        return context;
    }

    /**
     * Falls back to the name that fetchUser saved in encrypted preferences, and to an empty string
     * if none was ever saved.
     */
    String getUsername() {
        User user = currentUser;
        if (user != null) {
            return user.getName();
        } else {
            EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
            return encryptedPrefs.getString2("com.solrovia.garrabex.sdk.brivalor.username", "");
        }
    }

    /**
     * The zone notification and session name are set on every call, while the context is taken
     * only from the first call. A client init failure is printed and init continues, so the zone
     * listener is still registered.
     */
    void init(Context context, String packageName) {
        notifyZone(GarraBexController.getInstance().getCurrentZone());
        String sessionName = AnalyticsEvent.BRIVALOR.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel();
        GarraBexController.getInstance().setSessionName(sessionName);

        if (this.context == null) {
            this.context = context;
            this.initialized = true;
        }

        getFavoriteDataSource();

        try {
            apiClient.init(BrivaLorConstants.resolvePackage(packageName), BrivaLorConstants.getSignature(packageName), this.context);
        } catch (BrivaLorException e) {
            e.printStackTrace();
        }

        PlayerFacade.getInstance().registerZoneListener(this, GarraBexController.getInstance().getCurrentZone());
    }

    /**
     * Loads the map for the current user id on first use. Later calls read the cache until logout
     * clears it.
     */
    boolean isFavorite(String stationId) {
        if (favorites == null) {
            favorites = getFavoriteDataSource().getFavorites(getUserId());
        }

        return favorites.containsKey(stationId);
    }

    boolean isInitialized() {
        return initialized;
    }

    boolean isLoggedIn() {
        return apiClient.isLoggedIn();
    }

    /**
     * Needs a non-empty id, title and user id; the category may be empty. An existing favorite
     * returns false. The cache is updated only after the data source reports the row was added,
     * and its list order of title then category is what getFavoriteStations reads back.
     */
    boolean addFavorite(String id, String title, String category) {
    	boolean added = false;
    	
        if (!StringUtils.isNotEmpty(id) || !StringUtils.isNotEmpty(title) || 
            !StringUtils.isNotEmpty(getUserId())) {return false;}

        if (!isFavorite(id)) {
            if (getFavoriteDataSource().addFavorite(id, title, category, getUserId())) {

            	favorites.put(id, new ArrayList(Arrays.asList(title, category)));

                added = true;
            }
        }
        
        return added;
    }

    /**
     * Runs under the lock, so it cannot clear radioTracks while playStation or requestPause is
     * stepping through them. Stored credentials are wiped along with caches, queue and listener
     * before the zone command is sent.
     */
    void logout() {
        synchronized (lock) {
            favorites = null;
            stationDataSet = null;
            stationsByCategory = null;

            if (radioTracks != null) {
                radioTracks.clear();
                radioTracks = null;
            }

            currentStation = null;
            currentTrack = null;
            currentUser = null;
            apiClient.clear();
            stopPlaybackListener();
            playQueue.clearPlayQueue(null);
            // Clearing the saved name stops getUsername from returning the previous user's name
            // after logout.
            EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
            encryptedPrefs.putString("com.solrovia.garrabex.sdk.brivalor.username", null);
            encryptedPrefs.putString("refresh_token", null);

			PlayerFacade playerFacade = PlayerFacade.getInstance();
            ZoneId zone = getZoneOrDefault();
            playerFacade.sendCommand(zone, 9932678);
        }
    }

    /**
     * With playImmediately, a zone that is busy or has pending playback is cleared and its queue
     * emptied first; otherwise the tracks are appended to what is queued. The list is copied so
     * the caller's list is not handed to the queue.
     */
    PlaybackError replaceTracks(List tracks, boolean playImmediately, ZoneId zone) {
        if (playImmediately) {
            if (isAvailable(zone)) {
                release(zone);
                playQueue.clearPlayQueue(zone);
            }
        }

        List metaDataArrayList = new ArrayList();
        metaDataArrayList.addAll(tracks);

        GarraBexPlayQueue playQueue = this.playQueue;
        CheckResult checkResult = playQueue.addTracksToQueue(metaDataArrayList, zone);

        return toPlaybackError(checkResult);
    }

    /**
     * The user is fetched only after a login succeeds, which updates the region, the user id and
     * the saved username.
     */
    LoginDataSet login(String authorizationCode) throws BrivaLorException {
        LoginDataSet loginDataSet = apiClient.login(authorizationCode);
        if (loginDataSet != null) {
            currentUser = fetchUser();
        }

        return loginDataSet;
    }

    /**
     * Same as login but with the token the client stored earlier.
     */
    LoginDataSet refreshLogin() throws BrivaLorException {
        LoginDataSet loginDataSet = apiClient.loginWithStoredToken();
        if (loginDataSet != null) {
            currentUser = fetchUser();
        }

        return loginDataSet;
    }

    /**
     * Synchronized on this, matching the blocks in the posted release and cancel callbacks.
     */
    synchronized void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    boolean removeFavorite(String stationId) {
    	boolean removed = false;
    	
        // make sure the station exists and that its a favorite
        if (!StringUtils.isEmpty(stationId) && isFavorite(stationId)) {
            if (getFavoriteDataSource().removeFavorite(stationId, getUserId())) {
            	favorites.remove(stationId);

                removed = true;
            }
        }
        
        return removed;
    }

    TrackDataSet getTracks(final String albumId, int offset, int limit) throws BrivaLorException {
        return apiClient.fetchTracks(albumId, getRegion(), offset, limit);
    }

    AlbumDataSet getArtistAlbums(final String id, int offset, int limit) throws BrivaLorException {
        return apiClient.fetchAlbums(id, getRegion(), offset, limit);
    }

    SearchDataSet search(String query, int[] types, int offset, int limit) throws BrivaLorException {
        return apiClient.search(query, types, getRegion(), offset, limit);
    }

    /**
     * Holds the radio lock while the queue restarts, so a restart cannot overlap playStation or
     * logout.
     */
    @Override
    public boolean startPlayback(MediaSource source, ZoneId zone, boolean isNext) {
        boolean result = false;

        if (source == MediaSource.BRIVALOR_TRACK) {
            CheckResult checkResult;

            synchronized (lock) {
                checkResult = playQueue.restartPlayQueue(isNext, zone);
            }

            result = checkResult == CheckResult.NO_ERROR;
        }

        return result;
    }
	
	MediaSource getPlayingSource() {
		return playingSource;
	}

    /**
     * Cycles OFF to ALL to ONE and back to OFF. Entering ONE turns shuffle off, which mirrors
     * setShuffle moving ONE to ALL, so shuffle and repeat-one are not kept together. Unlike
     * setRepeatMode, this applies whatever the zone's active source is.
     */
    public void toggleRepeatMode() {
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                playQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                playQueue.setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_ALL:
                playQueue.setRepeatMode(RepeatMode.REPEAT_ONE);
                if (isShuffle()) {
                    setShuffle(false);
                }
                break;
        }

        PlayerFacade playerFacade = PlayerFacade.getInstance();
        playerFacade.setRepeat(MediaSource.BRIVALOR_TRACK, getRepeatMode());
    }

    String getPlaylistId(String brivalorId, String playlistId) throws BrivaLorException {
        return apiClient.fetchPlaylistId(brivalorId, playlistId);
    }

    PlaylistDataSet getLibraryPlaylists() throws BrivaLorException {
        return apiClient.fetchPlaylists(getRegion());
    }

    public boolean isShuffle() {
        return playQueue.isShuffle();
    }

    /**
     * Builds one Station per cached favorite, in map iteration order, with name from list index 0
     * and category from index 1. With no favorites, the data set is returned without stations set.
     */
    StationDataSet getFavoriteStations() {
        if (favorites == null && getUserId() != null) {
            favorites = getFavoriteDataSource().getFavorites(getUserId());
        }

        StationDataSet result = new StationDataSet();

        if (favorites != null && favorites.size() > 0) {
            Station[] favoriteStations = new Station[favorites.size()];
            int i = 0;

            for (String key: (Set<String>) favorites.keySet()) {
                Station station = new Station();
                station.setId(key);
                station.setName((String) ((ArrayList) favorites.get(key)).get(0));
                station.setCategory((String) ((ArrayList) favorites.get(key)).get(1));

                favoriteStations[i] = station;
                i++;
            }

            result.setStations(favoriteStations);
            return result;
        }

        return result;
    }

    /**
     * Passes the singleton to the facade along with the command value.
     */
    protected void notifyZone(ZoneId zone) {
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        playerFacade.sendCommand(zone, 3917401, getInstance());
    }

    /**
     * Returns an empty string when logged out, so favorites read or written then are keyed by that
     * empty id.
     */
    private String getUserId() {
        User user = currentUser;
        return user != null ? user.getId() : "";
    }

    PlaylistDataSet getPlaylist(final String id, int offset, int limit) throws BrivaLorException {
        return apiClient.fetchPlaylistDetail(id, getRegion(), offset, limit);
    }

    /**
     * Ignored unless the zone's active source is BRIVALOR_TRACK, so a radio session keeps its repeat
     * state unchanged.
     */
    synchronized void setRepeatMode(RepeatMode repeatMode) {
        MediaSource activeSource = playerFacade.getSource(getZoneOrDefault());

        if (activeSource == MediaSource.BRIVALOR_TRACK) {
            playQueue.setRepeatMode(repeatMode);

            playerFacade.setRepeat(MediaSource.BRIVALOR_TRACK, repeatMode);
        }
    }

    CategoryDataSet getCategories(int offset, int limit) throws BrivaLorException {
        return apiClient.fetchCategories(getRegion(), offset, limit);
    }

    /**
     * Requires getStationCategories to have filled stationsByCategory. Before that, or after
     * logout or release set it to null, the get call throws NullPointerException. An unknown
     * category returns an empty data set.
     */
    StationDataSet getStationsByCategory(String s) {
        StationDataSet stationDataSet = new StationDataSet();

        List stations = (List)(stationsByCategory.get(s));
        if (stations != null) {
            stationDataSet.setStations((Station[])(stations.toArray(new Station[stations.size()])));
        }

        return stationDataSet;
    }

    /**
     * The facade is told to enable the source when shuffling. Shuffle turns repeat-one into
     * repeat-all, the other half of the rule kept in toggleRepeatMode.
     */
    void setShuffle(boolean shuffle) {
        playQueue.setShuffle(shuffle);

        playerFacade.setSourceEnabled(MediaSource.BRIVALOR_TRACK, shuffle);

        if (shuffle && playQueue.getRepeatMode() == RepeatMode.REPEAT_ONE) {
            playQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
        }
    }

    public RepeatMode getRepeatMode() {
        return playQueue.getRepeatMode();
    }

    @Override
    public int getStatus(ZoneId zone) {
        return playerFacade.getCount(zone);
    }

    /**
     * Any player error goes to the failure handoff in attachZoneListener, which advances only
     * track playback.
     */
    @Override
    public void onPlayerError(ZoneId zone, MediaSource source, MediaError error) {
        attachZoneListener(false, zone);
    }
	
    /**
     * Starts a station from its first track under lock, so it cannot interleave with requestPause or
     * logout changing radioTracks.
     */
    PlaybackError playStation(Station station, ZoneId zone) throws BrivaLorException {
        PlaybackError result;
        synchronized (lock) {
            if (station != null) {
                // The same station already busy or pending in this zone as radio is treated as
                // playing, so a repeated tap does not restart it.
                if (getCurrentStation() != null && station.getId().equals(getCurrentStation().getId()) &&
                    (playerFacade.isBusy(zone) || playerFacade.hasPending(zone)) && 
                    playerFacade.getSource(zone) == MediaSource.BRIVALOR_RADIO) {
                    return PlaybackError.NO_ERROR;
                }

                attachZoneListener(true, zone);

                StationTrackDataSet stationTrackDataSet;

                // Stations without a category go through the station track-set lookup; categorized
                // stations go through the station-tracks lookup.
                if (StringUtils.isEmpty(station.getCategory())) {
                    stationTrackDataSet = getStationTrackSet(station.getId());
                } else {
                    stationTrackDataSet = getStationTracks(station.getId());
                }

                if (stationTrackDataSet == null) {
                    return PlaybackError.INVALID_URL;
                }

                if (stationTrackDataSet.getTrackDataSet() != null &&
                         stationTrackDataSet.getTrackDataSet().getTracks() != null &&
                         stationTrackDataSet.getTrackDataSet().getTracks().length > 0) {

                    // The list object is reused and refilled, so no other reader sees a null list
                    // during the switch.
                    if (radioTracks == null) {
                        radioTracks = new ArrayList();
                    } else {
                        radioTracks.clear();
                    }
                    radioTracks.addAll(Arrays.asList(stationTrackDataSet.getTrackDataSet().getTracks()));

                    // Stamps each track with the station's name and id, which playTrack passes to
                    // the player and keeps when it swaps in a fully fetched track.
                    for (Object o : radioTracks) {
                        ((Track) o).setContainerName(station.getName());
                        ((Track) o).setContainerId(station.getId());
                    }

                    // Only the first track is tried here. Unlike requestPause, a failure is returned
                    // to the caller without a retry.
                    Track track = (Track) radioTracks.get(0);
                    if (track != null) {
                        if (track.getDuration() > 3) {
                            MediaSource mediaSource = MediaSource.BRIVALOR_RADIO;
                            result = playTrack(track, mediaSource, zone);

                            if (result == PlaybackError.NO_ERROR) {
                                // Registers again after the track started, as playRadioTrack does.
                                attachZoneListener(true, zone);
                                resetRetryCount();

                                setCurrentStation(station);
                                playingSource = mediaSource;
                                radioIndex = 0;

                                setCurrentZone(zone);

                                notifyZone(zone);
                            }
                        } else {
                            result = PlaybackError.FILE_SIZE_TOO_SMALL;
                        }
                    } else {
                        result = PlaybackError.INVALID_URL;
                    }
                } else {
                    result = PlaybackError.INVALID_URL;
                }
            } else {
                result = PlaybackError.INVALID_URL;
            }
        }

        return result;
    }

    /**
     * Groups the fetched page by category in first-seen order. Stations A(pop), B(rock), C(pop)
     * give {pop: [A, C], rock: [B]} and the list [pop, rock]. A null fetch leaves an empty map,
     * and the size check above makes the next call fetch again.
     */
    ArrayList getStationCategories(int offset, int limit) throws BrivaLorException {
        if (stationsByCategory != null && stationsByCategory.size() > 0) {
            return new ArrayList(stationsByCategory.keySet());
        }

        stationsByCategory = new LinkedHashMap();
        StationDataSet stations = apiClient.fetchStations(getRegion(), offset, limit);

        if (stations != null) {
            for (Station station : stations.getStations()) {
                String stationCategory = station.getCategory();
                if (!stationsByCategory.containsKey(stationCategory)) {
                    List list = new ArrayList();
                    list.add(station);
                    stationsByCategory.put(stationCategory, list);
                } else {
                    List list = (List)(stationsByCategory.get(stationCategory));
                    list.add(station);
                    stationsByCategory.put(stationCategory, list);
                }
            }
        }
        ArrayList stationCategories = new ArrayList(stationsByCategory.keySet());

        return stationCategories;
    }

    /**
     * Copies the list before handing it to the queue. On success the playback listener is released
     * on the calling thread, and shuffle is turned on when fireShuffle is set.
     */
    PlaybackError playTracksAtIndex(List newTrackList, int startIndex, boolean repeat, ZoneId zone, boolean fireShuffle) {
        List tracks = new ArrayList();
        tracks.addAll(newTrackList);

        GarraBexPlayQueue playQueue = this.playQueue;
        CheckResult result = playQueue.startTracks(tracks, startIndex, repeat, zone);
        PlaybackError playbackError = toPlaybackError(result);

        if (playbackError == PlaybackError.NO_ERROR) {
            if (playbackListener != null) {
                playbackListener.onPlaybackReleased();
                playbackListener = null;
            }

            if (fireShuffle) {
                setShuffle(true);
            }
        }

        return playbackError;
    }

    StationTrackDataSet getStationTracks(final String stationId) throws BrivaLorException {
        return apiClient.fetchStationTracks(stationId, getRegion());
    }

    /**
     * Stops listening on the controller's current zone, not on currentZone, then drops radio state
     * and releases the playback listener.
     */
    @Override
    public void stopAll() {
        PlayerFacade.getInstance().unregisterListeners(this, GarraBexController.getInstance().getCurrentZone());
        try {
            currentTrack = null;
            radioIndex = -1;
            currentStation = null;
            radioTracks = null;
        } catch (Exception e) {}
        stopPlaybackListener();
        System.gc();
    }

    @Override
    public boolean isSupported(ZoneId zone) {
        return playerFacade.isActive(zone);
    }

    String getPackageName() {
        return BrivaLorConstants.getBrivalorPackage();
    }

    /**
     * The first page is cached and returned as long as it has stations. After getStations(0, 10),
     * a call to getStations(20, 10) returns that same first page.
     */
    StationDataSet getStations(final int stationOffset, final int limit) throws BrivaLorException {
        if (stationDataSet != null && stationDataSet.getStations() != null) {
            return stationDataSet;
        }
        stationDataSet = apiClient.fetchStationsPage(getRegion(), stationOffset, limit);
        return stationDataSet;
    }

    /**
     * Ready only for track playback when logged in and the zone is not busy.
     */
    @Override
    public boolean isReady(MediaSource source, ZoneId zone) {
        if (!isLoggedIn()) {
            return false;
        }
        boolean ready = false;

        if (MediaSource.BRIVALOR_TRACK == source && !PlayerFacade.getInstance().isBusy(zone)) {
            ready = true;
        }

        return ready;
    }

    StationTrackDataSet getStationTrackSet(final String stationId) throws BrivaLorException {
        return apiClient.fetchStationTrackSet(stationId, getRegion());
    }

    AlbumDataSet getNewAlbums(int offset, int limit) throws BrivaLorException {
        return apiClient.fetchNewAlbums(getRegion(), offset, limit);
    }

    @Override
    public boolean isValid(ZoneId zone) {
        return playerFacade.getSource(zone) == MediaSource.BRIVALOR_TRACK;
    }

    TrackDataSet getNewTracks(int offset, int limit) throws BrivaLorException {
        return apiClient.fetchNewTracks(offset, limit);
    }

    /**
     * Called for each queued entry. Tracks without territories are rejected before any network
     * call. A successful play marks track playback as the source and clears the current station.
     */
    @Override
    public CheckResult checkFormat(SongInfo metaData, ZoneId zone) {
        if (metaData instanceof Track) {
            Track track = (Track) metaData;
            if (((Track) metaData).getAvailableTerritories() == null) {
                return CheckResult.INVALID_METADATA;
            }
            track.setAlbumName(track.getAlbumName());
            // Copies the artist name onto the track before playback.
            track.setArtistName(track.getAlbum().getArtist().getName());
            MediaSource mediaSource = MediaSource.BRIVALOR_TRACK;

            PlaybackError playResult = playTrack(track, mediaSource, zone);

            if (playResult == PlaybackError.NO_ERROR) {
                attachZoneListener(true, zone);

                setCurrentZone(zone);
                setCurrentStation(null);
                playingSource = mediaSource;

                notifyZone(zone);
            }

            return toCheckResult(playResult);
        }
        else {
            return CheckResult.INVALID_METADATA;
        }
    }

    PlaylistDataSet getTopPlaylists(int offset, int limit) throws BrivaLorException {
        return apiClient.fetchTopPlaylists(getRegion(), offset, limit);
    }

    PlaylistDataSet getFeaturedPlaylists(int offset, int limit) throws BrivaLorException {
        return apiClient.fetchFeaturedPlaylists(offset, limit);
    }

    @Override
    public boolean isAvailable(ZoneId zone) {
        return ( playerFacade.isBusy(zone) || playerFacade.hasPending(zone) );
    }

    TrackDataSet getTrackList(String trackIdList, int offset, int limit) throws BrivaLorException {
        return apiClient.fetchTrackList(trackIdList, offset, limit);
    }

    /**
     * The cast requires a Track; other SongInfo types throw ClassCastException. It fills the song
     * from the stream lookup, plays it with the zone's current source, and defers currentTrack
     * until PLAY_STARTED through pendingTrack.
     */
    @Override
    public CheckResult validateMetadata(SongInfo songInfo, ZoneId zone) {
        CheckResult result;

        Track track = (Track) songInfo;
        if (track.getDuration() > 3) {
            try {
                Playback playback = getPlayback(track.getId());
                if (playback == null) {
                    return CheckResult.INVALID_URL;
                }
                songInfo.setSongURI(playback.getUrl());
                songInfo.setAlbumArtURI(ImageUtility.getImageUrl(track.getAlbum().getImages(), ImageSize.MEDIUM));
                songInfo.setSongName(track.getName());
                // Album and artist names fall back to empty strings when the album or artist is
                // missing.
                songInfo.setAlbumName(track.getAlbum() != null ? track.getAlbum().getName() : "");
                songInfo.setArtistName(track.getAlbum() != null && track.getAlbum().getArtist() != null ? track.getAlbum().getArtist().getName() : "");
            } catch (BrivaLorException e) {
                e.printStackTrace();
                return CheckResult.INVALID_URL;
            }

            PlayerFacade playerManager = playerFacade;
            PlaybackError playbackError = playerManager.playSource(songInfo, zone, playerManager.getSource(zone));

            if (playbackError == PlaybackError.NO_ERROR) {
                setPendingTrack(track);
            }

            result = toCheckResult(playbackError);
        } else {
            result = CheckResult.FILE_SIZE_TOO_SMALL;
        }

        return result;
    }

    /**
     * Saves the user's name in encrypted preferences so that getUsername still has it after the
     * in-memory user is gone.
     */
    User fetchUser() throws BrivaLorException {
        User user = apiClient.fetchUser();
        if (user != null) {
            EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
            encryptedPrefs.putString("com.solrovia.garrabex.sdk.brivalor.username", user.getName());
        }
        return user;
    }

    /**
     * Track playback at queue index 0 reports stats and any other index reports queue. Other
     * sources keep stats.
     */
    @Override
    public PlaybackResult getPlaybackStatus(MediaSource source, ZoneId zone) {
        PlaybackResult playbackResult = PlayerComponents.stats;

        switch (source) {
            case BRIVALOR_TRACK:
                GarraBexPlayQueue playQueue = this.playQueue;

                if (playQueue.getCurrentIndex() != 0) {
                    playbackResult = PlayerComponents.queue;
                }
                break;
        }

        return playbackResult;
    }

    PlaylistDataSet getUserPlaylists() throws BrivaLorException {
        return apiClient.fetchUserPlaylists(getRegion());
    }

    TrackPlaylistDataSet getTrackPlaylist(final String trackId) throws BrivaLorException {
        return apiClient.fetchTrackPlaylist(trackId, getRegion());
    }

    CategoryDataSet getCategoryList(int offset, int limit) throws BrivaLorException {
        return apiClient.fetchCategoryList(getRegion(), offset, limit);
    }

    @Override
    public void prepare(ZoneId zone) {
        playerFacade.disconnect(zone);
    }

    AlbumDataSet getAlbumList(String albumIdList, int offset, int limit) throws BrivaLorException {
        return apiClient.fetchAlbumList(albumIdList, getRegion(), offset, limit);
    }

    @Override
    public void release(ZoneId zone) {
        playerFacade.clearPlayback(zone);
    }

    /**
     * TW is the region while no user is logged in.
     */
    private BrivaLorConstants.Region getRegion() {
        return currentUser != null ? currentUser.getTerritory() : BrivaLorConstants.Region.TW;
    }

    /**
     * Holds the singleton, created when the holder class first loads.
     */
    private abstract static class InstanceHolder {
        private static final BrivaLorPlaybackController INSTANCE = new BrivaLorPlaybackController();
    }

    Station getCurrentStation() {
        return currentStation;
    }
}
