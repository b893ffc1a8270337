/*
 * Plays remote stations (a playlist or a mix) on a player zone and keeps the playback state as one
 * lazily created shared instance. startPlayback reads the stored credentials, logs in, fetches
 * metadata for the container or for a buffered message id, wraps it in a StationPlaybackMetadata
 * and starts a one-track queue on the play queue, which is given this instance as its
 * TrackChecker. checkFormat and validateMetadata play a queued item and record the container, zone
 * and metadata. Player callbacks then drive the rest: requestPause and isReady refill the queue
 * through startCurrentStation when it sits on its last entry, and onPlayerError falls back from
 * MP3 to OGG. startPlayback, requestPause and logout are serialized on one lock, while the account
 * listener uses the instance monitor.
 */
package com.solrovia.garrabex.sdk.ixsavex;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.GarraBexErrorCallback;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.BusyAwarePlayer;
import com.solrovia.garrabex.sdk.player.UserLoginNotifier;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.ixsavex.models.AccountDetails;
import com.solrovia.garrabex.sdk.ixsavex.models.ArtWorkData;
import com.solrovia.garrabex.sdk.ixsavex.models.GenreDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.MessageIdDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.Mix;
import com.solrovia.garrabex.sdk.ixsavex.models.MixDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.PlaybackMetaData;
import com.solrovia.garrabex.sdk.ixsavex.models.Playlist;
import com.solrovia.garrabex.sdk.ixsavex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.sdk.ixsavex.models.StationPlaybackMetadata;
import com.solrovia.garrabex.sdk.ixsavex.models.ToggleStatus;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;
import app.playback.CheckResult;
import app.brametec.AudioFormat;
import app.brametec.ItemType;
import app.brametec.PlaybackListener;
import app.brametec.IxsaVexErrorNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Singleton holding the Sound Machine API client, the play queue and the playback state.
 */

public class GarraBexIxsaVex extends UserLoginNotifier implements PlayerErrorListener, PlayerEventListener, BusyAwarePlayer, TrackChecker {

    private static final String LOG_TAG = "IXSAVEX : GarraBexIxsaVexSingleton";
    private static final String PREF_USERNAME = "com.solrovia.garrabex.sdk.ixsavex.username";
    private static final String PREF_PASSWORD = "com.solrovia.garrabex.sdk.ixsavex.password";
    /**
     * Upper bound for consecutive failed advances. Each failure in requestPause increments
     * retryCount before canRetry checks it, so the fifth failure in a row brings retryCount to 5,
     * and canRetry then stops playback instead of retrying.
     */
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * Monitor held by startPlayback, requestPause and logout, so these never overlap; the listener
     * field uses the instance monitor instead.
     */
    private final Object lock = new Object();

    private final PlayerFacade playerManager = PlayerFacade.getInstance();
    private final IxsaVexApi api = new IxsaVexApi();
    /**
     * Bound to the main looper, so notifyListenerAsync delivers onAccountStateChanged on the main
     * thread whatever thread logout runs on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The queue receives this instance, which implements TrackChecker through checkFormat and
     * validateMetadata.
     */
    private final GarraBexPlayQueue queueManager = new GarraBexPlayQueue("IxsaVex", this);
    private Context context;
    private EncryptedPrefs preferences;
    private GenreDataSet genres;
    private boolean genresLoaded;
    private AccountDetails accountDetails;
    private Object playbackObject; // This will be set if user has already played a container or message
    private AudioFormat streamFormat;
    private PlayerContentType contentType; // This will be set if user has already played a container
    private String containerId;
    private String containerName;
    private PlaybackMetaData currentMetaData; // This will be set if user has played a container or message
    private PlaybackMetaData pendingMetaData; // Becomes the current metadata once playback has started
    private PlaybackListener listener;
    /**
     * Counts consecutive failed advances in requestPause; a successful advance resets it to 0.
     */
    private int retryCount;
    /**
     * Zone of the last successful start. It stays null until then, and getSession falls back to
     * the default zone.
     */
    private ZoneId session;
    private boolean skipPending;
    /**
     * Raw list of String message ids from the last fetch. Ids are taken from the front, and
     * stopPlayback sets the list to null.
     */
    private ArrayList messageIds;
    private GarraBexErrorCallback callback;

    private GarraBexIxsaVex() {
    }

    /**
     * The holder class is initialized on first access, so the instance is created only when this
     * is first called.
     */
    static GarraBexIxsaVex getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * With hardStop false the stream is stopped through stopPlayback. With true it only registers
     * this instance as the zone listener, which startPlayback does right after notifyStop removes
     * it.
     */
    private void releaseOrStop(boolean hardStop, ZoneId zone) {
        if (!hardStop) {
            stopPlayback(zone);
        } else {
            playerManager.setZoneListener(this, zone);
        }
    }

