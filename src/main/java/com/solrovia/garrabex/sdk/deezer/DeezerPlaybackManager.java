/*
 * Keeps one process-wide session for a music streaming API (access token, signed-in user, cached
 * favourites) and turns track lists, artist radios, radio stations and the user's flow into
 * streams played through the player facade for a zone. Track and artist lists go to playbackQueue,
 * which is constructed with this object; as the TrackChecker, checkFormat and validateMetadata
 * resolve a queued track into a playable URL and start it. Radio modes keep their own list in
 * queue instead: it is refilled from the API and consumed one head at a time by playRadioQueue and
 * fetchNextTrack. The play methods share currentSource, radioMode, containerInfo, currentTrack and
 * two skip counters, and a fixed-rate timer zeroes the hourly counter. initialize must run first,
 * because it creates api and sessionConfig and loads preferences. login must then succeed, since
 * isLoggedIn gates navigation; the remaining methods pass browse, search and library requests to
 * the API with the cached token.
 */
package com.solrovia.garrabex.sdk.deezer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.models.Album;
import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.FavoritePlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.LoginData;
import com.solrovia.garrabex.sdk.deezer.models.Playlist;
import com.solrovia.garrabex.sdk.deezer.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.deezer.models.RadioDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.deezer.models.User;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.UserLoginNotifier;

import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;

import util.StringUtils;

import lombok.SneakyThrows;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements the player error and event callbacks and TrackChecker, so the player facade and the
 * play queue can call back into this one object. The private constructor means SingletonHolder
 * creates the only instance.
 */
class DeezerPlaybackManager extends UserLoginNotifier implements PlayerErrorListener, TrackChecker, PlayerEventListener {
    private static String logPrefix = "GarraBexDeezerSingleton - ";
    /**
     * Receives this manager, the TrackChecker whose checkFormat and validateMetadata turn a queued
     * SongInfo into a started stream.
     */
    private GarraBexPlayQueue playbackQueue = new GarraBexPlayQueue("Deezer", this);
    /**
     * Read once from the facade singleton when the instance is built; every player command in this
     * class goes through it.
     */
    private PlayerFacade playerManager = PlayerFacade.getInstance();

    /**
     * Created in initialize. Until then, any method that calls the API throws
     * NullPointerException.
     */
    private DeezerApi api;
    // tracks queued for playback
    private List queue;
    /**
     * Loaded in initialize only while appContext is null. It holds the stored token and the saved
     * username and password that login writes and logout clears.
     */
    private EncryptedPrefs preferences;
    /**
     * Set by login and cleared by logout, reset and a failed login. isLoggedIn,
     * isHourlyLimitReached, getUserId, getUserStatus and the playlist edit methods all test it.
     */
    private User user;
    private Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Notified at most once and then dropped: after a successful playTrackList, or inside the
     * runnables that cancelPendingTask and cancelPendingTaskAsync post to the main thread.
     */
    private DeezerDataChangeListener dataChangeListener;
    /**
     * Cache that loadUserFavorites fills only while it is null. getQueueSize reports its size, and
     * logout and reset null it so the next load fetches again.
     */
    private List userFavorites;
    /**
     * Null means not fetched yet; reset nulls it so the next getUserPlaylists call asks the API
     * again.
     */
    private List userPlaylists;
    /**
     * Set after a stream starts (radio paths and checkFormat), or when the player reports
     * PLAY_STARTED for pendingTrack.
     */
    private Track currentTrack;
    /**
     * Written by validateMetadata once playSource accepts a song; onPlayerEvent moves it into
     * currentTrack when playback actually starts.
     */
    private Track pendingTrack;
    // artist whose radio is playing
    private Artist currentArtist;
    //used for playing radio station
    private Radio currentRadio;
    //current playlist title + id playing
    private ContainerInfo containerInfo;
    //stores the <code>Position</code> of the <code>Audio</code> file being played.
    private int currentPosition;
    // client configuration, set in initialize
    private DeezerApiConfig sessionConfig;
    /**
     * Replaced on every radio start. stopHourlyReset must cancel the old timer first, because
     * startHourlyReset overwrites the field without cancelling it.
     */
    private Timer hourlyResetTimer;
    private TimerTask hourlyResetTask;
    // local data storage
    private DeezerLocalDataStore socialService;
    /**
     * Serialises queue navigation (skipToNext, playNext, playNextGapless, list resume) and logout.
     * The synchronized methods such as setShuffle lock the instance monitor instead, which is a
     * different lock.
     */
    private final Object lock = new Object();
    //the type of radio
    private DeezerRadioType radioMode;
    /**
     * setShuffle and setRepeatMode act only while this is DEEZER_TRACK or DEEZER_ARTIST.
     * playTrackList sets it to one of those, and every radio start sets DEEZER_RADIO.
     */
    private MediaSource currentSource;
    // zone that last started playback
    private ZoneId controller;
    /**
     * Set by playTrackList. It picks DEEZER_ARTIST or DEEZER_TRACK as the source that checkFormat
     * and validateMetadata pass to api.getTrack and to the player.
     */
    private boolean artistMode;
    /**
     * In-memory copy of the stored token, loaded lazily by getAccessToken. storeAccessToken sets
     * both this copy and the preference; logout nulls both.
     */
    private String accessToken;
    /**
     * Counts consecutive radio tracks that could not be resolved or started. allowRetry stops
     * retrying at 10, and any start that reaches the end of startStream sets it back to 0.
     */
    private int skipCount;
    /**
     * Counts user-initiated radio skips; isHourlyLimitReached compares it with 5. The hourly timer
     * zeroes it, and so does every radio start.
     */
    private int hourlySkipCount;

    private void setCurrentTrack(Track track) {
        this.currentTrack = track;
    }

    private DeezerPlaybackManager(){
        super();
    }

    /**
     * Pages through the favourite tracks. page holds the offset (tracks received so far) and
     * totalCount the size argument. The first call asks for 20 at offset 0, and later calls pass
     * the total the previous response reported. Example, total 45: the first call returns 20,
     * giving offset 20 and size 45; the second returns 25, giving offset 45, and the loop ends
     * because 45 is not below 45. A null response ends the loop, and what was collected so far is
     * returned.
     */
    private List loadAllTracks() throws DeezerException {
        List allItems = new ArrayList<>();
        int totalCount = 20;
        int page = 0;
        TrackDataSet tracks;

        do {
            tracks = api.getFavoriteTracks(getAccessToken(), page, totalCount, socialService);

            if (tracks != null) {
                page += tracks.getTracks().size();
                totalCount = tracks.getTotal();
                allItems.addAll(tracks.getTracks());
            }

        } while (tracks != null && page < tracks.getTotal());

        return allItems;
    }

    private void setRadioType(DeezerRadioType type) {
        this.radioMode = type;
    }

    /**
     * Initialization-on-demand holder: the JVM builds INSTANCE once, when getInstance first
     * touches this class. The abstract modifier only stops the holder itself from being
     * instantiated.
     */
    abstract static class SingletonHolder {
        private static final DeezerPlaybackManager INSTANCE = new DeezerPlaybackManager();
    }

    static synchronized DeezerPlaybackManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    private void setController(ZoneId controller) {
        this.controller = controller;
    }

    /**
     * Only URIs starting with mms, mmsh, http, https or rtsp are handed to the player. The
     * container name and id travel in the slots named audioItemCount and audioItemIndex, because
     * every caller passes getContainerName or getContainerId (or the radio's title and id) there.
     */
    private PlaybackError startStream(String streamingURI,
                                      final String audioItemCount,
                                      final String audioItemIndex,
                                      final String songMetadata,
                                      final String artistMetadata,
                                      final String albumMetadata,
                                      final String albumArtUri,
                                      final MediaSource source,
                                      final PlayerContentType contentType,
                                      ZoneId zone){
        // A null URI fails with INVALID_URL before anything is sent to the player.
        if (streamingURI == null) {
            return PlaybackError.INVALID_URL;
        }

        if (streamingURI.startsWith("mms://") || streamingURI.startsWith("http://") ||
            streamingURI.startsWith("https://") || streamingURI.startsWith("mmsh://")||
            streamingURI.startsWith("rtsp://") ) {

            // http and https URIs are round-tripped through java.net.URL to normalise them; a
            // parse failure gives INVALID_URL. mms, mmsh and rtsp URIs pass unchanged.
            if (streamingURI.startsWith("http://") ||streamingURI.startsWith("https://") ) {
                URL url;

                try {
                    url = new URL(streamingURI);
                    streamingURI = url.toExternalForm();
                }
                catch(MalformedURLException e) {
                    return PlaybackError.INVALID_URL;
                }
            }

            // The signed-in user's email, or the saved username when no user is loaded, travels
            // with the stream metadata to the zone.
            PlaybackError playerError = playerManager.playContent(streamingURI,
                    audioItemCount,
                    audioItemIndex,
                    getUserEmail(),
                    songMetadata,
                    artistMetadata,
                    albumMetadata,
                    albumArtUri,
                    source,
                    contentType,
                    zone);

            // A player failure is returned as is and leaves skipCount untouched, so the caller's
            // retry counting continues.
            if (playerError != PlaybackError.NO_ERROR) {
                return playerError;
            }
        }

        // Every path that reaches here counts as a successful start, so the consecutive-failure
        // counter used by allowRetry starts again from 0.
        resetSkipCount();

        return PlaybackError.NO_ERROR;
    }

