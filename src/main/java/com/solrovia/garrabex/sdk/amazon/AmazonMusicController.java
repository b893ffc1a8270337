package com.solrovia.garrabex.sdk.amazon;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.Region;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.ErrorType;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.ProgressCallback;
import com.solrovia.garrabex.sdk.player.StreamFormat;
import com.solrovia.garrabex.sdk.player.UserLoginNotifier;

import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.DatagramSocketClient;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.json.JSONException;
import org.json.JSONObject;

class AmazonMusicController extends UserLoginNotifier implements PlayerErrorListener, PlayerEventListener,
        ProgressCallback, ZoneEventListener, TrackChecker {

    /**
     * Scopes passed on every authorize and getToken call, so interactive login, silent login and
     * fresh-token refresh all ask for the same grant.
     */
    private static final String[] SCOPES = {"amazon_music:access", "profile"};

    /**
     * The mode of the current Amazon playback: playRadio sets AMAZON_RADIO, playFromList sets
     * AMAZON_TRACK, and the player-error refresh copies the failing source into it.
     * onProgressChanged drops updates for any other source, and setRepeatMode acts only while it
     * is AMAZON_TRACK.
     */
    private MediaSource audioSource;
    /**
     * Cached streaming quality. getStreamingQuality fills it lazily from encrypted preferences;
     * setting it to null, as clearStreamingQualityHolder does, forces a reload on the next read.
     */
    private StreamingQualityEnum streamingQuality;

    /**
     * The browsed chunk used for radio playback. trackIndex indexes into it, and a re-browse of an
     * expired or changed track replaces it, keeping the same index.
     */
    private ArrayList<TrackInstance> trackInstances;
    /**
     * Snapshot of the play queue's current index. getQueueIndex reads the queue directly rather
     * than this field.
     */
    private int queueIndex;
    /**
     * Consecutive failed start attempts. playTrack resets it on success, and canSkip stops
     * playback once it reaches 10, which bounds the recursive skip chains.
     */
    private int skipCount;
    private boolean paused;
    /**
     * Set when the player reports an underrun past position 3 while a track is playing. The next
     * progress update clears it and reports a START with reason BUFFER_UNDER_FLOW.
     */
    private boolean bufferUnderrun;
    /**
     * Last position from onProgressChanged, in milliseconds. Stop and start reports and rateTrack
     * multiply it by 1000 to get microseconds.
     */
    private long playbackPositionMs;
    /**
     * URL and content type of the last track handed to the player. getPresetType matches a URL
     * against the first value to choose HLS or DASH delivery.
     */
    private Pair<String, String> presetPair;
    /**
     * Token last given to the native client. A null value means logged out: goToNextOrPrevious and
     * playNextInstance then refuse to move, and reauthenticate returns false.
     */
    private String accessToken;
    /**
     * Email from the profile callback. getUsername reads it only when preferences is null;
     * otherwise the stored preference wins.
     */
    private String username;
    private SharedPreferences preferences;
    private Context context;
    private Playable playable;
    /**
     * The track the player is treated as playing. Its collector is the target of every stop and
     * start report, and its path and label are the container re-browsed on refreshes.
     */
    private TrackInstance nowPlayingInstance;
    /**
     * Set by validateMetadata after a successful playSource and promoted to nowPlayingInstance
     * when the player reports PLAY_STARTED, so reports keep going to the old track until the new
     * one really starts.
     */
    private TrackInstance pendingInstance;
    private PlayerFacade playerController;
    private AmazonConstants.EndpointType configType;
    /**
     * Redirect locations already followed in the current browse chain. browse stops following
     * redirects when one repeats and clears the list once a chain ends. It is created in
     * initContext, so browse needs that call to have run.
     */
    private ArrayList<String> redirectLocations;
    /**
     * Label of the container last started by playFromList. fetchNextTracks uses it as the browse
     * title.
     */
    private String containerName;
    private AmazonAuthorizationManager authManager;
    /**
     * Zone of the last successful start. getController falls back to the default zone while it is
     * null.
     */
    private ZoneId zone;
    /**
     * The shuffle flag last sent to the player. isShuffleActive also requires a now-playing track,
     * so it reports false while nothing plays.
     */
    private boolean shuffleEnabled;
    /**
     * Reason code to use for the next PLAY_STARTED report. Advance, seek and select paths set it
     * just before or after the player starts.
     */
    private int lastEventReason;
    /**
     * Counter for the wait on player readiness after a failed report. It is a field shared by all
     * report threads and is reset to 0 after each wait.
     */
    private int retryCount;
    /**
     * Written by FreshTokenCallback and polled by waitForFreshToken. RETRY_FOR_FRESH_TOKEN_ENUM
     * means a request is still outstanding.
     */
    private TokenState tokenState;
    private String configUrl;
    /**
     * Position of the current track in trackInstances for radio, or in queueList for queue
     * playback. It is -1 after stopPlayback or logout.
     */
    private int trackIndex;
    /**
     * Track instances behind the queue in AMAZON_TRACK mode. seekTo rebuilds the queue entries
     * from it when no refresh is needed.
     */
    private List<TrackInstance> queueList;

    /**
     * Receives the outcome of the interactive authorize flow started by setAuthListener.
     */
    private AmazonAuthCallback authListener;
    /**
     * Receives the outcome of the silent token request started by setLoginListener, and of profile
     * lookups.
     */
    private AmazonAuthCallback loginListener;
    /**
     * A load that can still be cancelled. cancelPendingLoad calls onCancel but keeps the
     * reference; releaseCancelable and clearState call onCancel and drop it.
     */
    private AmazonListener cancelable;

    /**
     * Last browsed chunk description. Its next and previous pointers drive radio paging in
     * nextInstance and previousInstance, and browseWithRetry replaces it whenever a browse returns
     * a chunk.
     */
    private TrackContainerChunkDescription trackChunkDescription;
    /**
     * Container name and ID of the current playback. It is passed as the container of every play
     * call and stamped on queue entries; it is null after stopPlayback or clearState.
     */
    private ContainerInfo playbackSession;

    /**
     * Local database of playback reports that are kept until the server accepts them, and of
     * search terms. It is opened in initContext and closed in finalize.
     */
    private PlaybackReportingStore eventStore;
    /**
     * Serializes playback transitions. Java monitors are reentrant, so nested paths such as
     * goToNextOrPrevious calling goToPreviousTrack, or playInstance recursing into
     * playNextInstance, take it again on the same thread without blocking.
     */
    private final Object playbackLock = new Object();
    /**
     * Guards rating reads and writes. rateTrack holds it while calling playNextInstance, which
     * then takes playbackLock, so that path acquires ratingLock first and playbackLock second.
     */
    private final Object ratingLock = new Object();
    /**
     * Native client that performs browse, rating, playback reporting and token calls against the
     * endpoint chosen by getApiEndpoint.
     */
    private final AmazonMusicClient nativeClient = new AmazonMusicClient();
    /**
     * Shared queue for AMAZON_TRACK playback. It is built with this controller as its
     * TrackChecker, so starting a queued entry runs back through checkFormat or validateMetadata.
     */
    private final GarraBexPlayQueue playQueue = new GarraBexPlayQueue("Amazon", this);
    /**
     * Runs on the main looper. Only a message carrying access_token_expired_error_message does
     * anything: it logs out and, while a context is set, broadcasts the
     * launch_access_token_expired action through LocalBroadcastManager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && msg.getData() != null &&
                    msg.getData().containsKey("access_token_expired_error_message")) {
                try {
                    // Runs on the main looper, taking playbackLock inside logout. Any failure is
                    // printed and the broadcast is still sent.
                    logout();
                } catch (AmazonException e) {
                    e.printStackTrace();
                }
                if (context != null) {
                    Intent intentAmazonLoginBroadcast = new Intent();
                    intentAmazonLoginBroadcast.setAction("com.solrovia.garrabex.sdk.amazon.launch_access_token_expired");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentAmazonLoginBroadcast);
                }
            }
        }
    };
    /**
     * NTP client used by currentTimestamp to get a network time for report and rating timestamps;
     * clearSession closes it.
     */
    private final NTPUDPClient httpClient = new NTPUDPClient();

    /**
     * Private so the instance can only come from SingletonHolder. Each NTP request may wait up to
     * 10 seconds. If the socket cannot open, the error is printed and construction still
     * completes.
     */
    private AmazonMusicController() {
        httpClient.setDefaultTimeout(10000);
        try {
            httpClient.open();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Provides access to the singleton instance of the AmazonMusicController.
     *
     * @return The singleton instance of the AmazonMusicController.
     */
    static synchronized AmazonMusicController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Closes the playback report store when the instance is collected.
     *
     * @throws Throwable The encountered exception.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        PlaybackReportingStore store = eventStore;
        if (store != null) {
            store.close();
            eventStore = null;
        }
    }

    @Override
    protected Context getContext() {
        return context;
    }

    /**
     * These four ZoneEventListener methods delegate to playerController, which initContext
     * assigns, so they need initContext to have run. Each maps to a differently named facade call,
     * so check the facade call rather than the method name.
     */
    @Override
    public void reset(ZoneId zoneId) {
        playerController.releaseZone(zoneId);
    }

    @Override
    public void prepare(ZoneId zoneId) {
        playerController.disconnect(zoneId);
    }

    @Override
    public void release(ZoneId zoneId) {
        playerController.clearPlayback(zoneId);
    }

    @Override
    public int getStatus(ZoneId zoneId) {
        return playerController.getPosition(zoneId);
    }

    @Override
    public void onZoneEvent(ControllerEvent event, String zoneName, ZoneId zoneId) {
        if (zoneId != getController()) {
            return;
        }

        switch (event) {
            case STATE_PAIRED:
            case LINK_ATTEMPT_COMPLETE:
            case LINKED_DEVICE_TAKE_OVER:
            case UNLINK_ATTEMPT_COMPLETE:
            case COMMUNICATION_LOST:
            case POWER_OFF:
                new StringBuilder().append(" AMAZON stateChanged = ").append(event);
                reportPrimaryDevice();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isAvailable(ZoneId zoneId) {
        return playerController.isPlaying(zoneId)
                || playerController.isPaused(zoneId);
    }

    @Override
    public void onPlayerEvent(ZoneId zoneId, MediaSource mediaSource, PlayerEvent playerEvent) {
        if (mediaSource != MediaSource.AMAZON_TRACK
                && mediaSource != MediaSource.AMAZON_RADIO) {
            return;
        }

        switch (playerEvent) {
            case PLAY_STARTED:
                // validateMetadata defers the now-playing switch until here, so the START below is
                // reported against the track that actually began.
                if (pendingInstance != null) {
                    setNowPlayingInstance(pendingInstance);
                    pendingInstance = null;
                }

                if (getNowPlayingInstance() != null) {
                    int reportEventReason;
                    // lastEventReason values from 0 to 16 are reported as they are; anything else
                    // falls back to USER_SELECT_TRACK. For example, a value of USER_SEEK set by
                    // seekTo is reported as the start reason.
                    if (getRatingValue() >= 0 && getRatingValue() <= 16) {
                        reportEventReason = getRatingValue();
                    } else {
                        reportEventReason = PlaybackReason.USER_SELECT_TRACK.getValue();
                    }
                    reportPlaybackEvent(PlaybackEventType.START.getValue(), reportEventReason,
                            getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
                }
                break;

            case PAUSED:
                if (getNowPlayingInstance() != null) {
                    reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_PAUSE.getValue(),
                            getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
                }
                break;

            case EXTERNAL_PAUSE:
                if (getNowPlayingInstance() != null) {
                    reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.SYSTEM_PAUSE.getValue(),
                            getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
                }
                break;

            case RESUMED:
                if (getNowPlayingInstance() != null) {
                    reportPlaybackEvent(PlaybackEventType.START.getValue(), PlaybackReason.RESUME.getValue(),
                            getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
                }
                break;

            case PLAYER_BUFFER_UNDERRUN:
                // Underruns at position 3 or below are ignored. Later ones only set a flag; the
                // resulting START is sent from onProgressChanged once playback moves again.
                if (getNowPlayingInstance() != null
                        && PlayerFacade.getInstance().getPosition(zoneId) > 3) {
                    bufferUnderrun = true;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(ZoneId zone, MediaSource source, long position, long duration) {
        if (source != audioSource) {
            return;
        }

        playbackPositionMs = position;
        if (bufferUnderrun && getNowPlayingInstance() != null) {
            bufferUnderrun = false;
            reportPlaybackEvent(PlaybackEventType.START.getValue(), PlaybackReason.BUFFER_UNDER_FLOW.getValue(),
                    getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
        }
    }

    @Override
    public CheckResult checkFormat(SongInfo songInfo, ZoneId zoneId) {
        setPlayerState(true, zoneId);
        notifyStop(zoneId);
        notifyStart(zoneId);

        AmazonMetaData trackInfo = (AmazonMetaData) songInfo;
        TrackDefinition trackDefinition = toTrackDefinition(trackInfo);
        TrackInstance trackInstance = new TrackInstance(trackDefinition, "");

        if ((PlayerFacade.getInstance().isPlaying(zoneId)
                || PlayerFacade.getInstance().isPaused(zoneId))
                && (PlayerFacade.getInstance().getAudioSource(zoneId) == MediaSource.AMAZON_TRACK
                || PlayerFacade.getInstance().getAudioSource(zoneId) == MediaSource.AMAZON_RADIO)
                && getNowPlayingInstance() != null) {
            reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_STOP.getValue(),
                    getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
        }

        SongInfo songToPlay = songInfo;
        // The expiry check uses a definition built from the queue entry's own audioExpires. When
        // it has expired, the whole container is browsed again, the queue is replaced, and the
        // entry with the same track tag is played from the refreshed queue. If no entry has that
        // tag, the original entry is played.
        if (isTrackExpired(toTrackDefinition(trackInfo))) {
            if (!rateAndPlay(trackInfo)) {
                return CheckResult.INVALID_METADATA;
            }

            for (int j = 0; j < playQueue.getPlayQueue().size(); j++) {
                AmazonMetaData item = (AmazonMetaData) playQueue.getPlayQueue().get(j);
                if (item.getTrackTag() != null && item.getTrackTag().equals(trackInfo.getTrackTag())) {
                    songToPlay = item;
                    break;
                }
            }
        }

        presetPair = Pair.create(songToPlay.getSongURI(), songToPlay.getContentType());
        PlaybackError playbackError = playerController.play(songToPlay.getSongURI(), songToPlay.getContainerName(),
                songToPlay.getContainerId(), getUsername(), songToPlay.getSongName(), songToPlay.getArtistName(),
                songToPlay.getAlbumName(), songToPlay.getAlbumArtURI(), MediaSource.AMAZON_TRACK, songToPlay.getExtra(),
                zoneId, getStreamingQuality().ordinal());

        if (playbackError == PlaybackError.NO_ERROR) {
            // On success the now-playing instance switches at once, unlike validateMetadata, which
            // waits for PLAY_STARTED.
            setNowPlayingInstance(trackInstance);
            setQueueIndex(playQueue.getCurrentIndex());
            setTrackIndex(playQueue.getCurrentIndex());
            ContainerInfo containerInfo = new ContainerInfo(songToPlay.getContainerName(), songToPlay.getContainerId(), songToPlay.getAlbumArtURI());
            containerInfo.setLabel(trackDefinition.getLabel());
            setPlaybackSession(containerInfo);
        }
        return toCheckResult(playbackError);
    }

    @Override
    public CheckResult validateMetadata(SongInfo songInfo, ZoneId zoneId) {
        setPlayerState(true, zoneId);
        notifyStop(zoneId);
        notifyStart(zoneId);

        AmazonMetaData trackInfo = (AmazonMetaData) songInfo;
        TrackDefinition trackDefinition = toTrackDefinition(trackInfo);
        TrackInstance trackInstance = new TrackInstance(trackDefinition, "");
        trackInstance.setPlaybackEventCollector(getNowPlayingInstance().getPlaybackEventCollector());

        if (isTrackExpired(toTrackDefinition(trackInfo))) {
            if (!rateAndPlay(trackInfo)) {
                return CheckResult.UNSUPPORTED;
            }

            // After a refresh, a song whose track tag is absent from the new queue yields
            // INVALID_METADATA instead of playing the old entry. Entries in the refreshed queue
            // need a non-null track tag here.
            int index = -1;
            for (int j = 0; j < playQueue.getPlayQueue().size(); j++) {
                AmazonMetaData item = (AmazonMetaData) playQueue.getPlayQueue().get(j);
                if (item.getTrackTag().equals(trackInfo.getTrackTag())) {
                    index = j;
                    songInfo = item;
                    break;
                }
            }

            if (index == -1) {
                return CheckResult.INVALID_METADATA;
            }
        }

        presetPair = Pair.create(songInfo.getSongURI(), songInfo.getContentType());
        PlayerFacade facade = playerController;
        PlaybackError cRes = facade.playSource(songInfo, zoneId, facade.getAudioSource(zoneId));

        if (cRes == PlaybackError.NO_ERROR) {
            setPendingInstance(trackInstance);
            setQueueIndex(playQueue.getCurrentIndex());
            setTrackIndex(playQueue.getCurrentIndex());
            ContainerInfo containerInfo = new ContainerInfo(songInfo.getContainerName(), songInfo.getContainerId(), songInfo.getAlbumArtURI());
            containerInfo.setLabel(trackDefinition.getLabel());
            setPlaybackSession(containerInfo);
        }
        return toCheckResult(cRes);
    }

    @Override
    public boolean isValid(ZoneId zoneId) {
        return (playerController.getAudioSource(zoneId) == MediaSource.AMAZON_TRACK);
    }

    @Override
    public boolean isSupported(ZoneId zoneId) {
        return playerController.isReady(zoneId);
    }

    /**
     * Produces a UTC timestamp in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z', which isTrackExpired
     * parses and reports send. Servers from ntpServers are asked in order and the first answer
     * wins. If every request fails with an IOException, the device clock is used, so the result is
     * never null.
     */
    private String currentTimestamp() {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
        String timestampStr = null;

        // Asks the NTP servers in turn and falls back to the device clock.
        for (int i = 0; i < ntpServers().length && timestampStr == null; i++) {
            try {
                InetAddress inetAddress = InetAddress.getByName(ntpServers()[i]);
                long timestamp = httpClient.getTime(inetAddress).getMessage().getTransmitTimeStamp().getTime();
                timestampStr = formatter.format(new Date(timestamp));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return timestampStr == null ? formatter.format(new Date()) : timestampStr;
    }

    private void setPlaybackSession(ContainerInfo playbackSession) {
        this.playbackSession = playbackSession;
    }

    public void setQueueIndex(int queueIndex) {
        this.queueIndex = queueIndex;
    }

    public ContainerInfo getPlaybackSession() {
        return playbackSession;
    }

    /**
     * Initializes the controller and the Amazon authorization manager.
     *
     * @param context Application Context.
     */
    void initContext(Context context) throws AmazonException {
        GarraBexController.getInstance().trackEvent(AnalyticsEvent.AMAZON_MUSIC.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel());
        sendDeviceCommand(GarraBexController.getInstance().getDefaultZone());
        playerController = PlayerFacade.getInstance();
        if (this.context == null && context != null) {
            this.context = context;
            authManager = new AmazonAuthorizationManager(this.context, Bundle.EMPTY);
            // Sets the authorization region before any token call made with the new manager.
            updateLocale();
            if (preferences == null)
                preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            nativeClient.initialize(getApiEndpoint(), getStreamingQuality().ordinal());
            GarraBexController.getInstance().addZoneEventListener(this);
            // The native client calls waitForFreshToken when it needs a new token; that call
            // blocks its caller for up to about five seconds.
            nativeClient.setTokenRefresher(this::waitForFreshToken);
            if (eventStore == null) {
                eventStore = new PlaybackReportingStore(this.context);
                eventStore.openDatabase();
            }
            redirectLocations = new ArrayList<>();
        }
        // Runs on every call and can throw AmazonException out of initContext.
        setAcceptLanguage();
    }

    public GarraBexPlayQueue getPlayQueue() {
        return playQueue;
    }

    TrackInstance getNowPlayingInstance() {
        return nowPlayingInstance;
    }

    private void setNowPlayingInstance(TrackInstance trackInstance) {
        this.nowPlayingInstance = trackInstance;
    }

    private void setPendingInstance(TrackInstance trackInstance) {
        this.pendingInstance = trackInstance;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    boolean isPaused() {
        return paused;
    }

    /**
     * Sets the listener for Login/Logout.
     *
     * @param loginListener AmazonAuthCallback.
     */
    void setLoginListener(AmazonAuthCallback loginListener) {
        this.loginListener = loginListener;
        // Silent token request; LoginTokenCallback and then ProfileCallback report to
        // loginListener. authManager exists only after initContext.
        authManager.getToken(SCOPES, new LoginTokenCallback());
    }

    void setAuthListener(AmazonAuthCallback authListener) {
        // Starts the interactive authorize flow, whose results reach authListener through
        // AuthTokenCallback.
        this.authListener = authListener;
        initialize();
    }

    void setStreamingQuality(StreamingQualityEnum streamingQuality) {
        // Persists the ordinal as a string, updates the native client and the cache, then, if an
        // Amazon source is playing on the saved zone, calls seekTo so the current track restarts
        // at the same position and picks up the new quality.
        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
        encryptedPrefs.putString("amazon_streaming_quality", String.valueOf(streamingQuality.ordinal()));
        nativeClient.setStreamingQuality(streamingQuality.ordinal());
        this.streamingQuality = streamingQuality;
        MediaSource audioContentSource = PlayerFacade.getInstance().getAudioSource(zone);

        if (zone != null && PlayerFacade.getInstance().isPlaying(zone) &&
                (audioContentSource == MediaSource.AMAZON_TRACK || audioContentSource == MediaSource.AMAZON_RADIO)) {
            seekTo(audioSource, zone);
        }
    }

    /**
     * Resolution order: the cached value; otherwise the stored ordinal, defaulting to STANDARD
     * when nothing is stored; otherwise HD when there is no context yet. For example, a stored "0"
     * yields StreamingQualityEnum.fromValue(0) and is cached.
     */
    StreamingQualityEnum getStreamingQuality() {
        if (streamingQuality == null && context != null) {
            EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
            streamingQuality = StreamingQualityEnum.fromValue(Integer.valueOf(encryptedPrefs.getString("amazon_streaming_quality",
                    String.valueOf(StreamingQualityEnum.STANDARD.ordinal()))));
        } else if (streamingQuality == null) {
            streamingQuality = StreamingQualityEnum.HD;
        }
        return streamingQuality;
    }

    /**
     * Stores the endpoint choice and persists it through saveConfig. The native client reads the
     * saved endpoint only when it is initialized again, through reinitialize or a first-time
     * initContext.
     */
    void selectConfig(AmazonConstants.EndpointType configType, String configUrl) {
        this.configType = configType;
        this.configUrl = configUrl;
        new StringBuilder().append("GarraBexAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! Selected ConfigType ").append(this.configType);
        saveConfig(configType, configUrl);
    }

    /**
     * Stores the two values as a search term on a new thread so the database write does not block
     * the caller. Without a report store nothing happens.
     */
    void uploadDetails(final String detailOne, final String detailTwo) {
        if (eventStore != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    eventStore.addSearchTerm(detailOne, detailTwo);
                }
            }).start();
        }
    }

    /**
     * Deletes the stored search history for the given key, if a report store exists.
     */
    void notifyProfile(String profileString) {
        PlaybackReportingStore store = eventStore;
        if (store != null) {
            store.deleteSearchHistoryForUser(profileString);
        }
    }

    /**
     * Returns the search history stored for the key, or null when no report store exists.
     */
    List getStoredReports(String key) {
        PlaybackReportingStore store = eventStore;
        if (store != null) {
            return store.getSearchHistory(key);
        }
        return null;
    }

    /**
     * Advances the radio index held in i and returns the instance there. At the last index of the
     * chunk with a next pointer, it browses the next chunk, built from the now-playing path and
     * the pointer's chunk, and sets i to the pointer's index within that chunk. Otherwise it adds
     * one. For example, with five instances, i=2 becomes 3, and i=4 loads the next chunk. Past the
     * end without a next pointer, the list lookup throws, and playNextInstance's catch turns that
     * into false.
     */
    private TrackInstance nextInstance(AtomicInteger i) throws AmazonException {
        if (trackInstances.size() - 1 == i.get() && hasNextTrack()) {
            TrackPointer trackPointer = trackChunkDescription.getNextTrackPointer();
            i.set(trackPointer.getIndexWithinChunk());
            AtomicReference<String> titleStr = new AtomicReference<>();
            String path = AmazonPathUtils.appendPaths2(getNowPlayingInstance().getTrackDefinition().getPath(), trackPointer.getChunk(), titleStr);
            String title = titleStr.get();
            try {
                new StringBuilder().append("GarraBexAmazonSingleton -  AMAZON FINAL PATH  = ").append(path);
                BrowseSuperSet browseSuperSet = browseWithRetry(path, title, false);
                if (browseSuperSet != null && hasTrackInstances(browseSuperSet)) {
                    trackInstances = toTrackList(browseSuperSet);
                }
            } catch (AmazonException e) {
                e.printStackTrace();
                // An authentication failure posts the expiry message to the main-thread handler,
                // which logs out and broadcasts, and the exception is still rethrown to the
                // caller.
                if (e.getErrorEnum() == AmazonResult.GARRABEX_AMAZON_AUTHENTICATION_REQUIRED) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("access_token_expired_error_message", "");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                throw e;
            }
        } else {
            i.set(i.incrementAndGet());
        }
        TrackInstance instance = trackInstances.get(i.get());
        TrackDefinition definition;
        if (instance != null) {
            definition = instance.getTrackDefinition();
            // An expired stream or a quality change re-browses the track's own container and takes
            // the instance at the same index from the fresh list, assuming the order did not
            // change.
            if (definition != null && (isTrackExpired(definition) || isStreamingQualityChanged(definition))) {
                BrowseSuperSet browseSuperSet = browseWithRetry(definition.getPath(), definition.getLabel(), false);
                if (browseSuperSet != null && hasTrackInstances(browseSuperSet)) {
                    trackInstances = toTrackList(browseSuperSet);
                    instance = trackInstances.get(i.get());
                }
            }
            return instance;
        }
        return null;
    }

    private boolean hasNextTrack() {
        return (trackChunkDescription != null
                && trackChunkDescription.getNextTrackPointer() != null);
    }

    /**
     * Steps the radio index back by one. Below 0 with a previous pointer, it browses the previous
     * chunk and sets i to the pointer's index; if that browse returns tracks, the index is added
     * to the chunk size, so negative pointer indexes count from the end. For example, pointer
     * index -1 and a 20-track chunk give 19. Unlike nextInstance, only expiry triggers a refresh
     * of the chosen instance.
     */
    private TrackInstance previousInstance(AtomicInteger i) throws AmazonException {
        i.set(i.decrementAndGet());
        if (i.get() < 0 && hasPrevTrack()) {
            TrackPointer trackPointer = trackChunkDescription.getPrevTrackPointer();
            i.set(trackPointer.getIndexWithinChunk());
            AtomicReference<String> titleStr = new AtomicReference<>();
            String path = AmazonPathUtils.appendPaths2(getNowPlayingInstance().getTrackDefinition().getPath(), trackPointer.getChunk(), titleStr);
            String title = titleStr.get();
            try {
                new StringBuilder().append("GarraBexAmazonSingleton -  AMAZON FINAL PATH  = ").append(path);
                BrowseSuperSet bs = browseWithRetry(path, title, false);
                if (bs != null && hasTrackInstances(bs)) {
                    trackInstances = toTrackList(bs);
                    i.set(trackInstances.size() + i.get());
                }
            } catch (AmazonException e) {
                e.printStackTrace();
                if (e.getErrorEnum() == AmazonResult.GARRABEX_AMAZON_AUTHENTICATION_REQUIRED) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("access_token_expired_error_message", "");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                throw e;
            }
        }
        TrackInstance instance = trackInstances.get(i.get());
        TrackDefinition definition;
        if (instance != null) {
            definition = instance.getTrackDefinition();
            if (definition != null && isTrackExpired(definition)) {
                BrowseSuperSet browseSuperSet = browseWithRetry(definition.getPath(), definition.getLabel(), false);
                if (browseSuperSet != null && hasTrackInstances(browseSuperSet)) {
                    trackInstances = toTrackList(browseSuperSet);
                    instance = trackInstances.get(i.get());
                }
            }
            return instance;
        }
        return null;
    }

    private boolean hasPrevTrack() {
        return (trackChunkDescription != null
                && trackChunkDescription.getPrevTrackPointer() != null);
    }

    RepeatMode getRepeatMode() {
        return playQueue.getRepeatMode();
    }

    private int getRatingValue() {
        // Returns lastEventReason.
        return lastEventReason;
    }

    boolean isShuffleActive() {
        return hasNowPlaying() && shuffleEnabled;
    }

    void setShuffle(boolean val) {
        // Turning shuffle on while repeat-one is set moves repeat to all. Together with
        // cycleRepeatMode, which drops shuffle when entering repeat-one, these two paths keep
        // shuffle and repeat-one from being on together.
        playQueue.setShuffle(val);
        setQueueIndex(playQueue.getCurrentIndex());
        if (val && playQueue.getRepeatMode() == RepeatMode.REPEAT_ONE)
            playQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
        shuffleEnabled = val;
        PlayerFacade.getInstance().setShuffle(MediaSource.AMAZON_TRACK, shuffleEnabled);
    }

    synchronized void setRepeatMode(RepeatMode repeatMode) {
        // Repeat changes apply only in AMAZON_TRACK mode; calls in radio mode leave queue and
        // player unchanged.
        if (audioSource == MediaSource.AMAZON_TRACK) {
            playQueue.setRepeatMode(repeatMode);
            playerController.setRepeatMode(MediaSource.AMAZON_TRACK, repeatMode);
        }
    }

    /**
     * Restarts the current item. For AMAZON_TRACK the queue replays its current entry under
     * playbackLock. For AMAZON_RADIO with a session, the player's current song is streamed again
     * with its own stored quality. Anything else returns false.
     */
    boolean playSource(MediaSource source, ZoneId zoneId, boolean userInitiated) {
        if (source == MediaSource.AMAZON_TRACK) {
            CheckResult result;
            synchronized (playbackLock) {
                result = playQueue.goToCurrentTrack(userInitiated, zoneId);
            }
            return result == CheckResult.NO_ERROR;
        }
        if (source == MediaSource.AMAZON_RADIO && getPlaybackSession() != null) {
            PlayerFacade playerController = PlayerFacade.getInstance();
            SongInfo songInfo = playerController.getCurrentSong(zoneId);
            if (songInfo != null) {
                return (PlaybackError.NO_ERROR == playerController.playStream(songInfo.getSongURI(), songInfo.getContainerName(), songInfo
                        .getContainerId(), songInfo.getUserName(), songInfo.getSongName(), songInfo.getArtistName(), songInfo
                        .getAlbumName(), songInfo.getAlbumArtURI(), source, zoneId, songInfo.getStreamingQuality()));
            }
        }
        return false;
    }

    /**
     * Reports a backward STOP, then asks the queue for the previous entry. At the start of the
     * queue it restarts from the last entry, but the method still returns false there because the
     * result stays END_OF_PLAY_QUEUE. Only a NO_ERROR move sets USER_ADVANCE_BACKWARD as the next
     * start reason.
     */
    private boolean goToPreviousTrack(ZoneId zone) {
        CheckResult result;
        synchronized (playbackLock) {
            if (getNowPlayingInstance() != null) {
                reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_ADVANCE_BACKWARD_STOP.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
            }
            result = playQueue.goToPreviousTrack(zone);
            new StringBuilder().append("GarraBexAmazonSingleton - goToPreviousTrack: ").append(result);

            if (result == CheckResult.END_OF_PLAY_QUEUE) {
                playQueue.startPlayQueueFromIndex(playQueue.getPlayQueue().size() - 1, zone);
            } else if (result == CheckResult.NO_ERROR) {
                setLastEventReason(PlaybackReason.USER_ADVANCE_BACKWARD.getValue());
            }
        }
        return result == CheckResult.NO_ERROR;
    }

    boolean hasNowPlaying() {
        return nowPlayingInstance != null;
    }

    MediaSource getAudioSource() {
        return audioSource;
    }

    /**
     * Reads the login flag that saveLoginState writes; false without a context.
     */
    boolean isLoggedIn() {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean("com.solrovia.garrabex.sdk.amazon.login_status", false);
        }
        return false;
    }

    /**
     * Cycles OFF to ALL, ALL to ONE, and ONE to OFF. Entering ONE turns shuffle off when it is
     * active.
     */
    synchronized void cycleRepeatMode() {
        RepeatMode mode = getRepeatMode();
        switch (mode) {
            case REPEAT_OFF:
                playQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                playQueue.setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_ALL:
                playQueue.setRepeatMode(RepeatMode.REPEAT_ONE);
                if (isShuffleActive()) {
                    toggleShuffle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used for gapless advance on AMAZON_TRACK only. It reports a STOP with
     * USER_ADVANCE_BACKWARD_STOP for the current track and, if the queue moves, marks the next
     * start as AUTO_ADVANCE.
     */
    boolean goToNextGapless(MediaSource mediaSource, ZoneId zoneId) {
        boolean result = false;
        synchronized (playbackLock) {
            if (MediaSource.AMAZON_TRACK != mediaSource) {
                return false;
            }
            if (getNowPlayingInstance() != null) {
                reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_ADVANCE_BACKWARD_STOP.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
            }
            CheckResult cRes = playQueue.goToNextGaplessTrack(zoneId);

            new StringBuilder().append("AMAZON - goToNextGaplessTrack: ").append(cRes);

            if (cRes == CheckResult.NO_ERROR) {
                setLastEventReason(PlaybackReason.AUTO_ADVANCE.getValue());
            }

            result = cRes == CheckResult.NO_ERROR;
        }
        return result;
    }

    /**
     * Needs a token. In AMAZON_TRACK mode it always goes to the previous queue entry, whatever
     * goingToPrevious says. Otherwise it works on radio chunks: previousInstance when going back,
     * or the now-playing instance at the current index when not, then hands the result to
     * playAtIndex. Any exception becomes false.
     */
    boolean goToNextOrPrevious(boolean goingToPrevious, ZoneId zone) {
        synchronized (playbackLock) {
            if (accessToken == null) {
                return false;
            }
            if (audioSource == MediaSource.AMAZON_TRACK) {
                return goToPreviousTrack(zone);
            }
            try {
                AtomicInteger i = new AtomicInteger(getTrackIndex());
                TrackInstance instance;
                if (goingToPrevious) {
                    try {
                        instance = previousInstance(i);
                    } catch (AmazonException e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    instance = getNowPlayingInstance();
                }
                if (instance == null) {
                    return false;
                }
                return playAtIndex(i.get(), instance, zone);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Reports a STOP for the current track, advances the queue, and on success marks the next
     * start as USER_ADVANCE or AUTO_ADVANCE depending on userInitiated.
     */
    private boolean goToNextTrack(boolean userInitiated, ZoneId zone) {
        CheckResult result;
        synchronized (playbackLock) {
            if (getNowPlayingInstance() != null) {
                reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_ADVANCE_BACKWARD_STOP.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
            }

            result = playQueue.goToNextTrack(userInitiated, zone);

            new StringBuilder().append("GarraBexAmazonSingleton - goToNextTrack: ").append(result);

            if (result == CheckResult.NO_ERROR) {
                setLastEventReason(userInitiated ? PlaybackReason.USER_ADVANCE.getValue() : PlaybackReason.AUTO_ADVANCE.getValue());
            }
        }
        return result == CheckResult.NO_ERROR;
    }

    /**
     * Needs a token. AMAZON_TRACK advances through the queue; other sources step the radio index
     * with nextInstance. An AmazonException from paging stops playback. A null instance counts as
     * a skip and retries with userInitiated false until canSkip refuses at 10 skips; any other
     * exception returns false.
     */
    boolean playNextInstance(MediaSource source, boolean userInitiated, ZoneId zone) {
        synchronized (playbackLock) {
            if (accessToken == null) {
                return false;
            } else if (source == MediaSource.AMAZON_TRACK) {
                return goToNextTrack(userInitiated, zone);
            }

            try {
                AtomicInteger i = new AtomicInteger(getTrackIndex());
                TrackInstance instance;
                try {
                    instance = nextInstance(i);
                } catch (AmazonException e) {
                    e.printStackTrace();
                    setPlayerState(false, zone);
                    return false;
                }
                if (instance != null) {
                    return playInstance(source, i.get(), instance, userInitiated, zone);
                }
                incrementSkipCount();
                if (!canSkip(zone)) {
                    return false;
                }
                return playNextInstance(source, false, zone);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Re-runs native client setup with the saved endpoint and current quality. Any failure becomes
     * a RuntimeException without the original cause.
     */
    void reinitialize() {
        try {
            nativeClient.initialize(getApiEndpoint(), getStreamingQuality().ordinal());
        } catch (Exception e) {
            throw new RuntimeException("Failed to Re-initialize Amazon Music SDK");
        }
    }

    /**
     * Drops the token and closes the NTP socket if it is open; preferences and the login flag are
     * left alone.
     */
    private void clearSession() {
        accessToken = null;
        DatagramSocketClient ntpClient = httpClient;
        if (ntpClient != null && ntpClient.isOpen()) {
            httpClient.close();
        }
    }

    /**
     * Releases the shared player facade, if one exists.
     */
    void release() {
        PlayerFacade playerController = PlayerFacade.getInstance();
        if (playerController != null) {
            playerController.release();
        }
    }

    /**
     * Elapsed playback time from the facade, or 0 when there is none.
     */
    long getPlaybackTime() {
        PlayerFacade playerController = PlayerFacade.getInstance();
        return playerController != null ? playerController.getPlaybackTime() : 0L;
    }

    /**
     * Restarts the current Amazon track and seeks back to the position it had, so a new stream URL
     * or quality takes effect. With a fresh URL and an unchanged quality, queue entries are
     * rebuilt from queueList; otherwise the container is browsed again. Radio then replaces
     * trackInstances and keeps the instance, and queue mode replaces queueList and picks the entry
     * at trackIndex. Browse failures return false.
     */
    boolean seekTo(MediaSource source, ZoneId zoneId) {
        synchronized (playbackLock) {
            TrackInstance nowPlayingInstance = getNowPlayingInstance();
            boolean result = false;
            if (nowPlayingInstance != null && (source == MediaSource.AMAZON_RADIO || source == MediaSource.AMAZON_TRACK)) {
                TrackInstance instance = getNowPlayingInstance();
                TrackDefinition t = instance.getTrackDefinition();
                ArrayList queue = new ArrayList<>();
                try {
                    // isStreamingQualityChanged clears the native cache as a side effect whenever
                    // the qualities differ.
                    if (!isStreamingQualityChanged(t) && !isTrackExpired(t)) {
                        if (queueList != null) {
                            appendTrackInfos(t, queue, new ArrayList<>(queueList));
                        }
                    } else {
                        BrowseSuperSet bs = browseWithRetry(t.getPath(), t.getLabel(), false);
                        if (bs != null && hasTrackInstances(bs)) {
                            ArrayList<TrackInstance> list = toTrackList(bs);
                            if (source == MediaSource.AMAZON_RADIO) {
                                trackInstances = list;
                            } else {
                                setQueueList(list);
                                appendTrackInfos(t, queue, list);
                                instance = list.get(getTrackIndex());
                            }
                            t = instance.getTrackDefinition();
                        }
                    }
                } catch (AmazonException e) {
                    e.printStackTrace();
                    return false;
                }

                // Read before the restart, so the seek below returns to where the listener was; on
                // success the next start is reported as USER_SEEK.
                int position = PlayerFacade.getInstance().getPosition(zoneId);
                if (t != null && source == MediaSource.AMAZON_RADIO) {
                    if (playTrack(instance, getContainerNameOrEmpty(), getContainerIdOrEmpty(), source, zoneId) == PlaybackError.NO_ERROR) {
                        result = true;
                    }
                } else {
                    if (CheckResult.NO_ERROR == playQueue.startTracksFromIndex(queue, playQueue.getCurrentIndex(), zoneId)) {
                        result = true;
                    }
                }

                if (result) {
                    resetSkipCount();
                    setZone(zoneId);
                    PlayerFacade.getInstance().seekTo(position, zoneId);
                    setLastEventReason(PlaybackReason.USER_SEEK.getValue());
                }
            }
            return result;
        }
    }

    /**
     * Plays one radio instance. The current track is first reported stopped with USER_ADVANCE_STOP
     * or FINISH; on success the now-playing instance, index and start reason are updated. A failed
     * start counts a skip and advances again through playNextInstance; that mutual recursion ends
     * when canSkip refuses at 10.
     */
    private boolean playInstance(MediaSource source, int index, TrackInstance instance, boolean userInitiated, ZoneId zone) {
        TrackDefinition trackDef = instance.getTrackDefinition();
        if (trackDef != null) {
            try {
                if (getNowPlayingInstance() != null) {
                    PlaybackReason reason = userInitiated ? PlaybackReason.USER_ADVANCE_STOP : PlaybackReason.FINISH;
                    reportPlaybackEvent(PlaybackEventType.STOP.getValue(), reason.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
                }

                PlaybackError checkRes = playTrack(instance, getContainerNameOrEmpty(), getContainerIdOrEmpty(), audioSource, zone);
                if (checkRes == PlaybackError.NO_ERROR) {
                    setNowPlayingInstance(instance);
                    setTrackIndex(index);
                    setLastEventReason(userInitiated ? PlaybackReason.USER_ADVANCE.getValue() : PlaybackReason.AUTO_ADVANCE.getValue());
                    return true;
                }
                incrementSkipCount();
                return canSkip(zone) && playNextInstance(source, userInitiated, zone);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Plays a radio instance reached by stepping backward. The length check passes when the
     * definition is null or the duration is at least 10 seconds in whole seconds; 9500 ms gives 9
     * and takes the skip path at the bottom. A null definition passes the check but then falls
     * through to false.
     */
    private boolean playAtIndex(int index, TrackInstance instance, ZoneId zone) {
        setTrackIndex(index);
        if (instance != null && (instance.getTrackDefinition() == null
                || instance.getTrackDefinition().getDuration() / 1000 >= 10)) {
            try {
                if (instance.getTrackDefinition() != null) {
                    TrackDefinition t = instance.getTrackDefinition();
                    // The refresh browses the now-playing track's container rather than the
                    // instance's and then takes the entry at index, so both must share a
                    // container.
                    if (isTrackExpired(t) || isStreamingQualityChanged(t)) {
                        BrowseSuperSet bs = browseWithRetry(getNowPlayingInstance().getTrackDefinition().getPath(), getNowPlayingInstance().getTrackDefinition().getLabel(), false);
                        if (bs != null && hasTrackInstances(bs)) {
                            ArrayList<TrackInstance> list = toTrackList(bs);
                            setQueueList(list);
                            instance = list.get(index);
                        }
                    }
                    if (getNowPlayingInstance() != null) {
                        reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_ADVANCE_BACKWARD_STOP.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
                    }

                    PlaybackError checkRes = playTrack(instance, getContainerNameOrEmpty(), getContainerIdOrEmpty(), audioSource, zone);
                    if (checkRes == PlaybackError.NO_ERROR) {
                        setNowPlayingInstance(instance);
                        setLastEventReason(PlaybackReason.USER_ADVANCE_BACKWARD.getValue());
                        return true;
                    }
                    incrementSkipCount();
                    // At index 0 without repeat-all, a failed start sends command 9932692 to the
                    // player and gives up instead of stepping back further; otherwise it steps
                    // back again while canSkip allows. Exceptions anywhere above are swallowed and
                    // return false.
                    if (index == 0 && getRepeatMode() != RepeatMode.REPEAT_ALL) {
                        PlayerFacade.getInstance().sendCommand(zone, 9932692);
                        return false;
                    }
                    if (canSkip(zone)) {
                        return goToNextOrPrevious(true, zone);
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
        incrementSkipCount();
        // A too-short track at index 0 with no previous chunk and no repeat-all stops there in the
        // same way. Otherwise the skip continues backward.
        if (index == 0 && !hasPrevTrack() && getRepeatMode() != RepeatMode.REPEAT_ALL) {
            PlayerFacade.getInstance().sendCommand(zone, 9932692);
            return false;
        }
        setTrackIndex(index);
        return canSkip(zone) && goToNextOrPrevious(true, zone);
    }

    /**
     * Starts one track on the player: a null instance or definition gives INVALID_URL. Before
     * playing, it sends the device command, registers as source controller and records presetPair
     * for getPresetType. The image comes from imageInfo, else imageUrl, else "". A failed start
     * clears the underrun flag; a successful start resets the skip count.
     */
    PlaybackError playTrack(TrackInstance t, String containerNameStr, String browsePathStr, MediaSource source, ZoneId zone) {
        if (t == null || t.getTrackDefinition() == null) {
            return PlaybackError.INVALID_URL;
        }

        sendDeviceCommand(zone);
        TrackDefinition trackDef = t.getTrackDefinition();
        setPlayerState(true, zone);
        String url = trackDef.getAudioUri();
        String trackName = trackDef.getTitle();
        presetPair = Pair.create(url, trackDef.getAudioContentType());
        ImageInfo imageInfo = trackDef.getImageInfo();
        String imageURL = imageInfo != null ? imageInfo.getUri()
                : trackDef.getImageUrl() != null ? trackDef.getImageUrl() : "";
        String artistName = trackDef.getArtistName();
        String albumName = trackDef.getAlbumName();

        PlaybackError result = PlayerFacade.getInstance().play(url, containerNameStr, browsePathStr, getUsername(), trackName, artistName, albumName, imageURL, source, buildExtraString(source, t, browsePathStr), zone, getStreamingQuality().ordinal());
        if (result != PlaybackError.NO_ERROR) {
            bufferUnderrun = false;
            return result;
        }
        resetSkipCount();
        return PlaybackError.NO_ERROR;
    }

    /**
     * Exact, case-sensitive matching: the two mpegurl types give HLS, dash+xml gives DASH, and
     * anything else gives UNKNOWN. The mime must not be null.
     */
    private StreamFormat mimeToDeliveryType(String mime) {
        if (!mime.equals("application/x-mpegurl") && !mime.equals("application/vnd.apple.mpegurl")) {
            return mime.equals("application/dash+xml") ? StreamFormat.DASH : StreamFormat.UNKNOWN;
        } else {
            return StreamFormat.HLS;
        }
    }

    /**
     * Only the URL of the last started track has a known type: if url equals presetPair's first
     * value and its second value is set, that content type decides HLS or DASH; any other URL
     * gives UNKNOWN.
     */
    StreamFormat getPresetType(String url) {
        StreamFormat deliveryType = StreamFormat.UNKNOWN;
        if (presetPair != null) {
            new StringBuilder().append(" Preset : Pair_Value = ").append(presetPair.first).append(" URL = ").append(url)
                    .append("  Pair_Second = ").append(presetPair.second);
            String first = presetPair.first;
            if (first != null && first.equals(url)) {
                String second = presetPair.second;
                if (second != null) {
                    return mimeToDeliveryType(second);
                }
            }
        }
        return deliveryType;
    }

    /**
     * Forwards the dash-joined device ID string built by reportPrimaryDevice to the native client.
     */
    boolean setMacAddress(String macAddress) throws AmazonException {
        new StringBuilder().append(" AMAZON Set Mac Addr = ").append(macAddress);
        return nativeClient.setMacAddress(macAddress);
    }

    TrackRatingResponse rateTrack(ThumbsRating rating, TrackInstance trackInstance) {
        TrackRatingResponse trackRatingResponse;
        synchronized (ratingLock) {
            // The current position in milliseconds times 1000 gives microseconds; for example,
            // 42000 ms is sent as "42000000".
            long timestamp = playbackPositionMs * 1000L;
            String path = trackInstance.getTrackDefinition().getPath() + trackInstance.getTrackDefinition().getRatingUri();
            new StringBuilder().append("GarraBexAmazonSingleton -  AMAZON PATH FOR RATING = ").append(path);

            try {
                trackRatingResponse = nativeClient.rateTrack(rating.ordinal(), "" + timestamp, currentTimestamp(), path);
            } catch (AmazonException e) {
                // A failed rating request leaves the ratings as they were.
                trackRatingResponse = null;
            }

            // On success the rating is copied to the now-playing definition when the track tags
            // match, and to the equal entry in trackInstances. The tag comparison needs a non-null
            // now-playing instance. If the server asks to skip, playback advances as a user
            // action.
            if (trackRatingResponse != null) {
                new StringBuilder().append(" AMAZON trackRatingResponse = ").append(trackRatingResponse.getShouldSkip());
                if (trackInstance.getTrackDefinition().getTrackTag().equals(nowPlayingInstance.getTrackDefinition().getTrackTag())) {
                    getNowPlayingInstance().getTrackDefinition().setThumbRating(rating.getValue());
                }
                if (trackInstances != null && trackInstances.contains(trackInstance)) {
                    trackInstances.get(trackInstances.indexOf(trackInstance)).getTrackDefinition().setThumbRating(rating.getValue());
                }
                if (trackRatingResponse.getShouldSkip()) {
                    playNextInstance(audioSource, true, getController());
                }
            }
        }
        return trackRatingResponse;
    }

    /**
     * Case-insensitive tag comparison against the now-playing track. The rating must be set on
     * that definition.
     */
    boolean isThumbedDown(String trackTag) {
        return getNowPlayingInstance() != null
                && getNowPlayingInstance().getTrackDefinition() != null
                && getNowPlayingInstance().getTrackDefinition().getTrackTag().equalsIgnoreCase(trackTag)
                && getNowPlayingInstance().getTrackDefinition().getThumbRating().equalsIgnoreCase(ThumbsRating.THUMBS_DOWN.getValue());
    }

    /**
     * True when the now-playing track has a rating URI and is already rated thumbs down.
     */
    boolean canThumbDown() {
        synchronized (ratingLock) {
            return nowPlayingInstance != null && nowPlayingInstance.getTrackDefinition() != null
                    && nowPlayingInstance.getTrackDefinition().getRatingUri() != null
                    && isThumbedDown(nowPlayingInstance.getTrackDefinition().getTrackTag());
        }
    }

    boolean isThumbedUp(String trackTag) {
        return getNowPlayingInstance() != null
                && getNowPlayingInstance().getTrackDefinition() != null
                && getNowPlayingInstance().getTrackDefinition().getTrackTag().equalsIgnoreCase(trackTag)
                && getNowPlayingInstance().getTrackDefinition().getThumbRating().equalsIgnoreCase(ThumbsRating.THUMBS_UP.getValue());
    }

    /**
     * True when the now-playing track has a rating URI and is already rated thumbs up.
     */
    boolean canThumbUp() {
        synchronized (ratingLock) {
            return nowPlayingInstance != null && nowPlayingInstance.getTrackDefinition() != null
                    && nowPlayingInstance.getTrackDefinition().getRatingUri() != null
                    && isThumbedUp(nowPlayingInstance.getTrackDefinition().getTrackTag());
        }
    }

    synchronized void toggleShuffle() {
        // isShuffleActive is false while nothing plays, so with no current track this always turns
        // shuffle on.
        setShuffle(!isShuffleActive());
    }

    PlaybackResult getNextControlState(MediaSource source, boolean userInitiated) {
        // For a user-initiated step in AMAZON_TRACK mode, returns config at the last entry unless
        // repeat-all is on with more than one entry. For example, size 5 at index 4: repeat off
        // gives config, repeat all gives queue; size 1 gives config even with repeat all.
        if (source == MediaSource.AMAZON_TRACK && userInitiated) {
            int size = playQueue.getActivePlayQueue().size();
            return playQueue.getCurrentIndex() == size - 1 && (getRepeatMode() != RepeatMode.REPEAT_ALL || size == 1)
                    ? PlayerComponents.config : PlayerComponents.queue;
        }
        return PlayerComponents.queue;
    }

    PlaybackResult getPreviousControlState(MediaSource source) {
        // Radio gives registry at trackIndex 0 and queue otherwise. AMAZON_TRACK gives registry at
        // queue index 0 unless repeat-all is on with more than one entry. Every other source gives
        // queue.
        if (source == MediaSource.AMAZON_RADIO) {
            return new AtomicInteger(getTrackIndex()).get() != 0 ? PlayerComponents.queue
                    : PlayerComponents.registry;
        }
        if (source == MediaSource.AMAZON_TRACK) {
            return playQueue.getCurrentIndex() == 0 && (getRepeatMode() != RepeatMode.REPEAT_ALL || playQueue.getActivePlayQueue().size() == 1)
                    ? PlayerComponents.registry : PlayerComponents.queue;
        }
        return PlayerComponents.queue;
    }

    PlaybackError playRadio(Playable playable, ZoneId zone, ContainerInfo containerData) throws AmazonException {
        synchronized (playbackLock) {
            // A null playable returns NO_ERROR without touching playback.
            if (playable == null) {
                return PlaybackError.NO_ERROR;
            }
            int track = playable.getNaturalTrackPointer().getIndexWithinChunk();
            BrowseSuperSet bs = browseForPlayable(playable);
            // && binds tighter than ||, so playback proceeds when there is no server error, or
            // when both its brief and its error string are empty. Any other server error goes to
            // AmazonErrorNotifier.
            if (bs.getServerError() == null || bs.getServerError().getBrief().length() <= 0
                    && bs.getServerError().getErrorString().length() <= 0) {
                if (bs.getTrackChunkDesc().getTrackInstances() == null) {
                    AmazonException exception = new AmazonException();
                    exception.setErrorEnum(AmazonResult.GARRABEX_AMAZON_BROWSE_REQUEST_FAILED);
                    throw exception;
                }
                List<TrackInstance> arr = Arrays.asList(bs.getTrackChunkDesc().getTrackInstances().getInstanceList());
                // A negative pointer index counts from the end: -1 in a 10-track chunk selects
                // index 9. An index still at or beyond the size throws.
                if (track < 0) {
                    track += arr.size();
                }
                if (track >= arr.size()) {
                    AmazonException exception = new AmazonException();
                    exception.setErrorEnum(AmazonResult.GARRABEX_AMAZON_BROWSE_REQUEST_FAILED);
                    throw exception;
                }
                TrackInstance instance = arr.get(track);
                TrackDefinition t = instance.getTrackDefinition();
                new StringBuilder().append("GarraBexAmazonSingleton - AMAZON NowPlaying : track duration is <= 10 ")
                        .append(t.getDuration() / 1000);
                // Tracks of 10 whole seconds or less are refused unless the duration is -1. For
                // example, 10999 ms gives 10 and is refused, and 11000 ms gives 11 and plays.
                if (t.getDuration() != -1 && t.getDuration() / 1000 <= 10) {
                    return PlaybackError.FILE_SIZE_TOO_SMALL;
                }
                String url = t.getAudioUri();
                if (url == null && t.getError() != null) {
                    AmazonErrorNotifier.getInstance().notifyError(t.getError(), zone);
                    return PlaybackError.ERROR_IN_CHECKTYPE;
                }
                if (url != null) {
                    new StringBuilder()
                            .append("GarraBexAmazonSingleton - AMAZON NowPlaying after getTrackPlaybackDetails : Track TAG = ")
                            .append(t.getTrackTag()).append(" Title = ").append(t.getTitle()).append(" Url = ").append(url)
                            .append(" and ArtistName = ").append(t.getArtistName()).append("Album Name = ")
                            .append(t.getAlbumName()).append(" AudioContentType = ").append(t.getAudioContentType());
                    // The progress listener is removed and added again, and a USER_STOP is
                    // reported for any Amazon track still playing or paused, before the new track
                    // starts.
                    setPlayerState(true, zone);
                    notifyStop(zone);
                    notifyStart(zone);
                    if ((PlayerFacade.getInstance().isPlaying(zone) || PlayerFacade.getInstance().isPaused(zone))
                            && (PlayerFacade.getInstance().getAudioSource(zone) == MediaSource.AMAZON_TRACK
                            || PlayerFacade.getInstance().getAudioSource(zone) == MediaSource.AMAZON_RADIO)
                            && getNowPlayingInstance() != null) {
                        reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_STOP.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
                    }
                    String chunkTitle = bs.getTrackChunkDesc() != null ? bs.getTrackChunkDesc().getTitle() : null;
                    String browsePath = getBrowsePath(playable);
                    PlaybackError checkRes = playTrack(instance, chunkTitle, browsePath, MediaSource.AMAZON_RADIO, zone);
                    if (checkRes == PlaybackError.NO_ERROR) {
                        // A successful start switches to radio mode: the browsed chunk becomes
                        // current, its title and browse path become the session container,
                        // trackIndex is set to 0 and trackInstances to the whole chunk, queueList
                        // is cleared, and repeat and shuffle are both turned off.
                        audioSource = MediaSource.AMAZON_RADIO;
                        trackChunkDescription = bs.getTrackChunkDesc();
                        containerData.setName(trackChunkDescription.getTitle());
                        containerData.setId(browsePath);
                        setPlaybackSession(containerData);
                        resetSkipCount();
                        setTrackIndex(0);
                        setPlayable(playable);
                        setQueueList(null);
                        trackInstances = new ArrayList<>(arr);
                        setNowPlayingInstance(instance);
                        playQueue.setRepeatMode(RepeatMode.REPEAT_OFF);
                        playerController.setRepeatMode(MediaSource.AMAZON_TRACK, RepeatMode.REPEAT_OFF);
                        setShuffle(false);
                        setZone(zone);
                        int selectTrackReason = PlaybackReason.USER_SELECT_TRACK.getValue();
                        // The next PLAY_STARTED reports USER_SELECT_PLAYABLE when the track is
                        // flagged as a not-playable event, and USER_SELECT_TRACK otherwise.
                        setLastEventReason(t.isNotPlayableEvent() ? PlaybackReason.USER_SELECT_PLAYABLE.getValue() : selectTrackReason);
                        return checkRes;
                    }
                    new StringBuilder().append("GarraBexAmazonSingleton -   AMAZON NowPlaying :  CHECK TYPE ERROR  = ").append(checkRes);
                    return checkRes;
                }
                return PlaybackError.INVALID_URL;
            }
            AmazonErrorNotifier.getInstance().notifyError(bs.getServerError(), zone);
            return PlaybackError.ERROR_IN_CHECKTYPE;
        }
    }

    /**
     * Starts queue playback of a playable's chunk. Pending loads are cancelled first. If the
     * playable's own stream has expired, its container is browsed again and the playable with the
     * same self value from that result is used. If the same track, by tag and title, is already
     * playing or paused from the same container ID on AMAZON_TRACK, it returns NO_ERROR without
     * restarting.
     */
    PlaybackError playFromList(ArrayList queue, Playable playable, ZoneId zone, boolean bIsShuffleNeeded, ContainerInfo containerData) throws AmazonException {
        synchronized (playbackLock) {
            if (playable == null) {
                return PlaybackError.NO_ERROR;
            }

            cancelPendingLoad();
            TrackDefinition trackDef = playable.getTrackDefinition();

            if (trackDef != null) {
                if (trackDef.getAudioUri() == null && trackDef.getError() != null) {
                    AmazonErrorNotifier.getInstance().notifyError(trackDef.getError(), zone);
                    return PlaybackError.ERROR_IN_CHECKTYPE;
                }
                String currentTrackTag = trackDef.getTrackTag();
                String currentTrackName = trackDef.getTitle();
                if (isTrackExpired(trackDef)) {
                    String containerPath = trackDef.getPath();
                    String containerLabel = trackDef.getLabel();
                    clearCache();
                    BrowseSuperSet bs = browseWithRetry(containerPath, containerLabel, false);

                    if (bs != null) {
                        NavigationNodeDescription bND = bs.getNodeDescription();
                        if (bND != null) {
                            ItemDescription[] itemsList = bND.getItems().getItemsList();
                            if (itemsList != null) {
                                for (ItemDescription item : itemsList) {
                                    if (item != null && item.getPlayable() != null && item.getPlayable().getSelf() != null && item.getPlayable().getSelf().equals(playable.getSelf())) {
                                        playable = item.getPlayable();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                new StringBuilder().append("GarraBexAmazonSingleton - AMAZON NowPlaying : Track TAG = ")
                        .append(currentTrackTag).append(" Title = ").append(currentTrackName);
                // Already playing the same track from the same container.
                if (getNowPlayingInstance() != null && getNowPlayingInstance().getTrackDefinition().getTrackTag() != null
                        && getNowPlayingInstance().getTrackDefinition().getTrackTag().equals(currentTrackTag)
                        && getNowPlayingInstance().getTrackDefinition().getTitle() != null
                        && getNowPlayingInstance().getTrackDefinition().getTitle().equals(currentTrackName)
                        && (PlayerFacade.getInstance().isPlaying(zone)
                        || PlayerFacade.getInstance().isPaused(zone))
                        && PlayerFacade.getInstance().getAudioSource(zone) == MediaSource.AMAZON_TRACK
                        && getContainerIdOrEmpty().equals(containerData.getId())) {
                    new StringBuilder()
                            .append("GarraBexAmazonSingleton - AMAZON NowPlaying :  Track already playing bIsShuffleNeeded = ")
                            .append(containerData.getId());
                    return PlaybackError.NO_ERROR;
                }
            }
            ArrayList<TrackInstance> list = new ArrayList<>();
            // The chunk is browsed before validation; shuffle is set early and applied again after
            // the queue starts, so it also covers the new entries.
            BrowseSuperSet bs = browseForPlayable(playable);
            int track = playable.getNaturalTrackPointer().getIndexWithinChunk();
            setShuffle(bIsShuffleNeeded);

            if (playable.getTrackDefinition() == null) {
                AmazonException exception = new AmazonException();
                exception.setErrorEnum(AmazonResult.GARRABEX_AMAZON_BROWSE_REQUEST_FAILED);
                throw exception;
            }

            if (playable.getTrackDefinition().getError() != null
                    && (playable.getTrackDefinition().getError().getBrief().length() > 0
                    || playable.getTrackDefinition().getError().getErrorString().length() > 0)) {
                AmazonErrorNotifier.getInstance().notifyError(playable.getTrackDefinition().getError(), zone);
                return PlaybackError.ERROR_IN_CHECKTYPE;
            }
            List<TrackInstance> arr = Arrays.asList(bs.getTrackChunkDesc().getTrackInstances().getInstanceList());
            // Same index and duration rules as playRadio: negative pointer indexes count from the
            // end, out-of-range indexes throw, and known durations of 10 whole seconds or less
            // give FILE_SIZE_TOO_SMALL.
            if (track < 0) {
                track = track + arr.size();
            }
            if (track >= arr.size()) {
                AmazonException exception = new AmazonException();
                exception.setErrorEnum(AmazonResult.GARRABEX_AMAZON_BROWSE_REQUEST_FAILED);
                throw exception;
            }
            TrackInstance instance = arr.get(track);
            TrackDefinition t = instance.getTrackDefinition();
            new StringBuilder().append("GarraBexAmazonSingleton - AMAZON NowPlaying : track duration is <= 10 ")
                    .append(t.getDuration() / 1000);
            if (t.getDuration() != -1 && t.getDuration() / 1000 <= 10) {
                return PlaybackError.FILE_SIZE_TOO_SMALL;
            }
            String url = t.getAudioUri();
            if (url == null && t.getError() != null) {
                AmazonErrorNotifier.getInstance().notifyError(t.getError(), zone);
                return PlaybackError.ERROR_IN_CHECKTYPE;
            }
            if (url != null) {
                new StringBuilder()
                        .append("GarraBexAmazonSingleton - AMAZON NowPlaying after getTrackPlaybackDetails : Track TAG = ")
                        .append(t.getTrackTag()).append(" Title = ").append(t.getTitle()).append(" Url = ").append(url)
                        .append(" and ArtistName = ").append(t.getArtistName()).append("Album Name = ")
                        .append(t.getAlbumName()).append(" AudioContentType = ").append(t.getAudioContentType());
                setPlayerState(true, zone);
                notifyStop(zone);
                notifyStart(zone);
                if ((PlayerFacade.getInstance().isPlaying(zone)
                        || PlayerFacade.getInstance().isPaused(zone))
                        && (PlayerFacade.getInstance().getAudioSource(zone) == MediaSource.AMAZON_TRACK
                        || PlayerFacade.getInstance().getAudioSource(zone) == MediaSource.AMAZON_RADIO)
                        && getNowPlayingInstance() != null) {
                    reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_STOP.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
                }

                // Every chunk instance with a definition becomes a queue entry stamped with the
                // container ID and name, and the queue starts at the pointer's index. The
                // CheckResult is mapped to PlaybackError by ordinal.
                List trackInfoList = toTrackInfoList(arr, containerData.getId(), containerData.getName());
                presetPair = Pair.create(t.getAudioUri(), t.getAudioContentType());

                PlaybackError checkRes = playError(playQueue.startTracks(trackInfoList, track, true, zone));

                if (checkRes == PlaybackError.NO_ERROR) {
                    if (bIsShuffleNeeded) {
                        setShuffle(true);
                    }

                    // On success, queue indexes, queueList, now-playing instance, playable,
                    // session label, containerName and zone are recorded, and audioSource switches
                    // to AMAZON_TRACK last.
                    setQueueIndex(playQueue.getCurrentIndex());
                    setTrackIndex(track);
                    setQueueList(arr);
                    setNowPlayingInstance(instance);

                    ContainerInfo containerInfo = containerData;

                    setPlayable(playable);
                    containerInfo.setLabel(playable.getTrackDefinition().getLabel());
                    containerName = containerInfo.getLabel();
                    setPlaybackSession(containerInfo);
                    new StringBuilder().append("GarraBexAmazonSingleton - AMAZON NowPlaying :  bIsShuffleNeeded = ")
                            .append(bIsShuffleNeeded);
                    setZone(zone);

                    int selectTrackReason = PlaybackReason.USER_SELECT_TRACK.getValue();
                    setLastEventReason(t.isNotPlayableEvent() ? PlaybackReason.USER_SELECT_PLAYABLE.getValue() : selectTrackReason);
                    audioSource = MediaSource.AMAZON_TRACK;
                    return checkRes;
                }
                new StringBuilder().append("GarraBexAmazonSingleton -   AMAZON NowPlaying :  CHECK TYPE ERROR  = ").append(checkRes);
                return checkRes;
            }
            return PlaybackError.INVALID_URL;
        }
    }

    private boolean hasNextPage(BrowseSuperSet bs) {
        // A next page exists when the node description has a non-blank next-page value.
        return (bs.getNodeDescription() != null && StringUtils.isNotBlank(bs.getNodeDescription().getNextPage()));
    }

    /**
     * Browses the container again and, if a further page exists, broadcasts fetch_next_tracks
     * carrying the container path joined with the next-page path. A browse error is printed and
     * nothing is broadcast. The browse also replaces trackChunkDescription when it returns a
     * chunk.
     */
    public void fetchNextTracks(String containerId) {
        AtomicReference<String> nextTrackPath = new AtomicReference<>();
        BrowseSuperSet bs;
        try {
            bs = browseWithRetry(containerId, containerName, false);
        } catch (AmazonException e) {
            e.printStackTrace();
            bs = null;
        }
        if (context != null && bs != null && hasNextPage(bs)) {
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction("com.solrovia.garrabex.amazon.fetch_next_tracks");
            intentBroadcast.putExtra("https://music-api.amazon.com/", AmazonPathUtils.appendPaths2(containerId, bs.getNodeDescription().getNextPage(), nextTrackPath));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadcast);
        }
    }

    public void appendFetchedTracks(Object result) {
        // Appends after the current last queue entry, using the session's container ID and name;
        // needs a playback session. A page without a track chunk adds nothing.
        if (result instanceof BrowseSuperSet && hasTrackInstances((BrowseSuperSet) result)) {
            // Instances without a definition are dropped by toTrackInfoList, so the page can add
            // fewer entries than it holds.
            List infos = toTrackInfoList(Arrays.asList(((BrowseSuperSet) result).getTrackChunkDesc().getTrackInstances().getInstanceList()),
                    playbackSession.getId(), playbackSession.getName());
            playQueue.addTracksToQueueFromIndex(infos, zone, playQueue.getPlayQueue().size() - 1);
        }
    }

    /**
     * Hands the stored token to the native client again; false when there is no token or the call
     * fails.
     */
    boolean reauthenticate() {
        if (accessToken != null) {
            try {
                return setAccessToken(accessToken);
            } catch (AmazonException e) {
                return false;
            }
        }
        return false;
    }

    private boolean setAccessToken(String token) throws AmazonException {
        new StringBuilder().append("GarraBexAmazonSingleton -  AccessToken : ").append(token);
        return nativeClient.setAccessToken(token);
    }

    /**
     * Only true does anything: a USER_INACTIVE stop is reported when an Amazon source is playing
     * or paused on the controller zone with a known track.
     */
    void notifyInactive(boolean inactive) {
        if (inactive) {
            ZoneId zone = getController();
            if ((PlayerFacade.getInstance().isPlaying(zone)
                    || PlayerFacade.getInstance().isPaused(zone))
                    && (PlayerFacade.getInstance().getAudioSource(zone) == MediaSource.AMAZON_TRACK
                    || PlayerFacade.getInstance().getAudioSource(zone) == MediaSource.AMAZON_RADIO)
                    && getNowPlayingInstance() != null) {
                reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.USER_INACTIVE.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
            }
        }
    }

    /**
     * If no Amazon track is active on the controller zone, state is cleared at once. Otherwise a
     * SYSTEM_STOP is reported with cleanup set, so clearState runs on the report thread after the
     * report attempt.
     */
    void shutdown() {
        ZoneId zoneId = getController();
        if (!PlayerFacade.getInstance().isPlaying(zoneId) && !PlayerFacade.getInstance().isPaused(zoneId)
                || PlayerFacade.getInstance().getAudioSource(zoneId) != MediaSource.AMAZON_TRACK
                && PlayerFacade.getInstance().getAudioSource(zoneId) != MediaSource.AMAZON_RADIO
                || getNowPlayingInstance() == null) {
            clearState();
        } else {
            reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.SYSTEM_STOP.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), true, playbackPositionMs);
        }
    }

    /**
     * Posted to the main looper and synchronized on the controller so it pairs with setCancelable;
     * the listener is cancelled once and then dropped.
     */
    private void releaseCancelable() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (AmazonMusicController.this) {
                    if (cancelable != null) {
                        cancelable.onCancel();
                        cancelable = null;
                    }
                }
            }
        });
    }

    synchronized void setCancelable(AmazonListener cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Compares the quality stamped on the definition at browse time with the current setting. A
     * mismatch also clears the native cache, so the re-browse that follows gets fresh data.
     */
    private boolean isStreamingQualityChanged(TrackDefinition t) {
        StreamingQualityEnum quality = getStreamingQuality();
        boolean changed = t.getStreamingQualityEnum() != quality;
        if (changed) {
            nativeClient.clearCache();
        }
        return changed;
    }

    /**
     * A track without audioExpires, or with an unparseable value, counts as not expired. Otherwise
     * the current time from currentTimestamp, which may be a network request, is compared with the
     * expiry, and only a time strictly after it counts. An expired track also clears the native
     * cache.
     */
    boolean isTrackExpired(TrackDefinition t) {
        boolean trackExpired = false;
        try {
            if (t.getAudioExpires() != null) {
                TimeZone timeZone = TimeZone.getTimeZone("GMT");
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                dateFormat.setTimeZone(timeZone);
                String getTimeStamp = currentTimestamp();
                new StringBuilder().append("GarraBexAmazonSingleton - AMAZON Track Expiry = ")
                        .append(dateFormat.parse(t.getAudioExpires())).append("  getTimeStamp = ")
                        .append(dateFormat.parse(getTimeStamp));
                new StringBuilder().append("GarraBexAmazonSingleton - AMAZON GET TIME ")
                        .append(dateFormat.parse(t.getAudioExpires()).getTime()).append("  getTimeStamp = ")
                        .append(dateFormat.parse(getTimeStamp).getTime());
                Date audioExpires = new Date(dateFormat.parse(t.getAudioExpires()).getTime());
                Date timestamp = new Date(dateFormat.parse(getTimeStamp).getTime());
                new StringBuilder()
                        .append("GarraBexAmazonSingleton - AMAZON COMPARE current UTC with TrackExpiry DATE = ")
                        .append(timestamp.compareTo(audioExpires));
                if (timestamp.compareTo(audioExpires) > 0) { // implies that current time is after the expiry time for the file
                    trackExpired = true;
                    nativeClient.clearCache();
                }
            }
        } catch (ParseException e) {
        }
        return trackExpired;
    }

    /**
     * True without a context, true when the login flag is set, and otherwise the native client's
     * view of its session.
     */
    boolean canLogin() {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean loginStatus = preferences.getBoolean("com.solrovia.garrabex.sdk.amazon.login_status", false);
            return loginStatus ? true : nativeClient.hasValidSession();
        }
        return true;
    }

    void clearCache() {
        nativeClient.clearCache();
    }

    /**
     * Runs under playbackLock. It reports a stop and unregisters from the player, drops the token
     * and NTP socket, clears quality, queue and index, clears authorization asynchronously, and
     * deletes every stored playback report, including unsent ones. It then sends a player command,
     * clears the login flag, saves the endpoint choice again if one was selected, and logs out the
     * native client. eventStore must exist.
     */
    void logout() throws AmazonException {
        synchronized (playbackLock) {
            releaseSessionState();
            clearSession();
            clearStreamingQualityHolder();
            playQueue.clearPlayQueue(null);
            setTrackIndex(-1);
            authManager.clearAuthorizationState(new APIListener() {
                @Override
                public void onError(AuthError error) {
                }

                @Override
                public void onSuccess(Bundle result) {
                    new StringBuilder().append("AMAZON : logout : SUCCESS clearing authorization state.").append(result);
                }
            });
            AmazonErrorNotifier.getInstance().clear();
            for (PlaybackReportEntry entry : (List<PlaybackReportEntry>) eventStore.getPlaybackReports()) {
                eventStore.deletePlaybackReport(entry);
            }
            ZoneId zone = getController();
            PlayerFacade.getInstance().sendCommand(zone, 9932692);
            saveLoginState(null);
            if (configType != null) {
                saveConfig(configType, configUrl);
            }
            nativeClient.logout();
        }
    }

    /**
     * Reports a SYSTEM_STOP when a known track is playing or paused and audioSource is an Amazon
     * source. It uses the controller's own audioSource, not the facade's. It always unregisters
     * from the default zone and releases the pending load on the main looper.
     */
    void releaseSessionState() {
        ZoneId zoneId = getController();
        PlayerFacade facade = PlayerFacade.getInstance();
        if (getNowPlayingInstance() != null && (facade.isPlaying(zoneId) || facade.isPaused(zoneId))) {
            if (audioSource == MediaSource.AMAZON_TRACK || audioSource == MediaSource.AMAZON_RADIO) {
                reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.SYSTEM_STOP.getValue(), getNowPlayingInstance().getPlaybackEventCollector(), false, playbackPositionMs);
            }
        }
        PlayerFacade.getInstance().unregister(this, GarraBexController.getInstance().getDefaultZone());
        releaseCancelable();
    }

    /**
     * The stored preference wins, defaulting to "". The in-memory username is used only while
     * preferences is null.
     */
    String getUsername() {
        if (preferences != null) {
            return preferences.getString("com.solrovia.garrabex.sdk.amazon.username", "");
        }
        return username;
    }

    /**
     * Cancels the pending load but keeps the reference, so a later releaseCancelable or clearState
     * cancels the same listener again.
     */
    private void cancelPendingLoad() {
        AmazonListener listener = cancelable;
        if (listener != null) {
            listener.onCancel();
        }
    }

    int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Reads the queue's live index rather than the queueIndex snapshot.
     */
    public int getQueueIndex() {
        return playQueue.getCurrentIndex();
    }

    private void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    private List<TrackInstance> getQueueList() {
        return queueList;
    }

    private void setQueueList(List<TrackInstance> queueList) {
        this.queueList = queueList;
    }

    Playable getPlayable() {
        return playable;
    }

    private void setPlayable(Playable playable) {
        this.playable = playable;
    }

    private void incrementSkipCount() {
        skipCount++;
    }

    private void resetSkipCount() {
        skipCount = 0;
    }

    /**
     * Fewer than 10 consecutive failures allow another attempt. At 10, setPlayerState(false) stops
     * playback and clears session, chunk and index, and the caller gets false. For example, the
     * tenth failed start ends a skip chain.
     */
    private boolean canSkip(ZoneId zone) {
        if (skipCount < 10) {
            return true;
        }
        setPlayerState(false, zone);
        return false;
    }

    private void setLastEventReason(int eventReason) {
        lastEventReason = eventReason;
    }

    /**
     * True only when the chunk description, its instances holder and the instance array are all
     * present, which every toTrackList call requires.
     */
    private boolean hasTrackInstances(BrowseSuperSet bs) {
        return bs.getTrackChunkDesc() != null &&
                bs.getTrackChunkDesc().getTrackInstances() != null &&
                bs.getTrackChunkDesc().getTrackInstances().getInstanceList() != null;
    }

    /**
     * Builds queue entries for each instance that has a definition, all tagged with the same
     * container ID and name.
     */
    private List toTrackInfoList(List<TrackInstance> instances, String browsePathStr, String containerName) {
        List trackInfos = new ArrayList<>();

        for (TrackInstance instance : instances) {
            TrackDefinition trackDef = instance.getTrackDefinition();
            if (trackDef != null) {
                trackInfos.add(buildTrackInfo(instance, trackDef, browsePathStr, containerName));
            }
        }
        return trackInfos;
    }

    /**
     * Overwrites every definition's label with the current track's label, which changes the shared
     * instances, then appends entries tagged with the playback session's ID and name.
     * playbackSession must be set.
     */
    private void appendTrackInfos(TrackDefinition currentTrackDef, List trackInfos, ArrayList<TrackInstance> instances) {
        for (int i = 0; i < instances.size(); i++) {
            TrackInstance instance = instances.get(i);
            TrackDefinition trackDef = instance.getTrackDefinition();
            if (trackDef != null) {
                trackDef.setLabel(currentTrackDef.getLabel());
                trackInfos.add(buildTrackInfo(instance, trackDef, playbackSession.getId(), playbackSession.getName()));
            }
        }
    }

    /**
     * Builds the JSON extra handed to the player: browseURI is the browse path when it is not
     * blank, otherwise the definition's path, plus label, collector and, when present, ratingURI.
     * Non-Amazon sources, a null instance or a null definition give null, as does a JSON error.
     */
    protected String buildExtraString(MediaSource audioContentSource, TrackInstance instance, String browsePathStr) {
        String extraString = null;
        if ((audioContentSource == MediaSource.AMAZON_RADIO
                || audioContentSource == MediaSource.AMAZON_TRACK)
                && instance != null) {
            try {
                if (instance.getTrackDefinition() != null) {
                    TrackDefinition trackDefinition = instance.getTrackDefinition();
                    JSONObject json = new JSONObject();
                    String playbackPath;
                    if (!StringUtils.isNotBlank(browsePathStr)) {
                        playbackPath = trackDefinition.getPath();
                    } else {
                        playbackPath = browsePathStr;
                    }
                    json.put("browseURI", playbackPath);
                    json.put("label", trackDefinition.getLabel());
                    json.put("playbackEventCollector", instance.getPlaybackEventCollector());
                    if (StringUtils.isNotBlank(trackDefinition.getRatingUri())) {
                        AtomicReference<String> title = new AtomicReference<>();
                        String path = AmazonPathUtils.appendPaths2(trackDefinition.getPath(), trackDefinition.getRatingUri(), title);
                        json.put("ratingURI", path);
                    }
                    extraString = json.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return extraString;
    }

    private ArrayList<TrackInstance> toTrackList(BrowseSuperSet bs) {
        // Copies into an ArrayList because Arrays.asList returns a fixed-size view of the array.
        return new ArrayList<>(Arrays.asList(bs.getTrackChunkDesc().getTrackInstances().getInstanceList()));
    }

    void setZone(ZoneId zone) {
        this.zone = zone;
    }

    /**
     * Callers run notifyStop before this, so any earlier registration is removed before this
     * controller is added as progress listener again.
     */
    private void notifyStart(ZoneId zone) {
        PlayerFacade.getInstance().addProgressListener(this, zone);
    }

    private void notifyStop(ZoneId zone) {
        PlayerFacade.getInstance().removeProgressListener(this, zone);
    }

    /**
     * Sends command 391748 with the AmazonPlayerAdapter instance attached; initContext and
     * playTrack send it before playback.
     */
    protected void sendDeviceCommand(ZoneId zone) {
        PlayerFacade.getInstance().sendCommand(zone, 391748, AmazonPlayerAdapter.getInstance());
    }

    /**
     * Browses the playable's browse path joined with its natural pointer's chunk, using the title
     * that appendPaths2 returns through titleStr. A playable or pointer that is null gives null.
     */
    protected BrowseSuperSet browseForPlayable(Playable playable) throws AmazonException {
        BrowseSuperSet bs;
        if (playable != null && playable.getNaturalTrackPointer() != null) {
            TrackPointer pointer = playable.getNaturalTrackPointer();
            AtomicReference<String> titleStr = new AtomicReference<>();
            bs = browse(AmazonPathUtils.appendPaths2(playable.getBrowsePath(), pointer.getChunk(), titleStr),
                    titleStr.get(), false, "");
        } else {
            bs = null;
        }
        return bs;
    }

    /**
     * Same path as browseForPlayable builds, without browsing; null when there is no natural
     * pointer.
     */
    protected String getBrowsePath(Playable playable) {
        String path;
        if (playable.getNaturalTrackPointer() != null) {
            TrackPointer pointer = playable.getNaturalTrackPointer();
            AtomicReference<String> titleStr = new AtomicReference<>();
            path = AmazonPathUtils.appendPaths2(playable.getBrowsePath(), pointer.getChunk(), titleStr);
        } else {
            path = null;
        }
        return path;
    }

    /**
     * True registers this controller as source controller for the zone; false stops playback
     * through stopPlayback.
     */
    private void setPlayerState(boolean playerAdapt, ZoneId zone) {
        if (!playerAdapt) {
            stopPlayback(zone);
        } else {
            PlayerFacade.getInstance().registerSourceController(this, zone);
        }
    }

    /**
     * Clears the stored quality and the cache so the next read falls back to defaults; without a
     * context nothing changes.
     */
    private void clearStreamingQualityHolder() {
        if (context != null) {
            EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
            encryptedPrefs.putString("amazon_streaming_quality", null);
            streamingQuality = null;
        }
    }

    private String getContainerNameOrEmpty() {
        ContainerInfo session = playbackSession;
        return session != null ? session.getName() : "";
    }

    String getContainerIdOrEmpty() {
        ContainerInfo session = playbackSession;
        return session != null ? session.getId() : "";
    }

    /**
     * Hands the player an empty preset for the current audioSource, clears queue list, session,
     * chunk and index, then sends the player command.
     */
    private void stopPlayback(ZoneId zone) {
        PlayerFacade.getInstance().playPresetAt(null, null, null, null, null, audioSource, zone, 0);
        if (getQueueList() != null) {
            setQueueList(null);
        }
        setPlaybackSession(null);
        trackChunkDescription = null;
        setTrackIndex(-1);
        PlayerFacade.getInstance().sendCommand(zone, 9932692);
    }

    /**
     * Wraps the native browse. A null path or title becomes "". A redirect appends its location to
     * the path and browses again, so path "a/" with location "b" continues at "a/b". A location
     * already seen in this chain ends it and returns the redirect response itself. A non-redirect
     * result clears the list.
     */
    BrowseSuperSet browse(String path, String title, boolean isShuffleChunkAdded, String nextTrackPath) throws AmazonException {
        new StringBuilder().append("GarraBexAmazonSingleton -  browse() called with: pathStr = [").append(path)
                .append("], titleStr = [").append(title).append("], isShuffleChunkAdded = [").append(isShuffleChunkAdded)
                .append("], nextTrackPath = [").append(nextTrackPath).append("]");
        if (path == null) {
            path = "";
        }
        if (title == null) {
            title = "";
        }
        BrowseSuperSet bs = nativeClient.browse(path, title, nextTrackPath);
        if (bs != null && bs.getRedirectionDetails() != null) {
            new StringBuilder().append("GarraBexAmazonSingleton - AMAZON browse failed with redirection response code = ")
                    .append(bs.getRedirectionDetails().getResponseCode()).append("  Location = ")
                    .append(bs.getRedirectionDetails().getRedirectionLocation());
            String redirectedPath = path + bs.getRedirectionDetails().getRedirectionLocation();
            if (bs.getRedirectionDetails().getRedirectionLocation() != null) {
                // Stops following redirects once a location repeats.
                if (redirectLocations.size() > 0) {
                    for (String location : redirectLocations) {
                        if (location != null && location.equals(bs.getRedirectionDetails().getRedirectionLocation())) {
                            redirectLocations.clear();
                            return bs;
                        }
                    }
                }
                redirectLocations.add(bs.getRedirectionDetails().getRedirectionLocation());
            } else {
                redirectLocations.clear();
            }
            return browse(redirectedPath, title, isShuffleChunkAdded, nextTrackPath);
        }
        redirectLocations.clear();
        // A server error with text clears the native cache and goes to AmazonErrorNotifier; when
        // the path was empty, the error is first marked for logout.
        if (bs != null && bs.getServerError() != null
                && (bs.getServerError().getBrief().length() > 0 || bs.getServerError().getErrorString().length() > 0)) {
            new StringBuilder().append("GarraBexAmazonSingleton -  AMAZON  browse() FAILED ERROR CODE = ")
                    .append(bs.getServerError().getErrorCode()).append("ERROR MESSAGE =")
                    .append(bs.getServerError().getErrorString());
            nativeClient.clearCache();
            Error serverError = bs.getServerError();
            if (TextUtils.isEmpty(path)) {
                serverError.setShouldLogout();
            }
            AmazonErrorNotifier.getInstance().notifyError(serverError, getController());
        }
        if (bs != null) {
            // Each returned track definition is stamped with the browsed path, title and current
            // quality. isStreamingQualityChanged and the container refreshes depend on those
            // stamps.
            if (hasTrackInstances(bs)) {
                StreamingQualityEnum quality = getStreamingQuality();
                new StringBuilder().append("GarraBexAmazonSingleton -  AMAZON setPATH = ").append(path);
                for (TrackInstance instance : bs.getTrackChunkDesc().getTrackInstances().getInstanceList()) {
                    if (instance.getTrackDefinition() != null) {
                        instance.getTrackDefinition().setPath(path);
                        instance.getTrackDefinition().setLabel(title);
                        instance.getTrackDefinition().setStreamingQualityEnum(quality);
                    }
                }
            }
            if (bs.getNodeDescription() != null) {
                if (bs.getNodeDescription().getSelfSummary() != null) {
                    bs.getNodeDescription().getSelfSummary().setBrowsePath(path);
                    if (bs.getNodeDescription().getSelfSummary().getPlayable() != null) {
                        bs.getNodeDescription().getSelfSummary().getPlayable().setBrowsePath(path);
                    }
                }
                updateNodePaths(bs.getNodeDescription(), path, title);
            }
        }
        return bs;
    }

    /**
     * Walks the items recursively through nested navigation summaries, stamping path and label on
     * each playable and its definition, and next page on each playable. Only playables held
     * directly by an item get a quality, derived from bit depth and sample rate. Every item in the
     * list must be non-null.
     */
    private void updateNodePaths(NavigationNodeDescription description, String path, String label) {
        String nextPage = description.getNextPage();
        if (description.getItems() != null && description.getItems().getItemsList() != null) {
            for (ItemDescription item : description.getItems().getItemsList()) {
                if (item.getPlayable() != null) {
                    item.getPlayable().setNextPage(nextPage);
                    item.getPlayable().setBrowsePath(path);
                    if (item.getPlayable().getTrackDefinition() != null) {
                        TrackDefinition trackDefinition = item.getPlayable().getTrackDefinition();
                        trackDefinition.setPath(path);
                        trackDefinition.setLabel(label);
                        trackDefinition.setStreamingQualityEnum(trackDefinition.getStreamingQualityEnumFromBitDepthAndSampleRate());
                    }
                }
                if (item.getNavigationNodeSummary() != null) {
                    item.getNavigationNodeSummary().setBrowsePath(path);
                    if (item.getNavigationNodeSummary().getPlayable() != null) {
                        item.getNavigationNodeSummary().getPlayable().setNextPage(nextPage);
                        item.getNavigationNodeSummary().getPlayable().setBrowsePath(path);
                        if (item.getNavigationNodeSummary().getPlayable().getTrackDefinition() != null) {
                            item.getNavigationNodeSummary().getPlayable().getTrackDefinition().setPath(path);
                            item.getNavigationNodeSummary().getPlayable().getTrackDefinition().setLabel(label);
                        }
                    }
                    if (item.getNavigationNodeSummary().getNavigationNodeDescription() != null) {
                        updateNodePaths(item.getNavigationNodeSummary().getNavigationNodeDescription(), path, label);
                    }
                }
            }
        }
    }

    /**
     * Records one playback event on a new thread, so network time lookups and the report request
     * never block the caller. Nothing is sent when StringUtils.isEmpty returns true for the collector. With
     * cleanup set, clearState runs after the report attempt, unless that attempt throws something
     * other than AmazonException.
     */
    void reportPlaybackEvent(final int eventType, final int reasonCode, final String playbackEventCollector, final boolean cleanup, final long seekTimeInMillSec) {
        if (StringUtils.isEmpty(playbackEventCollector)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                new StringBuilder().append("playbackEventReporting() called with: eventType = [").append(eventType)
                        .append("], reasonCode = [").append(reasonCode).append("], playbackEventCollector = [")
                        .append(playbackEventCollector).append("], cleanup = [").append(cleanup)
                        .append("], seekTimeInMillSec = [").append(seekTimeInMillSec).append("]");

                try {
                    long playbackTimeInMicrosec;
                    // Reasons 5 and 10 send the passed time unchanged. Event 1 with reason 7 uses
                    // the player's elapsed time times 1000. Event 1 with any other reason, or
                    // event 0 with reason 6 or 17, uses playbackPositionMs times 1000. Everything
                    // else sends 0. For example, event 1, reason 3 at 42000 ms sends 42000000.
                    if (reasonCode != 5 && reasonCode != 10) {
                        if (eventType == 1 && reasonCode == 7) {
                            playbackTimeInMicrosec = PlayerFacade.getInstance().getElapsedTime(zone) * 1000;
                        } else if (eventType != 1 && (eventType != 0 || reasonCode != 6 && reasonCode != 17)) {
                            playbackTimeInMicrosec = 0L;
                        } else {
                            playbackTimeInMicrosec = playbackPositionMs * 1000L;
                        }
                    } else {
                        playbackTimeInMicrosec = seekTimeInMillSec;
                    }
                    // Reads nowPlayingInstance when the thread runs, so the path can belong to a
                    // track that started after the collector was captured. Without a path nothing
                    // is recorded.
                    if (nowPlayingInstance != null && nowPlayingInstance.getTrackDefinition() != null && nowPlayingInstance.getTrackDefinition().getPath() != null) {
                        String pathStr = nowPlayingInstance.getTrackDefinition().getPath();
                        // The collector sent to the server always ends with a slash; the stored
                        // entry keeps the value as passed.
                        String tmpPlaybackEventCollector = playbackEventCollector.charAt(playbackEventCollector.length() - 1) != '/'
                                ? playbackEventCollector + "/" : playbackEventCollector;
                        new StringBuilder().append("GarraBexAmazonSingleton -  AMAZON PATH FOR REPORTING = ").append(pathStr)
                                .append(" playbackEventCollector = ").append(tmpPlaybackEventCollector)
                                .append(" playbackDelay = ").append("1800").append(" EVENT TYPE = ").append(eventType)
                                .append(" REASON CODE = ").append(reasonCode);
                        String timestamp = String.valueOf(playbackTimeInMicrosec);
                        String dateTime = currentTimestamp();

                        PlaybackReportEntry entry = new PlaybackReportEntry();
                        entry.setEventType(PlaybackEventType.fromValue(eventType));
                        entry.setReason(PlaybackReason.fromValue(reasonCode));
                        entry.setPlaybackTime(timestamp);
                        entry.setTimestamp(dateTime);
                        entry.setPath(pathStr);
                        entry.setCollector(playbackEventCollector);
                        entry.setDelay("1800");

                        new StringBuilder().append("AmazonReport : ").append(entry);
                        // Each event is stored first and sent only if the insert succeeds. A true
                        // response deletes it and then flushes the stored backlog; a flushed entry
                        // is deleted on a true response or an AmazonException and kept on a false
                        // one, and an empty stored timestamp is replaced by now. A null report or
                        // a false response keeps the entry for a later flush.
                        if (eventStore != null && eventStore.insertPlaybackReport(entry)) {
                            PlaybackEventReport playbackEventReport = nativeClient.reportPlaybackEvent(eventType, timestamp, dateTime, reasonCode, pathStr, tmpPlaybackEventCollector, "1800");
                            new StringBuilder().append("GarraBexAmazonSingleton -  AMAZON  mPlaybackEventReport ERROR obj = ")
                                    .append(playbackEventReport != null ? playbackEventReport.getServerError() : null);
                            if (playbackEventReport == null || playbackEventReport.getServerError() == null) {
                                if (playbackEventReport != null && playbackEventReport.getResponse()) {
                                    eventStore.deletePlaybackReport(entry);
                                    for (PlaybackReportEntry storedEntry : (List<PlaybackReportEntry>) eventStore.getPlaybackReports()) {
                                        try {
                                            PlaybackEventReport report = nativeClient.reportPlaybackEvent(storedEntry.getEventType().getValue(), storedEntry.getPlaybackTime(),
                                                    storedEntry.getTimestamp().equals("") ? dateTime : storedEntry.getTimestamp(),
                                                    storedEntry.getReason().getValue(), storedEntry.getPath(), storedEntry.getCollector(), storedEntry.getDelay());
                                            if (report != null && report.getResponse()) {
                                                eventStore.deletePlaybackReport(storedEntry);
                                            }
                                        } catch (AmazonException e) {
                                            eventStore.deletePlaybackReport(storedEntry);
                                        }
                                    }
                                }
                            } else {
                                // A server error drops the entry without a retry. While an Amazon
                                // source plays on the controller zone, it waits up to five
                                // one-second steps for the player to be ready, shows the error's
                                // brief text, then notifies AmazonErrorNotifier.
                                eventStore.deletePlaybackReport(entry);
                                String serverErrorMessage = playbackEventReport.getServerError().getBrief();
                                new StringBuilder()
                                        .append("GarraBexAmazonSingleton -  AMAZON  playbackEventReporting FAILED ERROR CODE = ")
                                        .append(playbackEventReport.getServerError().getErrorCode()).append("ERROR MESSAGE =")
                                        .append(playbackEventReport.getServerError().getErrorString());
                                ZoneId zoneId = getController();
                                if (MediaSource.AMAZON_RADIO == PlayerFacade.getInstance().getAudioSource(zoneId)
                                        || MediaSource.AMAZON_TRACK == PlayerFacade.getInstance().getAudioSource(zoneId)) {
                                    while (!PlayerFacade.getInstance().isReady(zoneId) && retryCount < 5) {
                                        try {
                                            Thread.sleep(1000L);
                                            retryCount++;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    retryCount = 0;
                                    PlayerFacade.getInstance().showError(zoneId, serverErrorMessage);
                                }
                                AmazonErrorNotifier.getInstance().notifyError(playbackEventReport.getServerError(), getController());
                            }
                        }
                    }
                } catch (AmazonException e) {
                    e.printStackTrace();
                }

                if (cleanup) {
                    clearState();
                }
            }
        }).start();
    }

    /**
     * The reported path is the now-playing definition's path, then its collector, then the given
     * path; without a now-playing track the given path is sent alone.
     */
    void reportPlayPath(String path) {
        TrackInstance nowPlaying = getNowPlayingInstance();
        String pathWithCollector = nowPlaying != null ? nowPlaying.getTrackDefinition().getPath() +
                nowPlaying.getPlaybackEventCollector() + path : path;
        try {
            nativeClient.reportPath(pathWithCollector);
        } catch (AmazonException e) {
            // Reporting is best effort.
        }
    }

    /**
     * Starts a token request and then blocks the calling thread, polling every 100 ms for at most
     * 50 rounds, about five seconds, until FreshTokenCallback moves tokenState away from
     * RETRY_FOR_FRESH_TOKEN_ENUM. The outcome is left in tokenState; nothing is returned.
     */
    private void waitForFreshToken() {
        tokenState = TokenState.RETRY_FOR_FRESH_TOKEN_ENUM;
        fetchFreshToken();
        int retryCounter = 0;
        do {
            try {
                Thread.sleep(100L);
                new StringBuilder()
                        .append("GarraBexAmazonSingleton -  AMAZON waiting for getToken() to return ...retryCounter = ")
                        .append(retryCounter);
                retryCounter++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (tokenState == TokenState.RETRY_FOR_FRESH_TOKEN_ENUM && retryCounter < 50);
    }

    private void fetchFreshToken() {
        authManager.getToken(SCOPES, new FreshTokenCallback());
    }

    /**
     * Sends only the language code of the default locale; for example, en_US gives "en".
     */
    private boolean setAcceptLanguage() throws AmazonException {
        String language = Locale.getDefault().getLanguage();
        new StringBuilder().append("GarraBexAmazonSingleton -  setAcceptLanguage : ").append(language);
        return nativeClient.setAcceptLanguage(language);
    }

    /**
     * A user-entered endpoint saves the given URL and its type. Any other type looks up its URL in
     * the native client's configuration map and saves it with a type string; types without their
     * own string are saved as amazon_browse. If the map cannot be read, nothing is saved. Returns
     * the URL chosen, which may be null. preferences must be set.
     */
    private String saveConfig(AmazonConstants.EndpointType configType, String buildType) {
        String selectedConfigUrl = buildType;
        String selectedConfigType;
        SharedPreferences.Editor editor = preferences.edit();
        if (configType == AmazonConstants.EndpointType.USER_ENTERED_ENDPOINT) {
            editor.putString("amazon_selected_config_url", selectedConfigUrl);
            selectedConfigType = "amazon_user_entered_endpoint";
            editor.putString("amazon_config_type", "amazon_user_entered_endpoint");
            editor.apply();
        } else {
            HashMap configListMap;
            try {
                configListMap = nativeClient.getConfigurations();
            } catch (AmazonException e) {
                configListMap = null;
            }

            if (configListMap != null) {
                selectedConfigUrl = (String) configListMap.get(configType);
                editor.putString("amazon_selected_config_url", selectedConfigUrl);

                switch (configType) {
                    case SANDBOX_PRODUCTION:
                        selectedConfigType = "amazon_sandbox_production";
                        break;
                    case SANDBOX_EDGE_CASE:
                        selectedConfigType = "amazon_sandbox_edgecase";
                        break;
                    default:
                        selectedConfigType = "amazon_browse";
                        break;
                }

                editor.putString("amazon_config_type", selectedConfigType);
                editor.apply();
            } else {
                selectedConfigUrl = null;
                selectedConfigType = "amazon_browse";
            }
        }

        new StringBuilder().append("GarraBexAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! SAVED  SelectedConfigUrl ")
                .append(selectedConfigUrl);
        new StringBuilder().append("GarraBexAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! SAVED  SelectedConfigType ")
                .append(selectedConfigType);
        new StringBuilder()
                .append("GarraBexAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! SAVED  getSelectedConfigurationUrl ")
                .append(getApiEndpoint());

        return selectedConfigUrl;
    }

    AmazonConstants.EndpointType getSelectedConfigType() {
        // Reverses saveConfig's type strings, ignoring case; a missing value or amazon_browse
        // gives PRODUCTION.
        String configType = preferences.getString("amazon_config_type", null);
        new StringBuilder()
                .append("GarraBexAmazonSingleton - !!!!!!!!!!!!!!!!!!!!!!!!!! getSelectedConfigType  ConfigUrl ")
                .append(configType);
        if (configType != null && configType.equalsIgnoreCase("amazon_sandbox_production")) {
            return AmazonConstants.EndpointType.SANDBOX_PRODUCTION;
        }
        if (configType != null && configType.equalsIgnoreCase("amazon_sandbox_edgecase")) {
            return AmazonConstants.EndpointType.SANDBOX_EDGE_CASE;
        }
        if (configType != null && configType.equalsIgnoreCase("amazon_user_entered_endpoint")) {
            return AmazonConstants.EndpointType.USER_ENTERED_ENDPOINT;
        }
        return AmazonConstants.EndpointType.PRODUCTION;
    }

    /**
     * The endpoint saved by saveConfig, or the production endpoint when none is saved.
     */
    private String getApiEndpoint() {
        String savedUrl = preferences != null ? preferences.getString("amazon_selected_config_url", null) : null;
        return savedUrl != null && !savedUrl.isEmpty() ? savedUrl : "https://music-api.amazon.com/";
    }

    /**
     * The time server set in "amazon_ntp_server", or the public pool when none is set.
     */
    private String[] ntpServers() {
        String server = preferences != null ? preferences.getString("amazon_ntp_server", null) : null;
        // A configured server replaces the whole default list, so there is no fallback to the
        // default servers before the device clock.
        return server != null && !server.isEmpty() ? new String[] {server} : AmazonConstants.ntpServers;
    }

    /**
     * Runs one browse and, when the result has a chunk description, makes it the current
     * trackChunkDescription, which moves radio paging to that chunk.
     */
    private BrowseSuperSet browseWithRetry(String containerId, String title, boolean isShuffleChunkAdded) throws AmazonException {
        BrowseSuperSet bs = browse(containerId, title, isShuffleChunkAdded, "");
        if (bs != null && bs.getTrackChunkDesc() != null) {
            trackChunkDescription = bs.getTrackChunkDesc();
        }
        return bs;
    }

    /**
     * Tries the browse up to three times while it returns null or throws. Only a null result
     * sleeps a second before the next try. For example, null, then an exception, then a result
     * ends with the counter at 2 and returns the list. Three failures return null. A result
     * without tracks returns an empty list, and a result with tracks also replaces queueList.
     */
    private ArrayList retryExpiredTrack(String containerId, String title) {
        ArrayList trackInfos = new ArrayList<>();
        BrowseSuperSet bs = null;
        int retryCounter = 0;
        do {
            try {
                bs = browseWithRetry(containerId, title, false);
                new StringBuilder().append("handleExpiredTrack: retry counter = ").append(retryCounter);
                if (bs == null) {
                    retryCounter++;
                    Thread.sleep(1000L);
                    continue;
                }
                if (hasTrackInstances(bs)) {
                    setQueueList(toTrackList(bs));
                    trackInfos.addAll(toTrackInfoList(toTrackList(bs), containerId, title));
                }
            } catch (AmazonException e) {
                retryCounter++;
                e.printStackTrace();
            } catch (InterruptedException e) {
                retryCounter++;
                e.printStackTrace();
            }
        } while (bs == null && retryCounter < 3);
        return retryCounter >= 3 ? null : trackInfos;
    }

    private boolean rateAndPlay(AmazonMetaData trackInfo) {
        // Cancels any pending load, then refreshes the container and replaces the queue through
        // addTrackToQueue.
        cancelPendingLoad();
        return addTrackToQueue(trackInfo);
    }

    /**
     * Refreshes the container named by the metadata, replaces the queue while keeping its current
     * index, and asks fetchNextTracks for a further page whatever the replace returned. True only
     * when entries were found and the replace succeeded.
     */
    private boolean addTrackToQueue(AmazonMetaData trackInfo) {
        String containerId = trackInfo.getContainerId();
        String title = trackInfo.getLabel();
        ArrayList trackInfos = retryExpiredTrack(containerId, title);

        if (trackInfos != null && !trackInfos.isEmpty()) {
            CheckResult cRes = playQueue.replacePlayQueue(trackInfos, playQueue.getCurrentIndex());
            fetchNextTracks(trackInfo.getContainerId());

            if (cRes == CheckResult.NO_ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * The token is kept only in memory; the preference holds a login flag. Without a context
     * neither the flag nor the token field changes.
     */
    private void saveLoginState(String newAccessToken) {
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (newAccessToken != null) {
                accessToken = newAccessToken;
                sharedPreferences.edit().putBoolean("com.solrovia.garrabex.sdk.amazon.login_status", true).apply();
            } else {
                accessToken = null;
                sharedPreferences.edit().putBoolean("com.solrovia.garrabex.sdk.amazon.login_status", false).apply();
            }
        }
    }

    /**
     * Clears authorization asynchronously but reports to the listener immediately, possibly with a
     * null error, without waiting for the clear to finish.
     */
    private void clearAuthorization(AuthError amazonError, AmazonAuthCallback listener) {
        authManager.clearAuthorizationState(new APIListener() {
            @Override
            public void onError(AuthError error) {
            }

            @Override
            public void onSuccess(Bundle result) {
                new StringBuilder().append("AMAZON : clearAuthorizationState : SUCCESS clearing authorization state.")
                        .append(result);
            }
        });
        if (listener != null) {
            listener.onError(amazonError);
        }
    }

    /**
     * Unregisters from zone events, releases the native client, and clears the token, NTP socket,
     * chunk, session, preset, lists, playable and context, so the next initContext sets everything
     * up again. The report store, preferences and nowPlayingInstance are left as they are. Any
     * pending load is cancelled and dropped.
     */
    private void clearState() {
        GarraBexController.getInstance().removeZoneEventListener(this);
        nativeClient.release();

        accessToken = null;
        queueList = null;

        clearSession();
        trackChunkDescription = null;
        setPlaybackSession(null);
        presetPair = null;
        trackInstances = null;
        playable = null;
        context = null;

        AmazonListener listener = cancelable;
        if (listener != null) {
            listener.onCancel();
            cancelable = null;
        }
    }

    /**
     * Starts the interactive authorize flow, whose results go through AuthTokenCallback. An
     * IllegalArgumentException clears authorization and reports a null error to authListener; an
     * AmazonException from setAcceptLanguage is ignored.
     */
    private void initialize() {
        try {
            if (context != null) {
                updateLocale();
            }
            authManager.authorize(SCOPES, Bundle.EMPTY, new AuthTokenCallback());
            setAcceptLanguage();
        } catch (IllegalArgumentException iae) {
            clearAuthorization(null, authListener);
        } catch (AmazonException e) {
        }
    }

    private void updateLocale() {
        // Locale.toString gives values such as ja_JP or en_US. ja and ja_JP select the FE region;
        // every other locale selects AUTO.
        String selectedLocale = Locale.getDefault().toString();
        new StringBuilder().append("AMAZON : country : ").append(selectedLocale)
                .append(" AuthorizationManager Region  was : ")
                .append(AuthorizationManager.getRegion(context));

        if (!selectedLocale.equalsIgnoreCase("ja") && !selectedLocale.equalsIgnoreCase("ja_JP")) {
            if (j6.a_2.a() == Region.AUTO) {
                j6.a_2.d(Region.NA);
            }
            AuthorizationManager.setRegion(context, Region.AUTO);
        } else {
            AuthorizationManager.setRegion(context, Region.FE);
        }
    }

    /**
     * Maps by ordinal, so it relies on PlaybackError and CheckResult declaring matching constants
     * in the same order; reordering either enum changes the mapping. An ordinal beyond
     * CheckResult's length gives INVALID_METADATA.
     */
    private CheckResult toCheckResult(PlaybackError playbackError) {
        int index = playbackError.ordinal();
        CheckResult[] values = CheckResult.values();
        return values.length > index ? values[index] : CheckResult.INVALID_METADATA;
    }

    /**
     * The reverse ordinal mapping; an ordinal beyond PlaybackError's length gives
     * INVALID_METADATA.
     */
    PlaybackError playError(CheckResult checkResult) {
        int index = checkResult.ordinal();
        PlaybackError[] values = PlaybackError.values();
        return values.length > index ? values[index] : PlaybackError.INVALID_METADATA;
    }

    /**
     * Reads the shuffled list at the shuffle index while shuffle is active, otherwise the plain
     * list at the current index. If the index is past the end, for example index 0 of an empty
     * queue, it asks the player for the zone's current song.
     */
    protected SongInfo getCurrentSongInfo() {
        GarraBexPlayQueue queue = getPlayQueue();
        List list;
        int index;
        if (isShuffleActive()) {
            list = queue.getShuffledPlayQueue();
            index = queue.getCurrentShuffleIndex();
        } else {
            list = queue.getPlayQueue();
            index = queue.getCurrentIndex();
        }
        if (list.size() > index) {
            return (SongInfo) list.get(index);
        }
        return playerController.getCurrentSong(getController());
    }

    ZoneId getController() {
        ZoneId current = zone;
        return current == null ? GarraBexController.getInstance().getDefaultZone() : current;
    }

    /**
     * Rebuilds a definition from queue metadata so expiry and refresh checks can run on it. The
     * container ID becomes the path, the song URI goes into imageUrl, and the album art URI into
     * the album URI. No streaming quality is set here.
     */
    private TrackDefinition toTrackDefinition(AmazonMetaData metaData) {
        TrackDefinition definition = new TrackDefinition();
        definition.setTitle(metaData.getSongName());

        Artist artist = new Artist();
        artist.setArtistName(metaData.getArtistName());
        artist.setArtistUri(metaData.getArtistId());

        definition.setArtist(artist);

        Album album = new Album();
        album.setAlbumName(metaData.getAlbumName());
        album.setAlbumUri(metaData.getAlbumArtURI());

        definition.setAlbum(album);

        definition.setTrackTag(metaData.getTrackTag());
        definition.setPath(metaData.getContainerId());
        definition.setLabel(metaData.getLabel());
        definition.setBitDepth(metaData.getBitDepth());
        definition.setSampleRate(metaData.getSampleRate());

        definition.setAudioExpires(metaData.getAudioExpires());
        definition.setAudioContentType(metaData.getAudioContentType());
        definition.setImageUrl(metaData.getSongURI());

        return definition;
    }

    /**
     * Missing artist, album or image info give null fields. Two constructor arguments are fixed as
     * null and 0.
     */
    private static AmazonMetaData toTrackInfo(TrackDefinition definition) {
        String trackTag = definition.getTrackTag();
        String label = definition.getLabel();
        String audioExpires = definition.getAudioExpires();

        Artist artist = definition.getArtist();
        String artistName = artist != null ? artist.getArtistName() : null;
        String artistId = artist != null ? artist.getArtistUri() : null;

        Album album = definition.getAlbum();
        String albumName = album != null ? album.getAlbumName() : null;

        ImageInfo imageInfo = definition.getImageInfo();
        String uri = imageInfo != null ? imageInfo.getUri() : null;

        String trackName = definition.getTitle();
        String songURI = definition.getAudioUri();
        return new AmazonMetaData(trackTag, label, audioExpires, artistName, artistId, albumName, null, uri, 0, trackName, songURI);
    }

    /**
     * Copies format, container and expiry fields onto the metadata. The extra is built for the
     * current audioSource, or for AMAZON_TRACK while none is set.
     */
    private AmazonMetaData buildTrackInfo(TrackInstance instance, TrackDefinition trackDef, String browsePathStr, String containerName) {
        AmazonMetaData trackInfo = toTrackInfo(trackDef);
        trackInfo.setBitDepth(trackDef.getBitDepth());
        trackInfo.setSampleRate(trackDef.getSampleRate());
        trackInfo.setContentTypeString(trackDef.getAudioContentType());
        trackInfo.setContainerId(browsePathStr);
        trackInfo.setContainerName(containerName);
        MediaSource source = audioSource;
        trackInfo.setExtraString(buildExtraString(source == null ? MediaSource.AMAZON_TRACK : source, instance, browsePathStr));
        trackInfo.setStreamingQuality(getStreamingQuality().ordinal());
        trackInfo.setAudioContentType(trackDef.getAudioContentType());
        trackInfo.setAudioExpires(trackDef.getAudioExpires());
        return trackInfo;
    }

    /**
     * Builds a dash-joined list that starts with the primary group's paired host ID and adds every
     * other linked device, so primary P with linked L1 and L2 gives "P-L1-L2". It is sent through
     * setMacAddress; failures are printed.
     */
    private void reportPrimaryDevice() {
        DeviceGroup primaryGroup = GarraBexController.getInstance().getPrimaryGroup(getController());
        if (primaryGroup != null) {
            String groupIds = primaryGroup.getPairedHostId();
            new StringBuilder().append(" AMAZON Primary Device = ").append(groupIds);
            List groups = GarraBexController.getInstance().getDevices(getController());
            if (groups != null && groups.size() > 0) {
                for (DeviceGroup group : (List<DeviceGroup>) groups) {
                    if (!group.getPairedHostId().equalsIgnoreCase(primaryGroup.getPairedHostId())
                            && GarraBexController.getInstance().isDeviceLinked(group, getController())) {
                        groupIds = groupIds + "-" + group.getPairedHostId();
                    }
                }
            }
            try {
                setMacAddress(groupIds);
            } catch (AmazonException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerError(ZoneId zone, MediaSource source, MediaError error) {
        new StringBuilder().append("GarraBexAmazonSingleton -  errorOccurred() called with: zoneEnum = [").append(zone)
                .append("], audioSourceEnum = [").append(source).append("], errorEnum = [").append(error).append("]");

        TrackInstance instance = getNowPlayingInstance();
        TrackDefinition currentTrackDef = (instance == null) ? null : instance.getTrackDefinition();

        // Only Amazon sources with a known current track are handled. FORBIDDEN and UNKNOWN skip
        // the error STOP report and go to the refresh below; every other error is reported as a
        // STOP with ERROR_REASON.
        if ((source == MediaSource.AMAZON_RADIO || source == MediaSource.AMAZON_TRACK) && currentTrackDef != null) {
            if (error != MediaError.MEDIA_ERROR_FORBIDDEN && error != MediaError.MEDIA_ERROR_UNKNOWN) {
                reportPlaybackEvent(PlaybackEventType.STOP.getValue(), PlaybackReason.ERROR_REASON.getValue(), instance.getPlaybackEventCollector(), false, playbackPositionMs);
            }

            // A hostname failure also notifies the controller. It and every other error except
            // FORBIDDEN and UNKNOWN then stop playback at the bottom, while those two return early
            // and keep playback state for the refresh.
            switch (error) {
                case MEDIA_ERROR_COULD_NOT_RESOLVE_HOSTNAME:
                    GarraBexController.getInstance().notifyError(zone, ErrorType.GARRABEX_PLAYBACK_ERROR);
                    break;

                case MEDIA_ERROR_FORBIDDEN:
                case MEDIA_ERROR_UNKNOWN: {
                    final TrackDefinition trackDef = currentTrackDef;
                    final MediaSource audioSourceEnum = source;
                    final ZoneId zoneEnum = zone;

                    // The refresh runs on its own thread. It browses the now-playing track's
                    // container again and re-selects the instance with the same tag and title as
                    // now playing. Radio then restarts from the first instance of the fresh chunk.
                    // In queue mode, a non-empty queue restarts from its current index; an empty
                    // queue is replaced and replayed, then seeks back to the earlier position. Any
                    // exception is printed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cancelPendingLoad();
                                audioSource = audioSourceEnum;
                                new StringBuilder()
                                        .append("GarraBexAmazonSingleton -  AMAZON errorOccurred MEDIA_ERROR_FORBIDDEN while mAudioContentSource = ")
                                        .append(audioSource).append(" making fresh browse call.");
                                String contentPath = getNowPlayingInstance().getTrackDefinition().getPath();
                                String mTitle = getNowPlayingInstance().getTrackDefinition().getLabel();
                                clearCache();
                                BrowseSuperSet bs = browseWithRetry(contentPath, mTitle, false);

                                if (bs != null && hasTrackInstances(bs)) {
                                    ArrayList<TrackInstance> tis = new ArrayList<>(Arrays.asList(bs.getTrackChunkDesc().getTrackInstances().getInstanceList()));
                                    if (tis.size() > 0) {
                                        for (int i = 0; i < tis.size(); i++) {
                                            TrackInstance freshTrackInstance = tis.get(i);
                                            if (freshTrackInstance.getTrackDefinition() != null
                                                    && freshTrackInstance.getTrackDefinition().getTrackTag().equals(trackDef.getTrackTag())
                                                    && freshTrackInstance.getTrackDefinition().getTitle() != null
                                                    && trackDef.getTitle() != null
                                                    && freshTrackInstance.getTrackDefinition().getTitle().equals(trackDef.getTitle())) {
                                                new StringBuilder().append("errorOccurred() NowPlaying url : ")
                                                        .append(nowPlayingInstance.getTrackDefinition().getAudioUri())
                                                        .append(" fresh track url : ")
                                                        .append(freshTrackInstance.getTrackDefinition().getAudioUri());
                                                setNowPlayingInstance(freshTrackInstance);
                                                setTrackIndex(i);
                                                break;
                                            }
                                        }
                                        if (audioSourceEnum == MediaSource.AMAZON_RADIO) {
                                            trackInstances = tis;
                                            if (playTrack(tis.get(0), getContainerNameOrEmpty(), getContainerIdOrEmpty(), audioSource, zoneEnum) == PlaybackError.NO_ERROR) {
                                                resetSkipCount();
                                                setZone(zoneEnum);
                                                setNowPlayingInstance(tis.get(0));
                                                setTrackIndex(0);
                                            }
                                            return;
                                        }
                                        setQueueList(tis);
                                        List infos = toTrackInfoList(tis, playbackSession.getId(), playbackSession.getName());
                                        int position = PlayerFacade.getInstance().getPosition(zoneEnum);
                                        if (!playQueue.getPlayQueue().isEmpty()) {
                                            if (CheckResult.NO_ERROR == playQueue.startTracksFromIndex(infos, getPlayQueue().getCurrentIndex(), zoneEnum)) {
                                                fetchNextTracks(contentPath);
                                                resetSkipCount();
                                                setZone(zoneEnum);
                                            }
                                            return;
                                        }
                                        playQueue.replacePlayQueue(infos, getPlayQueue().getCurrentIndex());
                                        if (CheckResult.NO_ERROR == playQueue.playCurrentQueueAtIndex(playQueue.getCurrentIndex(), zoneEnum, false, true,
                                                isShuffleActive(), isShuffleActive() ? playQueue.getCurrentShuffleIndex() : playQueue.getCurrentIndex())) {
                                            fetchNextTracks(contentPath);
                                            resetSkipCount();
                                            setZone(zoneEnum);
                                            PlayerFacade.getInstance().seekTo(position, zoneEnum);
                                            setLastEventReason(PlaybackReason.USER_SEEK.getValue());
                                        }
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    return;
                }

                default:
                    break;
            }

            setPlayerState(false, zone);
        }
    }

    /**
     * Handles the interactive flow: after authorization it requests a token, gives it to the
     * native client, stores it, asks for the profile, informs authListener and broadcasts the
     * login. Any failure clears authorization and reports to authListener; a cancel is passed on
     * as onComplete.
     */
    private class AuthTokenCallback implements AuthorizationListener {
        @Override
        public void onError(AuthError error) {
            clearAuthorization(error, authListener);
        }

        @Override
        public void onSuccess(Bundle result) {
            try {
                authManager.getToken(SCOPES, new APIListener() {
                    @Override
                    public void onError(AuthError error) {
                        clearAuthorization(error, authListener);
                    }

                    @Override
                    public void onSuccess(Bundle result) {
                        String newAccessToken = result.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
                        try {
                            setAccessToken(newAccessToken);
                            saveLoginState(newAccessToken);
                            authManager.getProfile(new ProfileCallback());
                            if (authListener != null) {
                                authListener.onSuccess(result);
                            }
                            broadcastUserLoggedIn(MediaSource.AMAZON_TRACK);
                        } catch (AmazonException e) {
                            e.printStackTrace();
                            clearAuthorization(null, authListener);
                        }
                    }
                });
            } catch (Exception ex) {
                clearAuthorization(null, authListener);
            }
        }

        @Override
        public void onCancel(Bundle result) {
            if (authListener != null) {
                authListener.onComplete(result);
            }
        }
    }

    /**
     * Handles the silent token request from setLoginListener. A null result or token clears
     * authorization with a null error. On success loginListener hears nothing directly;
     * ProfileCallback reports to it once the profile arrives.
     */
    private class LoginTokenCallback implements APIListener {
        @Override
        public void onError(AuthError error) {
            String errMessage = error.getMessage();
            clearAuthorization(error, loginListener);
        }

        @Override
        public void onSuccess(Bundle result) {
            if (result != null) {
                String newAccessToken = result.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
                if (newAccessToken != null) {
                    try {
                        setAccessToken(newAccessToken);
                        saveLoginState(newAccessToken);
                        if (authManager != null) {
                            authManager.getProfile(new ProfileCallback());
                        }
                        broadcastUserLoggedIn(MediaSource.AMAZON_TRACK);
                    } catch (AmazonException e) {
                        e.printStackTrace();
                        clearAuthorization(null, loginListener);
                    }
                } else {
                    clearAuthorization(null, loginListener);
                }
            } else {
                clearAuthorization(null, loginListener);
            }
        }
    }

    /**
     * Ends waitForFreshToken's polling: a stored token gives RECEIVED_FRESH_TOKEN_SUCCESSFULLY,
     * and every error path gives FAILED_TO_RECEIVE_FRESH_TOKEN.
     */
    private class FreshTokenCallback implements APIListener {
        @Override
        public void onError(AuthError error) {
            String errMessage = error.getMessage();
            tokenState = TokenState.FAILED_TO_RECEIVE_FRESH_TOKEN;
        }

        @Override
        public void onSuccess(Bundle result) {
            if (result != null) {
                String freshToken = result.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
                if (freshToken != null) {
                    try {
                        setAccessToken(freshToken);
                        saveLoginState(freshToken);
                        tokenState = TokenState.RECEIVED_FRESH_TOKEN_SUCCESSFULLY;
                    } catch (Exception e) {
                        e.printStackTrace();
                        tokenState = TokenState.FAILED_TO_RECEIVE_FRESH_TOKEN;
                    }
                } else {
                    tokenState = TokenState.FAILED_TO_RECEIVE_FRESH_TOKEN;
                }
            } else {
                tokenState = TokenState.FAILED_TO_RECEIVE_FRESH_TOKEN;
            }
        }
    }

    /**
     * Stores the profile email as username, or "" when the profile bundle is absent, then informs
     * loginListener. It is also used by the interactive flow, so profile errors reach
     * loginListener even there. A null result does nothing.
     */
    private class ProfileCallback implements APIListener {
        @Override
        public void onError(AuthError error) {
            String errMessage = error.getMessage();
            clearAuthorization(error, loginListener);
        }

        @Override
        public void onSuccess(Bundle result) {
            if (result != null) {
                Bundle profileBundle = result.getBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val);
                if (profileBundle == null) {
                    username = "";
                } else {
                    username = profileBundle.getString(AuthzConstants.PROFILE_KEY.EMAIL.val);
                }
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("com.solrovia.garrabex.sdk.amazon.username", username);
                    editor.apply();
                }
                if (loginListener != null) {
                    loginListener.onSuccess(result);
                }
            }
        }
    }

    /**
     * The JVM creates the instance when getInstance first touches this class, which is also when
     * the constructor opens the NTP socket.
     */
    private abstract static class SingletonHolder {
        private static final AmazonMusicController INSTANCE = new AmazonMusicController();
    }
}
