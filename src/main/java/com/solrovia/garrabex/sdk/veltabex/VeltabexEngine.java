/*
 * Drives one streaming service inside a multi-zone player: it logs a user in, fetches catalog,
 * favorite and playlist data through a request object, feeds tracks into a play queue and starts
 * them on a zone, and reports how long each track streamed. The queue calls back through
 * checkFormat or validateMetadata. These resolve a stream URL, start playback and shift
 * currentTrack, pendingTrack and nextTrack, and player events then drive START and END reports.
 * Play time is summed from the player's elapsed-count readings into reportingDuration. Each report
 * is saved locally before it is sent and deleted once accepted, so a failed send is retried after
 * the next accepted one. initialize must run before playback or reporting, because it sets the
 * context, player facade, time client and local store; resetSession and logout undo that state.
 */
package com.solrovia.garrabex.sdk.veltabex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;
import app.veltabex.session.VeltabexSessionHolder;
import veltabex.listeners.Refreshable;
import app.veltabex.session.SessionListener;

import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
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
import com.solrovia.garrabex.sdk.veltabex.models.Album;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.AlbumDetails;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDetails;
import com.solrovia.garrabex.sdk.veltabex.models.DiscoverDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.FileUrl;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.Playlist;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexReport;
import com.solrovia.garrabex.sdk.veltabex.models.Restrictions;
import com.solrovia.garrabex.sdk.veltabex.models.RestrictionsCode;
import com.solrovia.garrabex.sdk.veltabex.models.SearchDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.UserLogin;
import com.solrovia.garrabex.sdk.veltabex.models.UserPlaylists;
import com.solrovia.garrabex.sdk.veltabex.models.UserPurchases;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.net.ntp.NTPUDPClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Veltabex service engine
 */
class VeltabexEngine extends UserLoginNotifier implements TrackChecker, PlayerErrorListener, PlayerEventListener {
    /**
     * Set to the Veltabex track source after a successful start; handleSourceEnd only skips ahead
     * on a player error when it holds that value. Nothing in this class clears it.
     */
    private MediaSource playbackSource;
    /**
     * Zone of the last successful start; getCurrentItem prefers it over the controller's current
     * zone, and resetSession leaves it set.
     */
    private ZoneId currentItem;

    // SETTINGS
    private StreamingQualityEnum streamingQuality;

    /**
     * Guards queue navigation, queue restarts and logout. It is separate from the engine's own
     * monitor, which reportStreaming, both cancel methods, setPendingTaskListener and
     * setRepeatModeInternal take.
     */
    private final Object lock = new Object();

    private final VeltabexSdkRequests requests = new VeltabexSdkRequests();
    /**
     * Non-null means logged in; reportStreaming builds and sends nothing while it is null.
     */
    private UserLogin userLogin;
    private String username;
    private Context context;

    /**
     * Local database of pending reports and search history. initialize opens it and resetSession
     * closes and nulls it, so every use checks for null first.
     */
    private VeltabexLocalDataSource reportStore;
    /**
     * NTP client used to date reports; initialize opens it with a ten second timeout and
     * resetSession closes it.
     */
    private NTPUDPClient networkClient;
    /**
     * Its clearAll is called by cancelReportTask only.
     */
    private SessionListener pendingTask;
    /**
     * Refreshed and then dropped by both cancel methods, on the main thread.
     */
    private Refreshable reportTask;
    private PlayerFacade playerManager;
    /**
     * Track this engine treats as playing; onTrackFinished, onSourceDone and logout send END
     * reports for it.
     */
    private Track currentTrack;

    /**
     * Track already handed to the player by validateMetadata but not yet playing; the PLAY_STARTED
     * event promotes it to currentTrack.
     */
    private Track nextTrack;


    /**
     * Play time summed since the last reset, in the units of the player's getCount reading; it
     * becomes the duration of END reports.
     */
    private int reportingDuration;

    /**
     * Last player reading folded into reportingDuration. It works as a floor, so a reading that
     * goes backwards never subtracts time.
     */
    private int previousElapsedDuration;

    /**
     * Handler on the main looper; the cancel methods post through it so the listener and report
     * task are touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Queue for this source; it calls back into this engine as its TrackChecker, through
     * checkFormat and validateMetadata.
     */
    private final GarraBexPlayQueue playQueue = new GarraBexPlayQueue("Veltabex", this);
    /**
     * Restriction codes already published, so a code seen again raises no second restriction
     * session. Nothing in this class clears the list.
     */
    private List restrictionCodes = new ArrayList();
    /**
     * Track that was current just before the last successful start; END_OF_TRACK sends its END
     * report.
     */
    private Track pendingTrack;

    private int getReportingDuration() {
        return reportingDuration;
    }

