/*
 * Runs a station-based streaming session for one zone, tying the service API wrapper (pandoraApi)
 * to the shared PlayerFacade and to a GarraBexPlayQueue helper. It keeps the login tokens, the
 * selected station (currentCollection), a small track queue, and the current and pending track.
 * Playback starts through playCollection, then switchCollection, then startPlayback, which asks
 * the server to set the source and queues the first track. startTrackList then hands that queue to
 * the helper, which calls back validateMetadata or checkFormat, and a one-minute timer starts
 * reporting progress. Next-track handling goes through advanceToNextTrack, which preloads the
 * peeked track or skips, and player errors retry it on a new thread. initialize must run first
 * because it sets the context, credentials and track queue, which most other paths need.
 */
package com.solrovia.garrabex.sdk.pandora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.models.CategoryType;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.CurrentPlayback;
import com.solrovia.garrabex.sdk.pandora.models.DiscoveryData;
import com.solrovia.garrabex.sdk.pandora.models.FeedbackValue;
import com.solrovia.garrabex.sdk.pandora.models.LoginData;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCredentials;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.pandora.models.PeekTrackData;
import com.solrovia.garrabex.sdk.pandora.models.PlaybackData;
import com.solrovia.garrabex.sdk.pandora.models.ProfileData;
import com.solrovia.garrabex.sdk.pandora.models.Reason;
import com.solrovia.garrabex.sdk.pandora.models.RemoveFromUserCollectionData;
import com.solrovia.garrabex.sdk.pandora.models.SearchDataSet;
import com.solrovia.garrabex.sdk.pandora.models.SetStationDetailsData;
import com.solrovia.garrabex.sdk.pandora.models.StationData;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.UserLoginNotifier;

import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;
import app.pandora.PlayerBase;
import app.pandora.PreferenceKeys;
import app.pandora.Resettable;
import app.pandora.ServerEnvironment;
import app.pandora.SortField;
import app.pandora.ThumbRating;
import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import session.PlaybackSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Process-wide instance, obtained only through getInstance. It is registered as the player's event
 * and error listener and passed as the TrackChecker to the play-queue helper, so the helper's
 * startTracks and goToNextTrack call back into validateMetadata or checkFormat and the zone hooks
 * below.
 */
