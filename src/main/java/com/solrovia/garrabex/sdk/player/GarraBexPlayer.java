package com.solrovia.garrabex.sdk.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.directstream.SolroviaRtpSender;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexErrorCallback;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The phone-side player engine behind {@link PlayerFacade} and {@link PlayerZoneBridge}. It keeps
 * the playback state of the four zones, asks the player a service registered for a zone (through
 * sendCommand) whether a move is allowed, and sends the transport and metadata to the zone's
 * speakers through {@link GarraBexController}.
 */
public class GarraBexPlayer {

    static final int ZONE_COUNT = 4;

    private static final String NOTIFICATION_CHANNEL = "garrabex_player";
    private static final int NOTIFICATION_ID = 0x6762;

    /** Services register their player for a zone with a command of these ranges, player first. */
    private static final int REGISTER_FIRST = 391746;
    private static final int REGISTER_LAST = 391753;
    private static final int REGISTER_QUEUE_FIRST = 3917397;
    private static final int REGISTER_QUEUE_LAST = 3917404;
    /** A service reports a new track with (SongInfo, MediaSource). */
    private static final int TRACK_CHANGED = 9932694;
    /** The other service codes of this range stop that service's playback on the zone. */
    private static final int SERVICE_STOPPED_FIRST = 9932677;
    private static final int SERVICE_STOPPED_LAST = 9932697;

    private static GarraBexPlayer instance;

    Context context;
    ZoneId currentZoneId = ZoneId.ZONE_0;
    final ZoneState[] zoneStates = new ZoneState[ZONE_COUNT];
    PlaybackState sessionState;
    LocalBroadcastManager broadcastManager;
    boolean debounceEnabled = true;
    long debounceInterval = 1000;

    private List musicServiceCapabilities = new ArrayList();
    private final List mediaChangeListeners = new CopyOnWriteArrayList();
    private final List serviceNamesListeners = new CopyOnWriteArrayList();
    private final Map sourceRepeatModes = new HashMap();
    private GarraBexErrorCallback errorCallback;
    private ErrorHandler errorHandler;
    private boolean streaming;
    private boolean muted;
    private boolean crossfade;
    private boolean continuousPlayback = true;
    private boolean looping;
    private boolean notify = true;
    private boolean repeat;
    private boolean shuffle;
    private boolean progressTracking;
    private long progressInterval = 1000;
    private long timestamp;
    private int[] versionInfo = new int[0];
    private int[] binaryVersionInfo = new int[0];
    private Class deviceDeclaration;
    private int[] routingDefaults = new int[0];
    private int[] routingState = new int[0];
    private Map routingNodes;
    private int encodingComplexity = 10;
    private boolean pauseDuringCall = true;
    private boolean lipSyncDelay;
    private PhoneStateListener callListener;
    private boolean transitionFromNotification;
    private final List pausedByCall = new ArrayList();
    private final Map credentials = new HashMap();
    private String stoppedStation;

    /** Receives errors of calls for a zone the player does not hold. */
    public interface ErrorHandler {
        void onError(Exception exception);
    }

    /**
     * The player a service registered for a zone, seen through the checks it answers.
     */
    static class SourcePlayer {
        final Object player;
        final MediaSource source;
        final ZoneId zone;

        SourcePlayer(Object player, MediaSource source, ZoneId zone) {
            this.player = player;
            this.source = source;
            this.zone = zone;
        }

        PlayerCore core() {
            return player instanceof PlayerCore ? (PlayerCore) player : null;
        }

        /** The service refuses a skip because its skip limit is reached. */
        boolean isSkipRestricted() {
            PlayerCore core = core();
            return core != null && core.prepare(source, true, zone) instanceof PlayerEvents;
        }
    }

    static class ZoneState {
        final ZoneId zone;
        MediaSource source = MediaSource.NO_MUSIC_SOURCE;
        MediaSource previousSource = MediaSource.NO_MUSIC_SOURCE;
        MediaSource pairedSource = MediaSource.NO_MUSIC_SOURCE;
        SongInfo song;
        SongInfo metadata;
        String url;
        String contentType;
        String contentMetadata;
        String sessionName;
        String name;
        String stationId;
        int contentIndex;
        boolean playing;
        boolean paused;
        boolean muted;
        boolean flag;
        boolean active;
        boolean present;
        boolean connected;
        boolean paired;
        boolean visible;
        boolean open;
        boolean shuffle;
        boolean busy;
        boolean pending;
        boolean accessible = true;
        int volume = -1;
        int lastVolume = -1;
        int splitSelection;
        int splitGroupId;
        long basePosition;
        long playStartedAt;
        long duration;
        AudioQuality audioQuality = AudioQuality.STANDARD;
        InputFormat inputFormat = InputFormat.INPUT_FORMAT_UNKNOWN;
        GarraBexConstants.AudioCodec audioCodec = GarraBexConstants.AudioCodec.WAV;
        Bitmap artwork;
        Bitmap thumbnail;
        String artworkUri;
        Object registered;
        SourcePlayer pandoraPlayer;
        SourcePlayer ixsaVexPlayer;
        final List errorListeners = new CopyOnWriteArrayList();
        final List eventListeners = new CopyOnWriteArrayList();
        final List progressCallbacks = new CopyOnWriteArrayList();
        final List artworkCallbacks = new CopyOnWriteArrayList();

        ZoneState(ZoneId zone) {
            this.zone = zone;
        }

        long position() {
            long position = basePosition;
            if (playing && playStartedAt > 0) {
                position += System.currentTimeMillis() - playStartedAt;
            }
            if (duration > 0 && position > duration) {
                position = duration;
            }
            return position;
        }

        SourcePlayer sourcePlayer() {
            if (registered == null || source == MediaSource.NO_MUSIC_SOURCE) {
                return null;
            }
            if (source == MediaSource.PANDORA_MEDIA && pandoraPlayer != null) {
                return pandoraPlayer;
            }
            if (source == MediaSource.IXSAVEX_MEDIA && ixsaVexPlayer != null) {
                return ixsaVexPlayer;
            }
            return new SourcePlayer(registered, source, zone);
        }