    /**
     * Tries each NTP server in order and stops at the first non-zero transmit time; a failed
     * lookup or query is printed and the next server is tried. If every server fails, the device
     * clock is used, so a report always gets a date. Milliseconds are cut to whole seconds, so
     * 5,250 ms gives "5".
     */
    private String getNetworkTimeSeconds() {
        long time = 0;
        for (int i = 0; i < VeltabexTypes.ntpServers.length && time == 0; i++) {
            InetAddress serverAddress;
            try {
                serverAddress = InetAddress.getByName(VeltabexTypes.ntpServers[i]);
                time = networkClient.getTime(serverAddress).getMessage().getTransmitTimeStamp().getTime();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (time == 0) {
            time = new Date().getTime();
        }

        return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(time));
    }

    /**
     * Work is posted to the main thread, so it happens after this call returns. There, under the
     * engine monitor, the pending task listener is cleared and the report task is refreshed and
     * dropped.
     */
    private void cancelReportTask() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Takes the same monitor as reportStreaming, so it waits until any report being
                // sent has finished.
                synchronized (VeltabexEngine.this) {
                    if (pendingTask != null) {
                        pendingTask.clearAll();
                    }
                    if (reportTask != null) {
                        reportTask.refresh();
                        reportTask = null;
                    }
                }
            }
        });
    }

    /**
     * Like cancelReportTask, but the pending task listener is left alone; only the report task is
     * refreshed and dropped.
     */
    private void cancelPendingTask() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (VeltabexEngine.this) {
                    if (reportTask != null) {
                        reportTask.refresh();
                        reportTask = null;
                    }
                }
            }
        });

    }

    /**
     * Maps by ordinal position, not by name: the CheckResult at position 3 becomes
     * PlaybackError.values()[3]. An ordinal past the end of PlaybackError gives INVALID_METADATA.
     * Reordering either enum changes the mapping.
     */
    private PlaybackError toPlayerError(CheckResult error) {
        int index = error.ordinal();
        PlaybackError[] values = PlaybackError.values();
        PlaybackError fixed = PlaybackError.INVALID_METADATA;

        if (values.length > index) {
            fixed = values[index];
        }

        return fixed;
    }

    /*
    Method to handle SourceEnd when recent source is of Veltabex
     */
    private void handleSourceEnd(boolean startListening, final ZoneId zone) {
        // On an error with Veltabex as the last playback source, the engine tries the next track on a
        // new thread, so the callback is not blocked by network work. If there is no next track,
        // it stops the zone. When startListening is true, it only registers as the zone listener.
        if (!startListening) {
            // A player error only moves the queue on when the last successful start came from this
            // engine.
            if (playbackSource == MediaSource.VELTABEX_TRACK) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!goToNextTrack(false, zone)) {
                                stopPlayback(zone);
                            }
                        } catch (Exception e) {
                            // Any failure while advancing or stopping is printed and swallowed, so
                            // the thread ends quietly.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            PlayerFacade.getInstance().setZoneListener(this, zone);
        }
    }

    /**
     * Reverse of toPlayerError, also by ordinal: the PlaybackError at position 2 becomes
     * CheckResult.values()[2], and an ordinal past the end gives INVALID_METADATA.
     */
    private CheckResult toPlaybackResult(PlaybackError error) {
        int index = error.ordinal();
        CheckResult values[] = CheckResult.values();
        CheckResult fixed = CheckResult.INVALID_METADATA;

        if (values.length > index) {
            fixed = values[index];
        }

        return fixed;
    }

    /**
     * Registers this engine for both metadata and player events on the zone; each successful start
     * and each queue start calls it.
     */
    private void notifyPlayerChanged(ZoneId zone) {
        playerManager.addMetadataListenerForZone(this, zone);
        playerManager.addListenerForZone(this, zone);
    }

    /**
     * Tears the session down in one place: it empties the queue, cancels the tasks, forgets the
     * current track and play time, closes the store and time client, and drops login and context.
     * With context null the next initialize runs its full setup again, and with reportStore null
     * it reopens the store.
     */
    private void resetSession() {
        playQueue.clearPlayQueue(null);

        cancelReportTask();

        setCurrentTrack(null);

        resetReportingDuration();

        if (reportStore != null) {
            reportStore.close();
            reportStore = null;
        }

        // The client is released only when it is open.
        if (networkClient != null && networkClient.isOpen()) {
            networkClient.close();
        }

        userLogin = null;
        username = null;

        context = null;
    }

    /**
     * Forgets the current and pending tracks, so later END checks find nothing to report, then
     * sends the zone the same numeric command that logout sends.
     */
    private void stopPlayback(ZoneId zone) {
        currentTrack = null;
        pendingTrack = null;

        PlayerFacade.getInstance().sendCommand(zone, 9932695);
    }

    /**
     * Synchronized on the engine, so background reports, cancelReportTask and cancelPendingTask
     * run one at a time. Each report is first saved to the local store and sent only if that save
     * succeeded. If the server accepts it, the report is deleted and older stored reports are
     * retried. When finish is true, the session is reset even after a VeltabexException.
     */
    private synchronized void reportStreaming(VeltabexTypes.StreamingPhase reportingPhase, Track reportingTrack, int duration, boolean finish) {

        try {
            // For END the counters are zeroed first. The caller has already read the duration
            // argument, so this only prepares a fresh count for the next track.
            if (reportingPhase == VeltabexTypes.StreamingPhase.END) {
                resetReportingDuration();
            }

            // Without a track and logged-in user details nothing is built or sent, yet a true
            // finish still resets the session below.
            if (reportingTrack != null && userLogin != null && userLogin.getUserDetails() != null) {
                String trackId = String.valueOf(reportingTrack.getID());
                String userId = String.valueOf(userLogin.getUserDetails().getID());

                String date = getNetworkTimeSeconds();

                int formatId = getStreamingQuality().getValue();

                // A positive purchase time marks the track as purchased in the report.
                boolean isPurchased = reportingTrack.getPurchasedAt() > 0;
                int intent = VeltabexTypes.IntentType.INTENT_STREAMING.getValue();

                // Missing device or credential objects give an empty ID, so the report is still
                // built.
                String deviceId = userLogin.getUserDetails().getDevice() != null ? String.valueOf(userLogin.getUserDetails().getDevice().getID()) : "";

                String credentialId = userLogin.getUserDetails().getCredential() != null ? String.valueOf(userLogin.getUserDetails().getCredential().getID()) : "";

                VeltabexReport report = new VeltabexReport();
                report.setUserId(userId);
                report.setDate(date);
                report.setDuration(duration);
                report.setOnline(true);
                report.setIntent(intent);
                report.setSample(false);
                report.setDeviceId(deviceId);
                report.setTrackId(trackId);
                report.setPurchase(isPurchased);
                report.setLocal(false);
                report.setCredentialId(credentialId);
                report.setFormatId(formatId);
                report.setStartReporting(reportingPhase.getValue());

                if (reportStore != null && reportStore.saveReport(report)) {
                    boolean validated;

                    // START goes through updateSettings without a duration; every other phase goes
                    // through updateUserSettings with the summed duration.
                    if (reportingPhase == VeltabexTypes.StreamingPhase.START) {
                        validated = requests.updateSettings(trackId, date, false, isPurchased, formatId, intent, true, false);

                        VeltabexLogger.logDebug("sdk.veltabexTEST_DURATION", "reportStreaming: START REPORTING DONE FOR TRACKID ====>>> " + trackId + "  DURATION =======>>> " + duration);
                    } else {
                        validated = requests.updateUserSettings(trackId, duration, date, false, isPurchased, formatId, intent, true, false);

                        VeltabexLogger.logDebug("sdk.veltabexTEST_DURATION", "reportStreaming: END REPORTING DONE FOR TRACKID ====>>> " + trackId + "  DURATION =======>>> " + duration);
                    }

                    // A false result leaves the new report stored, and the stored-report retry is
                    // skipped until a later report is accepted.
                    if (validated) {

                        reportStore.deleteReport(report);

                        // An entry is sent by the same rule as a new report: START entries use
                        // updateSettings, the rest use updateUserSettings. A false result keeps
                        // the entry for a later retry. A VeltabexException drops it for good.
                        for (VeltabexReport entry : (List<VeltabexReport>) reportStore.getAllReports()) {
                            try {
                                boolean res;
                                if (entry.getReportingType() == VeltabexTypes.StreamingPhase.START.getValue()) {
                                    res = requests.updateSettings(entry.getTrackId(), entry.getDate(), entry.isSample(),
                                            entry.isPurchase(), entry.getFormatId(), entry.getIntent(), entry.isOnline(), entry.isLocal());
                                } else {
                                    res = requests.updateUserSettings(entry.getTrackId(), entry.getDuration(), entry.getDate(), entry.isSample(),
                                            entry.isPurchase(), entry.getFormatId(), entry.getIntent(), entry.isOnline(), entry.isLocal());
                                }
                                if (res) {
                                    reportStore.deleteReport(entry);
                                }
                            } catch (VeltabexException qe) {
                                // release local report
                                reportStore.deleteReport(entry);
                            }
                        }
                    }
                }
            }

        } catch (VeltabexException e) {
            // A failure on the new report's own request lands here; that report stays saved and
            // the retry of older entries does not run.
            e.printStackTrace();
        }

        if (finish) {
            resetSession();
        }

    }

    /**
     * Runs reportStreaming on a new thread so player callbacks never wait on NTP or network calls.
     * Reports still run one at a time because reportStreaming holds the engine monitor, but their
     * order across threads is not fixed.
     */
    private void reportStreamingAsync(final VeltabexTypes.StreamingPhase reportingPhase, final Track reportingTrack, final int duration, final boolean finish) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                reportStreaming(reportingPhase, reportingTrack, duration, finish);
            }
        }).start();
    }

    /**
     * Zeroes both counters; END reports and resetSession call it.
     */
    private void resetReportingDuration() {
        VeltabexLogger.logDebug("sdk.veltabexTEST_DURATION", "resetReportingDuration: Called......");

        previousElapsedDuration = 0;
        reportingDuration = 0;
    }

    private void setNextTrack(Track track) {
        nextTrack = track;
    }

    private void setCurrentTrack(Track track) {
        currentTrack = track;
    }

    private void setPendingTrack(Track track) {
        pendingTrack = track;
    }

    /**
     * Adds at most one code per call: the first non-null code not yet recorded, then it stops.
     * Example: with A recorded and codes [A, B, C], B is added, C is not, and true is returned; a
     * later call with [A, B] returns false. Null entries and entries with a null code are skipped.
     */
    private boolean addRestrictionCodes(RestrictionsCode[] codes) {
        boolean addedCode = false;
        for (RestrictionsCode restrictionsCode : codes) {
            if (restrictionCodes == null) {
                restrictionCodes = new ArrayList();
            }
            if (restrictionsCode != null && restrictionsCode.getCode() != null && !restrictionCodes.contains(restrictionsCode.getCode())) {
                addedCode = true;
                restrictionCodes.add(restrictionsCode.getCode());
                break;
            }
        }
        return addedCode;
    }

    /*
    Static singleton instance
     */
    private static abstract class InstanceHolder {
        /**
         * Holder idiom: the JVM creates the instance once, on first use of getInstance, and class
         * initialization makes that thread-safe.
         */
        private static final VeltabexEngine instance = new VeltabexEngine();
    }

    /**
     * Private, so getInstance is the only way to obtain the engine.
     */
    private VeltabexEngine() {
    }

    /*
    Getter for singleton instance
     */
    static VeltabexEngine getInstance() {
        return InstanceHolder.instance;
    }

    /*
    Getter method for source Id
     */
    public static String getSourceId() {
        return GarraBexController.getInstance().getSourceName();
    }

    /**
     * Releases the given zone in the player.
     *
     * @param zone
     */
    @Override
    public void reset(ZoneId zone) {
        playerManager.releaseZone(zone);
    }

    /*
    Public getter for Content type of Service
     */
    protected String getContentType() {
        // Returns an empty string when no track is current, so callers need no null check.
        return currentTrack != null ? currentTrack.getContentType() : "";
    }

    /*
    Reports the end of the current track, then resets the session.
     */
    void onTrackFinished() {
        // While the zone is busy or pending its live source is checked, otherwise its source type
        // is, so both an active and an idle zone can count as Veltabex.
        ZoneId zoneId = getCurrentItem();
        if ((isAvailable(zoneId) && PlayerFacade.getInstance().getSource(zoneId) == MediaSource.VELTABEX_TRACK
                || !isAvailable(zoneId) && PlayerFacade.getInstance().getSourceType(zoneId) == MediaSource.VELTABEX_TRACK)
                && getCurrentTrack() != null) {
            // Folds the final player reading into the play time before the END report reads it.
            setReportingDuration(getStatus(zoneId));

            // finish is true, so the session reset runs on the report thread after the report, not
            // here.
            reportStreamingAsync(VeltabexTypes.StreamingPhase.END, getCurrentTrack(), getReportingDuration(), true);
        } else {
            // Nothing to report, so the reset runs at once on this thread.
            resetSession();
        }
    }

    /*
    Getter for Current Zone for Veltabex source
     */
    protected ZoneId getCurrentItem() {
        ZoneId zoneId;
        // currentItem wins once any start has succeeded; before that the controller's current zone
        // is used.
        if (currentItem != null) {
            zoneId = currentItem;
        } else {
            zoneId = GarraBexController.getInstance().getCurrentZone();
        }
        return zoneId;
    }

    /*
    Method to get Next Result for source
     */
    PlaybackResult getNextResult(MediaSource key, boolean passive, ZoneId zoneId) {
        // Returns config at the last queue entry when the queue will not wrap, that is when repeat
        // is not REPEAT_ALL or the queue holds one track. Example: size 5, index 4, REPEAT_OFF
        // gives config; the same with REPEAT_ALL gives queue; size 1 with REPEAT_ALL gives config.
        int activePlayQueueSize = playQueue.getActivePlayQueue().size();
        int currentIndex = playQueue.getCurrentIndex();

        PlaybackResult next;

        if (currentIndex == activePlayQueueSize - 1 && (getRepeatMode() != RepeatMode.REPEAT_ALL || activePlayQueueSize == 1)) {
            next = PlayerComponents.config;
        } else {
            next = PlayerComponents.queue;
        }
        return next;
    }

    /*
    Getter for streaming quality for tracks
     */
    StreamingQualityEnum getStreamingQuality() {

        // Read once from encrypted prefs through the context set by initialize, with the MP3 value
        // as the default when nothing is stored, then cached.
        if (streamingQuality == null) {
            Integer quality = Integer.valueOf(EncryptedPrefs.getInstance(context)
                    .getString2("veltabex_streaming_quality", String.valueOf(StreamingQualityEnum.MP3.getValue())));
            streamingQuality = StreamingQualityEnum.fromValue(quality);
        }

        return streamingQuality;
    }

    /*
    Method to get player events for Veltabex source
     */
    @Override
    public void onPlayerEvent(ZoneId zoneId, MediaSource source, PlayerEvent event) {
        // Only events from the Veltabex track source update reporting.
        if (source == MediaSource.VELTABEX_TRACK) {
            switch (event) {
                case PAUSED:
                case EXTERNAL_PAUSE:

                    // A pause folds the player reading into play time, so time played before the
                    // pause is kept.
                    setReportingDuration(getStatus(zoneId));

                    break;
                case PLAY_STARTED:

                    // A track queued by validateMetadata becomes current only now that it is
                    // actually playing; tracks started by checkFormat are already current.
                    if (nextTrack != null) {
                        setCurrentTrack(nextTrack);
                        nextTrack = null;
                    }

                    // START always carries a zero duration; without a current track
                    // reportStreaming builds nothing.
                    reportStreamingAsync(VeltabexTypes.StreamingPhase.START, getCurrentTrack(), 0, false);

                    break;
                case END_OF_TRACK:
                    // The END report for the finished track is sent only while the zone is still
                    // busy with or pending on Veltabex playback. The time reading happens afterwards,
                    // in either case.
                    if ((PlayerFacade.getInstance().hasPending(zoneId) || PlayerFacade.getInstance().isBusy(zoneId)) && PlayerFacade.getInstance().getSource(zoneId) == MediaSource.VELTABEX_TRACK) {
                        if (pendingTrack != null) {
                            reportStreamingAsync(VeltabexTypes.StreamingPhase.END, pendingTrack, getReportingDuration(), false);
                        }
                    }

                    // The END duration above was captured before this reading, so the reading is
                    // not part of that report.
                    setReportingDuration(getStatus(zoneId));
                    break;

                default:
                    break;
            }
        }


    }

    /*
    Getter for UserLogin for Veltabex source
     */
    UserLogin getUserLogin() {
        return userLogin;
    }

    /*
    Getter for UserId for Veltabex source
     */
    String getUserId() {
        return userLogin == null || userLogin.getUserDetails() == null ? "0" : String.valueOf(userLogin.getUserDetails().getID());
    }

    /*
    Getter for the session token of the logged in user; empty when no user is logged in
     */
    String getAuthToken() {
        return userLogin == null || userLogin.getUserAuthToken() == null ? "" : userLogin.getUserAuthToken();
    }

    /*
    Stops the engine's playback once the zone of the current item has left it: a zone still
    playing a Veltabex track plays on, one playing another source leaves the engine no tracks
     */
    void stopPlayback() {
        if (!isValid(getCurrentItem())) {
            currentTrack = null;
            pendingTrack = null;
        }
    }

    /*
    Getter for Username for Veltabex source
     */
    String getUsername() {
        return username == null ? "" : username;
    }

    /*
    MEthod to get User Playlist for Veltabex source
     */
    UserPlaylists getUserPlaylists(String userAuthToken, String userID, VeltabexTypes.SortOrder sortOrder, int offset, int limit) throws VeltabexException {
        // Passes limit before offset to the request. An absent playlist set is replaced with an
        // empty one, so callers can read it without a null check.
        UserPlaylists userPlaylists = requests.getUserPlaylists(limit, offset, sortOrder, userAuthToken, userID);
        if (userPlaylists.getPlaylistDataSet() == null) {
            userPlaylists.setPlaylistDataSet(new PlaylistDataSet());
        }
        return userPlaylists;
    }

    /*
    Public method to get Context for service
     */
    @Override
    protected Context getContext() {
        return context;
    }

    /*
    Method to get user purchases for Veltabex source
     */
    UserPurchases getUserPurchases(String userAuthToken, String appID, boolean prepareData, VeltabexTypes.PurchaseType purchaseType, int offset, int limit) throws VeltabexException {
        // Passes limit before offset and the purchase type's numeric value.
        return requests.getUserPurchases(userAuthToken, appID, prepareData, limit, offset, purchaseType.getValue());
    }

    /*
    Method to move to next track in queue
     */
    boolean goToNextTrack(boolean userRequest, ZoneId zoneId) {
        CheckResult nextTrack;
        synchronized (lock) {
            // Navigation runs under lock so it cannot interleave with previous-track moves,
            // restarts or logout.
            nextTrack = playQueue.goToNextTrack(userRequest, zoneId);
            VeltabexLogger.logDebug("sdk.veltabex", "GarraBexVeltabexSingleton - goToNextTrack: " + nextTrack);
        }
        // Only NO_ERROR counts as success; handleSourceEnd stops the zone on false.
        return nextTrack == CheckResult.NO_ERROR;
    }

    /*
    Method to move to previous track in queue
     */
    boolean goToPreviousTrack(ZoneId zoneId) {
        CheckResult previous;
        synchronized (lock) {
            previous = playQueue.goToPreviousTrack(zoneId);
            VeltabexLogger.logDebug("sdk.veltabex", "GarraBexVeltabexSingleton - goToPreviousTrack: " + previous);
            // At the front of the queue playback restarts from the last entry, so previous wraps
            // around, but the method still returns false because the result was END_OF_PLAY_QUEUE.
            if (previous == CheckResult.END_OF_PLAY_QUEUE) {
                playQueue.startPlayQueueFromIndex(playQueue.getPlayQueue().size() - 1, zoneId);
            }
        }

        return previous == CheckResult.NO_ERROR;
    }

    /*
    Method to initialize Veltabex source
     */
    void initialize(Context context) {
        VeltabexLogger.logDebug("sdk.veltabex", "GarraBexVeltabexSingleton - reporting Veltabex entry ");
        GarraBexController.getInstance().reportAnalytics(AnalyticsEvent.VELTABEX.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel());

        // Tell the player that Veltabex is being entered on the current zone.
        notifyPlayerEntry(GarraBexController.getInstance().getCurrentZone());
        // Full setup runs only while no context is held, on the first call or after resetSession;
        // a later call keeps the first context and ignores its argument.
        if (this.context == null) {
            this.context = context;
            this.playerManager = PlayerFacade.getInstance();

            EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(this.context);

            // Restores the saved username so getUsername has a value before a new login.
            if (encryptedPrefs.getString2("veltabex_username", null) != null) {
                username = encryptedPrefs.getString2("veltabex_username", null);
            }

            networkClient = new NTPUDPClient();
            // 10000 ms, so each NTP query gives up after ten seconds and the next server is tried.
            networkClient.setDefaultTimeout(10000);
            try {
                networkClient.open();

            } catch (SocketException e) {
                // A failed open is only printed; setup goes on.
                e.printStackTrace();
            }

        }

        // Checked apart from the context, so the store is reopened even when the context was kept.
        if (reportStore == null) {
            reportStore = new VeltabexLocalDataSource(context);
            reportStore.openDatabase();
        }
    }

    /*
    Method to call Veltabex Api to check the request is right
     */
    boolean checkItemAgain(String userAuthToken, VeltabexTypes.FavoriteType favoriteType) throws VeltabexException {
        return requests.checkItemAgain(userAuthToken, favoriteType);
    }

    /*
    Whether a user is logged in
     */
    boolean isLoggedIn() {
        return userLogin != null;
    }

    /*
    Method to call Veltabex api to check if user is valid or not
     */
    boolean checkUserLogin(String userAuthToken) throws VeltabexException {
        return requests.checkToken(userAuthToken);
    }

    /*
    Method to call Veltabex api for login
     */
    UserLogin login(String username, String password, String appId) throws VeltabexException {
        // On a null result no state changes and null is returned.
        UserLogin userLogin = requests.login(username, password, appId);

        if (userLogin != null) {
            this.userLogin = userLogin;
            this.username = username;

            // check quality
            StreamingQualityEnum streamingQuality = getStreamingQuality();

            // Hi-res is allowed only when every link down to the credential parameters exists and
            // their hi-res streaming flag is set.
            boolean isHiRes = userLogin != null && userLogin.getUserDetails() != null
                    && userLogin.getUserDetails().getCredential() != null
                    && userLogin.getUserDetails().getCredential().getParameters() != null
                    && userLogin.getUserDetails().getCredential().getParameters().isHiresPurchasesStreaming();

            // When the account lacks hi-res streaming, a quality above CD is lowered to CD and
            // saved to prefs, so it also holds in later sessions.
            if (streamingQuality.getValue() > StreamingQualityEnum.CD.getValue() && !isHiRes) {
                setStreamingQuality(StreamingQualityEnum.CD);
            }

            ZoneId zone = GarraBexController.getInstance().getCurrentZone();
            VeltabexLogger.logDebug("Q_Preset", " login username = " + username);
            // Hands the username and password to the player as default metadata for the current
            // zone.
            PlayerFacade.getInstance().sendDefaultMetadata(zone, username, password, MediaSource.VELTABEX_TRACK);
            broadcastUserLoggedIn(MediaSource.VELTABEX_TRACK);
        }
        return userLogin;
    }

    /*
    Method to call Veltabex api for playlist
     */
    Playlist fetchPlaylistByName(String userAuthToken, String playlistName) throws VeltabexException {
        return requests.fetchPlaylistByName(userAuthToken, playlistName);
    }

    /*
    Method to logout User.
     */
    void logout() {
        // Runs under lock so queue navigation cannot interleave with teardown.
        synchronized (lock) {
            ZoneId zoneId = getCurrentItem();

            // if we have pending reporting we will release it
            if (PlayerFacade.getInstance().hasPending(zoneId) || PlayerFacade.getInstance().isBusy(zoneId)) {
                if (PlayerFacade.getInstance().getSource(zoneId) == MediaSource.VELTABEX_TRACK && getCurrentTrack() != null) {
                    // Sent on this thread and before userLogin is cleared, because reportStreaming
                    // sends nothing once userLogin is null.
                    reportStreaming(VeltabexTypes.StreamingPhase.END, getCurrentTrack(), getReportingDuration(), false);
                }
            }


            if (reportStore != null) {
                // Every stored report is deleted, so reports that were never sent are not retried
                // under the next user.
                for (VeltabexReport report : (List<VeltabexReport>) reportStore.getAllReports()) {
                    reportStore.deleteReport(report);
                }
            }

            requests.shutdown();
            userLogin = null;
            username = null;

            if (context != null) {
                EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
                encryptedPrefs.putString("veltabex_username", null);
                encryptedPrefs.putString("veltabex_password", null);
            }

            // Only the report task is cancelled; the pending task listener keeps its work.
            cancelPendingTask();

            playQueue.clearPlayQueue(null);

            // Same command that stopPlayback sends.
            PlayerFacade.getInstance().sendCommand(getCurrentItem(), 9932695);
        }
    }

    /*
    Method to add track to Veltabex play queue
     */
    CheckResult addTrack(Track track, ZoneId zoneId) {
        return playQueue.addTrack(track, zoneId);
    }

    /**
     * Method to add a track to play next
     */
    CheckResult addTrackToNext(Track track, ZoneId zoneId) {
        return playQueue.addTrackToNext(track, zoneId);
    }

    /**
     * Method to insert a list of tracks to active queue.
     *
     * @param trackDataSet The list of tracks to be added to active queue.
     */
    CheckResult addTracksToNext(List trackDataSet, ZoneId zoneId) {
        List<SongInfo> songInfoList = new ArrayList<SongInfo>(trackDataSet);
        return playQueue.addTracksToNextInQueue(songInfoList, zoneId);
    }

    /**
     * Method to fetch playlist.
     *
     * @param playlistID ID to fetch playlist.
     * @return Playlist if response received.
     * @throws VeltabexException VeltabexException thrown in networking or parsing failure.
     */
    Playlist fetchPlaylist(String userAuthToken, String playlistID) throws VeltabexException {
        return requests.fetchPlaylist(userAuthToken, playlistID);
    }

    /**
     * Method to set a pending task listener on Veltabex Engine.
     *
     * @param pendingTask SessionListener object.
     */
    synchronized void setPendingTaskListener(SessionListener pendingTask) {
        this.pendingTask = pendingTask;
    }

    /*
    Method to update Veltabex active play queue
     */
    CheckResult addTracksToQueue(List trackDataSet, ZoneId zoneId) {
        List<SongInfo> songInfoList = new ArrayList<SongInfo>(trackDataSet);
        CheckResult result = playQueue.addTracksToQueue(songInfoList, zoneId);
        // The broadcast goes out whenever a context is held, whatever the queue result was.
        if (null != context)
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.solrovia.garrabex.sdk.veltabex.now_playing_queue_tracks_downloaded"));

        return result;
    }

    /*
    Method to restart or re-create active play queue
     */
    boolean restartQueue(MediaSource source, ZoneId zoneId, boolean shouldPause) {
        boolean result = false;

        // Any source other than Veltabex tracks returns false without touching the queue.
        if (source == MediaSource.VELTABEX_TRACK) {
            synchronized (lock) {
                result = playQueue.restartPlayQueue(shouldPause, zoneId) == CheckResult.NO_ERROR;
            }
        }
        return result;
    }

    /**
     * Method to delete the locally stored history of a user.
     */
    void removeReport(String userName) {

        if (reportStore != null) {
            reportStore.deleteHistoryForUser(userName);
        }

    }

    /**
     * Method to call the Veltabex API for a favorite type.
     *
     * @param userAuthToken token passed to the request
     * @param favoriteType  Type of item
     * @throws VeltabexException VeltabexException thrown on networking or parsing failure.
     */
    boolean checkItem(String userAuthToken, VeltabexTypes.FavoriteType favoriteType) throws VeltabexException {
        return requests.checkItem(userAuthToken, favoriteType);
    }

    /**
     * Method to create a playlist.
     *
     * @param name              Name of playlist
     * @param description       Description of playlist
     * @param isCollaborative   Flag for collaboration
     * @param isPublic          Boolean for public
     * @param userAuthToken     Auth token for user
     * @param musicItemEncoding Encoding format for music
     * @return Created Playlist object
     * @throws VeltabexException VeltabexException thrown for networking or parsing failure.
     */
    Playlist createPlaylist(String userAuthToken, String name, boolean isCollaborative, boolean isPublic, String description, String musicItemEncoding) throws VeltabexException {
        return requests.createPlaylist(userAuthToken, name, isCollaborative, isPublic, description, musicItemEncoding);
    }

    /**
     * Method to fetch list of Albums for query.
     *
     * @param query  query for search
     * @param offset Offset
     * @param limit  no. of items to fetch
     * @return AlbumDataSet returned for query
     * @throws VeltabexException VeltabexException thrown for networking or parsing failure.
     */
    AlbumDataSet searchAlbums(String query, int offset, int limit) throws VeltabexException {
        AlbumDataSet dataSet;
        SearchDataSet searchDataSet;
        searchDataSet = requests.searchCatalog(query, VeltabexTypes.SearchType.SEARCH_CATALOG_ALBUMS,
                limit, offset);

        // An absent album set becomes an empty one.
        dataSet = searchDataSet.getAlbumDataSet() == null ? new AlbumDataSet() : searchDataSet.getAlbumDataSet();

        return dataSet;

    }

    /*
    Whether shuffle is on in the play queue
     */
    boolean hasNext() {
        return playQueue.isShuffle();
    }

    /*
    Method to store a search term locally on a background thread
     */
    void reportStreamingTo(final String term, final String matchType) {
        // Nothing is stored while the local store is closed; otherwise the write runs on its own
        // thread and the caller does not wait for it.
        if (reportStore != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportStore.addSearchTerm(term, matchType);
                }
            }).start();
        }
    }

    /*
    MEthod to search Aritsts for given search term
     */
    ArtistDataSet searchArtists(String query, int offset, int limit) throws VeltabexException {
        ArtistDataSet dataSet;
        SearchDataSet searchDataSet;
        searchDataSet = requests.searchCatalog(query, VeltabexTypes.SearchType.SEARCH_CATALOG_ARTISTS,
                limit, offset);

        // An absent artist set becomes an empty one.
        dataSet = searchDataSet.getArtistDataSet() == null ? new ArtistDataSet() : searchDataSet.getArtistDataSet();

        return dataSet;
    }

    /*
    Method to get Previous result for Playback
     */
    PlaybackResult getPreviousResult(MediaSource key, boolean passive, ZoneId zoneId) {
        int currentIndex = playQueue.getCurrentIndex();

        PlaybackResult next;

        // Mirror of getNextResult at the front of the queue: index 0 with no wrap gives registry.
        // Example: index 0, REPEAT_ALL, size 4 gives queue; index 0, REPEAT_ONE gives registry.
        if (currentIndex == 0 && (getRepeatMode() != RepeatMode.REPEAT_ALL || playQueue.getActivePlayQueue().size() == 1)) {
            next = PlayerComponents.registry;
        } else {
            next = PlayerComponents.queue;
        }
        return next;
    }

    /*
    Method to search Playlists based on the given term
     */
    PlaylistDataSet searchPlaylists(String query, int offset, int limit) throws VeltabexException {
        PlaylistDataSet dataSet;
        SearchDataSet searchDataSet;
        searchDataSet = requests.searchCatalog(query, VeltabexTypes.SearchType.SEARCH_CATALOG_PLAYLISTS,
                limit, offset);

        // An absent playlist set becomes an empty one.
        dataSet = searchDataSet.getPlaylistDataSet() == null ? new PlaylistDataSet() : searchDataSet.getPlaylistDataSet();

        return dataSet;
    }

    /*
    Method to call the Veltabex API for a favorite type
     */
    boolean checkItemWithFilter(String userAuthToken, VeltabexTypes.FavoriteType favoriteType) throws VeltabexException {
        return requests.checkItemWithFilter(userAuthToken, favoriteType);
    }

    /*
    Method to search All entries present in Veltabex
     */
    SearchDataSet searchAll(String query, int offset, int limit) throws VeltabexException {
        // Returned as received, with no empty-set replacement, unlike the typed searches.
        return requests.searchCatalog(query, VeltabexTypes.SearchType.SEARCH_CATALOG_ALL, limit, offset);
    }

    /*
    Method to call the Veltabex API with the given token
     */
    boolean checkString(String userAuthToken) throws VeltabexException {
        return requests.checkString(userAuthToken);
    }

    /*
    Method to search list of tracks for query
     */
    TrackDataSet searchTracks(String query, int offset, int limit) throws VeltabexException {
        TrackDataSet dataSet;
        SearchDataSet searchDataSet;
        searchDataSet = requests.searchCatalog(query, VeltabexTypes.SearchType.SEARCH_CATALOG_TRACKS,
                limit, offset);

        // An absent track set becomes an empty one.
        dataSet = searchDataSet.getTrackDataSet() == null ? new TrackDataSet() : searchDataSet.getTrackDataSet();

        return dataSet;
    }

    RepeatMode getRepeatMode() {
        return playQueue.getRepeatMode();
    }

    /**
     * Getter method to provide current duration to Controller.
     *
     * @return int representing duration.
     */
    @Override
    public int getStatus(ZoneId zoneId) {
        // The player's elapsed count for the zone, which setReportingDuration folds into play
        // time.
        return playerManager.getCount(zoneId);
    }

    @Override
    public void onPlayerError(ZoneId zoneId, MediaSource source, MediaError mediaError) {
        // Every player error goes to handleSourceEnd with startListening false, which tries the
        // next track or stops the zone.
        handleSourceEnd(false, zoneId);
    }

    boolean hasValidPlaylist(String playlistId, String appId) throws VeltabexException {
        Playlist playlist = requests.fetchPlaylistAlt(playlistId, appId);
        // True only when a playlist came back with a non-blank ID; isNotBlank treats null, empty
        // and whitespace-only IDs the same.
        return playlist != null && StringUtils.isNotBlank(playlist.getID());
    }

    AlbumDetails getAlbumDetails(String albumID, int offset, int limit) throws VeltabexException {
        AlbumDetails albumDetail = requests.getAlbumDetails(albumID, offset, limit);
        // Tracks get the album only when the details and their track items exist; otherwise the
        // details come back as received.
        if (albumDetail != null && albumDetail.getTrackDataSet() != null && albumDetail.getTrackDataSet().getItems() != null) {
            // One Album built from the details' own fields is shared by every track, so each track
            // carries the album's ID, title, label, image and artist.
            Album album = new Album();
            album.setID(albumDetail.getID());
            album.setVeltabexID(albumDetail.getVeltabexID());
            album.setTitle(albumDetail.getTitle());
            album.setLabel(albumDetail.getLabel());
            album.setImage(albumDetail.getImage());
            album.setArtist(albumDetail.getArtist());

            for (Track track : albumDetail.getTrackDataSet().getItems()) {
                track.setAlbum(album);
            }
        }
        return albumDetail;
    }

    /**
     * Sets the floor that setReportingDuration uses; a value above the player reading makes later
     * readings add nothing until they pass it.
     */
    void setPreviousElapsedDuration(int status) {
        VeltabexLogger.logDebug("sdk.veltabexTEST_DURATION", "setPreviousElapsedDuration: Setting Previous Duration : " + status);
        previousElapsedDuration = status;
    }

    List getCachedReports(String userName) {
        List reports = null;

        if (reportStore != null) {
            // The result stays null, not an empty list, while the local store is closed.
            reports = reportStore.getSearchHistory(userName);
        }

        return reports;
    }

    void onSourceDone() {
        ZoneId zoneId = getCurrentItem();
        // Unlike onTrackFinished, the report is sent only while the zone is busy or pending and
        // the source type is Veltabex.
        if ((PlayerFacade.getInstance().hasPending(zoneId) || PlayerFacade.getInstance().isBusy(zoneId)) && PlayerFacade.getInstance().getSourceType(zoneId) == MediaSource.VELTABEX_TRACK && getCurrentTrack() != null) {
            setReportingDuration(getStatus(zoneId));

            // finish is false, so the session stays up; only the track and report task are cleared
            // below.
            reportStreamingAsync(VeltabexTypes.StreamingPhase.END, getCurrentTrack(), getReportingDuration(), false);
        }

        setCurrentTrack(null);

        cancelPendingTask();
    }

    ArtistDetails getArtistDetails(String artistID, int offset, int limit) throws VeltabexException {
        return requests.getArtistDetails(artistID, offset, limit);
    }

    protected void notifyPlayerEntry(ZoneId zoneId) {
        // Sends a numeric command together with this engine's player instance; initialize calls it
        // on every entry.
        PlayerFacade.getInstance().sendCommand(zoneId, 391750, VeltabexPlayer.getInstance());
    }

    @Override
    public boolean isSupported(ZoneId zoneId) {
        return playerManager.isActive(zoneId);
    }

    public int getQueueIndex() {
        return playQueue.getCurrentMetaDataIndex();
    }

    /**
     * Ignored unless the current zone is playing Veltabex. The queue and the player are updated
     * together.
     */
    synchronized void setRepeatModeInternal(RepeatMode repeatMode) {
        if (playerManager.getSource(getCurrentItem()) == MediaSource.VELTABEX_TRACK) {
            playQueue.setRepeatMode(repeatMode);
            playerManager.setSourceHandler(MediaSource.VELTABEX_TRACK, repeatMode);
        }
    }

    /**
     * Six requests in sequence; an exception from any of them aborts the whole call. The album
     * sets can be null, because getAlbumDataSet puts no empty set in their place.
     */
    DiscoverDataSet getDiscoverDataSet(int offset, int limit) throws VeltabexException {
        DiscoverDataSet dataSet = new DiscoverDataSet();
        dataSet.setNewReleaseDataSet(getAlbumDataSet(VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_NEW_RELEASES, offset, limit));
        dataSet.setBestSellersDataSet(getAlbumDataSet(VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_BEST_SELLERS, offset, limit));
        dataSet.setSelectedByVeltabexDataSet(getAlbumDataSet(VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_EDITOR_PICKS, offset, limit));
        dataSet.setMostStreamedDataSet(getAlbumDataSet(VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_MOST_STREAMED, offset, limit));
        dataSet.setPressAwardDataSet(getAlbumDataSet(VeltabexTypes.FeaturedAlbumType.FEATURED_ALBUM_PRESS_AWARDS, offset, limit));
        dataSet.setMostFeaturedPlaylistDataSet(getPlaylistDataSet(VeltabexTypes.FeaturedPlaylistType.FEATURED_PLAYLIST_EDITOR_PICKS, offset, limit, ""));
        return dataSet;
    }

    /**
     * Adds only forward progress of the player reading. Example: floor 0, reading 30 adds 30;
     * reading 45 adds 15 for a total of 45; a reading of 10 after a track change is raised to 45
     * and adds 0. The floor then moves up to the reading.
     */
    void setReportingDuration(int duration) {

        // if current value is less than previous maximum then store previous calculated max.
        if (duration < previousElapsedDuration) {
            duration = previousElapsedDuration;
        }

        reportingDuration += duration - previousElapsedDuration;

        previousElapsedDuration = duration;

        VeltabexLogger.logDebug("sdk.veltabexTEST_DURATION", "setReportingDuration: SETTING REPORT DURATION AFTER UPDATE =========>>> " + reportingDuration);
    }

    /**
     * Always false when no user is logged in. For any source other than Veltabex tracks, it is false
     * without touching the queue.
     */
    boolean isReady(MediaSource source, ZoneId zoneId) throws VeltabexException {
        boolean canPlay = false;

        if (!isLoggedIn()) {
            return false;
        }

        if (MediaSource.VELTABEX_TRACK == source) {
            CheckResult nextGaplessTrackResult = playQueue.goToNextGaplessTrack(zoneId);

            canPlay = nextGaplessTrackResult == CheckResult.NO_ERROR;
        }

        return canPlay;
    }

    AlbumDataSet getFavoriteAlbums(int offset, int limit) throws VeltabexException {
        VeltabexTypes.FavoriteType favoriteType = VeltabexTypes.FavoriteType.USER_FAVORITES_ALBUMS;
        AlbumDataSet dataSet = null;
        // Passes limit before offset; an absent album set becomes an empty one.
        dataSet = requests.getUserFavorites(favoriteType.getValue(), limit, offset)
                .getAlbumDataSet();
        return dataSet == null ? new AlbumDataSet() : dataSet;
    }

    /**
     * Sets shuffle in both the queue and the player. Turning it on also lifts REPEAT_ONE to
     * REPEAT_ALL, while turning it off leaves the repeat mode as it is.
     */
    void setRepeatAllOrOne(boolean isEnabled) {
        playQueue.setShuffle(isEnabled);

        PlayerFacade.getInstance().setSourceEnabled(MediaSource.VELTABEX_TRACK, isEnabled);

        if (isEnabled && RepeatMode.REPEAT_ONE == playQueue.getRepeatMode()) {
            playQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
        }
    }

    ArtistDataSet getFavoriteArtists(int offset, int limit) throws VeltabexException {
        ArtistDataSet dataSet = null;
        VeltabexTypes.FavoriteType favoriteType = VeltabexTypes.FavoriteType.USER_FAVORITES_ARTISTS;
        dataSet = requests.getUserFavorites(favoriteType.getValue(), limit, offset).getArtistDataSet();

        return dataSet == null ? new ArtistDataSet() : dataSet;
    }

    /**
     * Saves to prefs and the cache together, so the new quality is used by the next getFileUrl and
     * survives a new session.
     */
    void setStreamingQuality(StreamingQualityEnum quality) {
        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);

        encryptedPrefs.putString("veltabex_streaming_quality", String.valueOf(quality.getValue()));

        streamingQuality = quality;
    }

    @Override
    public boolean isValid(ZoneId zoneId) {
        return playerManager.getSource(zoneId) == MediaSource.VELTABEX_TRACK;
    }

    TrackDataSet getFavoriteTracks(int offset, int limit) throws VeltabexException {
        TrackDataSet dataSet = null;
        VeltabexTypes.FavoriteType favoriteType = VeltabexTypes.FavoriteType.USER_FAVORITES_TRACKS;
        // An absent track set becomes an empty one.
        dataSet = requests.getUserFavorites(favoriteType.getValue(), limit, offset).getTrackDataSet();

        return dataSet == null ? new TrackDataSet() : dataSet;
    }

    @Override
    public CheckResult checkFormat(SongInfo songInfo, ZoneId zoneId) {
        // Queue callback that starts a track at once. It folds the current play time, resolves a
        // stream URL and starts it on the zone; on success the track becomes current and the old
        // one becomes pendingTrack for its END report.
        PlaybackError error;
        Track currentMetaData = getCurrentTrack();

        //Reporting Code
        setReportingDuration(currentMetaData == null ? 0 : getStatus(zoneId));

        if (songInfo instanceof Track) {
            Track track = (Track) songInfo;

            // Durations 1 to 5 are rejected as too short, while 0, negative values and 6 and up go
            // on. Example: 5 is rejected, but 6 and 0 proceed.
            if (track.getDuration() <= 5 && track.getDuration() > 0) {
                VeltabexLogger.logDebug("sdk.veltabex", "Veltabex NowPlaying : getPlayback returned NULL ");
                error = PlaybackError.AUDIO_DURATION_TOO_SHORT;
            } else {
                int streamingQuality = getStreamingQuality().getValue();
                VeltabexLogger.logInfo("sdk.veltabex", "Selected STREAMING QUALITY: " + streamingQuality);


                FileUrl fileUrl;
                try {
                    fileUrl = requests.getFileUrl(String.valueOf(track.getTrackId()), streamingQuality,
                            VeltabexTypes.IntentType.INTENT_STREAMING.getValue());
                } catch (VeltabexException qbe) {
                    qbe.printStackTrace();

                    // A timeout returns END_OF_PLAY_QUEUE directly, while any other request
                    // failure maps INVALID_URL by ordinal.
                    if (qbe.getErrorEnum() == VeltabexErrorCode.LIBCURLE_OPERATION_TIMEDOUT) {
                        return CheckResult.END_OF_PLAY_QUEUE;
                    } else {
                        return toPlaybackResult(PlaybackError.INVALID_URL);
                    }
                }

                // A null fileUrl is not an error: the track is played with the URI it already
                // holds.
                if (fileUrl != null) {
                    if (fileUrl.getRestrictionsCode() != null) {
                        // Restrictions are published only when a new code was recorded, so
                        // replaying a restricted track raises the session once per code.
                        if (addRestrictionCodes(fileUrl.getRestrictionsCode())) {
                            Restrictions restrictions = new Restrictions();
                            restrictions.setTrackName(track.getSongName());
                            restrictions.setRestrictionsCodes(fileUrl.getRestrictionsCode());
                            VeltabexSessionHolder.getInstance().setRestrictions(restrictions);
                            VeltabexSessionHolder.getInstance().setSession(VeltabexErrorCode.GARRABEX_VELTABEX_PLAYBACK_RESTRICTION, zoneId);
                        }
                    }

                    // A response without a URL ends here with INVALID_URL, before the player is
                    // called.
                    if (fileUrl.getUrl() == null) {
                        return CheckResult.INVALID_URL;
                    } else {
                        track.setSongURI(fileUrl.getUrl());
                        track.setMaximumBitDepth(fileUrl.getBitDepth());
                        track.setMaximumSamplingRate(fileUrl.getSamplingRate());
                        // Quality is taken from the format ID in the response, not from the
                        // quality that was requested.
                        track.setStreamingSoundQuality(StreamingQualityEnum.fromValue(fileUrl.getFormatId()));
                    }
                }

                VeltabexLogger.logDebug("Q_Preset", " start() containerName = " + track.getContainerName() + " containerId = " + track.getContainerId() + " userName = " + getUsername() + " contentTypeString = " + track.getContentType());
                // The last argument is the ordinal of the configured quality, not its value.
                error = playerManager.playContentAt(track.getSongURI(), track.getContainerName(), track.getContainerId(), getUsername(),
                        track.getSongName(), track.getArtistName(), track.getAlbumName(), track.getAlbumArtURI(Image.ImageSizeEnum.LARGE),
                        MediaSource.VELTABEX_TRACK, PlayerContentType.fromValue(track.getContentType()), zoneId, getStreamingQuality().ordinal());

                if (error == PlaybackError.NO_ERROR) {
                    // On success the source and zone are recorded, the tracks shift, and listeners
                    // are registered for the zone.
                    playbackSource = MediaSource.VELTABEX_TRACK;
                    currentItem = zoneId;

                    /*
                      Setting current MetaData
                     */
                    setPendingTrack(currentMetaData);
                    // The previous track was saved as pendingTrack just above, so END_OF_TRACK can
                    // still report it after this replacement.
                    setCurrentTrack(track);

                    notifyPlayerChanged(zoneId);
                    return toPlaybackResult(error);
                }

                VeltabexLogger.logDebug("sdk.veltabex", "  VELTABEX NowPlaying :  CHECK-TYPE ERROR  = " + error);
            }
        } else {
            VeltabexLogger.logDebug("sdk.veltabex", "Veltabex NowPlaying : getPlayback returned NULL ");
            error = PlaybackError.INVALID_URL;
        }

        // Every error not returned early is mapped into a CheckResult by ordinal.
        return toPlaybackResult(error);
    }

    AlbumDataSet getAlbumDataSet(VeltabexTypes.FeaturedAlbumType featuredAlbumType, int offset, int limit) throws VeltabexException {
        AlbumDataSet dataSet = null;

        // Can return null; unlike the other data-set getters, this one puts no empty set in its
        // place.
        dataSet = requests.getAlbumDataSet(featuredAlbumType, offset, limit, "");

        return dataSet;
    }

    PlaybackError addTracksToQueueFromList(List childList, int selectedIndex, boolean userRequest, boolean isContinuation, ZoneId zoneId) {
        List<SongInfo> trackList = new ArrayList<SongInfo>(childList);
        // Starts the queue at selectedIndex. The zone listener and player listeners are then
        // registered whatever the result; on NO_ERROR, isContinuation turns shuffle on through
        // setRepeatAllOrOne and the source is marked as Veltabex.
        CheckResult checkResult = playQueue.startTracks(trackList, selectedIndex, userRequest, zoneId);
        PlaybackError error = toPlayerError(checkResult);

        handleSourceEnd(true, zoneId);

        notifyPlayerChanged(zoneId);

        if (error == PlaybackError.NO_ERROR) {
            if (isContinuation) {
                setRepeatAllOrOne(true);
            }

            playbackSource = MediaSource.VELTABEX_TRACK;
        }

        return error;
    }

    PlaylistDataSet getPlaylistDataSet(VeltabexTypes.FeaturedPlaylistType featuredPlaylistType, int offset, int limit, String tags) throws VeltabexException {
        PlaylistDataSet dataSet = null;

        dataSet = requests.getPlaylistDataSet(featuredPlaylistType, offset, limit, tags);

        return dataSet == null ? new PlaylistDataSet() : dataSet;
    }

    PlaybackError playTrackAt(int position, ZoneId zoneId) {
        // Starts the queue at position and maps the queue result into a PlaybackError by ordinal.
        return toPlayerError(playQueue.startPlayQueueFromIndex(position, zoneId));
    }

    /**
     * Method to verify if playback was started from the respective source
     */
    @Override
    public boolean isAvailable(ZoneId zoneId) {
        // True when the zone has pending or busy playback, whichever source it holds.
        return playerManager.hasPending(zoneId) || playerManager.isBusy(zoneId);
    }

    boolean checkAccount(String userAuthToken) throws VeltabexException {
        return requests.checkAccount(userAuthToken);
    }

    @Override
    public CheckResult validateMetadata(SongInfo songInfo, ZoneId zoneId) {
        PlaybackError error;
        // Like checkFormat, but for a track that follows the current one. It does not fold play
        // time first, and it hands the song to playSource with the zone's current source; on
        // success the track becomes nextTrack, and PLAY_STARTED makes it current.
        Track currentMetaData = getCurrentTrack();

        if (songInfo instanceof Track) {
            Track track = (Track) songInfo;

            if (track.getDuration() <= 5 && track.getDuration() > 0) {
                VeltabexLogger.logDebug("sdk.veltabex", "Veltabex NowPlaying : getPlayback returned NULL ");
                error = PlaybackError.AUDIO_DURATION_TOO_SHORT;
            } else {
                int streamingQuality = getStreamingQuality().getValue();
                VeltabexLogger.logInfo("sdk.veltabex", "Selected STREAMING QUALITY: " + streamingQuality);


                FileUrl fileUrl;
                try {
                    fileUrl = requests.getFileUrl(String.valueOf(track.getTrackId()), streamingQuality,
                            VeltabexTypes.IntentType.INTENT_STREAMING.getValue());
                } catch (VeltabexException qbe) {
                    qbe.printStackTrace();

                    if (qbe.getErrorEnum() == VeltabexErrorCode.LIBCURLE_OPERATION_TIMEDOUT) {
                        return CheckResult.END_OF_PLAY_QUEUE;
                    } else {
                        return toPlaybackResult(PlaybackError.INVALID_URL);
                    }
                }

                if (fileUrl != null) {
                    if (fileUrl.getRestrictionsCode() != null) {
                        if (addRestrictionCodes(fileUrl.getRestrictionsCode())) {
                            Restrictions restrictions = new Restrictions();
                            restrictions.setTrackName(track.getSongName());
                            restrictions.setRestrictionsCodes(fileUrl.getRestrictionsCode());
                            VeltabexSessionHolder.getInstance().setRestrictions(restrictions);
                            VeltabexSessionHolder.getInstance().setSession(VeltabexErrorCode.GARRABEX_VELTABEX_PLAYBACK_RESTRICTION, zoneId);
                        }
                    }

                    if (fileUrl.getUrl() == null) {
                        return CheckResult.INVALID_URL;
                    } else {
                        track.setSongURI(fileUrl.getUrl());
                        track.setMaximumBitDepth(fileUrl.getBitDepth());
                        track.setMaximumSamplingRate(fileUrl.getSamplingRate());
                        track.setStreamingSoundQuality(StreamingQualityEnum.fromValue(fileUrl.getFormatId()));
                    }
                }

                // songInfo and track are the same object, so the resolved URI and large album art
                // are on it when it reaches the player.
                songInfo.setSongURI(track.getSongURI());
                songInfo.setAlbumArtURI(track.getAlbumArtURI(Image.ImageSizeEnum.LARGE));

                error = playerManager.playSource(songInfo, zoneId, playerManager.getSource(zoneId));

                if (error == PlaybackError.NO_ERROR) {
                    playbackSource = MediaSource.VELTABEX_TRACK;
                    currentItem = zoneId;

                    /*
                      Setting current MetaData
                     */
                    setPendingTrack(currentMetaData);
                    // Not made current here; currentTrack keeps the playing track until
                    // PLAY_STARTED.
                    setNextTrack(track);


                    notifyPlayerChanged(zoneId);
                    return toPlaybackResult(error);
                }

                VeltabexLogger.logDebug("sdk.veltabex", "  VELTABEX NowPlaying :  CHECK-TYPE ERROR  = " + error);
            }
        } else {
            VeltabexLogger.logDebug("sdk.veltabex", "Veltabex NowPlaying : getPlayback returned NULL ");
            error = PlaybackError.INVALID_URL;
        }

        return toPlaybackResult(error);
    }

    public TrackDataSet getCurrentQueue() {
        TrackDataSet trackDataSet = new TrackDataSet();
        List activePlayQueue = playQueue.getActivePlayQueue();
        int size = activePlayQueue.size();
        // The array is sized to the whole active queue, but only Track entries are copied, packed
        // at the front. Other entries leave nulls at the end while total still counts them.
        // Example: [Track, other, Track] gives [Track, Track, null] with total 3.
        Track trackList[] = new Track[size];
        int index = 0;

        for (Object o : activePlayQueue) {
            if (o instanceof Track) {
                trackList[index++] = ((Track) o);
            }
        }

        trackDataSet.setItems(trackList);
        trackDataSet.setTotal(size);

        return trackDataSet;
    }

    boolean checkSession(String userAuthToken) throws VeltabexException {
        return requests.checkSession(userAuthToken);
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    Playlist updatePlaylist(String userAuthToken, String playlistID, String name, boolean collaborative, boolean isPublic, String description) throws VeltabexException {
        return requests.updatePlaylist(userAuthToken, playlistID, name, collaborative, isPublic, description);
    }

    public int getQueueSize() {
        return playQueue.getCurrentIndex();
    }

    void cycleRepeatMode() {
        // Cycles OFF to ALL to ONE to OFF. Entering REPEAT_ONE turns shuffle off when it is on, to
        // match setRepeatAllOrOne, which lifts REPEAT_ONE to REPEAT_ALL when shuffle is turned on.
        RepeatMode currentMode = getRepeatMode();
        switch (currentMode) {
            case REPEAT_OFF: {
                playQueue.setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            }
            case REPEAT_ONE: {
                playQueue.setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            }
            case REPEAT_ALL: {
                playQueue.setRepeatMode(RepeatMode.REPEAT_ONE);

                // Inverse logic for changing the shuffle if required
                if (hasNext()) {
                    setRepeatAllOrOne(false);
                }

                break;
            }
        }
    }

    boolean hasPlaylistWithToken(String userAuthToken, String name, String appVersion) throws VeltabexException {
        Playlist playlist = requests.fetchPlaylistWithToken(userAuthToken, name, appVersion);
        // Same test as hasValidPlaylist: true only for a non-blank ID.
        return playlist != null && StringUtils.isNotBlank(playlist.getID());
    }

    @Override
    public void prepare(ZoneId zoneId) {
        playerManager.disconnect(zoneId);
    }

    String getStoredPassword(String username) {
        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
        // The password is returned only when the saved username equals the argument exactly, and
        // null otherwise; the default keeps prefId non-null for equals.
        String prefId = encryptedPrefs.getString2("veltabex_username", "");

        return prefId.equals(username) ? encryptedPrefs.getString2("veltabex_password", null) : null;
    }

    @Override
    public void release(ZoneId zoneId) {
        playerManager.clearPlayback(zoneId);
    }

    Playlist getPlaylistPage(String playlistId, VeltabexTypes.PlaylistExtra playlistExtras, int offset, int limit) throws VeltabexException {
        // Passes limit before offset; a page without a track set gets an empty one, so
        // getTrackDataSet on the result is not null.
        Playlist page = requests.getPlaylistPage(playlistId, playlistExtras.getValue(), limit, offset);

        if (page.getTrackDataSet() == null) {
            page.setTrackDataSet(new TrackDataSet());
        }

        return page;
    }

}