    private void notifyStop(ZoneId zone) {
        playerManager.removeZoneListener(this, zone);
    }

    private AudioFormat getStreamFormat() {
        return streamFormat;
    }

    /**
     * Has a side effect: once the limit is reached it stops playback on the zone before returning
     * false.
     */
    private boolean canRetry(ZoneId zone) {
        if (retryCount < MAX_RETRY_COUNT) {
            return true;
        }
        releaseOrStop(false, zone);
        return false;
    }

    private void incrementRetryCount() {
        retryCount = retryCount + 1;
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    private void setPendingMetaData(PlaybackMetaData songInfo) {
        pendingMetaData = songInfo;
    }

    private void setCurrentMetaData(PlaybackMetaData songInfo) {
        currentMetaData = songInfo;
    }

    private void setStreamFormat(AudioFormat format) {
        streamFormat = format;
    }

    void clearCallback() {
        callback = null;
    }

    void setCallback(GarraBexErrorCallback callback) {
        this.callback = callback;
    }

    private void setPlaybackObject(Object object) {
        playbackObject = object;
    }

    /**
     * Maps by position: the PlaybackError ordinal picks the CheckResult constant at the same
     * index. For example ordinal 3 gives the fourth CheckResult. An ordinal past the end of
     * CheckResult gives INVALID_METADATA, so both enums must keep their shared constants in the
     * same order.
     */
    private CheckResult toQueueResult(PlaybackError error) {
        int errorIndex = error.ordinal();
        CheckResult[] checkResults = CheckResult.values();
        return checkResults.length > errorIndex ? checkResults[errorIndex] : CheckResult.INVALID_METADATA;
    }

    /**
     * The argument must not be null, because a switch on a null enum throws NullPointerException.
     * Constants not listed here fall back to PLAYLIST.
     */
    private ItemType toSourceType(PlayerContentType contentType) {
        switch (contentType) {
            case MIX:return ItemType.MIX;
            case PLAYLIST:return ItemType.PLAYLIST;
            case SCHEDULE:return ItemType.SCHEDULE;
            case SONG:return ItemType.SONG;
            default:return ItemType.PLAYLIST;
        }
    }

    private void setContainerId(String id) {
        containerId = id;
    }

    /**
     * Fetches a fresh id set, replaces the whole buffer with it, and returns the first id while
     * keeping the rest for later calls. A null or empty set, or an API failure, yields null, which
     * callers treat as blank and then use the container's own metadata.
     */
    private String nextMessageId() {
        try {
            MessageIdDataSet idDataSet = api.getMessageIds();
            if (idDataSet != null && idDataSet.getMessageIds() != null && idDataSet.getMessageIds().length > 0) {
                messageIds = new ArrayList(Arrays.asList(idDataSet.getMessageIds()));
                return (String) messageIds.remove(0);
            }
        } catch (IxsaVexException e) {//Failed to get Message
            e.printStackTrace();
        }
        return null;
    }

    private void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    private void clearAccountState() {
        accountDetails = null;
        genres = null;
        genresLoaded = false;
    }

    /**
     * Sends an all-null preset for this source to the zone, then drops the current metadata and
     * buffered messages so later callbacks no longer see this source as active.
     */
    private void stopPlayback(ZoneId zone) {
        playerManager.playPreset(null, null, null, null, null, MediaSource.IXSAVEX_MEDIA, zone);
        setCurrentMetaData(null);
        messageIds = null;
        PlayerFacade.getInstance().sendCommand(zone, 9932697);
    }

    private void setSession(ZoneId zone) {
        session = zone;
    }

    /**
     * Builds the next item of the running station and installs it as the whole play queue. A
     * message id is used only while this source is already playing on the session zone with
     * current metadata. Otherwise, or when no id is available, the container's metadata is used.
     * Unlike startPlayback, the artwork is looked up by the item's id. Any API failure yields
     * UNSUPPORTED, and the stack trace is printed only for the generic error code.
     */
    private CheckResult startCurrentStation() {
        try {
            String messageIdOrSongId = "";
            boolean isStarted = playerManager.getSource(session) == MediaSource.IXSAVEX_MEDIA && getCurrentMetaData() != null;
            if (isStarted) {
                if (messageIds != null && !messageIds.isEmpty()) {
                    messageIdOrSongId = (String) messageIds.remove(0);
                } else {
                    // Get new messages from station, if needed.
                    messageIdOrSongId = nextMessageId();
                }
            }
            // Without a container there is nothing to play, for example after clearPlaybackState.
            if (StringUtils.isNotBlank(containerId)) {
                PlaybackMetaData metaData;
                if (StringUtils.isBlank(messageIdOrSongId)) {
                    metaData = getMetaData(containerId, toSourceType(getContentType()));
                } else {
                    metaData = getMetaData(messageIdOrSongId, ItemType.MESSAGE);
                }
                if (metaData != null) {
                    PlaybackMetaData songInfo = new StationPlaybackMetadata(metaData.getPlaybackUrlMp3(), metaData.getSongName(),
                            metaData.getArtistName(), metaData.getAlbumName(), getContainerName(), getArtWorkData(metaData.getId()).getArtWorkUrl(),
                            metaData.isOga(), metaData.isMp3(), metaData.getPlayInstanceAccessKey(), metaData.getId(),
                            metaData.getDuration(), metaData.isLike(), metaData.getPlaybackUrlOgg(), metaData.isMessage(),
                            containerId, contentType, playbackObject);
                    if (metaData.getToggleLikeStatus() != null) {
                        ((StationPlaybackMetadata) songInfo).setToggleLikeStatus(metaData.getToggleLikeStatus());
                    }
                    if (metaData.getToggleBlockStatus() != null) {
                        ((StationPlaybackMetadata) songInfo).setToggleBlockStatus(metaData.getToggleBlockStatus());
                    }
                    // MP3 is preferred and OGG is used only when the MP3 URL is empty.
                    // streamFormat is set before the queue is replaced, so checkFormat and
                    // validateMetadata later pick the URL of the same format.
                    String url = songInfo.getPlaybackUrlMp3();
                    setStreamFormat(AudioFormat.MP3);
                    if (StringUtils.isEmpty(url)) {
                        setStreamFormat(AudioFormat.OGG);
                        url = songInfo.getPlaybackUrlOgg();
                    }
                    if (StringUtils.isNotEmpty(url)) {
                        List<PlaybackMetaData> tracks = new ArrayList<>();
                        tracks.add(songInfo);
                        return queueManager.replacePlayQueue(tracks, -1);
                    } else {
                        return CheckResult.INVALID_URL;
                    }
                } else {
                    return CheckResult.INVALID_METADATA;
                }
            } else {
                return CheckResult.INVALID_METADATA;
            }
        } catch (IxsaVexException e) {
            if (e.getErrorEnum() == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_ERROR) {
                e.printStackTrace();
            }
            return CheckResult.UNSUPPORTED;
        }
    }

    void deleteStation(String stationId) throws IxsaVexException {
        api.deleteStation(stationId);
    }

    private PlaybackError startPlaybackStream(String url, String containerName, String containerId,
                                              String songTitle, String artistName, String albumName, String albumArtUri, PlayerContentType contentType, ZoneId zone) {
        // The username comes from getUsername, so it is the account name when logged in and
        // otherwise the stored preference.
        return playerManager.playContent(url, containerName, containerId, getUsername(), songTitle, artistName, albumName, albumArtUri, MediaSource.IXSAVEX_MEDIA, contentType, zone);
    }

    private PlaybackError startPlaylistStream(List<PlaybackMetaData> playlist, ZoneId zone) {
        // Starts at index 0 and converts the queue's CheckResult back into a PlaybackError by
        // ordinal through toStartResult.
        return toStartResult(queueManager.startTracks(playlist, 0, true, zone));
    }

    /**
     * Re-runs startPlayback with resume true for the last played object, content type and session.
     * It returns false when nothing has been played yet, on any non-success code, or on the
     * rethrown generic error.
     */
    boolean restartPlayback() {
        if (playbackObject != null) {
            try {
                return startPlayback(getPlaybackObject(), getContentType(), true, getSession()) == PlaybackError.NO_ERROR;
            } catch (IxsaVexException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    void setSkipPending(boolean skipPending) {
        this.skipPending = skipPending;
    }

    void setContentType(PlayerContentType contentType) {
        this.contentType = contentType;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    protected void notifyStarted(ZoneId zone) {
        playerManager.sendCommand(zone, 391752, this);
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource source, ZoneId zone) {
        return PlayerComponents.stats;
    }

    /**
     * Plays the queued item directly from the URL of the current stream format. On success the
     * item becomes current metadata at once, unlike validateMetadata, which only marks it pending.
     * Any failure code is reported as INVALID_METADATA, and the specific error is not passed on.
     */
    @Override
    public CheckResult checkFormat(SongInfo metadata, ZoneId zone) {
        StationPlaybackMetadata mediaItem = (StationPlaybackMetadata) metadata;
        PlaybackError errorEnum = startPlaybackStream(getStreamFormat() == AudioFormat.OGG ? mediaItem.getPlaybackUrlOgg() : mediaItem.getPlaybackUrlMp3(), mediaItem.getContainerName(), mediaItem.getContainerId(),
                mediaItem.getSongName(), mediaItem.getArtistName(), mediaItem.getAlbumName(), mediaItem.getAlbumArtURI(), mediaItem.getContentTypeEnum(), zone);
        IxsaVexLog.debug(LOG_TAG, "AudioFormatErrorEnum in start() : " + errorEnum);
        if (errorEnum == PlaybackError.NO_ERROR) {
            setPlaybackObject(mediaItem.getPlaybackObject());
            setContainerName(mediaItem.getContainerName());
            setContentType(mediaItem.getContentTypeEnum());
            setSession(zone);
            notifyStarted(zone);
            setContainerId(mediaItem.getContainerId());
            setCurrentMetaData(mediaItem);
            return toQueueResult(errorEnum);
        }
        return CheckResult.INVALID_METADATA;
    }

    /**
     * Starts a playlist or mix from scratch. Credentials are reread from preferences and a login
     * is attempted. Only a bad-request login error aborts, with UNSUPPORTED; other login errors
     * are ignored and the start goes on. Any other object type leaves containerId blank and
     * returns INVALID_METADATA. State fields are written only after the player reports NO_ERROR,
     * so a failed start keeps the previous station's state.
     */
    PlaybackError startPlayback(Object playbackObject, PlayerContentType contentType, boolean resume, ZoneId zone) throws IxsaVexException {
        synchronized (lock) {
            PlaybackError errorCode;
            String containerId = "", containerName = "";

            EncryptedPrefs preferences = EncryptedPrefs.getInstance(context);
            String username = preferences.getString(PREF_USERNAME, null);
            String password = preferences.getString(PREF_PASSWORD, null);
            try {
                api.login(username, password);
            } catch (IxsaVexException e) {
                if (e.getErrorEnum() == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_BAD_REQUEST) {
                    return PlaybackError.UNSUPPORTED;
                }
            }
            try {
                if (playbackObject instanceof Playlist) {
                    containerId = ((Playlist) playbackObject).getId();
                    containerName = ((Playlist) playbackObject).getName();
                } else if (playbackObject instanceof Mix) {
                    containerId = ((Mix) playbackObject).getId();
                    containerName = ((Mix) playbackObject).getName();
                }
                String messageIdOrSongId = "";
                // While this source is already playing: with resume, the progress of the current
                // item is reported; otherwise the next message id is taken from the buffer or
                // fetched.
                if (playerManager.getSource(zone) == MediaSource.IXSAVEX_MEDIA && getCurrentMetaData() != null) {
                    if (resume) {
                        int total = playerManager.getCount(zone), progress = 0;
                        int position = playerManager.getIndex(zone);
                        if (position != 0) {
                            // Integer division happens before Math.round. For example total 10 and
                            // position 4 give 1000 / 4 = 250. Position 0 keeps progress at 0 and
                            // avoids division by zero.
                            progress = Math.round(total * 100 / position);
                        }
                        setPlayProgress(getCurrentMetaData().getPlayInstanceAccessKey(), progress);
                    } else {
                        if (messageIds != null && !messageIds.isEmpty()) {
                            messageIdOrSongId = (String) messageIds.remove(0);
                        } else {
                            // Get new messages from station, if needed.
                            messageIdOrSongId = nextMessageId();
                        }
                    }
                }
                if (!StringUtils.isNotBlank(containerId)) {
                    return PlaybackError.INVALID_METADATA;
                }
                PlaybackMetaData metaData;
                if (StringUtils.isBlank(messageIdOrSongId)) {
                    // With no message id, the container itself is requested, using the type passed
                    // in rather than the stored contentType.
                    metaData = getMetaData(containerId, toSourceType(contentType));
                } else {
                    metaData = getMetaData(messageIdOrSongId, ItemType.MESSAGE);
                }
                if (metaData != null) {
                    PlaybackMetaData songInfo = new StationPlaybackMetadata(metaData.getPlaybackUrlMp3(), metaData.getSongName(),
                            metaData.getArtistName(), metaData.getAlbumName(), containerName, getArtWorkData(containerId).getArtWorkUrl(),
                            metaData.isOga(), metaData.isMp3(), metaData.getPlayInstanceAccessKey(), metaData.getId(),
                            metaData.getDuration(), metaData.isLike(), metaData.getPlaybackUrlOgg(), metaData.isMessage(),
                            containerId, contentType, playbackObject);
                    if (metaData.getToggleLikeStatus() != null) {
                        ((StationPlaybackMetadata) songInfo).setToggleLikeStatus(metaData.getToggleLikeStatus());
                    }
                    if (metaData.getToggleBlockStatus() != null) {
                        ((StationPlaybackMetadata) songInfo).setToggleBlockStatus(metaData.getToggleBlockStatus());
                    }
                    String url = songInfo.getPlaybackUrlMp3();
                    setStreamFormat(AudioFormat.MP3);
                    if (StringUtils.isEmpty(url)) {
                        setStreamFormat(AudioFormat.OGG);
                        url = songInfo.getPlaybackUrlOgg();
                    }
                    if (!StringUtils.isNotEmpty(url)) {
                        return PlaybackError.INVALID_URL;
                    }

                    // The zone listener registration is removed and then set again before the new
                    // stream starts.
                    notifyStop(zone);
                    releaseOrStop(true, zone);

                    List<PlaybackMetaData> tracks = new ArrayList<>();
                    tracks.add(songInfo);
                    // The single track gets the container artwork URL again, which costs one more
                    // artwork request to the API.
                    for (SongInfo track : tracks) {
                        track.setAlbumArtURI(getArtWorkData(containerId).getArtWorkUrl());
                    }
                    errorCode = startPlaylistStream(tracks, zone);
                    IxsaVexLog.debug(LOG_TAG, "AudioFormatErrorEnum in start() : " + errorCode);
                    if (errorCode == PlaybackError.NO_ERROR) {
                        setPlaybackObject(playbackObject);
                        setContainerName(containerName);
                        setContentType(contentType);
                        setSession(zone);
                        setContainerId(containerId);
                        setCurrentMetaData(songInfo);
                        return errorCode;
                    } else {
                        return errorCode;
                    }
                } else {
                    return PlaybackError.INVALID_METADATA;
                }
            } catch (IxsaVexException e) {
                if (e.getErrorEnum() == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_ERROR) {
                    throw e;
                } else {
                    return PlaybackError.UNSUPPORTED;
                }
            }
        }
    }

    /**
     * Advances the station to its next item when the current one ends or the user skips. It
     * returns true whenever this source is not active or the queue is not ready, and false when a
     * skip is refused or a refill fails. Failed advances retry recursively with isFromNext false,
     * so a retry never checks the skip allowance again and always reports 100 percent played.
     */
    @Override
    public boolean requestPause(MediaSource source, boolean isFromNext, ZoneId zone) {
        synchronized (lock) {
            if (source == MediaSource.IXSAVEX_MEDIA && getCurrentMetaData() != null) {
                boolean isReady;
                try {
                    isReady = isQueueReady();
                } catch (IxsaVexException e) { // Queue is not ready.
                    return true;
                }
                if (isReady) {
                    try {
                        // A natural end reports 100 percent played; only a user skip reports a
                        // computed share.
                        int percentPlayed = 100;
                        if (isFromNext) {
                            if (canSkip()) {
                                getTrackIndex(getCurrentMetaData().getPlayInstanceAccessKey());
                                int total = playerManager.getCount(zone), position = playerManager.getIndex(zone);
                                // Computed the same way as in startPlayback: total 10 and position
                                // 4 give 250, and position 0 gives 0.
                                percentPlayed = position != 0 ? Math.round((total * 100) / position) : 0;
                            } else {
                                IxsaVexException exception = new IxsaVexException();
                                exception.setErrorEnum(IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SKIP_LIMIT_REACHED);
                                IxsaVexErrorNotifier.getInstance().notifyError(exception, zone);
                                // The progress-hide broadcast needs a context, so before init only
                                // the error notification is sent.
                                if (context != null) {
                                    Intent i = new Intent("com.solrovia.garrabex.ixsavex.now_playing_hide_progress");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                }
                                return false;
                            }
                        }
                        setPlayProgress(getCurrentMetaData().getPlayInstanceAccessKey(), percentPlayed);
                        // True when the current index is the last queue entry; a one-item queue at
                        // index 0 satisfies 0 == 1 - 1. In that case a fresh station item replaces
                        // the queue before advancing.
                        boolean hasNext = queueManager.getCurrentIndex() == queueManager.getPlayQueue().size() - 1;

                        if (hasNext) {
                            if (startCurrentStation() != CheckResult.NO_ERROR) {
                                return false;
                            }
                        }

                        CheckResult result = queueManager.goToNextTrack(isFromNext, zone);
                        IxsaVexLog.debug(LOG_TAG, "goToNext returned : " + result);
                        if (result == CheckResult.NO_ERROR) {
                            resetRetryCount();
                            return true;
                        } else {
                            IxsaVexLog.debug(LOG_TAG, "Retrying on failure..... for stationName : " + getContainerName()
                                    + " : StationId : " + getContainerId());
                            incrementRetryCount();
                            // try again
                            return canRetry(zone) && requestPause(source, false, zone);
                        }
                    } catch (IxsaVexException e) {
                        IxsaVexLog.debug(LOG_TAG, "Inside exception : " + e.getErrorEnum() + " Retrying on failure..... ");

                        // A device-in-use error ends the attempt as handled, without retrying.
                        if (e.getErrorEnum() == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_DEVICE_IN_USE) {
                            return true;
                        }

                        // A generic service error is broadcast with its message and is not
                        // retried.
                        if (getContext() != null && e.getErrorEnum() == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_ERROR) {
                            Intent i = new Intent("com.solrovia.garrabex.ixsavex.schedules_playback_failed");
                            i.putExtra("com.solrovia.garrabex.ixsavex.error_message", e.getErrors().getErrorMessage());
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                            return true;
                        }

                        // Other errors retry like a failed advance. The result is true even when
                        // the limit was hit, after canRetry has already stopped playback.
                        incrementRetryCount();
                        if (canRetry(zone)) {
                            return requestPause(source, false, zone);
                        }
                        return true;
                    }
                } else {
                    // Queue Not ready
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Logs in and loads account details first; if either throws, nothing is stored and no login
     * broadcast is sent. Credentials are saved only after init has set a context. Genres are
     * loaded last, and a failure there leaves genresLoaded false without failing the login.
     * getGenres returns a genre set already cached, so genres from an earlier login can be reused.
     */
    AccountDetails login(String username, String password) throws IxsaVexException {
        api.login(username, password);
        accountDetails = api.getAccountDetails();
        setSkipPending(false);
        if (getContext() != null) {
            preferences.putString(PREF_USERNAME, username);
            preferences.putString(PREF_PASSWORD, password);
        }
        ZoneId zone = GarraBexController.getInstance().getDefaultZone();
        PlayerFacade.getInstance().sendDefaultMetadata(zone, username, password, MediaSource.IXSAVEX_MEDIA);
        broadcastUserLoggedIn(MediaSource.IXSAVEX_MEDIA);
        try {
            genres = getGenres();
            if (genres != null && genres.getGenres() != null) {
                genresLoaded = true;
            }
        } catch (IxsaVexException e) {
            //Can't Fetch Genres
        }

        return accountDetails;
    }

    /**
     * Clears account and playback state before posting the listener notification, so the listener
     * reads the logged-out state. Clearing the stored credentials makes the next startPlayback log
     * in with null values.
     */
    void logout() {
        synchronized (lock) {
            api.logout();

            clearAccountState();
            clearPlaybackState();

            notifyListenerAsync();
            setSkipPending(false);

            EncryptedPrefs preferences = EncryptedPrefs.getInstance(context);
            preferences.putString(PREF_USERNAME, null);
            preferences.putString(PREF_PASSWORD, null);

            playerManager.sendCommand(getSession(), 9932697);
        }
    }

    /**
     * Must run before login, getUsername or getStoredCredentials, which read the preferences field
     * that is set only here.
     */
    void init(Context context) {
        GarraBexController.getInstance().trackEvent(AnalyticsEvent.SOUND_MACHINE.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel());
        this.context = context;
        preferences = EncryptedPrefs.getInstance(context);
    }

    @Override
    public boolean isValid(ZoneId zone) {
        return playerManager.getSource(zone) == MediaSource.IXSAVEX_MEDIA;
    }

    @Override
    public boolean isSupported(ZoneId zone) {
        return playerManager.isActive(zone);
    }

    /**
     * Gapless counterpart of requestPause: the same refill when the queue is on its last entry,
     * but without progress reporting, skip checks or retries. It returns false when logged out or
     * when the queue check fails or throws.
     */
    @Override
    public boolean isReady(MediaSource source, ZoneId zone) {
        if (!isLoggedIn()) return false;
        try {
            if (!isQueueReady()) return false;
        } catch (IxsaVexException e) {
            return false;
        }
        boolean loadRestPlayListAsGapless = queueManager.getCurrentIndex() == queueManager.getPlayQueue().size() - 1;

        if (loadRestPlayListAsGapless) {
            if (startCurrentStation() != CheckResult.NO_ERROR) {
                return false;
            }
        }

        return queueManager.goToNextGaplessTrack(zone) == CheckResult.NO_ERROR;
    }

    @Override
    public void onPlayerError(ZoneId zone, MediaSource source, MediaError error) {
        // Fall back to the OGG stream when the MP3 stream fails
        if (getStreamFormat() == AudioFormat.MP3 && getCurrentMetaData() != null && StringUtils.isNotBlank(getCurrentMetaData().getPlaybackUrlOgg())) {
            try {
                PlaybackError result = startPlaybackStream(getCurrentMetaData().getPlaybackUrlOgg(), getContainerName(),
                        getContainerId(), getCurrentMetaData().getSongName(), getCurrentMetaData().getArtistName(), getCurrentMetaData().getAlbumName(),
                        getArtWorkData(getContainerId()).getArtWorkUrl(), getContentType(), zone);
                // The format is switched to OGG, so a later error does not repeat the fallback.
                setStreamFormat(AudioFormat.OGG);
                if (result != PlaybackError.NO_ERROR) {
                    releaseOrStop(false, zone);
                }

            } catch (IxsaVexException e) {
                e.printStackTrace();
                // A failed artwork lookup stops playback as well, before the switch to OGG is
                // recorded.
                releaseOrStop(false, zone);
            }
        } else {
            releaseOrStop(false, zone);
        }
    }

    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
        // Completes the two-step hand-off from validateMetadata: the pending item becomes current
        // only once the player reports that play started.
        if (event == PlayerEvent.PLAY_STARTED) {
            final PlaybackMetaData songInfo = pendingMetaData;
            if (songInfo != null) {
                setCurrentMetaData(songInfo);
                pendingMetaData = null;
            }
        }
    }

    void setListener(PlaybackListener listener) {
        // Synchronized on the instance, the same monitor the posted runnable takes, so a listener
        // swapped in meanwhile is seen when the runnable runs.
        synchronized (this) {
            this.listener = listener;
        }
    }

    /**
     * The listener is read when the runnable runs, not when it is posted, so a null listener at
     * that point makes the post a no-op.
     */
    private void notifyListenerAsync() {

        Runnable onUserLoginRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (GarraBexIxsaVex.this) {
                    if (listener != null) {
                        listener.onAccountStateChanged();
                    }
                }
            }
        };

        handler.post(onUserLoginRunnable);

    }

    /**
     * Reverse of toQueueResult: the CheckResult ordinal picks the PlaybackError at the same index,
     * and INVALID_METADATA covers ordinals past the end.
     */
    private PlaybackError toStartResult(CheckResult result) {
        int resultIndex = result.ordinal();
        PlaybackError[] errors = PlaybackError.values();
        return errors.length > resultIndex ? errors[resultIndex] : PlaybackError.INVALID_METADATA;
    }

    @Override
    public int getStatus(ZoneId zone) {
        return playerManager.getCount(zone);
    }

    /**
     * Holder idiom: the JVM initializes this class, and so the instance, once and on first use.
     */
    private static abstract class SingletonHolder {
        private static final GarraBexIxsaVex INSTANCE = new GarraBexIxsaVex();
    }

    @Override
    public boolean isAvailable(ZoneId zone) {
        return playerManager.hasPending(zone) || playerManager.isBusy(zone);
    }

    @Override
    public boolean isBusy() {
        // True while the current item is a station message rather than a song.
        return getCurrentMetaData() != null && getCurrentMetaData().isMessage();
    }

    /**
     * Sets the song URI from the current stream format, then plays the item through the player
     * facade. On success the item only becomes pending metadata; onPlayerEvent makes it current at
     * PLAY_STARTED. Any failure is reported as INVALID_METADATA.
     */
    @Override
    public CheckResult validateMetadata(SongInfo metadata, ZoneId zone) {
        StationPlaybackMetadata mediaItem = (StationPlaybackMetadata) metadata;
        // The queued track is played from the URL of the chosen stream format.
        metadata.setSongURI(getStreamFormat() == AudioFormat.OGG ? mediaItem.getPlaybackUrlOgg() : mediaItem.getPlaybackUrlMp3());
        PlaybackError result = playerManager.playSource(metadata, zone, MediaSource.IXSAVEX_MEDIA);
        if (result == PlaybackError.NO_ERROR) {
            setPlaybackObject(mediaItem.getPlaybackObject());
            setContainerName(mediaItem.getContainerName());
            setContentType(mediaItem.getContentTypeEnum());
            setSession(zone);
            notifyStarted(zone);
            setContainerId(mediaItem.getContainerId());
            setPendingMetaData(mediaItem);
            return toQueueResult(result);
        }
        return CheckResult.INVALID_METADATA;
    }

    @Override
    public PlaybackResult prepare(MediaSource source, boolean isReversed, ZoneId zone) {
        if (isReversed) {
            // In reverse, a playing message gets the stats component and everything else gets the
            // queue.
            return getCurrentMetaData() != null && getCurrentMetaData().isMessage() ? PlayerComponents.stats : PlayerComponents.queue;
        }
        return PlayerComponents.queue;
    }

    @Override
    public boolean startPlayback(MediaSource source, ZoneId zone, final boolean isShuffle) {
        // Always refuses, so starting through this interface never begins playback.
        return false;
    }

    /**
     * A sound machine stream has no previous item; getPlaybackStatus reports that, so going back is
     * refused.
     */
    @Override
    public boolean requestPlay(MediaSource source, boolean ensureQueue, ZoneId zone) {
        return false;
    }

    /**
     * Stops following the zone the stream plays on.
     */
    @Override
    public void release() {
        notifyStop(getSession());
    }

    /**
     * Stops the stream and forgets its metadata and buffered messages.
     */
    @Override
    public void stopAll() {
        stopPlayback(getSession());
    }

    /**
     * Runs the listener notification before dropping the error callback; the callback is only
     * cleared here.
     */
    public void onUserLoggedOut() {
        notifyListenerAsync();
        clearCallback();
    }

    @Override
    public void prepare(ZoneId zone) {
        playerManager.disconnect(zone);
    }

    @Override
    public void reset(ZoneId zone) {
        playerManager.releaseZone(zone);
    }

    @Override
    public void release(ZoneId zone) {
        playerManager.clearPlayback(zone);
    }

    /**
     * Leaves playbackObject, contentType, session and streamFormat untouched, so restartPlayback
     * can still find the last played object afterwards.
     */
    public void clearPlaybackState() {
        setContainerId(null);
        setContainerName(null);
        setCurrentMetaData(null);
    }

    /**
     * Returns the cached set only when it holds genres; otherwise each call goes to the API, and
     * the result is not cached here.
     */
    GenreDataSet getGenres() throws IxsaVexException {
        if (genres != null && genres.getGenres() != null) {
            return genres;
        }
        return api.getGenres();
    }

    ArtWorkData getArtWorkData(String id) throws IxsaVexException {
        return api.getArtWorkData(id);
    }

    boolean getGenresLoaded() {
        return genresLoaded;
    }

    PlaybackMetaData getCurrentMetaData() {
        return currentMetaData;
    }

    ToggleStatus getLikeStatus(String songId) throws IxsaVexException {
        return api.getLikeStatus(songId);
    }

    ToggleStatus getBlockStatus(String songId) throws IxsaVexException {
        return api.getBlockStatus(songId);
    }

    GarraBexErrorCallback getCallback() {
        return callback;
    }

    Object getPlaybackObject() {
        return playbackObject;
    }

    String getContainerName() {
        return containerName;
    }

    String getContainerId() {
        return containerId;
    }

    PlayerContentType getContentType() {
        return contentType;
    }

    /**
     * Falls back to an empty string when no account is loaded.
     */
    String getAccountName() {
        AccountDetails details = accountDetails;
        if (details != null) {
            return details.getName();
        }
        return "";
    }

    boolean isLoggedIn() {
        // Logged-in status depends only on accountDetails, which login sets and logout clears;
        // stored credentials alone do not count.
        return accountDetails != null;
    }

    boolean getSkipPending() {
        return skipPending;
    }

    int getTrackIndex(String id) throws IxsaVexException {
        return api.getTrackIndex(id);
    }

    PlaylistDataSet getPlaylists() throws IxsaVexException {
        return api.getPlaylists();
    }

    PlaylistDataSet getPlaylistPage(String genreId, String token) throws IxsaVexException {
        return api.getPlaylistPage(genreId, token);
    }

    MixDataSet getMixes() throws IxsaVexException {
        return api.getMixes();
    }

    MixDataSet getMixPage() throws IxsaVexException {
        return api.getMixPage();
    }

    PlaybackMetaData getMetaData(String id, ItemType sourceType) throws IxsaVexException {
        return api.getMetaData(id, sourceType);
    }

    boolean isQueueReady() throws IxsaVexException {
        return api.isQueueReady();
    }

    void setPlayProgress(String id, int progress) throws IxsaVexException {
        api.setPlayProgress(id, progress);

    }

    boolean canSkip() throws IxsaVexException {
        return api.canSkip();
    }

    ZoneId getSession() {
        // Before any successful start, the controller's default zone is used.
        return session == null ? GarraBexController.getInstance().getDefaultZone() : session;
    }

    /**
     * Account details win. Without them the stored preference is used when it is not blank, and
     * otherwise an empty string. It needs init to have run.
     */
    String getUsername() {
        AccountDetails details = accountDetails;
        if (details != null) {
            return details.getUsername();
        } else {
            if (StringUtils.isNotBlank(preferences.getString(PREF_USERNAME, ""))) {
                return preferences.getString(PREF_USERNAME, "");
            }
        }
        return "";
    }

    EncryptedPrefs getPreferences() {
        return preferences;
    }

    /**
     * Returns the stored password only when the given username equals the stored one; a null
     * username never matches and yields null.
     */
    public String getPasswordFor(String username, MediaSource source) {
        EncryptedPrefs preferences = EncryptedPrefs.getInstance(context);
        String storedValue = preferences.getString(PREF_USERNAME, "");
        if (storedValue.equals(username)) {
            return preferences.getString(PREF_PASSWORD, null);
        }
        return null;
    }

    /**
     * Keyed by the preference key names, with missing values stored as empty strings.
     */
    HashMap getStoredCredentials() {
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put(PREF_USERNAME, preferences.getString(PREF_USERNAME, ""));
        credentials.put(PREF_PASSWORD, preferences.getString(PREF_PASSWORD, ""));
        return credentials;
    }
}