class PandoraSingleton extends UserLoginNotifier
        implements PlayerErrorListener, TrackChecker, PlayerEventListener {
    private final String sdkTag = "sdk.pandorasdk";
    private final String logPrefix = "GarraBexPandoraSingleton - ";

    /**
     * playbackLock serializes advanceToNextTrack calls, such as the delayed retries from
     * onPlayerError. ratingLock pairs setFeedback with getThumbRating. startPlayback and
     * switchCollection lock the instance monitor instead, which is a separate lock.
     */
    private final Object playbackLock = new Object();
    private final Object ratingLock = new Object();

    /**
     * Built with this instance as its checker, so each track it starts is validated and played
     * through this class's callbacks.
     */
    private final GarraBexPlayQueue playbackHelper;
    private final PandoraSdkWrapper pandoraApi;
    private final Handler mainHandler;

    private DeviceGroup partnerDevice;
    private List partnerDevices;
    /**
     * Server-side playback index of the current track. It is refreshed from
     * getCurrentSourceForDevice after each start, preload and skip, and sent with every progress,
     * status, end and skip call.
     */
    private  int currentIndex;
    private boolean initialized;
    /**
     * Set to true whenever the station list order may have changed: on first setup, a sort change,
     * a device unlink, or playing a station.
     */
    private boolean needsRefresh;
    private boolean featureEnabled;
    /**
     * Set when the server reports the skip limit, and cleared by a successful skip or a new
     * station start. selectAudioFormat reads it.
     */
    private boolean skipLimitReached;
    private ZoneId currentSource;
    private ProfileData profile;
    private LoginData loginData;
    private PlayerFacade playerController;
    /**
     * Normally holds exactly one upcoming track, because queueCurrentPlayback and preloadNextTrack
     * both clear it before adding one entry.
     */
    private Vector trackQueue;
    private PlaybackSession pendingRequest;
    private PandoraCollection[] collections;
    private PandoraCollection currentCollection;
    /**
     * pendingTrack is the track handed to the player by validateMetadata. onPlayerEvent moves it
     * into currentTrack on PLAY_STARTED, so ratings then apply to the track actually playing.
     */
    private PandoraMediaInfo currentTrack;
    private PandoraMediaInfo pendingTrack;
    private PandoraException lastError;
    private SortField sortOrder;
    private PandoraCredentials credentials;
    /**
     * Set back to null on first setup and whenever the sort order changes.
     */
    private String stationToken;
    /**
     * Holds the audio URL of the peeked next track that validateMetadata last fetched, or null if
     * no peek succeeded.
     */
    private String audioToken;
    /**
     * PKCE code verifier from buildAuthorizationUrl. It must stay unchanged until the
     * authorization code is exchanged, because the server checks it against the challenge sent in
     * the URL.
     */
    private String codeVerifier;
    private String sourceName;
    /**
     * Id of the station returned by fetchStationData. getCollections hides that station from
     * collection listings.
     */
    private String lastStationId;
    private String username;
    private Context context;
    /**
     * Latest server snapshot of this device's playback. currentIndex is read from it, and it is
     * passed back with progress and status reports.
     */
    private PlaybackData currentPlayback;
    private Timer progressTimer;
    /**
     * Listener reset on the main thread by notifyListenerOnMain. Access to it is guarded by the
     * instance monitor.
     */
    private Resettable progressListener;

    /**
     * Creates the API wrapper and the play-queue helper only. Context, credentials and the track
     * queue stay null until initialize. mainHandler is bound to the main looper so that listener
     * resets run on the UI thread.
     */
    private PandoraSingleton() {
        this.lastStationId = null;
        this.skipLimitReached = false;
        this.pandoraApi = new PandoraSdkWrapper();
        this.playerController = PlayerFacade.getInstance();
        this.playbackHelper = new GarraBexPlayQueue("Pandora", this);

        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holder idiom: the JVM creates InstanceHolder.instance on first access, and class
     * initialization is thread-safe, so one instance is built without explicit locking.
     */
    static PandoraSingleton getInstance() {
        return PandoraSingleton.InstanceHolder.instance;
    }

    /**
     * Requires a login with both tokens present. StringUtils.isNotBlank treats null, empty and
     * whitespace-only strings as missing. advanceToNextTrack does nothing while this returns
     * false.
     */
    boolean hasValidTokens() {
        return this.loginData != null && StringUtils.isNotBlank(this.loginData.getAccessToken()) && StringUtils.isNotBlank(this.loginData.getRefreshToken());
    }

    boolean hasPartnerDevice() {
        return this.partnerDevice != null;
    }

    /**
     * Accepts a device when its partner id contains any name from a fixed list as a literal
     * substring, ignoring case: the flag value 2 is Pattern.CASE_INSENSITIVE, and Pattern.quote
     * disables regex syntax. Checks run in order and the first hit returns true. A null device
     * returns false, and a null partner id would make matcher throw NullPointerException. Because
     * matching is by substring, a short entry such as "iag" matches any id containing those three
     * letters, in any case.
     */
    boolean isSupportedDevice(DeviceGroup device) {
        if (device != null) {
            String partnerId = device.getPartnerId();
            String productId = device.getProductId();
            new StringBuilder().append(this.logPrefix).append("PartnerId: ").append(partnerId);
            if (Pattern.compile(Pattern.quote("Solrovia"), 2).matcher(partnerId).find()) {
                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Solrovia device");
                return true;
            } else if (Pattern.compile(Pattern.quote("Klipsch"), 2).matcher(partnerId).find()) {
                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Klipsch device");
                return true;
            } else if (Pattern.compile(Pattern.quote("Rotel"), 2).matcher(partnerId).find()) {
                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Rotel device");
                return true;
            } else if (!Pattern.compile(Pattern.quote("Thiel"), 2).matcher(partnerId).find() && !Pattern.compile(Pattern.quote("Theil"), 2).matcher(partnerId).find()) {
                if (Pattern.compile(Pattern.quote("svsound"), 2).matcher(partnerId).find()) {
                    new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's SVS device");
                    return true;
                } else if (Pattern.compile(Pattern.quote("iag"), 2).matcher(partnerId).find()) {
                    new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's IAG AudioLab device");
                    return true;
                } else if (Pattern.compile(Pattern.quote("audiolab"), 2).matcher(partnerId).find()) {
                    new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's AudioLab device");
                    return true;
                } else if (Pattern.compile(Pattern.quote("quad"), 2).matcher(partnerId).find()) {
                    new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's  Quad device");
                    return true;
                } else if (Pattern.compile(Pattern.quote("mission"), 2).matcher(partnerId).find()) {
                    new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Missioin device");
                    return true;
                } else if (Pattern.compile(Pattern.quote("wharfedale"), 2).matcher(partnerId).find()) {
                    new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Wharfedale device");
                    return true;
                } else if (!Pattern.compile(Pattern.quote("philips"), 2).matcher(partnerId).find() && !Pattern.compile(Pattern.quote("phillips"), 2).matcher(partnerId).find()) {
                    // Three different names share one branch, so any of them returns true through
                    // the else branch.
                    if (!Pattern.compile(Pattern.quote("Onkyo"), 2).matcher(partnerId).find() && !Pattern.compile(Pattern.quote("Pioneer"), 2).matcher(partnerId).find() && !Pattern.compile(Pattern.quote("Integra"), 2).matcher(partnerId).find()) {
                        if (Pattern.compile(Pattern.quote("Soundcast"), 2).matcher(partnerId).find()) {
                            new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Soundcast device");
                            return true;
                        } else if (!Pattern.compile(Pattern.quote("Sonus Faber"), 2).matcher(partnerId).find() && !Pattern.compile(Pattern.quote("SonusFaber"), 2).matcher(partnerId).find()) {
                            if (Pattern.compile(Pattern.quote("Paradigm"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Paradigm device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("MartinLogan"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Martin Logan device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("McIntosh"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's McIntosh device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("Dish"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's DISH device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("Arcam"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Arcam device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("anthem"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Anthem device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("Argon"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Argon device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("Hisense"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Hisense device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("Loewe"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Loewe device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("TCL"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's TCL device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("Wren"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", productID = ").append(productId).append(", think it's Wren device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("Definitive"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID = ").append(partnerId).append(", productID = ").append(productId).append(", think it's SoundUnited DT device");
                                return true;
                            } else if (Pattern.compile(Pattern.quote("Polk"), 2).matcher(partnerId).find()) {
                                new StringBuilder().append(this.logPrefix).append(" partnerID = ").append(partnerId).append(", productID = ").append(productId).append(", think it's SoundUnited Polk Omni device");
                                return true;
                            } else {
                                // Last fallback: any partner id matching none of the names is
                                // reported as unsupported.
                                new StringBuilder().append(this.logPrefix).append("UNKNOWN device for Pandora. partnerID = ").append(partnerId).append(", productID = ").append(productId);
                                return false;
                            }
                        } else {
                            new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Sonus Faber device");
                            return true;
                        }
                    } else {
                        new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Onkyo device");
                        return true;
                    }
                } else {
                    new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Philips device");
                    return true;
                }
            } else {
                new StringBuilder().append(this.logPrefix).append(" partnerID= ").append(partnerId).append(", think it's Thiel device");
                return true;
            }
        } else {
            return false;
        }
    }


    /**
     * Picks the device to check: first the stored partner device, then the current zone's leader
     * device, then the zone's first device. The result is passed to isSupportedDevice, which
     * returns false if all three are null.
     */
    boolean checkDeviceSupport() {
        GarraBexController controller = GarraBexController.getInstance();
        ZoneId zone = controller.getCurrentZone();
        DeviceGroup device = getPartnerDevice();
        if (device == null) {
            device = controller.getLeaderDevice(zone) != null ? controller.getLeaderDevice(zone) : controller.getFirstDevice(zone);
        }

        return isSupportedDevice(device);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isFeatureEnabled() {
        return this.featureEnabled;
    }

    /**
     * Claims no media source for any zone, whatever the arguments.
     */
    boolean handlesSource(MediaSource source, ZoneId zone) {
        return false;
    }

    void clearMediaSession() {
        this.pendingRequest = null;
    }

    /**
     * Sends the same fixed command code with the player instance that initialize sends, here for
     * the given zone.
     */
    protected void notifyPlaybackStarted(ZoneId zone) {
        PlayerFacade.getInstance().sendCommand(zone, 3917397, PandoraPlayer.getInstance());
    }

    public void setPartnerDevice(DeviceGroup device, List partnerDevices) {
        this.partnerDevice = device;
        this.partnerDevices = partnerDevices;
    }

    public DeviceGroup getPartnerDevice() {
        return this.partnerDevice;
    }

    ZoneId getCurrentSource() {
        return this.currentSource;
    }

    /**
     * Every call re-registers with the player, adds this as a zone listener and logs an entry
     * analytics event. The one-time setup inside runs only while context is null, that is, on the
     * first call or after reset(). The return value tells whether the target device is supported,
     * and the API wrapper is initialized only when it is.
     */
    boolean initialize(Context context, PandoraCredentials credentials, DeviceGroup device) {
        PlayerFacade.getInstance().sendCommand(GarraBexController.getInstance().getCurrentZone(), 3917397, PandoraPlayer.getInstance());
        PlayerFacade.getInstance().addListenerForZone(this, GarraBexController.getInstance().getCurrentZone());
        GarraBexController.getInstance().logEntryAnalytics(AnalyticsEvent.PANDORA.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel());
        this.initialized = true;
        if (this.context == null) {
            this.context = context;
            this.currentTrack = new PandoraMediaInfo();
            this.trackQueue = new Vector(1);
            // Assigns LAST_PLAYED_TIME to both the field and a local, so the else branch below can
            // restore it.
            SortField defaultSortOrder = this.sortOrder = SortField.LAST_PLAYED_TIME;
            this.setStationToken((String) null);
            this.sourceName = "";
            this.needsRefresh = true;
            // Stored only during the one-time setup. A later initialize call uses its credentials
            // argument for the API but leaves this field holding the first value.
            this.credentials = credentials;
            // The preference defaults to "", so a missing key leads to LAST_PLAYED_TIME.
            // setSortOrder writes "stationName" only for NAME, so any other stored value, such as
            // "dateCreated", also restores LAST_PLAYED_TIME.
            if (PreferenceManager.getDefaultSharedPreferences(this.context).getString("lastPandoraStationSortOrder", "").equalsIgnoreCase("stationName")) {
                this.sortOrder = SortField.NAME;
            } else {
                this.sortOrder = defaultSortOrder;
            }
        }

        boolean supported;
        if (device == null) {
            supported = this.checkDeviceSupport();
        } else {
            supported = this.isSupportedDevice(device);
        }
        this.initialized = supported;
        if (!supported) {
            return false;
        }
        ServerEnvironment environment = ServerEnvironment.PRODUCTION_SERVER;
        // The environment ordinal is passed as a plain int, so the wrapper receives the position
        // of PRODUCTION_SERVER in ServerEnvironment.
        this.pandoraApi.initialize(credentials.getClientId(), credentials.getClientSecret(), credentials.getRedirectUrl(), environment.ordinal());
        return true;
    }

    /**
     * Needs a current station and a non-null trackQueue, because clearTrackQueue does not create
     * one. It peeks the server's next track and replaces the queue with it. It then ends the
     * current track on the server and refreshes currentIndex. If the peek is null or has no audio
     * URL, it throws a new PandoraException, and advanceToNextTrack treats that as a failed
     * attempt.
     */
    public void preloadNextTrack() throws PandoraException {
        new StringBuilder().append("preloadNextTrack: currentIndex ").append(this.currentIndex).append(" currentStationId ").append(this.currentCollection.getId());
        this.clearTrackQueue();
        PandoraMediaInfo nextTrackInfo = new PandoraMediaInfo();
        String stationId = this.currentCollection.getId();
        PeekTrackData peekTrackData = null;
        peekTrackData = this.pandoraApi.fetchNextTrack(this.getDeviceId(), stationId, new PandoraException()).getPeekTrackData();
        if (null != peekTrackData && peekTrackData.getAudioUrl() != null) {
            nextTrackInfo.setAudioUrl(peekTrackData.getAudioUrl());
            nextTrackInfo.setStationId(stationId);
            nextTrackInfo.setSongName(peekTrackData.getTrack().getName());
            nextTrackInfo.setArtistName(peekTrackData.getTrack().getArtist().getName());
            nextTrackInfo.setArtUrl(peekTrackData.getTrack().getArt().getUrl());
            nextTrackInfo.setTrackToken(peekTrackData.getTrackToken());
            nextTrackInfo.setContainerId(peekTrackData.getTrack().getId());
            // For ads, the artwork comes from the peek-level art rather than the track's art,
            // replacing the URL set a few lines earlier.
            if (peekTrackData.getIsAd()) {
                nextTrackInfo.markAsAd();
                nextTrackInfo.setArtUrl(peekTrackData.getArt().getUrl());
            }
            nextTrackInfo.setFeedbackAllowed(peekTrackData.containsInteraction(PreferenceKeys.FEEDBACK_INTERACTION));
            String fv = peekTrackData.getFeedbackValue();
            if (fv != null) {
                // Only the exact string "UP" maps to THUMBS_UP. Any other non-null value, for
                // example "DOWN", maps to THUMBS_DOWN, and null leaves the rating unset.
                ThumbRating instance = fv.equals("UP") ? ThumbRating.THUMBS_UP : ThumbRating.THUMBS_DOWN;
                nextTrackInfo.setRating(instance);
                new StringBuilder().append("preload: ").append(fv).append(" enum : ").append(nextTrackInfo.getRating());
            }

            Vector nextTrackQueue = this.getTrackQueue();
            nextTrackQueue.add(nextTrackInfo);
            new StringBuilder().append("preloadNextTrack: about to play next track with index").append(peekTrackData.getIndex());
            new StringBuilder().append("preloadNextTrack: ending current track with index ").append(this.currentIndex).append(" elapsed time ").append(this.getStatus(this.currentSource));
            // The end call uses the old currentIndex, since it is refreshed only afterwards. The
            // server therefore closes the finished track, and the following lookup returns the
            // index of the track just peeked.
            this.pandoraApi.endCurrentTrack(this.getDeviceId(), stationId, this.currentIndex, this.getStatus(this.currentSource), Reason.NORMAL, new PandoraException());
            this.currentPlayback = this.pandoraApi.getCurrentSourceForDevice(this.getDeviceId(), new PandoraException());
            this.currentIndex = this.currentPlayback.getCurrentPlayback().getIndex();
        } else {
            throw new PandoraException();
        }
    }

    /**
     * Full teardown. Setting context to null makes the next initialize repeat its one-time setup.
     * trackQueue becomes null here: getTrackQueue recreates it lazily, but clearTrackQueue needs
     * it non-null. System.gc only requests a collection.
     */
    void reset() {
        this.initialized = false;
        this.context = null;
        this.currentCollection = null;
        this.currentTrack = null;
        this.stopProgressTimer();
        PandoraErrorHandler.getInstance().clearListener();
        this.trackQueue = null;
        this.collections = null;
        this.stationToken = null;
        this.sourceName = null;
        this.notifyListenerOnMain();
        System.gc();
    }

    /**
     * Posts the reset to the main looper. The block locks the instance monitor, the same lock as
     * setProgressListener, so it sees the latest listener. It also waits while startPlayback or
     * switchCollection runs on another thread.
     */
    private void notifyListenerOnMain() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PandoraSingleton.this) {
                    if (PandoraSingleton.this.progressListener != null) {
                        PandoraSingleton.this.progressListener.reset();
                    }
                }
            }
        });
    }

    /**
     * Converts between the two error enums by ordinal position, so it relies on both enums listing
     * matching constants in the same order. An ordinal beyond the target enum's size falls back to
     * INVALID_METADATA. For example, PlaybackError ordinal 5 with only four CheckResult values
     * gives INVALID_METADATA.
     */
    private CheckResult toMediaError(PlaybackError error) {
        int id = error.ordinal();
        CheckResult[] values = CheckResult.values();
        return values.length > id ? values[id] : CheckResult.INVALID_METADATA;
    }

    private PlaybackError toPlayerError(CheckResult error) {
        int id = error.ordinal();
        PlaybackError[] values = PlaybackError.values();
        return values.length > id ? values[id] : PlaybackError.INVALID_METADATA;
    }

    /**
     * Called every minute by the progress timer on its background thread. It does nothing without
     * a station. Otherwise it sends the player's count for the zone as elapsed time, together with
     * currentIndex and the stored playback snapshot.
     */
    public void reportProgress() throws PandoraException {
        PandoraCollection station = this.currentCollection;
        if (station == null) {
            return;
        }
        String deviceId = this.getDeviceId();
        String stationId = station.getId();
        int elapsedTime = this.getStatus(this.currentSource);

        PlaybackData playback = pandoraApi.notifyEventProgress(deviceId, stationId, currentIndex, elapsedTime, currentPlayback, new PandoraException());
        new StringBuilder().append("notifyEventProgress: notified progress for ").append(playback.getCurrentPlayback().getTrack().getName()).append(" elapsed time :").append(elapsedTime).append(" index : ").append(this.currentIndex);
    }

    /**
     * Same inputs as reportProgress, sent as a status update. startTrackList and
     * advanceToNextTrack call it right after a track starts, so the server learns about the new
     * index.
     */
    public void notifyTrackStatus() throws PandoraException {
        PandoraCollection station = this.currentCollection;
        if (station == null) {
            return;
        }
        String deviceId = this.getDeviceId();
        String stationId = station.getId();
        int elapsedTime = this.getStatus(this.currentSource);

        new StringBuilder().append("notifyTrackStatus: Device Id : ").append(deviceId).append(" sourceId: ").append(stationId).append(" index : ").append(this.currentIndex).append(" elapsed Time : ").append(elapsedTime).append(" currentSource : ").append(this.currentPlayback);
        pandoraApi.notifyTrackStatus(deviceId, stationId, currentIndex, elapsedTime, currentPlayback, new PandoraException());
        new StringBuilder().append("notifyTrackStatus:  Index : ").append(this.currentIndex);
    }

    /**
     * Unlike the other reports, this reads the index fresh from the server instead of using
     * currentIndex. It needs a current station, because currentCollection is dereferenced without
     * a null check.
     */
    public void pauseTrack() throws PandoraException {
        String deviceId = this.getDeviceId();
        String stationId = this.currentCollection.getId();
        PlaybackData playback = pandoraApi.getCurrentSourceForDevice(deviceId, new PandoraException());
        int index = playback.getCurrentPlayback().getIndex();
        int elapsedTime = this.getStatus(currentSource);
        pandoraApi.pauseTrack(deviceId, stationId, index, elapsedTime, playback, new PandoraException());
        new StringBuilder().append("pauseTrack: Index :").append(index);
    }

    /**
     * Cancels any running timer first, so at most one is active. A 0 ms delay sends the first
     * report at once, and then one follows every 60000 ms, which is one minute. Only
     * PandoraException is caught, so any other exception ends the timer thread.
     */
    private void startProgressTimer() {
        this.stopProgressTimer();
        this.progressTimer = new Timer();
        this.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    PandoraSingleton.this.reportProgress();
                } catch (PandoraException e) {
                    e.printStackTrace();
                }

            }
        }, 0L, 60000L);
    }

    /**
     * Timer.cancel stops future runs. Setting the field to null lets startProgressTimer and
     * repeated stops run without checks.
     */
    private void stopProgressTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }

    }

    private void setCurrentTrack(PandoraMediaInfo track) {
        this.currentTrack = track;
    }

    private void setPendingTrack(PandoraMediaInfo track) {
        this.pendingTrack = track;
    }

    /**
     * Requires trackQueue to be non-null. Callers that may run after reset() reach the queue
     * through getTrackQueue instead.
     */
    private void clearTrackQueue() {
        this.trackQueue.clear();
    }

    /**
     * Only PLAY_STARTED matters here. It moves the pending track into currentTrack once, and
     * clearing pendingTrack keeps later start events from doing it again.
     */
    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
        if (event == PlayerEvent.PLAY_STARTED) {
            if (this.pendingTrack != null) {
                this.setCurrentTrack(this.pendingTrack);
                this.setPendingTrack((PandoraMediaInfo) null);
            }
        }
    }

    public void setCollections(PandoraCollection[] collections) {
        this.collections = collections;
    }

    public void setFeatureEnabled(boolean enable) {
        this.featureEnabled = enable;
    }

    public boolean isSkipLimitReached() {
        return this.skipLimitReached;
    }

    @Override
    protected Context getContext() {
        return this.context;
    }

    String getCodeVerifier() {
        return this.codeVerifier;
    }

    /**
     * Uses the cached display name first. If that is missing, it reads the encrypted preference,
     * which saveLogin writes. Without a context it returns "".
     */
    String getUsername() {
        if (this.username != null) {
            return this.username;
        } else {
            if (this.context != null) {
                EncryptedPrefs prefs = EncryptedPrefs.getInstance(this.context);
                return prefs.getString("com.solrovia.garrabex.sdk.pandora.username", "");

            } else {
                return "";
            }
        }
    }

    /**
     * Synchronized so that the main-thread runnable in notifyListenerOnMain, which locks the same
     * monitor, sees the listener stored here.
     */
    synchronized void setProgressListener(Resettable listener) {
        this.progressListener = listener;
    }

    String getDeviceId() {
        return GarraBexController.getInstance().getDeviceId();
    }

    /**
     * Creates the queue lazily, with capacity 1, after reset() has set it to null.
     */
    private Vector getTrackQueue() {
        if (this.trackQueue == null) {
            this.trackQueue = new Vector(1);
        }

        return this.trackQueue;
    }

    SearchDataSet searchStations(String searchString, int[] startIndex, int recordCount, int maxRecordCount, PandoraException error) {
        return this.pandoraApi.search(searchString, startIndex, recordCount, maxRecordCount, error);
    }

    DiscoveryData getDiscovery(CategoryType categoryType, PandoraException error) {
        return this.pandoraApi.getGenreStationsByCategory(categoryType, error);
    }

    void createStation(String id, String sourceId, PandoraException error) {
        this.pandoraApi.addStationSeed(id, sourceId, error);
    }

    RemoveFromUserCollectionData removeFromCollection(String[] stationTokens, PandoraException pandoraException) {
        return this.pandoraApi.removeFromUserCollection(stationTokens, pandoraException);
    }

    /**
     * Remembers the returned station's id, so that later getCollections results leave that station
     * out. A null result would throw before returning.
     */
    public StationData fetchStationData(PandoraException error) {
        StationData result = this.pandoraApi.getQuickMix(error);
        this.lastStationId = result.getStationId();
        return result;
    }


    public SetStationDetailsData setStationDetails(String name, String thumbPrint, String token, PandoraException error) {
        return this.pandoraApi.setStationDetails(name, thumbPrint, token, error);
    }

    /**
     * Removes from the result every collection whose id equals lastStationId.
     * ArrayUtils.removeElement returns a new, shorter array, and the loop reads the length again
     * on each pass. Example: ids [A, Q, B] with lastStationId Q; at i=1 the array becomes [A, B],
     * i moves to 2 and the loop ends.
     */
    CollectionDataSet getCollections(int[] startIndex, int recordCount, int maxRecordCount, int minimumVersion, int extraCollectionCount, PandoraException error) {
        CollectionDataSet result = this.pandoraApi.getMyCollection(startIndex, recordCount, maxRecordCount, minimumVersion, extraCollectionCount, error);
        if (this.lastStationId != null && result != null && result.getCollections() != null) {
            for (int i = 0; i < result.getCollections().length; i++) {
                if (this.lastStationId.equals(result.getCollections()[i].getId())) {
                    PandoraCollection tempCollection = result.getCollections()[i];
                    result.setCollections(ArrayUtils.removeElement(result.getCollections(), tempCollection));
                }
            }
        }

        return result;
    }

    /**
     * Re-authenticates with the stored refresh token, or "" if none is stored. The result goes
     * through saveLogin, which reloads the profile and saves the tokens. Without a context it
     * returns null and leaves loginData unchanged.
     */
    LoginData refreshLogin() {
        LoginData temp = null;
        if (this.context != null) {
            EncryptedPrefs prefs = EncryptedPrefs.getInstance(this.context);
            String refreshToken = prefs.getString("pandora_refresh_token", "");
            temp = this.pandoraApi.reAuthenticate(refreshToken);
            this.loginData = temp;
            this.saveLogin(temp);
            return this.loginData;
        }

        return null;
    }

    /**
     * Requires a context and an existing loginData. It updates both the encrypted store and the
     * in-memory login, so hasValidTokens and the stored tokens agree.
     */
    public void updateTokens(String access, String refresh) {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(this.context);
        prefs.putString("pandora_access_token", access);
        prefs.putString("pandora_refresh_token", refresh);
        this.loginData.setAccessToken(access);
        this.loginData.setRefreshToken(refresh);
    }

    /**
     * The flag and username are written to a separate preference file, not the encrypted store.
     * putString with null removes the key in Android's SharedPreferences editor. Without a context
     * only the command and the refresh flag take effect.
     */
    void clearDeviceAssociation() {
        PlayerFacade.getInstance().sendCommand(this.getCurrentSource(), 9932677);
        this.needsRefresh = true;
        if (this.context != null) {
            SharedPreferences tempPref = this.context.getSharedPreferences("com.solrovia.garrabex.sdk.pandora.maintenance_mode", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = tempPref.edit();
            editor.putBoolean("is_device_associated", false);
            editor.putString("com.solrovia.garrabex.sdk.pandora.username", (String) null);
            editor.apply();
        }
    }

    /**
     * With notify set, the skip-limit state wins over an ad track. For example, with the limit
     * reached during an ad, the result is events. Without notify, or when neither case holds, the
     * result is queue.
     */
    PlaybackResult selectAudioFormat(boolean notify) {
        if (notify) {
            if (this.isSkipLimitReached()) {
                return PlayerComponents.events;
            }

            if (this.currentTrack != null && this.currentTrack.isAd()) {
                return PlayerBase.defaultSession;
            }
        }

        return PlayerComponents.queue;
    }

    /**
     * Builds a PKCE (S256) authorization URL. 32 random bytes, base64url-encoded without padding,
     * give a 43-character verifier; its SHA-256 digest, also 32 bytes, encodes to a 43-character
     * challenge. Each call replaces the stored verifier, so only the latest URL can complete the
     * exchange. The base URL can be overridden with the garrabex.pandora.authorize_url system
     * property.
     */
    String buildAuthorizationUrl() throws NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        byte[] valueBytes = new byte[32];
        random.nextBytes(valueBytes);
        this.codeVerifier = Base64.encodeToString(valueBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        MessageDigest hashedBytes = MessageDigest.getInstance("SHA-256");
        byte[] digest = hashedBytes.digest(this.codeVerifier.getBytes(StandardCharsets.US_ASCII));
        String challenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String response_type = "code";
        String state = "12345";
        return System.getProperty("garrabex.pandora.authorize_url", "https://www.pandora.com") + "/oauth/v1/authorize?response_type=" + response_type + "&redirect_uri=" + this.credentials.getRedirectUrl() + "&client_id=" + this.credentials.getClientId() + "&code_challenge=" + challenge + "&code_challenge_method=" + "S256" + "&state=" + state;
    }

    /**
     * Runs under ratingLock. The local rating is set before the server call, so it stays changed
     * even if the call fails. Only THUMBS_UP sends UP. Any other rating, NEUTRAL included, sends
     * DOWN, broadcasts a rating-update intent and asks the player to try playing again on the
     * current source.
     */
    void setFeedback(ThumbRating rating) throws PandoraException {
        synchronized (this.ratingLock) {
                try {
                    PandoraMediaInfo mediaInfo = this.getCurrentTrack();
                    if (mediaInfo != null) {
                        mediaInfo.setRating(rating);
                        if (ThumbRating.THUMBS_UP == rating) {
                            this.pandoraApi.setFeedbackOnSource(this.getCurrentTrack().getContainerId(), this.getCurrentTrack().getStationId(), FeedbackValue.UP.ordinal(), this.getCurrentTrack().getTrackToken(), this.getDeviceId(), this.getStatus(this.getCurrentSource()), new PandoraException());
                        } else {
                            this.pandoraApi.setFeedbackOnSource(this.getCurrentTrack().getContainerId(), this.getCurrentTrack().getStationId(), FeedbackValue.DOWN.ordinal(), this.getCurrentTrack().getTrackToken(), this.getDeviceId(), this.getStatus(this.getCurrentSource()), new PandoraException());
                            Context context = this.getContext();
                            if (context != null) {
                                Intent intent = new Intent("com.solrovia.garrabex.sdk.tidal.update_rating");
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                            PlayerFacade.getInstance().tryPlay(this.getCurrentSource());
                        }
                    }
                } catch (PandoraException e) {
                    // INVALID_PARAMS and OPERATION_FAILED are handled here and not rethrown. Any
                    // other error is rethrown, after setting the skip-limit flag if it is
                    // SKIP_LIMIT_REACHED. For OPERATION_FAILED, handlePandoraError also notifies,
                    // so listeners get that error twice.
                    PandoraStatus pandoraErrorEnum = e.getPandoraErrorEnum();
                    if (pandoraErrorEnum != PandoraStatus.GARRABEX_PANDORA_INVALID_PARAMS && pandoraErrorEnum != PandoraStatus.GARRABEX_PANDORA_OPERATION_FAILED) {
                        if (pandoraErrorEnum == PandoraStatus.GARRABEX_PANDORA_SKIP_LIMIT_REACHED) {
                            this.setSkipLimitReached(true);
                        }

                        new StringBuilder().append(this.logPrefix).append("some other error happened in Pandora(1).. error == ").append(pandoraErrorEnum);

                        throw e;
                    }

                    this.handlePandoraError(pandoraErrorEnum);

                    PandoraErrorHandler.getInstance().notifyError(pandoraErrorEnum, this.getCurrentSource());
                    PlayerFacade.getInstance().sendCommand(this.getCurrentSource(), 9932677);
                }


        }
    }

    /**
     * Needs a context. It registers the re-authentication callback, loads the profile and caches
     * its display name, saves the tokens, then tells listeners a user logged in. The stored
     * refresh token is replaced only if none is stored or the new login has a non-empty one.
     * Example: stored "r1", new refresh token null, so loginData takes "r1".
     */
    private void saveLogin(LoginData loginData) {
        this.pandoraApi.setReAuthCb();
        this.loginData = loginData;
        this.profile = this.pandoraApi.getUserProfileData(new PandoraException());
        this.username = this.profile.getDisplayName();

        GarraBexController.getInstance().getCurrentZone();
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(this.context);
        prefs.putString("pandora_access_token", this.loginData.getAccessToken());
        String token = prefs.getString("pandora_refresh_token", "");
        if (token.isEmpty() || (this.loginData.getRefreshToken() != null && !this.loginData.getRefreshToken().isEmpty())) {
            prefs.putString("pandora_refresh_token", this.loginData.getRefreshToken());
        } else {
            this.loginData.setRefreshToken(prefs.getString("pandora_refresh_token", ""));
        }

        prefs.putString("com.solrovia.garrabex.sdk.pandora.username", this.username);
        this.broadcastUserLoggedIn(MediaSource.PANDORA_MEDIA);
    }

    /**
     * The login result goes straight into saveLogin, so a successful call also loads the profile
     * and saves the tokens before returning.
     */
    LoginData loginWithCredentials(String username, String password) {
        LoginData loginData = this.pandoraApi.login(username, password);
        this.saveLogin(loginData);
        return loginData;
    }

    /**
     * Clears the in-memory login, the stored tokens and username, and the saved last-station id.
     * It then resets the listener and playback state and sends the player command. The context
     * must still be set, since both preference stores are opened from it.
     */
    void logout() {
        this.loginData = null;
        this.username = null;
        this.playbackHelper.setPlayQueueListener(null);
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(this.context);
        prefs.putString("pandora_access_token", (String) null);
        prefs.putString("pandora_refresh_token", (String) null);
        prefs.putString("com.solrovia.garrabex.sdk.pandora.username", (String) null);
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().remove(PreferenceKeys.LAST_STATION_ID).apply();

        this.notifyListenerOnMain();
        this.resetState();
        PlayerFacade.getInstance().sendCommand(this.getCurrentSource(), 9932677);
    }

    /**
     * Returns "" when no refresh token is stored.
     */
    String getRefreshToken() {
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(this.context);
        return prefs.getString("pandora_refresh_token", "");
    }

    /**
     * Without a loaded profile the user counts as non-premium.
     */
    public boolean isPremium() {
        return this.profile != null ? this.profile.getIsPremium() : false;
    }

    SortField getSortOrderValue() {
        return this.sortOrder;
    }

    public PandoraCollection getCurrentCollection() {
        return this.currentCollection;
    }

    /**
     * Sets the verifier to "" rather than null, so getCodeVerifier returns an empty string
     * afterwards.
     */
    void clearCodeVerifier() {
        this.codeVerifier = "";
    }

    public PandoraMediaInfo getCurrentTrack() {
        return this.currentTrack;
    }

    public PandoraException getLastError() {
        return this.lastError;
    }

    public void setLastError(PandoraException error) {
        this.lastError = error;
    }

    private void setStationToken(String token) {
        this.stationToken = token;
    }

    private void setAudioToken(String token) {
        this.audioToken = token;
    }

    /**
     * Only OPERATION_FAILED has an effect: it unlinks the device and notifies the error handler.
     * Every other status is ignored.
     */
    private void handlePandoraError(PandoraStatus error) {
        if (error == PandoraStatus.GARRABEX_PANDORA_OPERATION_FAILED) {
            this.clearDeviceAssociation();
            PandoraErrorHandler.getInstance().notifyError(error, this.getCurrentSource());
        }

    }

    /**
     * Ignored when the argument is null, when no context is set, or when the order is unchanged.
     * Otherwise it saves the order under the key initialize reads: "stationName" for NAME, and
     * "dateCreated" for every other value. It also clears the station token and marks the list for
     * refresh.
     */
    public void setSortOrder(SortField sortOrder) {
        if (sortOrder != null) {
            if (this.context != null) {
                if (sortOrder != this.sortOrder) {
                    this.sortOrder = sortOrder;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                    if (SortField.NAME == sortOrder) {
                        editor.putString("lastPandoraStationSortOrder", "stationName");
                    } else {
                        editor.putString("lastPandoraStationSortOrder", "dateCreated");
                    }

                    editor.apply();
                    this.setStationToken((String) null);
                    this.needsRefresh = true;
                }
            }
        }
    }

    private void setSkipLimitReached(boolean reached) {
        new StringBuilder().append("skipLimitReached : ").append(reached);
        this.skipLimitReached = reached;
    }

    /**
     * Asks the server to skip, sending currentIndex and the elapsed count. On success it clears
     * the skip-limit flag, replaces the queue with the track from the skip response, and refreshes
     * currentIndex. An exception from the skip call leaves the flag and the queue unchanged.
     */
    private void performSkip() throws PandoraException {
        new StringBuilder().append("isSkipLimitReached: ").append(this.getDeviceId()).append(" ").append(this.getCurrentCollection().getId()).append(" ").append(this.currentIndex).append(" ").append(this.getStatus(this.getCurrentSource()));
        PlaybackData data = this.pandoraApi.skipCurrentTrack(this.getDeviceId(), this.getCurrentCollection().getId(), this.currentIndex, this.getStatus(this.getCurrentSource()), new PandoraException());
        this.setSkipLimitReached(false);
        this.queueCurrentPlayback(data.getSkipData().getCurrentPlayback());
        this.currentPlayback = this.pandoraApi.getCurrentSourceForDevice(this.getDeviceId(), new PandoraException());
        this.currentIndex = currentPlayback.getCurrentPlayback().getIndex();
    }

    private void resetSkipLimitFlag() {
        this.skipLimitReached = false;
    }

    /**
     * Without a station, it sends the player command, reports STATION_DOES_NOT_EXIST and returns
     * INVALID_METADATA. Otherwise it makes up to three attempts to fill an empty queue by asking
     * the server to start the station. A response without an audio URL ends at once with
     * SERVER_ERROR. A thrown error is recorded and retried. Example: two failures, then success,
     * so the third pass exits with one queued track.
     */
    private synchronized PlaybackError startPlayback(ZoneId zone) {
        if (this.currentCollection == null) {
            PlayerFacade.getInstance().sendCommand(zone, 9932677);
            PandoraErrorHandler.getInstance().notifyError(PandoraStatus.GARRABEX_PANDORA_STATION_DOES_NOT_EXIST, zone);
            return PlaybackError.INVALID_METADATA;
        } else {
            int counter = 0;

            PandoraStatus pandoraErrorEnum;
            boolean networkError;
            // up to three attempts to obtain a first track for the station
            do {
                // If the queue already holds a track, no request is made and the loop ends after
                // one pass, since the queue is not empty.
                if (this.getTrackQueue().isEmpty() && this.currentCollection != null) {
                    PandoraCollection station = this.currentCollection;
                    PandoraMediaInfo start = new PandoraMediaInfo();
                    start.setStationId(station.getId());
                    start.setArtUrl(station.getArt().getUrl());
                    start.setSongName(station.getName());
                    PlaybackData playbackData = null;

                    try {
                        playbackData = this.pandoraApi.setSourceToStartPlayback(this.getDeviceId(), station.getId(), new PandoraException());
                        if (playbackData.getSetSourceData() != null && null != playbackData.getSetSourceData().getCurrentPlayback().getAudioUrl()) {
                            this.queueCurrentPlayback(playbackData.getSetSourceData().getCurrentPlayback());
                            this.resetSkipLimitFlag();
                            // A station id starting with "SF" is replaced by the id the server
                            // returns. The original is kept as the station-factory id, and the
                            // current track's station id is updated too, so later calls use the
                            // server id.
                            if (this.getCurrentCollection().getId().startsWith("SF")) {
                                this.getCurrentCollection().setStationFactoryId(this.getCurrentCollection().getId());
                                this.getCurrentCollection().setId(playbackData.getSetSourceData().getId());
                                this.getCurrentTrack().setStationId(playbackData.getSetSourceData().getId());
                            }
                        } else {
                            // An unusable response clears the saved station, so currentCollection
                            // becomes null and the last-station preference is removed.
                            this.saveLastStation((PandoraCollection) null);
                            PandoraErrorHandler.getInstance().notifyError(PandoraStatus.GARRABEX_PANDORA_SERVER_ERROR, this.getCurrentSource());
                            return PlaybackError.INVALID_METADATA;
                        }
                    } catch (PandoraException e) {
                        this.setLastError(e);
                        pandoraErrorEnum = e.getPandoraErrorEnum();
                        this.handlePandoraError(pandoraErrorEnum);
                    }
                }

                ++counter;
                networkError = this.getTrackQueue().size() == 0;
            } while (networkError && counter < 3);

            // Runs even when all three attempts left the queue empty. In that case the helper gets
            // an empty list, and its result decides the outcome.
            return this.startTrackList(this.getTrackQueue(), zone);
        }
    }

    /**
     * Hands a copy of the queue to the helper, starting at index 0. The helper plays each track
     * through validateMetadata. On failure it clears the saved station and resets state. On
     * success it records the zone, refreshes currentIndex, reports status (a failure there is only
     * logged), starts the progress timer and sends the start command.
     */
    private PlaybackError startTrackList(Vector trackVector, ZoneId zone) {
        ArrayList tracks = new ArrayList(trackVector);
        CheckResult results = this.playbackHelper.startTracks(tracks, 0, true, zone);
        PlaybackError playerErrorEnum = this.toPlayerError(results);
        if (playerErrorEnum != PlaybackError.NO_ERROR) {
            this.saveLastStation((PandoraCollection) null);
            this.resetState();
            return playerErrorEnum;
        } else {
            this.currentSource = zone;

            try {
                this.currentPlayback = pandoraApi.getCurrentSourceForDevice(this.getDeviceId(), new PandoraException());
                currentIndex = this.currentPlayback.getCurrentPlayback().getIndex();
                this.notifyTrackStatus();
            } catch (PandoraException e) {
                new StringBuilder().append("start: NotifyTrackStatus Failed for ").append(tracks);
                e.printStackTrace();
            }

            this.startProgressTimer();

            this.notifyPlaybackStarted(zone);
            return PlaybackError.NO_ERROR;
        }
    }

    /**
     * Needs a current station. It builds the track info the same way preloadNextTrack does, but
     * also makes it currentTrack at once, so ratings and feedback apply to it before any play
     * event.
     */
    private void queueCurrentPlayback(CurrentPlayback currentPlayback) {
        this.clearTrackQueue();
        PandoraMediaInfo audioInfo = new PandoraMediaInfo();
        audioInfo.setAudioUrl(currentPlayback.getAudioUrl());
        String s = this.getCurrentCollection().getId();
        audioInfo.setStationId(s);
        audioInfo.setSongName(currentPlayback.getTrack().getName());
        audioInfo.setArtistName(currentPlayback.getTrack().getArtist().getName());
        audioInfo.setArtUrl(currentPlayback.getTrack().getArt().getUrl());
        audioInfo.setTrackToken(currentPlayback.getTrackToken());
        audioInfo.setContainerId(currentPlayback.getTrack().getId());
        if (currentPlayback.getIsAd()) {
            audioInfo.markAsAd();
            audioInfo.setArtUrl(currentPlayback.getArt().getUrl());
        }

        audioInfo.setFeedbackAllowed(currentPlayback.containsInteraction(PreferenceKeys.FEEDBACK_INTERACTION));
        String fv = currentPlayback.getFeedbackValue();
        if (fv != null) {
            ThumbRating instance = fv.equals("UP") ? ThumbRating.THUMBS_UP : ThumbRating.THUMBS_DOWN;
            audioInfo.setRating(instance);
        }

        Vector v = this.getTrackQueue();
        v.add(audioInfo);
        this.setCurrentTrack(audioInfo);
    }

    /**
     * A null station returns INVALID_METADATA. Playback restarts unless the same station id is
     * already active on a zone that is pending or busy and whose source is this service. Example:
     * same station, zone busy with PANDORA_MEDIA, so it returns NO_ERROR without touching the
     * queue. A restart saves the station and goes through startPlayback.
     */
    synchronized PlaybackError switchCollection(PandoraCollection station, ZoneId zone) {
        if (station != null) {
            if (this.currentCollection == null || this.currentCollection.getId() == null || !this.currentCollection.getId().equals(station.getId()) || !PlayerFacade.getInstance().hasPending(zone) && !PlayerFacade.getInstance().isBusy(zone) || PlayerFacade.getInstance().getSource(zone) != MediaSource.PANDORA_MEDIA) {
                PlayerFacade.getInstance().setZoneListener(this, zone);
                this.getTrackQueue().clear();
                this.saveLastStation(station);
                if (this.sortOrder == SortField.LAST_PLAYED_TIME) {
                    this.needsRefresh = true;
                }

                return this.startPlayback(zone);
            }

            return PlaybackError.NO_ERROR;
        } else {
            return PlaybackError.INVALID_METADATA;
        }
    }

    /**
     * Before switching to a different station, it ends the old station's track on the server and
     * clears the player, but only if that station is still active on currentSource. An error there
     * is reported and the switch still goes ahead. needsRefresh is set for any non-null station.
     */
    PlaybackError playCollection(PandoraCollection station, ZoneId zone) {
        PlaybackError result = PlaybackError.INVALID_METADATA;
        if (station != null) {
            this.needsRefresh = true;
            if (this.currentCollection != null && this.currentCollection.getId() != null && !this.currentCollection.getId().equals(station.getId()) && (PlayerFacade.getInstance().hasPending(this.currentSource) || PlayerFacade.getInstance().isBusy(this.currentSource)) && PlayerFacade.getInstance().getSource(this.currentSource) == MediaSource.PANDORA_MEDIA) {
                try {
                    PlaybackData playback = pandoraApi.getCurrentSourceForDevice(this.getDeviceId(), new PandoraException());
                    pandoraApi.endCurrentTrack(this.getDeviceId(), this.currentCollection.getId(), playback.getCurrentPlayback().getIndex(), this.getStatus(this.currentSource), Reason.NORMAL, new PandoraException());
                    PlayerFacade.getInstance().clearPlayback(currentSource);
                } catch (PandoraException e) {
                    PandoraErrorHandler.getInstance().notifyError(e.getPandoraErrorEnum(), currentSource);
                }
            }
            result = switchCollection(station, zone);
            if (result != PlaybackError.NO_ERROR) {

            }
        }
        return result;

    }

    /**
     * Restarts or keeps the stored station on the zone through switchCollection. It returns true
     * only for PANDORA_MEDIA with a station present and a NO_ERROR result.
     */
    boolean resumeCollection(MediaSource source, ZoneId zone, boolean reconnect) {
        boolean result = false;
        if (source == MediaSource.PANDORA_MEDIA
                && this.currentCollection != null
                && this.switchCollection(this.currentCollection, zone) == PlaybackError.NO_ERROR) {
            result = true;
        }
        return result;
    }

    /**
     * Runs under playbackLock and returns false without valid tokens. With skip false, it makes up
     * to three preload attempts. With skip true, it asks the server to skip. Either way, the
     * refreshed queue then replaces the helper's play queue, and the helper moves to the next
     * track. The result is true only when that move reports NO_ERROR.
     */
    boolean advanceToNextTrack(boolean skip, ZoneId zone) {
		boolean result = false;
		synchronized(playbackLock) {
			if (hasValidTokens()) {
				if (!skip) {
					int i;
                    for(i = 1; i <= 3; ++i) {
						try {
							new StringBuilder().append("goToNextTrack: try : ").append(i);
							preloadNextTrack();
							break;
						} catch (PandoraException e) {
							e.printStackTrace();
							stopProgressTimer();
							setLastError(e);
							// An unauthorized status or a "station not found" message, compared in
							// lower case, ends the retries at once, clears the saved station and
							// returns false. Any other error moves on to the next attempt.
							boolean unauthorized = e.getPandoraErrorEnum() != null
									&& e.getPandoraErrorEnum() == PandoraStatus.GARRABEX_PANDORA_REQ_ERROR_UNAUTH;
							boolean optionNotFound = e.getError() != null && e.getError().length > 0
									&& e.getError()[0].getMessage() != null
									&& e.getError()[0].getMessage().toLowerCase().contains("station not found");
							if (!unauthorized && !optionNotFound) {
								continue;
							}
							saveLastStation(null);
							return false;
						}
					}
                    // i is 4 only when all three attempts failed without a break. In that case the
                    // queue is cleared and the station restarted, and the method returns without
                    // the queue replacement below.
                    if (i > 3) {
						if (playerController.hasPending(getCurrentSource())) {
							playerController.isPlaying(getCurrentSource());
                        }

                        clearTrackQueue();
                        new StringBuilder().append("goToNextTrack: restarting station ").append(currentCollection.getId());
						if (startPlayback(getCurrentSource()) != PlaybackError.NO_ERROR) {
							saveLastStation(null);
							return false;
						}
						return true;
					}
				} else {
					try {
						performSkip();
					} catch (PandoraException e) {
						e.printStackTrace();
						setLastError(e);
						// A skip-limit error only sets the flag, and the progress timer keeps
						// running. Any other skip error stops the timer and clears the saved
						// station. Both cases return false.
						if (e.getPandoraErrorEnum() == PandoraStatus.GARRABEX_PANDORA_SKIP_LIMIT_REACHED) {
							setSkipLimitReached(true);
						} else {
							stopProgressTimer();
                            saveLastStation(null);
                        }

                        return false;
                    }
				}

				// The helper receives a copy of the queue, so clearing or refilling trackQueue
				// later does not change the list it holds.
				ArrayList tracks = new ArrayList(getTrackQueue());
				playbackHelper.replacePlayQueue(tracks, -1);
				PlayerFacade.getInstance().dispatchCommand(391808, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zone);
				PlayerFacade.getInstance().setZoneListener(this, zone);
				CheckResult status = playbackHelper.goToNextTrack(skip, zone);
				if (status == CheckResult.NO_ERROR) {
					try {
						notifyTrackStatus();
					} catch (PandoraException e) {
						e.printStackTrace();
					} finally {
						startProgressTimer();
					}
				}

				if (status == CheckResult.NO_ERROR) {
					result = true;
				}
			}
		}

		return result;
	}

    public void refreshTrackStatus() throws PandoraException {
        this.notifyTrackStatus();
    }

    void resetPlayer() {
        PlayerFacade.getInstance().sendCommand(this.getCurrentSource(), 9932677);
    }

    /**
     * Resets playback to an empty, non-null track info and a new one-slot queue, and re-registers
     * for the controller's current zone. Unlike reset(), it keeps the context and login, so
     * playback can start again without initialize.
     */
    void resetState() {
        PlayerFacade.getInstance().setZoneListener(this, GarraBexController.getInstance().getCurrentZone());
        this.currentCollection = null;
        this.currentTrack = new PandoraMediaInfo();
        this.stopProgressTimer();
        this.trackQueue = new Vector(1);
        System.gc();
    }

    void stopPlayerIfActive() {
        PlayerFacade instance = PlayerFacade.getInstance();
        if (instance != null) {
            instance.tryStop(this.getCurrentSource());
        }

    }

    /**
     * Reads under ratingLock, so it cannot see a rating halfway through setFeedback. With no
     * current track it returns NEUTRAL.
     */
    public ThumbRating getThumbRating() {
        synchronized(this.ratingLock) {
            PandoraMediaInfo mediaInfo = this.getCurrentTrack();
            if (mediaInfo == null) {
                return ThumbRating.NEUTRAL;
            }
            return mediaInfo.getRating();
        }
    }

    /**
     * SystemClock.elapsedRealtime counts milliseconds since boot. The result is that value minus
     * the facade's timestamp, or 0 when no facade instance exists.
     */
    long getPlaybackPosition() {
        PlayerFacade controller = PlayerFacade.getInstance();
        long result = 0L;
        if (controller != null) {
            result = SystemClock.elapsedRealtime() - controller.getTimestamp();
        }
        return result;
    }

    @Override
    public boolean isAvailable(ZoneId zone) {
        // A zone counts as available while it has a pending item or is busy.
        return this.playerController.hasPending(zone) || this.playerController.isBusy(zone);
    }

    @Override
    public boolean isSupported(ZoneId zone) {
        return this.playerController.isActive(zone);
    }

    @Override
    public void prepare(ZoneId zone) {
        this.playerController.clearPlayback(zone);
    }

    @Override
    public void release(ZoneId zone) {
        this.playerController.clearPlayback(zone);
    }

    @Override
    public void reset(ZoneId zone) {
        this.playerController.releaseZone(zone);
    }

    @Override
    public boolean isValid(ZoneId zone) {
        MediaSource source = this.playerController.getSource(zone);
        return source == MediaSource.PANDORA_MEDIA;
    }

    /**
     * The cast requires a PandoraMediaInfo, and currentCollection must be set. If the URL and
     * title carry none of the listed error markers and the track is not an ad, it peeks the next
     * track up to four times until it gets a non-empty URL. After playback is accepted, the track
     * becomes pending and the peeked URL is stored in audioToken.
     */
    @Override
    public CheckResult validateMetadata(SongInfo songInfo, ZoneId zone) {
        PandoraMediaInfo mediaInfo = (PandoraMediaInfo) songInfo;
        songInfo.setSongURI(mediaInfo.getAudioUrl());
        songInfo.setContainerName(this.currentCollection.getName() != null ? this.currentCollection.getName() : "");
        String nextTrackUrl = null;
        if (mediaInfo.getAudioUrl() != null && !mediaInfo.getAudioUrl().contains("invalid") && !mediaInfo.getAudioUrl().contains("BADTOKEN") && !mediaInfo.getSongName().contains("EXPIRED AUDIO TOKEN") && !mediaInfo.getSongName().contains("MISSING AUDIO TOKEN") && !mediaInfo.isAd()) {
            for(int i = 0; i < 4; ++i) {
                try {
                    PeekTrackData peek = pandoraApi.fetchNextTrack(getDeviceId(), currentCollection.getId(), new PandoraException()).getPeekTrackData();
                    nextTrackUrl = peek != null ? peek.getAudioUrl() : null;
                } catch (PandoraException e) {
                    new StringBuilder().append("exception generated in fetchNextTrack() errorEnum = ").append(e.getPandoraErrorEnum());
                    e.printStackTrace();
                }

                if (!StringUtils.isEmpty(nextTrackUrl)) {
                    break;
                }
            }
        }

        // Plays with the zone's existing source, not a fixed one. Only NO_ERROR goes on to update
        // pendingTrack, audioToken and currentSource.
        PlaybackError audioFormatErrorEnum = playerController.playSource(songInfo, zone, playerController.getSource(zone));
        new StringBuilder().append("addToGapless returned audioFormatErrorEnum = ").append(audioFormatErrorEnum);
        if (audioFormatErrorEnum != PlaybackError.NO_ERROR) {
            return this.toMediaError(audioFormatErrorEnum);
        } else {
            this.setPendingTrack(mediaInfo);
            this.setAudioToken(nextTrackUrl);
            this.currentSource = zone;
            return CheckResult.NO_ERROR;
        }
    }

    /**
     * Starts the URL as a station stream with the current station's name, or "" without one.
     * Unlike validateMetadata, success makes the track current at once and sends the start command
     * directly.
     */
    @Override
	public CheckResult checkFormat(SongInfo songInfo, ZoneId zone) {
		PandoraMediaInfo mediaInfo = (PandoraMediaInfo)songInfo;
		PlayerFacade player = PlayerFacade.getInstance();
		String uri = mediaInfo.getAudioUrl();
		PandoraCollection collection = currentCollection;
		String collectionName = collection != null ? collection.getName() : "";
		PlaybackError audioFormatErrorEnum = player.playStation(uri, collectionName, mediaInfo.getStationId(), getUsername(), mediaInfo.getSongName(), mediaInfo.getArtistName(), mediaInfo.getAlbumName(), mediaInfo.getArtUrl(), MediaSource.PANDORA_MEDIA, zone);
		new StringBuilder().append("start returned errorEnum = ").append(audioFormatErrorEnum);
		if (audioFormatErrorEnum == PlaybackError.NO_ERROR) {
			setCurrentTrack(mediaInfo);
			currentSource = zone;
			notifyPlaybackStarted(zone);
			return CheckResult.NO_ERROR;
		}

		return toMediaError(audioFormatErrorEnum);
	}

    /**
     * The player's count for the zone is sent as the elapsed time in every progress, status, end,
     * skip and feedback call.
     */
    @Override
    public int getStatus(ZoneId zone) {
        return this.playerController.getCount(zone);
    }

    /**
     * Sets currentCollection and mirrors its id into default preferences. Null removes the key. An
     * id equal to the stored one, ignoring case, is not written again; for example, stored "abc"
     * and station "ABC" leave the preference unchanged. Without a context only the field changes.
     */
    private void saveLastStation(PandoraCollection station) {
        this.currentCollection = station;
        if (this.context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            String lastStationId = prefs.getString(PreferenceKeys.LAST_STATION_ID, (String)null);
            SharedPreferences.Editor editor;
            if (this.currentCollection == null) {
                editor = prefs.edit();
                editor.remove(PreferenceKeys.LAST_STATION_ID);
                editor.apply();
            } else if (lastStationId == null || !lastStationId.equalsIgnoreCase(this.currentCollection.getId())) {
                editor = prefs.edit();
                editor.putString(PreferenceKeys.LAST_STATION_ID, this.currentCollection.getId());
                editor.apply();
            }
        }
    }

    /**
     * Retries on a new thread after 1000 ms, using the preload path, so the player's callback
     * thread is not blocked. If the sleep is interrupted, the retry still runs at once.
     * playbackLock keeps it from overlapping other advances.
     */
    @Override
    public void onPlayerError(ZoneId zone, MediaSource source, MediaError error) {
        new StringBuilder().append("in errorOccurred() errorReceived = ").append(error);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                PandoraSingleton.this.advanceToNextTrack(false, zone);
            }
        })).start();
    }

    /**
     * Holder class: loading it creates the instance, which happens the first time getInstance
     * reads the field.
     */
    private static abstract class InstanceHolder {
        private static final PandoraSingleton instance = new PandoraSingleton();
    }

}