        void clear() {
            song = null;
            metadata = null;
            url = null;
            contentType = null;
            contentMetadata = null;
            stationId = null;
            playing = false;
            paused = false;
            busy = false;
            pending = false;
            basePosition = 0;
            playStartedAt = 0;
            duration = 0;
            artwork = null;
            thumbnail = null;
            artworkUri = null;
            source = MediaSource.NO_MUSIC_SOURCE;
        }
    }

    public static synchronized GarraBexPlayer getInstance() {
        if (instance == null) {
            instance = new GarraBexPlayer();
        }
        return instance;
    }

    private GarraBexPlayer() {
        ZoneId[] zones = ZoneId.values();
        for (int i = 0; i < ZONE_COUNT; i++) {
            zoneStates[i] = new ZoneState(zones[i]);
        }
    }

    // -- zones -----------------------------------------------------------------------------------

    public boolean isSupportedZone(ZoneId zone) {
        return zone != null && zone.ordinal() < ZONE_COUNT;
    }

    public boolean containsZone(ZoneId zone) {
        return isSupportedZone(zone);
    }

    private ZoneState state(ZoneId zone) {
        return zoneStates[isSupportedZone(zone) ? zone.ordinal() : 0];
    }

    private ZoneState state(int index) {
        return zoneStates[index >= 0 && index < ZONE_COUNT ? index : 0];
    }

    private GarraBexController controller() {
        return GarraBexController.getInstance();
    }

    private DeviceGroup primaryDevice(ZoneId zone) {
        return controller().getPrimaryDevice(zone);
    }

    public ZoneId getCurrentZone() {
        return currentZoneId;
    }

    // -- set-up ----------------------------------------------------------------------------------

    public synchronized void initialize(Context appContext, List capabilities) {
        context = appContext;
        musicServiceCapabilities = new ArrayList(capabilities);
        broadcastManager = LocalBroadcastManager.getInstance(appContext);
        timestamp = SystemClock.elapsedRealtime();
    }

    public boolean isReady() {
        return context != null;
    }