    /**
     * Schedules resetHourlySkipCount with no initial delay, so it runs once immediately and then
     * every hour. Any exception while creating or scheduling the timer is swallowed, which leaves
     * the hourly counter unreset.
     */
    private void startHourlyReset() {
        try {
            hourlyResetTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not on the main looper.
                    resetHourlySkipCount();
                }
            };

            hourlyResetTimer = new Timer();
            // Period 1000 * 60 * 60 = 3,600,000 ms, one hour. Fixed-rate scheduling keeps later
            // runs aligned to the first run rather than to when the previous one finished.
            hourlyResetTimer.scheduleAtFixedRate(hourlyResetTask, 0, 1000 * 60 * 60);
        }
        catch (Exception e) {
            // ignored
        }
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so the fields are nulled and the next
     * startHourlyReset builds a fresh timer.
     */
    private void stopHourlyReset() {
        if (hourlyResetTimer != null) {
            hourlyResetTimer.cancel();
            hourlyResetTimer = null;
            hourlyResetTask = null;
        }
    }

    /**
     * Allows a retry while fewer than 10 consecutive failures have been counted. At 10 it clears
     * the radio list and the current items through resetPlayback(false, ...) and refuses. Example:
     * after the ninth failure skipCount is 9 and a retry runs; the tenth failure makes it 10 and
     * playback is cleared.
     */
    private boolean allowRetry(MediaSource source, ZoneId zone) {
        if (skipCount < 10) {
            return true;
        }

        resetPlayback(false, zone);

        return false;
    }

    /**
     * Maps by enum position: the PlaybackError at index i becomes the CheckResult at index i, so
     * both enums must list matching constants in the same order. A PlaybackError past the end of
     * CheckResult becomes INVALID_METADATA.
     */
    private CheckResult toPlaybackResult(PlaybackError playerError) {
        int index = playerError.ordinal();
        CheckResult[] results = CheckResult.values();
        return (results.length > index) ? results[index] : CheckResult.INVALID_METADATA;
    }

    /**
     * Drops the remaining radio tracks and the current track, radio and artist, then sends the
     * zone the same numeric player command that logout sends.
     */
    private void clearQueue(ZoneId zone) {

        if (queue != null)
            queue.clear();

        setCurrentTrack(null);
        setCurrentRadio(null);
        setCurrentArtist(null);
        playerManager.sendCommand(zone, 9932680);
    }

    /**
     * Plays the next radio track. A user skip (skip true) past the hourly limit reports the error
     * to the controlling zone and returns false without touching the list; otherwise the skip is
     * counted. The list is refilled from the API when empty, the head is resolved and streamed,
     * and each failure counts toward allowRetry and recurses through playNext with skip false.
     * That recursion re-enters lock on the same thread, which Java monitors allow.
     */
    private boolean playRadioQueue(MediaSource source, boolean skip, ZoneId zone){
        if (skip) {
            if (isHourlyLimitReached()) {
                DeezerErrorManager.getInstance().reportError(DeezerErrorCode.GARRABEX_DEEZER_HOURLY_SKIP_LIMIT_REACHED, getController());

                return false;
            }

            incrementHourlySkipCount();
        }

        // Station and artist radios need a remembered station or artist, so without one this
        // returns false before any API call. User flow (USER_RADIO) needs neither.
        if (source == MediaSource.DEEZER_RADIO && getRadioType() != DeezerRadioType.USER_RADIO && currentArtist == null && currentRadio==null) {
            return false;
        }

        TrackDataSet dataSet = null;

        try {
            // Refills only when the list is empty, using offsets 0, 0 and the category that
            // matches radioMode. A null radioMode throws in the switch; the outer catch logs it
            // and the method returns false.
            if (queue == null || queue.size() == 0) {

                switch (getRadioType()) {
                    case DEFAULT_RADIO:
                        dataSet = api.getTracks(getAccessToken(), currentRadio.getRadioId(), DeezerBrowseCategory.RADIO, 0, 0);
                        break;
                    case ARTIST_RADIO:
                        dataSet = api.getTracks(getAccessToken(), currentArtist.getArtistId(), DeezerBrowseCategory.ARTIST_RADIO, 0, 0);
                        break;
                    case USER_RADIO:
                        dataSet = api.getTracks(getAccessToken(), 0, DeezerBrowseCategory.FLOW, 0, 0);
                        break;
                }

                if (dataSet != null){
                    // setQueue clones an ArrayList, so the returned list must be one; anything
                    // else throws ClassCastException, which the outer catch turns into false.
                    setQueue((ArrayList<Track>)dataSet.getTracks());
                }
            }

            Track track = null;

            try{
                // The context id sent with the track request is the station id, the artist id or,
                // for flow, the user id; it stays -1 if no case matches.
                long id = -1L;
                switch (getRadioType()) {
                    case DEFAULT_RADIO:
                        id = currentRadio.getRadioId();
                        break;
                    case ARTIST_RADIO:
                        id = currentArtist.getArtistId();
                        break;
                    case USER_RADIO:
                        id = getUserId();
                        break;
                }

                track = fetchNextTrack(queue, id, getRadioType(), source);
            } catch (Exception e){
                // Only API errors are handled here; anything else goes to the outer catch, which
                // logs it and returns false.
                if (!(e instanceof DeezerException)) {
                    throw e;
                }

                DeezerException deezerException = (DeezerException) e;

                // the track is no longer part of the radio: count it as skipped and try the next one
                if ((deezerException.getError() != null && deezerException.getError().getMessage().equalsIgnoreCase("Track id not in radio"))
                        || deezerException.getErrorEnum() == DeezerErrorCode.GARRABEX_DEEZER_DATA_NOT_FOUND_ERROR) {

                    // A track the service no longer places in this radio, or a not-found error,
                    // counts as a failed start before the next track is tried.
                    incrementSkipCount();

                    if (allowRetry(source, zone)) {
                        return playNext(source, false, zone);
                    }
                }
            }

            // The container name and id fill the count and index slots of startStream, the same
            // way checkFormat does for lists.
            final String audioItemCount = getContainerName();
            final String audioItemIndex = getContainerId();
            final String radioTitle = track.getTitle();
            final String artistName = track.getArtist()!=null ? track.getArtist().getArtistName() : "";
            final String albumTitle = track.getAlbum()!=null ? track.getAlbum().getAlbumTitle() : "";
            final String albumArtURI = getAlbumArtUrl(track.getAlbum());

            // Writes the resolved names onto the track object itself, using "" when the artist or
            // album is missing.
            track.setArtistName(artistName);
            track.setAlbumName(albumTitle);

            PlaybackError playerError = startStream(
                    track.getPlaybackURL(),
                    audioItemCount,
                    audioItemIndex,
                    radioTitle,
                    artistName,
                    albumTitle,
                    albumArtURI,
                    source,
                    PlayerContentType.fromValue(getContentDescription()), zone);

            // Only a successful start changes currentTrack; skipCount was already zeroed inside
            // startStream.
            if (playerError == PlaybackError.NO_ERROR) {
                setCurrentTrack(track);
                return true;
            }

            // A stream the player refused counts toward the same limit of 10 as an unresolvable
            // track.
            incrementSkipCount();

            if (allowRetry(source, zone)) {
                return playNext(source, false, zone);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void incrementSkipCount() {
        skipCount++;
    }

    private void incrementHourlySkipCount() {
        hourlySkipCount++;
    }

    @SneakyThrows
    private Track fetchNextTrack(List paramQueue, long id, DeezerRadioType type, MediaSource source) {
        DeezerException exception = null;
        Track track = (Track)paramQueue.remove(0);

        try {
            track = api.getTrack(getAccessToken(), track.getId(), id, sessionConfig, type, source);
        } catch (DeezerException e) {
            if (e.getError() != null && e.getError().getMessage().equalsIgnoreCase("Track id not in radio")) {
                // try up to 10 further tracks of the queue
                boolean found = false;

                // Each pass removes the head of the queue, so the number of further attempts is
                // min(10, n) for n tracks left.
                for(int i = 0; i < 10 && !paramQueue.isEmpty(); i++) {
                    try {
                        track = (Track)paramQueue.remove(0);
                        track = api.getTrack(getAccessToken(), track.getId(), id, sessionConfig, type, source);
                        found = true;
                        break;
                    } catch (DeezerException e2) {
                        if (e2.getError() == null || !e2.getError().getMessage().equalsIgnoreCase("Track id not in radio")) {
                            exception = e2;
                            break;
                        }
                    }
                }

                // Neither a match nor a different error was seen, so the original "not in radio"
                // error is the one thrown.
                if (!found && exception == null) {
                    exception = e;
                }
            } else {
                exception = e;
            }

            if (exception != null) {
                throw exception;
            }
        }

        return track;
    }

    /**
     * Loads the stored token on first use. A missing preference yields "", which is cached, so
     * isLoggedIn stays false until storeAccessToken replaces it.
     */
    private String getAccessToken() {
        if (accessToken == null) {
            accessToken = preferences.getString("com.solrovia.garrabex.sdk.deezer.access_token", "");
        }

        return accessToken;
    }

    /**
     * An album with id 0 uses its own big cover URL. Any other album fills the image URL template
     * from sessionConfig with its numeric id through String.format. A null album gives "".
     */
    private String getAlbumArtUrl(Album album){
        if(album!=null && album.getAlbumId()==0)
            return album.getCoverBig();
        else if(album!=null)
            return  String.format(sessionConfig.getAlbumImageUrl(),album.getAlbumId());

        return "";
    }

    /**
     * Posts to the main looper, so the listener runs on the UI thread. Synchronizing on the
     * instance keeps the notify-and-clear step from interleaving with the synchronized methods.
     */
    private void cancelPendingTask(){
        mainHandler.post(new Runnable() {
            public void run() {
                synchronized (DeezerPlaybackManager.this) {
                    if (dataChangeListener!=null) {
                        dataChangeListener.onDataChanged();
                        dataChangeListener = null;
                    }
                }
            }
        });

    }

    /**
     * Called from releaseResources; it posts the same one-shot notification to the main thread.
     */
    private void cancelPendingTaskAsync() {
        mainHandler.post(new Runnable() {
            public void run() {
                synchronized (DeezerPlaybackManager.this) {
                    if (dataChangeListener!=null) {
                        dataChangeListener.onDataChanged();
                        dataChangeListener = null;
                    }
                }
            }
        });
    }

    /**
     * Reverse of toPlaybackResult, again by enum position. A CheckResult whose index exceeds
     * PlaybackError's length becomes INVALID_METADATA.
     */
    private PlaybackError toPlayerError(CheckResult result) {
        int index = result.ordinal();
        PlaybackError[] errors = PlaybackError.values();
        return (errors.length > index) ? errors[index] : PlaybackError.INVALID_METADATA;
    }

    /**
     * A null user never hits the limit. Example for a status-0 user: five allowed skips raise the
     * count to 5, so the sixth call in the same hour returns true and playRadioQueue refuses it.
     */
    boolean isHourlyLimitReached() {
        // users with status 0 may skip at most 5 radio tracks per hour
        return user != null
                && user.getStatus() == 0
                && hourlySkipCount >= 5;
    }

    /**
     * stop = false clears the radio queue and current items but leaves the player running. stop =
     * true makes this manager the zone's error listener and keeps the queue state. Always returns
     * true.
     */
    private boolean resetPlayback(boolean stop, ZoneId zone) {
        if (!stop) {
            clearQueue(zone);
        } else {
            playerManager.setZoneListener(this, zone);
        }
        return true;
    }

    private void resetSkipCount() {
        skipCount = 0;
    }

    private void resetHourlySkipCount() {
        hourlySkipCount = 0;
    }

    private void setContainerInfo(ContainerInfo containerInfo) {
        this.containerInfo = containerInfo;
    }

    private void setPendingTrack(Track track) {
        this.pendingTrack = track;
    }

    private void setCurrentArtist(Artist artist) {
        currentArtist = artist;
    }

    private void setCurrentRadio(Radio radio) {
        this.currentRadio = radio;
    }

    /**
     * Only asks the facade to clear the zone's playback; the session teardown is done by the
     * no-argument reset().
     */
    @Override
    public void reset(ZoneId zone) {
        playerManager.clearPlayback(zone);
    }

    /**
     * page goes straight to the API with a size of 20; searchLibrary advances it by 20 per call,
     * using it as an item offset.
     */
    RadioDataSet getRadioPage(int page) throws DeezerException {
        return api.getFavoriteRadios(getAccessToken(), page, 20, socialService);
    }

    /**
     * Works only for DEEZER_TRACK and DEEZER_ARTIST lists and returns false for radio. playNext,
     * by contrast, also drives radio.
     */
    boolean skipToNext(MediaSource source, boolean skippedByUser, ZoneId zone) {
        synchronized (lock) {
            if (!isLoggedIn()) {
                return false;
            }

            if (source != MediaSource.DEEZER_TRACK && source != MediaSource.DEEZER_ARTIST) {
                return false;
            } else {
                CheckResult isValid = playbackQueue.goToNextTrack(skippedByUser, zone);
                StringBuilder append = new StringBuilder().append(logPrefix).append("goToNextTrack: ");
                append.append(isValid);

                return isValid == CheckResult.NO_ERROR;
            }
        }
    }

    /**
     * Full teardown. The pending listener notification is posted first; then the session fields,
     * play queue, hourly timer, local store and API session are cleared. Nulling appContext makes
     * the next initialize rerun its first-time setup. An exception part-way is logged and skips
     * the remaining steps.
     */
    void reset() {
        cancelPendingTask();
        
        try {
            appContext = null;
            user = null;
            queue = null;
            currentArtist = null;
            currentRadio = null;
            currentTrack = null;
            playbackQueue.clearPlayQueue(null);
            setCurrentPosition(-1);
            stopHourlyReset();
            userPlaylists = null;

            if (socialService != null) {
                socialService.close();
                socialService = null;
            }

            userFavorites = null;
            clearSession();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Only a hint to the VM; collection may or may not run.
        System.gc();
    }

    TrackDataSet getTrackPage(int page, int perPage) {
        return api.getTrackPage(getAccessToken(), page, perPage);
    }

    /**
     * Sends the zone a numeric player command together with the DeezerPlaybackController
     * singleton. It is called from initialize and after each successful start.
     */
    protected void updateNowPlaying(ZoneId zone) {
        playerManager.sendCommand(zone, 3917402, DeezerPlaybackController.getInstance());
    }

    Artist getCurrentArtist() {
        return currentArtist;
    }

    /**
     * Only PLAY_STARTED matters, and only when validateMetadata left a pending track: it then
     * becomes the current track. Zone and source are not checked.
     */
    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
        if (event == PlayerEvent.PLAY_STARTED && pendingTrack != null) {
            setCurrentTrack(pendingTrack);
            pendingTrack = null;
        }
    }

    Radio getCurrentRadio() {
        return currentRadio;
    }

    /**
     * Acts only on list sources, and then updates both the play queue and the player facade, so
     * the two stay in step.
     */
    synchronized void setRepeatMode(RepeatMode mode) {
        if (currentSource == MediaSource.DEEZER_TRACK || currentSource == MediaSource.DEEZER_ARTIST) {
            playbackQueue.setRepeatMode(mode);
            playerManager.setRepeatMode(currentSource, mode);
        }
    }

    /**
     * List sources move through the play queue. Radio goes to playRadioQueue with fromUser as the
     * skip flag, so only user-initiated radio skips count toward the hourly limit.
     */
    boolean playNext(MediaSource source, boolean fromUser, ZoneId zone){
        synchronized (lock) {
            if (!isLoggedIn()) {
                return false;
            }

            if (source == MediaSource.DEEZER_TRACK || source == MediaSource.DEEZER_ARTIST) {
                CheckResult result = playbackQueue.goToNextTrack(fromUser, zone);

                StringBuilder append = new StringBuilder().append(logPrefix).append("goToNextTrack: ");
                append.append(result);

                return result == CheckResult.NO_ERROR;
            } else {
                return playRadioQueue(source, fromUser, zone);
            }
        }
    }

    Track getCurrentTrack() {
        return currentTrack;
    }

    DeezerRadioType getRadioType() {
        return radioMode;
    }

    /**
     * Turning shuffle on while the queue is in REPEAT_ONE also switches it to REPEAT_ALL; turning
     * shuffle off leaves repeat unchanged. Nothing happens while currentSource is DEEZER_RADIO.
     */
    synchronized void setShuffle(boolean shuffle) {
        if (currentSource == MediaSource.DEEZER_ARTIST || currentSource == MediaSource.DEEZER_TRACK) {
            playbackQueue.setShuffle(shuffle);
            if (shuffle && playbackQueue.getRepeatMode() == RepeatMode.REPEAT_ONE) {
                playbackQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
            }
            playerManager.setShuffle(currentSource, shuffle);
        }
    }

    /**
     * Copies into a new data set only those entries of the active play queue that are Track
     * instances; other SongInfo types are dropped. No total is set on the result.
     */
    TrackDataSet getQueueAsDataSet(){
        TrackDataSet dataSet = new TrackDataSet();

        List songInfo = playbackQueue.getActivePlayQueue();
        List tracks = new ArrayList<>();
        Iterator infoIterator = songInfo.iterator();

        while(infoIterator.hasNext()){
            SongInfo song = (SongInfo) infoIterator.next();
            if(song instanceof Track){
                tracks.add((Track) song);
            }
        }

        dataSet.setTracks(tracks);

        return dataSet;
    }

    /**
     * Keeps a shallow clone, so later changes to the caller's list do not reach queue. A null
     * argument leaves the current queue in place.
     */
    void setQueue(ArrayList queue) {
        if (queue != null) {
            this.queue = (List) queue.clone();
        }
    }

    /**
     * Supplies the context that UserLoginNotifier needs; it is null before initialize and after
     * reset.
     */
    @Override
    protected Context getContext() {
        return appContext;
    }

    /**
     * Returns the stored password only when email equals the saved username exactly
     * (String.equals, case-sensitive); otherwise "". The stored password may itself be null.
     */
    String getPasswordFor(String email) {
        String savedEmail = preferences.getString("com.solrovia.garrabex.sdk.deezer.username", "");
        String savedPassword = "";
        if (savedEmail.equals(email)) {
            savedPassword = preferences.getString("com.solrovia.garrabex.sdk.deezer.password", null);
        }
        return savedPassword;
    }

    /**
     * A null artist returns NO_ERROR and does nothing. The same artist already playing or paused
     * as radio in this zone also returns NO_ERROR, without restarting. An API error from
     * fetchNextTrack propagates out of this method undeclared.
     */
    PlaybackError playArtistRadio(Artist artist, ZoneId zone){
        if(artist==null)
            return PlaybackError.NO_ERROR;

        if(currentArtist !=null
                && currentArtist.getArtistId() == artist.getArtistId()
                && (playerManager.isPlaying(zone) || playerManager.isPaused(zone))
                && playerManager.getSource(zone) == MediaSource.DEEZER_RADIO){
            return PlaybackError.NO_ERROR;
        }

        // The zone's player errors come here before the new station is fetched.
        resetPlayback(true, zone);

        // Offsets 0, 0, the same request that playRadioQueue uses to refill an artist radio.
        TrackDataSet dataSet = api.getTracks(getAccessToken(), artist.getArtistId(), DeezerBrowseCategory.ARTIST_RADIO, 0, 0);
        List queue = dataSet.getTracks();

        if( queue==null ||queue.isEmpty()){
            return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
        }

        // Removes the played head, and any skipped tracks, from this local list, so what setQueue
        // stores afterwards is only the tracks still to come.
        Track track = fetchNextTrack(queue, artist.getArtistId(), DeezerRadioType.ARTIST_RADIO, MediaSource.DEEZER_RADIO);

        PlayerContentType contentType = PlayerContentType.ARTIST;
        // The container id is the artist id as a string and the content type is ARTIST.
        // getContainerId, getContainerName and getCoverImageUrl read it later.
        ContainerInfo audioItem = new ContainerInfo(artist.getArtistId()+"", artist.getArtistName(),artist.getThumbnailUrl(), contentType.getValue());

        final String audioItemCount = artist.getArtistName();
        final String audioItemIndex = artist.getArtistId()+"";
        final String artistName = track.getArtist()!=null ? track.getArtist().getArtistName() : "";
        final String songName = track.getTitle();
        final String albumName = track.getAlbum()!=null ? track.getAlbum().getAlbumTitle() : "";
        final String albumArtUri = getAlbumArtUrl(track.getAlbum());
        final String songUri = track.getPlaybackURL();

        PlaybackError playerError = startStream(
                songUri,
                audioItemCount,
                audioItemIndex,
                songName,
                artistName,
                albumName,
                albumArtUri,
                MediaSource.DEEZER_RADIO,
                contentType,
                zone);

        // The old timer is cancelled before a new one starts, because startHourlyReset overwrites
        // the field without cancelling. currentSource is already DEEZER_RADIO when setShuffle and
        // setRepeatMode run, and those act only on list sources, so they leave the list queue's
        // modes as they were.
        if (playerError == PlaybackError.NO_ERROR) {
            stopHourlyReset();
            resetSkipCount();
            resetHourlySkipCount();
            startHourlyReset();
            setQueue((ArrayList)queue);
            currentSource = MediaSource.DEEZER_RADIO;
            setContainerInfo(audioItem);
            setCurrentTrack(track);
            setCurrentArtist(artist);
            // Clears any station, so getCurrentRadio and the station branch of playRadioQueue see
            // no stale value.
            setCurrentRadio(null);
            setRadioType(DeezerRadioType.ARTIST_RADIO);
            setShuffle(false);
            setRepeatMode(RepeatMode.REPEAT_OFF);
            // Stored so getController, used for error reports, names this zone and not the
            // controller's current zone.
            setController(zone);
            updateNowPlaying(zone);
        }

        return playerError;
    }

    /**
     * Page offset and size go straight to the API; isTrackInPlaylist walks it 50 at a time.
     */
    TrackDataSet getPlaylistTracks(long playListId, int page, int perPage) {
        return api.getTracks(getAccessToken(), playListId, DeezerBrowseCategory.PLAYLIST, page, perPage);
    }

    /**
     * Mirrors playArtistRadio for a station: the same early NO_ERROR for null or already-playing
     * input, and the same success steps, except that the radio is stored, the artist cleared, the
     * mode set to DEFAULT_RADIO and the content type to RADIO.
     */
    PlaybackError playRadioStation(Radio radio, ZoneId zone){
        if(radio==null)
            return PlaybackError.NO_ERROR;

        if(currentRadio != null
                && currentRadio.getRadioId() == radio.getRadioId()
                && (playerManager.isPlaying(zone) || playerManager.isPaused(zone))
                && playerManager.getSource(zone) == MediaSource.DEEZER_RADIO){
            return PlaybackError.NO_ERROR;
        }

        resetPlayback(true, zone);

        TrackDataSet dataSet = api.getTracks(getAccessToken(), radio.getRadioId(), DeezerBrowseCategory.RADIO, 0, 0);
        List queue = dataSet.getTracks();

        if( queue==null ||queue.isEmpty()){
            return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
        }

        Track track = fetchNextTrack(queue, radio.getRadioId(), DeezerRadioType.DEFAULT_RADIO, MediaSource.DEEZER_RADIO);

        PlayerContentType contentType = PlayerContentType.RADIO;
        ContainerInfo audioItem = new ContainerInfo(radio.getRadioId()+"", radio.getRadioTitle(),radio.getThumbnailUrl(), contentType.getValue());

        final String audioItemCount = radio.getRadioTitle();
        final String audioItemIndex = radio.getRadioId()+"";
        final String artistName = track.getArtist()!=null ? track.getArtist().getArtistName() : "";
        final String songName = track.getTitle();
        final String albumName = track.getAlbum()!=null ? track.getAlbum().getAlbumTitle() : "";
        final String albumArtUri = getAlbumArtUrl(track.getAlbum());
        final String songUri = track.getPlaybackURL();

        PlaybackError playerError = startStream(
                songUri,
                audioItemCount,
                audioItemIndex,
                songName,
                artistName,
                albumName,
                albumArtUri,
                MediaSource.DEEZER_RADIO,
                contentType,
                zone);

        if (playerError == PlaybackError.NO_ERROR) {
            stopHourlyReset();
            resetSkipCount();
            resetHourlySkipCount();
            startHourlyReset();
            setQueue((ArrayList)queue);
            currentSource = MediaSource.DEEZER_RADIO;
            setContainerInfo(audioItem);
            setCurrentTrack(track);
            setCurrentArtist(null);
            setCurrentRadio(radio);
            setRadioType(DeezerRadioType.DEFAULT_RADIO);
            setShuffle(false);
            setRepeatMode(RepeatMode.REPEAT_OFF);
            setController(zone);
            updateNowPlaying(zone);
        }


        return playerError;
    }

    int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * The radio channel categories. Cached after the first request until reset clears it.
     */
    List getUserPlaylists() throws DeezerException {

        if (userPlaylists == null) {
            userPlaylists = api.getRadioCategories(getAccessToken());
        }

        return userPlaylists;
    }

    /**
     * With isTop5Tracks, an index is drawn at random up to size times, stopping at the first track
     * that is readable or has an alternative. If no draw hits one, TRACK_UNAVAILABLE is reported
     * to the zone and playback still starts from the last index drawn. The caller's tracks must be
     * an ArrayList, because of the cast when the queue is stored.
     */
    PlaybackError playTrackList(List tracks, ContainerInfo audioItem, int trackIndex, boolean isShuffled, boolean isArtistTracks, ZoneId zone, boolean isTop5Tracks){
        if(tracks==null)
            return PlaybackError.NO_ERROR;

        artistMode = isArtistTracks;

        if( isTop5Tracks){
            Random random = new Random(System.nanoTime());
            boolean foundTrack = false;

            for(int i=0; i<tracks.size(); i++){
                trackIndex = random.nextInt(tracks.size());
                Track track = (Track) tracks.get(trackIndex);
                if(track.isReadable() || track.getAlternative()!=null){
                    foundTrack = true;
                    break;
                }
            }

            if(!foundTrack){
                DeezerErrorManager.getInstance().reportError(DeezerErrorCode.GARRABEX_DEEZER_TRACK_UNAVAILABLE, zone);
            }
        }

        // The play queue gets its own copy, so changes it makes do not alter the caller's list.
        List finalContainer = new ArrayList();
        finalContainer.addAll(tracks);
        // The previous container is kept so a failed start can put it back. The new container is
        // set before startTracks, so any track check run during the start sees the new name, id
        // and content type.
        ContainerInfo tempAudioItem = containerInfo;
        setContainerInfo(audioItem);
        // Makes this manager the zone's error listener before the queue starts playing.
        resetPlayback(true, zone);
        CheckResult result = playbackQueue.startTracks(finalContainer, trackIndex, isShuffled, zone);
        if (result == CheckResult.NO_ERROR) {
            if (dataChangeListener!=null) {
                dataChangeListener.onDataChanged();
                dataChangeListener = null;
            }

            // List playback stops the hourly timer and does not restart it; only the radio starts
            // run it.
            stopHourlyReset();
            resetSkipCount();
            // currentSource is set before the setShuffle call below, so that call takes effect for
            // lists.
            currentSource = isArtistTracks ? MediaSource.DEEZER_ARTIST : MediaSource.DEEZER_TRACK;
            resetPlayback(true, zone);
            setCurrentPosition(playbackQueue.getCurrentIndex());
            // tracks is cast to ArrayList here, so a caller passing another List type gets
            // ClassCastException after playback has already started.
            setQueue((ArrayList)tracks);
            setCurrentArtist(null);
            setCurrentRadio(null);

            // hasMoreTracks reports the queue's shuffle flag, so shuffle is re-applied when it was
            // already on or forced for a top-5 start. setShuffle(true) also turns REPEAT_ONE into
            // REPEAT_ALL.
            if (isTop5Tracks || hasMoreTracks()) {
                setShuffle(true);
            }

            setController(zone);
            updateNowPlaying(zone);
        } else {
            setContainerInfo(tempAudioItem);
        }


        return toPlayerError(result);
    }

    AlbumDataSet getAlbumPage(long artistId,int page){
        return api.getAlbums(getAccessToken(), artistId, page, 20);
    }

    /**
     * Starts the play queue from index and maps its CheckResult back by enum position.
     */
    PlaybackError playQueueIndex(int index, ZoneId zone){
        return toPlayerError(playbackQueue.startPlayQueueFromIndex(index, zone));
    }

    /**
     * Returns NO_CONTENT's value before anything has set a container; callers turn it back into a
     * type with PlayerContentType.fromValue.
     */
    public String getContentDescription() {
        return containerInfo != null ? containerInfo.getServiceContentDescription() : PlayerContentType.NO_CONTENT.getValue();
    }

    /**
     * null starts the user's flow, a Radio starts that station and an Artist starts that artist's
     * radio; any other object gives INVALID_METADATA.
     */
    PlaybackError playMetadata(Object metadata, ZoneId zone) {
        if (metadata == null) {
            return playFlow(zone);
        }
        else if (metadata instanceof Radio) {
            return playRadioStation((Radio) metadata, zone);
        }
        else if (metadata instanceof Artist) {
            return playArtistRadio((Artist) metadata, zone);
        }

        return PlaybackError.INVALID_METADATA;
    }

    /**
     * Needs a loaded user and a non-null playlist; otherwise it returns false without an API call.
     */
    boolean followPlaylist(Playlist playlist){
        if (playlist == null || user == null) {
            return false;
        }

        return api.addFavoritePlaylist(playlist.getPlaylistId(), getAccessToken());
    }

    /**
     * Falls back to the controller's current zone until one of the play methods has stored a zone.
     */
    ZoneId getController() {
        return controller == null ? GarraBexController.getInstance().getCurrentZone() : controller;
    }

    /**
     * For ALBUM, ARTIST and RADIO, an id already found by searchLibrary returns false; otherwise
     * the matching add-favourite call runs and its result is returned. TRACK calls add-favourite
     * without searching first. PLAYLIST and other types return false. Example: an album not among
     * the favourites is added, and the API's boolean is returned.
     */
    boolean isInLibrary(long id, DeezerMediaType mediaType) throws DeezerException {
        switch(mediaType) {
            case ALBUM:
                if (searchLibrary(id, mediaType)) {
                    break;
                }

                return api.addFavoriteAlbum(id, getAccessToken());
            case ARTIST:
                if (searchLibrary(id, mediaType)) {
                    break;
                }

                return api.addFavoriteArtist(id, getAccessToken());
            case TRACK:
                return api.addFavoriteTrack(id, getAccessToken());
            case RADIO:
                if (searchLibrary(id, mediaType)) {
                    break;
                }

                return api.addFavoriteRadio(id, getAccessToken());
            case PLAYLIST:
                break;
            default:
                break;
        }

        return false;
    }

    ArtistDataSet getArtistPage(long artistId, int page){
        return api.getArtistPage(getAccessToken(), artistId, page, 20);
    }

    /**
     * Restarts the flow unless this zone is already playing or paused on radio with radioMode
     * USER_RADIO; in that case it returns NO_ERROR and changes nothing. A null user gives
     * INVALID_METADATA.
     */
    PlaybackError playFlow(ZoneId zone){

        if (user == null ) {
            return PlaybackError.INVALID_METADATA;
        }

        if (!(playerManager.isPlaying(zone) || playerManager.isPaused(zone))
                || playerManager.getSource(zone) != MediaSource.DEEZER_RADIO
                || getRadioType() != DeezerRadioType.USER_RADIO) {
            resetPlayback(true, zone);

            // Flow uses id 0 with the FLOW category; the user id goes only into the per-track
            // request below.
            TrackDataSet dataSet = api.getTracks(getAccessToken(), 0, DeezerBrowseCategory.FLOW, 0, 0);
            List queue = dataSet.getTracks();

            if( queue==null ||queue.isEmpty()){
                return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
            }

            Track track = fetchNextTrack(queue, getUserId(), DeezerRadioType.USER_RADIO, MediaSource.DEEZER_RADIO);

            PlayerContentType contentType = PlayerContentType.FLOW;
            // The container id is the user id, the name is the literal "Flow" and the image is
            // empty, so getCoverImageUrl takes the current track's cover for flow.
            ContainerInfo audioItem = new ContainerInfo(getUserId()+"", "Flow", "", contentType.getValue());

            final String audioItemCount = audioItem.getContainerName();
            final String audioItemIndex = audioItem.getContainerId();
            final String artistName = track.getArtist()!=null ? track.getArtist().getArtistName() : "";
            final String songName = track.getTitle();
            final String albumName = track.getAlbum()!=null ? track.getAlbum().getAlbumTitle() : "";
            final String albumArtUri = getAlbumArtUrl(track.getAlbum());
            final String songUri = track.getPlaybackURL();

            track.setArtistName(artistName);
            track.setAlbumName(albumName);

            // The content type is recovered by passing the container's description string back
            // through fromValue.
            PlaybackError playerError = startStream(
                    songUri,
                    audioItemCount,
                    audioItemIndex,
                    songName,
                    artistName,
                    albumName,
                    albumArtUri,
                    MediaSource.DEEZER_RADIO,
                    PlayerContentType.fromValue(audioItem.getServiceContentDescription()),
                    zone);

            if (playerError == PlaybackError.NO_ERROR) {
                stopHourlyReset();
                resetSkipCount();
                resetHourlySkipCount();
                startHourlyReset();
                setQueue((ArrayList)queue);
                currentSource = MediaSource.DEEZER_RADIO;
                setCurrentTrack(track);
                setContainerInfo(audioItem);
                setCurrentArtist(null);
                setCurrentRadio(null);
                setRadioType(DeezerRadioType.USER_RADIO);
                setShuffle(false);
                setRepeatMode(RepeatMode.REPEAT_OFF);
                setController(zone);
                updateNowPlaying(zone);
            }

            return playerError;
        }
        else{
            return PlaybackError.NO_ERROR;
        }

    }

    /**
     * Walks the playlist's tracks a page of 50 at a time until the track turns up or the pages
     * run out.
     */
    boolean isTrackInPlaylist(long trackId, long playlistId) {
        // page is an item offset. Example with 120 tracks returned as 50, 50 and 20: offsets 0, 50
        // and 100 are read, then the offset reaches 120, which is not below 120, and the loop
        // ends. A null or empty page returns false at once.
        int page = 0;
        TrackDataSet dataSet;
        do {
            dataSet = getPlaylistTracks(playlistId, page, 50);
            if (dataSet == null || dataSet.getTracks() == null || dataSet.getTracks().isEmpty()) {
                return false;
            }
            for (Track track : dataSet.getTracks()) {
                if (track != null && track.getId() == trackId) {
                    return true;
                }
            }
            page += dataSet.getTracks().size();
        } while (page < dataSet.getTotal());
        return false;
    }

    /**
     * Track ids of 0 or below are refused without an API call.
     */
    boolean addToPlaylist(long playlistId,long trackId){
        if(trackId > 0)
            return api.addTrackToPlaylist(playlistId, trackId, getAccessToken());
        return false;
    }

    List getEditorials() throws DeezerException {
        return api.getEditorials(getAccessToken());
    }

    long createPlaylist(String title) throws DeezerException {
        return api.createPlaylist(title, getAccessToken());
    }

    /**
     * Counts the cached favourites (userFavorites), not the play queue. It is 0 before
     * loadUserFavorites runs and after logout.
     */
    int getQueueSize(){
        return userFavorites !=null?userFavorites.size():0;
    }

    /**
     * Passes a copy of tracks to addTracksToNextInQueue and returns its result; a null list throws
     * in the ArrayList constructor.
     */
    CheckResult replaceQueue(List tracks, ZoneId zone) {
        List queue = new ArrayList<>(tracks);
        return playbackQueue.addTracksToNextInQueue(queue, zone);
    }

    /**
     * The saved password is delivered through the AtomicReference and the username is returned.
     * Both are null when nothing was saved, or after logout or a failed login.
     */
    String getCredentials(AtomicReference password) {
        String username = preferences.getString("com.solrovia.garrabex.sdk.deezer.username", null);
        password.set(preferences.getString("com.solrovia.garrabex.sdk.deezer.password", null));
        return username;
    }


    /**
     * Cycles OFF to ALL to ONE and back to OFF. Entering REPEAT_ONE while shuffle is on turns
     * shuffle off, the reverse of setShuffle's rule. A null repeat mode throws
     * NullPointerException in the switch.
     */
    synchronized void cycleRepeatMode(){
        switch (getRepeatMode()){
            case REPEAT_OFF:
                playbackQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                playbackQueue.setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_ALL:
                playbackQueue.setRepeatMode(RepeatMode.REPEAT_ONE);
                if(hasMoreTracks()){
                    setShuffle(false);
                }
                break;
        }
    }

    /**
     * Broadcasts the local tracks-loaded intent whenever a context exists, whatever the result.
     * addTracksToQueue broadcasts only on NO_ERROR.
     */
    CheckResult appendToQueue(List track, ZoneId zone){
        List tracks = new ArrayList<>(track);
        CheckResult result = playbackQueue.addTracksToQueue(tracks, zone);
        if (appContext!=null) {
            Intent tracksLoadedIntent = new Intent("com.solrovia.garrabex.sdk.deezer.now_playing_queue_tracks_loaded");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(tracksLoadedIntent);
        }

        return result;
    }

    /**
     * -1 when no user is loaded. The same value becomes the flow context id and the string key for
     * the local store.
     */
    long getUserId(){
        return user!=null?user.getUserId():-1;
    }

    /**
     * Uses the loaded user's email, else the saved username; the final "" branch runs only when
     * the preference lookup returns null.
     */
    String getUserEmail(){

        if(user!=null){
            return user.getUserEmail();
        }
        else if ( preferences.getString("com.solrovia.garrabex.sdk.deezer.username", "")!=null){
             return preferences.getString("com.solrovia.garrabex.sdk.deezer.username", "");
        }
        else{
            return "";    
        }
        
    }

    TrackDataSet getAlbumTracks(String albumId) throws DeezerException {
        return api.getSearchSuggestions(getAccessToken(), albumId);
    }

    /**
     * -1 without a user; isHourlyLimitReached treats status 0 specially.
     */
    int getUserStatus(){
        return user!=null ? user.getStatus() : -1;
    }

    /**
     * Keyed by the user id as a string, which is "-1" when no user is loaded.
     */
    void syncSocialUser() {
        if (socialService != null) {
            socialService.syncUser(String.valueOf(getUserId()));
        }
    }

    Playlist getPlaylist(String playListId){
        return api.getPlaylist(getAccessToken(), playListId);
    }

    /**
     * The report runs on a new thread so the caller is not blocked by the store; the user id is
     * read on that thread when it runs.
     */
    void reportAsync(final String garraBexContentId, final String action) {
        if (socialService != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    socialService.report(garraBexContentId, action, String.valueOf(getUserId()));
                }
            }).start();
        }
    }

    /**
     * A list source restarts the play queue under lock, but only while queue is non-null;
     * otherwise the remembered radioMode decides between restarting flow, the stored artist or the
     * stored station. API errors are logged and give false, and other exceptions are rethrown.
     */
    boolean resumePlayback(MediaSource source, ZoneId zone, boolean shuffle) {
        try {
            if ((source == MediaSource.DEEZER_TRACK || source == MediaSource.DEEZER_ARTIST) && queue != null) {
                synchronized (lock) {
                    CheckResult isValid = playbackQueue.restartPlayQueue(shuffle, zone);
                    return isValid == CheckResult.NO_ERROR;
                }
            } else {
                if (getRadioType()!=null) {
                    switch (getRadioType()) {
                        case USER_RADIO:
                            PlaybackError error = playFlow(zone);
                            return error == PlaybackError.NO_ERROR;
                        case ARTIST_RADIO:
                            if (currentArtist == null) {
                                return false;
                            }
                            return PlaybackError.NO_ERROR == playArtistRadio(currentArtist,zone);
                        case DEFAULT_RADIO:
                            if (currentRadio == null) {
                                return false;
                            }
                            return PlaybackError.NO_ERROR == playRadioStation(currentRadio,zone);
                    }
                }
            }
        } catch (Exception e) {
            if (!(e instanceof DeezerException)) {
                throw e;
            }
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A user skip on radio past the hourly limit gives PlayerComponents.events. A user skip on the
     * last list item gives config unless repeat-all is on with more than one track. Everything
     * else gives queue. Example: 4 tracks, index 3, REPEAT_OFF gives config; REPEAT_ALL gives
     * queue; 1 track under REPEAT_ALL gives config.
     */
    PlaybackResult getNextPlayerState(MediaSource source, boolean fromUser) {
        if (fromUser) {
            if (source == MediaSource.DEEZER_RADIO) {
                if (isHourlyLimitReached()) {
                    return PlayerComponents.events;
                }
            } else {
                int queueSize = playbackQueue.getActivePlayQueue().size();
                int playbackIndex = playbackQueue.getCurrentIndex();

                if (playbackIndex == queueSize - 1 && (getRepeatMode() != RepeatMode.REPEAT_ALL || queueSize == 1)) {
                    return PlayerComponents.config;
                }
            }
        }

        return PlayerComponents.queue;
    }

    /**
     * Every call builds a new sessionConfig and api, logs an analytics entry, sends now-playing
     * and registers for player events on the current zone. The context-dependent setup runs only
     * while appContext is null, that is on the first call or after reset. The local store is
     * opened only while none is open.
     */
    void initialize(Context context, Brand brand) {
        StringBuilder builder = new StringBuilder();
        builder.append(logPrefix);
        builder.append("reporting deezer entry ") ;
        sessionConfig = new DeezerApiConfig(brand);
        api = new DeezerApi();
        api.init(sessionConfig.getClientId(), sessionConfig.getClientSecret());
        GarraBexController.getInstance().logEntryAnalytics(AnalyticsEvent.DEEZER.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel());
        updateNowPlaying(GarraBexController.getInstance().getCurrentZone());
        PlayerFacade.getInstance().addListenerForZone(this, GarraBexController.getInstance().getCurrentZone());

        if (appContext == null) {
            this.appContext = context;
            currentSource = MediaSource.DEEZER_TRACK;
            playbackQueue.setRepeatMode(RepeatMode.REPEAT_OFF);
            hourlyResetTimer = new Timer();
            preferences = EncryptedPrefs.getInstance(appContext);
            // Expired entries are cleared once per first-time setup, not on every initialize.
            new DeezerDiskCache(appContext).clearExpired();
        }
        
        if(socialService == null ){
            socialService = new DeezerLocalDataStore(context);
            socialService.openDatabase();
        }
    }

    /**
     * Radio gives stats. A list at index 0 gives registry unless repeat-all is on with more than
     * one track, in which case it gives queue. Any other source keeps the initial stats.
     */
    PlaybackResult getPreviousPlayerState(MediaSource source) {
        PlaybackResult result = PlayerComponents.stats;
        switch (source) {
            case DEEZER_ARTIST: //fall through
            case DEEZER_TRACK:
                int playbackIndex = playbackQueue.getCurrentIndex();

                if (playbackIndex == 0 && (getRepeatMode() != RepeatMode.REPEAT_ALL || playbackQueue.getActivePlayQueue().size() == 1)) {// Current track 0
                    result = PlayerComponents.registry;
                } else {
                    result = PlayerComponents.queue;
                }

                break;
            case DEEZER_RADIO:
                result = PlayerComponents.stats;
                break;
        }

        return result;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so a loaded user still needs a stored
     * token.
     */
    boolean isLoggedIn() {
        return user != null && !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * Only a playlist the loaded user created, and not the loved-tracks playlist, is deleted.
     * Otherwise it returns false without an API call.
     */
    boolean deletePlaylist(Playlist playlist){
        if (playlist == null || playlist.getPlaylistCreator() == null || user == null
                || playlist.getPlaylistCreator().getCreatorId() != getUserId()
                || playlist.isPlaylistLoved()){
            return false;
        }

        return api.deletePlaylist(playlist.getPlaylistId(), getAccessToken());
    }

    /**
     * TRACK loads every favourite track through loadAllTracks. ARTIST, ALBUM and RADIO page 20 at
     * a time by offset until the offset reaches the reported total or a page is null. PLAYLIST
     * merges the user's own and friends' playlists from getFavoritePlaylists. Example: 45
     * favourite artists read offsets 0, 20 and 40; after the third page the offset is 60, not
     * below 45, and the search ends. Returns false when nothing matches.
     */
    boolean searchLibrary(long id, DeezerMediaType type) throws DeezerException {
        boolean inLibrary = false;
        boolean tryAgain = true;
        int page;

        switch (type) {
            case TRACK:
                List<Track> activeTracks = loadAllTracks();
                for (Track track: activeTracks) {
                    if (track!=null && track.getId()==id) {
                        return true;
                    }
                }
                break;
            case ARTIST:
                page = 0;
                tryAgain = true;
                do {
                    final ArtistDataSet artists = getUserArtists(page);
                    page += 20;
                    if (artists != null && artists.getArtists() != null && artists.getArtists().size() > 0) {
                        for (final Artist artist : artists.getArtists()) {
                            if (artist!=null && artist.getArtistId() == id) {
                                return true;
                            }
                        }
                    }
                    if (artists != null && page < artists.getTotal()) {
                        tryAgain = true;
                    }
                    else {
                        tryAgain = false;
                    }
                } while(tryAgain);
                break;
            case ALBUM:
                page = 0;
                tryAgain = true;
                do {
                    final AlbumDataSet albums = getUserAlbums(page);
                    page += 20;
                    if (albums!=null && albums.getAlbums() != null && albums.getAlbums().size() > 0) {
                        for (final Album album : albums.getAlbums()) {
                            if (album.getAlbumId() == id) {
                                return true;
                            }
                        }
                    }
                    if (albums != null && page < albums.getTotal()) {
                        tryAgain = true;
                    }
                    else {
                        tryAgain = false;
                    }
                } while(tryAgain);
                break;
            case RADIO:
                page = 0;
                tryAgain = true;
                do {
                    final RadioDataSet radios = getRadioPage(page);
                    page += 20;
                    if (radios != null && radios.getRadios() != null && radios.getRadios().size() > 0) {
                        for (final Radio radio : radios.getRadios()) {
                            if (radio!=null && radio.getRadioId()==id){
                                return true;
                            }
                        }
                    }
                    if (radios != null && page < radios.getTotal()) {
                        tryAgain = true;
                    }
                    else {
                        tryAgain = false;
                    }
                } while(tryAgain);
                break;
            case PLAYLIST:
                page = 0;
                tryAgain = true;
                do {
                    final FavoritePlaylistDataSet favoritePlaylists = getFavoritePlaylists();
                    page += 20;
                    final List<Playlist> playlistList = new ArrayList<>();
                    playlistList.addAll(favoritePlaylists.getMyPlaylists());
                    playlistList.addAll(favoritePlaylists.getFriendsPlaylists());
                    final int size = playlistList.size();
                    if (size > 0) {
                        for (final Playlist playlist : playlistList) {
                            if (playlist!=null && playlist.getPlaylistId()==id) {
                                return true;
                            }
                        }
                    }
                    if (favoritePlaylists != null && page < favoritePlaylists.getTotal()) {
                        tryAgain = true;
                    }
                    else {
                        tryAgain = false;
                    }
                } while(tryAgain);
                break;
        }

        return inLibrary;
    }

    /**
     * True exactly when the play queue is shuffled; playTrackList and cycleRepeatMode use it as
     * that flag.
     */
    boolean hasMoreTracks() {
        return playbackQueue.isShuffle();
    }

    boolean isArtistMode() {
        return artistMode;
    }

    /**
     * Stores the token first, because the favourites load reads getAccessToken. Then it fetches
     * the user with that token, saves the credentials and broadcasts the login. A null LoginData
     * is returned with nothing stored. On an API error the user is cleared and the saved
     * credentials wiped before rethrowing, while the token is left as it was. loadUserFavorites
     * keeps any cached list, which logout and reset clear.
     */
    LoginData login(String username, String password) throws DeezerException {
        try {
            LoginData loginData = api.login(username, password);

            if (loginData != null) {
                storeAccessToken(loginData);
                user = api.getUser(loginData.getAccessToken());
                userFavorites = loadUserFavorites();
                preferences.putString("com.solrovia.garrabex.sdk.deezer.username", username);
                preferences.putString("com.solrovia.garrabex.sdk.deezer.password", password);
                broadcastUserLoggedIn(MediaSource.DEEZER_TRACK);
            }

            return loginData;
        } catch (DeezerException e) {
            user = null;
            preferences.putString("com.solrovia.garrabex.sdk.deezer.username", null);
            preferences.putString("com.solrovia.garrabex.sdk.deezer.password", null);
            throw e;
        }
    }

    void clearSession() {
        api.clearSession();
    }

    TrackDataSet getAlbumsPage(long artistId, int page, int perPage) {
        return api.getTracks(getAccessToken(), artistId, DeezerBrowseCategory.ALBUMS, page, perPage);
    }

    /**
     * A null activity returns false and changes nothing; the activity is not used otherwise. Under
     * lock, it releases listeners and the timer, sends the zone the same command clearQueue sends,
     * and wipes the saved credentials and token along with the in-memory session and play queue.
     */
    boolean logout(Activity activity) {
        synchronized(lock) {
            if (activity == null) {
                return false;
            }

            releaseResources();
            playerManager.sendCommand(getController(), 9932680);
            preferences.putString("com.solrovia.garrabex.sdk.deezer.username", null);
            preferences.putString("com.solrovia.garrabex.sdk.deezer.password", null);
            preferences.putString("com.solrovia.garrabex.sdk.deezer.access_token", null);
            user = null;
            accessToken = null;
            userFavorites = null;
            setCurrentPosition(-1);
            playbackQueue.clearPlayQueue(null);
        }

        return true;
    }

    RepeatMode getRepeatMode(){
        return playbackQueue.getRepeatMode();
    }

    /**
     * Reports the facade's count for the zone.
     */
    @Override
    public int getStatus(ZoneId zone) {
        return playerManager.getCount(zone);
    }

    /**
     * Any player error, whatever its details, clears the radio list and current items and sends
     * the clear command to that zone.
     */
    @Override
    public void onPlayerError(ZoneId zone, MediaSource source, MediaError error) {
        resetPlayback(false, zone);
    }

    /**
     * Favourites are keyed by the user id as a string; null once the store is closed by reset.
     */
    List getSocialFavorites() {
        return socialService != null ? socialService.getFavorites(String.valueOf(getUserId())) : null;
    }

    Artist getArtist(long artistId){
        return api.getArtist(getAccessToken(), artistId);
    }

    AlbumDataSet getArtistAlbums(long artistId, int page){
        return api.getArtistAlbums(getAccessToken(), artistId, page, 20);
    }

    /**
     * Broadcasts the tracks-loaded intent only when the queue accepted the tracks and a context
     * exists.
     */
    void addTracksToQueue(List tracks, ZoneId zone){
        List queue = new ArrayList<>(tracks);
        CheckResult result = playbackQueue.addTracksToQueue(queue, zone);
        if (result == CheckResult.NO_ERROR && appContext!=null) {
            Intent tracksLoadedIntent = new Intent("com.solrovia.garrabex.sdk.deezer.now_playing_queue_tracks_loaded");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(tracksLoadedIntent);
        }
    }

    /**
     * Removes the error listener only for the controller's current zone, posts the pending
     * notification and stops the hourly timer; a failure while stopping is logged.
     */
    void releaseResources(){
        PlayerFacade.getInstance().removeErrorListenerForZone(this, GarraBexController.getInstance().getCurrentZone());
        cancelPendingTaskAsync();
        try {
            stopHourlyReset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    TrackDataSet getLocalArtists(long artistId, int page, int perPage) {
        return api.getTracks(getAccessToken(), artistId, DeezerBrowseCategory.ARTISTS, page, perPage);
    }

    @Override
    public boolean isSupported(ZoneId zone) {
        return playerManager.isActive(zone);
    }

    MediaSource getCurrentSource() {
        return currentSource;
    }

    TrackDataSet getChartTracks(int page,int perPage){
        return api.getTracks(getAccessToken(), 0, DeezerBrowseCategory.CHARTS, page, perPage);
    }

    /**
     * Negative ids are refused, but 0 is passed to the API. PLAYLIST has no removal here and
     * returns false.
     */
    boolean removeFromLibrary(long id,DeezerMediaType type){
        if(id<0)
            return false;
        switch (type){
            case TRACK:
                return api.removeFavoriteTrack(id,getAccessToken());
            case ARTIST:
                return api.removeFavoriteArtist(id,getAccessToken());
            case ALBUM:
                return api.removeFavoriteAlbum(id,getAccessToken());
            case PLAYLIST:
                break;
            case RADIO:
                return api.removeFavoriteRadio(id,getAccessToken());
        }
        return false;
    }

    /**
     * Unlike playNext, there is no login check here, and radio returns false.
     */
    boolean playNextGapless(MediaSource source, ZoneId zone) {
        synchronized (lock) {
            if (MediaSource.DEEZER_TRACK == source || MediaSource.DEEZER_ARTIST == source) {
                CheckResult error = playbackQueue.goToNextGaplessTrack(zone);

                StringBuilder append = new StringBuilder().append("DEEZER - goToNextGaplessTrack: ");
                append.append(error);

                return CheckResult.NO_ERROR == error;
            } else {
                return false;
            }
        }
    }

    AlbumDataSet getNewAlbums(int page){
        return api.getNewAlbums(getAccessToken(), page, 20);
    }

    boolean removePlaylist(Playlist playlist){
        if(playlist==null || user==null)
            return false;

        return api.removeFavoritePlaylist(playlist.getPlaylistId(), getAccessToken());
    }

    ArtistDataSet getChartArtists(int page){
        return api.getChartArtists(getAccessToken(), page, 20);
    }

    /**
     * Track ids of 0 or below are refused without an API call.
     */
    boolean removeFromPlaylist(long playlistId,long trackId){
        if(trackId > 0)
            return api.removeTrackFromPlaylist(playlistId,trackId, getAccessToken());
        return false;
    }

    /**
     * True only while the zone's source is DEEZER_TRACK; a zone playing DEEZER_ARTIST returns
     * false.
     */
    @Override
    public boolean isValid(ZoneId zone) {
        return playerManager.getSource(zone) == MediaSource.DEEZER_TRACK;
    }

    PlaylistDataSet getPlaylistsPage(int page){
        return api.getPlaylistsPage(getAccessToken(), page, 20);
    }

    /**
     * An unreadable track is replaced by its alternative, or fails with INVALID_URL when it has
     * none. A duration below 5 gives FILE_SIZE_TOO_SMALL. The track is then fetched again outside
     * any radio (context -1, no radio type) and streamed through startStream. Success makes it
     * current at once, unlike validateMetadata. A non-Track gives INVALID_METADATA.
     */
    @Override
    public CheckResult checkFormat(SongInfo songInfo, ZoneId zone) {
        if (songInfo instanceof Track) {
             Track track = (Track) songInfo;

            if (!track.isReadable()) {
                if (track.getAlternative() == null){
                    return CheckResult.INVALID_URL;
                }
                else{
                    track = track.getAlternative();
                }
            }

            if (track.getDuration() < 5) {
                return CheckResult.FILE_SIZE_TOO_SMALL;
            }

            final String songName = track.getTitle();
            final Album album = track.getAlbum();
            final Artist artist = track.getArtist();
            final MediaSource source = artistMode ? MediaSource.DEEZER_ARTIST : MediaSource.DEEZER_TRACK;
            final Track inRadio;

            try {
                // Context -1 with a null radio type asks for the track on its own; any API error
                // is logged and reported as INVALID_URL.
                inRadio = api.getTrack(getAccessToken(), track.getId(), -1L, sessionConfig, null, source);
            } catch (DeezerException e) {
                e.printStackTrace();

                return CheckResult.INVALID_URL;
            }

            // The fetched copy may lack a title, album or artist, so each missing value is filled
            // from the queued track, or from its alternative when one replaced it.
            if (inRadio.getTitle() == null) {
                inRadio.setTitle(songName);
            }

            if (inRadio.getAlbum() == null  || inRadio.getAlbum().getAlbumTitle() == null) {
                inRadio.setDeezerAlbum(album);
            }

            if (inRadio.getArtist() == null || inRadio.getArtist().getArtistName() == null) {
                inRadio.setDeezerArtist(artist);
            }

            final String albumArtUri = getAlbumArtUrl(inRadio.getAlbum());
            final String artistName = inRadio.getArtist() !=null ? inRadio.getArtist().getArtistName() : "";
            final String albumName = inRadio.getAlbum()!=null ? inRadio.getAlbum().getAlbumTitle() : "";
            final String songUri = inRadio.getPlaybackURL();

            inRadio.setAlbumName(albumName);
            inRadio.setArtistName(artistName);

            PlaybackError playerError = startStream(
                    songUri,
                    getContainerName(),
                    getContainerId(),
                    inRadio.getTitle(),
                    artistName,
                    albumName,
                    albumArtUri,
                    source,
                    PlayerContentType.fromValue(getContentDescription()),
                    zone);

            // On success the position follows the play queue's index and this manager becomes the
            // zone's error listener.
            if (playerError == PlaybackError.NO_ERROR) {
                setCurrentTrack(inRadio);
                setCurrentPosition(playbackQueue.getCurrentIndex());
                resetPlayback(true, zone);
            }

            return toPlaybackResult(playerError);
        }

        return CheckResult.INVALID_METADATA;
    }

    /**
     * Gives "" before any container is set.
     */
    public String getContainerId() {
        String containerId;

        if (containerInfo != null) {
            containerId = containerInfo.getContainerId();
        }
        else {
            containerId = "";
        }

        return containerId;
    }

    /**
     * For flow, the current track's big album cover wins when present. Otherwise the container
     * image is used. If that is empty while the radio list is non-empty, the current track's cover
     * is used instead: " " (one space) when its album has no big cover, or "" when there is no
     * current track or album. A list start leaves the container's own image in place.
     */
    public String getCoverImageUrl() {
        String coverImage = "";

        if (getRadioType() == DeezerRadioType.USER_RADIO) {
            if (currentTrack != null && currentTrack.getAlbum() != null && currentTrack.getAlbum().getCoverBig() != null) {
                return currentTrack.getAlbum().getCoverBig() != null ? currentTrack.getAlbum().getCoverBig() : coverImage;
            }
        }

        String containerImage;

        if (containerInfo != null) {
            containerImage = containerInfo.getContainerImageUrl();
        }
        else {
            containerImage = "";
        }

        if (StringUtils.isEmpty(containerImage)) {
            if (queue != null && !queue.isEmpty()) {
                if (currentTrack != null && currentTrack.getAlbum() != null) {
                    coverImage = currentTrack.getAlbum().getCoverBig() != null ? currentTrack.getAlbum().getCoverBig() : " ";
                }
                containerImage = coverImage;
            }
        }

        return containerImage;
    }

    AlbumDataSet searchAlbums(String terms,int page){
        return api.searchAlbums(getAccessToken(), terms, page, 20);
    }

    /**
     * A zone counts as available while it is playing or paused.
     */
    @Override
    public boolean isAvailable(ZoneId zone) {
        return playerManager.isPlaying(zone) || playerManager.isPaused(zone);
    }

    /**
     * Gives "" before any container is set.
     */
    public String getContainerName() {
        String containerName;

        if (containerInfo != null) {
            containerName = containerInfo.getContainerName();
        }
        else {
            containerName = "";
        }
        
        return containerName;
    }

    ArtistDataSet searchArtists(String terms,int page){
        return api.searchArtists(getAccessToken(), terms, page, 20);
    }

    /**
     * Takes the zone's player errors first. Unlike checkFormat, an unreadable track without an
     * alternative gives UNSUPPORTED.
     */
    @Override
    public CheckResult validateMetadata(SongInfo song, ZoneId zone) {
        resetPlayback(true, zone);

        if (song instanceof Track) {
            Track track = (Track) song;

            if (!track.isReadable()) {
                if (track.getAlternative() == null){
                    return CheckResult.UNSUPPORTED;
                }
                else{
                    track = track.getAlternative();
                }
            }

            if (track.getDuration() < 5) {
                return CheckResult.FILE_SIZE_TOO_SMALL;
            }

            final MediaSource source = artistMode ? MediaSource.DEEZER_ARTIST : MediaSource.DEEZER_TRACK;
            final Track inRadio;

            try {
                inRadio = api.getTrack(getAccessToken(), track.getId(), -1L, sessionConfig, null, source);
            } catch (DeezerException e) {
                e.printStackTrace();

                return CheckResult.INVALID_URL;
            }

            // Writes the resolved URL and metadata into the queued song object itself, then asks
            // the player to play it under the zone's current source. Unlike checkFormat, nothing
            // from the queued copy fills gaps in the fetched one.
            song.setSongURI(inRadio.getPlaybackURL());
            song.setAlbumArtURI(getAlbumArtUrl(inRadio.getAlbum()));
            song.setAlbumId(inRadio.getAlbumId());
            song.setArtistName(inRadio.getArtist() != null ? inRadio.getArtist().getArtistName() : "");
            song.setAlbumName(inRadio.getAlbum() != null ? inRadio.getAlbum().getAlbumTitle() : "");
            song.setSongName(inRadio.getTitle());

            inRadio.setArtistName(inRadio.getArtist() != null ? inRadio.getArtist().getArtistName() : "");
            inRadio.setAlbumName(inRadio.getAlbum() != null ? inRadio.getAlbum().getAlbumTitle() : "");

            PlaybackError playerError = playerManager.playSource(song, zone, playerManager.getSource(zone));

            // The track becomes pendingTrack, not currentTrack; onPlayerEvent promotes it on
            // PLAY_STARTED.
            if (playerError == PlaybackError.NO_ERROR) {
                setPendingTrack(inRadio);
                setCurrentPosition(playbackQueue.getCurrentIndex());
                resetPlayback(true, zone);
            }

            return toPlaybackResult(playerError);
        }

        return CheckResult.UNSUPPORTED;
    }

    public int getPlaybackIndex() {
        return playbackQueue.getCurrentIndex();
    }

    TrackDataSet searchTracks(String terms,int page){
        return api.searchTracks(getAccessToken(), terms, page, 20);
    }

    /**
     * Read from the config made in initialize; it throws NullPointerException before initialize.
     */
    String getSessionId(){
        return sessionConfig.getSessionId();
    }

    /**
     * Fetches only while the cache is null, so repeated calls cost one request until logout or
     * reset clears it.
     */
    List loadUserFavorites() {
        if (userFavorites == null) {
            userFavorites = api.getUserFavorites(getAccessToken());
        }
        return userFavorites;
    }

    /**
     * A null or empty token is ignored and the previous token is kept, both in memory and in
     * preferences.
     */
    void storeAccessToken(LoginData loginData) {
        if (loginData != null && StringUtils.isNotEmpty(loginData.getAccessToken())) {
            accessToken = loginData.getAccessToken();
            preferences.putString("com.solrovia.garrabex.sdk.deezer.access_token", loginData.getAccessToken());
        }
    }

    /**
     * Page size 20; searchLibrary advances page by 20 per call.
     */
    AlbumDataSet getUserAlbums(int page) throws DeezerException {
        return api.getFavoriteAlbums(getAccessToken(), page, 20, socialService);
    }

    /**
     * Only disconnects the zone in the facade; no session state here changes.
     */
    @Override
    public void prepare(ZoneId zone) {
        playerManager.disconnect(zone);
    }

    ArtistDataSet getUserArtists(int page) throws DeezerException {
        return api.getFavoriteArtists(getAccessToken(), page, 20, socialService);
    }

    /**
     * Only releases the zone in the facade; queues and counters stay as they are.
     */
    @Override
    public void release(ZoneId zone) {
        playerManager.releaseZone(zone);
    }

    /**
     * A single request with offset 0 and size 2000 for the loaded user id (-1 without a user);
     * searchLibrary takes its own and friends' playlists from it.
     */
    FavoritePlaylistDataSet getFavoritePlaylists() throws DeezerException {
        return api.getFavoritePlaylists(getAccessToken(), getUserId(), 0, 2000, socialService);
    }

}
