/*
 * Connects a TIDAL account to the app's shared player and play queue. Logging in with credentials
 * or a refresh token goes through onLogin, which loads the session, subscription and genre lists,
 * stores tokens and the user name in EncryptedPrefs, and broadcasts the login. Playback runs from
 * playTrackList into a GarraBexPlayQueue that holds this object. checkFormat and validateMetadata
 * resolve a stream URL through getPlaybackWithRetry and hand it to PlayerFacade, and player events
 * move a pending track into the current track. initialize must run first, because it supplies the
 * Context that every preferences read and write uses, and the browse, search and favorite methods
 * pass straight through to TidalApi.
 */
package com.solrovia.garrabex.sdk.tidal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;

import util.StringUtils;

import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.ZoneId;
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
import com.solrovia.garrabex.sdk.player.PlayerContentType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * One process-wide instance that plays several roles at once: it notifies login listeners, reacts
 * to player errors and events, and supplies the TrackChecker callbacks (format checks, metadata
 * validation and per-zone player queries) used with its play queue.
 */
class TidalSingleton extends UserLoginNotifier implements PlayerErrorListener, TrackChecker, PlayerEventListener {

    /**
     * Every network request to the TIDAL service goes through this client; it is initialized once,
     * in initialize.
     */
    private final TidalApi api = new TidalApi();
    /**
     * The queue is built with this instance as its TrackChecker argument, so queue and checker are
     * tied together for the singleton's lifetime.
     */
    private GarraBexPlayQueue playQueue = new GarraBexPlayQueue("Tidal_Play_Queue", this);

    /**
     * Bound to the main looper, so the cleanup posted by clearCallbacks and cancelPendingTask runs
     * later on the main thread, not on the caller's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    /**
     * Cached facade used by the TrackChecker overrides, setRepeatMode, setShuffle and
     * validateMetadata, while other methods call PlayerFacade.getInstance() each time.
     */
    private PlayerFacade player = PlayerFacade.getInstance();
    /**
     * Null until a login succeeds and set back to null by logout; hasCredentials, getUserId and
     * the skip methods all depend on it.
     */
    private LoginData loginData;
    /**
     * Zone of the last track whose playback started successfully; while it is null,
     * getControllerOrDefault falls back to the controller's current zone.
     */
    private ZoneId controller;
    private String userName;
    /**
     * Computed by updateFreeUser during login; playTrackList passes its negation to startTracks.
     */
    private boolean freeUser;
    private TidalListener listener;
    /**
     * PKCE verifier created by buildAuthUrl and read back through getCodeVerifier;
     * clearCodeVerifier sets it to an empty string, not null.
     */
    private String codeVerifier;
    /**
     * Cancelled and cleared by playTrackList, cancelPendingTask and clearCallbacks, so at most one
     * task is tracked at a time.
     */
    private AppInitializer pendingTask;
    /**
     * The three genre lists are fetched on each login and are null before the first successful
     * one.
     */
    private GenreResultSet featuredGenres;
    private GenreResultSet risingGenres;
    private GenreResultSet discoveryGenres;
    /**
     * Set by validateMetadata after the player accepts a track, and moved into currentTrack only
     * when a PLAY_STARTED event arrives.
     */
    private Track pendingTrack;
    private Track currentTrack;
    private Context context;
    /**
     * Both quality fields are lazy caches over preferences: null means the next getter reloads
     * from storage, and logout nulls them for that reason.
     */
    private TidalSoundQuality soundQuality;
    private TidalSoundQuality highestSoundQuality;
    /**
     * True after initialize and false after reset; it does not depend on whether a login has
     * happened.
     */
    private boolean initialized;

    /**
     * SingletonHolder is initialized on its first access, and the JVM runs that class initializer
     * only once, so every call returns the same instance.
     */
    static synchronized TidalSingleton getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TidalSingleton() {
    }

    private abstract static class SingletonHolder {
        private static final TidalSingleton INSTANCE = new TidalSingleton();
    }

    /**
     * Analytics, the playback announcement and the zone listener registration run on every call.
     * The Context and the API client are set up only while context is still null, so later calls
     * keep the first Context. The environment is fixed to production, and its ordinal is what the
     * API receives.
     */
    void initialize(Context context, Brand brand) {

        TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton - reporting TIDAL entry ");
        GarraBexController.getInstance().logEntryAnalytics(AnalyticsEvent.TIDAL.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel());
        announcePlayback(GarraBexController.getInstance().getCurrentZone());
        PlayerFacade.getInstance().addListenerForZone(this, GarraBexController.getInstance().getCurrentZone());

        initialized = true;
        if (this.context == null) {

            this.context = context;

            TidalServerEnvironment environment = TidalServerEnvironment.PRODUCTION_SERVER;
            api.initialize(context, environment.ordinal(), brand);
        }
    }

    /**
     * Synchronized on this instance, the same monitor that the cleanup posted by clearCallbacks
     * takes before it releases the listener.
     */
    synchronized void setListener(TidalListener l) {
        listener = l;
    }