    public boolean isConnected() {
        for (ZoneState state : zoneStates) {
            if (primaryDevice(state.zone) != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnected(ZoneId zone) {
        return state(zone).connected || primaryDevice(zone) != null;
    }

    public void setConnected(boolean connected, int index) {
        state(index).connected = connected;
    }

    public boolean isSourceSupported(DeviceGroup device, MediaSource source, ZoneId zone) {
        if (source == null || !isSupportedZone(zone)) {
            return false;
        }
        return device != null || primaryDevice(zone) != null;
    }

    /** The source's shuffle, as its callers (each service's shuffle setter) pass it. */
    public void setSourceEnabled(MediaSource source, boolean enabled) {
        setShuffle(source, enabled);
    }

    public void setVersionInfo(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14, Class declaration) {
        versionInfo = new int[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14};
        deviceDeclaration = declaration;
    }

    public void setBinaryVersionInfo(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14, int a15, int a16, int a17) {
        binaryVersionInfo = new int[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17};
    }

    public void setRoutingDefaults(Integer numSources, Integer numOutputs, Integer numInputs, Integer routingVersion, Integer minutesToDefault, Integer defaultSource, Integer defaultOutput, Integer auxOutMuted, Integer surroundOutMuted, Integer noSourceMuted) {
        routingDefaults = new int[] {numSources, numOutputs, numInputs, routingVersion, minutesToDefault, defaultSource, defaultOutput, auxOutMuted, surroundOutMuted, noSourceMuted};
    }

    public void setRoutingState(int a1, int a2, Map nodes, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14, int a15, int a16, int a17, int a18, int a19, int a20, int a21, int a22, int a23, int a24, int a25, int a26, int a27, int a28, int a29, int a30, int a31, int a32, int a33, int a34) {
        routingNodes = nodes;
        routingState = new int[] {a1, a2, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21, a22, a23, a24, a25, a26, a27, a28, a29, a30, a31, a32, a33, a34};
    }

    public void handleReservedCommand(int complexity) {
        if (complexity >= 1 && complexity <= 10) {
            encodingComplexity = complexity;
        }
    }

    /** Whether the now-playing screens may offer seeking in the current zone's track. */
    public Object getDebugInfo() {
        ZoneState state = state(currentZoneId);
        return Boolean.valueOf(state.song != null && (state.playing || state.paused));
    }

    /**
     * Whether a skip in the zone's episode must move to another episode: true while the zone has
     * no track playing or paused to seek in.
     */
    public Object getZoneDebugInfo(ZoneId zone) {
        ZoneState state = state(zone);
        return Boolean.valueOf(!(state.playing || state.paused));
    }

    /** The encoding complexity (1 to 10) of streams sent from the phone. */
    public Object getEngineState() {
        return Integer.valueOf(encodingComplexity);
    }

    public void log(String message) {
        logMessage(message);
    }

    void logMessage(String message) {
        if (errorCallback != null) {
            errorCallback.onMessage(message);
        }
    }

    // -- commands from the services --------------------------------------------------------------

    public int sendCommand(ZoneId zone, int command, Object[] args) {
        ZoneState state = state(zone);
        Object first = args != null && args.length > 0 ? args[0] : null;
        if ((command >= REGISTER_FIRST && command <= REGISTER_LAST)
                || (command >= REGISTER_QUEUE_FIRST && command <= REGISTER_QUEUE_LAST)) {
            if (first == null) {
                return -1;
            }
            state.registered = first;
            SourcePlayer player = new SourcePlayer(first, state.source, zone);
            if (command == 3917397) {
                state.pandoraPlayer = new SourcePlayer(first, MediaSource.PANDORA_MEDIA, zone);
            } else if (command == 391752) {
                state.ixsaVexPlayer = new SourcePlayer(first, MediaSource.IXSAVEX_MEDIA, zone);
            }
            return player.core() != null ? 1 : 0;
        }
        if (command == TRACK_CHANGED) {
            SongInfo song = first instanceof SongInfo ? (SongInfo) first : null;
            MediaSource source = args.length > 1 && args[1] instanceof MediaSource ? (MediaSource) args[1] : state.source;
            changeTrack(state, song, source);
            return 0;
        }
        if (command >= SERVICE_STOPPED_FIRST && command <= SERVICE_STOPPED_LAST) {
            stopZone(state, true);
            notifyEvent(state, PlayerEvent.END_OF_PLAY_QUEUE);
            return 0;
        }
        return -1;
    }

    /** The now-playing fields a zone's stream carries go to the player its service registered. */
    public void updateNowPlaying(ZoneId zone, String title, String type, String id, String trackId, String extra) {
        Object player = state(zone).registered;
        if (player instanceof MetadataPlayer) {
            ((MetadataPlayer) player).updateNowPlaying(zone, title, type, id, trackId, extra);
        }
    }

    private void changeTrack(ZoneState state, SongInfo song, MediaSource source) {
        MediaSource old = state.source;
        state.pending = false;
        state.song = song;
        state.metadata = song;
        state.source = source != null ? source : state.source;
        state.basePosition = 0;
        state.playStartedAt = state.playing ? System.currentTimeMillis() : 0;
        sendZoneMetadata(state);
        if (old != state.source) {
            notifyMediaChanged(state.zone, old, state.source);
        }
        notifyEvent(state, PlayerEvent.PLAY_STARTED);
        updateNotification(state.zone);
    }

    /** What the zone's service says of a move to the next track (true) or the previous one. */
    private PlaybackResult check(ZoneState state, boolean next, boolean userRequested) {
        SourcePlayer player = state.sourcePlayer();
        PlayerCore core = player != null ? player.core() : null;
        if (core == null) {
            return PlayerComponents.stats;
        }
        return next ? core.prepare(state.source, userRequested, state.zone) : core.getPlaybackStatus(state.source, state.zone);
    }

    public Object collectStats(ZoneId zone, Boolean userRequested) {
        return check(state(zone), true, userRequested == null || userRequested);
    }

    public Object getStats(ZoneId zone) {
        return check(state(zone), false, true);
    }

    public Object getInputFormat(ZoneId zone) {
        return state(zone).inputFormat;
    }

    /** Sent when a podcast's next-track state turns (TuneIn as an episode starts, Bralavio from its screen): the zone's state goes to its speakers again and the zone plays on. */
    public void resetZoneState(ZoneId zone) {
        sendZoneMetadata(state(zone));
    }

    /**
     * @return whether the zone now is in the asked state (false: playback was refused)
     */
    public Object setZoneState(ZoneId zone, boolean playing) {
        if (playing) {
            return Boolean.valueOf(state(zone).playing || play(true, zone, false));
        }
        pauseZone(zone);
        return Boolean.valueOf(!state(zone).playing);
    }

    // -- playback --------------------------------------------------------------------------------

    /**
     * The eight strings come in the order of the native player and of SongInfo's own constructor:
     * stream uri, container (station) name, container id, user name, title, artist, album, art.
     */
    public PlaybackError playResource(String streamUri, String containerName, String containerId, String userName, String title, String artist, String album, String artUri, MediaSource source, String contentType, String contentMetadata, ZoneId zone, int contentIndex, int flags) {
        ZoneState state = state(zone);
        if (streamUri == null && title == null && containerName == null && artUri == null) {
            // A play request without content clears what the zone plays for this source.
            if (state.source == source || source == null) {
                stopZone(state, true);
            }
            return PlaybackError.NO_ERROR;
        }
        SongInfo song = new SongInfo(streamUri, containerName, containerId, userName, title, artist, album, artUri, contentMetadata);
        song.setContentTypeString(contentType);
        state.contentType = contentType;
        state.contentMetadata = contentMetadata;
        state.contentIndex = contentIndex;
        state.stationId = containerId;
        return start(state, song, source, streamUri);
    }

    public PlaybackError playUrl(String url, ZoneId zone) {
        if (url == null || url.isEmpty()) {
            return PlaybackError.INVALID_URL;
        }
        SongInfo song = new SongInfo(url, url, null, null, null);
        return start(state(zone), song, MediaSource.EXTERNAL_STREAMING_MEDIA, url);
    }

    public PlaybackError streamSong(SongInfo song, ZoneId zone, MediaSource source, int offset) {
        if (song == null) {
            return PlaybackError.INVALID_METADATA;
        }
        ZoneState state = state(zone);
        PlaybackError error = start(state, song, source, song.getSongURI());
        if (error == PlaybackError.NO_ERROR) {
            streaming = true;
            state.basePosition = offset;
        }
        return error;
    }

    public PlaybackError playSong(SongInfo song, ZoneId zone, MediaSource source) {
        if (song == null) {
            return PlaybackError.INVALID_METADATA;
        }
        return start(state(zone), song, source, song.getSongURI());
    }

    private PlaybackError start(ZoneState state, SongInfo song, MediaSource source, String url) {
        DeviceGroup device = primaryDevice(state.zone);
        if (device == null) {
            notifyError(state, source, MediaError.MEDIA_ERROR_UNKNOWN);
            return PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER;
        }
        if (state.busy) {
            return PlaybackError.PLAYER_IS_BUSY;
        }
        state.busy = true;
        try {
            MediaSource old = state.source;
            state.url = url;
            state.song = song;
            state.metadata = song;
            state.source = source != null ? source : MediaSource.NO_MUSIC_SOURCE;
            state.pairedSource = state.source;
            state.basePosition = 0;
            state.duration = 0;
            state.artworkUri = song.getAlbumArtURI();
            currentZoneId = state.zone;
            sendZoneMetadata(state);
            controller().sendPlay(device);
            state.playing = true;
            state.paused = false;
            state.playStartedAt = System.currentTimeMillis();
            if (old != state.source) {
                notifyMediaChanged(state.zone, old, state.source);
            }
            notifyEvent(state, PlayerEvent.PLAY_STARTED);
            updateNotification(state.zone);
            return PlaybackError.NO_ERROR;
        } finally {
            state.busy = false;
        }
    }

    private void sendZoneMetadata(ZoneState state) {
        SongInfo song = state.song;
        if (song == null) {
            controller().updateZoneMetadata(state.zone, null, null, null, null, null, null, null, null);
            return;
        }
        controller().updateZoneMetadata(state.zone, song.getSongName(), song.getArtistName(), song.getAlbumName(),
                song.getAlbumArtURI(), state.url, state.source.getDisplayName(), state.contentType, state.sessionName);
    }

    public void sendMetadata(ZoneId zone, String title, String artist, MediaSource source, String streamId, boolean useDefault) {
        ZoneState state = state(zone);
        SongInfo song = state.song != null ? state.song : new SongInfo();
        if (!useDefault || song.getSongName() == null) {
            song.setSongName(title);
            song.setArtistName(artist);
        }
        state.song = song;
        state.metadata = song;
        state.stationId = streamId;
        if (source != null) {
            state.source = source;
        }
        sendZoneMetadata(state);
        updateNotification(zone);
    }

    public void setMetadata(SongInfo song, ZoneId zone) {
        setZoneMetadata(song, zone);
    }

    void setZoneMetadata(SongInfo song, ZoneId zone) {
        ZoneState state = state(zone);
        state.metadata = song;
        if (song == null) {
            state.song = null;
        }
    }

    SongInfo getZoneMetadata(ZoneId zone) {
        return state(zone).metadata;
    }

    /**
     * Plays the zone.
     */
    public boolean play(boolean userRequested, ZoneId zone, boolean fromGateway) {
        ZoneState state = state(zone);
        DeviceGroup device = primaryDevice(zone);
        if (device == null) {
            return false;
        }
        controller().sendPlay(device);
        boolean resumed = state.paused;
        state.playing = true;
        state.paused = false;
        state.playStartedAt = System.currentTimeMillis();
        notifyEvent(state, resumed ? PlayerEvent.RESUMED : PlayerEvent.PLAY_STARTED);
        updateNotification(zone);
        return true;
    }

    public boolean skipsVolumeSync(ZoneId zone) {
        // A zone that already had its volume set by the user keeps it.
        return state(zone).volume >= 0;
    }

    public void pause(ZoneId zone) {
        pauseZone(zone);
    }

    void pauseZone(ZoneId zone) {
        ZoneState state = state(zone);
        if (!state.playing) {
            return;
        }
        state.basePosition = state.position();
        state.playStartedAt = 0;
        state.playing = false;
        state.paused = true;
        DeviceGroup device = primaryDevice(zone);
        if (device != null) {
            controller().sendPause(device);
        }
        notifyEvent(state, PlayerEvent.PAUSED);
        updateNotification(zone);
    }

    void resumeZone(ZoneId zone) {
        if (state(zone).paused) {
            play(true, zone, false);
        }
    }

    public void toggle(ZoneId zone) {
        if (state(zone).playing) {
            pauseZone(zone);
        } else {
            play(true, zone, false);
        }
    }

    public boolean isPlaying(ZoneId zone) {
        return state(zone).playing;
    }

    boolean isZonePlaying(ZoneId zone) {
        return state(zone).playing;
    }

    public boolean isZonePaused(ZoneId zone) {
        return state(zone).paused;
    }

    public boolean isZoneActive(ZoneId zone) {
        ZoneState state = state(zone);
        return state.playing || state.paused;
    }

    public boolean isActive(ZoneId zone) {
        return isSupportedZone(zone) && (isZoneActive(zone) || state(zone).active);
    }

    public void setActive(boolean active, ZoneId zone) {
        state(zone).active = active;
    }

    public boolean isBusy(ZoneId zone) {
        return state(zone).busy;
    }

    /** The zone plays, or waits for its service's next track; the app's screens and services ask it as "is playing". */
    public boolean hasPending(ZoneId zone) {
        return state(zone).pending || state(zone).playing;
    }

    public boolean hasSource() {
        for (ZoneState state : zoneStates) {
            if (state.source != MediaSource.NO_MUSIC_SOURCE) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesStation(String stationMetadata) {
        ZoneState state = state(currentZoneId);
        return stationMetadata == null || stationMetadata.equals(state.stationId);
    }

    public void stop() {
        ZoneState state = state(currentZoneId);
        stoppedStation = state.stationId;
        stopZone(state, false);
    }

    public void stop(ZoneId zone) {
        stopZone(state(zone), false);
    }

    private void stopZone(ZoneState state, boolean clear) {
        boolean wasActive = state.playing || state.paused;
        state.basePosition = state.position();
        state.playing = false;
        state.paused = false;
        state.playStartedAt = 0;
        if (wasActive) {
            DeviceGroup device = primaryDevice(state.zone);
            if (device != null) {
                controller().sendPause(device);
            }
        }
        if (clear) {
            MediaSource old = state.source;
            state.clear();
            sendZoneMetadata(state);
            if (old != MediaSource.NO_MUSIC_SOURCE) {
                notifyMediaChanged(state.zone, old, state.source);
            }
        }
        if (wasActive) {
            notifyEvent(state, PlayerEvent.PAUSED);
        }
    }

    public void stopStream(ZoneId zone) {
        stopZone(state(zone), false);
    }

    public void stopAllStreams() {
        for (ZoneState state : zoneStates) {
            stopZone(state, false);
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void seekTo(long time, ZoneId zone) {
        ZoneState state = state(zone);
        long position = Math.max(0, time);
        if (state.duration > 0) {
            position = Math.min(position, state.duration);
        }
        state.basePosition = position;
        state.playStartedAt = state.playing ? System.currentTimeMillis() : 0;
        notifyProgress(state);
    }

    /**
     * Whether the zone's track can be sought: a track is loaded and, when a service plays it, the
     * service does not report it as a station (the stats result of its status check).
     */
    public boolean canSeek(ZoneId zone) {
        ZoneState state = state(zone);
        if (state.song == null || !(state.playing || state.paused)) {
            return false;
        }
        SourcePlayer player = state.sourcePlayer();
        return player == null || player.core() == null || check(state, false, true) != PlayerComponents.stats;
    }

    public void setPosition(long position, ZoneId zone) {
        seekTo(position, zone);
    }

    public long getPosition(int index) {
        return state(index).position();
    }

    public long getDuration(ZoneId zone) {
        return state(zone).duration;
    }

    /** The track length in seconds. */
    public int getIndex(ZoneId zone) {
        return (int) (state(zone).duration / 1000);
    }

    /** The play position in seconds. */
    public int getCount(ZoneId zone) {
        return (int) (state(zone).position() / 1000);
    }

    /** When (SystemClock.elapsedRealtime) the user last acted: the app's start, a touch, a notification button. */
    public long getTimestamp() {
        return timestamp;
    }

    /** The user touched the app: the idle time that Pandora's playback timeout measures starts again. */
    public void onUserInteraction() {
        timestamp = SystemClock.elapsedRealtime();
        transitionFromNotification = false;
    }

    // -- next / previous -------------------------------------------------------------------------

    public void next(ZoneId zone) {
        playNextTrack(true, zone, true);
    }

    public void skip(ZoneId zone) {
        playNextTrack(true, zone, false);
    }

    public void previous(ZoneId zone) {
        playPreviousTrack(zone);
    }

    /**
     * A zone with a service asks it first: on a queue result the service moves to its next track
     * (requestPause is the services' go-to-next-track), the skip-limit result is reported, and any
     * other result means there is no next track. A zone without a service player leaves the move
     * to its speaker.
     */
    void playNextTrack(boolean userRequested, ZoneId zone, boolean fromGateway) {
        ZoneState state = state(zone);
        SourcePlayer player = state.sourcePlayer();
        if (player == null || player.core() == null) {
            DeviceGroup device = primaryDevice(zone);
            if (device != null) {
                controller().sendNextTrack(device);
            }
            return;
        }
        notifyEvent(state, PlayerEvent.EXTERNAL_NEXT_TRACK_REQUEST_START);
        PlaybackResult result = check(state, true, userRequested);
        if (result instanceof PlayerQueue) {
            state.basePosition = 0;
            state.playStartedAt = state.playing ? System.currentTimeMillis() : 0;
            notifyEvent(state, PlayerEvent.END_OF_TRACK);
            notifyEvent(state, player.core().requestPause(state.source, userRequested, zone)
                    ? PlayerEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS : PlayerEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL);
        } else if (result instanceof PlayerEvents) {
            notifyEvent(state, PlayerEvent.EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK);
            notifyEvent(state, PlayerEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL);
        } else {
            notifyEvent(state, PlayerEvent.END_OF_PLAY_QUEUE);
            notifyEvent(state, PlayerEvent.EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL);
        }
    }

    void playPreviousTrack(ZoneId zone) {
        ZoneState state = state(zone);
        SourcePlayer player = state.sourcePlayer();
        if (player == null || player.core() == null) {
            DeviceGroup device = primaryDevice(zone);
            if (device != null) {
                controller().sendPreviousTrack(device);
            }
            return;
        }
        notifyEvent(state, PlayerEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_START);
        PlaybackResult result = check(state, false, true);
        if (result instanceof PlayerQueue) {
            state.basePosition = 0;
            state.playStartedAt = state.playing ? System.currentTimeMillis() : 0;
            notifyEvent(state, PlayerEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS);
        } else {
            notifyEvent(state, PlayerEvent.EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_PREVIOUS_TRACK);
            notifyEvent(state, PlayerEvent.EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL);
        }
    }

    public MediaSource getMediaSource(ZoneId zone) {
        return state(zone).source;
    }

    // -- repeat / shuffle ------------------------------------------------------------------------

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        notifyEvent(state(currentZoneId), PlayerEvent.EXTERNAL_REPEAT_REQUEST_START);
        controller().sendRepeatMode(currentZoneId, repeat ? RepeatMode.REPEAT_ALL : RepeatMode.REPEAT_OFF);
        notifyEvent(state(currentZoneId), PlayerEvent.EXTERNAL_REPEAT_REQUEST_FINISH);
    }

    public void setRepeatMode(MediaSource source, RepeatMode mode) {
        sourceRepeatModes.put(source, mode);
        for (ZoneState state : zoneStates) {
            if (state.source == source) {
                controller().sendRepeatMode(state.zone, mode);
            }
        }
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
        setShuffle(shuffle, currentZoneId);
    }

    public void setShuffle(boolean shuffle, ZoneId zone) {
        ZoneState state = state(zone);
        notifyEvent(state, PlayerEvent.EXTERNAL_SHUFFLE_REQUEST_START);
        state.shuffle = shuffle;
        controller().sendShuffleMode(zone, shuffle);
        notifyEvent(state, PlayerEvent.EXTERNAL_SHUFFLE_REQUEST_FINISH);
    }

    public boolean isShuffled(int index) {
        return state(index).shuffle;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setCrossfade(boolean crossfade) {
        this.crossfade = crossfade;
    }

    public void setContinuousPlayback(boolean continuousPlayback) {
        this.continuousPlayback = continuousPlayback;
    }

    // -- volume and mute -------------------------------------------------------------------------

    public void setVolume(int volume, ZoneId zone, boolean userRequested) {
        ZoneState state = state(zone);
        int level = Math.max(0, Math.min(100, volume));
        if (userRequested) {
            state.volume = level;
        }
        state.lastVolume = level;
        if (!state.muted) {
            controller().setVolumeLevelForZone(level, zone);
        }
    }

    public void setVolume(int volume, ZoneId zone) {
        setVolume(volume, zone, false);
    }

    public boolean isMuted(ZoneId zone) {
        return muted || state(zone).muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setMuted(boolean muted, ZoneId zone) {
        setMuteState(zone, muted);
    }

    public void setMuteState(ZoneId zone, boolean muted) {
        ZoneState state = state(zone);
        if (state.muted == muted) {
            return;
        }
        state.muted = muted;
        if (muted) {
            // The volume this player last sent is restored on unmute; without one, the zone's.
            if (state.lastVolume < 0) {
                state.lastVolume = controller().getZoneVolume(zone);
            }
            controller().setVolumeLevelForZone(0, zone);
        } else if (state.lastVolume >= 0) {
            // The speakers go back to the volumes they held before the mute.
            controller().resetVolume(zone);
            controller().setVolumeLevelForZone(state.lastVolume, zone);
        }
    }

    public void unmute(int index) {
        setMuteState(state(index).zone, false);
    }

    // -- metadata and artwork --------------------------------------------------------------------

    public SongInfo getCurrentSong(ZoneId zone) {
        return state(zone).song;
    }

    public SongInfo getSongInfo(ZoneId zone) {
        return state(zone).song;
    }

    public SongInfo getZoneSong(ZoneId zone) {
        ZoneState state = state(zone);
        return state.metadata != null ? state.metadata : state.song;
    }

    public String getArtist(ZoneId zone) {
        SongInfo song = state(zone).song;
        return song != null ? song.getArtistName() : null;
    }

    public String getTitle(ZoneId zone) {
        SongInfo song = state(zone).song;
        return song != null ? song.getSongName() : null;
    }

    public MediaSource getSource(ZoneId zone) {
        return state(zone).source;
    }

    public MediaSource getSourceType(ZoneId zone) {
        return state(zone).source;
    }

    public MediaSource getCurrentSource(ZoneId zone) {
        ZoneState state = state(zone);
        return state.playing || state.paused ? state.source : MediaSource.NO_MUSIC_SOURCE;
    }

    public MediaSource getPairedSource(ZoneId zone) {
        return state(zone).pairedSource;
    }

    public void setPaired(boolean paired, ZoneId zone) {
        ZoneState state = state(zone);
        state.paired = paired;
        if (!paired) {
            state.pairedSource = MediaSource.NO_MUSIC_SOURCE;
        }
    }

    public AudioQuality getAudioQuality(ZoneId zone) {
        return state(zone).audioQuality;
    }

    public void setAudioQuality(ZoneId zone, AudioQuality quality) {
        state(zone).audioQuality = quality;
    }

    public GarraBexConstants.AudioCodec getAudioCodec(ZoneId zone) {
        return state(zone).audioCodec;
    }

    public void setAlbumArt(final Bitmap thumbnail, String uri, final ZoneId zone) {
        final ZoneState state = state(zone);
        if (uri != null && state.artworkUri != null && !uri.equals(state.artworkUri)) {
            // Art of a track that is no longer the zone's is dropped.
            return;
        }
        state.artwork = thumbnail;
        state.thumbnail = thumbnail != null ? Bitmap.createScaledBitmap(thumbnail, Math.max(1, thumbnail.getWidth() / 4), Math.max(1, thumbnail.getHeight() / 4), true) : null;
        state.artworkUri = uri;
        final MediaSource source = state.source;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (Object callback : state.artworkCallbacks) {
                    ((ArtworkCallback) callback).onArtworkLoaded(zone, source, thumbnail, thumbnail != null);
                }
            }
        });
        updateNotification(zone);
    }

    public Bitmap getArtwork(boolean withBlur, ZoneId zone) {
        ZoneState state = state(zone);
        return withBlur ? state.thumbnail : state.artwork;
    }

    public Bitmap getThumbnail(ZoneId zone) {
        return state(zone).thumbnail;
    }

    public void setSessionName(String name, ZoneId zone) {
        ZoneState state = state(zone);
        state.sessionName = name;
        sendZoneMetadata(state);
    }

    public void setName(String name, ZoneId zone) {
        state(zone).name = name;
    }

    public PlaybackState getPlaybackState() {
        return sessionState;
    }

    public void setPlaybackState(PlaybackState state) {
        sessionState = state;
    }

    // -- zone flags the controller sets ----------------------------------------------------------

    public void setFlag(boolean flag, ZoneId zone) {
        state(zone).flag = flag;
    }

    public boolean hasFlag(ZoneId zone, boolean flag) {
        return state(zone).flag == flag;
    }

    public void clearFlag(int index) {
        state(index).flag = false;
    }

    public void select(int index) {
        currentZoneId = state(index).zone;
    }

    public boolean isAvailable(ZoneId zone) {
        return primaryDevice(zone) != null;
    }

    public boolean isPresent(ZoneId zone) {
        return state(zone).present;
    }

    public void setPresent(boolean present, ZoneId zone) {
        state(zone).present = present;
    }

    public boolean isValid(ZoneId zone) {
        return isSupportedZone(zone) && state(zone).song != null;
    }

    public boolean isOpen(ZoneId zone) {
        return state(zone).open;
    }

    public void close(ZoneId zone) {
        ZoneState state = state(zone);
        state.open = false;
        stopZone(state, true);
    }

    public void start(int index) {
        ZoneState state = state(index);
        state.open = true;
        play(false, state.zone, false);
    }

    public void setVisible(boolean visible, ZoneId zone) {
        state(zone).visible = visible;
        if (visible) {
            updateNotification(zone);
        }
    }

    public void hide(int index) {
        state(index).visible = false;
        if (state(index).zone == currentZoneId) {
            hideNotification();
        }
    }

    public void reset(int index) {
        resetZonePlayback(state(index).zone);
    }

    void resetZonePlayback(ZoneId zone) {
        stopZone(state(zone), true);
    }

    public void moveTo(int from, int to) {
        ZoneState source = state(from);
        ZoneState target = state(to);
        if (source == target || source.song == null) {
            return;
        }
        SongInfo song = source.song;
        MediaSource mediaSource = source.source;
        long position = source.position();
        boolean wasPlaying = source.playing;
        target.registered = source.registered;
        stopZone(source, true);
        if (start(target, song, mediaSource, song.getSongURI()) == PlaybackError.NO_ERROR) {
            seekTo(position, target.zone);
            if (!wasPlaying) {
                pauseZone(target.zone);
            }
        }
    }

    public int getSplitSelection(int index) {
        return state(index).splitSelection;
    }

    public int getSplitGroupId(int index) {
        return state(index).splitGroupId;
    }

    public boolean canUsePrimary(ZoneId zone) {
        return primaryDevice(zone) != null;
    }

    public boolean canUseSecondary(ZoneId zone) {
        List devices = controller().getDevicesForZone(zone);
        return devices != null && devices.size() > 1;
    }

    public boolean checkAccess(boolean write, ZoneId zone, boolean read, boolean delete, boolean admin) {
        ZoneState state = state(zone);
        if (!state.accessible) {
            return false;
        }
        return !(write || delete) || state.open || admin;
    }

    public boolean matches(ZoneId zone, boolean playing) {
        return state(zone).playing == playing;
    }

    public boolean verify(int index, String oldName, String newName, String extra) {
        ZoneState state = state(index);
        if (newName == null || newName.trim().isEmpty()) {
            return false;
        }
        if (oldName != null && state.name != null && !oldName.equals(state.name)) {
            return false;
        }
        state.name = newName;
        return true;
    }

    // -- release ---------------------------------------------------------------------------------

    /**
     * A service prepares the zone's next track: the zone has a track pending until the service
     * reports it (TRACK_CHANGED) or the zone is flushed.
     */
    public void disconnect(ZoneId zone) {
        state(zone).pending = true;
    }

    /** Skips 30 seconds ahead in the zone's episode. */
    public void skipNext(ZoneId zone) {
        seekTo(state(zone).position() + 30000, zone);
    }

    public void resume(ZoneId zone) {
        resumeZone(zone);
    }

    public boolean isPaused(ZoneId zone) {
        return state(zone).paused;
    }

    /** True while the zone has a track whose now-playing card can be shown. */
    public boolean hasActiveCardData(ZoneId zone) {
        ZoneState state = state(zone);
        return state.song != null && (state.playing || state.paused);
    }

    /** The source the zone played before the current one. */
    public MediaSource getPreviousMediaSource(ZoneId zone) {
        return state(zone).previousSource;
    }

    public ZoneId getNotificationZone() {
        return currentZoneId;
    }

    /** True when the last user action came from the player notification. */
    public boolean isTransitionFromNotification() {
        return transitionFromNotification;
    }

    public Object queryCommand(int command, Object... args) {
        return PlayerFacade.getInstance().dispatchCommand(command, args);
    }

    /** Registers the object for the zone in each listener role it implements. */
    public void addPlaybackListener(Object listener, ZoneId zone) {
        PlayerFacade.getInstance().registerZoneListener(listener, zone);
    }

    public void removePlaybackListener(Object listener, ZoneId zone) {
        PlayerFacade.getInstance().unregisterListeners(listener, zone);
    }

    public void clearPlayback(ZoneId zone) {
        stopZone(state(zone), true);
    }

    public void releaseZone(ZoneId zone) {
        ZoneState state = state(zone);
        stopZone(state, true);
        state.registered = null;
        state.pandoraPlayer = null;
        state.ixsaVexPlayer = null;
    }

    public void flushZone(ZoneId zone) {
        ZoneState state = state(zone);
        state.pending = false;
        state.basePosition = 0;
        state.playStartedAt = state.playing ? System.currentTimeMillis() : 0;
    }

    public void clearAll() {
        for (ZoneState state : zoneStates) {
            state.pending = false;
        }
        streaming = false;
    }

    public void clearQueue() {
        for (ZoneState state : zoneStates) {
            state.contentIndex = 0;
            state.contentMetadata = null;
        }
    }

    public void resetAll() {
        for (ZoneState state : zoneStates) {
            releaseZone(state.zone);
        }
        sessionState = null;
        hideNotification();
    }

    public void clearSessions() {
        sessionState = null;
        for (ZoneState state : zoneStates) {
            state.sessionName = null;
        }
    }

    public void clearListeners() {
        mediaChangeListeners.clear();
        serviceNamesListeners.clear();
        for (ZoneState state : zoneStates) {
            state.errorListeners.clear();
            state.eventListeners.clear();
        }
    }

    public void clearCallbacks() {
        for (ZoneState state : zoneStates) {
            state.progressCallbacks.clear();
            state.artworkCallbacks.clear();
        }
    }

    // -- direct stream ---------------------------------------------------------------------------

    public PlaybackError sendRtp(short[] samples, SolroviaRtpSender sender, AtomicLong startNanos) {
        if (samples == null || sender == null) {
            return PlaybackError.INVALID_METADATA;
        }
        try {
            startNanos.set(sender.send(samples));
            return PlaybackError.NO_ERROR;
        } catch (IOException e) {
            if (errorCallback != null) {
                errorCallback.onException(e);
            }
            return PlaybackError.ERROR_IN_PLAY;
        }
    }

    // -- listeners -------------------------------------------------------------------------------

    public void registerListener(MediaChangeListener listener) {
        if (!mediaChangeListeners.contains(listener)) {
            mediaChangeListeners.add(listener);
        }
    }

    public void unregisterListener(MediaChangeListener listener) {
        mediaChangeListeners.remove(listener);
    }

    public void removeServiceNamesListener(ServiceNames listener) {
        serviceNamesListeners.remove(listener);
    }

    public void addErrorListener(PlayerErrorListener listener, ZoneId zone) {
        List listeners = state(zone).errorListeners;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addEventListener(PlayerEventListener listener, ZoneId zone) {
        List listeners = state(zone).eventListeners;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setProgressCallback(ProgressCallback callback, ZoneId zone) {
        List callbacks = state(zone).progressCallbacks;
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void setArtworkCallback(ArtworkCallback callback, ZoneId zone) {
        List callbacks = state(zone).artworkCallbacks;
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public GarraBexErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(GarraBexErrorCallback callback) {
        errorCallback = callback;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setProgressTracking(boolean enabled, long interval) {
        progressTracking = enabled;
        if (interval > 0) {
            progressInterval = interval;
        }
    }

    /** Listeners are screens too: they hear the player on the main thread, whichever thread played. */
    private static void onMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private void notifyEvent(final ZoneState state, final PlayerEvent event) {
        final MediaSource source = state.source;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (Object listener : state.eventListeners) {
                    ((PlayerEventListener) listener).onPlayerEvent(state.zone, source, event);
                }
            }
        });
    }

    private void notifyError(final ZoneState state, final MediaSource source, final MediaError error) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (Object listener : state.errorListeners) {
                    ((PlayerErrorListener) listener).onPlayerError(state.zone, source, error);
                }
            }
        });
    }

    private void notifyMediaChanged(final ZoneId zone, final MediaSource old, final MediaSource current) {
        state(zone).previousSource = old;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (Object listener : mediaChangeListeners) {
                    ((MediaChangeListener) listener).onMediaChanged(zone, old, current);
                }
            }
        });
    }

    private void notifyProgress(final ZoneState state) {
        if (!progressTracking && state.progressCallbacks.isEmpty()) {
            return;
        }
        final MediaSource source = state.source;
        final long position = state.position();
        final long duration = state.duration;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (Object callback : state.progressCallbacks) {
                    ((ProgressCallback) callback).onProgressChanged(state.zone, source, position, duration);
                }
            }
        });
    }

    public void removeErrorListener(PlayerErrorListener listener, ZoneId zone) {
        state(zone).errorListeners.remove(listener);
    }

    public void removeEventListener(PlayerEventListener listener, ZoneId zone) {
        state(zone).eventListeners.remove(listener);
    }

    public void removeProgressCallback(ProgressCallback callback, ZoneId zone) {
        state(zone).progressCallbacks.remove(callback);
    }

    public void removeArtworkCallback(ArtworkCallback callback, ZoneId zone) {
        state(zone).artworkCallbacks.remove(callback);
    }

    public void reportError(ZoneId zone, String message) {
        ZoneState state = state(zone);
        notifyError(state, state.source, MediaError.MEDIA_ERROR_UNKNOWN);
        logMessage(message);
    }

    /** The account the zone's speaker signs in with to stream the source itself. */
    public void setCredentials(ZoneId zone, String userName, String password, MediaSource source) {
        credentials.put(zone, new String[] {userName, password, source != null ? source.getDisplayName() : null});
    }

    public void setCurrentZone(ZoneId zone) {
        currentZoneId = zone;
        updateNotification(zone);
    }

    public long getElapsed(ZoneId zone) {
        return state(zone).position();
    }

    public void setShuffle(MediaSource source, boolean shuffle) {
        for (ZoneState state : zoneStates) {
            if (state.source == source) {
                setShuffle(shuffle, state.zone);
            }
        }
    }

    public boolean isPauseDuringCall() {
        return pauseDuringCall;
    }

    public void setPauseDuringCall(boolean enabled) {
        pauseDuringCall = enabled;
    }

    /**
     * Once the phone-state permission is granted: pauses the playing zones while a call rings or
     * is taken (when pause-during-call is on), and plays them again when the call ends.
     */
    public void startCallMonitoring() {
        if (context == null || callListener != null || !permissionGranted) {
            return;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return;
        }
        callListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                onCallState(state);
            }
        };
        telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /** Whether the phone-state permission is held (SetupSuccessActivity asks for it). */
    private boolean permissionGranted = true;

    /**
     * Records whether the phone-state permission is held: without it call monitoring is stopped
     * and not started again.
     */
    public void setPermissionGranted(boolean granted) {
        permissionGranted = granted;
        if (!granted && callListener != null && context != null) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
            }
            callListener = null;
        }
    }

    void onCallState(int state) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            for (Object zone : new ArrayList(pausedByCall)) {
                if (isZonePaused((ZoneId) zone)) {
                    play(false, (ZoneId) zone, false);
                }
            }
            pausedByCall.clear();
        } else if (pauseDuringCall) {
            for (ZoneState zoneState : zoneStates) {
                if (zoneState.playing) {
                    pauseZone(zoneState.zone);
                    pausedByCall.add(zoneState.zone);
                }
            }
        }
    }

    public boolean isLipSyncDelay() {
        return lipSyncDelay;
    }

    public void setLipSyncDelay(boolean enabled) {
        lipSyncDelay = enabled;
    }

    // -- notification ----------------------------------------------------------------------------

    void prepareForNotificationAction() {
        timestamp = SystemClock.elapsedRealtime();
        transitionFromNotification = true;
    }

    public Notification createNotification() {
        if (context == null) {
            return null;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_LOW));
        }
        ZoneState state = state(currentZoneId);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, NOTIFICATION_CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(state.song != null ? state.song.getSongName() : state.source.getDisplayName())
                .setContentText(state.song != null ? state.song.getArtistName() : null)
                .setOngoing(state.playing);
        if (state.artwork != null) {
            builder.setLargeIcon(state.artwork);
        }
        return builder.build();
    }

    void updateNotification(ZoneId zone) {
        if (!notify || context == null || zone != currentZoneId) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification();
        if (manager != null && notification != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
        // The main screen focuses the card of the zone the notification shows.
        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.sdk.player.notification_update_action"));
    }

    void hideNotification() {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    public void stopFromNotification() {
        hideNotification();
        for (ZoneState state : zoneStates) {
            stopZone(state, false);
        }
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.action.close_activity"));
        }
    }
}