    /**
     * The work is posted rather than done inline, so on return the listener and pending task may
     * still be set. Once the runnable runs, the listener is released before it is nulled, and any
     * pending task is cancelled.
     */
    private void clearCallbacks() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TidalSingleton.this) {
                    if (TidalSingleton.this.listener != null) {
                        TidalSingleton.this.listener.release();
                        TidalSingleton.this.listener = null;
                    }

                    if (TidalSingleton.this.pendingTask != null) {
                        TidalSingleton.this.pendingTask.cancel();
                        TidalSingleton.this.pendingTask = null;
                    }
                }
            }
        });

    }

    /**
     * Clearing the queue happens at once, while the callback cleanup happens later on the main
     * thread. Login data, the Context and the cached qualities are left as they are.
     */
    void reset() {
        clearCallbacks();
        playQueue.clearPlayQueue(null);
        initialized = false;
    }

    /**
     * Both tokens must be non-empty. Either one missing makes skipToNext, goToPreviousTrack and
     * isSourceReady refuse to act.
     */
    boolean hasCredentials() {
        return loginData != null && StringUtils.isNotEmpty(loginData.getAccessToken())
                && StringUtils.isNotEmpty(loginData.getRefreshToken());
    }

    /**
     * This getter and the three that follow return an empty string, or NO_CONTENT, when no track
     * has started yet.
     */
    String getContainerName2() {
        return getCurrentTrack() != null ? getCurrentTrack().getContainerName() : "";
    }

    String getContainerImageUrl2() {
        return getCurrentTrack() != null ? getCurrentTrack().getContainerImageUrl() : "";
    }

    String getContainerId() {
        return getCurrentTrack() != null ? getCurrentTrack().getContainerId() : "";
    }

    PlayerContentType getContentType() {
        return getCurrentTrack() != null ? PlayerContentType.fromValue(getCurrentTrack().getContentType()) : PlayerContentType.NO_CONTENT;
    }

    public void setStreamingEnabled(boolean enabled) {
        api.setStreamingEnabled(enabled);
    }

    /**
     * Like clearCallbacks, but it keeps the listener. The cancel happens later on the main thread
     * under this instance's monitor.
     */
    private void cancelPendingTask() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TidalSingleton.this) {

                    if (TidalSingleton.this.pendingTask != null) {
                        TidalSingleton.this.pendingTask.cancel();
                        TidalSingleton.this.pendingTask = null;
                    }
                }
            }
        });
    }

    /**
     * The order matters. The session, the subscriptions and three genre pages (offset 0, up to 20
     * each) are fetched before anything is stored, so a TidalException in any fetch leaves the
     * tokens unsaved and sends no broadcast. The loginData and userName fields, however, are
     * already replaced by then.
     */
    private void onLogin(LoginData loginData) throws TidalException {
        this.loginData = loginData;
        this.userName = loginData.getUserName();

        getSession();
        loadSubscriptions();
        risingGenres = getGenres(BrowseCategory.RISING,
                0, 20);
        featuredGenres = getGenres(BrowseCategory.FEATURED,
                0, 20);
        discoveryGenres = getGenres(BrowseCategory.DISCOVERY,
                0, 20);
        GarraBexController.getInstance().getCurrentZone();

        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        // The access token in storage is always overwritten with the newest one.
        prefs.putString("tidal_access_token", loginData.getAccessToken());

        // A stored refresh token wins. It is written only when storage has none, and otherwise the
        // stored value is copied back into loginData, so a first login saves its token and later
        // logins keep using that saved one.
        String refreshToken = prefs.getString2("tidal_refresh_token", "");
        if (refreshToken.isEmpty()) {
            prefs.putString("tidal_refresh_token", loginData.getRefreshToken());
        } else {
            loginData.setRefreshToken(prefs.getString2("tidal_refresh_token", ""));
        }

        prefs.putString("tidal_username", loginData.getUserName());

        // Runs last, so listeners are told only after every fetch and write above has succeeded.
        broadcastUserLoggedIn(MediaSource.TIDAL_MEDIA);
    }

    private void setController(ZoneId curController) {
        controller = curController;
    }

    /**
     * Returns true only when the queue reports NO_ERROR for the move; without credentials the
     * queue is not touched.
     */
    boolean skipToNext(boolean newList, ZoneId controller) {
        if (!hasCredentials()) {
            return false;
        }
        CheckResult status = playQueue.goToNextTrack(newList, controller);

        return (status == CheckResult.NO_ERROR);

    }

    int getQueuePosition() {
        return playQueue.getCurrentIndex();
    }

    void setPendingTask(AppInitializer pendingTask) {
        this.pendingTask = pendingTask;
    }

    /**
     * Because && binds tighter than ||, the value is written either when isEvenIfNotHighest is
     * true, or when quality equals the highest allowed quality and no value has been stored yet.
     * With false, login therefore sets the default only the first time, and a stored user choice
     * survives.
     */
    private void saveSoundQuality(TidalSoundQuality quality, boolean isEvenIfNotHighest) {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);

        String keyTest = "com.solrovia.garrabex.sdk.tidal.sound_quality";
        if (isEvenIfNotHighest || quality == getHighestSoundQuality()
                && prefs.getString2(keyTest, null) == null) {
            soundQuality = quality;
            prefs.putString(keyTest, quality.getValue());
        }
    }

    /**
     * Qualities are compared by enum ordinal. With the highest at ordinal 2, asking for ordinal 1
     * without force returns false and writes nothing. Asking for ordinal 2 or above returns true,
     * but without force saveSoundQuality stores it only if it equals the highest and nothing is
     * stored yet.
     */
    boolean updateSoundQuality(TidalSoundQuality quality, boolean force) {
        if (quality.ordinal() < getHighestSoundQuality().ordinal() && !force) {
            return false;
        }
        saveSoundQuality(quality, force);
        return true;
    }

    /**
     * Updates the in-memory cache and storage together, so getHighestSoundQuality need not reload.
     */
    private void saveHighestSoundQuality(TidalSoundQuality quality) {
        highestSoundQuality = quality;

        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        String keyTest = "com.solrovia.garrabex.sdk.tidal.highest_sound_quality";
        prefs.putString(keyTest, quality.getValue());
    }

    /**
     * With null subscriptions the user counts as free. Otherwise free requires both no highest
     * sound quality and a type equal to FREE ignoring case: type "free" with no quality gives
     * true, and type "FREE" with a quality gives false.
     */
    private void updateFreeUser(Subscriptions subscriptions) {
        freeUser = subscriptions == null || subscriptions.getHighestSoundQuality() == null &&
                (subscriptions.getType() != null && subscriptions.getType().equalsIgnoreCase("FREE"));
    }

    /**
     * Loops until the API returns a playback, with one retry counter shared by both retryable
     * cases. Host-resolution failures wait 100 ms and are retried until the counter reaches 5, so
     * the sixth such failure is thrown. Session errors are retried at once while the counter is
     * below 3, so two earlier host failures leave room for only one session retry. Every other
     * error is rethrown.
     */
    private Playback getPlaybackWithRetry(int trackId) throws TidalException {
        int retries = 0;
        Playback playback = null;

        do {
            try {
                // Uses the sound quality from cache or preferences, so a quality change applies
                // from the next track resolved.
                playback = api.getPlayback(trackId, getSoundQualityOrDefault());
            } catch (TidalException e) {
                if (e.getErrorEnum() == TidalResult.COULDNT_RESOLVE_HOST) {
                    if (retries >= 5) throw e;
                    retries++;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                } else if ((e.getErrorEnum() == TidalResult.GARRABEX_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID ||
                        e.getErrorEnum() == TidalResult.GARRABEX_TIDAL_USER_PLAYING_ON_ANOTHER_CLIENT &&
                                isSessionLimited()) &&
                        retries < 3) {
                    retries++;
                } else {
                    throw e;
                }
            }
        } while (playback == null);

        return playback;
    }


    private void setCurrentTrack(Track track) {
        this.currentTrack = track;
    }

    Track getCurrentTrack() {
        return currentTrack;
    }

    String getAccountUrl() {
        return "https://my.tidal.com/account";
    }

    /**
     * api.logout runs first, so if it throws, no local state is cleared. After it succeeds, the
     * login fields, queue, stored tokens, stored qualities and user name are all cleared, and the
     * quality caches are nulled so the next getter reads storage again.
     */
    void logout() throws TidalException {
        api.logout();

        loginData = null;

        userName = null;

        playQueue.clearPlayQueue(null);

        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);

        prefs.putString("tidal_access_token", null);

        prefs.putString("tidal_refresh_token", null);

        prefs.putString("com.solrovia.garrabex.sdk.tidal.sound_quality", null);

        prefs.putString("com.solrovia.garrabex.sdk.tidal.highest_sound_quality", null);

        prefs.putString("tidal_username", null);

        soundQuality = null;

        highestSoundQuality = null;

        // The cancel is posted to the main thread. The command is then sent to the last playback
        // zone, or to the current zone if there is none.
        cancelPendingTask();
        PlayerFacade.getInstance().sendCommand(getControllerOrDefault(), 9932690);
    }

    /**
     * Sends the current TIDAL source info to the zone with a fixed command code; it is called on
     * entry and after each successful playback start.
     */
    protected void announcePlayback(ZoneId controller) {
        PlayerFacade.getInstance().sendCommand(controller, 391746, TidalSourceInfo.current());
    }

    /**
     * A null URI returns INVALID_URL without contacting the player. Otherwise every field goes to
     * playContentAt along with the sound quality's ordinal, and the player's result is returned as
     * it came.
     */
    private PlaybackError startContentPlayback(String trackUri,
                                               String songName,
                                               String artistName,
                                               String albumName,
                                               String albumArtUri,
                                               String containerName,
                                               String containerId,
                                               PlayerContentType contentType,
                                               ZoneId controller) {
        if (trackUri == null) {
            return PlaybackError.INVALID_URL;
        }
        TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton - TIDAL to Caprica : containerName = " + containerName + " containerId = " + containerId + " ContentType = " + contentType + " userName = " + getUserName());
        PlaybackError playbackError = PlayerFacade.getInstance().playContentAt(trackUri, containerName, containerId, getUserName(), songName, artistName, albumName, albumArtUri,
                MediaSource.TIDAL_MEDIA, contentType, controller,getSoundQualityOrDefault().ordinal());
        return (playbackError != PlaybackError.NO_ERROR) ? playbackError : PlaybackError.NO_ERROR;
    }

    /**
     * Converts between the two enums by ordinal position, so the two must declare matching
     * constants in the same order. An ordinal past the end of CheckResult gives INVALID_METADATA;
     * for example, ordinal 7 against 5 constants maps to INVALID_METADATA.
     */
    private CheckResult toQueueError(PlaybackError error) {
        int index = error.ordinal();
        CheckResult[] values = CheckResult.values();
        return (values.length > index) ? values[index] : CheckResult.INVALID_METADATA;
    }

    /**
     * The same positional mapping in the other direction, with INVALID_METADATA as the fallback
     * for ordinals PlaybackError does not have.
     */
    private PlaybackError toPlayerError(CheckResult result) {
        int index = result.ordinal();
        PlaybackError[] values = PlaybackError.values();
        return (values.length > index) ? values[index] : PlaybackError.INVALID_METADATA;
    }

    boolean isInitialized() {
        return initialized;
    }

    /**
     * The empty preset goes to the default zone, while the command and clearPlayback go to the
     * zone passed in; the queue is emptied between them.
     */
    private void clearPlayback(ZoneId controller) {
        PlayerFacade.getInstance().playPresetAt(null, null, null, null, null, MediaSource.TIDAL_MEDIA, getControllerOrDefault(), 0);
        playQueue.clearPlayQueue(null);
        PlayerFacade.getInstance().sendCommand(controller, 9932690);
        PlayerFacade.getInstance().clearPlayback(controller);
    }

    /**
     * false tears the session down completely. true keeps it and only registers this instance as
     * the zone's listener, which is the path taken before each track is started.
     */
    private void prepareQueueSession(boolean forcePlayback, ZoneId controller) {
        if (!forcePlayback) {
            clearPlayback(controller);
        } else {
            PlayerFacade.getInstance().setZoneListener(this, controller);
        }
    }

    RepeatMode getRepeatMode() {
        return playQueue.getRepeatMode();
    }

    /**
     * Does nothing unless the default zone's current source is TIDAL, so a call made while another
     * source plays is silently dropped.
     */
    public synchronized void setRepeatMode(RepeatMode repeatMode) {
        MediaSource source = player.getSource(getControllerOrDefault());
        if (source == MediaSource.TIDAL_MEDIA) {
            playQueue.setRepeatMode(repeatMode);
            player.setSourceHandler(MediaSource.TIDAL_MEDIA, repeatMode);
        }
    }

    /**
     * Null or a different length gives false. Entries are compared by track id position by
     * position, and queue entries that are not Tracks are skipped and so count as matching. Queue
     * [A,B] against [A,B] gives true, and against [B,A] gives false.
     */
    private boolean isSameQueue(List<Track> tracks) {
        if (tracks != null && playQueue.getActivePlayQueue().size() == tracks.size()) {
            for (int i = 0; i < playQueue.getActivePlayQueue().size(); i++) {
                if (!(playQueue.getActivePlayQueue().get(i) instanceof Track)) {
                    continue;
                }
                Track queuedTrack = (Track) playQueue.getActivePlayQueue().get(i);
                if (queuedTrack.getId() != tracks.get(i).getId()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Loads lazily and falls back to LOW when nothing is stored, so before any login the highest
     * quality is LOW.
     */
    TidalSoundQuality getHighestSoundQuality() {
        if (highestSoundQuality == null) {
            EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);

            String kayTest = "com.solrovia.garrabex.sdk.tidal.highest_sound_quality";
            String value = prefs.getString2(kayTest, TidalSoundQuality.LOW.getValue());
            highestSoundQuality = TidalSoundQuality.fromValue(value);
        }
        return highestSoundQuality;
    }

    /**
     * Lazily loaded like the highest quality, with the same LOW fallback.
     */
    TidalSoundQuality getSoundQualityOrDefault() {
        if (soundQuality == null) {
            EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);

            String keyTest = "com.solrovia.garrabex.sdk.tidal.sound_quality";
            String value = prefs.getString2(keyTest, TidalSoundQuality.LOW.getValue());
            soundQuality = TidalSoundQuality.fromValue(value);
        }
        return soundQuality;
    }

    /**
     * The field takes precedence, so after the first successful playback start every default-zone
     * call follows that zone, not the controller's current one.
     */
    ZoneId getControllerOrDefault() {
        return (controller == null) ? GarraBexController.getInstance().getCurrentZone() : controller;
    }

    private boolean isSessionLimited() {
        return api.isSessionLimited();
    }

    public int getQueueSize() {
        return playQueue.getCurrentMetaDataIndex();
    }

    GenreResultSet getFeaturedGenres() {
        return featuredGenres;
    }

    GenreResultSet getRisingGenres() {
        return risingGenres;
    }

    GenreResultSet getDiscoveryGenres() {
        return discoveryGenres;
    }

    /**
     * Ignores which zone and source sent the event: any PLAY_STARTED moves a pending track into
     * currentTrack, and the pending slot is then cleared so the same track is not moved twice.
     */
    @Override
    public void onPlayerEvent(ZoneId controller, MediaSource source, PlayerEvent event) {
        if (event == PlayerEvent.PLAY_STARTED && pendingTrack != null) {
            setCurrentTrack(pendingTrack);
            pendingTrack = null;
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The overrides from here to isAvailable answer TrackChecker queries by asking the cached
     * PlayerFacade about the given zone.
     */
    @Override
    public int getStatus(ZoneId controller) {
        return player.getCount(controller);
    }

    @Override
    public boolean isSupported(ZoneId controller) {
        return player.isActive(controller);
    }

    /**
     * Registers the metadata listener for whichever zone is current at resume time, then drops any
     * pending task on the main thread.
     */
    void onResume() {
        PlayerFacade.getInstance().addMetadataListenerForZone(this,
                GarraBexController.getInstance().getCurrentZone());
        cancelPendingTask();
    }

    @Override
    public void release(ZoneId controller) {
        player.releaseZone(controller);
    }

    @Override
    public void prepare(ZoneId controller) {
        player.disconnect(controller);
    }

    @Override
    public void reset(ZoneId controller) {
        player.clearPlayback(controller);
    }

    /**
     * True only while the zone's current source is TIDAL.
     */
    @Override
    public boolean isValid(ZoneId controller) {
        return player.getSource(controller) == MediaSource.TIDAL_MEDIA;
    }

    /**
     * True when the zone is playing or busy.
     */
    @Override
    public boolean isAvailable(ZoneId controller) {
        return player.isPlaying(controller) || player.isBusy(controller);
    }

    /**
     * For any other source this returns false without touching the queue, because &&
     * short-circuits.
     */
    boolean restartQueue(MediaSource source, ZoneId controller, boolean skipBack) {
        return source == MediaSource.TIDAL_MEDIA && playQueue.restartPlayQueue(skipBack, controller)
                == CheckResult.NO_ERROR;
    }

    /**
     * This is not a pure check: for TIDAL it advances the queue to the next gapless track and
     * reports whether that move returned NO_ERROR.
     */
    boolean isSourceReady(MediaSource source, ZoneId controller) {
        if (!hasCredentials()) {
            return false;
        }

        CheckResult result;
        if (MediaSource.TIDAL_MEDIA == source) {
            result = playQueue.goToNextGaplessTrack(controller);
            return result == CheckResult.NO_ERROR;
        }
        return false;
    }

    /**
     * Any player error, whatever the zone or source, tears down playback in that zone and empties
     * the queue.
     */
    @Override
    public void onPlayerError(ZoneId controller, MediaSource source, MediaError error) {
        prepareQueueSession(false, controller);
    }

    /**
     * Hands the track to the queue's add-to-next operation.
     */
    void removeTrack(Track track, ZoneId controller) {
        playQueue.addTrackToNext(track, controller);
    }

    /**
     * The list is copied because a List<Track> cannot be passed where List<SongInfo> is expected,
     * even though Track is a SongInfo.
     */
    void removeTracks(List<Track> child, ZoneId controller) {
        List<SongInfo> tracksList = new ArrayList<>();
        tracksList.addAll(child);
        playQueue.addTracksToNextInQueue(tracksList, controller);

    }

    void addTrack(Track track, ZoneId controller) {
        playQueue.addTrack(track, controller);
    }

    /**
     * Turning shuffle on downgrades REPEAT_ONE to REPEAT_ALL, so shuffle and repeat-one are never
     * active together. The facade is told the new flag either way.
     */
    void setShuffle(boolean addTracks) {
        playQueue.setShuffle(addTracks);
        if (addTracks && playQueue.getRepeatMode() == RepeatMode.REPEAT_ONE) {
            playQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
        }
        player.setSourceEnabled(MediaSource.TIDAL_MEDIA, addTracks);
    }

    /**
     * Returns the queue's shuffle flag; cycleRepeatMode and playTrackList both use it as that
     * flag.
     */
    boolean hasNextTrack() {
        return playQueue.isShuffle();
    }

    boolean goToPreviousTrack(boolean newList, ZoneId controller) {
        if (!hasCredentials()) {
            return false;
        }
        // The result is logged before it is turned into a boolean, so the exact queue status stays
        // visible in the log.
        CheckResult result = playQueue.goToPreviousTrack(controller);
        TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton -  goToPreviousTrack: " + result);
        return result == CheckResult.NO_ERROR;
    }

    /**
     * config is returned only when waiting for a new list, the index is on the last track, repeat
     * is not REPEAT_ALL, and shuffle is off or there is a single track. With 3 tracks at index 2
     * under REPEAT_OFF, shuffle off gives config and shuffle on gives queue.
     */
    PlaybackResult checkNextPlayback(MediaSource source, boolean waitsForNewList, ZoneId controller) {
        if (waitsForNewList && playQueue.getActivePlayQueue() != null) {
            int size = playQueue.getActivePlayQueue().size();
            return playQueue.getCurrentIndex() == (size - 1) &&
                    getRepeatMode() != RepeatMode.REPEAT_ALL &&
                    (!playQueue.isShuffle() || size == 1) ?
                    PlayerComponents.config : PlayerComponents.queue;
        } else {
            return PlayerComponents.queue;
        }
    }

    /**
     * queue is returned when not at index 0, or under REPEAT_ALL with more than one track;
     * otherwise registry. At index 0 with one track under REPEAT_ALL the result is registry.
     */
    PlaybackResult checkPreviousPlayback(MediaSource source, ZoneId controller) {
        return (playQueue.getActivePlayQueue() != null && (playQueue.getCurrentIndex() != 0 ||
                getRepeatMode() == RepeatMode.REPEAT_ALL && playQueue.getActivePlayQueue().size() != 1))
                ? PlayerComponents.queue : PlayerComponents.registry;
    }

    /**
     * Cycles OFF to ALL to ONE and back to OFF. Entering ONE turns shuffle off to keep the rule
     * that shuffle and repeat-one do not coexist. setRepeatMode is reentrant on this monitor, but
     * it ignores zones whose source is not TIDAL, so the cycle advances only while TIDAL plays.
     */
    synchronized void cycleRepeatMode() {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);
                if (hasNextTrack()) setShuffle(false);
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
        }
    }

    /**
     * Rejects a null or empty list, or an offset outside 0 to size-1, with INVALID_METADATA before
     * any player call is made.
     */
    PlaybackError playTrackList(List<Track> tracks, int offset, ZoneId controller) {
        if (tracks == null || tracks.size() <= 0 || offset < 0 || offset >= tracks.size()) {
            return PlaybackError.INVALID_METADATA;
        }

        int trackId = tracks.get(offset).getId();
        // If the same track is already playing or loading from TIDAL, with an identical queue at
        // the same position, NO_ERROR is returned and playback is not restarted.
        if (getCurrentTrack() != null && getCurrentTrack().getId() == trackId &&
                (PlayerFacade.getInstance().isPlaying(controller) || PlayerFacade.getInstance().isBusy(controller)) &&
                PlayerFacade.getInstance().getSource(controller) == MediaSource.TIDAL_MEDIA && isSameQueue(tracks) && getQueuePosition() == offset) {
            return PlaybackError.NO_ERROR;
        }
        List<SongInfo> songs = new ArrayList<>();
        songs.addAll(tracks);
        prepareQueueSession(true, controller);
        // Free users pass false here, as the negation of freeUser.
        CheckResult checkResult = playQueue.startTracks(songs, offset,!freeUser, controller);

        if (checkResult == CheckResult.NO_ERROR) {
            // On success the pending task is cancelled right away on this thread, unlike the
            // posted cancel elsewhere, and shuffle is applied again to the new queue when it was
            // on.
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            if (hasNextTrack()) {
                setShuffle(true);
            }
            TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton -   TIDAL Nowplaying :  POSITION set to = " + offset);
        }
        return toPlayerError(checkResult);
    }

    /**
     * Only Track entries are kept, and the total is the filtered count, so it can be lower than
     * the active queue's length.
     */
    TrackResultSet getQueueTracks() {
        TrackResultSet trackResultSet = new TrackResultSet();

        List<SongInfo> activeQueueTracks = playQueue.getActivePlayQueue();
        List<Track> trackList = new ArrayList<>();

        for (SongInfo songInfo : activeQueueTracks) {
            if (songInfo instanceof Track) {
                trackList.add((Track) songInfo);
            }
        }
        trackResultSet.setTracks(trackList.toArray(new Track[trackList.size()]));
        trackResultSet.setTotalNumberOfItems(trackList.size());
        return trackResultSet;
    }

    /**
     * Tracks lasting 1 to 5 are rejected as too short, while a duration of 0 or less passes the
     * check. Tracks that disallow streaming are rejected before any network call. A failed stream
     * lookup and a non-Track song both give INVALID_METADATA.
     */
    @Override
    public CheckResult checkFormat(SongInfo song, ZoneId controller) {
        if(song instanceof Track){
            Track track = (Track) song;
            if((track.getDuration() <= 5L) && track.getDuration() > 0){
                return CheckResult.AUDIO_DURATION_TOO_SHORT;
            }
            if(!track.isAllowStreaming()){
                return CheckResult.UNSUPPORTED;
            }
            try {
                Playback playback = getPlaybackWithRetry(track.getId());
                if (playback == null) return CheckResult.INVALID_METADATA;
                // Registers this instance as the zone listener before playback starts, so events
                // for the new track reach onPlayerEvent.
                prepareQueueSession(true, controller);
                String trackName = track.getTitle();
                Album currentAlbum = track.getAlbum();
                String albumTitle = currentAlbum != null ? currentAlbum.getName() : "";
                String artistName = track.getArtistsName();
                // A track with no album falls back to an empty cover id and empty album name
                // instead of failing.
                String albumCover = TidalImages.buildImageUrl(currentAlbum != null ? currentAlbum.getCover() : "", TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_LARGE);
                String trackUrl = playback.getUrl()[0];


                PlayerContentType contentType = PlayerContentType.NO_CONTENT;
                if (StringUtils.isNotEmpty(track.getContentType())) {
                    contentType = PlayerContentType.fromValue(track.getContentType());
                }

                PlaybackError error = startContentPlayback(trackUrl, trackName, artistName, albumTitle, albumCover, track.getContainerName(),
                        track.getContainerId(), contentType, controller);
                // Playback was started directly, so the track becomes current at once rather than
                // waiting for PLAY_STARTED, and the zone becomes the default controller.
                if (error == PlaybackError.NO_ERROR) {
                    TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton - TIDAL Nowplaying : track Playback started.. ");
                    setController(controller);
                    setCurrentTrack(track);
                    announcePlayback(controller);
                } else {
                    TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton -   TIDAL NowPlaying :  CHECK-TYPE ERROR  = " + error);
                }
                return toQueueError(error);
            } catch (TidalException e) {
                TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton - TIDAL Nowplaying : Invalid track Url");
                e.printStackTrace();
                return CheckResult.INVALID_METADATA;
            }

        }else{
            TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton - TIDAL Nowplaying : track metadata is NULL ");
        }
        return CheckResult.INVALID_METADATA;
    }

    /**
     * Has the same checks as checkFormat, but a missing playback or a non-Track song gives
     * UNSUPPORTED here. The stream URL and display metadata are written onto the song itself, and
     * the song is then played with the zone's current source.
     */
    @Override
    public CheckResult validateMetadata(SongInfo song, ZoneId controller) {
        if(song instanceof Track){
            Track track = (Track) song;
            if((track.getDuration() <= 5L) && track.getDuration() > 0){
                return CheckResult.AUDIO_DURATION_TOO_SHORT;
            }
            if(!track.isAllowStreaming()){
                return CheckResult.UNSUPPORTED;
            }
            try {
                Playback playback = getPlaybackWithRetry(track.getId());
                if(playback == null) return CheckResult.UNSUPPORTED;
                prepareQueueSession(true, controller);

                song.setSongURI(playback.getUrl()[0]);
                String imageId = (track.getAlbum() != null) ? track.getAlbum().getCover() : "";
                song.setAlbumArtURI(TidalImages.buildImageUrl(imageId, TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_LARGE));
                song.setAlbumId(track.getAlbumId());
                song.setSongName(track.getTitle());
                String artistName = track.getArtist() != null ? track.getArtist().getName() : "";
                song.setArtistName(artistName);
                String albumName = track.getAlbum() != null ? track.getAlbum().getName() : "";
                song.setAlbumName(albumName);
                final PlaybackError error = player.playSource(song, controller, player.getSource(controller));
                // On success the track is only marked pending; onPlayerEvent moves it into
                // currentTrack when PLAY_STARTED arrives.
                if (error == PlaybackError.NO_ERROR) {
                    setController(controller);
                    setPendingTrack(track);
                    announcePlayback(controller);
                } else {
                    TidalLogger.logWithTag("sdk.tidal", "  TIDAL NowPlaying :  CHECK-TYPE ERROR  = " + error);
                }
                return toQueueError(error);
            } catch (TidalException e) {
                TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton - TIDAL Nowplaying : Invalid track Url");
                e.printStackTrace();
                return CheckResult.INVALID_METADATA;
            }

        }else{
            TidalLogger.logWithTag("sdk.tidal", "GarraBexTidalSingleton - TIDAL Nowplaying : track metadata is NULL ");
        }
        return CheckResult.UNSUPPORTED;
    }

    /**
     * Appends to the default zone's queue. The local broadcast is sent only on NO_ERROR and only
     * if initialize has supplied a Context.
     */
    void addTracks(List<Track> child) {
        List<SongInfo> tracksList = new ArrayList<>();
        tracksList.addAll(child);
        final CheckResult result = playQueue.addTracksToQueue(tracksList, getControllerOrDefault());
        if (result == CheckResult.NO_ERROR && context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.solrovia.garrabex.sdk.tidal.now_playing_queue_queue_tracks_downloaded"));
        }
    }


    private void setPendingTrack(Track track) {
        this.pendingTrack = track;
    }

    /**
     * Reads the boolean half of the pair returned by the queue, using the controller field as it
     * is. When the queue becomes empty, the pending task is cancelled and the command is sent to
     * the default zone, as in logout.
     */
    boolean removeFromQueue(int index) {
        boolean val = (boolean) playQueue.removeTrackFromQueue2(index, controller).second;
        if (playQueue.getPlayQueue().size() == 0) {
            cancelPendingTask();
            PlayerFacade.getInstance().sendCommand(getControllerOrDefault(), 9932690);
        }
        return val;
    }


    /**
     * The in-memory name comes first; otherwise the stored name is used, with an empty string as
     * the default.
     */
    String getUserName() {
        if (userName != null) {
            return userName;
        }
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        String keyTest = "tidal_username";
        return prefs.getString2(keyTest, "");
    }

    /**
     * Gives an empty string when nobody is logged in, otherwise the numeric id as text.
     */
    String getUserId() {
        return (loginData != null) ? String.valueOf(loginData.getUserId()) : "";
    }

    /**
     * Reads storage, not loginData, so it returns the stored token that onLogin keeps in
     * preference to a newer one.
     */
    String getRefreshToken() {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        String keyTest = "tidal_refresh_token";
        return prefs.getString2(keyTest, "");
    }

    String buildAuthUrl(Brand brand) throws NoSuchAlgorithmException {
        // PKCE: random URL-safe code verifier and its SHA-256 code challenge
        SecureRandom random = new SecureRandom();
        // 32 random bytes become a 43-character verifier, because unpadded Base64 needs
        // ceil(32*4/3) characters. Each call replaces the stored verifier, so only the most
        // recently built URL pairs with getCodeVerifier.
        byte[] verifierBytes = new byte[32];
        random.nextBytes(verifierBytes);
        codeVerifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Both branches produce the same unpadded URL-safe encoding of the 32-byte SHA-256 digest,
        // also 43 characters; java.util.Base64 is used only on API 26 and later, where it exists.
        String codeChallenge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? java.util.Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)))
                : Base64.encodeToString(digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The client id is looked up for the given brand, and S256 tells the server that the
        // challenge is the SHA-256 of the verifier.
        return TidalConstants.loginUrl + "/authorize?lang=en&response_type=code&redirect_uri=example://redirect.example/tidal/&client_id="
                + CredentialsProvider.getCredentials(brand).getClientId() + "&code_challenge=" + codeChallenge
                + "&code_challenge_method=S256&state=12345";
    }

    /**
     * onLogin runs before returning, so a failure while loading the session, subscriptions or
     * genres throws, and the caller never receives the LoginData.
     */
    LoginData loginWithCredentials(String username, String password) throws TidalException {
        LoginData loginData = api.loginWithCredentials(username, password);
        onLogin(loginData);
        return loginData;
    }

    LoginData loginWithRefreshToken(String refreshToken) throws TidalException {
        LoginData loginData = api.loginWithRefreshToken(refreshToken);
        onLogin(loginData);
        return loginData;
    }

    /**
     * The session object is not kept; onLogin calls this only so that a failed session request
     * aborts the login.
     */
    private Session getSession() throws TidalException {
        return api.getSession();
    }

    /**
     * The free flag is set first. The highest quality is stored only when subscriptions came back,
     * and the current quality is then defaulted to that highest one only if no quality is stored
     * yet.
     */
    private void loadSubscriptions() throws TidalException {
        Subscriptions subscriptions = api.getSubscriptions();
        updateFreeUser(subscriptions);
        if (subscriptions != null) {
            saveHighestSoundQuality(TidalSoundQuality.fromValue(subscriptions.getHighestSoundQuality()));
        }
        saveSoundQuality(getHighestSoundQuality(), false);
    }

    SearchAutoCompleteResultSet autoCompleteSearch(String query, int offset, int type) throws TidalException {
        return api.autoCompleteSearch(query, offset, type);
    }

    /**
     * Uses the stored refresh token, or an empty string when none is stored. onLogin has already
     * set loginData, so the assignment here stores the same value again.
     */
    LoginData refreshLogin() throws TidalException {
        final EncryptedPrefs prefs = EncryptedPrefs.getInstance(context);
        String keyTest = "tidal_refresh_token";
        loginData = loginWithRefreshToken(prefs.getString2(keyTest, ""));
        return loginData;
    }

    String getCodeVerifier() {
        return codeVerifier;
    }

    void clearCodeVerifier() {
        codeVerifier = "";
    }

    /**
     * From here on each method forwards its arguments unchanged to TidalApi and lets any
     * TidalException reach the caller.
     */
    ContributorResultSet getContributors(int artistId, int roleId, int resultLimit) throws TidalException {
        return api.getContributors(artistId, roleId, resultLimit);
    }

    AlbumResultSet getArtistAlbums(long artistId, AlbumFilter filter, int offset, int resultLimit) throws TidalException {
        return api.getArtistAlbums(artistId, filter, offset, resultLimit);
    }

    boolean isFavoriteArtistId(int artistId) throws TidalException {
        return api.isFavoriteArtistId(artistId);
    }

    TrackResultSet getArtistTracks(long artistId, int offset, int resultLimit) throws TidalException {
        return api.getArtistTracks(artistId, offset, resultLimit);
    }

    AlbumResultSet getAlbumsSorted(SortOrder order, AlbumSortEnum field, SortDirectionEnum sortOrder, int offset, int resultLimit) throws TidalException {
        return api.getAlbumsSorted(order, field, sortOrder, offset, resultLimit);
    }

    ArtistResultSet getArtistsSorted(SortOrder order, ArtistSortEnum field, SortDirectionEnum sortOrder, int offset, int resultLimit) throws TidalException {
        return api.getArtistsSorted(order, field, sortOrder, offset, resultLimit);
    }

    TrackResultSet getAlbumTracks(long albumId, int offset, int resultLimit) throws TidalException {
        return api.getAlbumTracks(albumId, offset, resultLimit);
    }

    TrackResultSet getCategoryTracks(String categoryName, BrowseCategory category, int offset, int resultLimit) throws TidalException {
        return api.getCategoryTracks(categoryName, category, offset, resultLimit);
    }

    AlbumResultSet getCategoryAlbums(String categoryName, BrowseCategory category, int offset, int resultLimit) throws TidalException {
        return api.getCategoryAlbums(categoryName, category, offset, resultLimit);
    }

    PlaylistResultSet getCategoryPlaylists(String categoryName, BrowseCategory category, int offset, int resultLimit) throws TidalException {
        return api.getCategoryPlaylists(categoryName, category, offset, resultLimit);
    }

    TrackResultSet getTracksSorted(SortOrder order, TidalSortField field, SortDirectionEnum dir, int offset, int resultLimit) throws TidalException {
        return api.getTracksSorted(order, field, dir, offset, resultLimit);
    }

    /**
     * Note the order here: limit comes before offset, unlike the artist and album queries above.
     */
    PlaylistResultSet getPlaylistsFiltered(SortOrder order, PlaylistSortField field, SortDirectionEnum dir, int resultLimit, int offset) throws TidalException {
        return api.getPlaylistsFiltered(order, field, dir, resultLimit, offset);
    }

    PlaylistResultSet getPlaylistsSorted(SortOrder order, PlaylistSortField field, int resultLimit, int offset) throws TidalException {
        return api.getPlaylistsSorted(order, field, resultLimit, offset);
    }

    String getPlaylistUrl(String uuid, int start, int length, String region) throws TidalException {
        return api.getPlaylistUrl(uuid, start, length, region);
    }

    Playlist getPlaylist(String uuid) throws TidalException {
        return api.getPlaylist(uuid);
    }

    Track getTrack(int trackId) throws TidalException {
        return api.getTrack(trackId);
    }

    String getTrackUrl(long trackId, String audioQuality, String soundQuality) throws TidalException {
        return api.getTrackUrl(trackId, audioQuality, soundQuality);
    }

    TrackResultSet getRecentTracks(int limit, int offset, int scope) throws TidalException {
        return api.getRecentTracks(limit, offset, scope);
    }

    boolean checkFavoriteTrack(long id) throws TidalException {
        return api.checkFavoriteTrack(id);
    }

    boolean checkFavoriteAlbum(long id) throws TidalException {
        return api.checkFavoriteAlbum(id);
    }

    boolean checkFavoritePlaylist(String uuid, String region) throws TidalException {
        return api.checkFavoritePlaylist(uuid, region);
    }

    boolean checkFavoriteArtist(long id) throws TidalException {
        return api.checkFavoriteArtist(id);
    }

    boolean checkFavoriteVideo(long id) throws TidalException {
        return api.checkFavoriteVideo(id);
    }

    boolean checkFavoriteFolder(String folderId) throws TidalException {
        return api.checkFavoriteFolder(folderId);
    }

    boolean checkFavoriteUser(long userId) throws TidalException {
        return api.checkFavoriteUser(userId);
    }

    boolean checkFavoriteVideoId(int videoId) throws TidalException {
        return api.checkFavoriteVideoId(videoId);
    }

    boolean checkFavoriteTrackId(int trackId) throws TidalException {
        return api.checkFavoriteTrackId(trackId);
    }

    boolean isFavoritePlaylist(String uuid) throws TidalException {
        return api.isFavoritePlaylist(uuid);
    }

    String addPlaylistEntry(String playlistId, String eTag, int id, String region) throws TidalException {
        return api.addPlaylistEntry(playlistId, eTag, id, region);
    }

    String createPlaylist(String name, String description, String region) throws TidalException {
        return api.createPlaylist(name, description, region);
    }

    boolean deletePlaylistEntry(String playlistId, String eTag, String region) throws TidalException {
        return api.deletePlaylistEntry(playlistId, eTag, region);
    }

    ArtistResultSet searchArtists(String query, int limit, int scope) throws TidalException {
        return api.searchArtists(query, limit, scope);
    }

    AlbumResultSet searchAlbums(String query, int limit, int scope) throws TidalException {
        return api.searchAlbums(query, limit, scope);
    }

    TrackResultSet searchTracks(String query, int limit, int scope) throws TidalException {
        return api.searchTracks(query, limit, scope);
    }

    TrackResultSet searchTracksSorted(String query, SortOrder order, TidalSortField field, int limit, int offset) throws TidalException {
        return api.searchTracksSorted(query, order, field, limit, offset);
    }

    PlaylistResultSet searchPlaylists(String query, int limit, int scope) throws TidalException {
        return api.searchPlaylists(query, limit, scope);
    }

    /**
     * Called by onLogin with offset 0 and limit 20 for each of the three browse categories.
     */
    GenreResultSet getGenres(BrowseCategory browseCategory, int offset, int limit) throws TidalException {
        return api.getGenres(browseCategory, offset, limit);
    }

    MixResultSet getMixes(String region) throws TidalException {
        return api.getMixes(region);
    }

    MixTrackResultSet getMixTracks(String mixId, String region) throws TidalException {
        return api.getMixTracks(mixId, region);
    }

    boolean checkFavoriteGenre(long id) throws TidalException {
        return api.checkFavoriteGenre(id);
    }

    boolean checkFavoriteMix(String uuid) throws TidalException {
        return api.checkFavoriteMix(uuid);
    }

    Playlist getPlaylistByPath(String path, String region) throws TidalException {
        return api.getPlaylistByPath(path, region);
    }

    /**
     * Passes the import flag and match header through as plain strings; the API builds the
     * request.
     */
    String createPlaylistFromQuery(String searchQuery, String ifNoneMatch, String importPlaylist, String region) throws TidalException {
        return api.createPlaylistFromQuery(searchQuery, ifNoneMatch, importPlaylist, region);
    }

    String getShortUrl(String url, int expiration, String region) throws TidalException {
        return api.getShortUrl(url, expiration, region);
    }
}
